/*
 * Drives six radio screen activities through a Robolectric harness, with one parameterized run per
 * screen name and the main looper paused, so time only moves when a step advances it. The
 * constructor turns the name into an Activity class by reflection. setUp opens the screen, waits
 * for a three-row playlist and stops any track that began. tearDown destroys the activity, the
 * harness's services and the radio server. Helpers lay out the list, pick rows, options-menu
 * entries and context entries, and read string arrays named after the screen, so each test is a
 * sequence of user actions checked against AudioService state, toasts, started intents and
 * dialogs.
 */
package com.mivorio.dev540689.app539132;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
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
import org.robolectric.shadows.ShadowToast;

/**
 * The radio screens of group 16, run from Dashboard_000 as a person uses them: the list, the
 * controls, the options menu, an item's context menu and the track-info dialog.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ScreensGroup16Test {

    /**
     * Each array row is one run, and name = "{0}" labels it with the screen's class name. That
     * name is also the prefix of the screen's string and array resources and of its saved playlist
     * file.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] { { "Radio145120" }, { "Radio145121" }, { "Radio145122" }, { "Radio145123" }, { "Radio145124" }, { "Radio145125" } });
    }

    private final String name;
    private final Class<? extends Activity> type;
    /**
     * The harness is created anew before each test. screen is reassigned whenever the screen is
     * reopened or recreated, and every helper reads the current instance through it.
     */
    private ScreenHarness harness;
    private Activity screen;

    public ScreensGroup16Test(String name) throws ClassNotFoundException {
        this.name = name;
        // Resolves the screen in the test's own package, so "Radio145120" becomes
        // com.mivorio.dev540689.app539132.Radio145120. A missing class fails construction with
        // ClassNotFoundException, and a class that is not an Activity fails with
        // ClassCastException.
        type = Class.forName(getClass().getPackage().getName() + "." + name).asSubclass(Activity.class);
    }

    @Before
    public void setUp() throws Exception {
        harness = new ScreenHarness();
        open();
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager outlives the test: the screen and the services unregister their receivers.
        harness.controller.pause().stop().destroy();
        // Services are destroyed by hand, one for each entry the harness keeps in its services
        // map.
        for (android.app.Service service : harness.services.values()) {
            service.onDestroy();
        }
        RadioServer.stop();
    }

    private void open() {
        screen = harness.open(type);
        // Every test assumes rows 0 to 2, so opening waits until the adapter exists and holds
        // exactly three items. This is also the wait that follows the reopen in the saved-file
        // test.
        harness.await(() -> list().getAdapter() != null && list().getAdapter().getItemCount() == 3);
        // A fresh start may play the first track: let it settle, then begin from a stopped player.
        harness.settle();
        // Stopping here means no track is current when a test begins. gotoCurrentTrackAndShare
        // relies on that for its no-current-track toast.
        if (audio().isActive()) {
            click(R.id.stop);
        }
    }

    private AudioService audio() {
        return harness.service(AudioService.class);
    }

    /**
     * Looks up the array named by the screen name plus a suffix, for example Radio145120 with
     * _track_titles. getIdentifier returns 0 when no such array exists, and getStringArray then
     * throws Resources.NotFoundException.
     */
    private String[] array(String suffix) {
        return screen.getResources().getStringArray(
                screen.getResources().getIdentifier(name + suffix, "array", screen.getPackageName()));
    }

    private RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private View row(int position) {
        RecyclerView list = list();
        // No layout pass runs on its own here, and findViewHolderForAdapterPosition only finds
        // laid-out holders. The list is therefore measured and laid out before each lookup. 720 by
        // 1280 pixels is the 360dp by 640dp screen of the @Config qualifiers at the xhdpi density
        // of 2.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1280);
        // If the position has no laid-out holder, the lookup returns null and this line throws
        // NullPointerException.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        // Each click is followed by settle, so the harness runs the work the click queued before
        // the caller asserts.
        screen.findViewById(id).performClick();
        harness.settle();
    }

    /** Picks an entry of the toolbar's options menu; the entry must be offered there. */
    private void menu(int id) {
        // The entry is taken from the Toolbar's own menu and handed straight to
        // onOptionsItemSelected. This checks that the menu offers it without clicking through a
        // view.
        MenuItem item = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(id);
        assertNotNull("menu offers " + screen.getResources().getResourceEntryName(id), item);
        screen.onOptionsItemSelected(item);
        harness.settle();
    }

    /** Long-presses a row and picks the context-menu entry with that title. */
    private void contextMenu(int position, int titleId) {
        // createContextMenu fills the builder the way a long press would, through the row's
        // context-menu listeners.
        ContextMenu menu = new ContextMenuBuilder(screen);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            // Titles are CharSequence, hence contentEquals. The first entry with a matching title
            // is selected. If none matches, the loop ends and the AssertionError names the missing
            // title.
            if (screen.getString(titleId).contentEquals(menu.getItem(i).getTitle())) {
                screen.onContextItemSelected(menu.getItem(i));
                harness.settle();
                return;
            }
        }
        throw new AssertionError("no context entry " + screen.getString(titleId));
    }

    private void play(int position) {
        row(position).performClick();
        // The position indexes _track_files, so the wait ends only when the service plays that
        // exact URI, not just any item.
        String uri = array("_track_files")[position];
        harness.await(() -> audio().isPlaying() && audio().getCurrentItem().uri.equals(uri));
    }

    private Intent sharedIntent() {
        // getNextStartedActivity takes the intent off Robolectric's queue, so each share has to be
        // read exactly once and in order.
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent;
    }

    /** Opens the track-info dialog of a row (closing the one shown) and waits for it; returns its view. */
    private View trackInfo(int position) {
        Dialog shown = ShadowDialog.getLatestDialog();
        if (shown != null && shown.isShowing()) {
            // button1 is the dialog's positive button. Closing the shown dialog first keeps the
            // old one from counting as the latest showing dialog.
            shown.findViewById(android.R.id.button1).performClick();
            harness.settle();
        }
        // Robolectric's showDialog prepares a managed dialog only when it creates it; a device
        // prepares it on every show. Dropping the closed one lets the next show prepare it.
        screen.removeDialog(2);
        contextMenu(position, R.string.audio_context_menu_track_info);
        // Also requiring title_text means a dialog without that view, such as a progress dialog
        // shown during the lookup, does not end the wait.
        harness.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    private static String text(View view, int id) {
        TextView text = (TextView) view.findViewById(id);
        // A hidden field reads as the empty string, so tests compare an absent tag with "" instead
        // of checking visibility themselves.
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : "";
    }

    @Test
    public void opensWithTitleAndExpandedPlaylistThenLoadsItsSavedFile() throws Exception {
        // The expected toolbar title is the string resource <name>_activity_title, for example
        // Radio145120_activity_title.
        assertEquals(screen.getString(screen.getResources().getIdentifier(name + "_activity_title", "string",
                screen.getPackageName())), ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle().toString());
        String[] titles = array("_track_titles");
        for (int i = 0; i < 3; i++) {
            assertEquals(titles[i], ((TextView) row(i).findViewById(R.id.row_title)).getText().toString());
        }
        // Leaving the screen saves the playlist; the next start shows what the file holds.
        harness.controller.pause().stop().destroy();
        harness.settle();
        // The file follows the same prefix rule, for example Radio145120_playlist.json in the
        // app's files directory.
        File saved = new File(screen.getFilesDir(), name + "_playlist.json");
        assertTrue(saved.exists());
        String json = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
        // Rewrites the second title by plain text replacement. open() then builds a new activity,
        // and row 1 showing "Saved title" proves the list was read from the file rather than
        // rebuilt from resources.
        Files.write(saved.toPath(), json.replace(titles[1], "Saved title").getBytes(StandardCharsets.UTF_8));
        open();
        assertEquals("Saved title", ((TextView) row(1).findViewById(R.id.row_title)).getText().toString());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void tappingAnItemPlaysItThroughAudioService() throws Exception {
        String[] titles = array("_track_titles");
        // Plays rows 0, 1 and 2 in turn and waits each time until the title view contains the
        // service's now-playing text. The loop ends with row 2 current, which the next assertion
        // checks against titles[2].
        for (int i = 0; i < 3; i++) {
            play(i);
            harness.await(() -> text(R.id.track_title).contains(audio().getNowPlayingText()));
        }
        assertTrue(text(R.id.track_title).length() > 0);
        assertEquals(titles[2], audio().getCurrentItem().title);
        // The list and the controls, playing the live stream: target/screens/<screen>.png
        AppStartTest.screenshot(screen, name);
    }

    @Test
    public void controlsPauseResumeSkipAndStopWithTimeShown() {
        play(0);
        // Advances the paused main looper by 3.5 seconds. The label is expected to read 0:03, with
        // the half second not shown.
        ShadowLooper.idleMainLooper(3500, TimeUnit.MILLISECONDS);
        harness.settle();
        assertEquals("0:03", text(R.id.time_current));
        click(R.id.pause);
        assertTrue(audio().isPaused());
        click(R.id.play);
        assertEquals(AudioService.PlayerState.Playing, audio().getState());
        // From row 0, next must move to file 1 and prev must bring back file 0. Each move is
        // awaited because the change of item is not immediate.
        click(R.id.next);
        harness.await(() -> audio().getCurrentItem().uri.equals(array("_track_files")[1]));
        click(R.id.prev);
        harness.await(() -> audio().getCurrentItem().uri.equals(array("_track_files")[0]));
        click(R.id.stop);
        assertTrue(audio().isStopped());
    }

    @Test
    public void repeatAndShuffleFromTheMenuAndTheIndicators() {
        play(0);
        // Menu entries set a mode directly, while the indicators step through the modes. Their
        // sequence starts from OFF and SEQUENTIAL, as the menu left them.
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio().getPlaylist().repeatMode);
        menu(R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, audio().getPlaylist().repeatMode);
        menu(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio().getShuffleMode());
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio().getShuffleMode());

        // Repeat steps OFF to ONE_TRACK to ALL_TRACKS and back to OFF over three clicks, and each
        // step is announced by a toast.
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio().getPlaylist().repeatMode);
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio().getPlaylist().repeatMode);
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.OFF, audio().getPlaylist().repeatMode);
        // Shuffle toggles between SHUFFLE and SEQUENTIAL, each change also announced by a toast.
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio().getShuffleMode());
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio().getShuffleMode());
    }

    @Test
    public void refreshExpandsThePlaylistAgain() {
        PlaylistAdapter adapter = (PlaylistAdapter) list().getAdapter();
        // The check is by identity. The wait ends only when item 0 is a different AudioItem
        // instance, because equal titles alone would not show that the playlist was rebuilt.
        AudioItem before = adapter.getItem(0);
        menu(R.id.refresh);
        harness.await(() -> ((PlaylistAdapter) list().getAdapter()).getItem(0) != before);
        assertNotSame(before, ((PlaylistAdapter) list().getAdapter()).getItem(0));
        assertEquals(array("_track_titles")[0], ((PlaylistAdapter) list().getAdapter()).getItem(0).title);
    }

    @Test
    public void gotoCurrentTrackAndShare() {
        menu(R.id.goto_current_track);
        // No track is current because open() stopped playback.
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        menu(R.id.share);
        String idle = sharedIntent().getStringExtra(Intent.EXTRA_TEXT);
        // With nothing playing, the text is listening_to formatted with an empty argument, so only
        // that fixed start is checked.
        assertTrue(idle, idle.startsWith(screen.getString(R.string.listening_to, "")));

        play(1);
        menu(R.id.share);
        String text = sharedIntent().getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains(array("_track_files")[1]));

        // Sharing from row 2's context menu must name row 2's title and file, even though row 1 is
        // the one playing.
        contextMenu(2, R.string.audio_context_menu_share);
        text = sharedIntent().getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains(array("_track_titles")[2]) && text.contains(array("_track_files")[2]));
    }

    @Test
    public void itemMenuOffersTrackInfoAndShareWithRingtoneEntriesOff() {
        // Every row offers exactly two context entries, in this order: track info, then share.
        for (int position = 0; position < 3; position++) {
            ContextMenu menu = new ContextMenuBuilder(screen);
            row(position).createContextMenu(menu);
            assertEquals(2, menu.size());
            assertEquals(screen.getString(R.string.audio_context_menu_track_info), menu.getItem(0).getTitle().toString());
            assertEquals(screen.getString(R.string.audio_context_menu_share), menu.getItem(1).getTitle().toString());
        }
    }

    @Test
    public void trackInfoShowsAssetTagsRemoteTagsAndStreamStatus() {
        // The three rows cover the cases in the test name: tags of the asset, tags read remotely,
        // and the stream's status. Each trackInfo call closes the previous dialog before opening
        // the next.
        View asset = trackInfo(0);
        assertEquals("The Test Pattern", text(asset, R.id.artist_text));
        assertEquals("2019", text(asset, R.id.year_text));
        assertEquals(array("_track_descriptions")[0], text(asset, R.id.description_text));

        View remote = trackInfo(1);
        assertEquals("Stand-in Radio", text(remote, R.id.artist_text));
        assertEquals("Localhost Sessions", text(remote, R.id.album_text));

        View stream = trackInfo(2);
        assertTrue(text(stream, R.id.title_text).contains("Stand-in Radio - Remote Track"));
        assertTrue(text(stream, R.id.shoutcast_text).startsWith(screen.getString(R.string.metadata_status_online)));
        assertFalse(text(stream, R.id.shoutcast_text).isEmpty());
    }

    @Test
    public void rotationWhileAssetTrackInfoLoadsShowsItsTags() {
        // The screen rotates while the track info of the asset track is being read, so the
        // playlist is loading again when the progress dialog (id 3) comes back. Android restores
        // that managed dialog by itself; Robolectric does not, so it is shown here as Android does.
        ContextMenu menu = new ContextMenuBuilder(screen);
        // Track info is chosen without settle, so the lookup is still running when recreate
        // rotates the screen. Unlike contextMenu, this loop does not stop at the first match.
        row(0).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (screen.getString(R.string.audio_context_menu_track_info).contentEquals(menu.getItem(i).getTitle())) {
                screen.onContextItemSelected(menu.getItem(i));
            }
        }
        // recreate replaces the activity, so screen must be read again from the controller before
        // the dialog is shown on it.
        harness.controller.recreate();
        screen = harness.controller.get();
        screen.showDialog(3);
        harness.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        assertEquals("The Test Pattern", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.artist_text));
    }

    @Test
    public void aStreamWithoutStatusShowsItsTitleAndDescriptionOnly() {
        // With the server stopped, the stream's dialog shows only the playlist's title and
        // description. The status and artist fields stay hidden and read as "".
        RadioServer.stop();
        View stream = trackInfo(2);
        assertEquals(array("_track_titles")[2], text(stream, R.id.title_text));
        assertEquals(array("_track_descriptions")[2], text(stream, R.id.description_text));
        assertEquals("", text(stream, R.id.shoutcast_text));
        assertEquals("", text(stream, R.id.artist_text));
    }
}
