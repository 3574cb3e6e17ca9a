/*
 * Fills the activity's track-info fields from the item alone: title and description come from the
 * item, and artist, album, year and stream text are blanked. It then replaces dialog 3 with dialog
 * 2.
 */
package com.mivorio.dev540689.app539132;

final class Radio145007ShowTrackInfoRunnable implements Runnable {
	final Radio145007 activity;
	final AudioItem item;

	Radio145007ShowTrackInfoRunnable(Radio145007 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		this.activity.saveListPosition();
		this.activity.restoreListPosition();
		this.activity.trackInfoTitle = this.item.title;
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		// Removing dialog 2 before showDialog makes the activity create it again, so it shows the
		// fields just set and not a cached copy.
		this.activity.removeDialog(2);
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
}
