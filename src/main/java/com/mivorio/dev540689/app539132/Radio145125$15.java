/*
 * Handles the outcome of a metadata fetch for one audio item. A resolved result goes to the outer
 * Radio145125's showTrackInfo with that item, while an HTTP error or a NOT_A_STATUS_PAGE error
 * stores the failing URL in lastBadHtml.
 */
package com.mivorio.dev540689.app539132;

final class Radio145125$15
    implements MetadataFetchTask.DownloadListener
{
    final Radio145125 outer;
    final AudioItem item;

    Radio145125$15(Radio145125 radio, AudioItem audioItem)
    {
        outer = radio;
        item = audioItem;
    }

    @Override
    public final void onResolved(ShoutcastInfo info)
    {
        outer.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String url, int code)
    {
        if (code == MetadataFetchTask.HTTP_ERROR || code == MetadataFetchTask.NOT_A_STATUS_PAGE)
            outer.lastBadHtml = url;
    }
}
