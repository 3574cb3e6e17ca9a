/*
 * Metadata fetch callback bound to one tuner and item: a resolved result is shown for that item,
 * while an HTTP or not-a-status-page error stores the url in the tuner's lastBadHtml.
 */
package com.mivorio.dev540689.app539132;

final class Radio145124$15
    implements MetadataFetchTask.DownloadListener
{

    @Override
    public final void onResolved(ShoutcastInfo trackinfo2)
    {
        radio.showTrackInfo(item, trackinfo2);
    }

    @Override
    public final void onError(String url, int code)
    {
        if(code == MetadataFetchTask.HTTP_ERROR || code == MetadataFetchTask.NOT_A_STATUS_PAGE)
            radio.lastBadHtml = url;
    }

    Radio145124$15(Radio145124 tuner, AudioItem item)
    {
        radio = tuner;
        this.item = item;
    }

    final Radio145124 radio;
    final AudioItem item;
}
