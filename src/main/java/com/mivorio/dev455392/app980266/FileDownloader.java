/*
 * Downloads one file per queued intent on the IntentService worker thread and reports each stage
 * as a local broadcast carrying the request's extras. onStartCommand runs on the main thread and
 * applies a cancel at once, setting the cancel flag on the service and on the current
 * DownloadProgressListener. onHandleIntent then handles intents one at a time: it clears that
 * flag, records the current address and timestamp, and calls downloadFile. downloadFile resolves
 * the target file, holds a wifi lock, announces DOWNLOADING and hands the transfer to
 * HttpDownloader, whose progress callbacks broadcast PROGRESS and get the cancel flag back. The
 * outcome is reported as DOWNLOADED, CANCELLED or ERROR.
 */
package com.mivorio.dev455392.app980266;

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
    public static final String ACTION_CANCEL = "com.mivorio.dev455392.app980266.FileDownloader.action.CANCEL";
    public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev455392.app980266.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_PROGRESS = "com.mivorio.dev455392.app980266.FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev455392.app980266.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_CANCELLED = "com.mivorio.dev455392.app980266.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev455392.app980266.FileDownloader.broadcast.ERROR";
    public static final String EXTRA_FROM_URI = "com.mivorio.dev455392.app980266.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.mivorio.dev455392.app980266.extra.TO_PATH";
    public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev455392.app980266.extra.ACCEPT_HEADER";
    public static final String EXTRA_OVERWRITE = "com.mivorio.dev455392.app980266.extra.OVERWRITE";
    public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev455392.app980266.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev455392.app980266.extra.TOTAL_BYTES";
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev455392.app980266.extra.ERROR_MESSAGE";
    public static final String EXTRA_TIMESTAMP = "com.mivorio.dev455392.app980266.extra.TIMESTAMP";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev455392.app980266.extra.UNACCEPTABLE_MIME_TYPES";
    /**
     * Set in onCreate, so it is null before the service is created.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * These three fields are written on the worker thread and read on the main thread in
     * onStartCommand, hence volatile; fromUri and timestamp keep the last request's values after
     * it ends.
     */
    private volatile String fromUri;
    private volatile boolean cancelled;
    private volatile long timestamp;
    /**
     * Replaced for each download; onStartCommand and onDestroy set its flag so the running
     * transfer sees the cancel on its next progress callback.
     */
    DownloadProgressListener progressListener;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Lets a transfer still running on the worker thread learn of the shutdown through the
        // same flags a cancel uses.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null) {
                if (action.equals(ACTION_CANCEL)) {
                    final String from_uri = intent.getStringExtra(EXTRA_FROM_URI);
                    final long timeStamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);

                    final boolean cancelForCurrent;
                    // A missing timestamp (0) on either side makes the cancel apply to the current
                    // download; otherwise it must not predate the request, e.g. a cancel stamped
                    // 1000 stops a request stamped 900, while one stamped 800 is ignored as meant
                    // for an earlier request with the same address.
                    if (timeStamp == 0 || this.timestamp == 0) {
                        cancelForCurrent = true;
                    }
                    else {
                        cancelForCurrent = timeStamp >= this.timestamp;
                    }

                    // With no address, the cancel hits whatever runs, and CANCELLED is sent even
                    // when nothing runs, with the last recorded address or null; an empty address
                    // never matches.
                    if (from_uri == null || (from_uri.length() > 0 && from_uri.equals(fromUri) && cancelForCurrent)) {
                        // make sure the cancellation is for us
                        cancelled = true;
                        if (progressListener != null) {
                            progressListener.cancelled = true;
                        }
                        sendCancelled(fromUri, intent);
                    }
                }
            }
        }
        // Cancel intents still reach the queue, where onHandleIntent skips them, so the service
        // stops once the queued downloads are done.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        // A cancel ends only the download it was meant for.
        cancelled = false;
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        // Defaults to 0, so any cancel for this address applies to this request.
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        final String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
        // Missing address or target path gives an ERROR broadcast and no download; the address in
        // it may be null.
        if (fromUri == null || toPath == null) {
            sendError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }
        final File file = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // A cancel during the transfer wins over a returned file, so CANCELLED is sent instead of
        // DOWNLOADED.
        if (cancelled) {
            sendCancelled(fromUri, intent);
            return;
        }
        // Null means downloadFile has already sent ERROR, so nothing more is broadcast.
        if (file != null) {
            final String filePath = file.getAbsolutePath();
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_DOWNLOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                // The request extras go in first so the address and resolved path put after them
                // replace any same-named keys; every send method keeps this order.
                broadcastIntent.putExtras(intent.getExtras());
            }
            broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
            broadcastIntent.putExtra(EXTRA_TO_PATH, filePath);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    /**
     * When toPath is a directory, the file name is guessed from the address, and a null guess
     * throws IllegalArgumentException, which is not caught here. Returns the target file, or null
     * after an I/O error has been reported as ERROR.
     */
    private File downloadFile(String fromUri, String toPath,  String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent requestIntent) {
        if (fromUri == null || toPath == null) {
            return null;
        }
        File file = new File(toPath);
        if (file.isDirectory()) {
            // The name comes from the source address, validated not null above
            //noinspection ConstantConditions
            final String name = URLUtil.guessFileName(fromUri, null, null);
            if (name == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            file = new File(file, name);
        }
        // With overwrite off, an existing file counts as done, so onHandleIntent broadcasts
        // DOWNLOADED with no DOWNLOADING or PROGRESS first.
        if (!overwrite && file.exists()) {
            // Nothing to do
            return file;
        }
        // acquire wifi lock in case we're downloading over wifi
        final WifiManager manager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        final WifiManager.WifiLock wifiLock = manager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
        try {
            // make sure it is released even if an exception is thrown
            if (wifiLock != null) {
                // Not reference counted, so the single release in finally frees it however many
                // times it was acquired.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    // continue without the lock if it can't be acquired
                    e.printStackTrace();
                }
            }
            // DOWNLOADING goes out before the transfer starts and carries the resolved absolute
            // path, not the requested one.
            final String filePath = file.getAbsolutePath();
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_DOWNLOADING);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (requestIntent != null) {
                broadcastIntent.putExtras(requestIntent.getExtras());
            }
            broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
            broadcastIntent.putExtra(EXTRA_TO_PATH, filePath);
            broadcastManager.sendBroadcast(broadcastIntent);
            // Each download gets its own listener holding a copy of the request intent, and the
            // field lets cancels reach it.
            progressListener = new DownloadProgressListener(fromUri, new Intent(requestIntent));
            // On return the file is handed back even if the transfer was cancelled; onHandleIntent
            // checks the flag afterwards.
            HttpDownloader.download(fromUri, file, acceptHeader, unacceptableMimeTypes, progressListener);
            return file;
        } catch (IOException e) {
            e.printStackTrace();
            sendError(fromUri, e.getMessage(), requestIntent);
            return null;
        } finally {
            // isHeld guards the case where acquire failed and the lock was never taken.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
    }

    /**
     * Bridges HttpDownloader callbacks to PROGRESS broadcasts for one download, with its own
     * cancel flag set from the service's main thread.
     */
    final class DownloadProgressListener implements HttpDownloader.ProgressListener {
        volatile boolean cancelled;
        private String fromUri;
        private Intent requestIntent;

        /**
         * Stays 0 until HttpDownloader calls setTotalBytes.
         */
        private long totalBytes;

        DownloadProgressListener(String fromUri, Intent requestIntent) {
            this.fromUri = fromUri;
            this.requestIntent = requestIntent;
        }

        @Override
        public final int getChunkSize() {
            // Five percent of the total, but never under 2 MiB: a 100 MiB total gives 5 MiB, a 10
            // MiB total gives 512 KiB and so 2 MiB, and an unknown total of 0 gives 2 MiB.
            return Math.max((int)(0.05 * totalBytes), 2*1024*1024);
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean onProgress(long bytesCompleted) {
            // don't bother sending progress if the file has been cancelled
            if (!cancelled) {
                sendProgress(fromUri, bytesCompleted, totalBytes, requestIntent);
            }
            // Once cancelled, PROGRESS broadcasts stop and true is returned to HttpDownloader on
            // every later callback.
            return cancelled;
        }
    }

    private void sendProgress(final String fromUri, final long bytesCompleted, final long totalBytes, Intent intent) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PROGRESS);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcastIntent.putExtras(intent.getExtras());
        }
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_PROGRESS_BYTES, bytesCompleted);
        // The total is whatever setTotalBytes last set, 0 if it was never called.
        broadcastIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void sendCancelled(final String fromUri, Intent intent) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_CANCELLED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcastIntent.putExtras(intent.getExtras());
        }
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void sendError(final String fromUri, final String errorMessage, Intent intent) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcastIntent.putExtras(intent.getExtras());
        }
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        // The message can be null, since it comes from the exception's getMessage.
        broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
