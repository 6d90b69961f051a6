/*
 * Runs as a queued background service that downloads one URL per request to a file and reports
 * each stage (downloading, progress, downloaded, cancelled, error) as local broadcasts. Each
 * broadcast carries the caller's extras. onHandleIntent reads the request extras on the worker
 * thread and hands them to downloadFile. downloadFile resolves the target file, holds a Wi-Fi
 * lock, opens the connection and streams the body while a ProgressReporter broadcasts progress.
 * onStartCommand runs on the main thread and catches cancel requests. It flips the volatile
 * cancelled flags that the worker reads through the reporter and after the download returns.
 */
package com.mivorio.dev137436.app236640;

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
     * Assigned in onCreate; every broadcast method depends on it being set.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * The URI and timestamp of the request being handled, written by the worker thread and read by
     * onStartCommand to decide whether a cancel request matches.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    private volatile boolean cancelled;
    /**
     * Replaced for each download, so a cancel only marks the reporter of the download in progress.
     */
    volatile ProgressReporter progressReporter;

    final class ProgressReporter implements HttpHelper.ProgressCallback {

        private long totalBytes;
        private String fromUri;
        /**
         * Set from the main thread by a cancel or onDestroy and read on the worker thread during
         * the download.
         */
        volatile boolean cancelled;

        private Intent sourceIntent;

        ProgressReporter(String fromUri, Intent sourceIntent) {
            this.fromUri = fromUri;
            this.sourceIntent = sourceIntent;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean reportProgress(long bytesDownloaded) {
            // Once cancelled, no further progress broadcasts go out, and returning true tells the
            // download code to stop.
            if (!this.cancelled) {
                broadcastProgress(fromUri, bytesDownloaded, totalBytes, sourceIntent);
            }
            return this.cancelled;
        }

        // 5% of the total size, but never less than 2 MB.
        @Override
        public final int getChunkSize() {
            // With a total of 100 MB (104857600 bytes), 5% gives 5242880, so chunks are 5 MB. With
            // 10 MB, 5% gives 524288, so the 2 MB floor (2097152) applies. An unknown total of 0
            // also gives 2 MB.
            return Math.max((int)(0.05 * totalBytes), 2097152);
        }
    }

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * The caller's extras are copied first, so the keys set after them replace any caller values
     * of the same name.
     */
    private void broadcastProgress(String fromUri, long bytesDownloaded, long totalBytes, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app236640.FileDownloader.broadcast.PROGRESS");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) {
            intent.putExtras(sourceIntent.getExtras());
        }
        intent.putExtra("com.mivorio.dev137436.app236640.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev137436.app236640.extra.PROGRESS_BYTES", bytesDownloaded);
        intent.putExtra("com.mivorio.dev137436.app236640.extra.TOTAL_BYTES", totalBytes);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastCancelled(String fromUri, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app236640.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) {
            intent.putExtras(sourceIntent);
        }
        intent.putExtra("com.mivorio.dev137436.app236640.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app236640.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) {
            intent.putExtras(sourceIntent);
        }
        intent.putExtra("com.mivorio.dev137436.app236640.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev137436.app236640.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String fromUri, String toPath, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app236640.FileDownloader.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) {
            intent.putExtras(sourceIntent.getExtras());
        }
        intent.putExtra("com.mivorio.dev137436.app236640.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev137436.app236640.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloaded(String fromUri, String toPath, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app236640.FileDownloader.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) {
            intent.putExtras(sourceIntent.getExtras());
        }
        intent.putExtra("com.mivorio.dev137436.app236640.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev137436.app236640.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns the downloaded file, or the existing file untouched when overwrite is false. Returns
     * null when spec or filePath is null, or after an IOException that has been broadcast as an
     * error. It throws IllegalArgumentException when a directory is given and no file name can be
     * guessed.
     */
    private File downloadFile(String spec, String filePath, String acceptHeader,
                              Collection<String> unacceptableMimeTypes, boolean overwrite,
                              Intent sourceIntent) {
        if (spec == null || filePath == null) {
            return null;
        }
        File file = new File(filePath);
        // A directory target takes a name guessed from the URL, so a URL ending in report.pdf
        // saves to that directory as report.pdf.
        if (file.isDirectory()) {
            String filename = URLUtil.guessFileName(spec, null, null);
            if (filename == null) {
                throw new IllegalArgumentException(
                        this.getString(R.string.unable_to_determine_filename));
            }
            file = new File(file, filename);
        }
        if (!overwrite) {
            if (file.exists()) {
                return file;
            }
        }
        // The lock keeps Wi-Fi awake for the length of the transfer.
        WifiManager.WifiLock wifiLock =
                ((WifiManager) this.getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                        .createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
        try {
            if (wifiLock != null) {
                // Without reference counting, the one release in the finally block frees the lock
                // however many times it was acquired.
                wifiLock.setReferenceCounted(false);
                try {
                    // A failed acquire is only logged, and the download goes ahead without the
                    // lock.
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }
            this.broadcastDownloading(spec, file.getAbsolutePath(), sourceIntent);
            // The reporter gets its own copy of the request intent to fill progress broadcasts
            // from.
            this.progressReporter = new ProgressReporter(spec, new Intent(sourceIntent));
            if (spec == null) {
                throw new IllegalArgumentException("spec cannot be null");
            }
            HttpURLConnection connection = HttpHelper.openConnection(
                    spec, acceptHeader, null,
                    30000, 60000);
            if (connection != null) {
                if (unacceptableMimeTypes != null) {
                    // The content type is checked before any body is read. A rejection becomes a
                    // FileNotFoundException, which the IOException handler below turns into an
                    // error broadcast and a null result.
                    if (HttpHelper.isUnacceptableContentType(connection, unacceptableMimeTypes)) {
                        connection.disconnect();
                        throw new FileNotFoundException("Unacceptable content-type.");
                    }
                }
                HttpHelper.downloadToFile(connection, file, this.progressReporter);
            }
            return file;
        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(spec, e.getMessage(), sourceIntent);
        } finally {
            // Runs on every exit path, so the lock is never left held after a download, a failure
            // or a throw.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any intent is handled, because the worker thread broadcasts through it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A download still running sees the reporter flag at its next progress report and stops.
        this.cancelled = true;
        if (this.progressReporter != null) {
            this.progressReporter.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel request was handled in onStartCommand and is no download.
        if ("com.mivorio.dev137436.app236640.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        // Stored in fields so that onStartCommand can match a later cancel request against this
        // download.
        fromUri = intent.getStringExtra("com.mivorio.dev137436.app236640.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.mivorio.dev137436.app236640.extra.TIMESTAMP", 0);

        final String toPath = intent.getStringExtra("com.mivorio.dev137436.app236640.extra.TO_PATH");
        final String acceptHeader = intent.getStringExtra("com.mivorio.dev137436.app236640.extra.ACCEPT_HEADER");
        final ArrayList<String> unacceptableTypes =
                intent.getStringArrayListExtra("com.mivorio.dev137436.app236640.extra.UNACCEPTABLE_MIME_TYPES");
        // A request without the overwrite extra replaces an existing file.
        final boolean overwrite = intent.getBooleanExtra("com.mivorio.dev137436.app236640.extra.OVERWRITE", true);
        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, this.getString(R.string.error_invalid_parameters), intent);
            return;
        }
        File result = downloadFile(fromUri, toPath, acceptHeader, unacceptableTypes, overwrite,
                intent);
        // The cancel flag is checked before the result, so a download cancelled midway broadcasts
        // cancelled even when a file came back.
        if (cancelled) {
            this.broadcastCancelled(fromUri, intent);
        } else if (result != null) {
            this.broadcastDownloaded(fromUri, result.getAbsolutePath(), intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null) {
                if (action.equals("com.mivorio.dev137436.app236640.FileDownloader.action.CANCEL")) {
                    final String fromUri = intent.getStringExtra("com.mivorio.dev137436.app236640.extra.FROM_URI");
                    final long timeStamp =
                            intent.getLongExtra("com.mivorio.dev137436.app236640.extra.TIMESTAMP", 0);
                    // A cancel applies unless it is older than the running request. With a running
                    // timestamp of 1000, a cancel stamped 900 is ignored and one stamped 1000 or
                    // later applies. A zero on either side always matches.
                    final boolean cancelCurrentDownload = timeStamp == 0
                            || this.timestamp == 0 || timeStamp >= this.timestamp;
                    // A cancel without a URI stops whatever is running. Otherwise the URI must be
                    // non-empty and equal to the current one.
                    if (fromUri == null
                            || (fromUri.length() > 0 && fromUri.equals(this.
                            fromUri) && cancelCurrentDownload)) {
                        this.cancelled = true;
                        if (this.progressReporter != null) {
                            this.progressReporter.cancelled = true;
                        }
                        // The broadcast names the URI of the running download, not the one in the
                        // cancel request.
                        this.broadcastCancelled(this.fromUri, intent);
                        stopSelf();
                    }
                }
            }
        }
        // Cancel requests still reach the superclass, so they are queued, and onHandleIntent passes
        // over them.
        return super.onStartCommand(intent, flags, startId);
    }
}
