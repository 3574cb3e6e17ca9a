/*
 * Runs AssetInfoTask, StreamInfoTask and MetadataFetchTask against an app asset, the RadioServer
 * started once for the class, and small HttpServer instances made per test. It checks what each
 * task reports to a Calls listener. Calls records every callback in order, and whether all of them
 * arrived on the main looper. Each task goes through finish, which waits for the background result
 * and then idles the main looper so the posted callback runs before the asserts. Track urls come
 * from the app's string array, with RadioServer.PORT swapped for the port chosen at startup.
 */
package com.mivorio.dev540689.app539132;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Each track-info task as a screen runs it, on the screen's data: the asset track opened from the
 * playlist folder, the remote file and the live stream on the stand-in radio server. The data
 * names localhost:8089; the server runs here on a free port (other runs on this machine may hold
 * 8089) and the urls are read with that port. The listener is told on the main thread.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {

    /**
     * Chosen once by freePort before any test runs; trackFile and several tests build urls on it.
     */
    private static int port;

    @BeforeClass
    public static void startServer() throws IOException {
        port = freePort();
        // Started once for the whole class and stopped in stopServer, so every test shares the
        // same server.
        RadioServer.start(port);
    }

    /** The screen's track file at index, a url on the radio server's port here. */
    static String trackFile(int index) {
        String file = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.Radio145000_track_files)[index];
        // String.replace rewrites only the localhost host and RadioServer.PORT prefix to the
        // chosen port; entries without that text come back unchanged.
        return file.replace("localhost:" + RadioServer.PORT + "/", "localhost:" + port + "/");
    }

    @AfterClass
    public static void stopServer() {
        RadioServer.stop();
    }

    /** What a listener was told, in order, and whether on the main thread. */
    static class Calls implements TrackInfoListener, MetadataFetchTask.DownloadListener {
        /**
         * Callback arguments in arrival order: a TrackInfo or null, a ShoutcastInfo, or a "url
         * code" string for an error.
         */
        final List<Object> calls = new ArrayList<Object>();
        /**
         * Starts true and is ANDed with each call's thread check, so one callback off the main
         * looper leaves it false for the rest of the test.
         */
        boolean onMainThread = true;

        @Override
        public void onTrackInfo(TrackInfo info) {
            add(info);
        }

        @Override
        public void onResolved(ShoutcastInfo info) {
            add(info);
        }

        @Override
        public void onError(String url, int code) {
            // Kept as one string so an expected list can match the url and the code together.
            add(url + " " + code);
        }

        private void add(Object call) {
            onMainThread &= Looper.myLooper() == Looper.getMainLooper();
            calls.add(call);
        }
    }

    @Test
    public void assetInfoTaskReadsTheAssetTracksTags() throws Exception {
        AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd("Radio145000/radio_playlist_1/" + trackFile(0));
        Calls calls = new Calls();
        finish(new AssetInfoTask(calls), afd);

        assertTrue(calls.onMainThread);
        assertEquals(1, calls.calls.size());
        assertTags((TrackInfo) calls.calls.get(0), "Morning Signal", "The Test Pattern", "Localhost Sessions", "2019");
    }

    @Test
    public void assetInfoTaskGivesNullForAFileWithoutTags() throws Exception {
        File file = File.createTempFile("untagged", ".mp3");
        file.deleteOnExit();
        FileOutputStream out = new FileOutputStream(file);
        // Four bare MPEG frames with no tag bytes, so the file has neither an ID3v2 header nor a
        // trailing ID3v1 tag.
        out.write(mpegFrames(4));
        out.close();
        // Wraps the temp file as a whole-file descriptor, the type that the asset path also hands
        // the task.
        AssetFileDescriptor afd = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length());
        Calls calls = new Calls();
        finish(new AssetInfoTask(calls), afd);

        // Expects exactly one call, carrying null, rather than no call at all.
        assertEquals(Arrays.<Object>asList((TrackInfo) null), calls.calls);
    }

    @Test
    public void streamInfoTaskReadsTheRemoteFilesTags() throws Exception {
        String url = trackFile(1);
        Calls calls = new Calls();
        finish(new StreamInfoTask(calls), url);

        assertTrue(calls.onMainThread);
        assertEquals(1, calls.calls.size());
        assertTags((TrackInfo) calls.calls.get(0), "Remote Track", "Stand-in Radio", "Localhost Sessions", "2024");
    }

    @Test
    public void streamInfoTaskGivesNullForAFileWithoutTagsOrNoFile() throws Exception {
        Calls calls = new Calls();
        finish(new StreamInfoTask(calls), "http://localhost:" + port + "/index.html");
        finish(new StreamInfoTask(calls), "http://localhost:" + port + "/missing.mp3");
        // A port just freed by freePort has no listener, so the connection fails; this case also
        // reports null, not an error.
        finish(new StreamInfoTask(calls), "http://localhost:" + freePort() + "/remote_track.mp3");

        assertEquals(Arrays.<Object>asList(null, null, null), calls.calls);
    }

    @Test
    public void streamInfoTaskReadsId3v1FromASmallFileWholeAndFromALargeOneByRange() throws Exception {
        final byte[] small = TrackInfoParsingTest.concat(mpegFrames(3), TrackInfoParsingTest.v1("Small", "A", "B", "1990"));
        // Example sizes: 3 frames make 1251 bytes plus the 128-byte tag, and 1000 frames make
        // 417000 plus 128, so the large file is 417128 bytes.
        final byte[] large = TrackInfoParsingTest.concat(mpegFrames(1000), TrackInfoParsingTest.v1("Large", "C", "D", "1991"));
        final List<String> ranges = new ArrayList<String>();
        HttpServer web = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        web.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] file = exchange.getRequestURI().getPath().equals("/small.mp3") ? small : large;
                String range = exchange.getRequestHeaders().getFirst("Range");
                ranges.add(exchange.getRequestURI().getPath() + " " + range);
                try {
                    // Only the suffix range for the last 128 bytes gets 206; for the large file
                    // the Content-Range is bytes 417000-417127/417128. Any other request gets the
                    // whole file.
                    if ("bytes=-128".equals(range)) {
                        exchange.getResponseHeaders().set("Content-Range",
                                "bytes " + (file.length - 128) + "-" + (file.length - 1) + "/" + file.length);
                        exchange.sendResponseHeaders(206, 128);
                        exchange.getResponseBody().write(file, file.length - 128, 128);
                    } else {
                        exchange.sendResponseHeaders(200, file.length);
                        exchange.getResponseBody().write(file);
                    }
                } catch (IOException closedByClient) {
                    // the task stops reading a large body
                } finally {
                    exchange.close();
                }
            }
        });
        web.start();
        try {
            String base = "http://localhost:" + web.getAddress().getPort();
            Calls calls = new Calls();
            finish(new StreamInfoTask(calls), base + "/small.mp3");
            finish(new StreamInfoTask(calls), base + "/large.mp3");

            assertTags((TrackInfo) calls.calls.get(0), "Small", "A", "B", "1990");
            assertTags((TrackInfo) calls.calls.get(1), "Large", "C", "D", "1991");
            // The small file needed one plain request, while the large one was requested plainly
            // first and then by the bytes=-128 range.
            assertEquals(Arrays.asList("/small.mp3 null", "/large.mp3 null", "/large.mp3 bytes=-128"), ranges);
        } finally {
            web.stop(0);
        }
    }

    @Test
    public void metadataFetchTaskReadsTheStreamsStatusPage() throws Exception {
        String url = trackFile(2);
        Calls calls = new Calls();
        finish(new MetadataFetchTask(calls), url);

        assertTrue(calls.onMainThread);
        assertEquals(1, calls.calls.size());
        ShoutcastInfo info = (ShoutcastInfo) calls.calls.get(0);
        assertEquals(1, info.status);
        assertEquals(RadioServer.MAX_LISTENERS, info.maxListeners);
        assertEquals(32, info.bitrate);
        assertEquals("Stand-in Radio - Remote Track", info.getSongTitle());
    }

    @Test
    public void metadataFetchTaskReportsTheErrorThenAnEmptyStatus() throws Exception {
        // A web server that is no Shoutcast server: its pages are HTML, and it has no 7.html.
        final byte[] page = Files.readAllBytes(Paths.get("stubs/radio/index.html"));
        HttpServer web = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        web.createContext("/7.html", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                exchange.sendResponseHeaders(200, page.length);
                exchange.getResponseBody().write(page);
                exchange.close();
            }
        });
        // With no contexts, the JDK server answers each request with 404.
        HttpServer noStatus = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        web.start();
        noStatus.start();
        try {
            String notStatusPage = "http://localhost:" + web.getAddress().getPort() + "/live";
            String httpError = "http://localhost:" + noStatus.getAddress().getPort() + "/live";
            String noAnswer = "http://localhost:" + freePort() + "/live";
            String notHttp = "rtsp://localhost:8089/stream";
            Calls calls = new Calls();
            finish(new MetadataFetchTask(calls), notStatusPage);
            finish(new MetadataFetchTask(calls), httpError);
            finish(new MetadataFetchTask(calls), noAnswer);
            finish(new MetadataFetchTask(calls), notHttp);

            assertTrue(calls.onMainThread);
            // Each failure gives onError and then onResolved with the empty status. The codes are
            // -1 for a page that does not parse or a url that is not http, -3 for an HTTP error
            // status and -2 when no connection is made.
            assertEquals(Arrays.<Object>asList(
                    notStatusPage + " -1", ShoutcastInfo.empty(),
                    httpError + " -3", ShoutcastInfo.empty(),
                    noAnswer + " -2", ShoutcastInfo.empty(),
                    notHttp + " -1", ShoutcastInfo.empty()), calls.calls);
            // assertEquals would also pass for an equal copy; assertSame requires the shared empty
            // instance itself.
            assertSame(ShoutcastInfo.empty(), calls.calls.get(1));
        } finally {
            web.stop(0);
            noStatus.stop(0);
        }
    }

    /**
     * Executes the task as a screen does through its field of type TrackInfoTask, waits for its
     * background work, then runs the callback.
     */
    static void finish(TrackInfoTask<?> task, Object... params) throws Exception {
        // The task is typed as the raw TrackInfoTask, and params pass through as its varargs
        // inputs.
        task.execute(params);
        // Waits up to 30 seconds for the background work, and throws if it has not finished by
        // then.
        task.get(30, TimeUnit.SECONDS);
        // Runs the callback that the task posted to the main looper, so it lands in Calls before
        // the test asserts.
        ShadowLooper.idleMainLooper();
    }

    static void assertTags(TrackInfo info, String title, String artist, String album, String year) {
        assertEquals(title, info.title);
        assertEquals(artist, info.artist);
        assertEquals(album, info.album);
        assertEquals(year, info.year);
    }

    /** count silent MPEG-1 Layer III frames (128 kbit/s, 44.1 kHz). */
    static byte[] mpegFrames(int count) {
        // 417 bytes is one frame at 128 kbit/s and 44.1 kHz without padding: 144 × 128000 / 44100
        // = 417.96, rounded down. Only the four header bytes are set; the rest stay zero.
        byte[] frames = new byte[417 * count];
        for (int i = 0; i < frames.length; i += 417) {
            frames[i] = (byte) 0xff;
            frames[i + 1] = (byte) 0xfb;
            frames[i + 2] = (byte) 0x90;
            frames[i + 3] = 0x64;
        }
        return frames;
    }

    static int freePort() throws IOException {
        // Port 0 lets the system choose. The socket is closed right away, so callers can bind that
        // port or rely on nothing listening there.
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        return port;
    }
}
