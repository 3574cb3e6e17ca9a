/*
 * Runs each of five radio screens through Robolectric, one parameter row per screen, and checks
 * the list, playback through AudioService, the options and context menus, sharing and the
 * track-info dialog. Each test calls open() itself, which builds a ScreenHarness, opens the screen
 * and keeps its AudioService. close() runs after every test and tears down the screen, the
 * services and RadioServer. Every helper that acts on the screen calls harness.settle() before
 * returning, so the assertions that follow see the work the action started. Resources are looked
 * up by the screen's name plus a suffix, so each screen brings its own titles, files, descriptions
 * and action-bar title.
 */
package com.mivorio.dev540689.app539132;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Radio145008..Radio145012, each opened from Dashboard_000 as a person does, with the real
 * AudioService and the stand-in radio server: playlist, playback controls, menus, share and the
 * track-info dialog.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ScreensGroup10Test {

    /**
     * The "{0}" pattern labels each run with the screen name; each row pairs that name with the
     * activity class the constructor receives.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {
                {"Radio145008", Radio145008.class}, {"Radio145009", Radio145009.class},
                {"Radio145010", Radio145010.class}, {"Radio145011", Radio145011.class},
                {"Radio145012", Radio145012.class}});
    }

    /**
     * Prefix for every resource lookup and for the playlist file name, so it must match the
     * resource names of the class in screen.
     */
    private final String name;
    private final Class<? extends Activity> screen;
    private ScreenHarness harness;
    private Activity activity;
    private AudioService audio;

    public ScreensGroup10Test(String name, Class<? extends Activity> screen) {
        this.name = name;
        this.screen = screen;
    }

    @After
    public void close() {
        if (harness != null) {
            // The controller is taken through pause, stop and destroy in the order the platform
            // uses when a screen is left.
            harness.controller.pause().stop().destroy();
            // What the screen starts on its way out (the save of its playlist) runs to its end.
            harness.settle();
            // LocalBroadcastManager outlives the test: the services leave no receiver behind.
            for (Service service : harness.services.values()) {
                service.onDestroy();
            }
            harness = null;
        }
        // Runs even when no harness was opened, so a server started by a failed open is still
        // stopped.
        RadioServer.stop();
    }

    private void open() throws Exception {
        harness = new ScreenHarness();
        activity = harness.open(screen);
        // Replaced on every open(), so after a reopen the assertions read the new harness's
        // service.
        audio = harness.service(AudioService.class);
    }

    /**
     * For example, name "Radio145008" and suffix "_track_titles" read the array resource
     * "Radio145008_track_titles". A missing resource gives identifier 0, and getStringArray then
     * throws Resources.NotFoundException.
     */
    private String[] array(String suffix) {
        return activity.getResources().getStringArray(activity.getResources().getIdentifier(name + suffix, "array",
                activity.getPackageName()));
    }

    /**
     * Measures and lays out the list on every call, so its children exist before getChildAt. 720
     * by 1280 pixels is the configured 360dp by 640dp at xhdpi, which scales by 2. getChildAt
     * counts laid-out children, so a row index equals an adapter position only while the first
     * item is the first child.
     */
    private RecyclerView list() {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1280);
        return list;
    }

    /**
     * Relays out the list first, so the row read reflects the latest adapter data.
     */
    private String rowTitle(int row) {
        return ((TextView) list().getChildAt(row).findViewById(R.id.row_title)).getText().toString();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void tap(int row) {
        list().getChildAt(row).performClick();
        harness.settle();
    }

    private void press(int id) {
        activity.findViewById(id).performClick();
        harness.settle();
    }

    private void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        harness.settle();
    }

    /**
     * Moves the main looper's clock forward by millis. play(2000) right after a tap is why the
     * time label then reads "0:02".
     */
    private void play(long millis) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
        harness.settle();
    }

    /** Long-presses a row and picks the context menu entry with that title. */
    private void contextMenu(int row, int titleId) {
        // The row's own createContextMenu fills a fresh menu, the entry whose title equals the
        // resource string is handed to onContextItemSelected as a user's pick would be, and only
        // the first match is used.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        list().getChildAt(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getTitle().toString().equals(activity.getString(titleId))) {
                activity.onContextItemSelected(item);
                harness.settle();
                return;
            }
        }
        // Reached only when no entry matched; the message names the title and row.
        throw new AssertionError(activity.getString(titleId) + " not in the context menu of row " + row);
    }

    /**
     * Titles come back in menu order, so a test comparing them with a list also checks the order.
     */
    private List<String> contextMenuTitles(int row) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        list().getChildAt(row).createContextMenu(menu);
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < menu.size(); i++) {
            titles.add(menu.getItem(i).getTitle().toString());
        }
        return titles;
    }

    private File playlistFile() {
        // For example, "Radio145008_playlist.json" in the app's files directory.
        return new File(activity.getFilesDir(), name + "_playlist.json");
    }

    /** Closes the screen, changes its saved playlist file and opens it again. */
    private void reopenWithSavedItem(int index, String key, String value) throws Exception {
        // The path is taken while the screen is still open. The file is read only after close(),
        // whose settle lets the screen finish saving, so the edit is applied to the final content
        // and is not overwritten.
        File file = playlistFile();
        close();
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // Sets or replaces one key of the item at index in the "items" array; open() then loads
        // the edited file, so a title of "Saved sample" shows in that row.
        json.getJSONArray("items").getJSONObject(index).put(key, value);
        // try-with-resources closes the stream before open() reads the file.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
        open();
    }

    /** Picks "Track info" on a row and waits for the info dialog, which it returns. */
    private Dialog trackInfo(int row, String title) {
        // Dismisses the dialog from an earlier call, so the wait below can only be met by the
        // newly shown one.
        Dialog shown = ShadowDialog.getLatestDialog();
        if (shown != null) {
            shown.dismiss();
            // Robolectric's showDialog prepares a managed dialog only when it creates it (Android
            // prepares it on every show), so the shown info dialog is dropped for the next one.
            activity.removeDialog(2);
        }
        contextMenu(row, R.string.audio_context_menu_track_info);
        // Waits until the latest dialog is showing and its title section begins with the expected
        // title; only a prefix is compared.
        harness.await(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null
                    && ((TextView) dialog.findViewById(R.id.title_text)).getText().toString().startsWith(title);
        });
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Returns null for a section that is not visible, so assertEquals(null, ...) checks that the
     * section is hidden.
     */
    private static String shown(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private Intent sharedIntent() {
        // Takes the next started activity from the shadow's queue, so each call consumes one
        // started intent.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent;
    }

    @Test
    public void opensWithTitleAndItsPlaylistExpandedFirstThenLoadedFromItsFile() throws Exception {
        // A first open fills the list from the screen's arrays: the row count equals the number of
        // titles and each row matches its title. The playlist file already exists afterwards.
        open();
        assertEquals(activity.getString(activity.getResources().getIdentifier(name + "_activity_title", "string",
                activity.getPackageName())), ((AppCompatActivity) activity).getSupportActionBar().getTitle().toString());
        String[] titles = array("_track_titles");
        assertEquals(titles.length, list().getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], rowTitle(i));
        }
        assertTrue(playlistFile().exists());

        // After the edited reopen, row 0 shows the saved title while row 1 keeps its array title,
        // which shows the list now comes from the file.
        reopenWithSavedItem(0, "title", "Saved sample");
        assertEquals("Saved sample", rowTitle(0));
        assertEquals(titles[1], rowTitle(1));
    }

    @Test
    public void refreshExpandsThePlaylistFromItsArraysAgain() throws Exception {
        // Starts from the edited file, so the array title can only come back through the refresh.
        open();
        reopenWithSavedItem(0, "title", "Saved sample");
        menu(R.id.refresh);
        harness.await(() -> array("_track_titles")[0].equals(rowTitle(0)));
        // The rewritten file holds the array title again.
        assertTrue(new String(Files.readAllBytes(playlistFile().toPath()), StandardCharsets.UTF_8)
                .contains(array("_track_titles")[0]));
    }

    @Test
    public void tappingAnItemPlaysItWithItsTitleAndTime() throws Exception {
        open();
        String[] files = array("_track_files");
        String[] titles = array("_track_titles");
        // Each tap starts its item from zero, so after 2000 ms every item shows "0:02" together
        // with its own file and title.
        for (int i = 0; i < files.length; i++) {
            tap(i);
            play(2000);
            assertEquals(AudioService.PlayerState.Playing, audio.getState());
            assertEquals(files[i], audio.getCurrentItem().uri);
            assertEquals(titles[i], text(R.id.track_title));
            assertEquals("0:02", text(R.id.time_current));
        }
        // The list and the controls as a person sees them: target/screens/RadioN.png
        AppStartTest.screenshot(activity, name);
    }

    @Test
    public void controlsPausePlayStopAndStepThroughThePlaylist() throws Exception {
        // The clock is 3 seconds at pause; pause keeps the position, so one more second after play
        // reads "0:04". Stop resets the label to "0:00".
        open();
        String[] files = array("_track_files");
        tap(0);
        play(3000);
        press(R.id.pause);
        assertEquals(AudioService.PlayerState.Paused, audio.getState());
        press(R.id.play);
        assertEquals(AudioService.PlayerState.Playing, audio.getState());
        play(1000);
        assertEquals("0:04", text(R.id.time_current));
        press(R.id.next);
        assertEquals(files[1], audio.getCurrentItem().uri);
        assertEquals(array("_track_titles")[1], text(R.id.track_title));
        press(R.id.prev);
        assertEquals(files[0], audio.getCurrentItem().uri);
        press(R.id.stop);
        assertEquals(AudioService.PlayerState.Stopped, audio.getState());
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void repeatAndShuffleModesFromTheMenuAndTheIndicators() throws Exception {
        open();
        tap(0);
        // Each options-menu entry sets its repeat or shuffle mode directly.
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getPlaylist().repeatMode);
        menu(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getPlaylist().repeatMode);
        menu(R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, audio.getPlaylist().repeatMode);
        menu(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.getShuffleMode());

        // The menu calls above leave repeat OFF. From there the indicator steps to ONE_TRACK, then
        // ALL_TRACKS, then back to OFF, with a toast for each step.
        press(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getPlaylist().repeatMode);
        press(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getPlaylist().repeatMode);
        press(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.OFF, audio.getPlaylist().repeatMode);
        // The shuffle indicator toggles between SHUFFLE and SEQUENTIAL, with its own toast for
        // each.
        press(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
        press(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.getShuffleMode());
    }

    @Test
    public void gotoCurrentTrackTellsThereIsNone() throws Exception {
        open();
        // The "no current track" toast is expected even though row 1 was just tapped.
        tap(1);
        menu(R.id.goto_current_track);
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesThePlayingItemFromTheMenuAndAnyItemFromItsContextMenu() throws Exception {
        open();
        String[] files = array("_track_files");
        String[] titles = array("_track_titles");
        // Tapping row 1 makes it the playing item that the options-menu share reports.
        tap(1);
        menu(R.id.share);
        String text = sharedIntent().getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains(titles[1]) && text.contains(files[1]));

        // The context menu of row 2 must hold exactly these two entries, in this order.
        assertEquals(Arrays.asList(activity.getString(R.string.audio_context_menu_track_info),
                activity.getString(R.string.audio_context_menu_share)), contextMenuTitles(2));
        contextMenu(2, R.string.audio_context_menu_share);
        text = sharedIntent().getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains(titles[2]) && text.contains(files[2]));
    }

    @Test
    public void trackInfoShowsTheTagsOfAssetAndRemoteFileAndTheStatusOfTheStream() throws Exception {
        open();
        String[] titles = array("_track_titles");
        // Radio145010 titles the dialog with the file's own title tag.
        Dialog dialog = trackInfo(0, screen == Radio145010.class ? "Morning Signal" : titles[0]);
        assertEquals("The Test Pattern", shown(dialog, R.id.artist_text));
        assertEquals("2019", shown(dialog, R.id.year_text));
        assertEquals(array("_track_descriptions")[0], shown(dialog, R.id.description_text));

        dialog = trackInfo(1, screen == Radio145010.class ? "Remote Track" : titles[1]);
        assertEquals("Stand-in Radio", shown(dialog, R.id.artist_text));
        assertEquals("Localhost Sessions", shown(dialog, R.id.album_text));
        assertEquals("2024", shown(dialog, R.id.year_text));

        dialog = trackInfo(2, titles[2]);
        String status = shown(dialog, R.id.shoutcast_text);
        assertTrue(status, status.startsWith(activity.getString(R.string.metadata_status_online)));
        // The status text must include the listener count formatted with
        // RadioServer.MAX_LISTENERS.
        assertTrue(status, status.contains(activity.getString(R.string.metadata_max_listeners, RadioServer.MAX_LISTENERS)));
        assertEquals(null, shown(dialog, R.id.artist_text));
    }

    @Test
    public void trackInfoOfAnItemWithoutTagsShowsItsTitleAndDescriptionOnly() throws Exception {
        open();
        // The edited uri points at a path on RadioServer's port, so the dialog has no tags to show
        // and falls back to the item's saved title and description.
        reopenWithSavedItem(1, "uri", "http://localhost:" + RadioServer.PORT + "/missing.mp3");
        Dialog dialog = trackInfo(1, array("_track_titles")[1]);
        assertEquals(null, shown(dialog, R.id.artist_text));
        assertEquals(null, shown(dialog, R.id.album_text));
        assertEquals(array("_track_descriptions")[1], shown(dialog, R.id.description_text));
    }

    @Test
    public void trackInfoOfAnAssetIsShownAfterARotationWhileThePlaylistLoads() throws Exception {
        open();
        // The entry is picked without settling, so the lookup is still under way when the screen
        // is recreated.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        list().getChildAt(0).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(activity.getString(R.string.audio_context_menu_track_info))) {
                activity.onContextItemSelected(menu.getItem(i));
            }
        }
        // Rotated before the lookup ends. Android then shows the progress dialog (id 3) again
        // while the playlist is still loading; Robolectric restores no managed dialog, so it is
        // shown here.
        harness.controller.recreate();
        // The helpers read the activity field, so it must point at the recreated instance.
        activity = harness.controller.get();
        activity.showDialog(3);
        String title = screen == Radio145010.class ? "Morning Signal" : array("_track_titles")[0];
        // Unlike trackInfo, this wait needs the whole title section to equal the expected title.
        harness.await(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null
                    && title.equals(shown(dialog, R.id.title_text));
        });
    }
}
