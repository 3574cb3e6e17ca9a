/*
 * Receives the outcome of a MetadataFetchTask for one AudioItem: a resolved ShoutcastInfo is shown
 * on the radio, and an HTTP_ERROR or NOT_A_STATUS_PAGE failure records the URL in lastBadHtml.
 */
package com.mivorio.dev540689.app539132;

	final class Radio145023$15 implements MetadataFetchTask.DownloadListener
	{
		final Radio145023 radio;
		final AudioItem item;

		Radio145023$15(final Radio145023 radio, final AudioItem item)
		{
			this.radio = radio;
			this.item = item;
		}

		@Override
		public final void onResolved(final ShoutcastInfo shoutcastInfo)
		{
			radio.showTrackInfo(item, shoutcastInfo);
		}

		@Override
		public final void onError(final String url, final int code)
		{
			// Other error codes leave lastBadHtml unchanged.
			if (code == MetadataFetchTask.HTTP_ERROR || code == MetadataFetchTask.NOT_A_STATUS_PAGE)
			{
				radio.lastBadHtml = url;
			}
		}
	}
