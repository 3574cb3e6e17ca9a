/*
 * Receives track info for one audio item. It closes dialog 3, clears the pending load, copies the
 * details into the radio's trackInfo fields and opens dialog 2.
 */
package com.mivorio.dev540689.app539132;

final class Radio145027$16 implements TrackInfoListener {
    final Radio145027 radio;
    final com.mivorio.dev540689.app539132.AudioItem audioItem;

    Radio145027$16(Radio145027 radio, AudioItem audioItem)
    {
        super();
        this.radio = radio;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        radio.removeDialog(3);
        // Clearing both fields marks that no track-info lookup is in progress any longer.
        radio.loadTask = null; radio.pendingItem = null;
        radio.trackInfoTitle = audioItem.title;
        if (trackinfo != null)
        {
            radio.trackInfoArtist = trackinfo.artist;
            radio.trackInfoAlbum = trackinfo.album;
            radio.trackInfoYear = trackinfo.year;
        }
        else
        {
            // A null result blanks artist, album and year so that values from an earlier item are
            // not shown.
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = audioItem.description;
        // The scroll position is reset to 0 for each new item.
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
