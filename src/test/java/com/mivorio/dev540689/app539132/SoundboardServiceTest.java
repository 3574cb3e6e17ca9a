/*
 * Runs one parameterized Robolectric test per row of cases. Each run sets the soundboard playlist
 * on SoundboardService, plays track 0 until two seconds past preparation, and pauses it when the
 * row says so. It then delivers one action intent, or a noisy-output broadcast, and idles again.
 * Last it checks the service state, whether the MediaPlayer object changed, and the current item's
 * uri, shadow player state and position.
 */
package com.mivorio.dev540689.app539132;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;

import java.util.Arrays;
import java.util.Collection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * SoundboardService's action intents, each sent while sound 0 has played for two seconds (or,
 * where the case says, after it was paused there), and the pause when the output becomes noisy.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class SoundboardServiceTest {

    /**
     * Prefix joined with each row's action name to build the intent action; the noisy-output row
     * never uses it.
     */
    private static final String ACTION = "com.mivorio.dev540689.app539132.soundboard.action.";
    /**
     * Set as the intent data only in the URL row, which then expects this uri as the current
     * item's.
     */
    private static final String OTHER = "http://localhost:8089/tracks/other.mp3";

    /**
     * The name pattern puts the paused flag and index into each test name, so the two
     * PAUSE_IF_PLAYING rows and the two PLAY_IF_PAUSED rows get different names.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0} (paused first: {1}, index {2})")
    public static Collection<Object[]> cases() {
        // action, paused first, TRACK_INDEX sent (-1 none), state then, uri then, same player, from the start
        return Arrays.asList(new Object[][] {
                { "PLAY", false, 0, "Playing", PlaybackHarness.REMOTE, true, true },
                { "PAUSE", false, -1, "Paused", PlaybackHarness.REMOTE, true, false },
                { "SKIP", false, -1, "Playing", PlaybackHarness.ASSET, false, true },
                { "STOP", false, -1, "Stopped", null, false, false },
                { "REWIND", false, -1, "Playing", PlaybackHarness.REMOTE, true, true },
                { "URL", false, -1, "Playing", OTHER, false, true },
                { "PAUSE_IF_PLAYING", false, -1, "Paused", PlaybackHarness.REMOTE, true, false },
                { "PAUSE_IF_PLAYING", true, -1, "Paused", PlaybackHarness.REMOTE, true, false },
                { "PLAY_IF_PAUSED", true, -1, "Playing", PlaybackHarness.REMOTE, true, false },
                { "PLAY_IF_PAUSED", false, 2, "Playing", PlaybackHarness.REMOTE, true, false },
                { AudioManager.ACTION_AUDIO_BECOMING_NOISY, false, -1, "Paused", PlaybackHarness.REMOTE, true, false },
        });
    }

    private final String action;
    private final boolean pausedFirst;
    private final int index;
    private final String state;
    private final String uri;
    /**
     * True when the player after the action must be the very object captured before it; SKIP, STOP
     * and URL expect otherwise.
     */
    private final boolean samePlayer;
    /**
     * True expects a position under 1000 ms, false at least 2000 ms, which is where two seconds of
     * play left track 0.
     */
    private final boolean fromStart;

    public SoundboardServiceTest(String action, boolean pausedFirst, int index, String state, String uri,
            boolean samePlayer, boolean fromStart) {
        this.action = action;
        this.pausedFirst = pausedFirst;
        this.index = index;
        this.state = state;
        this.uri = uri;
        this.samePlayer = samePlayer;
        this.fromStart = fromStart;
    }

    @Test
    public void actionDoesWhatItsNameSays() {
        PlaybackHarness<SoundboardService> h = new PlaybackHarness<>(SoundboardService.class);
        h.service.setPlaylist(PlaybackHarness.playlist("soundboard"));
        h.send(h.intent(ACTION + "PLAY").putExtra(AudioService.EXTRA_TRACK_INDEX, 0));
        // PREPARE_MS lets the player prepare, and the extra 2000 ms of play sets up the 2000 ms
        // bound checked at the end.
        h.idle(PlaybackHarness.PREPARE_MS + 2000);
        if (pausedFirst) {
            h.send(h.intent(ACTION + "PAUSE"));
        }
        // Captured before the action, so the test can compare identity and, for STOP, read the
        // state of the old player.
        MediaPlayer before = h.player();

        if (action.equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
            // Sent through the context, not to the service, so it reaches the service only through
            // a receiver the service has registered.
            h.context.sendBroadcast(new Intent(action));
        } else {
            Intent intent = h.intent(ACTION + action);
            // Index -1 means no extra; in the PLAY_IF_PAUSED row with index 2, sent while playing,
            // the row still expects track 0's uri and position.
            if (index >= 0) {
                intent.putExtra(AudioService.EXTRA_TRACK_INDEX, index);
            }
            if (action.equals("URL")) {
                intent.setData(Uri.parse(OTHER));
            }
            h.send(intent);
        }
        // A second PREPARE_MS gives any new player time to prepare and start before the checks.
        h.idle(PlaybackHarness.PREPARE_MS);

        assertEquals(state, h.service.getState().name());
        assertEquals(samePlayer, before == h.player());
        // Only the STOP row has a null uri; there is no current item to read, so the check is that
        // the old player reached END.
        if (uri == null) {
            assertEquals(ShadowMediaPlayer.State.END, h.playerState(before));
            return;
        }
        assertEquals(uri, h.service.getCurrentItem().uri);
        assertEquals(state.equals("Playing") ? ShadowMediaPlayer.State.STARTED : ShadowMediaPlayer.State.PAUSED,
                h.playerState(h.player()));
        int position = h.player().getCurrentPosition();
        // Example: REWIND expects under 1000 ms; PAUSE expects at least 2000 ms because playback
        // stopped where the first idle left it.
        assertTrue("position " + position, fromStart ? position < 1000 : position >= 2000);
    }
}
