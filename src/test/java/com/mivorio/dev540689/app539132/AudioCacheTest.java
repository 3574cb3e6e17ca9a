/*
 * Exercises the offline cache end to end under Robolectric. A radio server and a local HTTP server
 * feed the downloads, and the second server can hold back the last part of a file. The service is
 * created and bound as a screen would bind it. Commands go in through startCommand, and
 * runStartedServices replays every service the app starts. waitFor idles the main looper so local
 * broadcasts reach the broadcasts list, where awaitBroadcast finds them. Between tests the map
 * file is deleted and the process state is reset.
 */
package com.mivorio.dev540689.app539132;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The offline cache as the screens drive it: AudioCacheService started with DOWNLOAD and DELETE
 * intents, the services it starts run as the system would, results read from broadcasts, the
 * cache folder and the map file.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Package prefix shared by the cache's action names, broadcast names and extra keys.
     */
    private static final String P = "com.mivorio.dev540689.app539132.";
    private static final String CACHE = "audio_cache.dat";
    /**
     * Served by the radio server started in setUp; the downloaded bytes must match
     * stubs/radio/remote_track.mp3.
     */
    private static final String TRACK = "http://localhost:8089/remote_track.mp3";

    private Application app;
    private HttpServer server;
    /**
     * Keeps the slow server's last 512 KB back until a test or tearDown counts it down.
     */
    private final CountDownLatch slowGate = new CountDownLatch(1);
    /**
     * Every broadcast received, in arrival order; it is cleared only where a test clears it, so
     * awaitBroadcast can match one from earlier in the same test.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    /**
     * A single FileDownloader instance, created on its first intent and reused, so every download
     * request lands on the same worker.
     */
    private IntentServiceController<FileDownloader> downloader;
    /**
     * One counter for both the cache service and the downloader, so no start id repeats within a
     * test.
     */
    private int startId;
    /**
     * Counts download intents handed to FileDownloader, so a test can prove a cached item started
     * no second download.
     */
    private int downloadsStarted;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ScreenHarness.newProcess();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        RadioServer.start(RadioServer.PORT);
        // The stand-in radio server answers at once; a download that is still running when it is
        // cancelled needs a server that holds back the end of the file.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A thread pool, so a response parked at the gate does not hold up other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            // Declares 3 MiB (3145728 bytes) but sends 2621440 bytes first. It then waits at the
            // gate and sends the last 524288. await returns after 10 seconds even if the gate
            // stays shut, so the download then finishes anyway.
            int length = 3 * 1024 * 1024;
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[length - 512 * 1024]);
                out.flush();
                slowGate.await(10, TimeUnit.SECONDS);
                out.write(new byte[512 * 1024]);
            } catch (Exception e) {
                // the client went away
            }
        });
        server.start();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        filter.addAction(P + "FileDownloader.broadcast.PROGRESS");
        // A filter matches only if it holds every category the intent carries, so broadcasts sent
        // with the default category still arrive.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // The registry of maps lives as long as the process; each test starts as a new process.
        AudioCacheService.registerMap(CACHE, null);
        // With the map file gone as well, each test's service starts from an empty cache.
        app.getFileStreamPath(CACHE).delete();
        startCacheService();
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager outlives the test: leave no receiver registered with it.
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // Opening the gate lets a handler still holding a response finish at once instead of
        // waiting out its 10 seconds.
        slowGate.countDown();
        server.stop(0);
        RadioServer.stop();
    }

    /** Creates the service and binds to it as a screen does, selecting the shared cache. */
    private void startCacheService() {
        // Only created, never started; commands reach it through startCommand, and the binder
        // gives the test the service object to call directly.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        ServiceBinder<?> binder = (ServiceBinder<?>) controller.get().onBind(new Intent(app, AudioCacheService.class));
        service = (AudioCacheService) binder.serviceReference.get();
        service.selectCache(CACHE);
        // Runs whatever creating the service and selecting the cache started.
        runStartedServices();
    }

    private String slowUrl() {
        return "http://localhost:" + server.getAddress().getPort() + "/slow.mp3";
    }

    private void startCommand(String action, String uri) {
        // An explicit intent naming the service, carrying the action and the URI under the
        // FROM_URI extra.
        Intent intent = new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class);
        intent.putExtra(P + "extra.FROM_URI", uri);
        controller.withIntent(intent).startCommand(0, ++startId);
    }

    /** Runs each service the app started, as the system would: IntentServices on their worker. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void runStartedServices() {
        Intent next;
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            String name = next.getComponent().getClassName();
            if (name.equals(FileDownloader.class.getName())) {
                if (downloader == null) {
                    downloader = Robolectric.buildIntentService(FileDownloader.class, next).create();
                }
                downloader.get().onStartCommand(next, 0, ++startId);
                downloadsStarted++;
            } else {
                try {
                    Robolectric.buildIntentService((Class) Class.forName(name), next).create().startCommand(0, 1);
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
        }
    }

    /**
     * Polls for up to 10 seconds, every 5 ms. Each round starts pending services and idles the
     * main looper, so queued broadcasts and results are delivered before the condition is checked.
     */
    private void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline) {
            runStartedServices();
            ShadowLooper.idleMainLooper();
            if (condition.call()) {
                return;
            }
            Thread.sleep(5);
        }
        fail("timed out waiting for " + what);
    }

    /**
     * Returns the first recorded broadcast whose action ends with the given suffix. When uri is
     * not null, its FROM_URI extra must also equal uri. The one-slot array carries the match out
     * of the lambda.
     */
    private Intent awaitBroadcast(String action, String uri) throws Exception {
        final Intent[] found = new Intent[1];
        waitFor(action, () -> {
            for (Intent intent : broadcasts) {
                if (intent.getAction().endsWith(action) && (uri == null || uri.equals(intent.getStringExtra(P + "extra.FROM_URI")))) {
                    found[0] = intent;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    private File download(String uri) throws Exception {
        startCommand("DOWNLOAD", uri);
        // The file's location is the TO_PATH extra of the DOWNLOADED broadcast for this URI.
        return new File(awaitBroadcast("AudioCache.broadcast.DOWNLOADED", uri).getStringExtra(P + "extra.TO_PATH"));
    }

    @Test
    public void downloadStoresFileInCacheFolderAndSurvivesRestart() throws Exception {
        String uri = TRACK;
        File file = download(uri);
        assertEquals(AudioCacheMap.getCacheFolder(), file.getParentFile());
        assertArrayEquals(Files.readAllBytes(new File("stubs/radio/remote_track.mp3").toPath()), Files.readAllBytes(file.toPath()));
        // The temp file next to the target must be gone once the download is complete.
        assertFalse(HttpDownloader.getTempFile(file).exists());
        CacheItem item = service.getItem(uri);
        assertTrue(item.cached);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertEquals(file.getPath(), service.getPath(item.fileName));

        awaitBroadcast("AudioCache.broadcast.SAVED", null);
        assertTrue(app.getFileStreamPath(CACHE).exists());
        // Destroying the service and dropping the registered map forces the new service to read
        // the map back from the saved file.
        controller.destroy();
        AudioCacheService.registerMap(CACHE, null);
        startCacheService();
        awaitBroadcast("AudioCache.broadcast.LOADED", null);
        assertTrue(service.isCached(uri));
        assertEquals(file.getPath(), service.getPath(uri));
    }

    @Test
    public void changeMadeWhileSaveIsUnconfirmedIsSavedLater() throws Exception {
        String uri = TRACK;
        download(uri);
        awaitBroadcast("AudioCache.broadcast.SAVED", null);
        startCommand("SAVE_CACHE", null);
        // The saver intent that SAVE_CACHE started is taken off the queue here, before
        // runStartedServices could run it.
        Intent save = shadowOf(app).getNextStartedService();
        // onHandleIntent runs on the test thread, so the map file is written now while its SAVED
        // broadcast is still undelivered.
        Robolectric.buildIntentService(AudioCacheSaver.class, save).create().get().onHandleIntent(save);
        Thread.sleep(5);
        // the map is written, its SAVED not yet handled
        service.setStatus(uri, CacheItem.CacheState.READY);
        ShadowLooper.idleMainLooper();
        controller.destroy();
        File mapFile = app.getFileStreamPath(CACHE);
        // waitFor keeps running started services, so any save the later change starts runs before
        // the file is read back.
        waitFor("the change saved", () -> AudioCacheMap.readFrom(mapFile, 16).getStatus(uri) == CacheItem.CacheState.READY);
    }

    @Test
    public void deleteRemovesFileAndCachedEntry() throws Exception {
        String uri = TRACK;
        File file = download(uri);
        startCommand("DELETE", uri);
        // DELETED reports in TO_PATH the same path the download produced.
        assertEquals(file.getPath(), awaitBroadcast("AudioCache.broadcast.DELETED", uri).getStringExtra(P + "extra.TO_PATH"));
        assertFalse(file.exists());
        assertFalse(service.isCached(uri));
        assertFalse(service.getItem(uri).cached);
    }

    @Test
    public void cancellingRunningDownloadLeavesNoFile() throws Exception {
        String uri = slowUrl();
        startCommand("DOWNLOAD", uri);
        // A PROGRESS broadcast for the slow URI means the first 2.5 MiB are arriving and the temp
        // file has content.
        awaitBroadcast("FileDownloader.broadcast.PROGRESS", uri);
        File file = new File(service.getPath(uri));
        File temp = new File(service.getTempPath(uri));
        assertTrue("partial download under way", temp.length() > 0);
        service.cancelDownload(uri);
        // Starts whatever the cancel request started before the gate opens and the server sends
        // the rest.
        runStartedServices();
        slowGate.countDown();
        waitFor("download stopped", () -> !temp.exists()
                && service.getItem(uri).state == CacheItem.CacheState.CANCELLED);
        // Idles for another 300 ms, so a result the cancelled download sends late would have
        // arrived before the state is checked.
        long settle = System.currentTimeMillis() + 300;
        while (System.currentTimeMillis() < settle) {
            ShadowLooper.idleMainLooper();
        }
        assertEquals("the cancel request is no failed download", CacheItem.CacheState.CANCELLED, service.getItem(uri).state);
        assertFalse(file.exists());
        assertFalse(service.isCached(uri));
    }

    @Test
    public void cancellingRunningDownloadLetsTheQueuedOnesRun() throws Exception {
        String uri = slowUrl();
        startCommand("DOWNLOAD", uri);
        // Queued behind the slow download; it can finish only after the cancel lets the worker
        // move on.
        startCommand("DOWNLOAD", TRACK);
        awaitBroadcast("FileDownloader.broadcast.PROGRESS", uri);
        service.cancelDownload(uri);
        runStartedServices();
        slowGate.countDown();
        awaitBroadcast("AudioCache.broadcast.DOWNLOADED", TRACK);
        assertTrue(service.isCached(TRACK));
        assertFalse(service.isCached(uri));
    }

    @Test
    public void notFoundAndHtmlAnswersReportErrors() throws Exception {
        for (String uri : new String[] {"http://localhost:8089/missing.mp3", "http://localhost:8089/index.html"}) {
            // Cleared per URI because the ERROR wait matches any URI; without this the second pass
            // would find the first pass's ERROR.
            broadcasts.clear();
            startCommand("DOWNLOAD", uri);
            awaitBroadcast("AudioCache.broadcast.ERROR", null);
            assertEquals(uri, CacheItem.CacheState.ERROR, service.getItem(uri).state);
            assertFalse(uri, new File(service.getPath(uri)).exists());
            assertFalse(uri, service.isCached(uri));
        }
    }

    @Test
    public void downloadFinishingForAnotherCacheIsWrittenToThatCache() throws Exception {
        String uri = slowUrl();
        startCommand("DOWNLOAD", uri);
        awaitBroadcast("FileDownloader.broadcast.PROGRESS", uri);
        // Switches caches while the slow download is still running; the SAVED awaited next shows
        // the first cache was saved before the switch took effect.
        service.selectCache("other_cache.dat");
        awaitBroadcast("AudioCache.broadcast.SAVED", null);
        slowGate.countDown();
        awaitBroadcast("AudioCache.broadcast.DOWNLOADED", uri);
        // Read straight from the first cache's file: the finished download is recorded there and
        // not in the cache now selected.
        AudioCacheMap saved = AudioCacheMap.readFrom(app.getFileStreamPath(CACHE), 16);
        assertTrue(saved.isCached(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, saved.getStatus(uri));
        assertFalse(service.isCached(uri));
    }

    @Test
    public void perScreenCacheIsMergedIntoCurrentAndItsFileDeleted() throws Exception {
        AudioCacheMap old = new AudioCacheMap(16, null);
        // A cached entry still marked DOWNLOADING, written under another map file name.
        old.setFlag("http://old/track.mp3", true);
        old.setStatus("http://old/track.mp3", CacheItem.CacheState.DOWNLOADING);
        File oldFile = app.getFileStreamPath("Radio_cache.dat");
        old.writeTo(oldFile);
        app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).edit().clear().commit();

        service.loadAndMerge("Radio_cache.dat");
        awaitBroadcast("AudioCache.broadcast.LOADED", null);
        assertTrue(service.isCached("http://old/track.mp3"));
        // no download outlives the process that saved the map
        assertEquals(CacheItem.CacheState.QUEUED, service.getItem("http://old/track.mp3").state);
        // Deleting the merged file may happen after LOADED, so it is polled for.
        waitFor("merged file deleted", () -> !oldFile.exists());
        service.loadAndMerge("Radio_cache.dat");
        assertNull("a merged name is not loaded again", shadowOf(app).getNextStartedService());
    }

    @Test
    public void cachedItemIsAnsweredFromCacheAndLaterDownloadsStillSave() throws Exception {
        String uri = TRACK;
        download(uri);
        awaitBroadcast("AudioCache.broadcast.SAVED", null);
        broadcasts.clear();
        // Requesting a file already downloaded must be answered with ALREADY_IN_CACHE and must
        // start no download.
        startCommand("DOWNLOAD", uri);
        awaitBroadcast("AudioCache.broadcast.ALREADY_IN_CACHE", uri);
        assertEquals("no second download", 1, downloadsStarted);
        assertEquals(CacheItem.CacheState.READY, service.getItem(uri).state);
        // the answered request holds no share of the foreground count, so the next download saves
        assertNotEquals("a second URI of the same file name gets a name of its own",
                service.getPath(uri), download(TRACK + "?copy=2").getPath());
        awaitBroadcast("AudioCache.broadcast.SAVED", null);
    }

    @Test
    public void withoutMountedStorageNothingIsDownloaded() throws Exception {
        // With external storage removed, auto-download is off and an enqueue request is refused
        // without starting any service.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertFalse(CacheSettings.isAutoDownloadEnabled());
        assertFalse(service.enqueueDownload(TRACK, false, false, null));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void mapEvictsLeastRecentlyUsedEntryAndDeletesItsFile() throws Exception {
        final List<String> deleted = new ArrayList<>();
        // Capacity 2. The listener records each deleted source and appends " failed" when deletion
        // fails, so the equality check below also proves the delete succeeded.
        AudioCacheMap map = new AudioCacheMap(2, (source, target, success) -> deleted.add(source + (success ? "" : " failed")));
        map.setFlag("http://one/x.mp3", true);
        map.setFlag("http://two/x.mp3", true);
        File oldest = new File(map.getPath("http://one/x.mp3"));
        oldest.getParentFile().mkdirs();
        Files.write(oldest.toPath(), new byte[16]);
        // Reading two makes one the least recently used. Adding three to the full map then evicts
        // one: the order goes one, two to two, three.
        map.getItem("http://two/x.mp3");
        map.setStatus("http://three/y.mp3", CacheItem.CacheState.QUEUED);
        assertFalse(map.hasItem("http://one/x.mp3"));
        assertTrue(map.hasItem("http://two/x.mp3"));
        // The evicted file is deleted asynchronously; the listener call is awaited before the file
        // is checked.
        waitFor("evicted file deleted", () -> !deleted.isEmpty());
        assertEquals("http://one/x.mp3", deleted.get(0));
        assertFalse(oldest.exists());
    }
}
