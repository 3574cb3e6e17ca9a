/*
 * Runs one parameterized case per row of cases, each on a fresh harness with the three-track
 * playlist. A case sets the playlist's load mode and the service's repeat mode, plays the start
 * index and fires the event. It then waits PREPARE_MS for any newly chosen track to start. Finally
 * it checks the playlist's current index, the state name and, when playing, the current item and
 * whether the MediaPlayer object was reused.
 */
package com.mivorio.dev540689.app539132;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.media.MediaPlayer;

import java.util.Arrays;
import java.util.Collection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

/**
 * Where AudioService goes from the ends of a three-track playlist, under each repeat mode: on
 * NEXT, on PREVIOUS, and when a track plays to its end.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaybackRulesTest {

    private static final Playlist.RepeatMode OFF = Playlist.RepeatMode.OFF;
    private static final Playlist.RepeatMode ONE = Playlist.RepeatMode.ONE_TRACK;
    private static final Playlist.RepeatMode ALL = Playlist.RepeatMode.ALL_TRACKS;
    private static final String NEXT = "next";
    private static final String PREVIOUS = "previous";
    private static final String END = "end of track";

    /**
     * With OFF, NEXT from the last track and PREVIOUS from the first stay put on the same player;
     * with ONE or ALL they wrap, so NEXT from 2 goes to 0 on a new player. At a track's end, OFF
     * with AUTOMATIC moves on from 0 to 1 but stops after the last track, MANUAL stops where it
     * is, ONE replays track 2 on a new player and ALL wraps from 2 to 0.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}, {1} from {2}, load {3}")
    public static Collection<Object[]> cases() {
        // repeat, event, start index, load mode, index then, state then, same player
        return Arrays.asList(new Object[][] {
                { OFF, NEXT, 2, Playlist.LoadMode.AUTOMATIC, 2, "Playing", true },
                { OFF, PREVIOUS, 0, Playlist.LoadMode.AUTOMATIC, 0, "Playing", true },
                { OFF, END, 2, Playlist.LoadMode.AUTOMATIC, 2, "Stopped", false },
                { OFF, END, 0, Playlist.LoadMode.AUTOMATIC, 1, "Playing", false },
                { OFF, END, 0, Playlist.LoadMode.MANUAL, 0, "Stopped", false },
                { ONE, NEXT, 2, Playlist.LoadMode.AUTOMATIC, 0, "Playing", false },
                { ONE, PREVIOUS, 0, Playlist.LoadMode.AUTOMATIC, 2, "Playing", false },
                { ONE, END, 2, Playlist.LoadMode.AUTOMATIC, 2, "Playing", false },
                { ALL, NEXT, 2, Playlist.LoadMode.AUTOMATIC, 0, "Playing", false },
                { ALL, PREVIOUS, 0, Playlist.LoadMode.AUTOMATIC, 2, "Playing", false },
                { ALL, END, 2, Playlist.LoadMode.AUTOMATIC, 0, "Playing", false },
        });
    }

    private final Playlist.RepeatMode repeat;
    private final String event;
    private final int start;
    private final Playlist.LoadMode loadMode;
    private final int index;
    private final String state;
    private final boolean samePlayer;

    public PlaybackRulesTest(Playlist.RepeatMode repeat, String event, int start, Playlist.LoadMode loadMode,
            int index, String state, boolean samePlayer) {
        this.repeat = repeat;
        this.event = event;
        this.start = start;
        this.loadMode = loadMode;
        this.index = index;
        this.state = state;
        this.samePlayer = samePlayer;
    }

    @Test
    public void movesAsTheRepeatModeSays() {
        PlaybackHarness<AudioService> h = new PlaybackHarness<>(AudioService.class);
        Playlist playlist = PlaybackHarness.playlist("com.mivorio.dev540689.app539132.Radio145008");
        playlist.loadMode = loadMode;
        h.service.setPlaylist(playlist);
        h.service.setRepeatMode(repeat);
        // play already waits PREPARE_MS, so the start track is playing and before holds its
        // player.
        h.play(start);
        MediaPlayer before = h.player();

        // NEXT and PREVIOUS arrive as start commands; the end case instead idles DURATION_MS,
        // which carries the started track to its completion.
        if (event.equals(NEXT)) {
            h.send(h.intent(h.service.getNextAction()));
        } else if (event.equals(PREVIOUS)) {
            h.send(h.intent(h.service.getPreviousAction()));
        } else {
            // The live stream (index 2) ends too, as when its connection closes.
            h.idle(PlaybackHarness.DURATION_MS);
        }
        // Lets a track chosen by the event prepare and start before the checks run.
        h.idle(PlaybackHarness.PREPARE_MS);

        assertEquals(index, playlist.getCurrentIndex());
        assertEquals(state, h.service.getState().name());
        // samePlayer is compared only here, so its value in the Stopped rows is never checked.
        if (state.equals("Playing")) {
            assertSame(playlist.getItem(index), h.service.getCurrentItem());
            assertEquals(samePlayer, before == h.player());
        }
    }
}
