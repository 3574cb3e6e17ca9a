/*
 * Runs the same tests against each screen's playlist manager, an IntentService found by reflection
 * as Radio<n>_PlaylistManager. Each job intent is addressed to that class, with an action under
 * the screen's prefix. The job runs by calling onHandleIntent directly on the test thread,
 * followed by a main-looper idle so that the manager's local broadcasts reach the recorder. The
 * manager's static playlist is reached through whichever static setter and getter match by
 * signature, and it is cleared before each test. Results are checked against the screen's four
 * track resource arrays and the playlist file in the app's files folder.
 */
package com.mivorio.dev540689.app539132;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * The 41 playlist managers, driven as their screens drive them: intents with the screen's actions
 * and extras, the template playlist through the manager's static setter, answers as local
 * broadcasts and the playlist file in the app's files folder.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String PACKAGE = "com.mivorio.dev540689.app539132.";
    /**
     * Extras share one prefix across all screens, while actions and broadcasts go under each
     * screen's own prefix.
     */
    private static final String EXTRA = PACKAGE + "PlaylistManager.extra.";

    @ParameterizedRobolectricTestRunner.Parameters(name = "Radio{0}")
    public static Collection<Object[]> screens() {
        List<Object[]> screens = new ArrayList<Object[]>();
        // Each space-separated number becomes one parameter, shown as {0} in the test name.
        for (String n : ("144990 145000 145004 145006 145007 145008 145009 145010 145011 145012 145013 145014 "
                + "145015 145016 145017 145018 145019 145020 145021 145022 145023 145024 145025 145026 145027 "
                + "145028 145029 145030 145031 145114 145115 145116 145117 145118 145119 145120 145121 145122 "
                + "145123 145124 145125").split(" "))
            screens.add(new Object[]{n});
        return screens;
    }

    private final String screen;
    private final String prefix;
    private final String fileName;
    private Class<? extends IntentService> manager;
    private Application app;
    /**
     * Filled by receiver and read by only and assertCancelled. JUnit builds a new instance per
     * test, so each test starts with an empty list, which only relies on.
     */
    private final List<Intent> broadcasts = new ArrayList<Intent>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    public PlaylistManagerTest(String number) {
        // For number 144990, screen is Radio144990, prefix ends in Radio144990.PlaylistManager.
        // and the file is Radio144990_playlist.json.
        screen = "Radio" + number;
        prefix = PACKAGE + screen + ".PlaylistManager.";
        fileName = screen + "_playlist.json";
    }

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() throws Exception {
        ScreenHarness.newProcess();
        app = RuntimeEnvironment.getApplication();
        // Throws ClassNotFoundException if the screen has no manager class, which fails setUp.
        manager = (Class<? extends IntentService>) Class.forName(PACKAGE + screen + "_PlaylistManager");
        IntentFilter filter = new IntentFilter();
        for (String b : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
            filter.addAction(prefix + "broadcast." + b);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // Starts each test with no playlist held in the manager's static state, whatever an
        // earlier test left there.
        setPlaylist(null);
    }

    @After
    public void tearDown() {
        // Unregistering keeps this receiver from collecting broadcasts in later tests.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    @Test
    public void expandBroadcastsTheScreensItemsInOrder() throws Exception {
        // EXPAND fills the item-less template from the four resource arrays. The template's folder
        // must survive, and the id must come back on the single PLAYLIST_EXPANDED broadcast.
        setPlaylist(template());
        Intent expand = intent("EXPAND");
        expand.putExtra(EXTRA + "FILES_RES_ID", array("files"));
        expand.putExtra(EXTRA + "TITLES_RES_ID", array("titles"));
        expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array("descriptions"));
        expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", array("types"));
        expand.putExtra(EXTRA + "FILENAME", fileName);
        handle(expand);

        Intent expanded = only("PLAYLIST_EXPANDED");
        assertEquals(PACKAGE + screen, expanded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist playlist = getPlaylist();
        assertEquals(screen + "/radio_playlist", playlist.folder);
        assertItemsFromArrays(playlist);
    }

    @Test
    public void expandHandsTheServiceTheExpandedPlaylist() throws Exception {
        // The service holds the copy the screen loaded before; the manager expands the template.
        ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
        audio.get().setPlaylist(fromArrays());
        setPlaylist(template());
        Intent expand = intent("EXPAND");
        expand.putExtra(EXTRA + "FILES_RES_ID", array("files"));
        expand.putExtra(EXTRA + "TITLES_RES_ID", array("titles"));
        expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array("descriptions"));
        expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", array("types"));
        handle(expand);

        // assertSame requires the manager to hand the service its own instance, not just equal
        // content.
        assertSame(getPlaylist(), audio.get().getPlaylist());
        // Ends the extra service this test created.
        audio.destroy();
    }

    @Test
    public void saveWritesThePlaylistFile() throws Exception {
        // SAVE writes the static playlist to fileName. Reading it back with a separate
        // PlaylistLoader checks the file itself rather than the manager's memory.
        Playlist playlist = fromArrays();
        setPlaylist(playlist);
        Intent save = intent("SAVE");
        save.putExtra(EXTRA + "FILENAME", fileName);
        handle(save);

        assertEquals(fileName, only("PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, fileName);
        assertItemsFromArrays(loader.getPlaylist(app));
    }

    @Test
    public void loadReadsTheFileBack() throws Exception {
        // The file is written directly, so LOAD must find it and broadcast PLAYLIST_LOADED with
        // the screen's id.
        new Playlist.PlaylistLoader(fromArrays()).save(app, fileName);
        handle(load(0L));

        Intent loaded = only("PLAYLIST_LOADED");
        assertEquals(PACKAGE + screen, loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertItemsFromArrays(getPlaylist());
    }

    @Test
    public void loadWithoutAFileIsNotFound() throws Exception {
        // The result of delete is not checked; the file only has to be absent.
        new File(app.getFilesDir(), fileName).delete();
        handle(load(0L));
        assertEquals("NOT_FOUND", only("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void loadOfAFileThatIsNoPlaylistIsAnError() throws Exception {
        // Text that is not a playlist must fail as ERROR_LOADING, which is distinct from
        // NOT_FOUND.
        FileWriter file = new FileWriter(new File(app.getFilesDir(), fileName));
        file.write("not a playlist");
        file.close();
        handle(load(0L));
        assertEquals("ERROR_LOADING", only("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void loadOfAFileOlderThanTheMaxAgeIsStale() throws Exception {
        new Playlist.PlaylistLoader(fromArrays()).save(app, fileName);
        // One day in milliseconds is 24 × 60 × 60 × 1000 = 86400000. The file is dated two days
        // back, so a one-day max age finds it stale.
        long day = 86400000L;
        // setLastModified returns false when it cannot set the time, so the assertion stops the
        // test there.
        assertTrue(new File(app.getFilesDir(), fileName).setLastModified(System.currentTimeMillis() - 2 * day));
        handle(load(day));
        assertEquals("STALE", only("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void cancelEndsTheJobsAsCancelled() throws Exception {
        setPlaylist(template());
        // A single manager instance is used here: CANCEL goes through onStartCommand, and both
        // jobs then run on that same instance.
        IntentService service = Robolectric.buildIntentService(manager).create().get();
        service.onStartCommand(intent("CANCEL"), 0, 1);
        Intent expand = intent("EXPAND");
        expand.putExtra(EXTRA + "FILES_RES_ID", array("files"));
        expand.putExtra(EXTRA + "TITLES_RES_ID", array("titles"));
        expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array("descriptions"));
        expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", array("types"));
        assertCancelled(service, expand, "CANCELLED_EXPANDING");
        // A valid file is saved first, so the LOAD job has nothing but the cancel to fail on.
        new Playlist.PlaylistLoader(fromArrays()).save(app, fileName);
        assertCancelled(service, load(0L), "CANCELLED_LOADING");
    }

    /** The job's first answer is an ERROR with the cancelled status, and it delivers no playlist. */
    private void assertCancelled(IntentService service, Intent job, String status) throws Exception {
        // Cleared so that index 0 is the job's first answer.
        broadcasts.clear();
        handle(service, job);
        // The two-argument handle does not idle, so this idle is what delivers the broadcasts.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(broadcasts.size() > 0);
        assertEquals(prefix + "broadcast.ERROR", broadcasts.get(0).getAction());
        assertEquals(status, broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        // Every answer must be ERROR, so no LOADED or EXPANDED broadcast follows the cancel.
        for (Intent broadcast : broadcasts)
            assertEquals(prefix + "broadcast.ERROR", broadcast.getAction());
    }

    /** The item-less playlist a screen hands its manager before EXPAND. */
    private Playlist template() {
        // The expander gets only an id and a folder, so build yields a playlist with no items.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.playlistId = PACKAGE + screen;
        expander.folder = screen + "/radio_playlist";
        return expander.build();
    }

    private Playlist fromArrays() {
        // Same id and folder as template, filled from the four arrays; this is exactly the content
        // assertItemsFromArrays accepts.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(PACKAGE + screen, screen + "/radio_playlist");
        return expander.addTracks(app, array("files"), array("titles"), array("descriptions"), array("types")).build();
    }

    private void assertItemsFromArrays(Playlist playlist) {
        assertNotNull(playlist);
        Resources res = app.getResources();
        String[] files = res.getStringArray(array("files"));
        String[] titles = res.getStringArray(array("titles"));
        String[] descriptions = res.getStringArray(array("descriptions"));
        String[] types = res.getStringArray(array("types"));
        // The size must equal the files array's length, and the titles, descriptions and types
        // arrays are read at the same index i. They therefore need at least as many entries.
        assertEquals(files.length, playlist.size());
        for (int i = 0; i < files.length; i++) {
            AudioItem item = playlist.getItem(i);
            // The type is compared through typeName, so the types array holds those names.
            assertEquals(Arrays.asList(files[i], titles[i], descriptions[i], types[i]),
                    Arrays.asList(item.uri, item.title, item.description, item.type.typeName()));
        }
    }

    private int array(String kind) {
        // For Radio144990 and files, the name is Radio144990_track_files; getIdentifier returns 0
        // when no such array exists.
        int id = app.getResources().getIdentifier(screen + "_track_" + kind, "array", app.getPackageName());
        assertTrue(screen + "_track_" + kind + " is missing", id != 0);
        return id;
    }

    private Intent intent(String action) {
        // An explicit component addresses the intent to this screen's manager class.
        return new Intent(prefix + "action." + action, null, app, manager);
    }

    private Intent load(long maxAgeMillis) {
        Intent load = intent("LOAD");
        load.putExtra(EXTRA + "FILENAME", fileName);
        load.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAgeMillis);
        return load;
    }

    private void handle(Intent intent) throws Exception {
        // Builds a fresh service per job, created with the intent. LocalBroadcastManager delivers
        // sent broadcasts on the main looper, hence the idle after the job.
        handle(Robolectric.buildIntentService(manager, intent).create().get(), intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs one job as the service's worker thread would. */
    private static void handle(IntentService service, Intent intent) throws Exception {
        // onHandleIntent is protected in IntentService, so it is looked up there and made
        // accessible. invoke still runs the manager's override on the calling thread. Exceptions
        // the job throws arrive wrapped in InvocationTargetException.
        Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(service, intent);
    }

    private Intent only(String broadcast) {
        // When the count is not one, the failure message lists all the recorded broadcasts.
        assertEquals(broadcasts.toString(), 1, broadcasts.size());
        Intent intent = broadcasts.get(0);
        // On a wrong action, the failure message shows the STATUS extra.
        assertEquals(intent.getStringExtra(EXTRA + "STATUS"), prefix + "broadcast." + broadcast, intent.getAction());
        return intent;
    }

    /** The manager's static playlist, through its own setter and getter (names differ by screen). */
    private void setPlaylist(Playlist playlist) throws Exception {
        staticPlaylistMethod(true).invoke(null, playlist);
    }

    private Playlist getPlaylist() throws Exception {
        return (Playlist) staticPlaylistMethod(false).invoke(null);
    }

    private Method staticPlaylistMethod(boolean setter) {
        // Takes the first static method of the right shape: for the setter, void with one Playlist
        // parameter; for the getter, a Playlist return with no parameters.
        for (Method m : manager.getDeclaredMethods()) {
            boolean match = setter
                    ? m.getReturnType() == void.class && Arrays.equals(m.getParameterTypes(), new Class<?>[]{Playlist.class})
                    : m.getReturnType() == Playlist.class && m.getParameterTypes().length == 0;
            if (Modifier.isStatic(m.getModifiers()) && match) {
                m.setAccessible(true);
                return m;
            }
        }
        // Reached only when no declared static method matches the requested shape.
        throw new AssertionError(manager + " has no static playlist " + (setter ? "setter" : "getter"));
    }
}
