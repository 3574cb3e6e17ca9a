/*
 * Runs each of five radio screens through a person's jobs under Robolectric, with the main looper
 * paused, so background work only moves when the test advances time or settles the harness. The
 * @Before method opens the screen through ScreenHarness, points every bind of AudioService at the
 * real service, and reads the screen's own track files and titles from its string arrays, which
 * most assertions compare against. Helpers lay out the window to reach rows, drive menus and
 * context menus, advance the clock in half-second steps and read shared intents or the track-info
 * dialog. Each test needs open() to have finished its wait for a full list.
 */
package com.mivorio.dev540689.app539132;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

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
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * The jobs of the radio screens 145023 to 145027, run from Dashboard_000 as a person uses them:
 * list, playback and controls, modes, refresh, goto, share and track info. None of these screens
 * offers cache-for-offline in its menus, so that job is not run here. The first test saves each
 * screen, as opened from Dashboard_000, to target/screens/RadioN.png.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ScreensGroup13Test {

    /**
     * The single argument becomes the test-name suffix and the class name loaded by reflection in
     * open().
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {{"Radio145023"}, {"Radio145024"}, {"Radio145025"}, {"Radio145026"},
                {"Radio145027"}});
    }

    private final String name;
    private ScreenHarness harness;
    private Class<? extends Activity> type;
    private Activity screen;
    /**
     * Item URIs from the screen's name_track_files array, index-aligned with titles; position i of
     * the list is expected to hold files[i].
     */
    private String[] files;
    private String[] titles;

    public ScreensGroup13Test(String name) {
        this.name = name;
    }

    /**
     * Without the explicit binding, the screen would get AudioCacheService's binder, and audio()
     * would not be the service it drives.
     */
    @Before
    public void open() throws Exception {
        harness = new ScreenHarness();
        // The harness makes the last bound service (AudioCacheService) the answer to every bind;
        // these screens bind AudioService only.
        shadowOf(harness.app).setComponentNameAndServiceForBindService(new ComponentName(harness.app, AudioService.class),
                audio().onBind(new Intent(harness.app, AudioService.class)));
        type = Class.forName(getClass().getPackage().getName() + "." + name).asSubclass(Activity.class);
        screen = harness.open(type);
        // getIdentifier yields 0 for a name not in the package, so a screen without these arrays
        // fails here instead of later.
        files = screen.getResources().getStringArray(res(name + "_track_files", "array"));
        titles = screen.getResources().getStringArray(res(name + "_track_titles", "array"));
        // The adapter fills asynchronously; waiting for its count to reach the array length keeps
        // every test from touching rows that do not exist yet.
        harness.await(() -> list().getAdapter() != null && list().getAdapter().getItemCount() == files.length);
    }

    @After
    public void close() {
        // LocalBroadcastManager outlives the test: the screen and the services unregister their
        // receivers, so no later test class gets their answers.
        harness.controller.pause().stop().destroy();
        // Services are destroyed by hand, since the harness creates them outside any real binding
        // that would end with the screen.
        for (android.app.Service service : harness.services.values()) {
            service.onDestroy();
        }
        // Settling after destruction lets queued unregistrations and saves finish before the radio
        // server stops.
        harness.settle();
        RadioServer.stop();
    }

    private int res(String resName, String kind) {
        return screen.getResources().getIdentifier(resName, kind, screen.getPackageName());
    }

    private AudioService audio() {
        return harness.service(AudioService.class);
    }

    private RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    /**
     * 720 by 1280 pixels is the w360dp-h640dp screen at xhdpi's density of two, so the layout
     * matches the configured qualifiers and RecyclerView binds the visible rows.
     */
    private View row(int position) {
        View root = screen.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        // Looks the row up by adapter position, not child index, so it finds the holder even if
        // children are ordered differently; a position that is not laid out gives null and a
        // NullPointerException.
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    private String rowTitle(int position) {
        return String.valueOf(((TextView) row(position).findViewById(R.id.row_title)).getText());
    }

    private String text(int id) {
        return String.valueOf(((TextView) screen.findViewById(id)).getText());
    }

    private void tap(View view) {
        view.performClick();
        harness.settle();
    }

    private void menu(int id) {
        // Robolectric dispatches the item as if picked from the options menu, so no toolbar or
        // overflow is needed.
        shadowOf(screen).clickMenuItem(id);
        harness.settle();
    }

    /** Long-presses a row and picks the entry with this title from its context menu. */
    private void contextMenu(int position, int titleId) {
        // The context menu is built directly from the row's listener rather than by long-press,
        // and the matching item goes straight to onContextItemSelected without any popup.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // Entries are matched by their displayed title, so their order or ids in the menu do
            // not matter.
            if (screen.getString(titleId).equals(String.valueOf(item.getTitle()))) {
                screen.onContextItemSelected(item);
                harness.settle();
                return;
            }
        }
        throw new AssertionError("no " + screen.getString(titleId) + " in the context menu of row " + position);
    }

    private void play(int position) {
        tap(row(position));
        // Playback starts asynchronously; waiting on the Playing state stops the assertions racing
        // the service.
        harness.await(() -> audio().getState() == AudioService.PlayerState.Playing);
    }

    private void advance(long millis) {
        // Time moves in 500 ms slices, settling after each so timers and progress updates run in
        // between; a length that is not a multiple of 500 rounds up, so 1200 runs three slices,
        // 1500 ms.
        for (long done = 0; done < millis; done += 500) {
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
            harness.settle();
        }
    }

    private String sharedText() {
        // Each call takes the next started activity off Robolectric's queue, so consecutive calls
        // read consecutive shares.
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertNotNull("nothing shared", intent);
        // A screen may wrap the send intent in a chooser; unwrapping lets one check cover both
        // forms.
        if (Intent.ACTION_CHOOSER.equals(intent.getAction())) {
            intent = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        }
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("text/plain", intent.getType());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    /**
     * Opens the track-info dialog of the item from its context menu, reads the texts it shows
     * (null where a section is hidden) and closes it with OK.
     */
    private String[] trackInfo(int position) {
        contextMenu(position, R.string.audio_context_menu_track_info);
        harness.await(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null;
        });
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The order fixes the indexes of the returned array: 0 title, 1 artist, 2 album, 3 year, 4
        // stream status, 5 description.
        int[] ids = {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text,
                R.id.description_text};
        String[] shown = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
            TextView view = (TextView) dialog.findViewById(ids[i]);
            shown[i] = view.getVisibility() == View.VISIBLE ? String.valueOf(view.getText()) : null;
        }
        // Closing with OK both checks the positive button works and leaves no showing dialog for
        // the next lookup's wait to match by mistake.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        harness.settle();
        assertFalse(dialog.isShowing());
        // A device prepares a managed dialog on every showDialog; Robolectric's shadow only when it
        // creates it, so the closed dialog is dropped for the next one to be prepared.
        screen.removeDialog(2);
        return shown;
    }

    /** Leaves the screen (it saves its playlist), edits the saved file and opens the screen again. */
    private void reopenWithSavedFile(String from, String to) throws Exception {
        // The screen is destroyed first so it writes its playlist file; editing before that would
        // be overwritten.
        harness.controller.pause().stop().destroy();
        harness.settle();
        File saved = new File(harness.app.getFilesDir(), name + "_playlist.json");
        assertTrue("no saved playlist", saved.isFile());
        String json = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
        // Fails early if the text to replace is not in the saved JSON, so an edit that did nothing
        // cannot pass silently.
        assertTrue(json.contains(from));
        Files.write(saved.toPath(), json.replace(from, to).getBytes(StandardCharsets.UTF_8));
        screen = harness.open(type);
        // The expected count comes from the arrays read at open, so an edit must keep every item
        // to pass this wait.
        harness.await(() -> list().getAdapter() != null && list().getAdapter().getItemCount() == files.length);
    }

    @Test
    public void opensWithTitleAndItsPlaylistThenLoadsTheSavedFile() throws Exception {
        assertEquals(screen.getString(res(name + "_activity_title", "string")), String.valueOf(screen.getTitle()));
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], rowTitle(i));
        }
        AppStartTest.screenshot(screen, name);
        // Only the first title changes in the file, so a row showing the new title proves the
        // screen loaded the file instead of its arrays.
        reopenWithSavedFile(titles[0], "Saved " + titles[0]);
        assertEquals("Saved " + titles[0], rowTitle(0));
    }

    @Test
    public void refreshExpandsThePlaylistAgain() throws Exception {
        reopenWithSavedFile(titles[1], "Saved " + titles[1]);
        menu(R.id.refresh);
        // Refresh rebuilds from the string arrays, so row 1 loses the edited title and returns to
        // titles[1].
        harness.await(() -> titles[1].equals(rowTitle(1)));
        assertEquals(titles.length, list().getAdapter().getItemCount());
    }

    @Test
    public void tappingAnItemPlaysItThroughAudioService() {
        for (int i = 0; i < files.length; i++) {
            play(i);
            assertEquals(files[i], audio().getCurrentItem().uri);
            assertEquals(titles[i], text(R.id.track_title));
        }
        // After the loop the current item is the last one, position 2 being the stream in these
        // screens, so isStreaming is checked on it.
        assertTrue(audio().isStreaming());
    }

    @Test
    public void controlsPlayPauseStopPreviousNextAndShowTimeAndTitle() {
        play(0);
        // Six 500 ms slices make three seconds, which the timer shows as 0:03.
        advance(3000);
        assertEquals("0:03", text(R.id.time_current));
        tap(screen.findViewById(R.id.pause));
        assertEquals(AudioService.PlayerState.Paused, audio().getState());
        tap(screen.findViewById(R.id.play));
        assertEquals(AudioService.PlayerState.Playing, audio().getState());
        tap(screen.findViewById(R.id.next));
        harness.await(() -> titles[1].equals(text(R.id.track_title)));
        assertEquals(files[1], audio().getCurrentItem().uri);
        tap(screen.findViewById(R.id.prev));
        harness.await(() -> titles[0].equals(text(R.id.track_title)));
        assertEquals(files[0], audio().getCurrentItem().uri);
        tap(screen.findViewById(R.id.stop));
        assertEquals(AudioService.PlayerState.Stopped, audio().getState());
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void repeatAndShuffleModesFromTheMenu() {
        menu(R.id.repeat_mode_single);
        play(0);
        // One second past the track's length, a single-track repeat must still hold the first URI
        // and be playing rather than stopped or moved on.
        advance(ScreenHarness.DURATION_MS + 1000);
        assertEquals(files[0], audio().getCurrentItem().uri);
        assertTrue(audio().isPlaying());
        menu(R.id.repeat_mode_off);
        advance(ScreenHarness.DURATION_MS);
        // With repeat off, one more track length ends the replayed first item and playback moves
        // to the second.
        harness.await(() -> titles[1].equals(text(R.id.track_title)));

        menu(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio().getShuffleMode());
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio().getShuffleMode());
        // The indicators step on from the current mode and tell the mode that a tap sets.
        tap(screen.findViewById(R.id.indicator_shuffle));
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio().getShuffleMode());
        tap(screen.findViewById(R.id.indicator_shuffle));
        assertEquals(screen.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio().getShuffleMode());
        tap(screen.findViewById(R.id.indicator_repeat));
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        tap(screen.findViewById(R.id.indicator_repeat));
        assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        tap(screen.findViewById(R.id.indicator_repeat));
        assertEquals(screen.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void gotoCurrentTrackTellsThatThisScreenHasNone() {
        play(1);
        menu(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareFromTheMenuAndFromAnItem() {
        menu(R.id.share);
        // Before any tap, the menu share is exactly the formatted string with the first title, so
        // nothing else is appended.
        assertEquals(screen.getString(R.string.listening_to, titles[0]), sharedText());
        play(1);
        menu(R.id.share);
        assertTrue(sharedText().endsWith(files[1]));
        // Sharing from the context menu of row 2 names that row's item, not the one playing at row
        // 1.
        contextMenu(2, R.string.audio_context_menu_share);
        String text = sharedText();
        assertTrue(text, text.contains(titles[2]) && text.contains(files[2]));
    }

    @Test
    public void trackInfoOfAssetRemoteFileAndStream() {
        String[] asset = trackInfo(0);
        assertEquals(Arrays.asList(titles[0], "The Test Pattern", "Localhost Sessions", "2019"),
                Arrays.asList(asset).subList(0, 4));
        // An asset has no stream status, so that section is hidden and read as null.
        assertEquals(null, asset[4]);
        String[] remote = trackInfo(1);
        assertEquals(Arrays.asList(titles[1], "Stand-in Radio", "Localhost Sessions", "2024"),
                Arrays.asList(remote).subList(0, 4));
        String[] stream = trackInfo(2);
        assertTrue(stream[0], stream[0].startsWith(titles[2]));
        assertTrue(stream[4], stream[4].startsWith(screen.getString(R.string.metadata_status_online)));
        // A stream has no artist tag, so that section is hidden.
        assertEquals(null, stream[1]);
    }

    @Test
    public void rotatingWhileTheTrackInfoOfAnAssetIsLookedUpKeepsTheScreen() {
        // The lookup is held back, so the new screen restores its progress dialog while the saved
        // playlist is still loading.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(0).createContextMenu(menu);
        String wanted = screen.getString(R.string.audio_context_menu_track_info);
        for (int i = 0; i < menu.size(); i++) {
            if (wanted.equals(String.valueOf(menu.getItem(i).getTitle()))) {
                screen.onContextItemSelected(menu.getItem(i));
            }
        }
        // Recreation saves the instance state, destroys the old screen and builds a new one from
        // that state, as a rotation does.
        harness.controller.recreate();
        // Restores the normal executor so the new screen's playlist load and any restored lookup
        // can run.
        ShadowPausedAsyncTask.reset();
        screen = harness.controller.get();
        // A device shows the saved progress dialog again; Robolectric keeps no managed dialogs.
        screen.showDialog(3);
        // The test passes if the recreated screen, with its progress dialog shown, still fills its
        // list without crashing.
        harness.await(() -> list().getAdapter() != null && list().getAdapter().getItemCount() == files.length);
    }

    @Test
    public void trackInfoOfAFileWithoutTagsShowsItsTitleOnly() throws Exception {
        // Points item 1 at a file the server does not have, so no tags can be read for it.
        reopenWithSavedFile("remote_track.mp3", "missing_track.mp3");
        String[] info = trackInfo(1);
        assertEquals(titles[1], info[0]);
        // Positions 1 to 4 are artist, album, year and stream status; all four must be hidden,
        // leaving the title alone.
        assertEquals(Arrays.asList(null, null, null, null), Arrays.asList(info).subList(1, 5));
    }
}
