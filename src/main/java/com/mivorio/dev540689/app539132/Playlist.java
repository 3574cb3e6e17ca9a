package com.mivorio.dev540689.app539132;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A screen's list of tracks with the one that is current, and the rules for moving through it
 * under the repeat, shuffle and advance modes. Built by {@link PlaylistExpander} from a screen's
 * string arrays, or read back from its playlist file by {@link PlaylistLoader}.
 */
public class Playlist {

    /** What happens at the end of a track and of the list. */
    public enum RepeatMode {
        /** Play the list once. */
        OFF,
        /** A track that ends is played again; skipping still moves on. */
        ONE_TRACK,
        /** After the last track the list starts over. */
        ALL_TRACKS
    }

    /** The order of the tracks. */
    public enum ShuffleMode {
        SEQUENTIAL,
        /** Every track once in a random order, then (when repeating) a new order. */
        SHUFFLE
    }

    /** Who moves to the next track: the listener (skip) or the end of the track. */
    public enum AdvanceMode {
        MANUAL,
        AUTOMATIC
    }

    /** Whether playback goes on to the next track by itself when one ends. */
    public enum LoadMode {
        AUTOMATIC,
        /** Playback stops at the end of each track. */
        MANUAL
    }

    /** Shared source of shuffle orders. */
    private static Random random;

    /** Identifies the playlist: the class name of the screen that owns it. */
    public String id;
    public String title;
    public String description;
    public String author;
    public String imageUrl;
    public String baseUrl;
    public String link;
    public String artist;
    public String album;
    public String artwork;
    public String genre;
    /** Asset folder: an asset item's file is folder + "/" + uri. */
    public String folder;
    /** The track-types entries the playlist was expanded from. */
    public String[] trackTypes;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public LoadMode loadMode = LoadMode.AUTOMATIC;
    /** The player's state for this playlist, as a screen last saw it. */
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    private final List<AudioItem> items = new ArrayList<AudioItem>();
    private int currentIndex = -1;

    /** Shuffle order: a permutation of the indexes, walked at shufflePosition. */
    private int[] shuffleOrder;
    private int shufflePosition;

    Playlist(String id, List<AudioItem> items) {
        this.id = id;
        if (items != null)
            this.items.addAll(items);
        currentIndex = this.items.isEmpty() ? -1 : 0;
    }

    /** Makes sure the shared state the playlists use (the shuffle source) is in place. */
    public static synchronized void ensureInitialized() {
        if (random == null)
            random = new Random();
    }

