/*
 * Drives a MivorioActivity subclass, built like the radio screens, through Robolectric and checks
 * what the base class gives it. That covers the toolbar title, menu and colour swatch, playlist
 * rows that mark the current track and pass clicks and long clicks back, Up to the first parent
 * that can be opened, and an ad load a fixed delay after start. TestScreen records each callback
 * in a list or counter, and the tests read those after running the main looper. The last three
 * tests check BlinkTimer and TimeFormatter on their own.
 */
package com.mivorio.dev540689.app539132;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The screens' base: a screen built like the radio screens (audio_main, radio_controls in the
 * stub, a PlaylistAdapter over Radio145000's arrays) gets its toolbar, rows, colours, Up and
 * delayed ad load.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ScreenbaseTest {

    /** A radio screen in miniature, as the Radio14xxxx screens use MivorioActivity. */
    public static class TestScreen extends MivorioActivity
            implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
        /** The parents the next screen names; null names those of R.array.activity_000_classes. */
        static String[] parents;
        /**
         * isParentReachable passes each parent check to this helper with "material".
         */
        final MivorioActivity.ActivityHelper helper = new MivorioActivity.ActivityHelper();
        /**
         * Adapter positions of row clicks, in the order they arrive.
         */
        final List<Integer> clicked = new ArrayList<Integer>();
        /**
         * Adapter positions that asked for a context menu by long click.
         */
        final List<Integer> menusFor = new ArrayList<Integer>();
        /**
         * View ids passed to onClick, in click order.
         */
        final List<Integer> viewsClicked = new ArrayList<Integer>();
        /**
         * Set by onToolbarSwatchReady as {toolbar colour, text colour}, and null until the base
         * class calls it.
         */
        int[] swatch;
        /**
         * Counts onDelayedAdLoad calls, each after the base class has run its own.
         */
        int adLoads;
        Playlist playlist;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            // Android applies a theme only to views inflated after setTheme, so the theme is set
            // before super.onCreate.
            setTheme(R.style.RadioTheme);
            super.onCreate(savedInstanceState);
            setToolbarTitle(R.string.Radio145000_activity_title);
            ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
            stub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated root keeps the id set in radio_controls and does not take a
            // new one.
            stub.setInflatedId(View.NO_ID);
            stub.inflate();
            ((ImageButton) findViewById(R.id.play)).setOnClickListener(this);

            // The expander is built from the screen itself and fed Radio145000's four arrays. The
            // items come out as an asset, a remote file and a live stream at 0, 1 and 2, as
            // screenShowsToolbarRowsAndControls checks.
            playlist = new Playlist.PlaylistExpander(this).addTracks(this, R.array.Radio145000_track_files,
                    R.array.Radio145000_track_titles, R.array.Radio145000_track_descriptions,
                    R.array.Radio145000_track_types).build();
            RecyclerView recycler = (RecyclerView) findViewById(R.id.recycler);
            recycler.setLayoutManager(new LinearLayoutManager(this));
            // The screen serves as the click, item-click and context-menu listener, which fills
            // the three lists above.
            recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio145000));
        }

        @Override
        protected void setContentView() {
            setContentView(R.layout.audio_main);
        }

        @Override
        public boolean onCreateOptionsMenu(Menu menu) {
            getMenuInflater().inflate(R.menu.radio_list_options_menu, menu);
            // Passes true so the base class also sets up the menu it adds to the inflated items.
            return super.onCreateOptionsMenu(getMenuInflater(), menu, true);
        }

        @Override
        protected boolean isParentReachable() {
            return helper.isReachable(this, "material");
        }

        @Override
        public String[] getParentClassNamesArray() {
            // When the test names no parents, the list comes from the real parent array.
            return parents != null ? parents : getResources().getStringArray(R.array.activity_000_classes);
        }

        @Override
        protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
            swatch = new int[] { toolbarColor, textColor };
        }

        @Override
        public void onDelayedAdLoad() {
            super.onDelayedAdLoad();
            adLoads++;
        }

        @Override
        public void onItemClick(int position) {
            clicked.add(position);
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, int position) {
            menusFor.add(position);
        }

        @Override
        public void onClick(View view) {
            viewsClicked.add(view.getId());
        }
    }

    private static TestScreen start(String... parents) {
        // No arguments clears the static field, so parents named by one test do not carry into the
        // next.
        TestScreen.parents = parents.length > 0 ? parents : null;
        TestScreen screen = Robolectric.buildActivity(TestScreen.class).setup().get();
        // Runs work posted during setup, so the rows are laid out before the tests look for them.
        ShadowLooper.idleMainLooper();
        return screen;
    }

    private static View row(TestScreen screen, int position) {
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, so the
        // position must be on screen.
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void screenShowsToolbarRowsAndControls() throws Exception {
        TestScreen screen = start();

        Toolbar toolbar = (Toolbar) screen.findViewById(R.id.toolbar);
        assertEquals("Radio 145000", toolbar.getTitle().toString());
        assertNotNull(toolbar.getMenu().findItem(R.id.share));
        assertEquals(ContextCompat.getColor(screen, R.color.radio_toolbar), screen.swatch[0]);
        // The swatch gives white text for this toolbar colour.
        assertEquals(0xffffffff, screen.swatch[1]);

        // The arrays give an asset in the screen's folder, a remote file and a live stream.
        assertTrue(screen.playlist.getItem(0).isAsset());
        // The asset's uri opens only under Radio145000/radio_playlist_1/, so an asset's uri is
        // relative to the screen's folder.
        assertNotNull(screen.getAssets().open("Radio145000/radio_playlist_1/" + screen.playlist.getItem(0).uri));
        assertTrue(screen.playlist.getItem(1).isDownloadable());
        assertTrue(screen.playlist.getItem(2).type.isLiveStream());
        assertEquals("Remote track", ((TextView) row(screen, 1).findViewById(R.id.row_title)).getText().toString());

        // Controls the stub inflates: the buttons the screens cast, and android:onClick ones.
        assertTrue(screen.findViewById(R.id.music_controls).getVisibility() == View.VISIBLE);
        screen.findViewById(R.id.play).performClick();
        screen.findViewById(R.id.next).performClick();
        // Both buttons reach onClick in click order, so the stub's controls are wired to the
        // screen.
        assertEquals(R.id.play, (int) screen.viewsClicked.get(0));
        assertEquals(R.id.next, (int) screen.viewsClicked.get(1));
        ((TextView) screen.findViewById(R.id.track_title)).setText("Sample track");
        AppStartTest.screenshot(screen, "screenbase");
    }

    @Test
    public void rowsMarkTheCurrentTrackAndReportClicks() {
        TestScreen screen = start();
        // The playlist starts at index 0, so row 0 is the only activated row.
        assertTrue(row(screen, 0).isActivated());
        assertFalse(row(screen, 2).isActivated());

        screen.playlist.setCurrentIndex(2);
        PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        // Setting the playlist again makes the adapter rebind, and idling the looper lets the rows
        // redraw with index 2 activated.
        adapter.setPlaylist(screen.playlist);
        ShadowLooper.idleMainLooper();
        assertFalse(row(screen, 0).isActivated());
        assertTrue(row(screen, 2).isActivated());
        // The list holds three items, so position 3 gives null and does not throw.
        assertNull(adapter.getItem(3));

        row(screen, 1).performClick();
        row(screen, 2).performLongClick();
        assertEquals(1, (int) screen.clicked.get(0));
        assertEquals(2, (int) screen.menusFor.get(0));
    }

    @Test
    public void upGoesToTheFirstReachableParent() {
        // Missing_000 names no class and java.lang.String is no activity, so Up skips both and
        // goes to Dashboard_000.
        TestScreen screen = start("Missing_000", "java.lang.String", "Dashboard_000");
        ActionBar actionBar = screen.getSupportActionBar();
        assertTrue((actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

        assertTrue(shadowOf(screen).clickMenuItem(android.R.id.home));
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(Dashboard_000.class.getName(), up.getComponent().getClassName());
        // Up clears the screens above the parent and finishes this one, so Back does not return to
        // it.
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(screen.isFinishing());

        // No parent can be opened: no Up, and home does nothing.
        TestScreen orphan = start("Missing_000", "java.lang.String");
        assertTrue((orphan.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) == 0);
        assertFalse(shadowOf(orphan).clickMenuItem(android.R.id.home));
        assertNull(shadowOf(orphan).getNextStartedActivity());
    }

    @Test
    public void adLoadsADelayAfterEachStartUnlessStopped() {
        // parents is reset here by hand, because this test builds the activity without start().
        TestScreen.parents = null;
        // Only create and start run, because the ad delay is counted from onStart.
        ActivityController<TestScreen> controller = Robolectric.buildActivity(TestScreen.class).create().start();
        TestScreen screen = controller.get();
        // One millisecond short of AD_LOAD_DELAY_MS there is no load, and at exactly the delay
        // there is one.
        ShadowLooper.idleMainLooper(MivorioActivity.AD_LOAD_DELAY_MS - 1, TimeUnit.MILLISECONDS);
        assertEquals(0, screen.adLoads);
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        assertEquals(1, screen.adLoads);

        // Each stop comes before its delay has passed, so both pending loads are dropped, and two
        // whole delays later the count is still 1.
        controller.stop().restart().start().stop();
        ShadowLooper.idleMainLooper(2 * MivorioActivity.AD_LOAD_DELAY_MS, TimeUnit.MILLISECONDS);
        assertEquals(1, screen.adLoads);
    }

    @Test
    public void blinkTimerTicksEveryIntervalUntilStopped() {
        // A one-element array lets the anonymous Runnable change the count.
        final int[] ticks = new int[1];
        BlinkTimer timer = new BlinkTimer(new Runnable() {
            @Override
            public void run() {
                ticks[0]++;
            }
        });
        timer.start();
        // The second start must not add a second schedule: three intervals give 3 ticks, not 6.
        timer.start();
        ShadowLooper.idleMainLooper(3 * BlinkTimer.INTERVAL_MS, TimeUnit.MILLISECONDS);
        assertEquals(3, ticks[0]);
        // After stop, three more intervals give no more ticks.
        timer.stop();
        ShadowLooper.idleMainLooper(3 * BlinkTimer.INTERVAL_MS, TimeUnit.MILLISECONDS);
        assertEquals(3, ticks[0]);
    }

    @Test
    public void timeFormatterFormatsMilliseconds() {
        // A negative time shows as 0:00, and 59999 ms shows as 0:59, so parts of a second are
        // dropped, not rounded.
        assertEquals("0:00", TimeFormatter.format(-1));
        assertEquals("0:59", TimeFormatter.format(59999));
        assertEquals("10:05", TimeFormatter.format(605000));
        // 3600000 ms is one hour, so an hour field appears and the minutes pad to two digits.
        // 7384000 ms is 2 h 3 min 4 s.
        assertEquals("1:00:00", TimeFormatter.format(3600000));
        assertEquals("2:03:04", TimeFormatter.format(7384000));
    }
}
