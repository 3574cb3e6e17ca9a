package com.mivorio.dev540689.app539132;

import android.content.res.AssetFileDescriptor;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * Reads the tags of an asset file, given as the AssetFileDescriptor that AssetManager.openFd
 * returned: the ID3v2 tag at its start and the ID3v1 tag in its last 128 bytes. The task closes
 * the descriptor.
 */
public class AssetInfoTask extends TrackInfoTask<TrackInfo> {

    private final TrackInfoListener listener;

    public AssetInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(Object... files) {
        AssetFileDescriptor file = first(files, AssetFileDescriptor.class);
        if (file == null) {
            return null;
        }
        try {
            FileChannel channel = new FileInputStream(file.getFileDescriptor()).getChannel();
            long start = file.getStartOffset();
            long length = file.getLength();
            if (length < 0) {
                length = channel.size() - start;
            }
            byte[] header = readAt(channel, start, (int) Math.min(length, TrackInfo.ID3V2_HEADER_SIZE));
            TrackInfo v2 = null;
            int size = TrackInfo.id3v2Size(header);
            if (size > 0) {
                byte[] tag = readAt(channel, start, (int) Math.min(Math.min(size, MAX_TAG_SIZE), length));
                v2 = TrackInfo.parseId3v2(tag, tag.length);
            }
            if (v2 != null && v2.isComplete() || length < TrackInfo.ID3V1_SIZE) {
                return v2;
            }
            byte[] tail = readAt(channel, start + length - TrackInfo.ID3V1_SIZE, TrackInfo.ID3V1_SIZE);
            return TrackInfo.merge(v2, TrackInfo.parseId3v1(tail, 0));
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                file.close();
            } catch (IOException e) {
                // nothing left to do with it
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        if (listener != null) {
            listener.onTrackInfo(info);
        }
    }

    /** Reads count bytes at position; fewer only at the end of the file. */
    private static byte[] readAt(FileChannel channel, long position, int count) throws IOException {
        ByteBuffer buffer = ByteBuffer.allocate(Math.max(count, 0));
        while (buffer.hasRemaining()) {
            int n = channel.read(buffer, position + buffer.position());
            if (n < 0) {
                break;
            }
        }
        byte[] bytes = new byte[buffer.position()];
        buffer.flip();
        buffer.get(bytes);
        return bytes;
    }
}
