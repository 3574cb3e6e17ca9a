/*
 * Checks SetRingtoneService by calling onHandleIntent directly on a created service, twice, with
 * one intent whose extras change between the calls. A LocalBroadcastManager receiver collects
 * every broadcast in order, so heard.get(0) answers the asset call and heard.get(1) the stream
 * call. The asset run must make the default ringtone a copy with the same bytes as the bundled
 * sample_track.mp3. The stream run must broadcast ERROR with the alarm type and leave that
 * ringtone unchanged.
 */
package com.mivorio.dev540689.app539132;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * SetRingtoneService started as the screens start it: an asset becomes the ringtone, a live
 * stream is refused with ERROR.
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    @Test
    public void anAssetBecomesTheRingtoneAndAStreamIsRefused() throws Exception {
        // Called first, before the application is read and the receiver is registered.
        ScreenHarness.newProcess();
        Application context = RuntimeEnvironment.getApplication();
        // Receives each broadcast in arrival order, so the assertions can address the two results
        // by index.
        final List<Intent> heard = new ArrayList<Intent>();
        IntentFilter filter = new IntentFilter(SetRingtoneService.BROADCAST_RINGTONE_SET);
        filter.addAction(SetRingtoneService.BROADCAST_ERROR);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                heard.add(intent);
            }
        }, filter);

        Intent intent = new Intent(context, SetRingtoneService.class);
        // Extra keys use the service class's full name as their prefix. AUDIO_FOLDER is given as
        // an empty string.
        intent.putExtra("com.mivorio.dev540689.app539132.SetRingtoneService.AUDIO_ITEM",
                new AudioItem("sample_track.mp3", "Sample", "", AudioItem.Type.ASSET));
        intent.putExtra("com.mivorio.dev540689.app539132.SetRingtoneService.AUDIO_FOLDER", "");
        intent.putExtra("com.mivorio.dev540689.app539132.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // onHandleIntent runs on the test thread here, so its work is done when it returns.
        // idleMainLooper then delivers the local broadcasts queued on the main looper.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        ShadowLooper.idleMainLooper();

        assertEquals(SetRingtoneService.BROADCAST_RINGTONE_SET, heard.get(0).getAction());
        assertEquals(RingtoneManager.TYPE_RINGTONE, heard.get(0).getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, 0));
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE);
        // Compares the full contents: the asset as read from the assets with what the content
        // resolver returns for the new default ringtone URI.
        assertArrayEquals(read(context.getAssets().open("sample_track.mp3")),
                read(context.getContentResolver().openInputStream(ringtone)));

        intent.putExtra("com.mivorio.dev540689.app539132.SetRingtoneService.AUDIO_ITEM",
                new AudioItem("http://localhost:8089/live", "Live", "", AudioItem.Type.STREAM));
        // Only the item and the type change. The AUDIO_FOLDER extra from the first call stays on
        // the intent.
        intent.putExtra("com.mivorio.dev540689.app539132.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_ALARM);
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        ShadowLooper.idleMainLooper();

        assertEquals(SetRingtoneService.BROADCAST_ERROR, heard.get(1).getAction());
        assertEquals("Unable to save Live as a sound", heard.get(1).getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));
        assertEquals(RingtoneManager.TYPE_ALARM, heard.get(1).getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, 0));
        // The refused alarm request must leave the ringtone set in the first half unchanged.
        assertEquals(ringtone, RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
    }

    /**
     * Reads the stream to its end in 4096-byte chunks, where a read of -1 marks the end. The
     * stream is closed in finally, even when reading fails.
     */
    private static byte[] read(InputStream in) throws Exception {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
