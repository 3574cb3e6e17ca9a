/*
 * Runs one parameterized Robolectric suite over five radio screens. Each screen class is resolved
 * once in the constructor, and a fresh instance is opened through a new ScreenHarness before every
 * test. Rows are read from the RecyclerView's bound view holders. Context menus are built straight
 * from a row into a ContextMenuBuilder and handed to onContextItemSelected instead of being raised
 * by a long press, and the track-info dialog is taken to be the latest dialog shown. Playback
 * state is read back from the AudioService the harness returns, and the saved playlist JSON is
 * edited between a destroy and a reopen to tell a load from the file apart from an expansion of
 * the arrays.
 */
package com.mivorio.dev540689.app539132;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The screens Radio145115 to Radio145119, opened from Dashboard_000 and used as a person does.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreensGroup15Test {

    /**
     * Each row holds only the class name, and {0} labels each run with it.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {
                { "Radio145115" },
                { "Radio145116" },
                { "Radio145117" },
                { "Radio145118" },
                { "Radio145119" },
        });
    }

    private final Class<? extends Activity> type;
    private ScreenHarness harness;
    private Activity screen;

    public ScreensGroup15Test(String name) throws ClassNotFoundException {
        // Resolved in this test's package, e.g. Radio145117 becomes
        // com.mivorio.dev540689.app539132.Radio145117; a missing class fails construction with
        // ClassNotFoundException before any test method runs.
        type = Class.forName(getClass().getPackage().getName() + "." + name).asSubclass(Activity.class);
    }

    @Before
    public void open() throws Exception {
        harness = new ScreenHarness();
        screen = harness.open(type);
    }

    private String name() {
        // The simple name equals the parameter string, so it builds the resource and file names.
        return type.getSimpleName();
    }

    private RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private View row(int position) {
        // No manual layout is done here, so this relies on the screen having laid out the list
        // already; a row that is not bound fails with its position in the message.
        RecyclerView.ViewHolder holder = list().findViewHolderForAdapterPosition(position);
        assertNotNull("row " + position, holder);
        return holder.itemView;
    }

    private String rowTitle(int position) {
        return ((TextView) row(position).findViewById(R.id.row_title)).getText().toString();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private AudioService player() {
        // The harness is asked on every call instead of the result being cached, so the instance
        // used always follows what the harness returns after a reopen.
        return harness.service(AudioService.class);
    }

    private String string(int id, Object... args) {
        // Formats through the current screen, so after a reopen the new activity does the
        // formatting.
        return screen.getString(id, args);
    }

    /** Opens the context menu of a row, as a long press does, and picks the entry with the given title. */
    private boolean pick(int position, int titleId) {
        // The row's context menu is built directly and the matching item goes to the screen's
        // handler, so no dialog is needed for the menu itself.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (string(titleId).equals(item.getTitle().toString())) {
                screen.onContextItemSelected(item);
                harness.settle();
                return true;
            }
        }
        // Returns false when no entry has that title, which lets the share test check that entries
        // are absent.
        return false;
    }

    private void tap(int id) {
        screen.findViewById(id).performClick();
        harness.settle();
    }

    private void menu(int id) {
        shadowOf(screen).clickMenuItem(id);
        harness.settle();
    }

    /** Plays a row by tapping it and waits until the service plays it. */
    private void play(int position) {
        row(position).performClick();
        // Waits for four conditions: the service is playing, its current index is position, its
        // current item is the playlist's item at position, and the title view is non-empty. The UI
        // has then caught up as well as the service.
        harness.await(() -> player().isPlaying() && player().getPlaylist().isCurrentIndex(position)
                && player().getCurrentItem().isSameAs(player().getPlaylist().getItem(position))
                && text(R.id.track_title).length() > 0);
    }

    private String sharedText() {
        Intent shared = shadowOf(screen).getNextStartedActivity();
        assertNotNull(shared);
        // No chooser is unwrapped here; the started intent must itself be ACTION_SEND.
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        return shared.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** The track-info dialog a row's context menu opens, once its fetch has ended. */
    private View trackInfo(int position) {
        assertTrue(pick(position, R.string.audio_context_menu_track_info));
        // Only a showing dialog that contains title_text counts, so another dialog being the
        // latest during the fetch does not end the wait.
        harness.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        // The decor view of the dialog's window holds all of its fields.
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /**
     * Closes the track-info dialog with its button. Robolectric prepares a managed dialog only when
     * it creates it, where Android prepares it on every showDialog: the dialog is removed so that
     * the next one is prepared, as on a device.
     */
    private void closeTrackInfo() {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        screen.removeDialog(2);
    }

    private static String shown(View dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        // Returns null for a field that is not VISIBLE (GONE or INVISIBLE), so one helper serves
        // both assertNull for absence and assertEquals for content.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void opensWithTitleAndPlaylistExpandedFromItsArrays() throws Exception {
        Toolbar toolbar = (Toolbar) screen.findViewById(R.id.toolbar);
        // The expected title is the string resource named after the screen plus _activity_title.
        assertEquals(screen.getString(screen.getResources().getIdentifier(name() + "_activity_title", "string",
                screen.getPackageName())), toolbar.getTitle().toString());
        harness.await(() -> list().getAdapter() != null && list().getAdapter().getItemCount() == 3);
        assertEquals("Sample track", rowTitle(0));
        assertEquals("Remote track", rowTitle(1));
        File saved = new File(screen.getFilesDir(), name() + "_playlist.json");
        // The file appears once the expanded playlist has been saved, which reopenWithSavedFile
        // depends on.
        harness.await(saved::isFile);
    }

    /** Closes the screen, edits its saved playlist file, and opens the screen again. */
    private void reopenWithSavedFile(String from, String to) throws Exception {
        File saved = new File(screen.getFilesDir(), name() + "_playlist.json");
        harness.await(saved::isFile);
        // The screen is destroyed and settled before the file is read, so the JSON edited is the
        // one the closed screen left.
        harness.controller.pause().stop().destroy();
        harness.settle();
        String json = new String(java.nio.file.Files.readAllBytes(saved.toPath()), "UTF-8");
        // Fails when the text to replace is absent, so the reopen cannot silently load an
        // unchanged file.
        assertTrue(json.contains(from));
        java.nio.file.Files.write(saved.toPath(), json.replace(from, to).getBytes("UTF-8"));
        // screen is reassigned to the new instance, and the wait makes sure its three rows are
        // there.
        screen = harness.open(type);
        harness.await(() -> list().getAdapter() != null && list().getAdapter().getItemCount() == 3);
    }

    @Test
    public void savedPlaylistIsLoadedAndRefreshExpandsTheArraysAgain() throws Exception {
        // Row 1's title now comes only from the file, and refresh then rebuilds it from the
        // arrays.
        reopenWithSavedFile("Remote track", "Saved track");
        harness.await(() -> "Saved track".equals(rowTitle(1)));

        menu(R.id.refresh);
        harness.await(() -> "Remote track".equals(rowTitle(1)));
    }

    @Test
    public void tappingItemsPlaysAssetRemoteFileAndStream() {
        play(0);
        assertTrue(player().getCurrentItem().isAsset());
        assertTrue(text(R.id.track_title).contains("Sample track"));
        play(1);
        assertEquals("http://localhost:8089/remote_track.mp3", player().getCurrentItem().uri);
        play(2);
        assertTrue(player().getCurrentItem().type.isLiveStream());
        // The live item's title carries the screen's number: substring(5) drops the five letters
        // of Radio, so for Radio145117 the expected text is Radio 145117 live.
        assertTrue(text(R.id.track_title).contains("Radio 145115 live".replace("145115", name().substring(5))));
    }

    @Test
    public void controlsPauseResumeStopAndStep() {
        play(0);
        // 3500 ms of looper time must read 0:03, so the display drops the half second.
        org.robolectric.shadows.ShadowLooper.idleMainLooper(3500, java.util.concurrent.TimeUnit.MILLISECONDS);
        harness.settle();
        assertEquals("0:03", text(R.id.time_current));
        tap(R.id.pause);
        // Pause is checked without a wait, so the service state must change within the click and
        // settle.
        assertTrue(player().isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        tap(R.id.play);
        harness.await(() -> player().isPlaying());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        tap(R.id.next);
        harness.await(() -> player().isPlaying() && player().getPlaylist().isCurrentIndex(1));
        tap(R.id.prev);
        harness.await(() -> player().isPlaying() && player().getPlaylist().isCurrentIndex(0));
        tap(R.id.stop);
        assertTrue(player().isStopped());
        // Stopping resets the elapsed time display to 0:00.
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void repeatAndShuffleFromMenuAndIndicators() {
        play(0);
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getPlaylist().repeatMode);
        menu(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getPlaylist().shuffleMode);
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player().getPlaylist().shuffleMode);
        // The repeat indicator steps on from ALL_TRACKS, which the menu set.
        tap(R.id.indicator_repeat);
        assertEquals(string(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.OFF, player().getPlaylist().repeatMode);
        tap(R.id.indicator_repeat);
        assertEquals(string(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getPlaylist().repeatMode);
        tap(R.id.indicator_repeat);
        assertEquals(string(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getPlaylist().repeatMode);
        tap(R.id.indicator_shuffle);
        assertEquals(string(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getPlaylist().shuffleMode);
        tap(R.id.indicator_shuffle);
        assertEquals(string(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player().getPlaylist().shuffleMode);
    }

    @Test
    public void gotoCurrentTrackAndShare() {
        menu(R.id.goto_current_track);
        assertEquals(string(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        play(1);
        menu(R.id.share);
        // The expected text is listening_to formatted with the service's now-playing text, then a
        // space and the remote item's URI.
        assertEquals(string(R.string.listening_to, player().getNowPlayingText()) + " http://localhost:8089/remote_track.mp3",
                sharedText());
        // The ringtone, notification-sound and alarm entries stay off, as the screen's flags say.
        assertFalse(pick(0, R.string.audio_context_menu_ringtone) || pick(0, R.string.audio_context_menu_notification_sound)
                || pick(0, R.string.audio_context_menu_alarm_sound));
        // Row 2 is the stream, and its shared text starts with listening_to formatted with the
        // word Radio.
        assertTrue(pick(2, R.string.audio_context_menu_share));
        assertTrue(sharedText().startsWith(string(R.string.listening_to, "Radio")));
    }

    @Test
    public void trackInfoShowsTagsOfAssetAndRemoteFileAndStatusOfStream() {
        // Row 0 is the asset, row 1 the remote file and row 2 the stream; only the stream's dialog
        // shows a status line, and its artist field is hidden.
        View dialog = trackInfo(0);
        assertEquals("The Test Pattern", shown(dialog, R.id.artist_text));
        assertEquals("2019", shown(dialog, R.id.year_text));
        closeTrackInfo();
        dialog = trackInfo(1);
        assertEquals("Stand-in Radio", shown(dialog, R.id.artist_text));
        assertEquals("Localhost Sessions", shown(dialog, R.id.album_text));
        closeTrackInfo();
        dialog = trackInfo(2);
        assertTrue(shown(dialog, R.id.title_text).endsWith("Stand-in Radio - Remote Track"));
        assertTrue(shown(dialog, R.id.shoutcast_text).startsWith(string(R.string.metadata_status_online)));
        // metadata_max_listeners is formatted with 32, so the status line must carry that figure.
        assertTrue(shown(dialog, R.id.shoutcast_text).contains(string(R.string.metadata_max_listeners, 32)));
        assertNull(shown(dialog, R.id.artist_text));
    }

    @Test
    public void freshLaunchPlaysTheFirstTrackAndReopeningLeavesPlaybackAlone() {
        // A fresh launch starts the first item by itself, and play(1) then moves to the remote
        // item before the screen is closed.
        harness.await(() -> player().isPlaying() && player().getPlaylist().isCurrentIndex(0));
        play(1);
        harness.controller.pause().stop().destroy();
        harness.settle();
        screen = harness.open(type);
        harness.await(() -> list().getAdapter() != null && list().getAdapter().getItemCount() == 3);
        harness.settle();
        // After the reopen the service still plays index 1, so opening the screen again does not
        // restart from the first item.
        assertTrue(player().isPlaying());
        assertTrue(player().getPlaylist().isCurrentIndex(1));
    }

    @Test
    public void rotationWhileAssetTrackInfoLoadsShowsItsTags() {
        // The screen rotates while the track info of the asset track is being read, so the
        // playlist is loading again when the progress dialog (id 3) comes back. Android restores
        // that managed dialog by itself; Robolectric does not, so it is shown here as Android does.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(0).createContextMenu(menu);
        // No settle follows the selection, so the lookup's work is still queued when recreate
        // runs.
        for (int i = 0; i < menu.size(); i++) {
            if (string(R.string.audio_context_menu_track_info).equals(menu.getItem(i).getTitle().toString())) {
                screen.onContextItemSelected(menu.getItem(i));
            }
        }
        harness.controller.recreate();
        screen = harness.controller.get();
        screen.showDialog(3);
        harness.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        // The dialog that appears after recreation still shows the asset's artist tag.
        assertEquals("The Test Pattern", shown(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.artist_text));
    }

    @Test
    public void itemWithoutInfoShowsItsOwnTitle() throws Exception {
        // Renames the remote item's file in the saved playlist, so its info dialog falls back to
        // the item's own title with no artist line.
        reopenWithSavedFile("remote_track.mp3", "missing_track.mp3");
        View dialog = trackInfo(1);
        assertEquals("Remote track", shown(dialog, R.id.title_text));
        assertNull(shown(dialog, R.id.artist_text));
    }
}
