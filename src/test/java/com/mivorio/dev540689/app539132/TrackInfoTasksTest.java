package com.mivorio.dev540689.app539132;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Each track-info task as a screen runs it: executed with the asset's descriptor or the url, its
 * listener told on the main thread.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {

    /** Tags as the listener got them, and on which thread. */
    static class Tags implements TrackInfoListener {
        final List<TrackInfo> results = new ArrayList<TrackInfo>();
        boolean onMainThread;

        @Override
        public void onTrackInfo(TrackInfo info) {
            onMainThread = Looper.myLooper() == Looper.getMainLooper();
            results.add(info);
        }
    }

    @Test
    public void assetInfoTaskReadsTheTagsOfTheSampleAsset() throws Exception {
        Tags tags = new Tags();
        AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd("sample_track.mp3");
        AssetInfoTask task = new AssetInfoTask(tags);
        task.execute(new AssetFileDescriptor[] {afd});
        finish(task);

        assertEquals(1, tags.results.size());
        assertTrue(tags.onMainThread);
        TrackInfo info = tags.results.get(0);
        assertEquals("Morning Signal", info.title);
        assertEquals("The Test Pattern", info.artist);
        assertEquals("Localhost Sessions", info.album);
        assertEquals("2019", info.year);
    }

    @Test
    public void assetInfoTaskGivesNullForAFileWithoutTags() throws Exception {
        File file = File.createTempFile("untagged", ".mp3");
        file.deleteOnExit();
        FileOutputStream out = new FileOutputStream(file);
        byte[] frame = new byte[417];
        frame[0] = (byte) 0xff;
        frame[1] = (byte) 0xfb;
        frame[2] = (byte) 0x90;
        frame[3] = 0x64;
        for (int i = 0; i < 4; i++) {
            out.write(frame);
        }
        out.close();
        Tags tags = new Tags();
        AssetFileDescriptor afd = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length());
        AssetInfoTask task = new AssetInfoTask(tags);
        task.execute(afd);
        finish(task);

        assertEquals(1, tags.results.size());
        assertNull(tags.results.get(0));
    }

    /** Waits for the background work, then runs the main-thread callback. */
    static void finish(TrackInfoTask<?, ?> task) throws Exception {
        task.get(20, TimeUnit.SECONDS);
        ShadowLooper.idleMainLooper();
    }
}
