package com.mivorio.dev540689.app539132;

final class Radio145124$15
    implements Downloader.ResolveListener
{

    @Override
    public final void onResolved(TrackInfo2 trackinfo2)
    {
        radio.resolveTrack2(item, trackinfo2);
    }

    @Override
    public final void onResolveFailed(String s, int i)
    {
        // Only these two failure codes keep the returned text in lastBadHtml; all others are
        // dropped.
        if(i == -3 || i == -1)
            radio.lastBadHtml = s;
    }

    Radio145124$15(Radio145124 tuner, AudioItem audioitem)
    {
        radio = tuner;
        item = audioitem;
    }

    final Radio145124 radio;
    final AudioItem item;
}
