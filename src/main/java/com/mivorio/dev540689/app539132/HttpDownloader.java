package com.mivorio.dev540689.app539132;

import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;

/**
 * HTTP transfer into a file: the body goes to a temporary file under the target's folder and is
 * moved to the target only when it arrived whole and was not cancelled.
 */
public final class HttpDownloader {

    /**
     * Hears how a transfer goes and can stop it.
     */
    public interface TransferListener {
        /**
         * Bytes between two progress reports.
         */
        int getChunkSize();

        /**
         * The announced length of the body, 0 when the server names none.
         */
        void setTotalBytes(long bytes);

        /**
         * Returns true to cancel the transfer.
         */
        boolean reportProgress(long progressBytes);
    }

    private HttpDownloader() {
    }

    /**
     * Connects and checks the answer. An HTTP error status throws FileNotFoundException naming
     * the status; a URL that is not http(s) throws MalformedURLException.
     */
    static HttpURLConnection openConnection(String url, String acceptHeader, Map<String, String> headers,
                                            int connectTimeout, int readTimeout) throws IOException {
        URLConnection urlConnection = new URL(url).openConnection();
        if (!(urlConnection instanceof HttpURLConnection)) {
            throw new MalformedURLException("Not an HTTP URL: " + url);
        }
        HttpURLConnection connection = (HttpURLConnection) urlConnection;
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        connection.setInstanceFollowRedirects(true);
        if (acceptHeader != null && acceptHeader.length() > 0) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        int status = connection.getResponseCode();
        if (status >= 400) {
            connection.disconnect();
            throw new FileNotFoundException("HTTP " + status + " for " + url);
        }
        return connection;
    }

    /**
     * True when the answer's content type (parameters ignored) is one of the types; a type
     * "audio/*" matches every audio subtype.
     */
    static boolean matchesContentType(HttpURLConnection connection, Collection<String> types) {
        String contentType = connection.getContentType();
        if (contentType == null) {
            return false;
        }
        String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
        for (String type : types) {
            String wanted = type.trim().toLowerCase(Locale.US);
            if (wanted.endsWith("/*") ? mimeType.startsWith(wanted.substring(0, wanted.length() - 1))
                    : mimeType.equals(wanted)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Where a download to the target is written until it completes.
     */
    static File getTempFile(File target) {
        return new File(new File(target.getParentFile(), ".partial"), target.getName() + ".part");
    }

    /**
     * Streams the body into the temporary file, reporting progress every chunk and once at the
     * end, then moves it to toFile. A cancel or a short body leaves neither file behind; a short
     * body throws EOFException.
     */
    static void downloadToFile(HttpURLConnection connection, File toFile, TransferListener listener)
            throws IOException {
        File temp = getTempFile(toFile);
        temp.getParentFile().mkdirs();
        long total = -1;
        String length = connection.getHeaderField("Content-Length");
        if (length != null) {
            try {
                total = Long.parseLong(length.trim());
            } catch (NumberFormatException e) {
                total = -1;
            }
        }
        listener.setTotalBytes(Math.max(total, 0));
        int chunkSize = Math.max(listener.getChunkSize(), 1);
        boolean moved = false;
        InputStream in = null;
        OutputStream out = null;
        try {
            in = connection.getInputStream();
            out = new FileOutputStream(temp);
            byte[] buffer = new byte[16 * 1024];
            long bytes = 0;
            long nextReport = chunkSize;
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
                bytes += count;
                if (bytes >= nextReport) {
                    if (listener.reportProgress(bytes)) {
                        return;
                    }
                    nextReport = bytes + chunkSize;
                }
            }
            out.close();
            out = null;
            if (total >= 0 && bytes < total) {
                throw new EOFException("Download ended after " + bytes + " of " + total + " bytes");
            }
            if (listener.reportProgress(bytes)) {
                return;
            }
            if (toFile.exists() && !toFile.delete()) {
                throw new IOException("Unable to replace " + toFile);
            }
            if (!temp.renameTo(toFile)) {
                throw new IOException("Unable to move the download to " + toFile);
            }
            moved = true;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // the temporary file is deleted below either way
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // nothing more to read
                }
            }
            connection.disconnect();
            if (!moved) {
                temp.delete();
            }
        }
    }
}
