package com.mivorio.dev540689.app539132;

final class Radio145025$17 implements Runnable {
	final Radio145025 outer;
	final AudioItem item;

	Radio145025$17(Radio145025 radio, AudioItem item) {
		outer = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		// Shows only the item's own title and description, after the pending lookup is
		// cleared.
		outer.removeDialog(3);
		outer.infoTask = null; outer.trackInfoItem = null;
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
