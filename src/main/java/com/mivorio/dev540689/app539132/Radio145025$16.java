/*
 * Fills the outer activity's track-info fields for one item and then shows dialog 2. When no track
 * info arrives, the artist, album and year fields are set to empty strings.
 */
package com.mivorio.dev540689.app539132;

final class Radio145025$16 implements TrackInfoListener {
	final Radio145025 outer;
	final AudioItem item;

	Radio145025$16(Radio145025 radio, AudioItem item) {
		outer = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo paramTrackInfo) {
		// Dialog 3 is dismissed and the pending lookup cleared before dialog 2 is shown.
		outer.removeDialog(3);
		outer.infoTask = null; outer.trackInfoItem = null;
		outer.trackInfoTitle = item.title;
		if (paramTrackInfo != null) {
			outer.trackInfoArtist = paramTrackInfo.artist;
			outer.trackInfoAlbum = paramTrackInfo.album;
			outer.trackInfoYear = paramTrackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		// Each newly shown dialog starts scrolled to the top.
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
