/*
 * For one AudioItem, closes dialog 3, drops the pending fetch and opens dialog 2 showing only the
 * item's title and description, with the artist, album, year and Shoutcast fields blank.
 */
package com.mivorio.dev540689.app539132;

final class Radio145018$17 implements Runnable {
    final Radio145018 outer;
    final AudioItem audioItem;

    Radio145018$17(Radio145018        param,
                     AudioItem audioItem) {
        outer = param;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.metadataTask = null; outer.pendingAudioItem = null;
        outer.updatePlaybackUi();
        // The remaining fields are cleared after updatePlaybackUi runs, unlike the success path where
        // it runs last.
        outer.trackInfoTitle = audioItem.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = audioItem.description;
        outer.trackInfoScrollY = 0;
        // The flag is set before showDialog(2), in the same order as the TrackInfoListener path.
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
