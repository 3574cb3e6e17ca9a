package com.mivorio.dev540689.app539132;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * A running track-info fetch, as a screen keeps it to cancel it: AssetInfoTask and StreamInfoTask
 * read a file's tags, MetadataFetchTask a live stream's status page. Each works in the background
 * and tells its listener on the main thread; a cancelled task tells nobody. The parameter (an
 * AssetFileDescriptor or a url) is taken as an Object, so every way the screens call execute works,
 * also through a field of this type.
 */
public abstract class TrackInfoTask<Result> extends AsyncTask<Object, Void, Result> {

    static final int CONNECT_TIMEOUT_MILLIS = 10000;
    static final int READ_TIMEOUT_MILLIS = 15000;
    /** The most of an ID3v2 tag that is read; its text frames come first. */
    static final int MAX_TAG_SIZE = 512 * 1024;

    /**
     * The first parameter when it is of the type the task reads, else null.
     */
    static <T> T first(Object[] params, Class<T> type) {
        return params != null && params.length > 0 && type.isInstance(params[0]) ? type.cast(params[0]) : null;
    }

    /**
     * Opens an HTTP GET of url (redirects followed) with the given header name/value pairs.
     */
    static HttpURLConnection openGet(String url, String... headers) throws IOException {
        URLConnection connection = new URL(url).openConnection();
        if (!(connection instanceof HttpURLConnection)) {
            throw new IOException("Not an HTTP url: " + url);
        }
        HttpURLConnection http = (HttpURLConnection) connection;
        http.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
        http.setReadTimeout(READ_TIMEOUT_MILLIS);
        http.setInstanceFollowRedirects(true);
        http.setUseCaches(false);
        for (int i = 0; i + 1 < headers.length; i += 2) {
            http.setRequestProperty(headers[i], headers[i + 1]);
        }
        return http;
    }

    /**
     * Reads count bytes into buffer from offset; fewer only where the stream ends. Returns how many
     * were read.
     */
    static int readFully(InputStream in, byte[] buffer, int offset, int count) throws IOException {
        int total = 0;
        while (total < count) {
            int n = in.read(buffer, offset + total, count - total);
            if (n < 0) {
                break;
            }
            total += n;
        }
        return total;
    }
}
