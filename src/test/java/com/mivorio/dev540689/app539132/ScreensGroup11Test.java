/*
 * Runs each of five radio screens, resolved from their names by reflection, through Robolectric
 * with a paused main looper, checking the list, playback through AudioService, the menus, sharing
 * and the track-info dialog. setUp builds a ScreenHarness, registers a local receiver for the
 * screen's playlist broadcasts and opens the screen before every test; tearDown undoes all three
 * and stops RadioServer. The broadcasts are recorded as their last action segment, which lets
 * tests tell whether a playlist was expanded from resources or loaded from its file. Row helpers
 * wait until the list holds three items, and the tests address them through the ASSET, REMOTE and
 * STREAM positions.
 */
package com.mivorio.dev540689.app539132;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The radio screens of group 11 (Radio145013 to Radio145017), opened from Dashboard_000 and used
 * as a person does: the list, the controls, the menu, the items' context menu and the track-info
 * dialog, with AudioService playing and the stand-in radio server answering on localhost.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ScreensGroup11Test {

    /**
     * Package prefix used both to load the screen class and to build the broadcast action names.
     */
    private static final String P = "com.mivorio.dev540689.app539132.";
    /**
     * Row positions of the three kinds of item; the tests rely on this order, for example
     * isStreaming is expected to be false only for ASSET.
     */
    private static final int ASSET = 0;
    private static final int REMOTE = 1;
    private static final int STREAM = 2;

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // Each row carries only the name; the constructor resolves the class from it.
        return Arrays.asList(new Object[][] { { "Radio145013" }, { "Radio145014" }, { "Radio145015" },
                { "Radio145016" }, { "Radio145017" } });
    }

    private final String name;
    private final Class<? extends Activity> screen;
    /**
     * Holds the last segment of each received action, so
     * ".PlaylistManager.broadcast.PLAYLIST_LOADED" is recorded as "PLAYLIST_LOADED".
     */
    private final List<String> managerBroadcasts = new ArrayList<String>();
    private final BroadcastReceiver managerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            managerBroadcasts.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
    };
    private ScreenHarness harness;
    private Activity activity;

    public ScreensGroup11Test(String name) throws ClassNotFoundException {
        this.name = name;
        // "Radio145013" becomes the class of that name in P's package; asSubclass throws
        // ClassCastException if it is not an Activity.
        screen = Class.forName(P + name).asSubclass(Activity.class);
    }

    @Before
    public void setUp() throws Exception {
        harness = new ScreenHarness();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] { "PLAYLIST_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_NOT_LOADED" }) {
            // The actions are scoped by screen name, so only this screen's manager broadcasts are
            // recorded.
            filter.addAction(P + name + ".PlaylistManager.broadcast." + action);
        }
        // With CATEGORY_DEFAULT in the filter, broadcasts that carry that category match too;
        // intents without categories still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the screen opens, so the broadcasts of its first load are not missed.
        LocalBroadcastManager.getInstance(harness.app).registerReceiver(managerReceiver, filter);
        activity = harness.open(screen);
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager outlives the test: the screen and the services unregister their receivers.
        LocalBroadcastManager.getInstance(harness.app).unregisterReceiver(managerReceiver);
        harness.controller.pause().stop().destroy();
        for (android.app.Service service : harness.services.values()) {
            service.onDestroy();
        }
        RadioServer.stop();
    }

    private AudioService audio() {
        // Looked up on every call, so the instance of the current harness is always used.
        return harness.service(AudioService.class);
    }

    private String[] array(String suffix) {
        return activity.getResources().getStringArray(activity.getResources().getIdentifier(
                name + suffix, "array", activity.getPackageName()));
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private View row(int position) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // The wait holds until the adapter has exactly three items and the position has a view
        // holder. findViewHolderForAdapterPosition works by adapter position, unlike a child
        // index.
        harness.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3
                && list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private void click(View view) {
        view.performClick();
        harness.settle();
    }

    /** Taps the row and waits until AudioService plays its item. */
    private void play(int position) {
        click(row(position));
        // The expected uri comes from the screen's "_track_files" array at the same position.
        String uri = array("_track_files")[position];
        harness.await(() -> audio().isPlaying() && uri.equals(audio().getCurrentItem().uri));
    }

    private void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        harness.settle();
    }

    /** Long-presses the row and picks the context-menu entry with this title. */
    private void contextMenu(int position, int titleId) {
        pick(position, titleId);
        harness.settle();
    }

    /** As contextMenu, but the screen's work that the pick starts is left waiting. */
    private void pick(int position, int titleId) {
        // Does not settle, so a test can act on the screen while the picked work is still pending.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(position).createContextMenu(menu);
        String title = activity.getString(titleId);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // contentEquals compares the String with the CharSequence title without converting the
            // title first.
            if (title.contentEquals(item.getTitle())) {
                activity.onContextItemSelected(item);
                return;
            }
        }
        throw new AssertionError(title + " is not in the context menu of row " + position);
    }

    private List<String> contextMenuTitles(int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(position).createContextMenu(menu);
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < menu.size(); i++) {
            titles.add(menu.getItem(i).getTitle().toString());
        }
        return titles;
    }

    /** Asks for an item's track info and waits for the dialog; returns its visible sections. */
    private Dialog trackInfo(int position) {
        // Clears the latest dialog, so the wait below cannot be met by a dialog from an earlier
        // call.
        ShadowDialog.reset();
        contextMenu(position, R.string.audio_context_menu_track_info);
        harness.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Closes the track-info dialog (id 2). The platform prepares a managed dialog on every
     * showDialog; Robolectric's ShadowActivity only when it creates it, so the closed dialog is
     * also removed and the screen creates and prepares it anew, as it does on its first show.
     */
    private void close(Dialog dialog) {
        dialog.dismiss();
        activity.removeDialog(2);
        harness.settle();
    }

    /**
     * Returns null for a section that is not visible, so assertEquals(null, ...) checks that it is
     * hidden.
     */
    private static String section(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /**
     * Consumes the next started activity and checks it is a plain-text ACTION_SEND before
     * returning its text.
     */
    private String sharedText() {
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertNotNull("a share intent is started", share);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void opensWithItsTitleAndExpandsThePlaylistThenLoadsItsSavedFile() {
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        assertEquals(activity.getString(activity.getResources().getIdentifier(name + "_activity_title", "string",
                activity.getPackageName())), toolbar.getTitle().toString());
        String[] titles = array("_track_titles");
        for (int i = 0; i < 3; i++) {
            assertEquals(titles[i], ((TextView) row(i).findViewById(R.id.row_title)).getText().toString());
        }
        // A first open expands the playlist from the screen's arrays and sends no loaded
        // broadcast; the wait for the file makes sure the later reopen has something to load.
        harness.await(() -> managerBroadcasts.contains("PLAYLIST_EXPANDED"));
        assertFalse(managerBroadcasts.contains("PLAYLIST_LOADED"));
        harness.await(() -> activity.getFileStreamPath(name + "_playlist.json").exists());

        harness.controller.pause().stop().destroy();
        // Cleared so that only the reopen's broadcasts are checked below.
        managerBroadcasts.clear();
        activity = harness.open(screen);
        // The reopened screen loads its saved file instead of expanding again.
        harness.await(() -> managerBroadcasts.contains("PLAYLIST_LOADED"));
        assertFalse(managerBroadcasts.contains("PLAYLIST_EXPANDED"));
        assertEquals(titles[REMOTE], ((TextView) row(REMOTE).findViewById(R.id.row_title)).getText().toString());
    }

    @Test
    public void tappingAnItemPlaysItThroughAudioServiceAndShowsItsTitle() {
        for (int position : new int[] { ASSET, REMOTE, STREAM }) {
            play(position);
            // Only the asset plays locally; the remote file and the stream are both expected to be
            // streamed.
            assertEquals(position != ASSET, audio().isStreaming());
            harness.await(() -> audio().getNowPlayingText().equals(text(R.id.track_title)));
            assertTrue(text(R.id.track_title).length() > 0);
        }
    }

    @Test
    public void controlsAndMenuPauseResumeStepAndStopAndShowTheTime() {
        play(ASSET);
        // Three seconds on the paused looper's clock move the position forward, so the label must
        // show TimeFormatter's text for it and not "0:00".
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        harness.settle();
        assertEquals(TimeFormatter.format(audio().getPosition()), text(R.id.time_current));
        assertFalse("0:00".equals(text(R.id.time_current)));

        click(activity.findViewById(R.id.pause));
        assertTrue(audio().isPaused());
        click(activity.findViewById(R.id.play));
        harness.await(() -> audio().getState() == AudioService.PlayerState.Playing);
        click(activity.findViewById(R.id.next));
        harness.await(() -> audio().isPlaying() && array("_track_files")[REMOTE].equals(audio().getCurrentItem().uri));
        click(activity.findViewById(R.id.prev));
        harness.await(() -> audio().isPlaying() && array("_track_files")[ASSET].equals(audio().getCurrentItem().uri));
        // Stop is checked twice: once from the control button and, after playing again, once from
        // the options menu.
        click(activity.findViewById(R.id.stop));
        assertTrue(audio().isStopped());
        click(activity.findViewById(R.id.play));
        harness.await(() -> audio().getState() == AudioService.PlayerState.Playing);
        menu(R.id.stop);
        assertTrue(audio().isStopped());
    }

    @Test
    public void repeatAndShuffleComeFromTheMenuAndTheirIndicators() {
        play(ASSET);
        // Each press of the repeat indicator moves one step, ONE_TRACK, ALL_TRACKS, OFF, with a
        // toast for each; the shuffle indicator then toggles on and off.
        click(activity.findViewById(R.id.indicator_repeat));
        assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio().getPlaylist().repeatMode);
        click(activity.findViewById(R.id.indicator_repeat));
        assertEquals(activity.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio().getPlaylist().repeatMode);
        click(activity.findViewById(R.id.indicator_repeat));
        assertEquals(activity.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.OFF, audio().getPlaylist().repeatMode);
        click(activity.findViewById(R.id.indicator_shuffle));
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio().getShuffleMode());
        click(activity.findViewById(R.id.indicator_shuffle));
        assertEquals(activity.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio().getShuffleMode());

        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio().getPlaylist().repeatMode);
        menu(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio().getPlaylist().repeatMode);
        menu(R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, audio().getPlaylist().repeatMode);
        menu(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio().getShuffleMode());
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio().getShuffleMode());
    }

    @Test
    public void refreshExpandsThePlaylistAgain() {
        // Waits for the first expansion and clears it, so the wait after refresh can only be met
        // by a new expansion.
        harness.await(() -> managerBroadcasts.contains("PLAYLIST_EXPANDED"));
        managerBroadcasts.clear();
        menu(R.id.refresh);
        harness.await(() -> managerBroadcasts.contains("PLAYLIST_EXPANDED"));
        assertEquals(array("_track_titles")[STREAM], ((TextView) row(STREAM).findViewById(R.id.row_title)).getText().toString());
    }

    @Test
    public void gotoCurrentTrackTellsThereIsNone() {
        menu(R.id.goto_current_track);
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareFromTheMenuAndFromAnItem() {
        play(REMOTE);
        String shared = sharedTextOf(() -> menu(R.id.share));
        // getString(listening_to, "") trimmed is the fixed part of the share text, and it must
        // begin the text.
        assertTrue(shared, shared.startsWith(activity.getString(R.string.listening_to, "").trim()));
        assertTrue(shared, shared.endsWith(array("_track_files")[REMOTE]));

        shared = sharedTextOf(() -> contextMenu(STREAM, R.string.audio_context_menu_share));
        assertTrue(shared, shared.contains(array("_track_titles")[STREAM]));
        assertTrue(shared, shared.endsWith(array("_track_files")[STREAM]));
    }

    private String sharedTextOf(Runnable action) {
        // Runs the action first so that its started share intent is the next one taken.
        action.run();
        return sharedText();
    }

    @Test
    public void trackInfoShowsTheTagsOrTheStreamStatus() {
        Dialog dialog = trackInfo(ASSET);
        assertEquals("The Test Pattern", section(dialog, R.id.artist_text));
        assertEquals("Localhost Sessions", section(dialog, R.id.album_text));
        assertEquals("2019", section(dialog, R.id.year_text));
        assertEquals(array("_track_descriptions")[ASSET], section(dialog, R.id.description_text));
        close(dialog);

        dialog = trackInfo(REMOTE);
        // Fifty rounds of settle plus a 20 ms sleep, about one second of real time, leave room for
        // the remote tags to arrive; a sleep only helps work that runs off the main looper.
        for (int i = 0; i < 50; i++) { harness.settle(); try { Thread.sleep(20); } catch (InterruptedException e) { } }
        assertEquals("Stand-in Radio", section(dialog, R.id.artist_text));
        assertEquals("2024", section(dialog, R.id.year_text));
        close(dialog);

        dialog = trackInfo(STREAM);
        // The stream's title section ends with the artist and title reported by RadioServer,
        // joined by " - ".
        assertTrue(section(dialog, R.id.title_text).endsWith("Stand-in Radio - Remote Track"));
        assertTrue(section(dialog, R.id.shoutcast_text).startsWith(activity.getString(R.string.metadata_status_online)));
        assertEquals(null, section(dialog, R.id.artist_text));
    }

    @Test
    public void trackInfoWithoutAnswerShowsTheItemsOwnTitleAndDescription() {
        // With the server stopped, the remote item and the stream get no answer, so the dialog
        // falls back to the item's own title and description and hides the status section.
        RadioServer.stop();
        Dialog dialog = trackInfo(REMOTE);
        assertEquals(array("_track_titles")[REMOTE], section(dialog, R.id.title_text));
        assertEquals(null, section(dialog, R.id.artist_text));
        assertEquals(array("_track_descriptions")[REMOTE], section(dialog, R.id.description_text));
        close(dialog);

        dialog = trackInfo(STREAM);
        assertEquals(array("_track_titles")[STREAM], section(dialog, R.id.title_text));
        assertEquals(null, section(dialog, R.id.shoutcast_text));
    }

    /**
     * The screen is recreated (a rotation) while the track info of the asset item is being read:
     * the recreated screen shows the saved progress dialog (id 3) again, as a device does, before
     * its playlist has loaded, and still answers with the info dialog.
     */
    @Test
    public void trackInfoPendingOverARecreationIsAnsweredWhileThePlaylistLoads() {
        // The track-info lookup is left pending while the state is saved and the screen destroyed.
        pick(ASSET, R.string.audio_context_menu_track_info);
        Bundle state = new Bundle();
        harness.controller.saveInstanceState(state).pause().stop().destroy();
        // A new controller is built from the same intent and the saved state. It is stored in the
        // harness so tearDown destroys this instance and not the old one.
        harness.controller = Robolectric.buildActivity(screen, activity.getIntent()).setup(state);
        activity = harness.controller.get();
        // Drops the dialogs of the destroyed screen, so only the recreated screen's dialogs can
        // meet the wait.
        ShadowDialog.reset();
        activity.showDialog(3);
        harness.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        assertFalse(section(ShadowDialog.getLatestDialog(), R.id.title_text).isEmpty());
    }

    @Test
    public void ringtoneEntriesStayOffAndNoCacheEntriesAreOffered() {
        // The remote item's context menu must offer exactly these two entries, in this order.
        assertEquals(Arrays.asList(activity.getString(R.string.audio_context_menu_track_info),
                activity.getString(R.string.audio_context_menu_share)), contextMenuTitles(REMOTE));
    }

    /** The screen as a person sees it while a track plays, saved as target/screens/RadioN.png. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void screenshotShowsTheListAndTheControls() throws Exception {
        // Native graphics mode is set on this test only, so only the screenshot pays for real
        // rendering.
        play(ASSET);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.music_controls).getVisibility());
        assertTrue(row(STREAM).isShown());
        AppStartTest.screenshot(activity, name);
    }
}
