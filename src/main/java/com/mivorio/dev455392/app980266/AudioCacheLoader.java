/*
 * Loads a saved cache map from the app's private files on a worker thread and registers it under
 * its file name with AudioCacheService. It then reports the outcome as a local broadcast whose
 * action ends in LOADED, CANCELLED, FILE_NOT_FOUND or ERROR. The broadcast echoes the file name
 * and the merge-and-delete flag, so the receiver can tell which request it answers.
 * AudioCacheUpdater also uses read.
 */
package com.mivorio.dev455392.app980266;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache file written by AudioCacheSaver and registers its map with
 * AudioCacheService.putCacheMap before it answers
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA_FILENAME = "com.mivorio.dev455392.app980266.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev455392.app980266.extra.MERGE_AND_DELETE";
    private static final String BROADCAST_PREFIX = "com.mivorio.dev455392.app980266.AudioCacheLoader.broadcast.";
    /**
     * Set by onDestroy and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        String result;
        try {
            AudioCacheMap cacheMap = read(this, fileName);
            // A map that finished reading after the service was destroyed is dropped, not
            // registered.
            if (cancelled) {
                result = "CANCELLED";
            } else {
                AudioCacheService.putCacheMap(fileName, cacheMap);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcastIntent = new Intent(BROADCAST_PREFIX + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        // Defaults to false when the request carried no flag.
        broadcastIntent.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    /**
     * @throws FileNotFoundException when there is no such cache file
     */
    static AudioCacheMap read(Context context, String fileName) throws IOException, JSONException {
        InputStream in = context.openFileInput(fileName);
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
            // The map has the default capacity and no delete listener. A file holding more records
            // than that keeps only the newest: readJson evicts the older ones as it adds records
            // and deletes their downloaded files without telling anyone.
            AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            cacheMap.readJson(new JSONArray(bytes.toString("UTF-8")));
            return cacheMap;
        } finally {
            // The stream is closed even if reading or parsing throws.
            in.close();
        }
    }
}
