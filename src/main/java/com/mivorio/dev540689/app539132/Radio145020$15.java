/*
 * Handles a metadata fetch for Radio145020: resolved info goes to showTrackInfo for the captured
 * item, and certain errors record the failing URL.
 */
package com.mivorio.dev540689.app539132;

/*package*/ final class Radio145020$15 implements MetadataFetchTask.DownloadListener
{
	final Radio145020 radio;
	final AudioItem item;
	
	Radio145020$15(Radio145020 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onResolved(ShoutcastInfo info)
	{
		radio.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String url, int code)
	{
		// Other error codes are ignored.
		if (code == MetadataFetchTask.HTTP_ERROR || code == MetadataFetchTask.NOT_A_STATUS_PAGE)
			radio.lastBadHtml = url;
	}
}
