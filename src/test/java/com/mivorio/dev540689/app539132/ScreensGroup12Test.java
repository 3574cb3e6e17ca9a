package com.mivorio.dev540689.app539132;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Radio145018 to Radio145022 as a person uses them: each screen is opened from Dashboard_000 and
 * driven through its list, controls, options menu and item context menu, against the real
 * AudioService and the stand-in radio server. None of these screens offers seeking (no seek-bar
 * listener) or the offline cache in its context menu, so neither is tested here. The first test
 * saves each screen, as opened from Dashboard_000, to target/screens/RadioN.png.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ScreensGroup12Test {

    private static final String ASSET = "sample_track.mp3";
    private static final String REMOTE = "http://localhost:8089/remote_track.mp3";
    private static final String STREAM = "http://localhost:8089/stream";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // The last value is the screen's answer to track info on an item whose file is gone: its
        // toast, or null where it shows the item's own title and description in the dialog.
        return Arrays.asList(new Object[][] {
            {"Radio145018", "Unable to load local item details"},
            {"Radio145019", null},
            {"Radio145020", null},
            {"Radio145021", "Could not get the selected track"},
            {"Radio145022", null},
        });
    }

    private final String name;
    private final String missingFileToast;
    private ScreenHarness h;
    private Activity screen;
    private final List<String> contextEntries = new ArrayList<String>();

    public ScreensGroup12Test(String name, String missingFileToast) {
        this.name = name;
        this.missingFileToast = missingFileToast;
    }

    @Test
    public void opensWithItsTitleAndPlaylistExpandedFirstThenLoadedFromItsFile() throws Exception {
        open();
        Toolbar toolbar = (Toolbar) screen.findViewById(R.id.toolbar);
        assertEquals("Radio " + name.substring(5), String.valueOf(toolbar.getTitle()));
        assertEquals(Arrays.asList("Sample track", "Remote track", live()), rows());
        assertTrue(playlistFile().exists());
        AppStartTest.screenshot(screen, name);

        reopenWithFile("\"title\":\"Remote track\"", "\"title\":\"Saved title\"");
        assertEquals(Arrays.asList("Sample track", "Saved title", live()), rows());
    }

    @Test
    public void tappingAnItemPlaysItThroughAudioService() throws Exception {
        open();
        // A fresh start plays the first item by itself.
        assertPlaying(ASSET, "Sample track");
        idle(2500);
        assertEquals("0:02", text(R.id.time_current));

        tap(1);
        assertPlaying(REMOTE, "Remote track");
        tap(2);
        assertPlaying(STREAM, live());
    }

    @Test
    public void controlsPauseResumeStepAndStop() throws Exception {
        open();
        tap(1);
        click(R.id.pause);
        assertEquals(AudioService.PlayerState.Paused, service().getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
        click(R.id.play);
        assertPlaying(REMOTE, "Remote track");

        click(R.id.next);
        assertPlaying(STREAM, live());
        click(R.id.prev);
        assertPlaying(REMOTE, "Remote track");

        idle(1500);
        click(R.id.stop);
        assertEquals(AudioService.PlayerState.Stopped, service().getState());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void repeatAndShuffleFromTheMenuAndTheIndicators() throws Exception {
        open();
        menu(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getPlaylist().repeatMode);
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getPlaylist().repeatMode);
        menu(R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, service().getPlaylist().repeatMode);
        menu(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service().getShuffleMode());

        // Each tap on an indicator steps on from the current mode and says so.
        String[] repeatToasts = {"Repeating the current track", "Repeating all tracks", "Repeat is off"};
        Playlist.RepeatMode[] repeatModes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS,
            Playlist.RepeatMode.OFF};
        for (int i = 0; i < 3; i++) {
            click(R.id.indicator_repeat);
            assertEquals(repeatToasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(repeatModes[i], service().getPlaylist().repeatMode);
        }
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service().getShuffleMode());
    }

    @Test
    public void refreshExpandsThePlaylistAgainFromItsArrays() throws Exception {
        open();
        reopenWithFile("\"title\":\"Remote track\"", "\"title\":\"Saved title\"");
        assertEquals("Saved title", rows().get(1));

        menu(R.id.refresh);
        assertEquals(Arrays.asList("Sample track", "Remote track", live()), rows());
        assertFalse(new String(Files.readAllBytes(playlistFile().toPath()), StandardCharsets.UTF_8)
                .contains("Saved title"));
    }

    @Test
    public void gotoCurrentTrackShowsTheScreensMessage() throws Exception {
        open();
        menu(R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesFromTheMenuAndFromAnItemsContextMenu() throws Exception {
        open();
        tap(2);
        menu(R.id.share);
        assertEquals("Listening to " + live() + " " + STREAM, sharedText());

        contextMenu(1, "Share");
        assertEquals("Listening to Remote track " + REMOTE, sharedText());
        // The ringtone, notification-sound and alarm entries stay off, as the screens' flags say.
        assertEquals(Arrays.asList("Track info", "Share"), contextEntries);
    }

    @Test
    public void trackInfoShowsAssetTagsRemoteTagsAndStreamStatus() throws Exception {
        open();
        contextMenu(0, "Track info");
        Dialog info = awaitInfoDialog();
        assertInfo(info, "Sample track", "The Test Pattern", "Localhost Sessions", "2019");
        assertEquals("A short tagged track from the app", dialogText(info, R.id.description_text));

        contextMenu(1, "Track info");
        info = awaitInfoDialog();
        assertInfo(info, "Remote track", "Stand-in Radio", "Localhost Sessions", "2024");

        contextMenu(2, "Track info");
        info = awaitInfoDialog();
        assertTrue(dialogText(info, R.id.title_text).startsWith(live()));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        String status = dialogText(info, R.id.shoutcast_text);
        assertTrue(status, status.startsWith("Stream is online") && status.contains("Bitrate: 32 kbit/s"));
    }

    @Test
    public void trackInfoOfAnItemWhoseFileIsGoneShowsTheScreensAnswer() throws Exception {
        open();
        reopenWithFile(ASSET, "missing.mp3");
        ShadowToast.reset();
        contextMenu(0, "Track info");
        if (missingFileToast != null) {
            h.await(() -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals(missingFileToast, ShadowToast.getTextOfLatestToast());
        } else {
            Dialog info = awaitInfoDialog();
            assertInfo(info, "Sample track", null, null, null);
            assertEquals("A short tagged track from the app", dialogText(info, R.id.description_text));
        }
    }

    /**
     * The screen is recreated (a rotation) while the track info of the asset item is being read:
     * the recreated screen shows the saved progress dialog (id 3) again, as a device does, before
     * its playlist has loaded, and still answers: with the info dialog, or with its toast for an
     * item it cannot read.
     */
    @Test
    public void trackInfoPendingOverARecreationIsAnsweredWhileThePlaylistLoads() throws Exception {
        open();
        pick(0, "Track info");
        Bundle state = new Bundle();
        h.controller.saveInstanceState(state).pause().stop().destroy();
        h.controller = Robolectric.buildActivity(screen.getClass(), screen.getIntent()).setup(state);
        screen = h.controller.get();
        ShadowDialog.reset();
        ShadowToast.reset();
        screen.showDialog(3);
        h.await(() -> ShadowToast.getTextOfLatestToast() != null || ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
    }

    /**
     * ScreenHarness leaves the screen, the services and the radio server running: they are closed
     * as the device would, so no receiver or open stream outlives the test.
     */
    @After
    public void closeScreenAndServices() {
        if (h != null) {
            if (h.controller != null) {
                h.controller.pause().stop().destroy();
            }
            for (Service service : h.services.values()) {
                service.onDestroy();
            }
            RadioServer.stop();
        }
    }

    // --- a person's hands and eyes ---

    private void open() throws Exception {
        h = new ScreenHarness();
        screen = h.open(Class.forName(getClass().getPackage().getName() + "." + name).asSubclass(Activity.class));
    }

    /** Leaves the screen, changes its saved playlist file as given, and opens it again. */
    private void reopenWithFile(String from, String to) throws Exception {
        File file = playlistFile();
        String json = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        assertTrue(json.contains(from));
        h.controller.pause().stop().destroy();
        h.settle();
        Files.write(file.toPath(), json.replace(from, to).getBytes(StandardCharsets.UTF_8));
        screen = h.open(screen.getClass());
    }

    private File playlistFile() {
        return new File(screen.getFilesDir(), name + "_playlist.json");
    }

    private String live() {
        return "Radio " + name.substring(5) + " live";
    }

    private AudioService service() {
        return h.service(AudioService.class);
    }

    private void idle(long millis) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
        h.settle();
    }

    private String text(int id) {
        return String.valueOf(((TextView) screen.findViewById(id)).getText());
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        idle(100);
    }

    /** The list as the window lays it out, so its rows exist to be seen and touched. */
    private RecyclerView list() {
        View window = screen.getWindow().getDecorView();
        window.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, 720, 1280);
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private List<String> rows() {
        RecyclerView list = list();
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(String.valueOf(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText()));
        }
        return titles;
    }

    private void tap(int row) {
        list().getChildAt(row).performClick();
        idle(100);
    }

    private void menu(int id) {
        Toolbar toolbar = (Toolbar) screen.findViewById(R.id.toolbar);
        assertNotNull(toolbar.getMenu().findItem(id));
        toolbar.getMenu().performIdentifierAction(id, 0);
        idle(100);
    }

    /** Long-presses the row and picks the entry from the context menu that opens. */
    private void contextMenu(int row, String entry) {
        pick(row, entry);
        h.settle();
    }

    /** As contextMenu, but the screen's work that the pick starts is left waiting. */
    private void pick(int row, String entry) {
        list().getChildAt(row).performLongClick();
        ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        contextEntries.clear();
        for (int i = 0; i < entries.getCount(); i++) {
            contextEntries.add(String.valueOf(entries.getItemAtPosition(i)));
        }
        for (int i = 0; i < entries.getCount(); i++) {
            if (entry.equals(String.valueOf(entries.getItemAtPosition(i)))) {
                entries.performItemClick(null, i, entries.getItemIdAtPosition(i));
                return;
            }
        }
        throw new AssertionError("no context menu entry " + entry);
    }

    private String sharedText() {
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    private void assertPlaying(String uri, String title) {
        h.await(() -> service().getState() == AudioService.PlayerState.Playing);
        assertEquals(uri, service().getCurrentItem().uri);
        assertEquals(title, text(R.id.track_title));
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    private Dialog awaitInfoDialog() {
        h.await(() -> {
            Dialog latest = ShadowDialog.getLatestDialog();
            return latest.isShowing() && latest.findViewById(R.id.title_text) != null;
        });
        Dialog info = ShadowDialog.getLatestDialog();
        info.dismiss();
        // Robolectric's Activity.showDialog calls onPrepareDialog only when it creates the dialog
        // (Android calls it on every show), so the next lookup needs a new one to show its fields.
        screen.removeDialog(2);
        return info;
    }

    private static String dialogText(Dialog dialog, int id) {
        return String.valueOf(((TextView) dialog.findViewById(id)).getText());
    }

    /** Null expects the field's line hidden. */
    private static void assertInfo(Dialog info, String title, String artist, String album, String year) {
        assertEquals(title, dialogText(info, R.id.title_text));
        int[] ids = {R.id.artist_text, R.id.album_text, R.id.year_text};
        String[] values = {artist, album, year};
        for (int i = 0; i < ids.length; i++) {
            TextView field = (TextView) info.findViewById(ids[i]);
            assertEquals(values[i] == null ? View.GONE : View.VISIBLE, field.getVisibility());
            if (values[i] != null) {
                assertEquals(values[i], String.valueOf(field.getText()));
            }
        }
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }
}