    /**
     * True when a screen's arrays make a playlist worth expanding through its manager: the arrays
     * exist, are not empty and name at least one remote file or live stream, whose list is kept in
     * the playlist file and refreshed. A list of assets only is built straight from the arrays.
     */
    public static boolean isExpandable(Context context, int trackTypesArrayId, int filesArrayId) {
        final String[] types;
        final String[] files;
        try {
            Resources resources = context.getResources();
            types = resources.getStringArray(trackTypesArrayId);
            files = resources.getStringArray(filesArrayId);
        } catch (Resources.NotFoundException e) {
            return false;
        }
        for (int i = 0; i < files.length; i++) {
            if (AudioItem.Type.fromString(i < types.length ? types[i] : null, files[i]) != AudioItem.Type.ASSET)
                return true;
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** The item at index, or null for an index outside the list. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** The current item, or null when the list is empty. */
    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /** Makes index current; an index outside the list is ignored. */
    public void setCurrentIndex(int index) {
        if (isValidIndex(index))
            currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    /** The index of the first item that is the same track as item, or -1. */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item))
                return i;
        }
        return -1;
    }

    /** The index of the first item with this uri, or -1. */
    public int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            String itemUri = items.get(i).uri;
            if (itemUri == null ? uri == null : itemUri.equals(uri))
                return i;
        }
        return -1;
    }

    /** The uri of the item at index, or null. */
    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /** The same playlist: both name the same id. */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /** True only for this very object. */
    public boolean matches(Object other) {
        return this == other;
    }

    /**
     * Moves to the next track. An AUTOMATIC advance (the track ended) under ONE_TRACK stays on the
     * track. Past the end the list starts over under ALL_TRACKS, and under ONE_TRACK for a MANUAL
     * skip; otherwise nothing moves. With no current track the first one is taken.
     *
     * @return true when there is a track to play now, false at the end of the list or when it is empty
     */
    public boolean advance(AdvanceMode mode) {
        if (items.isEmpty())
            return false;
        if (!isValidIndex(currentIndex)) {
            currentIndex = shuffleMode == ShuffleMode.SHUFFLE ? newShuffleOrder(-1)[0] : 0;
            return true;
        }
        if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK)
            return true;
        final boolean wrap = repeatMode == RepeatMode.ALL_TRACKS
                || (repeatMode == RepeatMode.ONE_TRACK && mode == AdvanceMode.MANUAL);
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            syncShuffleOrder();
            if (shufflePosition + 1 < shuffleOrder.length) {
                currentIndex = shuffleOrder[++shufflePosition];
                return true;
            }
            if (!wrap)
                return false;
            // A new order, which does not start with the track that just played.
            newShuffleOrder(currentIndex);
            if (shuffleOrder.length > 1) {
                int last = shuffleOrder.length - 1;
                shuffleOrder[0] = shuffleOrder[last];
                shuffleOrder[last] = currentIndex;
            }
            shufflePosition = 0;
            currentIndex = shuffleOrder[0];
            return true;
        }
        if (currentIndex + 1 < items.size()) {
            currentIndex++;
            return true;
        }
        if (!wrap)
            return false;
        currentIndex = 0;
        return true;
    }

    /**
     * Moves to the track before the current one (in shuffle order when shuffling). Before the
     * first track the list wraps to the last one unless repeat is OFF.
     *
     * @return true when the current track changed
     */
    public boolean previous() {
        if (items.isEmpty())
            return false;
        if (!isValidIndex(currentIndex)) {
            currentIndex = 0;
            return true;
        }
        final boolean wrap = repeatMode != RepeatMode.OFF;
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            syncShuffleOrder();
            if (shufflePosition > 0) {
                currentIndex = shuffleOrder[--shufflePosition];
                return true;
            }
            if (!wrap || shuffleOrder.length < 2)
                return false;
            shufflePosition = shuffleOrder.length - 1;
            currentIndex = shuffleOrder[shufflePosition];
            return true;
        }
        if (currentIndex > 0) {
            currentIndex--;
            return true;
        }
        if (!wrap || items.size() < 2)
            return false;
        currentIndex = items.size() - 1;
        return true;
    }

    /** Keeps the shuffle order in step with the list and the current track. */
    private void syncShuffleOrder() {
        if (shuffleOrder == null || shuffleOrder.length != items.size()
                || shuffleOrder[shufflePosition] != currentIndex)
            newShuffleOrder(currentIndex);
    }

    /** A random order of all indexes; first, when valid, is put at its start. */
    private int[] newShuffleOrder(int first) {
        ensureInitialized();
        List<Integer> order = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            if (i != first)
                order.add(i);
        }
        Collections.shuffle(order, random);
        if (isValidIndex(first))
            order.add(0, first);
        shuffleOrder = new int[order.size()];
        for (int i = 0; i < shuffleOrder.length; i++)
            shuffleOrder[i] = order.get(i);
        shufflePosition = 0;
        return shuffleOrder;
    }

    /**
     * Builds a playlist from a screen's four string arrays (files, titles, descriptions, track
     * types), together with the playlist's own properties. Screens fill one straight from their
     * resources; a playlist manager fills one from the screen's template playlist and expands it.
     */
    public static class PlaylistExpander {
        private enum Progress { PENDING, RUNNING, DONE, CANCELLED }

        /** The id of the playlist built: the class name of the screen that owns it. */
        public String playlistId;
        public String title;
        public String description;
        public String author;
        public String imageUrl;
        public String baseUrl;
        public String link;
        public String artist;
        public String album;
        public String artwork;
        public String genre;
        /** Asset folder of the playlist built. */
        public String folder;
        public String[] trackTypes;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public LoadMode loadMode = LoadMode.AUTOMATIC;

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        private volatile Progress progress = Progress.PENDING;

        /** An expander for the playlist owned by this screen: the id is the screen's class name. */
        public PlaylistExpander(Context owner) {
            this.playlistId = owner.getClass().getName();
        }

        /** An expander for the playlist with this id whose assets are in folder. */
        public PlaylistExpander(String playlistId, String folder) {
            this.playlistId = playlistId;
            this.folder = folder;
        }

        /** Adds the tracks of the four string-array resources (see expand). */
        public PlaylistExpander addTracks(Context context, int filesArrayId, int titlesArrayId, int descriptionsArrayId, int trackTypesArrayId) {
            Resources resources = context.getResources();
            return expand(resources.getStringArray(filesArrayId), resources.getStringArray(titlesArrayId),
                    resources.getStringArray(descriptionsArrayId), resources.getStringArray(trackTypesArrayId));
        }

        /**
         * Adds one item per file, in order, with the title, description and type at the same
         * index (an entry missing from a shorter array counts as empty). Stops when cancelled.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (!moveTo(Progress.RUNNING))
                return this;
            trackTypes = types;
            for (int i = 0; i < files.length; i++) {
                if (progress == Progress.CANCELLED)
                    return this;
                items.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i),
                        AudioItem.Type.fromString(entry(types, i), files[i])));
            }
            moveTo(Progress.DONE);
            return this;
        }

        private static String entry(String[] array, int index) {
            return array != null && index < array.length && array[index] != null ? array[index] : "";
        }

        /** The playlist built so far, or null when the expansion was cancelled. */
        public Playlist build() {
            if (progress == Progress.CANCELLED)
                return null;
            Playlist playlist = new Playlist(playlistId, items);
            playlist.title = title;
            playlist.description = description;
            playlist.author = author;
            playlist.imageUrl = imageUrl;
            playlist.baseUrl = baseUrl;
            playlist.link = link;
            playlist.artist = artist;
            playlist.album = album;
            playlist.artwork = artwork;
            playlist.genre = genre;
            playlist.folder = folder;
            playlist.trackTypes = trackTypes;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            playlist.loadMode = loadMode;
            return playlist;
        }

        /** Stops a running expansion; one not yet started will not start. */
        public synchronized void cancel() {
            progress = Progress.CANCELLED;
        }

        /** Moves to the next progress unless cancelled; false when cancelled. */
        private synchronized boolean moveTo(Progress next) {
            if (progress == Progress.CANCELLED)
                return false;
            progress = next;
            return true;
        }

        public boolean isCancelled() {
            return progress == Progress.CANCELLED;
        }

        public boolean isRunning() {
            return progress == Progress.RUNNING;
        }

        /** Made, but nothing expanded yet. */
        public boolean isPending() {
            return progress == Progress.PENDING;
        }
    }

    /**
     * Reads and writes a playlist file (JSON) in the app's files folder. A loader made without a
     * playlist loads one; a loader made with a playlist saves it. Another thread may set state to
     * CANCELLED to stop the job.
     */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, LOADING, SAVING, DONE, FAILED, CANCELLED }

        public volatile LoaderState state = LoaderState.PENDING;
        /** When the file loaded was last written (ms since the epoch). */
        public long lastModified;

        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file and parses it. A file that is not a playlist leaves the loader failed;
         * a cancel while reading leaves it cancelled. Either way getPlaylist gives null.
         *
         * @throws FileNotFoundException when there is no such file
         * @throws IOException when the file cannot be read
         */
        public void load(Context context, String filename) throws IOException {
            if (!moveTo(LoaderState.LOADING))
                return;
            File file = new File(context.getFilesDir(), filename);
            if (!file.isFile()) {
                moveTo(LoaderState.FAILED);
                throw new FileNotFoundException(file.getPath());
            }
            lastModified = file.lastModified();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            InputStream in = new FileInputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    if (state == LoaderState.CANCELLED)
                        return;
                    bytes.write(buffer, 0, n);
                }
            } catch (IOException e) {
                moveTo(LoaderState.FAILED);
                throw e;
            } finally {
                in.close();
            }
            try {
                playlist = fromJson(new JSONObject(bytes.toString("UTF-8")));
                moveTo(LoaderState.DONE);
            } catch (JSONException e) {
                moveTo(LoaderState.FAILED);
            }
        }

        /** The playlist loaded, or null when none was. */
        public Playlist getPlaylist(Context context) {
            return state == LoaderState.DONE ? playlist : null;
        }

        /**
         * Writes the playlist to the file, through a temporary file so that a failed or cancelled
         * save leaves the old file whole.
         *
         * @throws IOException when the file cannot be written or the save was cancelled
         */
        public void save(Context context, String filename) throws IOException {
            if (!moveTo(LoaderState.SAVING))
                throw new InterruptedIOException("save cancelled");
            File file = new File(context.getFilesDir(), filename);
            File temp = new File(file.getPath() + ".tmp");
            try {
                byte[] json = toJson(playlist).toString().getBytes("UTF-8");
                OutputStream out = new FileOutputStream(temp);
                try {
                    out.write(json);
                } finally {
                    out.close();
                }
                if (state == LoaderState.CANCELLED)
                    throw new InterruptedIOException("save cancelled");
                if (!temp.renameTo(file))
                    throw new IOException("cannot write " + file.getPath());
                lastModified = file.lastModified();
                moveTo(LoaderState.DONE);
            } catch (JSONException e) {
                moveTo(LoaderState.FAILED);
                throw new IOException(e);
            } catch (IOException e) {
                moveTo(LoaderState.FAILED);
                throw e;
            } finally {
                temp.delete();
            }
        }

        /** Moves to the next state unless cancelled; false when cancelled. */
        private synchronized boolean moveTo(LoaderState next) {
            if (state == LoaderState.CANCELLED)
                return false;
            state = next;
            return true;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isLoading() {
            return state == LoaderState.LOADING;
        }

        public boolean isSaving() {
            return state == LoaderState.SAVING;
        }

        /** Loading or saving. */
        public boolean isRunning() {
            return state == LoaderState.LOADING || state == LoaderState.SAVING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("id", playlist.id);
            json.put("title", playlist.title);
            json.put("description", playlist.description);
            json.put("author", playlist.author);
            json.put("imageUrl", playlist.imageUrl);
            json.put("baseUrl", playlist.baseUrl);
            json.put("link", playlist.link);
            json.put("artist", playlist.artist);
            json.put("album", playlist.album);
            json.put("artwork", playlist.artwork);
            json.put("genre", playlist.genre);
            json.put("folder", playlist.folder);
            if (playlist.trackTypes != null)
                json.put("trackTypes", new JSONArray(Arrays.asList(playlist.trackTypes)));
            json.put("repeatMode", playlist.repeatMode.name());
            json.put("shuffleMode", playlist.shuffleMode.name());
            json.put("loadMode", playlist.loadMode.name());
            json.put("currentIndex", playlist.currentIndex);
            JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items) {
                JSONObject entry = new JSONObject();
                entry.put("uri", item.uri);
                entry.put("title", item.title);
                entry.put("description", item.description);
                entry.put("type", item.type.typeName());
                entry.put("artist", item.artist);
                entry.put("album", item.album);
                entry.put("year", item.year);
                items.put(entry);
            }
            json.put("items", items);
            return json;
        }

        static Playlist fromJson(JSONObject json) throws JSONException {
            JSONArray entries = json.getJSONArray("items");
            List<AudioItem> items = new ArrayList<AudioItem>();
            for (int i = 0; i < entries.length(); i++) {
                JSONObject entry = entries.getJSONObject(i);
                String uri = text(entry, "uri");
                AudioItem item = new AudioItem(uri, text(entry, "title"), text(entry, "description"),
                        AudioItem.Type.fromString(text(entry, "type"), uri));
                item.artist = text(entry, "artist");
                item.album = text(entry, "album");
                item.year = text(entry, "year");
                items.add(item);
            }
            Playlist playlist = new Playlist(text(json, "id"), items);
            playlist.title = text(json, "title");
            playlist.description = text(json, "description");
            playlist.author = text(json, "author");
            playlist.imageUrl = text(json, "imageUrl");
            playlist.baseUrl = text(json, "baseUrl");
            playlist.link = text(json, "link");
            playlist.artist = text(json, "artist");
            playlist.album = text(json, "album");
            playlist.artwork = text(json, "artwork");
            playlist.genre = text(json, "genre");
            playlist.folder = text(json, "folder");
            JSONArray types = json.optJSONArray("trackTypes");
            if (types != null) {
                playlist.trackTypes = new String[types.length()];
                for (int i = 0; i < types.length(); i++)
                    playlist.trackTypes[i] = types.getString(i);
            }
            try {
                playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                playlist.loadMode = LoadMode.valueOf(json.getString("loadMode"));
            } catch (IllegalArgumentException e) {
                throw new JSONException("unknown mode: " + e.getMessage());
            }
            playlist.setCurrentIndex(json.optInt("currentIndex", playlist.currentIndex));
            return playlist;
        }

        private static String text(JSONObject json, String key) throws JSONException {
            return json.isNull(key) ? null : json.getString(key);
        }
    }
}
