/*
 * Downloads one URL at a time to a file on a background worker thread and reports each stage
 * through local broadcasts that carry the request intent's extras. onStartCommand runs on the main
 * thread before an intent is queued, so it handles cancel requests at once by setting the
 * cancelled flags on the service and on the current ProgressListener. onHandleIntent then reads
 * the request extras, calls downloadFile, and broadcasts CANCELLED or DOWNLOADED. downloadFile
 * resolves the target path, holds a Wi-Fi lock, broadcasts DOWNLOADING and hands the connection to
 * HttpDownloader with a fresh ProgressListener, which broadcasts PROGRESS and passes the cancel
 * flag back. The fields fromUri, timestamp, cancelled and progressListener are shared between the
 * two threads, hence volatile.
 */
package com.mivorio.dev540689.app539132;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    /**
     * The name is given to the IntentService worker thread, which runs onHandleIntent for each
     * queued intent in turn.
     */
    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast method uses this manager, so nothing can be broadcast before onCreate
        // has run.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Sets both flags so that a transfer still running on the worker thread gets true from its
        // next reportProgress and ends as cancelled.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs before the intent joins the queue, so a cancel takes effect while an earlier
        // download is still in progress.
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                final long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // An empty URI or a different URI never matches, so such a request cancels
                // nothing.
                final boolean sameUri = (fromUri != null && fromUri.length() > 0 &&
                        fromUri.equals(this.fromUri));
                // A zero timestamp on either side skips the age check; otherwise the cancel must
                // be no older than the running download. For example, with a current timestamp of
                // 1000, a cancel stamped 900 is ignored and one stamped 1200 stops it.
                final boolean fileOk = (timestamp == 0 || this.timestamp == 0 ||
                        timestamp >= this.timestamp);
                // A cancel request without a URI cancels whatever is being downloaded.
                if (fromUri == null || (sameUri && fileOk)) {
                    cancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }
                    // Reports the URI of the running download, not the one in the request,
                    // together with the cancel intent's extras.
                    broadcastCancelled(this.fromUri, intent);
                }
            }
        }
        // The cancel intent is still queued, and onHandleIntent skips it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel request was handled in onStartCommand and downloads nothing.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        // A cancel ends only the download it matched; the queued ones after it still run.
        cancelled = false;
        // Written before the transfer starts, so onStartCommand can match later cancel requests
        // against this URI and timestamp.
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String filePath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMIMETypes =
                intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwrite defaults to true; with false, an existing file is returned untouched and still
        // reported as downloaded.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        // Both values are required; a missing one is reported as an error with the request's
        // extras, and nothing is fetched.
        if (fromUri == null || filePath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File downloadedFile = downloadFile(fromUri, filePath, acceptHeader, unacceptableMIMETypes, overwrite, intent);
        // The flag may have been set during the transfer by onStartCommand or onDestroy; this
        // CANCELLED broadcast carries the download intent's extras.
        if (cancelled) {
            broadcastCancelled(fromUri, intent);
            return;
        }

        // A null file means downloadFile has already broadcast the error, so nothing more is sent.
        if (downloadedFile != null) {
            broadcastFileDownloaded(this.fromUri, downloadedFile.getAbsolutePath(), intent);
        }
    }

    /**
     * Returns the target file once the transfer call returns, the existing file when overwrite is
     * off and it exists, or null after an IOException, which is broadcast as an error.
     */
    private File downloadFile(String fromUri, String toPath,
                              String acceptHeader,
                              Collection<String> unacceptableMimeTypes,
                              boolean overwrite,
                              Intent sourceIntent) {
        if (fromUri == null || toPath == null) {
            return null;
        }

        File toFile = new File(toPath);
        // For a directory target, the file name is taken from the URL, so a URL ending in
        // report.pdf is saved as report.pdf inside it; the IllegalArgumentException thrown here is
        // not caught below.
        if (toFile.isDirectory()) {
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename != null) {
                toFile = new File(toFile, filename);
            }
            else {
                throw new IllegalArgumentException(
                        getString(R.string.unable_to_determine_filename));
            }
        }
        if (!overwrite && toFile.exists()) { return toFile; }

        WifiManager wm = (WifiManager) this.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL,
                "Mivorio-FileDownloader");

        try {
            try {
                if (wifiLock != null) {
                    // Not reference-counted, so the single release in the finally block frees the
                    // lock; a failed acquire is logged and the download goes on without the lock.
                    wifiLock.setReferenceCounted(false);
                    try {
                        wifiLock.acquire();
                    } catch (UnsupportedOperationException e) {
                        e.printStackTrace();
                    }
                }

                broadcastFileDownloading(fromUri, toFile.getAbsolutePath(), sourceIntent);

                // A new listener is made per download, with a copy of the request intent. The
                // field lets onStartCommand and onDestroy flag it, while the local variable keeps
                // this transfer on its own listener.
                progressListener =
                        new ProgressListener(fromUri, new Intent(sourceIntent));
                ProgressListener listener = progressListener;
                if (fromUri == null) {
                    throw new IllegalArgumentException("spec cannot be null");
                }
                HttpURLConnection connection =
                        HttpDownloader.openConnection(fromUri, acceptHeader, null, 30000, 60000);
                if (connection != null) {
                    // A match against the unacceptable types closes the connection and throws a
                    // FileNotFoundException, which the IOException handler below turns into an
                    // ERROR broadcast.
                    if (unacceptableMimeTypes != null
                            && HttpDownloader.matchesContentType(connection, unacceptableMimeTypes)) {
                        connection.disconnect();
                        throw new FileNotFoundException("Unacceptable content-type.");
                    }
                    // The listener passed here is the one onStartCommand can flag, so a cancel
                    // reaches the transfer through the return value of reportProgress.
                    HttpDownloader.downloadToFile(connection, toFile, listener);
                }
                return toFile;
            } catch (IOException ioe) {
                ioe.printStackTrace();
                broadcastError(fromUri, ioe.getMessage(), sourceIntent);
            }
        } finally {
            // Runs on success, on an IOException and on any other exception, so the lock is
            // released on every exit from this method.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
        return null;
    }

    /**
     * Reports transfer progress for one download and hands the cancel flag back on each report.
     */
    final class ProgressListener implements HttpDownloader.TransferListener {

        private long totalBytes;
        private String fromUri;
        private Intent sourceIntent;
        /**
         * Volatile because it is set on the main thread and read on the worker thread during the
         * transfer.
         */
        volatile boolean cancelled;

        ProgressListener(String fromUri, Intent sourceIntent) {
            this.fromUri = fromUri;
            this.sourceIntent = sourceIntent;
        }

        @Override
        public final int getChunkSize() {
            // At least 2 MiB, or 5% of the total once that is larger. For 100 MiB this gives 5
            // MiB, for 10 MiB it stays at 2 MiB, and before setTotalBytes the total is 0, so it is
            // 2 MiB.
            return Math.max((int) (totalBytes * 0.05), 2048 * 1024);
        }

        @Override
        public final void setTotalBytes(long bytes) {
            totalBytes = bytes;
        }

        /**
         * Broadcasts the progress unless cancelled; returns whether the download was cancelled.
         */
        @Override
        public final boolean reportProgress(long progressBytes) {
            // Once the flag is set it is never cleared here, so no more PROGRESS broadcasts are
            // sent and every later call returns true.
            if (!cancelled) {
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PROGRESS);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                if (sourceIntent != null) {
                    // The request's extras are copied first, so the URI and byte counts written
                    // after them replace any keys with the same names.
                    intent.putExtras(sourceIntent.getExtras());
                }
                intent.putExtra(EXTRA_FROM_URI, fromUri);
                intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
                intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
                localBroadcastManager.sendBroadcast(intent);
            }
            return cancelled;
        }
    }

    /**
     * Broadcast that a file is being downloaded.
     */
    private void broadcastFileDownloading(String url,
                                          String filePath, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) {
            intent.putExtras(sourceIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, url);
        // The absolute path is sent, so a directory target arrives with the file name derived from
        // the URL.
        intent.putExtra(EXTRA_TO_PATH, filePath);
        localBroadcastManager.sendBroadcast(intent);
    }
    /**
     * Broadcast that a download has been cancelled.
     */
    private void broadcastCancelled(String url, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Extras are copied only when the source intent has some.
        if (sourceIntent != null && sourceIntent.getExtras() != null) {
            intent.putExtras(sourceIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, url);
        localBroadcastManager.sendBroadcast(intent);
    }
    /**
     * Broadcast that a file has been downloaded.
     */
    private void broadcastFileDownloaded(String url, String filePath, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) {
            intent.putExtras(sourceIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, url);
        intent.putExtra(EXTRA_TO_PATH, filePath);
        localBroadcastManager.sendBroadcast(intent);
    }
    /**
     * Broadcast an error.
     */
    private void broadcastError(String url, String message, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) {
            intent.putExtras(sourceIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, url);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Actions of the local broadcasts; every broadcast also adds CATEGORY_DEFAULT, so a receiver's
     * filter must list that category as well as one of these actions.
     */
    private static final String BROADCAST_DOWNLOADING =
            "com.mivorio.dev540689.app539132" + ".FileDownloader.broadcast.DOWNLOADING";
    private static final String BROADCAST_CANCELLED =
            "com.mivorio.dev540689.app539132" + ".FileDownloader.broadcast.CANCELLED";
    private static final String BROADCAST_DOWNLOADED =
            "com.mivorio.dev540689.app539132" + ".FileDownloader.broadcast.DOWNLOADED";
    private static final String BROADCAST_ERROR =
            "com.mivorio.dev540689.app539132" + ".FileDownloader.broadcast.ERROR";
    private static final String BROADCAST_PROGRESS =
            "com.mivorio.dev540689.app539132" + ".FileDownloader.broadcast.PROGRESS";
    private static final String EXTRA_ERROR_MESSAGE =
            "com.mivorio.dev540689.app539132" + ".extra.ERROR_MESSAGE";
    private static final String EXTRA_PROGRESS_BYTES =
            "com.mivorio.dev540689.app539132" + ".extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES =
            "com.mivorio.dev540689.app539132" + ".extra.TOTAL_BYTES";

    /**
     * Action of a cancel request; it is handled in onStartCommand and skipped in onHandleIntent.
     */
    private static final String ACTION_CANCEL =
            "com.mivorio.dev540689.app539132" + ".FileDownloader.action.CANCEL";

    /**
     * Request extras read by onHandleIntent and onStartCommand; the URI and target path are also
     * written into the outgoing broadcasts.
     */
    private static final String EXTRA_FROM_URI =
            "com.mivorio.dev540689.app539132" + ".extra.FROM_URI";
    private static final String EXTRA_TIMESTAMP =
            "com.mivorio.dev540689.app539132" + ".extra.TIMESTAMP";
    private static final String EXTRA_TO_PATH =
            "com.mivorio.dev540689.app539132" + ".extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER =
            "com.mivorio.dev540689.app539132" + ".extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES =
            "com.mivorio.dev540689.app539132" + ".extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_OVERWRITE =
            "com.mivorio.dev540689.app539132" + ".extra.OVERWRITE";
    /**
     * Set in onCreate and used by every broadcast, including those sent from ProgressListener.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * Written by the worker thread at the start of each download and read on the main thread by
     * onStartCommand to match cancel requests.
     */
    private volatile String fromUri;
    private volatile boolean cancelled;
    private volatile long timestamp;
    /**
     * Replaced for each download so that a cancel request reaches the transfer that is running
     * now.
     */
    volatile ProgressListener progressListener;
}
