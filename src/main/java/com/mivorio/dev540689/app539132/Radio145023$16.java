package com.mivorio.dev540689.app539132;

	final class Radio145023$16 implements TrackInfoListener
	{
		/* synthetic */final Radio145023 this$0;
		/* synthetic */final AudioItem val$item;

		Radio145023$16(final Radio145023 radio145023, final AudioItem audioItem)
		{
			this$0 = radio145023;
			val$item = audioItem;
		}

		@Override
		public final void onTrackInfo(final TrackInfo trackInfo)
		{
			// Dialog 3 and the pending query are cleared before dialog 2 shows the result.
			this$0.removeDialog(3);
			this$0.trackInfoTask = null; this$0.trackInfoItem = null;
			this$0.trackInfoTitle = val$item.title;
			// With no info, the fields are set to empty strings so values from an earlier track
			// never remain.
			if (trackInfo != null)
			{
				this$0.trackInfoArtist = trackInfo.artist;
				this$0.trackInfoAlbum = trackInfo.album;
				this$0.trackInfoYear = trackInfo.year;
			}
			else
			{
				this$0.trackInfoArtist = "";
				this$0.trackInfoAlbum = "";
				this$0.trackInfoYear = "";
			}
			this$0.trackInfoShoutcast = "";
			this$0.trackInfoDescription = val$item.description;
			// Runs only after every field is set, so the display reads one consistent track.
			this$0.trackInfoScrollY = 0;
			this$0.showingTrackInfo = true;
			this$0.showDialog(2);
		}
	}
