package com.mivorio.dev540689.app539132;

/**
 * Receives the Shoutcast info fetch result for one item.
 */
final class Radio145114$15 implements MetadataFetchTask.DownloadListener {
	final Radio145114 radio;
	final AudioItem item;
	
	Radio145114$15(Radio145114 radio, AudioItem item)	{
		super();
		this.radio = radio;
		this.item = item;
	}
		
	@Override
	public final void onResolved(ShoutcastInfo info)	{
		radio.showTrackInfo(item, info);
	}
	
	@Override
	public final void onError(String url, int code)	{
		// Only error codes -3 and -1 store the url; other failures leave lastBadHtml unchanged.
		if (code == MetadataFetchTask.HTTP_ERROR || code == MetadataFetchTask.NOT_A_STATUS_PAGE)	{
			radio.lastBadHtml = url;
		}
	}
}
