package com.mivorio.dev540689.app539132;

// Referenced classes of package com.mivorio.dev540689.app539132:
//            Radio145010, MetadataFetchTask, AudioItem, ShoutcastInfo

final class Radio15 implements MetadataFetchTask.DownloadListener
{

	final Radio145010 radio;
	final AudioItem item;

	Radio15(Radio145010 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public void onError(String url, int code)
	{
		// Only result codes -3 and -1 keep the url. Any other code leaves lastBadHtml as it was.
		if (code == MetadataFetchTask.HTTP_ERROR || code == MetadataFetchTask.NOT_A_STATUS_PAGE)
		{
			radio.lastBadHtml = url;
		}
	}

	@Override
	public void onResolved(ShoutcastInfo shoutcastInfo)
	{
		radio.showTrackInfo(item, shoutcastInfo);
	}
}
