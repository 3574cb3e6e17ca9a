/*
 * Relays a metadata download to the activity: a resolved result goes to onTrackInfoReady together
 * with its AudioItem.
 */
package com.mivorio.dev540689.app539132;

final class TrackResolveListener implements MetadataFetchTask.DownloadListener
{
	final AudioItem item;
	final Radio145028 radio;

	TrackResolveListener(Radio145028 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResolved(ShoutcastInfo songName)
	{
		radio.onTrackInfoReady(item, songName);
	}

	@Override
	public final void onError(String url, int code)
	{
		// Only HTTP_ERROR and NOT_A_STATUS_PAGE record the failing URL in lastSource; other error
		// codes are ignored.
		if (code == MetadataFetchTask.HTTP_ERROR || code == MetadataFetchTask.NOT_A_STATUS_PAGE)
			radio.lastSource = url;
	}
}
