/*
 * Relays a metadata lookup for one audio item back to its radio; a resolved track goes to
 * loadTrackInfo with that item.
 */
package com.mivorio.dev540689.app539132;

final class Radio145024$15 implements MetadataFetchTask.DownloadListener {
    final Radio145024 radio;
    final AudioItem item;

    Radio145024$15(Radio145024 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResolved(ShoutcastInfo track)
    {
        this.radio.loadTrackInfo(item, track);
    }

    @Override
    public final void onError(String url,
                        int code)
    {
        // Only these two codes store the url in lastErrorHtml; any other code is ignored.
        if (code == MetadataFetchTask.HTTP_ERROR ||
                code == MetadataFetchTask.NOT_A_STATUS_PAGE) {
            this.radio.lastErrorHtml = url;
        }
    }
}
