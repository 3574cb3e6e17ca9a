/*
 * Passes resolved stream info for the item to the activity's showTrackInfo.
 */
package com.mivorio.dev540689.app539132;

/**
 * Hands a stream's status to the activity's track-info dialog.
 */
final class Radio145007TrackResolveListener implements MetadataFetchTask.DownloadListener {
	final Radio145007 activity;
	final AudioItem item;

	Radio145007TrackResolveListener(Radio145007 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResolved(ShoutcastInfo info) {
		this.activity.showTrackInfo(this.item, info);
	}

	@Override
	public final void onError(String url, int code) {
		// An HTTP error or a page that is not a status page stores the url in lastBad7Html; any
		// other code changes nothing.
		switch (code) {
		case MetadataFetchTask.HTTP_ERROR:
		case MetadataFetchTask.NOT_A_STATUS_PAGE:
			this.activity.lastBad7Html = url;
			break;
		}
	}

}
