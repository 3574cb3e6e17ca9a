/*
 * Receives a track info result and copies it, together with the item's own title and description,
 * into the owner's track info fields, then clears the pending task and item and shows dialog 2 in
 * place of dialog 3.
 */
package com.mivorio.dev540689.app539132;

/** Shows loaded track information in the track info dialog */
final class TrackInfoDisplayListener implements TrackInfoListener {
    final Radio145119 owner;
    final AudioItem item;

    TrackInfoDisplayListener(Radio145119 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /** Handles loaded track information */
    @Override
    public final void onTrackInfo(TrackInfo info) {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.trackInfoTitle = item.title;
        // A null info leaves artist, album and year as empty strings instead of failing.
        owner.trackInfoArtist = (info != null ? info.artist : "");
        owner.trackInfoAlbum = (info != null ? info.album : "");
        owner.trackInfoYear = (info != null ? info.year : "");
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.pendingTrackItem = null;
        owner.showDialog(2);
    }
}
