/*
 * Hands a resolved Shoutcast result for the item to the radio; on an HTTP error or non-status page
 * it records the failing URL in lastBadHtml and ignores other error codes.
 */
package com.mivorio.dev540689.app539132;

final class ResolveTrackListener implements MetadataFetchTask.DownloadListener {
	
final Radio145029 radio;
final AudioItem item;

ResolveTrackListener(final Radio145029 radio, final AudioItem item) {
	this.radio = radio;
	this.item = item;
}

@Override
public final void onResolved(final ShoutcastInfo result) {
	radio.onTrackInfoLoaded(item, result);
}

@Override
public final void onError(final String url, final int code) {
	if (code == MetadataFetchTask.HTTP_ERROR || code == MetadataFetchTask.NOT_A_STATUS_PAGE)
		radio.lastBadHtml = url;
}

}
