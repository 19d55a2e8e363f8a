package com.ixlerel.dev5820.app636799;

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

/**
 * Service that downloads files from remote URLs and broadcasts the progress and the result.
 */
public class FileDownloader extends IntentService {
    /**
     * These fields are written on the worker thread running onHandleIntent and read by
     * onStartCommand on the main thread, so they are volatile.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    private volatile boolean cancelled;

    LocalBroadcastManager broadcastManager;
    /**
     * Replaced for every download; cancel requests flag whichever listener is current.
     */
    ProgressListener progressListener;


    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Download a file from a remote URL. Blocks until the download has finished or failed.
     * <p/>
     * Broadcasts an Intent when the download starts and when it fails.
     *
     * @param fromUri			Remote URL from where to download the file.
     * @param toPath			Local file system path where to save the file to.
     * @param acceptHeader		Value of the Accept header for the request.
     * @param unacceptableMimeTypes		Set of MIME types that should cause the download to fail.
     * @param overwrite			Set to true if you want to overwrite the file, if it already exists on the local file
     * 		system. Otherwise the method simply returns the existing file.
     * @param src				Original intent that was used to cause the download.
     * @return The downloaded file on the device, or null if the download failed.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes,
            boolean overwrite, Intent src) {
        File localFile = null;

        if (fromUri != null && toPath != null) {
            // Prepare the output file
            File toFile = new File(toPath);

            // A directory target gets a guessed file name appended. If none can be found, this
            // throws instead of broadcasting an error.
            if (toFile.isDirectory()) {
                String fileName = URLUtil.guessFileName(fromUri, null, null);

                if (fileName == null) {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
                toFile = new File(toFile, fileName);
            }
            // With overwrite off and the file already present, no request is made and the existing
            // file is returned as if downloaded.
            if (overwrite || !toFile.exists()) {
                WifiManager manager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                WifiManager.WifiLock wfLock = manager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
                try {
                    if (wfLock != null) {
                        // A non-reference-counted lock is freed by one release, no matter how
                        // often it was acquired.
                        wfLock.setReferenceCounted(false);
                        try {
                            wfLock.acquire();
                        } catch (UnsupportedOperationException e) {
                            // If the lock cannot be acquired, the download still proceeds without
                            // it.
                            e.printStackTrace();
                        }
                    }
                    String filePath = toFile.getAbsolutePath();

                    // Receivers learn the final absolute path before any bytes arrive. The
                    // original request's extras are copied so they can match it.
                    Intent broadcast = new Intent();

                    broadcast.setAction("com.ixlerel.dev5820.app636799.FileDownloader.broadcast.DOWNLOADING");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    if (src != null) {
                        broadcast.putExtras(src.getExtras());
                    }
                    broadcast.putExtra("com.ixlerel.dev5820.app636799.extra.FROM_URI", fromUri);
                    broadcast.putExtra("com.ixlerel.dev5820.app636799.extra.TO_PATH", filePath);

                    broadcastManager.sendBroadcast(broadcast);

                    // Prepare the download listener that will keep the user informed
                    progressListener = new ProgressListener(fromUri, new Intent(src));

                    // Acquire the file from the remote URI
                    FileTransfer.download(fromUri, toFile, acceptHeader, unacceptableMimeTypes, progressListener);
                    // Only reached when the transfer returns without an exception, so a failed
                    // download leaves the result null.
                    localFile = toFile;
                } catch (IOException e) {
                    e.printStackTrace();
                    broadcastError(fromUri, e.getMessage(), src);
                } finally {
                    if (wfLock != null) {
                        // The lock may not be held if acquire failed, so release only what is
                        // held.
                        if (wfLock.isHeld()) wfLock.release();
                    }
                }
            } else {
                localFile = toFile;
            }
        }
        return localFile;
    }

    /**
     * Broadcast status when the current operation got cancelled for any reason.
     *
     * @param fromUri			Remote resource to download from.
     * @param src 		The original Intent that caused the download to happen.
     */
    private void broadcastCancelled(String fromUri, Intent src) {
        Intent broadcast = new Intent();

        broadcast.setAction("com.ixlerel.dev5820.app636799.FileDownloader.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (src != null) {
            broadcast.putExtras(src.getExtras());
        }
        broadcast.putExtra("com.ixlerel.dev5820.app636799.extra.FROM_URI", fromUri);

        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Broadcast status in case of failure.
     *
     * @param fromUri			Remote resource to download from.
     * @param errorMessage		Error message to broadcast to registered receivers.
     * @param src 		The original Intent that caused the download to happen.
     */
    private void broadcastError(String fromUri, String errorMessage, Intent src) {
        Intent broadcast = new Intent();

        broadcast.setAction("com.ixlerel.dev5820.app636799.FileDownloader.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (src != null) {
            broadcast.putExtras(src.getExtras());
        }
        broadcast.putExtra("com.ixlerel.dev5820.app636799.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.ixlerel.dev5820.app636799.extra.ERROR_MESSAGE", errorMessage);

        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Private call back implementation to get and broadcast progress updates, even if the activity isn't in foreground.
     */
    final class ProgressListener implements FileTransfer.ProgressCallback {
        boolean cancelled;
        private long totalBytes;
        private String fromUri;
        private Intent originalIntent;

        ProgressListener(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        /**
         * With 100 MiB total the chunk is 5 MiB. With 10 MiB, or an unknown size of 0, it is 2
         * MiB.
         */
        @Override
        public final int getChunkSize() {
            // 5% of the total size, but at least 2 MiB
            return Math.max((int) ((double) totalBytes * 0.05), 2097152);
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            if (!cancelled) {
                Intent broadcast = new Intent();

                broadcast.setAction("com.ixlerel.dev5820.app636799.FileDownloader.broadcast.PROGRESS");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null) {
                    broadcast.putExtras(originalIntent.getExtras());
                }
                broadcast.putExtra("com.ixlerel.dev5820.app636799.extra.FROM_URI", fromUri);
                broadcast.putExtra("com.ixlerel.dev5820.app636799.extra.PROGRESS_BYTES", progressBytes);
                broadcast.putExtra("com.ixlerel.dev5820.app636799.extra.TOTAL_BYTES", totalBytes);

                broadcastManager.sendBroadcast(broadcast);
            }
            return cancelled;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Both flags are set so a download still running on the worker thread sees the
        // cancellation.
        cancelled = true;
        if (progressListener != null)
            progressListener.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent src) {

        fromUri = src.getStringExtra("com.ixlerel.dev5820.app636799.extra.FROM_URI");
        timestamp = src.getLongExtra("com.ixlerel.dev5820.app636799.extra.TIMESTAMP", 0);

        String toPath = src.getStringExtra("com.ixlerel.dev5820.app636799.extra.TO_PATH");
        String acceptHeader = src.getStringExtra("com.ixlerel.dev5820.app636799.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = src.getStringArrayListExtra("com.ixlerel.dev5820.app636799.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwriting is the default when the extra is absent.
        boolean overwrite = src.getBooleanExtra("com.ixlerel.dev5820.app636799.extra.OVERWRITE", true);

        if (fromUri != null && toPath != null) {

            //Download the file.
            File downloadedFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes,
                    overwrite, src);

            // Broadcast the outcome
            if (cancelled) {
                // Cancellation wins even if downloadFile returned a file, so a cancelled run never
                // reports DOWNLOADED.
                broadcastCancelled(fromUri, src);
            } else if (downloadedFile != null) {
                Intent broadcast = new Intent();

                broadcast.setAction("com.ixlerel.dev5820.app636799.FileDownloader.broadcast.DOWNLOADED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                if (src != null) {
                    broadcast.putExtras(src.getExtras());
                }
                broadcast.putExtra("com.ixlerel.dev5820.app636799.extra.FROM_URI", fromUri);
                broadcast.putExtra("com.ixlerel.dev5820.app636799.extra.TO_PATH", downloadedFile.getAbsolutePath());

                broadcastManager.sendBroadcast(broadcast);
            }
        } else {
            // A missing source or target is reported as an error broadcast, not thrown.
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), src);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            if (action != null && action.equals("com.ixlerel.dev5820.app636799.FileDownloader.action.CANCEL")) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev5820.app636799.extra.FROM_URI");
                long timestamp = intent.getLongExtra("com.ixlerel.dev5820.app636799.extra.TIMESTAMP", 0);

                // Example: if the current job has timestamp 1000, a cancel stamped 900 is ignored
                // as aimed at an earlier job. A 0 on either side skips this check.
                boolean validTimestamp = timestamp == 0 ||
                        this.timestamp == 0 || timestamp >= this.timestamp;

                // A null URI cancels whatever is running. An empty URI never matches. Otherwise
                // the URI must equal the current job's and the timestamp must pass.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && validTimestamp)) {
                    this.cancelled = true;
                    if (progressListener != null)
                        progressListener.cancelled = true;
                    // Reports the current job's URI, not the one in the cancel request.
                    broadcastCancelled(this.fromUri, intent);
                    stopSelf();
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
