/*
 * Fills the radio's track-info fields from a lookup result for one item, clears the pending
 * lookup, then removes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev540689.app539132;

final class Radio145024$16 implements TrackInfoListener {
    final Radio145024 radio;
    final AudioItem item;

    Radio145024$16(Radio145024 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        // The pending lookup is cleared before the fields are filled and the dialog shown.
        this.radio.removeDialog(3);

        this.radio.pendingTask = null; this.radio.pendingItem = null;
        this.radio.trackInfoTitle = item.title;

        // A null result leaves artist, album and year as empty strings rather than null; title and
        // description always come from the item.
        if (info != null) {
            this.radio.trackInfoArtist = info.artist;
            this.radio.trackInfoAlbum = info.album;
            this.radio.trackInfoYear = info.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }

        this.radio.trackInfoShoutcast = "";

        this.radio.trackInfoDescription = item.description;

        // The scroll position resets to the top each time new track info is shown.
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
