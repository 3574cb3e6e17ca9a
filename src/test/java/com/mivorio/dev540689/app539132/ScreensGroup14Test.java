/*
 * Runs one parameterized Robolectric suite over five radio screens. Each test gets a fresh
 * ScreenHarness and a screen opened by class name, and does not start until the screen's list
 * holds three rows. Helpers act on the screen as a user would: they tap rows, click toolbar menu
 * items, long-press for context menus and press control buttons, and each calls settle afterwards
 * so the next assertion sees the result. Across a test, state lives in the harness, in the
 * AudioService it returns and in the screen's saved playlist JSON in the app's files directory.
 * Several tests edit that JSON between a destroy and a reopen to tell a load from the file apart
 * from an expansion of the arrays.
 */
package com.mivorio.dev540689.app539132;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collection;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * The radio screens 145028-145031 and 145114, each opened from Dashboard_000 and used as a
 * person does: its list, the controls, the menu, the item context menu and the track-info dialog.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ScreensGroup14Test {

    /**
     * The {0} pattern names each run after the screen's class name, so a failing case shows which
     * screen broke.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {
            // screen, the toast for an item whose file cannot be read (0: the dialog shows the
            // item's own title and description only)
            { "Radio145028", 0 },
            { "Radio145029", R.string.error_could_not_get_track_info },
            { "Radio145030", R.string.track_file_error },
            { "Radio145031", 0 },
            { "Radio145114", 0 },
        });
    }

    private final String name;
    /**
     * A string resource id or 0; when non-zero it is formatted later with the missing file name
     * and the item title as its two arguments.
     */
    private final int noInfoMessage;
    private ScreenHarness h;
    /**
     * Reassigned by every openScreen, so after a reopen it refers to the new activity instance,
     * not the destroyed one.
     */
    private Activity screen;
    /**
     * Fetched once in open; play, the controls test and the repeat and shuffle test read playback
     * state from it.
     */
    private AudioService audio;

    public ScreensGroup14Test(String name, int noInfoMessage) {
        this.name = name;
        this.noInfoMessage = noInfoMessage;
    }

    @Before
    public void open() throws Exception {
        // Each test starts from a new harness, and openScreen does not return until the list holds
        // its three rows.
        h = new ScreenHarness();
        audio = h.service(AudioService.class);
        screen = openScreen();
    }

    /** The screen ends as it does on the device, unregistering its receivers. */
    @After
    public void close() {
        // Teardown is skipped when the current screen is already destroyed, so the controller is
        // not driven through pause, stop and destroy a second time.
        if (!screen.isDestroyed()) {
            h.controller.pause().stop().destroy();
        }
        // settle runs any work the teardown queued before the next test builds its own harness.
        h.settle();
    }

    private Activity openScreen() throws ClassNotFoundException {
        // The class comes from this test's package plus the parameter, e.g. Radio145029 resolves
        // to com.mivorio.dev540689.app539132.Radio145029; asSubclass throws ClassCastException if
        // that class is not an Activity.
        screen = h.open(Class.forName(getClass().getPackage().getName() + "." + name).asSubclass(Activity.class));
        // Three rows are the asset, the remote file and the stream, which
        // tappingItemsPlaysAssetRemoteFileAndStream plays in that order.
        h.await(() -> rows() == 3);
        return screen;
    }

    private RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private int rows() {
        RecyclerView list = list();
        // Reports 0 while no adapter is set, so await can poll before the list is populated
        // without a NullPointerException.
        return list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }

    private View row(int position) {
        RecyclerView list = list();
        // A manual measure and layout makes the RecyclerView bind its view holders; without them
        // findViewHolderForAdapterPosition can return null. 1080 by 1920 pixels is the configured
        // 360dp by 640dp at xhdpi, a factor of 3.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private String rowTitle(int position) {
        return text(row(position), R.id.row_title);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private String[] array(String suffix) {
        // The array is looked up by name at run time, e.g. Radio145028 with the suffix
        // _track_titles reads the array Radio145028_track_titles. getIdentifier returns 0 when no
        // such array exists, and getStringArray then throws.
        return h.app.getResources().getStringArray(
                h.app.getResources().getIdentifier(name + suffix, "array", h.app.getPackageName()));
    }

    private File savedPlaylist() {
        // One file per screen, e.g. Radio145028_playlist.json, so screens do not read each other's
        // playlists.
        return new File(h.app.getFilesDir(), name + "_playlist.json");
    }

    /** Closes the screen, changes its saved playlist file and opens it again. */
    private void reopenWithSavedFile(String from, String to) throws Exception {
        // Waits for the first save so there is a file to edit. The edit happens only after destroy
        // and settle, once the closed screen has no queued work left.
        h.await(() -> savedPlaylist().isFile());
        h.controller.pause().stop().destroy();
        h.settle();
        String json = new String(Files.readAllBytes(savedPlaylist().toPath()), StandardCharsets.UTF_8);
        // The whole JSON is used as the failure message, so a missing from string shows what was
        // actually saved.
        assertTrue(json, json.contains(from));
        // String.replace changes every occurrence of from, not only the first.
        Files.write(savedPlaylist().toPath(), json.replace(from, to).getBytes(StandardCharsets.UTF_8));
        openScreen();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        h.settle();
    }

    private void menu(int id) {
        // The click goes through the Robolectric shadow, so the options menu is never opened on
        // screen first.
        shadowOf(screen).clickMenuItem(id);
        h.settle();
    }

    /** Long-presses a row: the context menu's entries. */
    private ListView contextMenu(int position) {
        // performLongClick must return true, meaning the row handled the press; the latest dialog
        // is then taken to be the AlertDialog that lists the entries.
        assertTrue(row(position).performLongClick());
        return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    }

    /** Long-presses a row and picks an entry of the context menu by its text. */
    private void contextMenu(int position, int entry) {
        ListView items = contextMenu(position);
        String wanted = h.app.getString(entry);
        // Entries are matched by their displayed text rather than by position, and the first match
        // wins; no match fails the test.
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (wanted.equals(items.getAdapter().getItem(i).toString())) {
                shadowOf(items).performItemClick(i);
                h.settle();
                return;
            }
        }
        throw new AssertionError(wanted + " is not in the context menu");
    }

    private void play(int position) {
        row(position).performClick();
        h.settle();
        // Waits until the service is playing and its current title equals this position's entry in
        // the screen's title array. This proves the tap reached the service, not just the row.
        h.await(() -> audio.isPlaying() && audio.getCurrentItem().title.equals(array("_track_titles")[position]));
    }

    private void later(long millis) {
        // Moves the paused main looper's clock forward by millis so timed UI updates run;
        // later(3000) in the controls test advances it by three seconds.
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
        h.settle();
    }

    private Intent sharedText() {
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertNotNull(share);
        // A chooser wraps the real send intent in EXTRA_INTENT, so unwrapping it lets the same
        // checks pass whether or not the screen uses a chooser.
        if (Intent.ACTION_CHOOSER.equals(share.getAction())) {
            share = share.getParcelableExtra(Intent.EXTRA_INTENT);
        }
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        return share;
    }

    /** Opens the track-info dialog of a row and waits for it. */
    private View trackInfo(int position) {
        contextMenu(position, R.string.audio_context_menu_track_info);
        // Only a showing dialog that contains title_text counts, so an earlier dialog being the
        // latest does not end the wait.
        h.await(() -> ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        // The root view of the title field is the dialog's whole view tree, from which the other
        // fields are found.
        return ShadowDialog.getLatestDialog().findViewById(R.id.title_text).getRootView();
    }

    /**
     * Closes the track-info dialog with its button, and the screen: Robolectric prepares a managed
     * dialog only when it creates it, so each dialog here is the screen's first.
     */
    private void closeInfoAndReopen(View info) throws Exception {
        // button1 is the dialog's positive button.
        info.findViewById(android.R.id.button1).performClick();
        h.settle();
        h.controller.pause().stop().destroy();
        h.settle();
        openScreen();
    }

    @Test
    public void opensWithTitleAndPlaylistFromArraysThenFromSavedFile() throws Exception {
        Toolbar toolbar = (Toolbar) screen.findViewById(R.id.toolbar);
        // The expected title is the string resource named after the screen plus _activity_title,
        // e.g. Radio145030_activity_title.
        assertEquals(h.app.getString(h.app.getResources().getIdentifier(name + "_activity_title", "string",
                h.app.getPackageName())), toolbar.getTitle().toString());
        String[] titles = array("_track_titles");
        for (int i = 0; i < 3; i++) {
            assertEquals(titles[i], rowTitle(i));
        }
        // Expanded from the arrays, then saved; the next start reads the file.
        reopenWithSavedFile("Remote track", "Remote track, saved");
        // Row 1 must show the edited title, which only the saved file holds, while row 0 keeps its
        // title from the array.
        h.await(() -> rowTitle(1).equals("Remote track, saved"));
        assertEquals(titles[0], rowTitle(0));
    }

    @Test
    public void tappingItemsPlaysAssetRemoteFileAndStream() throws Exception {
        play(0);
        assertTrue(audio.getCurrentItem().isAsset());
        // The screenshot waits until the player's title view shows the asset's title, so it
        // captures a filled-in player.
        h.await(() -> text(screen.getWindow().getDecorView(), R.id.track_title).contains("Sample track"));
        AppStartTest.screenshot(screen, name);
        play(1);
        assertEquals("http://localhost:8089/remote_track.mp3", audio.getCurrentItem().uri);
        play(2);
        assertTrue(audio.isStreaming());
        h.await(() -> text(screen.getWindow().getDecorView(), R.id.track_title).length() > 0);
    }

    @Test
    public void controlsPauseResumeStopStepAndShowTimeAndPosition() {
        play(0);
        later(3000);
        String time = text(screen.getWindow().getDecorView(), R.id.time_current);
        assertTrue(time, time.contains("0:03") || time.contains("0:02"));

        click(R.id.pause);
        h.await(() -> audio.isPaused());
        click(R.id.play);
        h.await(() -> audio.getState() == AudioService.PlayerState.Playing);
        // From index 0, next lands on the remote item and prev returns to the asset; the titles
        // are the literal array titles.
        click(R.id.next);
        h.await(() -> audio.getCurrentItem().title.equals("Remote track"));
        click(R.id.prev);
        h.await(() -> audio.getCurrentItem().title.equals("Sample track"));
        click(R.id.stop);
        h.await(() -> audio.isStopped());
    }

    @Test
    public void repeatAndShuffleFromTheMenuAndTheIndicators() {
        play(0);
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getPlaylist().repeatMode);
        menu(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
        // Both off entries run before either value is checked, so the assertions also show that
        // turning shuffle off left repeat off.
        menu(R.id.repeat_mode_off);
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, audio.getPlaylist().repeatMode);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.getShuffleMode());

        // Starting from SEQUENTIAL, the first tap turns shuffle on and the second turns it off,
        // and each tap's toast is read right after it.
        click(R.id.indicator_shuffle);
        assertEquals(h.app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
        click(R.id.indicator_shuffle);
        assertEquals(h.app.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.getShuffleMode());
        // Starting from OFF, the three taps show the repeat indicator cycling OFF to ONE_TRACK to
        // ALL_TRACKS and back to OFF.
        click(R.id.indicator_repeat);
        assertEquals(h.app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getPlaylist().repeatMode);
        click(R.id.indicator_repeat);
        assertEquals(h.app.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getPlaylist().repeatMode);
        click(R.id.indicator_repeat);
        assertEquals(h.app.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.OFF, audio.getPlaylist().repeatMode);
    }

    @Test
    public void refreshExpandsThePlaylistAgain() throws Exception {
        reopenWithSavedFile("Remote track", "Old title");
        h.await(() -> rowTitle(1).equals("Old title"));
        // Refresh rebuilds the list from the arrays, so row 1 returns to its array title and the
        // saved file is rewritten without the edited title.
        menu(R.id.refresh);
        h.await(() -> rowTitle(1).equals("Remote track"));
        String json = new String(Files.readAllBytes(savedPlaylist().toPath()), StandardCharsets.UTF_8);
        assertTrue(json, json.contains("Remote track") && !json.contains("Old title"));
    }

    @Test
    public void gotoCurrentTrack() {
        // Runs with nothing played, so the screen has no current track to go to.
        menu(R.id.goto_current_track);
        assertEquals(h.app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesFromTheMenuAndFromAnItem() {
        // The remote item is played so that the menu's share text carries its URI.
        play(1);
        menu(R.id.share);
        String text = sharedText().getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("http://localhost:8089/remote_track.mp3"));

        // The context-menu share of row 0 shares that row's asset item, even while the remote item
        // is playing.
        contextMenu(0, R.string.audio_context_menu_share);
        text = sharedText().getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("Sample track"));

        // The ringtone, notification and alarm entries stay off: track info and share only.
        ListView items = contextMenu(1);
        // Exactly two entries, in the order track info then share.
        assertEquals(2, items.getAdapter().getCount());
        assertEquals(h.app.getString(R.string.audio_context_menu_track_info), items.getAdapter().getItem(0).toString());
        assertEquals(h.app.getString(R.string.audio_context_menu_share), items.getAdapter().getItem(1).toString());
    }

    @Test
    public void trackInfoShowsAssetTagsRemoteTagsAndStreamStatus() throws Exception {
        // Rows 0, 1 and 2 are the asset, the remote file and the stream. The first two show tag
        // fields, while the stream shows a status line with the artist field hidden.
        View info = trackInfo(0);
        assertEquals("The Test Pattern", text(info, R.id.artist_text));
        assertEquals("2019", text(info, R.id.year_text));
        closeInfoAndReopen(info);

        info = trackInfo(1);
        assertEquals("Stand-in Radio", text(info, R.id.artist_text));
        assertEquals("Localhost Sessions", text(info, R.id.album_text));
        closeInfoAndReopen(info);

        info = trackInfo(2);
        assertTrue(text(info, R.id.shoutcast_text).startsWith(h.app.getString(R.string.metadata_status_online)));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void rotatingWhileTheTrackInfoOfAnAssetIsLookedUpKeepsTheScreen() {
        // The lookup is held back, so the new screen restores its progress dialog while the saved
        // playlist is still loading.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        ListView items = contextMenu(0);
        String wanted = h.app.getString(R.string.audio_context_menu_track_info);
        // Unlike contextMenu(int, int), this loop neither settles nor returns at the match, so
        // nothing runs between the click and the recreate.
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (wanted.equals(items.getAdapter().getItem(i).toString())) {
                shadowOf(items).performItemClick(i);
            }
        }
        h.controller.recreate();
        // reset puts the normal executor back before the new screen loads its saved playlist.
        ShadowPausedAsyncTask.reset();
        screen = h.controller.get();
        // A device shows the saved progress dialog again; Robolectric keeps no managed dialogs.
        screen.showDialog(3);
        // The test passes once the recreated screen, with the progress dialog shown, loads its
        // three rows without failing.
        h.await(() -> rows() == 3);
    }

    @Test
    public void trackInfoOfAnItemWithoutInfoShowsTheScreensMessage() throws Exception {
        // Renames the asset's file in the saved playlist, so item 0 points at a file that does not
        // exist.
        reopenWithSavedFile("sample_track.mp3", "missing_track.mp3");
        if (noInfoMessage != 0) {
            contextMenu(0, R.string.audio_context_menu_track_info);
            // The message resource takes the file name and then the item title, e.g.
            // missing_track.mp3 and Sample track.
            String message = h.app.getString(noInfoMessage, "missing_track.mp3", "Sample track");
            h.await(() -> message.equals(ShadowToast.getTextOfLatestToast()));
            // The lookup's progress dialog is closed with it.
            assertNull(shadowOf(screen).getDialogById(3));
        } else {
            // Screens with 0 in the table open the dialog instead, showing the item's own title
            // and its array description, with no artist line.
            View info = trackInfo(0);
            assertEquals("Sample track", text(info, R.id.title_text));
            assertEquals(array("_track_descriptions")[0], text(info, R.id.description_text));
            assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        }
    }
}
