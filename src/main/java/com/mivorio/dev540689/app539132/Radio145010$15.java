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
	public void onError(String html, int resultCode)
	{
		// Only result codes -3 and -1 keep the html. Any other code leaves lastBadHtml as it was.
		if (resultCode == MetadataFetchTask.HTTP_ERROR || resultCode == MetadataFetchTask.NOT_A_STATUS_PAGE)
		{
			radio.lastBadHtml = html;
		}
	}

	@Override
	public void onResolved(ShoutcastInfo shoutcastInfo)
	{
		radio.showTrackInfo(item, shoutcastInfo);
	}
}
