package com.mivorio.dev540689.app539132;

import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The audio cache's index: for each source URI, the name of its copy in the cache folder, its
 * size, its state and whether the copy is complete. It holds at most capacity entries; adding one
 * more drops the least recently used entry and deletes its cached file, reported through
 * mapCallback. Every change to an entry is reported to statusListener. All methods may be called
 * from any thread.
 */
public class AudioCacheMap {

    public interface MapCallback {
        void onFileDeleted(String sourcePath, String targetPath, boolean success);
    }

    /**
     * A map with no folder that holds nothing and ignores every change.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null, "");

    /**
     * Marks a file written by writeTo; the number after "ACM" is the format version.
     */
    private static final int MAGIC = 0x41434d31;

    MapCallback mapCallback;
    StatusListener statusListener;
    private final int capacity;
    private final String name;
    private final LinkedHashMap<String, CacheItem> items;

    /**
     * A map over the app's cache folder on shared storage.
     */
    public AudioCacheMap(int capacity, MapCallback callback) {
        this(capacity, callback, getCacheFolder().getPath());
    }

    private AudioCacheMap(int capacity, MapCallback callback, String name) {
        this.capacity = capacity;
        this.mapCallback = callback;
        this.name = name;
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= AudioCacheMap.this.capacity) {
                    return false;
                }
                evicted(eldest.getKey(), eldest.getValue());
                return true;
            }
        };
    }

    static File getCacheFolder() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.mivorio.dev540689.app539132/cache/audio");
    }

    /**
     * The cache folder's path, where every entry's file lives; "" for EMPTY.
     */
    public String getName() {
        return name;
    }

    public synchronized boolean hasItem(String sourcePath) {
        return items.containsKey(sourcePath);
    }

    /**
     * A copy of the entry, or an empty item when the URI has none.
     */
    public synchronized CacheItem getItem(String sourcePath) {
        CacheItem item = items.get(sourcePath);
        return item != null ? item.copy() : CacheItem.empty();
    }

    public synchronized boolean isCached(String sourcePath) {
        CacheItem item = items.get(sourcePath);
        return item != null && item.cached;
    }

    public synchronized CacheItem.CacheState getStatus(String sourcePath) {
        CacheItem item = items.get(sourcePath);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    /**
     * The full path of the URI's copy in the cache folder. A name without '/' that is no key
     * (an item's fileName) resolves to that file in the folder; an unknown URI to where it would
     * be stored.
     */
    public synchronized String getPath(String sourcePath) {
        if (sourcePath == null || sourcePath.length() == 0 || name.length() == 0) {
            return "";
        }
        CacheItem item = items.get(sourcePath);
        if (item != null && item.fileName.length() > 0) {
            return new File(name, item.fileName).getPath();
        }
        if (sourcePath.indexOf('/') < 0) {
            return new File(name, sourcePath).getPath();
        }
        return new File(name, fileNameFor(sourcePath)).getPath();
    }

    public synchronized String getTempPath(String sourcePath) {
        CacheItem item = items.get(sourcePath);
        return item != null ? item.tempPath : "";
    }

    /**
     * Where HttpDownloader writes the URI's file while it downloads.
     */
    public String createTempPath(String sourcePath) {
        String path = getPath(sourcePath);
        return path.length() > 0 ? HttpDownloader.getTempFile(new File(path)).getPath() : "";
    }

    public synchronized void setTempPath(String sourcePath, String tempPath) {
        CacheItem item = obtain(sourcePath);
        if (item != null) {
            item.tempPath = tempPath != null ? tempPath : "";
        }
    }

    public void setFlag(String sourcePath, boolean isCached) {
        update(sourcePath, isCached, null, null);
    }

    public void setSize(String sourcePath, int sizeInMB) {
        update(sourcePath, null, sizeInMB, null);
    }

    public void setStatus(String sourcePath, CacheItem.CacheState status) {
        update(sourcePath, null, null, status);
    }

    public void setSizeAndStatus(String sourcePath, int sizeInMB, CacheItem.CacheState status) {
        update(sourcePath, null, sizeInMB, status);
    }

    /**
     * Names the URI's file in the cache folder (the updater records a download made for this map
     * while another was current).
     */
    void setFileName(String sourcePath, String fileName) {
        synchronized (this) {
            CacheItem item = obtain(sourcePath);
            if (item == null || fileName == null || fileName.length() == 0 || fileName.equals(item.fileName)) {
                return;
            }
            item.fileName = fileName;
        }
        notifyChanged(sourcePath);
    }

    /**
     * Takes in every entry of the other map; where both hold a URI, the other map's entry wins.
     */
    public void mergeFrom(AudioCacheMap other) {
        if (other == null || other == this) {
            return;
        }
        List<Map.Entry<String, CacheItem>> entries = other.snapshot();
        synchronized (this) {
            if (capacity <= 0) {
                return;
            }
            for (Map.Entry<String, CacheItem> entry : entries) {
                items.put(entry.getKey(), entry.getValue());
            }
        }
        for (Map.Entry<String, CacheItem> entry : entries) {
            notifyChanged(entry.getKey());
        }
    }

    /**
     * Writes every entry to a temporary file beside the target, then moves it over the target,
     * so a failed write leaves the previous file intact.
     */
    void writeTo(File file) throws IOException {
        List<Map.Entry<String, CacheItem>> entries = snapshot();
        File temp = new File(file.getPath() + ".tmp");
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temp)));
        try {
            out.writeInt(MAGIC);
            out.writeInt(entries.size());
            for (Map.Entry<String, CacheItem> entry : entries) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.fileName);
                out.writeUTF(item.state.name());
                out.writeBoolean(item.cached);
                out.writeInt(item.size);
            }
        } finally {
            out.close();
        }
        if (!temp.renameTo(file)) {
            temp.delete();
            throw new IOException("Unable to write " + file);
        }
    }

    /**
     * Reads a file written by writeTo. No download outlives the process that saved the map, so an
     * entry saved while DOWNLOADING comes back QUEUED.
     */
    static AudioCacheMap readFrom(File file, int capacity) throws IOException {
        AudioCacheMap map = new AudioCacheMap(capacity, null);
        DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
        try {
            if (in.readInt() != MAGIC) {
                throw new IOException("Not an audio cache file: " + file);
            }
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                String key = in.readUTF();
                CacheItem item = new CacheItem();
                item.fileName = in.readUTF();
                String state = in.readUTF();
                item.cached = in.readBoolean();
                item.size = in.readInt();
                try {
                    item.state = CacheItem.CacheState.valueOf(state);
                } catch (IllegalArgumentException e) {
                    item.state = CacheItem.CacheState.NONE;
                }
                if (item.state == CacheItem.CacheState.DOWNLOADING) {
                    item.state = CacheItem.CacheState.QUEUED;
                }
                map.items.put(key, item);
            }
        } finally {
            in.close();
        }
        return map;
    }

    private synchronized List<Map.Entry<String, CacheItem>> snapshot() {
        List<Map.Entry<String, CacheItem>> entries = new ArrayList<>(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            entries.add(new AbstractMap.SimpleEntry<>(entry.getKey(), entry.getValue().copy()));
        }
        return entries;
    }

    private void update(String sourcePath, Boolean cached, Integer size, CacheItem.CacheState state) {
        synchronized (this) {
            boolean changed = !items.containsKey(sourcePath);
            CacheItem item = obtain(sourcePath);
            if (item == null) {
                return;
            }
            if (cached != null && item.cached != cached) {
                item.cached = cached;
                changed = true;
            }
            if (size != null && item.size != size) {
                item.size = size;
                changed = true;
            }
            if (state != null && item.state != state) {
                item.state = state;
                changed = true;
            }
            if (!changed) {
                return;
            }
        }
        notifyChanged(sourcePath);
    }

    private void notifyChanged(String sourcePath) {
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(sourcePath, getStatus(sourcePath));
        }
    }

    /**
     * The URI's entry, made on first use with a file name of its own; null for an empty URI or a
     * map that holds nothing.
     */
    private CacheItem obtain(String sourcePath) {
        if (sourcePath == null || sourcePath.length() == 0 || capacity <= 0) {
            return null;
        }
        CacheItem item = items.get(sourcePath);
        if (item == null) {
            item = new CacheItem();
            String fileName = fileNameFor(sourcePath);
            for (CacheItem other : items.values()) {
                if (fileName.equals(other.fileName)) {
                    fileName = Integer.toHexString(sourcePath.hashCode()) + "_" + fileName;
                    break;
                }
            }
            item.fileName = fileName;
            items.put(sourcePath, item);
        }
        return item;
    }

    /**
     * The last path segment of the URI, with characters unsafe in a file name replaced.
     */
    private static String fileNameFor(String sourcePath) {
        String segment = Uri.parse(sourcePath).getLastPathSegment();
        if (segment == null || segment.length() == 0) {
            segment = "audio";
        }
        return segment.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    /**
     * Called with the lock held while an entry is dropped for room; its file is deleted off the
     * main thread.
     */
    private void evicted(final String sourcePath, CacheItem item) {
        if (!item.cached || item.fileName.length() == 0) {
            return;
        }
        final String path = new File(name, item.fileName).getPath();
        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
            @Override
            public void onResult(boolean success) {
                MapCallback callback = mapCallback;
                if (callback != null) {
                    callback.onFileDeleted(sourcePath, path, success);
                }
            }
        }).execute(path);
    }
}
