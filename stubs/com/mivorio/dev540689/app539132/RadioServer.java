/*
 * Stand-in for the stations' servers, which can't be had here: a small Shoutcast-style radio
 * server on this machine (plain Java, no Android). It serves the files of a folder (the remote
 * tracks, an HTML page), a live stream at /stream that plays the folder's MP3 files in turn in real
 * time, and the stream's Shoutcast v1 status page /7.html. The app's data names port 8089.
 *
 * Run: java -cp target/classes com.mivorio.dev540689.app539132.RadioServer [port] [folder]
 * Tests: RadioServer.start(8089) ... RadioServer.stop().
 */
package com.mivorio.dev540689.app539132;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public final class RadioServer {

    /** The port the app's data names. */
    public static final int PORT = 8089;

    /** Listeners the stream takes at once; more are turned away with 503. */
    static final int MAX_LISTENERS = 32;

    /** One connection to the stream is served this long at most. */
    static final long MAX_STREAM_MILLIS = 10 * 60 * 1000L;

    /** At joining, a listener gets this much audio at once to fill its buffer. */
    private static final long BURST_MILLIS = 1000L;

    private static final String STATION_NAME = "Stand-in Radio";

    private static final String RUNNING = "RadioServer.running.";

    private final File folder;
    private final HttpServer http;
    private final ExecutorService executor;
    private final List<Track> tracks;
    private final long startMillis = System.currentTimeMillis();
    private volatile boolean stopped;

    /** Clients on /stream now, by address. */
    private final Map<String, Integer> listeners = new HashMap<String, Integer>();
    private int currentListeners;
    private int peakListeners;

    private RadioServer(int port, File folder) throws IOException {
        this.folder = folder;
        this.tracks = loadTracks(folder);
        http = HttpServer.create(new InetSocketAddress("localhost", port), 16);
        executor = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, "radio-server");
                thread.setDaemon(true);
                return thread;
            }
        });
        http.setExecutor(executor);
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                route(exchange);
            }
        });
        http.start();
    }

    /**
     * Starts the server on localhost at port, serving the folder stubs/radio (or the folder the
     * system property radio.dir names); a server already running on that port is kept. Robolectric
     * loads this class once per test sandbox, so the running server is found through the JVM-wide
     * system properties, where its stopper is kept.
     */
    public static synchronized void start(int port) throws IOException {
        if (System.getProperties().get(RUNNING + port) != null) {
            return;
        }
        final RadioServer server = new RadioServer(port, new File(System.getProperty("radio.dir", "stubs/radio")));
        System.getProperties().put(RUNNING + port, new Runnable() {
            @Override
            public void run() {
                server.stopped = true;
                server.http.stop(0);
                server.executor.shutdownNow();
            }
        });
    }

    /** Stops the running servers, if any, and ends their open streams. */
    public static synchronized void stop() {
        for (Object key : new java.util.ArrayList<Object>(System.getProperties().keySet())) {
            if (key.toString().startsWith(RUNNING)) {
                ((Runnable) System.getProperties().remove(key)).run();
            }
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
        if (args.length > 1) {
            System.setProperty("radio.dir", args[1]);
        }
        start(port);
        System.out.println("Radio server on http://localhost:" + port + "/ (stream: /stream,"
                + " status: /7.html); press Ctrl-C to stop");
    }

    private void route(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            if (!method.equals("GET") && !method.equals("HEAD")) {
                sendText(exchange, 405, "text/plain", "Method not allowed");
            } else if (path.equals("/stream")) {
                stream(exchange);
            } else if (path.equals("/7.html")) {
                sendText(exchange, 200, "text/html", "<html><body>" + status() + "</body></html>");
            } else {
                sendFile(exchange, path.equals("/") ? "index.html" : path.substring(1));
            }
        } finally {
            exchange.close();
        }
    }

    /**
     * The Shoutcast v1 status line: CURRENTLISTENERS, STREAMSTATUS, PEAKLISTENERS, MAXLISTENERS,
     * UNIQUELISTENERS, BITRATE, SONGTITLE.
     */
    private String status() {
        Track onAir = tracks.isEmpty() ? null : tracks.get(onAir(System.currentTimeMillis())[0]);
        synchronized (listeners) {
            return currentListeners + "," + (onAir != null ? 1 : 0) + "," + peakListeners + ","
                    + MAX_LISTENERS + "," + listeners.size() + ","
                    + (onAir != null ? onAir.bitrate : 0) + "," + (onAir != null ? onAir.title : "");
        }
    }

    private void sendFile(HttpExchange exchange, String name) throws IOException {
        File file = new File(folder, name);
        if (name.contains("..") || !file.isFile()) {
            sendText(exchange, 404, "text/html",
                    "<html><body><h1>404 Not Found</h1>" + name + "</body></html>");
            return;
        }
        byte[] body = Files.readAllBytes(file.toPath());
        exchange.getResponseHeaders().set("Content-Type", contentType(name));
        send(exchange, 200, body);
    }

    private static String contentType(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".mp3")) {
            return "audio/mpeg";
        } else if (lower.endsWith(".html") || lower.endsWith(".htm")) {
            return "text/html";
        } else if (lower.endsWith(".txt")) {
            return "text/plain";
        }
        return "application/octet-stream";
    }

    private static void sendText(HttpExchange exchange, int code, String type, String text)
            throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        send(exchange, code, text.getBytes(Charset.forName("UTF-8")));
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        if (exchange.getRequestMethod().equals("HEAD")) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            exchange.sendResponseHeaders(code, -1);
            return;
        }
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
    }

    /**
     * The live stream: the program on air from the moment the client joins, paced in real time,
     * until the client closes, MAX_STREAM_MILLIS pass or the server stops.
     */
    private void stream(HttpExchange exchange) throws IOException {
        if (tracks.isEmpty()) {
            sendText(exchange, 503, "text/plain", "No stream");
            return;
        }
        String address = exchange.getRemoteAddress().getAddress().getHostAddress();
        synchronized (listeners) {
            if (currentListeners >= MAX_LISTENERS) {
                sendText(exchange, 503, "text/plain", "Server full");
                return;
            }
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
            Integer count = listeners.get(address);
            listeners.put(address, count == null ? 1 : count + 1);
        }
        try {
            long joined = System.currentTimeMillis();
            int[] position = onAir(joined);
            Track track = tracks.get(position[0]);
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.getResponseHeaders().set("icy-name", STATION_NAME);
            exchange.getResponseHeaders().set("icy-br", String.valueOf(track.bitrate));
            exchange.getResponseHeaders().set("icy-pub", "0");
            exchange.getResponseHeaders().set("Cache-Control", "no-cache");
            if (exchange.getRequestMethod().equals("HEAD")) {
                exchange.sendResponseHeaders(200, -1);
                return;
            }
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            int index = position[0];
            int offset = track.frameAt(position[1]);
            long sentMillis = 0;
            while (!stopped && System.currentTimeMillis() - joined < MAX_STREAM_MILLIS) {
                // A tenth of a second of audio per write.
                int length = Math.min(track.bytesPerSecond() / 10, track.audio.length - offset);
                out.write(track.audio, offset, length);
                out.flush();
                offset += length;
                sentMillis += length * 1000L / track.bytesPerSecond();
                if (offset >= track.audio.length) {
                    index = (index + 1) % tracks.size();
                    track = tracks.get(index);
                    offset = 0;
                }
                long ahead = sentMillis - (System.currentTimeMillis() - joined) - BURST_MILLIS;
                if (ahead > 0) {
                    Thread.sleep(ahead);
                }
            }
        } catch (IOException closedByClient) {
            // The listener went away.
        } catch (InterruptedException stopping) {
            Thread.currentThread().interrupt();
        } finally {
            synchronized (listeners) {
                currentListeners--;
                int count = listeners.get(address);
                if (count == 1) {
                    listeners.remove(address);
                } else {
                    listeners.put(address, count - 1);
                }
            }
        }
    }

    /**
     * The program repeats the tracks in turn since the server started: the index of the track on
     * air at time and the byte offset reached in its audio.
     */
    private int[] onAir(long time) {
        long cycle = 0;
        for (Track track : tracks) {
            cycle += track.millis();
        }
        long into = (time - startMillis) % Math.max(cycle, 1);
        for (int i = 0; i < tracks.size(); i++) {
            Track track = tracks.get(i);
            if (into < track.millis()) {
                return new int[] {i, (int) (into * track.bytesPerSecond() / 1000)};
            }
            into -= track.millis();
        }
        return new int[] {0, 0};
    }

    /** The folder's MP3 files in name order. */
    private static List<Track> loadTracks(File folder) throws IOException {
        List<Track> tracks = new ArrayList<Track>();
        File[] files = folder.listFiles();
        if (files == null) {
            return tracks;
        }
        Arrays.sort(files);
        for (File file : files) {
            if (file.getName().toLowerCase(Locale.ROOT).endsWith(".mp3")) {
                Track track = new Track(file);
                if (track.audio.length > 0) {
                    tracks.add(track);
                }
            }
        }
        return tracks;
    }

    /** An MP3 file of the program: its audio after the ID3v2 tag, bitrate and song title. */
    static final class Track {
        private static final int[] MPEG1_KBPS =
                {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 0};
        private static final int[] MPEG2_KBPS =
                {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160, 0};

        final byte[] audio;
        final int bitrate;
        /** "Artist - Title" from the tag, or the file name without .mp3. */
        final String title;

        Track(File file) throws IOException {
            byte[] data = Files.readAllBytes(file.toPath());
            Map<String, String> tags = new HashMap<String, String>();
            int start = readId3v2(data, tags);
            audio = Arrays.copyOfRange(data, start, data.length);
            int first = frameAt(0);
            bitrate = first + 3 < audio.length ? frameBitrate(first) : 128;
            String name = file.getName().substring(0, file.getName().length() - 4);
            String songTitle = tags.containsKey("TIT2") ? tags.get("TIT2") : name;
            title = tags.containsKey("TPE1") ? tags.get("TPE1") + " - " + songTitle : songTitle;
        }

        int bytesPerSecond() {
            return bitrate * 125;
        }

        long millis() {
            return audio.length * 1000L / bytesPerSecond();
        }

        /** The offset of the first frame header at or after offset (audio.length if none). */
        int frameAt(int offset) {
            for (int i = offset; i + 1 < audio.length; i++) {
                if ((audio[i] & 0xFF) == 0xFF && (audio[i + 1] & 0xE0) == 0xE0) {
                    return i;
                }
            }
            return audio.length;
        }

        /** The kbps of the Layer III frame at offset; 128 when the header does not say. */
        private int frameBitrate(int offset) {
            int version = (audio[offset + 1] >> 3) & 3;
            int index = (audio[offset + 2] >> 4) & 0xF;
            int kbps = version == 3 ? MPEG1_KBPS[index] : MPEG2_KBPS[index];
            return kbps > 0 ? kbps : 128;
        }

        /**
         * Reads the text frames of an ID3v2.3/2.4 tag at the start of data into tags (frame id ->
         * text) and returns where the audio starts (0 without a tag).
         */
        private static int readId3v2(byte[] data, Map<String, String> tags) {
            if (data.length < 10 || data[0] != 'I' || data[1] != 'D' || data[2] != '3') {
                return 0;
            }
            int major = data[3];
            int end = Math.min(data.length, 10 + syncsafe(data, 6)
                    + ((data[5] & 0x10) != 0 ? 10 : 0));
            int pos = 10;
            while (pos + 10 <= end && data[pos] != 0) {
                String id = new String(data, pos, 4, Charset.forName("ISO-8859-1"));
                int size = major >= 4 ? syncsafe(data, pos + 4)
                        : ((data[pos + 4] & 0xFF) << 24) | ((data[pos + 5] & 0xFF) << 16)
                        | ((data[pos + 6] & 0xFF) << 8) | (data[pos + 7] & 0xFF);
                int body = pos + 10;
                if (size <= 0 || body + size > end) {
                    break;
                }
                if (id.charAt(0) == 'T' && size > 1) {
                    String charset = new String[] {"ISO-8859-1", "UTF-16", "UTF-16BE", "UTF-8"}
                            [data[body] & 3];
                    String text = new String(data, body + 1, size - 1, Charset.forName(charset));
                    tags.put(id, text.replace("\u0000", "").trim());
                }
                pos = body + size;
            }
            return end;
        }

        private static int syncsafe(byte[] data, int offset) {
            return ((data[offset] & 0x7F) << 21) | ((data[offset + 1] & 0x7F) << 14)
                    | ((data[offset + 2] & 0x7F) << 7) | (data[offset + 3] & 0x7F);
        }
    }
}
