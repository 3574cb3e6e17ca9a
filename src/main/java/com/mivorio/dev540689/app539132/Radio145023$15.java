package com.mivorio.dev540689.app539132;

	/**
	 * Callback for one item's song-history lookup.
	 */
	final class Radio145023$15 implements MetadataFetchTask.DownloadListener
	{
		/* synthetic */final Radio145023 this$0;
		/* synthetic */final AudioItem val$item;

		Radio145023$15(final Radio145023 radio145023, final AudioItem audioItem)
		{
			this$0 = radio145023;
			val$item = audioItem;
		}

		@Override
		public final void onResolved(final ShoutcastInfo shoutcastInfo)
		{
			this$0.showTrackInfo(val$item, shoutcastInfo);
		}

		@Override
		public final void onError(final String url, final int code)
		{
			// Only failure codes -3 and -1 keep the returned HTML; other codes are ignored.
			if (code == MetadataFetchTask.HTTP_ERROR || code == MetadataFetchTask.NOT_A_STATUS_PAGE)
			{
				this$0.lastBadHtml = url;
			}
		}
	}
