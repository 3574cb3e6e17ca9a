/*
 * Listener for a metadata lookup on one item: a resolved result goes to the outer showTrackInfo,
 * and two error codes record the URL in lastHtml.
 */
package com.mivorio.dev540689.app539132;

final class Radio145025$15 implements MetadataFetchTask.DownloadListener {
	final Radio145025 outer;
	final AudioItem item;

	Radio145025$15(Radio145025 radio, AudioItem item) {
		outer = radio;
		this.item = item;
	}

	@Override
	public final void onResolved(ShoutcastInfo paramShoutcastInfo) {
		outer.showTrackInfo(item, paramShoutcastInfo);
	}

	@Override
	public final void onError(String url, int code) {
		// Other error codes are ignored.
		if ((code == MetadataFetchTask.HTTP_ERROR) || (code == MetadataFetchTask.NOT_A_STATUS_PAGE))
			outer.lastHtml = url;
	}
}
