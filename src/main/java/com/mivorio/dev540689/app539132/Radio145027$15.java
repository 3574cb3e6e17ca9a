/*
 * Forwards a metadata fetch result for one audio item back to its Radio145027 instance. A resolved
 * result goes to onMetadataFetched; for two error codes, the url is kept in lastBadHtml.
 */
package com.mivorio.dev540689.app539132;

final class Radio145027$15 implements MetadataFetchTask.DownloadListener {
    final Radio145027 radio;
    final com.mivorio.dev540689.app539132.AudioItem audioItem;

    Radio145027$15(Radio145027 radio, AudioItem audioItem)
    {
        super();
        this.radio = radio;
        this.audioItem = audioItem;
    }

    @Override
    public final void onResolved(ShoutcastInfo shoutcastinfo)
    {
        radio.onMetadataFetched(audioItem, shoutcastinfo);
    }

    @Override
    public final void onError(String url, int code)
    {
        // only status codes -3 and -1 keep the returned text
        if (code == MetadataFetchTask.HTTP_ERROR || code == MetadataFetchTask.NOT_A_STATUS_PAGE)
        {
            // The stored value is the url argument. Other error codes leave lastBadHtml unchanged.
            radio.lastBadHtml = url;
        }
    }
}
