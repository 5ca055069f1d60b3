/*
 * Keeps cache records in insertion order, keyed by remote URI, under the map's own lock, and
 * bounds them by capacity: adding to a full map drops the earliest records first. Setters create a
 * missing record through record, so any write can evict. Readers never create a record and get an
 * empty one instead. toJson and readJson give the JSON form that the cache loader and saver store
 * on disk, and mergeFrom fills in records this map lacks.
 */
package com.mivorio.dev455392.app980266;

import android.os.Environment;
import android.webkit.URLUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache records keyed by remote URI, at most capacity of them, for files under the app's
 * external cache folder. When full, the oldest record goes, and its file with it.
 */
public class AudioCacheMap {
    /**
     * Told when the file of a record that had to go was deleted, or could not be
     */
    public interface DeleteResultListener {
        /**
         * from is the key of the dropped record, path is its file, and deleted is what File.delete
         * returned.
         */
        void onDeleteResult(String from, String path, boolean deleted);
    }

    /**
     * Placeholder for "no map"; it is never written to
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Called from add, and every caller of add holds the map's lock.
     */
    public DeleteResultListener deleteListener;
    /**
     * Called from setStatus after the lock is released.
     */
    public CacheManager.StatusListener statusListener;
    private final int capacity;
    /**
     * A LinkedHashMap in insertion order, so iteration starts at the oldest record, which add
     * evicts first; lookups do not reorder it.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();

    public AudioCacheMap(int capacity, DeleteResultListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /**
     * @return Android/data/&lt;package&gt;/cache/audio on external storage
     */
    public String getDirectory() {
        // Built from the external storage root and this class's package name, e.g. package x.y
        // gives .../Android/data/x.y/cache/audio.
        File cacheDir = new File(Environment.getExternalStorageDirectory(), "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/cache");
        return new File(cacheDir, "audio").getAbsolutePath();
    }

    /**
     * @return a path in the cache folder for the URI's file, unique for the URI
     */
    public String createPath(String uri) {
        String name = URLUtil.guessFileName(uri, null, null);
        // The hex of the URI's hash keeps same-named files from different URIs apart, and the same
        // URI always gives the same path; toHexString prints negative hashes in two's complement,
        // e.g. -100 gives ffffff9c.
        return new File(getDirectory(), Integer.toHexString(uri.hashCode()) + "_" + name).getAbsolutePath();
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /**
     * @return the record, or an empty one for an unknown key
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // Unknown keys are not added, so lookups never grow the map or evict.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheStatus getStatus(String key) {
        return getItem(key).status;
    }

    public void setStatus(String key, CacheItem.CacheStatus status) {
        synchronized (this) {
            record(key).status = status;
        }
        // The listener runs outside the lock, so it can call back into the map without holding it.
        if (statusListener != null) {
            statusListener.onStatusChanged(key, status);
        }
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        // The pinned flag decides whether add deletes the record's file when the record is
        // evicted.
        record(key).pinned = downloaded;
    }

    public synchronized boolean isDownloaded(String key) {
        return getItem(key).pinned;
    }

    public synchronized String getPath(String key) {
        return getItem(key).path;
    }

    public synchronized void setPath(String key, String path) {
        CacheItem item = record(key);
        item.path = path;
        // fileName follows the path's last segment, or "" for a null path.
        item.fileName = path != null ? new File(path).getName() : "";
    }

    public synchronized String getFileName(String key) {
        return getItem(key).fileName;
    }

    public synchronized void setBytes(String key, int bytes) {
        record(key).bytes = bytes;
    }

    public void setBytesAndStatus(String key, int bytes, CacheItem.CacheStatus status) {
        // Takes the lock twice, so another thread can see the new bytes before the new status.
        setBytes(key, bytes);
        setStatus(key, status);
    }

    /**
     * Adds the other map's records that this one lacks
     */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> copy;
        // Copies the other map under its lock, then adds under this map's lock, so the two locks
        // are never held together; the CacheItem objects end up shared by both maps.
        synchronized (other) {
            copy = new LinkedHashMap<String, CacheItem>(other.items);
        }
        for (Map.Entry<String, CacheItem> entry : copy.entrySet()) {
            synchronized (this) {
                // Existing records win and only missing keys are added; each add may evict older
                // records.
                if (!items.containsKey(entry.getKey())) {
                    add(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    /**
     * Callers must hold the lock. A missing key gets a fresh record, which add does not store when
     * this map is EMPTY.
     */
    private CacheItem record(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            add(key, item);
        }
        return item;
    }

    private void add(String key, CacheItem item) {
        // EMPTY stores nothing, so a write to it changes only a throwaway record.
        if (this == EMPTY) {
            return;
        }
        Iterator<Map.Entry<String, CacheItem>> oldest = items.entrySet().iterator();
        // Evicts from the oldest record until there is room. Example: capacity 3 holding a, b, c;
        // adding d removes a. With capacity 0 the loop empties the map, and the new record is
        // still put, leaving one.
        while (items.size() >= capacity && oldest.hasNext()) {
            Map.Entry<String, CacheItem> entry = oldest.next();
            oldest.remove();
            String path = entry.getValue().path;
            // Only a record marked downloaded with a non-empty path has its file deleted and the
            // listener told; other evictions are silent.
            if (entry.getValue().pinned && path != null && path.length() > 0) {
                boolean deleted = new File(path).delete();
                if (deleteListener != null) {
                    deleteListener.onDeleteResult(entry.getKey(), path, deleted);
                }
            }
        }
        items.put(key, item);
    }

    synchronized JSONArray toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            // These key names must match the ones readJson reads.
            array.put(new JSONObject().put("key", entry.getKey()).put("downloaded", item.pinned).put("path", item.path)
                    .put("bytes", item.bytes).put("status", item.status.name()));
        }
        return array;
    }

    synchronized void readJson(JSONArray array) throws JSONException {
        for (int index = 0; index < array.length(); index++) {
            JSONObject object = array.getJSONObject(index);
            String key = object.getString("key");
            // setPath creates the record if needed and also sets fileName; record then returns
            // that same record.
            setPath(key, object.getString("path"));
            CacheItem item = record(key);
            item.pinned = object.getBoolean("downloaded");
            item.bytes = object.getInt("bytes");
            // valueOf throws IllegalArgumentException for a name that is not a CacheStatus
            // constant.
            item.status = CacheItem.CacheStatus.valueOf(object.getString("status"));
        }
    }
}
