/*
 * For one AudioItem, closes dialog 3, clears the pending fetch state, fills the outer track-info
 * fields and opens dialog 2 after refreshing the playback UI.
 */
package com.mivorio.dev540689.app539132;

final class Radio145018$16
    implements TrackInfoListener {
    final Radio145018 outer;
    final AudioItem audioItem;

    Radio145018$16(Radio145018        param,
                     AudioItem audioItem) {
        outer = param;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        outer.removeDialog(3);
        outer.metadataTask = null; outer.pendingAudioItem = null;
        outer.trackInfoTitle = audioItem.title;
        // When info is null, artist, album and year become empty strings, but the title and
        // description still come from the audio item.
        if (info != null) {
            outer.trackInfoArtist = info.artist;
            outer.trackInfoAlbum = info.album;
            outer.trackInfoYear = info.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // The Shoutcast field is cleared and the scroll position is reset to 0, so the dialog
        // opens at the top.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = audioItem.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.updatePlaybackUi();
        outer.showDialog(2);
    }
}
