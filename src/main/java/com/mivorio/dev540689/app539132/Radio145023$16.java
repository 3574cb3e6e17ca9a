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
			this$0.clearTrackInfoQuery();
			this$0.trackTitle = val$item.title;
			// With no info, the fields are set to empty strings so values from an earlier track
			// never remain.
			if (trackInfo != null)
			{
				this$0.trackArtist = trackInfo.artist;
				this$0.trackAlbum = trackInfo.album;
				this$0.trackYear = trackInfo.year;
			}
			else
			{
				this$0.trackArtist = "";
				this$0.trackAlbum = "";
				this$0.trackYear = "";
			}
			this$0.trackShoutcast = "";
			this$0.trackDescription = val$item.description;
			// Runs only after every field is set, so the display reads one consistent track.
			this$0.updateTrackInfo();
			this$0.showingTrackInfo = true;
			this$0.closeTrackInfoCanvas();
			this$0.showDialog(2);
		}
	}
