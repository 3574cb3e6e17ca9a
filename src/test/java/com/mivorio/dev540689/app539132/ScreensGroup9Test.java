/*
 * Runs five radio screens, one parameterized run each, through what a user does: open and reload
 * the saved playlist, play, use the controls, set repeat and shuffle, share, and read track info.
 * Rows are addressed by ASSET, REMOTE and STREAM. list() waits for a three-item adapter and lays
 * it out on every call, so each helper that touches a row also waits for the playlist. Setup
 * retries building the harness while its port is busy. Teardown destroys the activity, then each
 * service, settles and stops the radio server. Texts such as "Sample track", the localhost share
 * URLs and the tag values are fixed expectations of the data these screens load.
 */
package com.mivorio.dev540689.app539132;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collection;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Radio screens 144990-145007 from Dashboard_000, as a person uses them: the list, the controls,
 * the menu, an item's context menu and the track-info dialog.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreensGroup9Test {

    /**
     * Each run is labelled with the class name. That name also prefixes the screen's string
     * resources and saved playlist file, and name.substring(5) is its number part: "Radio144990"
     * gives "144990".
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {
                {"Radio144990"}, {"Radio145000"}, {"Radio145004"}, {"Radio145006"}, {"Radio145007"},
        });
    }

    /**
     * These are the adapter positions of the three rows in every playlist these screens load.
     */
    private static final int ASSET = 0;
    private static final int REMOTE = 1;
    private static final int STREAM = 2;

    private final String name;
    private final Class<? extends Activity> type;
    private ScreenHarness harness;
    private Activity screen;

    public ScreensGroup9Test(String name) throws ClassNotFoundException {
        this.name = name;
        // Resolves the screen by reflection in this class's package. A name that is not an
        // Activity fails construction with ClassCastException.
        this.type = Class.forName(ScreensGroup9Test.class.getPackage().getName() + "." + name).asSubclass(Activity.class);
    }

    @Before
    public void open() throws Exception {
        // Port 8089 is the shipped data's: another build on this machine may hold it for a while.
        for (int attempt = 0; harness == null; attempt++) {
            try {
                harness = new ScreenHarness();
            } catch (java.net.BindException e) {
                if (attempt == 600) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
        // Nothing waits here for the playlist; list() does that on first use.
        screen = harness.open(type);
    }

    @After
    public void close() {
        // The screen and the services unregister their receivers, so no later test gets answers.
        harness.controller.pause().stop().destroy();
        for (android.app.Service service : harness.services.values()) {
            service.onDestroy();
        }
        // Settles after the destroy calls so pending work runs before the server is stopped.
        harness.settle();
        RadioServer.stop();
    }

    // ---- what a person sees and does

    private RecyclerView list() {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // The wait runs on every call, so any row or title lookup also waits until the adapter
        // holds exactly three items.
        harness.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3);
        // Lays out the list at 1080 by 1920 so all three rows get view holders. Without a layout
        // pass, findViewHolderForAdapterPosition returns null and row() fails with
        // NullPointerException.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    private View row(int position) {
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    private String rowTitle(int position) {
        return ((TextView) row(position).findViewById(R.id.row_title)).getText().toString();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private AudioService audio() {
        return harness.service(AudioService.class);
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        harness.settle();
    }

    private void menu(int id) {
        // clickMenuItem returns false when the options menu has no item with that id, which fails
        // the assertion.
        assertTrue(shadowOf(screen).clickMenuItem(id));
        harness.settle();
    }

    /** Long-presses a row and picks the context menu entry with the given title. */
    private void contextMenu(int position, int titleId) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // Titles are compared as exact Strings, and the first entry that matches is selected.
            if (screen.getString(titleId).equals(item.getTitle().toString())) {
                screen.onContextItemSelected(item);
                harness.settle();
                return;
            }
        }
        throw new AssertionError("no context menu entry " + screen.getString(titleId));
    }

    private void play(int position) {
        row(position).performClick();
        // The service's current title is compared with the row text, which rowTitle reads again on
        // each check.
        harness.await(() -> audio().getState() == AudioService.PlayerState.Playing
                && audio().getCurrentItem().title.equals(rowTitle(position)));
    }

    /**
     * Opens the track-info dialog of a row and waits for it (the lookups run in the background):
     * its title starts with the item's title.
     */
    private Dialog trackInfo(int position) {
        // The row title is read before the menu opens. The wait then ends only on a showing dialog
        // whose title starts with it, not on any dialog.
        String title = rowTitle(position);
        contextMenu(position, R.string.audio_context_menu_track_info);
        harness.await(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null
                    && shown(dialog, R.id.title_text).startsWith(title);
        });
        return ShadowDialog.getLatestDialog();
    }

    private void ok(Dialog dialog) {
        ((android.support.v7.app.AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
        harness.settle();
        assertFalse(dialog.isShowing());
        // Android prepares a managed dialog each time it is shown; Robolectric's showDialog only
        // when it creates it, so the screens' track-info dialog (id 2) is dropped to be made anew.
        screen.removeDialog(2);
    }

    private static String shown(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        // Returns null rather than "" for a hidden field, so the tests assert null for tags the
        // dialog leaves out.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private File savedPlaylist() {
        return new File(screen.getFilesDir(), name + "_playlist.json");
    }

    /**
     * Destroys the current activity and opens a new one of the same class, which loads the saved
     * playlist file again.
     */
    private void reopen() {
        harness.controller.pause().stop().destroy();
        harness.settle();
        screen = harness.open(type);
    }

    // ---- the jobs

    @Test
    public void opensWithItsTitleAndPlaylistThenLoadsTheSavedFile() throws Exception {
        // The title is read from the support action bar, so this cast requires every screen in the
        // group to be an AppCompatActivity.
        assertEquals(screen.getString(screen.getResources().getIdentifier(name + "_activity_title", "string",
                screen.getPackageName())), ((AppCompatActivity) screen).getSupportActionBar().getTitle().toString());
        assertEquals("Sample track", rowTitle(ASSET));
        assertEquals("Remote track", rowTitle(REMOTE));
        // The stream row embeds the screen number, so Radio145000 gives "Radio 145000 live".
        assertEquals("Radio " + name.substring(5) + " live", rowTitle(STREAM));

        // Pause and stop alone must already leave the playlist file on disk. reopen() destroys the
        // activity afterwards.
        harness.controller.pause().stop();
        harness.settle();
        File saved = savedPlaylist();
        assertTrue(saved.exists());
        String json = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
        // Replaces the asset title in the JSON. After reopen, the row must show "Saved sample",
        // proving the list came from the file.
        Files.write(saved.toPath(), json.replace("Sample track", "Saved sample").getBytes(StandardCharsets.UTF_8));
        reopen();
        assertEquals("Saved sample", rowTitle(ASSET));

        // Refresh must bring back the asset's own title, replacing the edited one.
        menu(R.id.refresh);
        harness.await(() -> "Sample track".equals(rowTitle(ASSET)));
    }

    @Test
    public void tappingAnItemPlaysItThroughAudioService() {
        // Plays each kind of row in turn. The screen's track title must then equal that row's text
        // exactly.
        for (int position : new int[] {ASSET, REMOTE, STREAM}) {
            play(position);
            assertEquals(rowTitle(position), text(R.id.track_title));
        }
    }

    @Test
    public void controlsPausePlayStopSkipAndShowTheTime() {
        play(ASSET);
        click(R.id.pause);
        assertEquals(AudioService.PlayerState.Paused, audio().getState());
        // While paused, the play button must be visible again.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        harness.await(() -> audio().getState() == AudioService.PlayerState.Playing);

        // Idles the main looper three seconds after playback resumed, and the time label must then
        // read 0:03.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        harness.settle();
        assertEquals("0:03", text(R.id.time_current));

        click(R.id.next);
        // The first wait is for the service to reach the next item, the second for the screen's
        // label to catch up.
        harness.await(() -> audio().isPlaying() && "Remote track".equals(audio().getCurrentItem().title));
        harness.await(() -> "Remote track".equals(text(R.id.track_title)));
        click(R.id.prev);
        harness.await(() -> audio().isPlaying() && "Sample track".equals(audio().getCurrentItem().title));

        click(R.id.stop);
        harness.await(() -> audio().getState() == AudioService.PlayerState.Stopped);
        // Stopping resets the current-time label to 0:00.
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void repeatAndShuffleFromTheMenuAndTheirIndicators() {
        play(ASSET);
        // The playlist taken while playing is kept. Later mode checks read this same instance, so
        // they require the modes to change on it rather than on a replacement.
        Playlist playing = audio().getPlaylist();
        // No settle and no check of the return value here. The assertions right after expect each
        // mode to be set by the time the click returns.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playing.repeatMode);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, playing.repeatMode);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, playing.repeatMode);
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio().getShuffleMode());
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio().getShuffleMode());

        // Starting from OFF, the repeat indicator steps to ONE_TRACK, then ALL_TRACKS, then OFF
        // again, and each step is announced by a toast.
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, playing.repeatMode);
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playing.repeatMode);
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.OFF, playing.repeatMode);
        // The shuffle indicator toggles between SHUFFLE and SEQUENTIAL.
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio().getShuffleMode());
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio().getShuffleMode());
    }

    @Test
    public void gotoCurrentTrackAndShareFromTheMenuAndTheContextMenu() {
        // Nothing has been played yet in this run.
        menu(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        play(REMOTE);
        menu(R.id.share);
        Intent shared = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        // The shared text is "Listening to", the title, a space and the item's URL on the local
        // server.
        assertEquals("Listening to Remote track http://localhost:8089/remote_track.mp3",
                shared.getStringExtra(Intent.EXTRA_TEXT));

        // The ringtone, notification-sound and alarm entries stay off, as the screens' flags say.
        ContextMenuBuilder entries = new ContextMenuBuilder(screen);
        // The stream row must offer exactly two context entries: track info, then share.
        row(STREAM).createContextMenu(entries);
        assertEquals(2, entries.size());
        assertEquals(screen.getString(R.string.audio_context_menu_track_info), entries.getItem(0).getTitle().toString());
        assertEquals(screen.getString(R.string.audio_context_menu_share), entries.getItem(1).getTitle().toString());

        contextMenu(STREAM, R.string.audio_context_menu_share);
        shared = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        // The context share describes the stream row's own item, even though REMOTE is the one
        // playing.
        assertEquals("Listening to " + rowTitle(STREAM) + " http://localhost:8089/stream",
                shared.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoShowsTheTagsOfFilesAndTheStatusOfTheStream() {
        Dialog dialog = trackInfo(ASSET);
        assertEquals("Sample track", shown(dialog, R.id.title_text));
        assertEquals("The Test Pattern", shown(dialog, R.id.artist_text));
        assertEquals("2019", shown(dialog, R.id.year_text));
        // ok() closes the dialog and drops dialog 2, so the next trackInfo gets a dialog prepared
        // for its own row.
        ok(dialog);

        dialog = trackInfo(REMOTE);
        assertEquals("Remote track", shown(dialog, R.id.title_text));
        assertEquals("Stand-in Radio", shown(dialog, R.id.artist_text));
        assertEquals("Localhost Sessions", shown(dialog, R.id.album_text));
        assertEquals("2024", shown(dialog, R.id.year_text));
        ok(dialog);

        dialog = trackInfo(STREAM);
        assertTrue(shown(dialog, R.id.shoutcast_text).startsWith(screen.getString(R.string.metadata_status_online)));
        // The status text must include metadata_max_listeners formatted with 32.
        assertTrue(shown(dialog, R.id.shoutcast_text).contains(screen.getString(R.string.metadata_max_listeners, 32)));
        // The stream has no artist tag, so that field is hidden and reads as null.
        assertEquals(null, shown(dialog, R.id.artist_text));
    }

    @Test
    public void trackInfoOfItemsWithoutInfo() throws Exception {
        harness.controller.pause().stop();
        harness.settle();
        Path saved = savedPlaylist().toPath();
        String json = new String(Files.readAllBytes(saved), StandardCharsets.UTF_8);
        // Points both the asset and the remote file at missing.mp3 in the saved playlist, so after
        // reopen neither can be found.
        Files.write(saved, json.replace("remote_track.mp3", "missing.mp3").replace("sample_track.mp3", "missing.mp3")
                .getBytes(StandardCharsets.UTF_8));
        reopen();

        // A remote file the server does not have: the item's own title and description only.
        Dialog dialog = trackInfo(REMOTE);
        assertEquals("Remote track", shown(dialog, R.id.title_text));
        assertEquals("A tagged track from the station's server", shown(dialog, R.id.description_text));
        assertEquals(null, shown(dialog, R.id.artist_text));
        assertEquals(null, shown(dialog, R.id.year_text));
        ok(dialog);

        // An asset that is not there: each screen closes its progress dialog (id 3) and says so in
        // its own way.
        contextMenu(ASSET, R.string.audio_context_menu_track_info);
        // getDialogById(3) returns null once no progress dialog with that id remains.
        harness.await(() -> shadowOf(screen).getDialogById(3) == null);
        dialog = ShadowDialog.getLatestDialog();
        // Radio144990 and Radio145004 report the failure by toast and have no dialog 2. The other
        // three show the row's title with no artist.
        if (name.equals("Radio144990") || name.equals("Radio145004")) {
            assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
            assertEquals(null, shadowOf(screen).getDialogById(2));
        } else {
            assertEquals("Sample track", shown(dialog, R.id.title_text));
            assertEquals(null, shown(dialog, R.id.artist_text));
        }
    }

    @Test
    public void trackInfoOfAnAssetIsShownAfterARotationWhileThePlaylistLoads() {
        // Track info is chosen without settling, so the lookup is still running when the rotation
        // happens.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(ASSET).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (screen.getString(R.string.audio_context_menu_track_info).equals(menu.getItem(i).getTitle().toString())) {
                screen.onContextItemSelected(menu.getItem(i));
            }
        }
        // Rotated before the lookup ends. Android then shows the progress dialog (id 3) again
        // while the playlist is still loading; Robolectric restores no managed dialog, so it is
        // shown here.
        harness.controller.recreate();
        // recreate swaps in a new activity, so screen is re-read before showDialog is called on
        // it.
        screen = harness.controller.get();
        screen.showDialog(3);
        // The wait ends only when the new activity's dialog shows the asset's title.
        harness.await(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null
                    && "Sample track".equals(shown(dialog, R.id.title_text));
        });
    }
}
