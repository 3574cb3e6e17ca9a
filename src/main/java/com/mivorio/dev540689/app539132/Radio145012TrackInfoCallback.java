/*
 * Hands the outcome of a metadata fetch for one audio item back to its Radio145012 screen: a
 * resolved ShoutcastInfo goes to showTrackInfo with that item, and an HTTP_ERROR or
 * NOT_A_STATUS_PAGE failure stores the reported string in lastBadHtml.
 */
package com.mivorio.dev540689.app539132;

final class Radio145012TrackInfoCallback
    implements MetadataFetchTask.DownloadListener
{

    @Override
    public final void onResolved(ShoutcastInfo shoutcastinfo)
    {
        radio.showTrackInfo(item, shoutcastinfo);
    }

    @Override
    public final void onError(String url, int code)
    {
        // The failure text is kept only for codes -3 and -1.
        if(code == MetadataFetchTask.HTTP_ERROR || code == MetadataFetchTask.NOT_A_STATUS_PAGE)
            radio.lastBadHtml = url;
    }

    Radio145012TrackInfoCallback(Radio145012 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    final Radio145012 radio;
    final AudioItem item;
}
