/*
 * Handles one item's metadata fetch: a resolved result is shown by the activity for that item,
 * while an HTTP error or non-status-page code records the URL in lastBadHtml; other codes are
 * ignored.
 */
package com.mivorio.dev540689.app539132;

final class Radio145015$15
implements MetadataFetchTask.DownloadListener
{
    final Radio145015 activity;
    final AudioItem item;
    
    Radio145015$15(Radio145015 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResolved(ShoutcastInfo shoutcastinfo)
    {
        activity.showTrackInfo(item, shoutcastinfo);
    }

    @Override
    public final void onError(String url, int code)
    {
        if(code == MetadataFetchTask.HTTP_ERROR || code == MetadataFetchTask.NOT_A_STATUS_PAGE)
            activity.lastBadHtml = url;
    }
}
