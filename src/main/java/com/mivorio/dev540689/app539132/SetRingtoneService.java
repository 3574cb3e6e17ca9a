package com.mivorio.dev540689.app539132;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a playlist item the device's ringtone, notification sound or alarm sound: the item's file
 * (an asset under the playlist folder, or a remote file) is copied to the shared folder for that
 * kind of sound, entered in the media store and set as the default. The result goes out as a local
 * broadcast, RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "com.mivorio.dev540689.app539132.SetRingtoneService.";

    /** int: RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM. */
    public static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    /** AudioItem: the item to use; not a live stream. */
    public static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    /** String: the playlist's asset folder. */
    public static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";

    /** Sent with EXTRA_RINGTONE_TYPE once the sound is the default. */
    public static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    /** Sent with EXTRA_RINGTONE_TYPE and AudioService.EXTRA_ERROR_MESSAGE. */
    public static final String BROADCAST_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        String name = item != null && item.title != null && item.title.length() > 0 ? item.title : "";
        try {
            if (item == null || item.type.isLiveStream() || item.uri == null || item.uri.length() == 0) {
                throw new IOException("not a file");
            }
            Uri sound = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                    ? saveToMediaStore(item, folder, type)
                    : saveToFolder(item, folder, type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
            Intent done = new Intent(BROADCAST_RINGTONE_SET);
            done.putExtra(EXTRA_RINGTONE_TYPE, type);
            LocalBroadcastManager.getInstance(this).sendBroadcast(done);
        } catch (IOException | RuntimeException e) {
            Intent error = new Intent(BROADCAST_ERROR);
            error.putExtra(EXTRA_RINGTONE_TYPE, type);
            error.putExtra(AudioService.EXTRA_ERROR_MESSAGE, getString(R.string.ringtone_error_unable_to_save, name));
            LocalBroadcastManager.getInstance(this).sendBroadcast(error);
        }
    }

    /**
     * Android 10 on: the media store makes the entry in the shared folder for the type (e.g.
     * Ringtones/), and the sound is written through it.
     */
    private Uri saveToMediaStore(AudioItem item, String folder, int type) throws IOException {
        String name = fileName(item);
        String relativePath = directoryFor(type) + "/";
        ContentResolver resolver = getContentResolver();
        Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        deleteEntries(table, MediaStore.MediaColumns.DISPLAY_NAME + "=? AND " + MediaStore.MediaColumns.RELATIVE_PATH + "=?",
                new String[] { name, relativePath });
        ContentValues values = describe(item, name, type);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
        Uri entry = resolver.insert(table, values);
        if (entry == null) {
            throw new IOException("no media store entry for " + name);
        }
        try {
            OutputStream out = resolver.openOutputStream(entry);
            if (out == null) {
                throw new IOException("cannot write " + entry);
            }
            InputStream in;
            try {
                in = open(item, folder);
            } catch (IOException | RuntimeException e) {
                out.close();
                throw e;
            }
            copy(in, out);
        } catch (IOException | RuntimeException e) {
            resolver.delete(entry, null, null);
            throw e;
        }
        return entry;
    }

    /**
     * Before Android 10: the sound is copied into the shared folder for the type and entered in
     * the media store by its path. Without a media store entry the file's own uri is used.
     */
    private Uri saveToFolder(AudioItem item, String folder, int type) throws IOException {
        File directory = Environment.getExternalStoragePublicDirectory(directoryFor(type));
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("no folder " + directory);
        }
        File target = new File(directory, fileName(item));
        String path = target.getAbsolutePath();
        Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
        InputStream in = open(item, folder);
        OutputStream out;
        try {
            deleteEntries(table, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
            out = new FileOutputStream(target);
        } catch (IOException | RuntimeException e) {
            in.close();
            throw e;
        }
        copy(in, out);
        ContentValues values = describe(item, target.getName(), type);
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.SIZE, target.length());
        Uri entry = getContentResolver().insert(table, values);
        return entry != null ? entry : Uri.fromFile(target);
    }

    /** Removes earlier entries for the same sound, so that it is listed once. */
    private void deleteEntries(Uri table, String selection, String[] selectionArgs) {
        ContentResolver resolver = getContentResolver();
        Cursor old = resolver.query(table, new String[] { BaseColumns._ID }, selection, selectionArgs, null);
        if (old != null) {
            try {
                while (old.moveToNext()) {
                    resolver.delete(ContentUris.withAppendedId(table, old.getLong(0)), null, null);
                }
            } finally {
                old.close();
            }
        }
    }

    private static ContentValues describe(AudioItem item, String fileName, int type) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : fileName);
        values.put(MediaStore.MediaColumns.MIME_TYPE,
                fileName.toLowerCase(java.util.Locale.US).endsWith(".ogg") ? "audio/ogg" : "audio/mpeg");
        if (item.artist != null) {
            values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
        }
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        return values;
    }

    /** The item's sound: an asset under the playlist folder, or a remote file. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        }
        return new URL(item.uri).openStream();
    }

    /** Copies in to out and closes both. */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            try {
                in.close();
            } finally {
                out.close();
            }
        }
    }

    private static String directoryFor(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }

    /** The last part of the item's path, e.g. "song.mp3" of "http://host/music/song.mp3?x=1". */
    private static String fileName(AudioItem item) {
        String path = Uri.parse(item.uri).getLastPathSegment();
        if (path == null || path.length() == 0) {
            path = item.title != null && item.title.length() > 0 ? item.title + ".mp3" : "sound.mp3";
        }
        return path.replaceAll("[\\\\/:*?\"<>|]", "_");
    }
}
