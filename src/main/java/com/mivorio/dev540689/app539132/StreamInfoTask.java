package com.mivorio.dev540689.app539132;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * Reads the tags of a remote file by HTTP GET of its url: the ID3v2 tag from the head of the body,
 * and, when that leaves a field empty, the ID3v1 tag from the last 128 bytes: read with the rest of
 * a small file, or asked for by a Range request.
 */
public class StreamInfoTask extends TrackInfoTask<TrackInfo> {

    /** A body up to this size is read whole for its ID3v1 tag. */
    static final int WHOLE_FILE_LIMIT = 256 * 1024;

    private final TrackInfoListener listener;

    public StreamInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(Object... urls) {
        String url = first(urls, String.class);
        if (url == null) {
            return null;
        }
        TrackInfo v2 = null;
        try {
            HttpURLConnection connection = openGet(url);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return null;
                }
                long length = connection.getContentLengthLong();
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] header = new byte[TrackInfo.ID3V2_HEADER_SIZE];
                int n = readFully(in, header, 0, header.length);
                body.write(header, 0, n);
                int size = n == header.length ? TrackInfo.id3v2Size(header) : -1;
                if (size > 0) {
                    byte[] tag = new byte[Math.min(size, MAX_TAG_SIZE)];
                    System.arraycopy(header, 0, tag, 0, header.length);
                    int got = readFully(in, tag, header.length, tag.length - header.length);
                    body.write(tag, header.length, got);
                    v2 = TrackInfo.parseId3v2(tag, header.length + got);
                }
                if (v2 != null && v2.isComplete() || isCancelled()) {
                    return v2;
                }
                if (length < 0 || length <= WHOLE_FILE_LIMIT) {
                    byte[] buffer = new byte[8192];
                    int read;
                    while (body.size() <= WHOLE_FILE_LIMIT && (read = in.read(buffer)) >= 0) {
                        body.write(buffer, 0, read);
                    }
                    if (body.size() <= WHOLE_FILE_LIMIT) {
                        byte[] whole = body.toByteArray();
                        return TrackInfo.merge(v2, TrackInfo.parseId3v1(whole, whole.length - TrackInfo.ID3V1_SIZE));
                    }
                }
            } finally {
                connection.disconnect();
            }
            return TrackInfo.merge(v2, readId3v1ByRange(url));
        } catch (IOException e) {
            e.printStackTrace();
            return v2;
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        if (listener != null) {
            listener.onTrackInfo(info);
        }
    }

    /**
     * The ID3v1 tag of a large file: its last 128 bytes by a suffix Range request. Null when the
     * server does not answer the range with 206 or the bytes are no tag.
     */
    private static TrackInfo readId3v1ByRange(String url) throws IOException {
        HttpURLConnection connection = openGet(url, "Range", "bytes=-" + TrackInfo.ID3V1_SIZE);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
                return null;
            }
            byte[] tail = new byte[TrackInfo.ID3V1_SIZE];
            if (readFully(connection.getInputStream(), tail, 0, tail.length) < tail.length) {
                return null;
            }
            return TrackInfo.parseId3v1(tail, 0);
        } finally {
            connection.disconnect();
        }
    }
}
