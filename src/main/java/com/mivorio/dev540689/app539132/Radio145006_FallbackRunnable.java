/*
 * Fallback track-info display: closes dialog 3, saves and then restores the list position, fills
 * the title and description from the audio item with the other fields blank, refreshes the
 * playback UI, and opens dialog 2.
 */
package com.mivorio.dev540689.app539132;

final class Radio145006_FallbackRunnable implements Runnable {
    private final Radio145006 radio;
    private final AudioItem item;

    Radio145006_FallbackRunnable(Radio145006 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.saveListPosition();
        this.radio.restoreListPosition();
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.updatePlaybackUi();
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
