/*
 * Shows track info using only the audio item's own title and description, with artist, album, year
 * and shoutcast left blank. It then opens dialog 2, as the null-trackinfo path of Radio145027$16
 * does.
 */
package com.mivorio.dev540689.app539132;

final class Radio145027$17
    implements Runnable
{
    final com.mivorio.dev540689.app539132.Radio145027 radio;
    final com.mivorio.dev540689.app539132.AudioItem audioItem;

    Radio145027$17(Radio145027 radio, AudioItem audioItem)
    {
        super();
        this.radio = radio;
        this.audioItem = audioItem;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.loadTask = null; radio.pendingItem = null;
        radio.trackInfoTitle = audioItem.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = audioItem.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
