/*
 * Marks one URI as downloaded at a given path in a cache file on disk, for a map that is not
 * loaded in memory. It reads the file with AudioCacheLoader.read, or starts a new map if the file
 * is missing. It then updates the record and writes the map back with AudioCacheSaver.write.
 * Finally it broadcasts SAVED, CANCELLED or ERROR along with every extra of the request.
 */
package com.mivorio.dev455392.app980266;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not loaded: marks the URI downloaded at its
 * path and writes the file back
 */
public class AudioCacheUpdater extends IntentService {
    private static final String SET_DOWNLOADED_ACTION = "com.mivorio.dev455392.app980266.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String EXTRA_PREFIX = "com.mivorio.dev455392.app980266.extra.";
    private static final String BROADCAST_PREFIX = "com.mivorio.dev455392.app980266.AudioCacheUpdater.broadcast.";
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action returns here, with no notification and no broadcast.
        if (!SET_DOWNLOADED_ACTION.equals(intent.getAction())) {
            return;
        }
        // Started as a foreground service, so it must show its notification at once
        startForeground(R.id.audio_download_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download_done).build());
        String fileName = intent.getStringExtra(EXTRA_PREFIX + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA_PREFIX + "KEY");
        String path = intent.getStringExtra(EXTRA_PREFIX + "PATH");
        String result = "ERROR";
        try {
            AudioCacheMap cacheMap;
            try {
                cacheMap = AudioCacheLoader.read(this, fileName);
            } catch (FileNotFoundException e) {
                // A missing file is not an error: the record goes into a new map with the default
                // capacity.
                cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            }
            // setPath creates the record, which may evict older ones, and setDownloaded and
            // setStatus then update that same record. The map has no status listener, so setStatus
            // notifies nobody.
            cacheMap.setPath(key, path);
            cacheMap.setDownloaded(key, true);
            cacheMap.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            // Checked after the update but before writing, so a cancelled run leaves the file as
            // it was.
            if (cancelled) {
                result = "CANCELLED";
            } else {
                AudioCacheSaver.write(this, fileName, cacheMap);
                result = "SAVED";
            }
        } catch (IOException | JSONException | RuntimeException e) {
            e.printStackTrace();
        }
        stopForeground(true);
        Intent broadcastIntent = new Intent(BROADCAST_PREFIX + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every request extra, so receivers get the file name, key and path back.
        broadcastIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
