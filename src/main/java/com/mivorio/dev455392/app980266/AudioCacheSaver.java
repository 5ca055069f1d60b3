/*
 * Writes a registered cache map to the app's private files on a worker thread while a foreground
 * notification is shown. It then reports SAVED, CANCELLED or ERROR as a local broadcast that
 * carries the file name. The map must already be registered under that name with
 * AudioCacheService.putCacheMap; a name with no map ends in ERROR. AudioCacheUpdater also uses
 * write.
 */
package com.mivorio.dev455392.app980266;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache map registered under a file name (AudioCacheService.putCacheMap) to that file
 * in the app's private files
 */
public class AudioCacheSaver extends IntentService {
    private static final String EXTRA_FILENAME = "com.mivorio.dev455392.app980266.extra.FILENAME";
    private static final String BROADCAST_PREFIX = "com.mivorio.dev455392.app980266.AudioCacheSaver.broadcast.";
    /**
     * Set by onDestroy and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Started as a foreground service, so it must show its notification at once
        startForeground(R.id.audio_download_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download_done).build());
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
        // Stays ERROR when no map is registered or when writing throws.
        String result = "ERROR";
        if (cancelled) {
            result = "CANCELLED";
        } else if (cacheMap != null) {
            try {
                write(this, fileName, cacheMap);
                result = "SAVED";
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
        }
        // Passing true also removes the notification, and this happens before the result is
        // broadcast.
        stopForeground(true);
        Intent broadcastIntent = new Intent(BROADCAST_PREFIX + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    /**
     * Writes a cache map as JSON to a file in the app's private files
     */
    static void write(Context context, String fileName, AudioCacheMap cacheMap) throws IOException, JSONException {
        // The map is serialised before the file is opened, so a JSON failure leaves any existing
        // file untouched.
        byte[] bytes = cacheMap.toJson().toString().getBytes("UTF-8");
        // MODE_PRIVATE replaces an existing file rather than appending to it.
        OutputStream out = context.openFileOutput(fileName, MODE_PRIVATE);
        try {
            out.write(bytes);
        } finally {
            out.close();
        }
    }
}
