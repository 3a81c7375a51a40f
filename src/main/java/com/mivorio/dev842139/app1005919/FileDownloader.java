/*
 * Runs file downloads one request at a time on the IntentService worker thread and reports each
 * stage as a local broadcast. onHandleIntent reads the request extras and calls downloadFile,
 * which picks the target file, holds a Wi-Fi lock and hands the transfer to Downloader.download
 * with a DownloadProgressListener. Cancel requests are handled in onStartCommand on the main
 * thread: it sets the volatile cancelled flag and the listener's flag, and onProgress then returns
 * true. onDestroy sets the same flags. Every broadcast copies the request intent's extras, and all
 * of them need broadcastManager, which is set in onCreate.
 */
package com.mivorio.dev842139.app1005919;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    LocalBroadcastManager broadcastManager;
    /**
     * Written on the main thread by onStartCommand or onDestroy and read on the worker thread once
     * downloadFile returns, so it is volatile.
     */
    private volatile boolean cancelled;
    /**
     * The current request's timestamp and URI, written by onHandleIntent and compared by
     * onStartCommand to decide whether a cancel applies.
     */
    private volatile long timestamp;
    private volatile String fromUri;
    /**
     * Listener of the running download; it is stored in a field so that a cancel can set its flag
     * while the transfer is still in progress.
     */
    DownloadProgressListener listener;

    /**
     * Returns the target file after a download, or the existing file when overwrite is false.
     * Returns null for null arguments or after an IOException, which has already been broadcast as
     * ERROR.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes,
                              boolean overwrite, Intent serviceIntent) {
        if (fromUri != null && toPath != null) {
            File to = new File(toPath);
            // A directory target gets a file name guessed from the URL. If no name can be guessed,
            // this throws before the lock is taken.
            if (to.isDirectory()) {
                String fileName = URLUtil.guessFileName(fromUri, null, null);
                if (fileName == null) {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
                to = new File(to, fileName);
            }
            // An existing file is returned with no DOWNLOADING broadcast, but onHandleIntent still
            // reports it as DOWNLOADED.
            if (!overwrite && to.exists()) {
                return to;
            }
            WifiManager.WifiLock wifiLock = ((WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(
                    WifiManager.WIFI_MODE_FULL,
                    "Mivorio-FileDownloader");
            try {
                if (wifiLock != null) {
                    // Without reference counting, the single release in finally frees the lock
                    // however often it was acquired. A failed acquire is only logged, and the
                    // download goes ahead without the lock.
                    wifiLock.setReferenceCounted(false);
                    try {
                        wifiLock.acquire();
                    } catch (UnsupportedOperationException e) {
                        e.printStackTrace();
                    }
                }
                String toPathCopy = to.getAbsolutePath();
                Intent intent = new Intent();
                intent.setAction("com.mivorio.dev842139.app1005919.FileDownloader.broadcast.DOWNLOADING");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                if (serviceIntent != null) {
                    intent.putExtras(serviceIntent.getExtras());
                }
                // These are set after the extras are copied, so they overwrite any caller values
                // under the same keys.
                intent.putExtra("com.mivorio.dev842139.app1005919.extra.FROM_URI", fromUri);
                intent.putExtra("com.mivorio.dev842139.app1005919.extra.TO_PATH", toPathCopy);
                broadcastManager.sendBroadcast(intent);
                // The listener is assigned before the blocking download starts so that a cancel
                // arriving on the main thread can reach it.
                listener = new DownloadProgressListener(fromUri, new Intent(serviceIntent));
                Downloader.download(fromUri, to, acceptHeader, unacceptableMimeTypes, listener);
                return to;
            } catch (IOException e) {
                e.printStackTrace();
                // Null is returned after the ERROR broadcast, so onHandleIntent sends no
                // DOWNLOADED broadcast for this request.
                broadcastError(fromUri, e.getMessage(), serviceIntent);
            } finally {
                if (wifiLock != null && wifiLock.isHeld()) {
                    wifiLock.release();
                }
            }
        }
        return null;
    }

    private void broadcastCancelled(String fromUri, Intent serviceIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev842139.app1005919.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (serviceIntent != null) {
            intent.putExtras(serviceIntent.getExtras());
        }
        intent.putExtra("com.mivorio.dev842139.app1005919.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent serviceIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev842139.app1005919.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (serviceIntent != null) {
            intent.putExtras(serviceIntent.getExtras());
        }
        intent.putExtra("com.mivorio.dev842139.app1005919.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev842139.app1005919.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast path uses this manager, including the listener's PROGRESS broadcasts.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stopping the service makes an ongoing transfer see cancellation at its next progress
        // callback.
        cancelled = true;
        if (listener != null) listener.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was handled in onStartCommand; queued, it only takes its turn.
        if ("com.mivorio.dev842139.app1005919.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        fromUri = intent.getStringExtra("com.mivorio.dev842139.app1005919.extra.FROM_URI");
        // A timestamp of 0 means unset, and onStartCommand treats it as matching any cancel.
        timestamp = intent.getLongExtra("com.mivorio.dev842139.app1005919.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.mivorio.dev842139.app1005919.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.mivorio.dev842139.app1005919.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev842139.app1005919.extra.UNACCEPTABLE_MIME_TYPES");
        boolean overwrite = intent.getBooleanExtra("com.mivorio.dev842139.app1005919.extra.OVERWRITE", true);
        // Without a source or destination, only ERROR is broadcast and nothing is downloaded.
        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }
        File file = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // Cancellation is checked first, so a cancelled request gets CANCELLED and never
        // DOWNLOADED, even when a file was returned.
        if (cancelled) {
            broadcastCancelled(fromUri, intent);
            return;
        }
        if (file != null) {
            // Downloaded
            String toPathCopy = file.getAbsolutePath();
            Intent downloadedIntent = new Intent();
            downloadedIntent.setAction("com.mivorio.dev842139.app1005919.FileDownloader.broadcast.DOWNLOADED");
            downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                downloadedIntent.putExtras(intent.getExtras());
            }
            downloadedIntent.putExtra("com.mivorio.dev842139.app1005919.extra.FROM_URI", fromUri);
            downloadedIntent.putExtra("com.mivorio.dev842139.app1005919.extra.TO_PATH", toPathCopy);
            broadcastManager.sendBroadcast(downloadedIntent);
        }
    }

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("com.mivorio.dev842139.app1005919.FileDownloader.action.CANCEL")) {
                String fromUri = intent.getStringExtra("com.mivorio.dev842139.app1005919.extra.FROM_URI");
                long timestamp = intent.getLongExtra("com.mivorio.dev842139.app1005919.extra.TIMESTAMP", 0);
                // A cancel applies when either timestamp is 0 or it is not older than the current
                // request. For example, with a current timestamp of 1000, a cancel stamped 900 is
                // ignored, while cancels stamped 1000 or 1200 match.
                boolean timestampsMatch = timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp;
                // A null URI cancels whatever is running. An empty URI cancels nothing. Any other
                // URI must equal the current one.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && timestampsMatch)) {
                    cancelled = true;
                    if (listener != null) listener.cancelled = true;
                    broadcastCancelled(this.fromUri, intent);
                    stopSelf();
                }
            }
        }
        // The cancel intent is still passed to the superclass, so it is queued and later ignored
        // by onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    final class DownloadProgressListener implements Downloader.DownloadListener {
        boolean cancelled;
        private String fromUri;
        private Intent intent;
        private long totalBytes;
        DownloadProgressListener(String fromUri, Intent intent) {
            this.fromUri = fromUri;
            this.intent = intent;
        }
        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
        @Override
        public final int getBufferSize() {
            // The buffer is 5% of the total size with a floor of 2 MiB. For example, a
            // 104857600-byte total gives 5242880, while a 10485760-byte total gives 524288, so the
            // floor of 2097152 is used. Before setTotalBytes is called, totalBytes is 0 and the
            // buffer is 2 MiB.
            return Math.max((int)(0.05 * totalBytes), 2 * 1024 * 1024);
        }
        @Override
        public final boolean onProgress(long progressBytes) {
            // After cancellation no PROGRESS is sent, and the true return value signals the
            // download to stop.
            if (!cancelled) {
                Intent intent = new Intent();
                intent.setAction("com.mivorio.dev842139.app1005919.FileDownloader.broadcast.PROGRESS");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                if (this.intent != null) {
                    intent.putExtras(this.intent.getExtras());
                }
                intent.putExtra("com.mivorio.dev842139.app1005919.extra.FROM_URI", fromUri);
                intent.putExtra("com.mivorio.dev842139.app1005919.extra.PROGRESS_BYTES", progressBytes);
                intent.putExtra("com.mivorio.dev842139.app1005919.extra.TOTAL_BYTES", totalBytes);
                broadcastManager.sendBroadcast(intent);
            }
            return cancelled;
        }
    }
}
