package com.mivorio.dev540689.app539132;

import android.media.MediaPlayer;

/**
 * Controls the media AudioService has opened in a MediaPlayer and tells what that media allows:
 * media that is not prepared yet, or a live stream, cannot be moved to a position.
 */
class PlaybackController implements MediaPlayer.OnPreparedListener {

    /**
     * An operation the media may or may not allow.
     */
    enum Capability {
        SEEK_TO
    }

    private final MediaPlayer player;
    private final boolean live;
    private final MediaPlayer.OnPreparedListener preparedListener;
    private boolean prepared;

    /**
     * Listens for the player's preparation, which it hands on to preparedListener.
     */
    PlaybackController(MediaPlayer player, boolean live, MediaPlayer.OnPreparedListener preparedListener) {
        this.player = player;
        this.live = live;
        this.preparedListener = preparedListener;
        player.setOnPreparedListener(this);
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        prepared = true;
        preparedListener.onPrepared(mediaPlayer);
    }

    final MediaPlayer getPlayer() {
        return player;
    }

    final boolean isPrepared() {
        return prepared;
    }

    final boolean isAvailable(Capability capability) {
        switch (capability) {
            case SEEK_TO:
                return prepared && !live && player.getDuration() > 0;
            default:
                return false;
        }
    }

    /**
     * Moves to positionMs when the media allows it; otherwise does nothing.
     */
    final void seek(int positionMs) {
        if (isAvailable(Capability.SEEK_TO)) {
            player.seekTo(positionMs);
        }
    }
}
