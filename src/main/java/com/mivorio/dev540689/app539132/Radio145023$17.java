package com.mivorio.dev540689.app539132;

	/**
	 * Shows only the item's own title and description, with the other fields cleared.
	 */
	final class Radio145023$17 implements Runnable
	{
		/* synthetic */final Radio145023 this$0;
		/* synthetic */final AudioItem val$item;

		Radio145023$17(final Radio145023 radio145023, final AudioItem audioItem)
		{
			this$0 = radio145023;
			val$item = audioItem;
		}

		@Override
		public final void run()
		{
			this$0.removeDialog(3);
			this$0.trackInfoTask = null; this$0.trackInfoItem = null;
			this$0.trackInfoTitle = val$item.title;
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
			this$0.trackInfoShoutcast = "";
			this$0.trackInfoDescription = val$item.description;
			this$0.trackInfoScrollY = 0;
			this$0.showingTrackInfo = true;
			this$0.showDialog(2);
		}
	}
