package com.mivorio.dev540689.app539132;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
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

    /** Sent with EXTRA_RINGTONE_TYPE and the sound's uri as data. */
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
            File target = copyToSounds(item, folder, type);
            Uri sound = register(target, item, type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
            Intent done = new Intent(BROADCAST_RINGTONE_SET, sound);
            done.putExtra(EXTRA_RINGTONE_TYPE, type);
            LocalBroadcastManager.getInstance(this).sendBroadcast(done);
        } catch (IOException | RuntimeException e) {
            Intent error = new Intent(BROADCAST_ERROR);
            error.putExtra(EXTRA_RINGTONE_TYPE, type);
            error.putExtra(AudioService.EXTRA_ERROR_MESSAGE, getString(R.string.ringtone_error_unable_to_save, name));
            LocalBroadcastManager.getInstance(this).sendBroadcast(error);
        }
    }

    private File copyToSounds(AudioItem item, String folder, int type) throws IOException {
        File directory = Environment.getExternalStoragePublicDirectory(directoryFor(type));
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("no folder " + directory);
        }
        File target = new File(directory, fileName(item));
        InputStream in = item.isAsset()
                ? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri)
                : new URL(item.uri).openStream();
        try {
            OutputStream out = new FileOutputStream(target);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
        return target;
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

    /**
     * Enters the file in the media store (replacing an entry for the same file) as a sound of
     * the given type. Without a media store entry the file's own uri is used.
     */
    private Uri register(File file, AudioItem item, int type) {
        String path = file.getAbsolutePath();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : file.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, path.toLowerCase(java.util.Locale.US).endsWith(".ogg") ? "audio/ogg" : "audio/mpeg");
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        if (item.artist != null) {
            values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
        }
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
        ContentResolver resolver = getContentResolver();
        resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
        Uri entry = resolver.insert(table, values);
        return entry != null ? entry : Uri.fromFile(file);
    }
}
