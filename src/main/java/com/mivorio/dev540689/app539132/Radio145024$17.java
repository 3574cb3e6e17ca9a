/*
 * Runnable that shows track info for one item with only its title and description, leaving artist,
 * album and year empty.
 */
package com.mivorio.dev540689.app539132;

final class Radio145024$17 implements Runnable
{
    final Radio145024 radio;
    final AudioItem item;

    Radio145024$17(Radio145024 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // Same display as the track info listener.
        this.radio.removeDialog(3);
        // Clearing pendingTask and pendingItem marks the lookup as finished before the fields are
        // filled.
        this.radio.pendingTask = null; this.radio.pendingItem = null;

        this.radio.trackInfoTitle = item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";

        this.radio.trackInfoShoutcast = "";

        this.radio.trackInfoDescription = item.description;

        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
