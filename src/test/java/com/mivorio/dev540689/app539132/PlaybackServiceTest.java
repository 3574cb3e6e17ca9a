/*
 * Exercises AudioService end to end through PlaybackHarness, each test on a fresh harness with its
 * own playlist. Commands go in as start intents, time moves with idle, and results are read from
 * the service's getters, the shadow MediaPlayer and the recorded broadcasts. The tests cover a
 * first play, the transport actions, open and playback errors, and a cached file replacing the
 * network. They also cover the static playlist hooks with a deferred play request, and pause while
 * stopped.
 */
package com.mivorio.dev540689.app539132;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.media.MediaPlayer;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * AudioService driven as the screens drive it: bound, started with action intents, heard through
 * its local broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackServiceTest {

    /**
     * Id of the playlist most tests hand the service; the hook test relies on a new copy with this
     * same id being adopted.
     */
    private static final String SCREEN = "com.mivorio.dev540689.app539132.Radio144990";

    @Test
    public void boundClientPlaysAnItemAndReadsItBack() {
        PlaybackHarness<AudioService> h = new PlaybackHarness<>(AudioService.class);
        Playlist playlist = PlaybackHarness.playlist(SCREEN);
        h.service.setPlaylist(playlist);

        // Sent without play's wait, so the state can be seen as Preparing before the PREPARE_MS
        // idle.
        h.send(h.intent(h.service.getPlayAction()).putExtra(AudioService.EXTRA_TRACK_INDEX, 1));
        assertEquals(AudioService.PlayerState.Preparing, h.service.getState());
        h.idle(PlaybackHarness.PREPARE_MS);

        assertSame(playlist.getItem(1), h.service.getCurrentItem());
        // Item 1 is an asset, so it does not count as streaming.
        assertTrue(h.service.isPlaying() && h.service.isActive() && !h.service.isStreaming());
        assertEquals(AudioService.PlayerState.Playing, h.service.getState());
        assertEquals(ShadowMediaPlayer.State.STARTED, h.playerState(h.player()));
        assertEquals("Two", h.service.getNowPlayingText());
        assertEquals("Two", h.last(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED)
                .getStringExtra(AudioService.EXTRA_NOW_PLAYING_TEXT));
        assertNotNull(h.last(AudioService.BROADCAST_TRACK_CHANGED));
        // 3 is the player type the harness put on its bind intent.
        assertEquals(3, h.last(AudioService.BROADCAST_STATE_CHANGED).getIntExtra(AudioService.EXTRA_PLAYER_TYPE, 0));
        // A good first play yields exactly two state changes: Preparing, then Playing.
        assertEquals(Arrays.asList("Preparing", "Playing"), h.takeStates());
        assertTrue(shadowOf(h.service).getLastForegroundNotification().extras
                .getCharSequence("android.text").toString().startsWith("Two ("));

        // After 1500 ms of playback, the latest position broadcast must report at least 1000 ms
        // and no more than the service's current position. The default of -1 makes a missing extra
        // fail.
        h.idle(1500);
        int position = h.last(AudioService.BROADCAST_POSITION_CHANGED).getIntExtra(AudioService.EXTRA_SEEK_POSITION, -1);
        assertTrue(position >= 1000 && position <= h.service.getPosition());
    }

    @Test
    public void pauseResumeNextPreviousStopMoveThePlayerAndAreBroadcast() {
        PlaybackHarness<AudioService> h = new PlaybackHarness<>(AudioService.class);
        Playlist playlist = PlaybackHarness.playlist(SCREEN);
        h.service.setPlaylist(playlist);
        // Item 0 is a remote URL, so it plays from the network and counts as streaming.
        h.play(0);
        MediaPlayer first = h.player();
        assertTrue(h.plays(PlaybackHarness.REMOTE) && h.service.isStreaming());

        h.send(h.intent(h.service.getPauseAction()));
        assertEquals(ShadowMediaPlayer.State.PAUSED, h.playerState(first));
        assertTrue(h.service.isPaused());
        // Playing the paused index again resumes the same MediaPlayer without a new prepare, which
        // is why only one Playing is listed for it below.
        h.play(0);
        assertSame(first, h.player());
        assertEquals(ShadowMediaPlayer.State.STARTED, h.playerState(first));

        // NEXT releases the first player, whose shadow reaches END, and opens item 1 on a new one.
        h.send(h.intent(h.service.getNextAction()));
        h.idle(PlaybackHarness.PREPARE_MS);
        assertEquals(ShadowMediaPlayer.State.END, h.playerState(first));
        assertSame(playlist.getItem(1), h.service.getCurrentItem());
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(ShadowMediaPlayer.State.STARTED, h.playerState(h.player()));

        h.send(h.intent(h.service.getPreviousAction()));
        h.idle(PlaybackHarness.PREPARE_MS);
        assertTrue(h.plays(PlaybackHarness.REMOTE));
        MediaPlayer last = h.player();

        // Stop releases the player, leaves the service inactive, reports position -1 and ends the
        // foreground state.
        h.send(h.intent(h.service.getStopAction()));
        assertEquals(ShadowMediaPlayer.State.END, h.playerState(last));
        assertTrue(h.service.isStopped() && !h.service.isActive());
        assertEquals(-1, h.service.getPosition());
        assertTrue(shadowOf(h.service).isForegroundStopped());
        // Nine states in all: Preparing and Playing for the first play, Paused, Playing on resume,
        // a Preparing and Playing pair each for NEXT and PREVIOUS, then Stopped.
        assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing", "Preparing", "Playing",
                "Preparing", "Playing", "Stopped"), h.takeStates());
    }

    @Test
    public void anItemThePlayerCannotOpenOrPlayIsBroadcastAsError() {
        PlaybackHarness<AudioService> h = new PlaybackHarness<>(AudioService.class);
        String broken = "http://localhost:8089/tracks/broken.mp3";
        // Registers an IOException for this data source, so opening it throws.
        ShadowMediaPlayer.addException(DataSource.toDataSource(broken), new IOException("unreadable"));
        Playlist playlist = new Playlist(SCREEN, Arrays.asList(
                new AudioItem(broken, "Broken", "", AudioItem.Type.REMOTE),
                new AudioItem("missing.mp3", "Missing", "", AudioItem.Type.ASSET),
                new AudioItem(PlaybackHarness.REMOTE, "One", "", AudioItem.Type.REMOTE)));
        h.service.setPlaylist(playlist);

        // Indexes 0 and 1 fail at open: the broken URL, and an asset name the loop expects not to
        // exist. Each must broadcast the error text, stop with no player and report only Stopped,
        // never Preparing. takeStates clears the list between rounds.
        for (int index = 0; index < 2; index++) {
            h.play(index);
            String title = playlist.getItem(index).title;
            assertEquals(title, "Unable to play " + title,
                    h.last(AudioService.BROADCAST_ERROR).getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));
            assertTrue(title, h.service.isStopped() && h.player() == null);
            assertEquals(title, Collections.singletonList("Stopped"), h.takeStates());
        }

        // The player reports an error while playing.
        h.play(2);
        // Makes the player report a failure while playing; idle(0) lets any work the service posts
        // in response run.
        shadowOf(h.player()).invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
        h.idle(0);
        assertEquals("Unable to play One", h.last(AudioService.BROADCAST_ERROR).getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));
        assertTrue(h.service.isStopped());
    }

    @Test
    public void aFileTheCacheHoldsIsPlayedInsteadOfTheNetwork() throws Exception {
        PlaybackHarness<AudioService> h = new PlaybackHarness<>(AudioService.class);
        h.service.setPlaylist(PlaybackHarness.playlist(SCREEN));
        // Temporary file that the cache broadcast names as the local copy of REMOTE.
        File file = File.createTempFile("one", ".mp3");
        file.deleteOnExit();
        String cache = "com.mivorio.dev540689.app539132.AudioCache.broadcast.";
        // In the first round, DOWNLOADED maps REMOTE to the file, which must then play and not
        // count as streaming. In the second, DELETED drops the mapping, so REMOTE plays from the
        // network again.
        for (String told : Arrays.asList("DOWNLOADED", "DELETED")) {
            Intent broadcast = new Intent(cache + told).addCategory(Intent.CATEGORY_DEFAULT)
                    .putExtra("com.mivorio.dev540689.app539132.extra.FROM_URI", PlaybackHarness.REMOTE)
                    .putExtra("com.mivorio.dev540689.app539132.extra.TO_PATH", file.getPath());
            LocalBroadcastManager.getInstance(h.context).sendBroadcast(broadcast);
            // Moving to item 1 and back makes item 0 open again after the cache broadcast.
            h.play(1);
            h.play(0);
            boolean cached = told.equals("DOWNLOADED");
            assertTrue(told, h.plays(cached ? file.getPath() : PlaybackHarness.REMOTE));
            assertEquals(told, !cached, h.service.isStreaming());
        }
    }

    @Test
    public void playlistHooksAdoptTheSamePlaylistAndFeedAWaitingPlayRequest() throws Exception {
        PlaybackHarness<AudioService> h = new PlaybackHarness<>(AudioService.class);
        Playlist shown = PlaybackHarness.playlist(SCREEN);
        h.service.setPlaylist(shown);
        h.play(1);

        // A fresh copy of the same playlist is adopted with the playing item current in it.
        Playlist reloaded = PlaybackHarness.playlist(SCREEN);
        // The static hook, given a new Playlist with the same id, is taken in place of the held
        // one. The playing index 1 is made current in it and playback goes on.
        AudioService.onPlaylistLoaded(reloaded);
        assertSame(reloaded, h.service.getPlaylist());
        assertEquals(1, reloaded.getCurrentIndex());
        assertTrue(h.service.isPlaying());
        // Another screen's playlist is ignored.
        AudioService.onPlaylistExpanded(PlaybackHarness.playlist("other"));
        assertSame(reloaded, h.service.getPlaylist());

        // A play request (as a download's PendingIntent sends it) for a playlist the service
        // does not hold sends the manager's LOAD and plays once the manager has loaded it.
        Intent load = new Intent("com.mivorio.dev540689.app539132.Radio145000.PlaylistManager.action.LOAD");
        // Explicit component of the LOAD intent the PendingIntent wraps; the assertion below
        // checks that its action is the next service started.
        load.setClassName(h.context, "com.mivorio.dev540689.app539132.Radio145000_PlaylistManager");
        Intent play = h.intent(AudioService.ACTION_PLAY)
                .putExtra(AudioService.EXTRA_TRACK_INDEX, 2)
                .putExtra(AudioService.EXTRA_PLAYLIST_ID, "Radio145000")
                .putExtra(AudioService.EXTRA_TITLE, "Live")
                .putExtra(AudioService.EXTRA_PLAYLIST_MANAGER_PREFIX, "com.mivorio.dev540689.app539132.Radio145000.PlaylistManager.")
                .putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT,
                        PendingIntent.getService(h.context, 7, load, PendingIntent.FLAG_IMMUTABLE));
        // The service does not hold playlist Radio145000, so it fires the PendingIntent, stays
        // stopped and meanwhile shows EXTRA_TITLE as the now-playing text.
        h.send(play);
        assertEquals(load.getAction(), shadowOf(h.context).getNextStartedService().getAction());
        assertTrue(h.service.isStopped());
        assertEquals("Live", h.service.getNowPlayingText());

        Playlist other = PlaybackHarness.playlist("Radio145000");
        // The managers call the hooks on their worker thread.
        Thread manager = new Thread(() -> AudioService.onPlaylistLoaded(other));
        manager.start();
        // join makes sure the hook has returned before the main looper is idled; the PREPARE_MS
        // idle then lets the waiting request play item 2, a stream.
        manager.join();
        h.idle(PlaybackHarness.PREPARE_MS);
        assertSame(other, h.service.getPlaylist());
        assertSame(other.getItem(2), h.service.getCurrentItem());
        assertTrue(h.service.isPlaying() && h.service.isStreaming());

        // When the manager cannot load it, the request ends in ERROR.
        h.send(play);
        h.service.setPlaylist(reloaded);
        h.send(play);
        // Cleared so that last can only find an ERROR that follows the NOT_LOADED broadcast.
        h.broadcasts.clear();
        Intent notLoaded = new Intent("com.mivorio.dev540689.app539132.Radio145000.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(h.context).sendBroadcast(notLoaded);
        h.idle(0);
        assertEquals("Unable to load the playlist for Live",
                h.last(AudioService.BROADCAST_ERROR).getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));
        // A load arriving after the failure no longer replaces the held playlist.
        AudioService.onPlaylistLoaded(other);
        assertSame(reloaded, h.service.getPlaylist());
    }

    @Test
    public void pauseOfAStoppedPlayerIsIgnoredWhenAskedAndOtherwiseCuesTheCurrentItem() {
        PlaybackHarness<AudioService> h = new PlaybackHarness<>(AudioService.class);
        Playlist playlist = PlaybackHarness.playlist(SCREEN);
        // Item 1 is current before any play, so a pause without an index cues it.
        playlist.setCurrentIndex(1);
        h.service.setPlaylist(playlist);

        // With the ignore flag, a pause of a stopped service changes nothing and broadcasts no
        // state.
        h.send(h.intent(h.service.getPauseAction()).putExtra(AudioService.EXTRA_IGNORE_PAUSE_IF_STOPPED, true));
        assertTrue(h.service.isStopped());
        assertEquals(Collections.emptyList(), h.takeStates());

        // Without the flag, the service moves to Paused on the current item but creates no player.
        h.send(h.intent(h.service.getPauseAction()));
        assertTrue(h.service.isPaused());
        assertSame(playlist.getItem(1), h.service.getCurrentItem());
        assertNull(h.player());
        assertEquals(Collections.singletonList("Paused"), h.takeStates());

        // PLAY without a track index starts the cued item 1, an asset, so it does not count as
        // streaming.
        h.send(h.intent(h.service.getPlayAction()));
        h.idle(PlaybackHarness.PREPARE_MS);
        assertTrue(h.service.isPlaying());
        assertSame(playlist.getItem(1), h.service.getCurrentItem());
        assertNotNull(h.player());
        assertFalse(h.service.isStreaming());
    }
}
