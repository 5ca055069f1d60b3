/*
 * Runs an Android service that keeps one active AudioCacheMap of downloaded audio, starts
 * downloads through FileDownloader, has AudioCacheSaver and AudioCacheLoader write and read whole
 * cache files, and reports every outcome as an in-process local broadcast. Four receivers,
 * registered in onCreate and removed in onDestroy, take the replies of those workers and update
 * shared state: the active map and its file name, the in-flight save and load names, the set of
 * pending URIs and a download counter that decides when the foreground notification ends. Maps are
 * handed to the saver and loader through a static registry keyed by cache file name rather than
 * inside intents. A change stamp and a save stamp decide whether a save is needed when downloads
 * finish or the service is destroyed.
 */
package com.mivorio.dev455392.app980266;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The service object is itself the CacheManager. Bound clients and start intents reach the same
 * methods, and every method reads the single active map held in cache.
 */
public class AudioCacheService extends Service implements CacheManager {

    /**
     * Maps cache file names to their maps. It is shared by every instance and by the static
     * helpers, and it stays null until the first putCacheMap. Until then getCacheMap answers null
     * for every name.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Counts downloads that hold the service in the foreground. It goes up in
     * showDownloadNotification and for DOWNLOADING broadcasts about untracked URIs, and down on
     * each finish, cancel or error. Every decrement clamps at 0, and reaching 0 triggers a save
     * and stopForeground.
     */
    private int activeDownloads;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Set on each status change and after loads or merges. A save is due only while this is later
     * than lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Set only when the saver reports SAVED for the in-flight file. For example, a change at 5000
     * ms and a save at 4000 ms means hasUnsavedChanges is true.
     */
    private long lastSaveTime;

    /**
     * An empty value means no cache file has been chosen yet. selectCache then merges the entries
     * gathered so far into the first file selected.
     */
    private String currentFileName = "";
    /**
     * Names the save in flight. saveFile skips a second save of the same name, and saver replies
     * for any other name are ignored.
     */
    private String savingFileName;
    /**
     * Names the load in flight, used the same way by loadFile and by the loader receiver. It is
     * reset to an empty string when the receiver is registered and unregistered.
     */
    private String loadingFileName;
    /**
     * A load to start once the running save ends, whatever the save's outcome. It is also cleared
     * when loadFile or a LOADED reply covers the same name.
     */
    private String queuedLoadFileName = "";

    /**
     * URIs with downloads in flight. The set is created on first use and set back to null each
     * time it empties, so every reader checks for null first.
     */
    private Set<String> pendingUrls;
    /**
     * Turns delete outcomes reported by a map into DELETED or ERROR broadcasts. It is attached to
     * each map before that map becomes the active one.
     */
    private AudioCacheMap.DeleteResultListener deleteListener = new AudioCacheMap.DeleteResultListener() {
        @Override
        public void onDeleteResult(String from, String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(from, path);
            } else {
                broadcastErrorMessage(from, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Gives the service a usable map from construction on. onCreate replaces it if it is null or
     * the shared EMPTY map.
     */
    private AudioCacheMap cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
    /**
     * Every status change stamps lastChangeTime, so the next saveIfChanged writes the file. It
     * then broadcasts STATUS_CHANGE with the status name and key, and finally calls the optional
     * outside listener.
     */
    private CacheManager.StatusListener cacheStatusListener = new CacheManager.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheStatus status) {
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
            Intent statusIntent = new Intent();
            statusIntent.setAction("com.mivorio.dev455392.app980266.AudioCache.broadcast.STATUS_CHANGE");
            statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
            statusIntent.putExtra("com.mivorio.dev455392.app980266.extra.STATUS", status.name());
            statusIntent.putExtra("com.mivorio.dev455392.app980266.extra.FILE", key);
            localBroadcastManager.sendBroadcast(statusIntent);
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Optional listener called after the STATUS_CHANGE broadcast. When it is null, that call is
     * skipped.
     */
    private CacheManager.StatusListener statusListener;
    /**
     * Set in onCreate. All receivers and broadcasts go through it, so the messages stay inside
     * this app's process.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Handles AudioCacheLoader replies, which come in two modes. A plain load makes the named file
     * the active cache. The MERGE_AND_DELETE mode folds another file into the active map and then
     * removes that file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent broadcastIntent) {
            String action = broadcastIntent.getAction();
            if ("com.mivorio.dev455392.app980266.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = broadcastIntent.getStringExtra("com.mivorio.dev455392.app980266.extra.FILENAME");
                // Replies without a file name are dropped in both modes.
                if (fileName != null && fileName.length() > 0) {
                    boolean merged = false;
                    if (broadcastIntent.getBooleanExtra("com.mivorio.dev455392.app980266.extra.MERGE_AND_DELETE", false)) {
                        // A merge of the file that is already current is skipped, so a map is
                        // never merged with itself through the registry.
                        if (fileName.length() > 0 && !fileName.equals(currentFileName)) {
                            // The loaded map is taken from the static registry under the merged
                            // file's name. When it is absent, nothing changes and no LOADED
                            // broadcast follows.
                            AudioCacheMap cacheMap = getCacheMap(fileName);
                            if (cacheMap != null) {
                                // Rebinding the listeners lets deletes and status changes in the
                                // adopted map reach this service's broadcasts and change stamp.
                                cacheMap.deleteListener = deleteListener;
                                cacheMap.statusListener = cacheStatusListener;
                                // The loaded map absorbs the active map's entries. The identity
                                // check keeps a map from merging into itself.
                                if (cacheMap != AudioCacheService.this.cache && cache != null) {
                                    cacheMap.mergeFrom(cache);
                                }
                                // The merged map becomes active and is registered under the
                                // current file name, so the next save of the current file writes
                                // the combined entries.
                                cache = cacheMap;
                                putCacheMap(currentFileName, cache);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The delete runs asynchronously in a
                                // FileDeleteTask.
                                File file = getFileStreamPath(fileName);
                                String filePath = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onDeleteComplete(boolean deleted) {
                                            // the result of deleting the merged cache file is not used
                                        }
                                    });
                                    task.execute(filePath);
                                }
                                // Marking the file as not found makes later mergeAndDelete calls
                                // skip it. Removing its registry entry drops the only name that
                                // still pointed at the map under the old file.
                                markNotFound(AudioCacheService.this, fileName);
                                if (fileName.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(fileName);
                                }
                                merged = true;
                            }
                        }
                        // Only a completed merge stamps a change and announces LOADED. That stamp
                        // makes the merged result count as unsaved.
                        if (merged) {
                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else {
                        // Replies for a file other than the current one are ignored, except that
                        // they end a matching in-flight load.
                        if (fileName.equals(currentFileName)) {
                            // Adopts the loaded map and merges the entries already in the active
                            // map into it. When the registry has no map, switchToCache creates one
                            // and calls loadFile. If this reply ended the in-flight load,
                            // loadingFileName still names this file at that point, so no new load
                            // starts for it.
                            switchToCache(fileName, true);
                            if (fileName.equals(queuedLoadFileName)) {
                                queuedLoadFileName = "";
                            }
                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                            loadingFileName = "";
                        } else if (fileName.equals(loadingFileName)) {
                            // The dropped reply still ends its load, so that file can be loaded again.
                            loadingFileName = "";
                        }
                    }
                }
            } else if ("com.mivorio.dev455392.app980266.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = broadcastIntent.getStringExtra("com.mivorio.dev455392.app980266.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            } else if ("com.mivorio.dev455392.app980266.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = broadcastIntent.getStringExtra("com.mivorio.dev455392.app980266.extra.FILENAME");
                if (broadcastIntent.getBooleanExtra("com.mivorio.dev455392.app980266.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            } else if ("com.mivorio.dev455392.app980266.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = broadcastIntent.getStringExtra("com.mivorio.dev455392.app980266.extra.FILENAME");
                if (!broadcastIntent.getBooleanExtra("com.mivorio.dev455392.app980266.extra.MERGE_AND_DELETE", false)) {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver replies. Only replies for the in-flight save count, and each of them
     * ends that save and starts any queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent broadcastIntent) {
            String action = broadcastIntent.getAction();
            if ("com.mivorio.dev455392.app980266.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = broadcastIntent.getStringExtra("com.mivorio.dev455392.app980266.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // Stamping the save time makes hasUnsavedChanges false until the next status
                    // change. Each saveIfChanged before then writes nothing.
                    AudioCacheService.this.lastSaveTime = System.currentTimeMillis();
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.mivorio.dev455392.app980266.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.mivorio.dev455392.app980266.extra.FILENAME", fileName);
                    localBroadcastManager.sendBroadcast(savedIntent);
                    savingFileName = "";
                    // The queued load starts only after the save slot is freed. It is then
                    // cleared.
                    if (queuedLoadFileName != null && queuedLoadFileName.length() > 0) {
                        loadFile(queuedLoadFileName);
                        queuedLoadFileName = "";
                    }
                }
            } else if ("com.mivorio.dev455392.app980266.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = broadcastIntent.getStringExtra("com.mivorio.dev455392.app980266.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    // A cancelled save still releases the queued load. The loaded file may
                    // therefore not include the changes this save would have written.
                    if (queuedLoadFileName != null && queuedLoadFileName.length() > 0) {
                        loadFile(queuedLoadFileName);
                        queuedLoadFileName = "";
                    }
                }
            } else if ("com.mivorio.dev455392.app980266.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = broadcastIntent.getStringExtra("com.mivorio.dev455392.app980266.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    // A failed save likewise releases the queued load. It leaves lastSaveTime
                    // unchanged, so the changes still count as unsaved.
                    if (queuedLoadFileName != null && queuedLoadFileName.length() > 0) {
                        loadFile(queuedLoadFileName);
                        queuedLoadFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater replies. The updater records finished downloads in cache files
     * that were not active, as requested by the downloader receiver's DOWNLOADED branch.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent broadcastIntent) {
            String action = broadcastIntent.getAction();
            if ("com.mivorio.dev455392.app980266.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = broadcastIntent.getStringExtra("com.mivorio.dev455392.app980266.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = broadcastIntent.getStringExtra("com.mivorio.dev455392.app980266.extra.PATH");
                    // The autoplay PendingIntent is fired even when the download belongs to
                    // another cache. A cancelled PendingIntent is ignored.
                    if (broadcastIntent.getBooleanExtra("com.mivorio.dev455392.app980266.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = broadcastIntent.getParcelableExtra("com.mivorio.dev455392.app980266.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }
                    // A tracked key ends one counted download. It leaves the pending set, and the
                    // counter is decremented, saving and leaving the foreground at zero.
                    if (isPendingDownload(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        AudioCacheService.this.activeDownloads--;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // An untracked key is still announced, but it leaves the counter alone
                        // because it never added to it.
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.mivorio.dev455392.app980266.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = broadcastIntent.getStringExtra("com.mivorio.dev455392.app980266.extra.KEY");
                // Cancels and errors for untracked keys are ignored. Tracked ones release their
                // count like a finished download.
                if (key != null && key.length() > 0 && isPendingDownload(key)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(key);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    AudioCacheService.this.activeDownloads--;
                    if (AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.mivorio.dev455392.app980266.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = broadcastIntent.getStringExtra("com.mivorio.dev455392.app980266.extra.KEY");
                // Same handling as a cancel. The updater's error detail is not relayed.
                if (key != null && key.length() > 0 && isPendingDownload(key)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(key);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    AudioCacheService.this.activeDownloads--;
                    if (AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader replies. A reply is acted on when the download was started for the
     * current cache file or when the active map already holds its URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public FileDownloaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent broadcastIntent) {
            String activeCacheFileName;
            String fromUri;
            String toPath;
            long bytesDownloaded;
            long bytesTotal;

            String action = broadcastIntent.getAction();
            activeCacheFileName = broadcastIntent.getStringExtra("com.mivorio.dev455392.app980266.extra.AUDIO_CACHE_FILENAME");
            // A reply counts as active only when its cache file name matches the current one. For
            // example, a download started under "a" and finished after switching to "b" is not
            // active. It is handled here only if b's map holds the URI, and it is also forwarded
            // for "a".
            boolean isActiveCache = activeCacheFileName != null && activeCacheFileName.equals(currentFileName);
            if ("com.mivorio.dev455392.app980266.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                fromUri = broadcastIntent.getStringExtra("com.mivorio.dev455392.app980266.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        && (isActiveCache || AudioCacheService.this.cache.contains(fromUri))) {
                    toPath = broadcastIntent.getStringExtra("com.mivorio.dev455392.app980266.extra.TO_PATH");
                    // Records DOWNLOADING in the active map. Through the status listener, this
                    // also stamps a change.
                    AudioCacheService.this.cache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);

                    // A download started by another component is tracked and counted here as
                    // well, so its completion also clears the pending set and takes its own count.
                    if (!isPendingDownload(fromUri)) {
                        // A URI seen here for the first time adds to the count. Every DOWNLOADED,
                        // CANCELLED or ERROR reply for it then has a matching decrement.
                        trackPendingDownload(fromUri);
                        AudioCacheService.this.activeDownloads++;
                    }

                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.mivorio.dev455392.app980266.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.mivorio.dev455392.app980266.extra.FROM_URI", fromUri);
                    downloadingIntent.putExtra("com.mivorio.dev455392.app980266.extra.TO_PATH", toPath);
                    localBroadcastManager.sendBroadcast(downloadingIntent);
                }
            }
            // This is a separate if rather than an else-if, which works because an intent carries
            // a single action.
            if ("com.mivorio.dev455392.app980266.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                fromUri = broadcastIntent.getStringExtra("com.mivorio.dev455392.app980266.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isActiveCache
                            || AudioCacheService.this.cache.contains(fromUri)) {
                        toPath = broadcastIntent.getStringExtra("com.mivorio.dev455392.app980266.extra.TO_PATH");
                        // The downloaded flag and the DOWNLOADED status are both set.
                        // startDownload and deleteCachedFile rely on isDownloaded.
                        AudioCacheService.this.cache.setDownloaded(fromUri, true);
                        AudioCacheService.this.cache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);

                        if (broadcastIntent.getBooleanExtra("com.mivorio.dev455392.app980266.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = broadcastIntent.getParcelableExtra("com.mivorio.dev455392.app980266.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }
                        // This must be read before the URI leaves pendingUrls, since removing it
                        // first would make isPendingDownload false and skip the decrement.
                        boolean countedDownload = isActiveCache || isPendingDownload(fromUri);
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        if (countedDownload) {
                            AudioCacheService.this.activeDownloads--;
                            if (AudioCacheService.this.activeDownloads <= 0) {
                                AudioCacheService.this.activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // This runs even when the active map also holds the URI, so both caches record
                    // the file.
                    if (!isActiveCache) {
                        // The download belongs to another cache file: let the updater record it there.
                        toPath = broadcastIntent.getStringExtra("com.mivorio.dev455392.app980266.extra.TO_PATH");
                        if (activeCacheFileName != null && !activeCacheFileName.isEmpty()
                                && fromUri != null && !fromUri.isEmpty()
                                && toPath != null && !toPath.isEmpty()) {
                            // The updater gets every extra of the original reply plus the owning
                            // cache file name, KEY and PATH. Its reply comes back to
                            // AudioCacheUpdaterReceiver.
                            Intent localIntent = new Intent("com.mivorio.dev455392.app980266.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            if (broadcastIntent != null) {
                                localIntent.putExtras(broadcastIntent.getExtras());
                            }
                            localIntent.putExtra("com.mivorio.dev455392.app980266.extra.AUDIO_CACHE_FILENAME", activeCacheFileName);
                            localIntent.putExtra("com.mivorio.dev455392.app980266.extra.KEY", fromUri);
                            localIntent.putExtra("com.mivorio.dev455392.app980266.extra.PATH", toPath);

                            // ContextCompat uses startForegroundService on API 26 and later and
                            // startService below that.
                            ContextCompat.startForegroundService(AudioCacheService.this,
                                    localIntent);
                        }
                    }
                }
            }

            // Shows progress in the download notification. Missing byte extras default to 0, and
            // both values are cast to int for setProgress.
            if ("com.mivorio.dev455392.app980266.FileDownloader.broadcast.PROGRESS".equals(action)) {
                fromUri = broadcastIntent.getStringExtra("com.mivorio.dev455392.app980266.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        && (isActiveCache
                        || AudioCacheService.this.cache.contains(fromUri))) {
                    bytesDownloaded = broadcastIntent.getLongExtra("com.mivorio.dev455392.app980266.extra.PROGRESS_BYTES", 0);
                    bytesTotal = broadcastIntent.getLongExtra("com.mivorio.dev455392.app980266.extra.TOTAL_BYTES", 0);
                    toPath = broadcastIntent.getStringExtra("com.mivorio.dev455392.app980266.extra.TO_PATH");

                    String fileName = "";
                    if (toPath != null) {
                        // The notification text is taken from the end of the path. For example,
                        // "/files/audio/song.mp3" gives "song.mp3". When there is no '/', the last
                        // '\\' is used, and a path with neither is shown whole.
                        int fileIndex = toPath.lastIndexOf('/');
                        if (fileIndex < 0) {
                            fileIndex = toPath.lastIndexOf('\\');
                        }
                        if (fileIndex >= 0) {
                            fileName = toPath.substring(fileIndex + 1);
                        } else {
                            fileName = toPath;
                        }
                    }
                    // Builds on the shared builder, which carries the "downloading" title. Posting
                    // under the foreground notification id replaces that notification in place.
                    Notification notification = getNotificationBuilder()
                            .setContentText(fileName)
                            .setProgress((int) bytesTotal, (int) bytesDownloaded, false)
                            .build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.mivorio.dev455392.app980266.FileDownloader.broadcast.CANCELLED".equals(action)) {
                fromUri = broadcastIntent.getStringExtra("com.mivorio.dev455392.app980266.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        && (isActiveCache
                        || AudioCacheService.this.cache.contains(fromUri))) {
                    // The CANCELLED status is set for any URI held in the active map. The count is
                    // released only for active or tracked downloads.
                    AudioCacheService.this.cache.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);
                    if (isActiveCache || isPendingDownload(fromUri)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        AudioCacheService.this.activeDownloads--;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.mivorio.dev455392.app980266.FileDownloader.broadcast.ERROR".equals(action)) {
                fromUri = broadcastIntent.getStringExtra("com.mivorio.dev455392.app980266.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        && (isActiveCache
                        || AudioCacheService.this.cache.contains(fromUri))) {
                    AudioCacheService.this.cache.setStatus(fromUri, CacheItem.CacheStatus.ERROR);
                    // A non-empty downloader message goes out in the FILE extra of the ERROR
                    // broadcast. Otherwise a generic error with an empty FILE is sent.
                    String errorMessage = broadcastIntent.getStringExtra("com.mivorio.dev455392.app980266.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.mivorio.dev455392.app980266.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.mivorio.dev455392.app980266.extra.FILE", errorMessage);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }
                    // Like a cancel, an error ends a counted download. When it is the last one,
                    // this saves and drops the notification.
                    if (isActiveCache || isPendingDownload(fromUri)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        AudioCacheService.this.activeDownloads--;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    public AudioCacheService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            // The channel is hidden on the lock screen and shows no badge, lights or vibration, so
            // progress updates stay quiet.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
        }
        // The map built at construction had no status listener yet, so one is attached here before
        // any status change.
        cache.statusListener = cacheStatusListener;

        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.mivorio.dev455392.app980266.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.mivorio.dev455392.app980266.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.mivorio.dev455392.app980266.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.mivorio.dev455392.app980266.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.mivorio.dev455392.app980266.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                // If receiver is NULL we ignore.
                localBroadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.mivorio.dev455392.app980266.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.mivorio.dev455392.app980266.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.mivorio.dev455392.app980266.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                // Ignore if receiver is NULL.
                localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
                // Registering the saver also resets the save slot, so no stale name blocks the
                // first save.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.mivorio.dev455392.app980266.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.mivorio.dev455392.app980266.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.mivorio.dev455392.app980266.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.mivorio.dev455392.app980266.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                // Registering the loader likewise resets the load slot.
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.mivorio.dev455392.app980266.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.mivorio.dev455392.app980266.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.mivorio.dev455392.app980266.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                // Ignore if NULL receiver.
                localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        // START and SET_ITEM do nothing except make sure the service is running.
        if (action.equals("com.mivorio.dev455392.app980266.AudioCache.action.START")) {
        } else if (action.equals("com.mivorio.dev455392.app980266.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.mivorio.dev455392.app980266.extra.FILENAME");
            // A missing or empty FILENAME falls back to the current file. When both are empty,
            // saveFile ignores the request.
            if (fileName == null || fileName.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    fileName = currentFileName;
                }
            }
            // With ONLY_IF_CHANGED set, the save runs only when a change is newer than the last
            // save. Otherwise it always runs.
            if (!intent.getBooleanExtra("com.mivorio.dev455392.app980266.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges()) {
                saveCache(fileName);
            }
        } else if (action.equals("com.mivorio.dev455392.app980266.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.mivorio.dev455392.app980266.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    fileName = currentFileName;
                }
            }
            // Uses the same fallback as the save action. loadFile ignores empty names and names
            // already loading.
            loadFile(fileName);
        } else if (action.equals("com.mivorio.dev455392.app980266.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.mivorio.dev455392.app980266.AudioCache.action.DOWNLOAD")) {
            String uri = intent.getStringExtra("com.mivorio.dev455392.app980266.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev455392.app980266.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev455392.app980266.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev455392.app980266.extra.AUTOPLAY_INTENT");
            // The AUTOPLAY_INTENT extra may be absent, and startDownload then passes no autoplay
            // intent on.
            startDownload(uri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.mivorio.dev455392.app980266.AudioCache.action.DELETE")) {
            String uri = intent.getStringExtra("com.mivorio.dev455392.app980266.extra.FROM_URI");
            // The boolean result is dropped here. Outcomes reach listeners as DELETED or ERROR
            // broadcasts.
            deleteCachedFile(uri);
        }
        return START_NOT_STICKY;
    }

    /**
     * Each call adds one counted download and posts the notification as the foreground
     * notification. Later calls replace its content.
     */
    private void showDownloadNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Saves the active map under the current file name only when it has unsaved changes. When no
     * file is current, saveFile does nothing.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            System.currentTimeMillis();
            saveFile(currentFileName, cache);
        }
    }

    private void saveCache(String fileName) {
        saveFile(fileName, cache);
    }

    /**
     * The intent carries only the file name. The map travels through the static registry, so it is
     * registered before the saver starts. A save of the name already in flight is skipped, while a
     * different name takes over the slot, and replies for the earlier name are then ignored.
     */
    private void saveFile(String fileName, AudioCacheMap cache) {
        if (fileName != null && fileName.length() > 0
                && cache != null
                && !fileName.equals(savingFileName)) {
            Intent saverIntent = new Intent(this, AudioCacheSaver.class);
            putCacheMap(fileName, cache);
            saverIntent.putExtra("com.mivorio.dev455392.app980266.extra.FILENAME", fileName);
            savingFileName = fileName;
            ContextCompat.startForegroundService(this, saverIntent);
        }
    }

    /**
     * Requests an asynchronous load whose reply arrives at AudioCacheLoaderReceiver. A repeat of
     * the in-flight name is skipped, and a matching queued load is cleared because it is now
     * running.
     */
    final void loadFile(String fileName) {
        if (fileName != null && fileName.length() > 0
                && !fileName.equals(loadingFileName)) {
            Intent loadIntent = new Intent(this, AudioCacheLoader.class);
            loadIntent.putExtra("com.mivorio.dev455392.app980266.extra.FILENAME", fileName);
            loadingFileName = fileName;
            startService(loadIntent);
            if (fileName.equals(queuedLoadFileName)) {
                queuedLoadFileName = "";
            }
        }
    }

    /**
     * A null map removes the entry, and a null or empty name is ignored. The registry is created
     * on the first call.
     */
    public static void putCacheMap(String fileName, AudioCacheMap cacheMap) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(fileName, cacheMap);
                } else {
                    cacheMaps.remove(fileName);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, an unknown name, or before anything was registered.
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        AudioCacheMap cacheMap = null;
        if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
            cacheMap = cacheMaps.get(fileName);
        }
        return cacheMap;
    }

    /**
     * Asks the loader to read another cache file and merge it into the active map. fileName must
     * be non-null. Files marked not found and the current file are skipped, and the reply takes
     * the loader receiver's merge branch.
     */
    public final void mergeAndDelete(String fileName) {
        if (fileName.length() > 0) {
            if (!isMarkedNotFound(this, fileName)) {
                if (!fileName.equals(currentFileName)) {
                    Intent mergeIntent = new Intent(this, AudioCacheLoader.class);
                    mergeIntent.putExtra("com.mivorio.dev455392.app980266.extra.FILENAME", fileName);
                    mergeIntent.putExtra("com.mivorio.dev455392.app980266.extra.MERGE_AND_DELETE", true);
                    startService(mergeIntent);
                }
            }
        }
    }

    /**
     * Registers the active map under the current name before saving, so the saver finds the latest
     * map even if the registry entry was replaced.
     */
    private void saveCurrentCache() {
        putCacheMap(currentFileName, cache);
        saveCache(currentFileName);
    }

    /**
     * Adopts the registered map for fileName, merging the active map into it when merge is true.
     * When none is registered, it starts from a fresh empty map, registers it and requests a load.
     * The current name changes last, after the new map is in place.
     */
    private void switchToCache(String fileName, boolean merge) {
        AudioCacheMap current = getCacheMap(fileName);
        if (current == null) {
            cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            cache.statusListener = cacheStatusListener;
            putCacheMap(fileName, cache);
            loadFile(fileName);
        } else {
            current.deleteListener = deleteListener;
            current.statusListener = cacheStatusListener;
            if (merge && cache != null && current != cache) {
                current.mergeFrom(cache);
            }
            cache = current;
        }
        currentFileName = fileName;
    }

    /**
     * fileName must be non-null. Choosing the current file does nothing. With a file already
     * current, that file is saved and the new one adopted without merging. With none current, the
     * entries gathered so far are merged into the newly chosen file.
     */
    public final void selectCache(String fileName) {
        if (fileName.length() > 0) {
            if (cache != null) {
                if (fileName.equals(currentFileName)) {
                    return;
                }
                if (currentFileName != null && currentFileName.length() > 0) {
                    saveCurrentCache();
                } else {
                    switchToCache(fileName, true);
                    return;
                }
            }

            switchToCache(fileName, false);
        }
    }

    /**
     * Both stamps start at 0, so a new service reports no unsaved changes until its first status
     * change.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * The set is created lazily. Adding a URI that is already present leaves a single entry.
     */
    private void trackPendingDownload(String uri) {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<String>();
        }
        pendingUrls.add(uri);
    }

    /**
     * A null URI or an absent set both count as not pending.
     */
    final boolean isPendingDownload(String uri) {
        boolean tracked = pendingUrls != null && uri != null;
        if (tracked) {
            tracked = pendingUrls.contains(uri);
        }
        return tracked;
    }

    /**
     * Plain download: no overwrite, no autoplay, no autoplay intent.
     */
    public final boolean downloadFile(String from) {
        return startDownload(from, false, false, null);
    }

    /**
     * Creates the builder once and reuses it. Content text and progress set for one notification
     * stay on the builder and carry into later builds.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Returns true when the URI is already pending, the download started, or the file is already
     * cached. In the cached case it sets READY and broadcasts ALREADY_IN_CACHE. It returns false
     * without a map or URI, or when storage is unavailable.
     */
    public final boolean startDownload(String from, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPendingDownload(from)) {
            return true;
        }
        String toPath = "";
        boolean downloadStarted = false;
        if (cache != null && from != null && from.length() > 0) {
            // Short-circuit order matters: the path is read only when overwrite is false and the
            // item is downloaded. For example, a downloaded item whose file still exists leaves
            // toPath set to that path for the already-in-cache broadcast.
            if (overwrite || !cache.isDownloaded(from) || !new File((toPath = cache.getPath(from))).exists()) {
                if (StorageChecker.isStorageAvailable()) {
                    // The notification is shown before the downloader starts, so the service is in
                    // the foreground while it runs; only a download that starts is counted.
                    Notification notification = getNotificationBuilder()
                            .setContentText(toPath)
                            .build();
                    // Going foreground before the downloader starts keeps the service in the
                    // foreground for the whole download, and the count rises only on this path.
                    showDownloadNotification(notification);
                    cache.setStatus(from, CacheItem.CacheStatus.QUEUED);
                    // The cache directory is created before the path is made, so the downloader
                    // can write into it.
                    new File(cache.getDirectory()).mkdirs();
                    // A fresh path is stored in the map, and the intent reads it back from the
                    // map.
                    toPath = cache.createPath(from);
                    cache.setPath(from, toPath);
                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("com.mivorio.dev455392.app980266.extra.FROM_URI", from);
                    intent.putExtra("com.mivorio.dev455392.app980266.extra.TO_PATH", cache.getPath(from));
                    intent.putExtra("com.mivorio.dev455392.app980266.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.mivorio.dev455392.app980266.extra.AUTOPLAY", autoplay);
                    // Tags the download with the current file name so later replies can tell
                    // whether it still belongs to the active cache.
                    intent.putExtra("com.mivorio.dev455392.app980266.extra.AUDIO_CACHE_FILENAME", this.currentFileName);
                    intent.putExtra("com.mivorio.dev455392.app980266.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null) {
                        intent.putExtra("com.mivorio.dev455392.app980266.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }
                    intent.putExtra("com.mivorio.dev455392.app980266.extra.OVERWRITE", false);
                    ArrayList<String> unacceptableMimes = new ArrayList<String>();
                    unacceptableMimes.add("text/html");
                    intent.putStringArrayListExtra("com.mivorio.dev455392.app980266.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimes);
                    startService(intent);
                    // Tracking after the start makes the DOWNLOADING reply find the URI pending
                    // and not count it a second time.
                    trackPendingDownload(from);
                    downloadStarted = true;
                }
            } else {
                this.cache.setStatus(from, CacheItem.CacheStatus.READY);
                broadcastAlreadyInCache(from, toPath);
                downloadStarted = true;
            }
        }
        return downloadStarted;
    }

    /**
     * Only QUEUED or DOWNLOADING items get a cancel request. The outcome returns as a
     * FileDownloader CANCELLED broadcast.
     */
    public final void cancelDownload(String from) {
        if (cache != null && from != null && from.length() > 0) {
            CacheItem.CacheStatus status = cache.getStatus(from);
            if (status == CacheItem.CacheStatus.QUEUED
                    || status == CacheItem.CacheStatus.DOWNLOADING) {
                Intent localIntent = new Intent("com.mivorio.dev455392.app980266.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                localIntent.putExtra("com.mivorio.dev455392.app980266.extra.FROM_URI", from);
                localIntent.putExtra("com.mivorio.dev455392.app980266.extra.TIMESTAMP", System.currentTimeMillis());
                localIntent.putExtra("com.mivorio.dev455392.app980266.extra.AUDIO_CACHE_FILENAME", currentFileName);

                startService(localIntent);
            }
        }
    }

    /**
     * Returns true when storage is available and the item is marked downloaded, even if it has no
     * stored path. An existing file is deleted asynchronously and the outcome is broadcast. A file
     * already gone just has its flags reset, with no broadcast.
     */
    public final boolean deleteCachedFile(String uri) {
        if (cache != null && uri != null && uri.length() > 0) {
            boolean canProcess = false;
            if (StorageChecker.isStorageAvailable()) {
                canProcess = cache.isDownloaded(uri);
            }
            if (canProcess) {
                final String from = uri;
                final String filePath = cache.getPath(from);
                if (filePath != null && filePath.length() > 0) {
                    File file = new File(filePath);
                    if (file.exists()) {
                        // On success the item stays in the map as READY and not downloaded, so a
                        // later startDownload fetches it again.
                        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public void onDeleteComplete(boolean deleted) {
                                if (deleted) {
                                    cache.setDownloaded(from, false);
                                    cache.setStatus(from, CacheItem.CacheStatus.READY);
                                    broadcastDeleted(from, filePath);
                                } else {
                                    broadcastErrorMessage(from, getString(R.string.unable_to_delete_file, filePath));
                                }
                            }
                        });
                        task.execute(filePath);
                    } else {
                        cache.setDownloaded(from, false);
                        cache.setStatus(from, CacheItem.CacheStatus.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Every map the service creates uses this same value.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Like the getters below, it returns an empty string when no active map exists, as after
     * onDestroy.
     */
    public final String getCacheDirectory() {
        String result = "";
        if (cache != null) {
            result = cache.getDirectory();
        }
        return result;
    }

    /**
     * Returns CacheItem.empty() instead of null when no map exists.
     */
    public final CacheItem getCacheItem(String uri) {
        CacheItem item;
        if (cache != null) {
            item = cache.getItem(uri);
        } else {
            item = CacheItem.empty();
        }
        return item;
    }

    /**
     * True whenever the active map holds the URI, whether or not its file has been downloaded.
     */
    public final boolean isTracked(String uri) {
        boolean tracked = false;
        if (cache != null) {
            tracked = cache.contains(uri);
        }
        return tracked;
    }

    /**
     * Unlike isTracked, this checks the downloaded flag.
     */
    public final boolean hasEntry(String uri) {
        boolean tracked = false;
        if (cache != null) {
            tracked = cache.isDownloaded(uri);
        }
        return tracked;
    }

    /**
     * The setters below change the active map directly and do nothing when there is none.
     */
    public final void setFileFlag(String fileName, boolean flag) {
        if (cache != null) {
            cache.setDownloaded(fileName, flag);
        }
    }

    public final void setFileBytes(String fileName, int bytes) {
        if (cache != null) {
            cache.setBytes(fileName, bytes);
        }
    }

    public final void setFileStatus(String fileName, CacheItem.CacheStatus status) {
        if (cache != null) {
            cache.setStatus(fileName, status);
        }
    }

    public final void setFileBytesAndStatus(String fileName, int bytes, CacheItem.CacheStatus status) {
        if (cache != null) {
            cache.setBytesAndStatus(fileName, bytes, status);
        }
    }

    public final String getFilePath(String from) {
        String path = "";
        if (cache != null) {
            path = cache.getPath(from);
        }
        return path;
    }

    public final String getFileName(String uri) {
        String fileName = "";
        if (cache != null) {
            fileName = cache.getFileName(uri);
        }
        return fileName;
    }

    /**
     * Unregisters the receivers first so late replies cannot change state during teardown. It then
     * saves pending changes while the map still exists, and detaches the listeners because the map
     * may stay reachable through the static registry.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Gives in-process clients direct access to this service through a LocalBinder. A new binder
     * is made for each bind.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<AudioCacheService>(this);
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again later.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * The broadcast helpers below all use the default category and go through the local manager,
     * so only receivers in this process see them.
     */
    final void broadcastDownloaded(String from, String to) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev455392.app980266.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev455392.app980266.extra.FROM_URI", from);
        intent.putExtra("com.mivorio.dev455392.app980266.extra.TO_PATH", to);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String from, String to) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev455392.app980266.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev455392.app980266.extra.FROM_URI", from);
        intent.putExtra("com.mivorio.dev455392.app980266.extra.TO_PATH", to);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev455392.app980266.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev455392.app980266.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev455392.app980266.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev455392.app980266.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String from, String to) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev455392.app980266.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev455392.app980266.extra.FROM_URI", from);
        intent.putExtra("com.mivorio.dev455392.app980266.extra.TO_PATH", to);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends a generic error whose FILE extra is an empty string and that has no ERROR_MESSAGE.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev455392.app980266.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev455392.app980266.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends the message and the URI it concerns. Unlike the downloader error path, the message
     * travels in ERROR_MESSAGE.
     */
    final void broadcastErrorMessage(String key, String message) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev455392.app980266.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev455392.app980266.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.mivorio.dev455392.app980266.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Stores a "notfound_" plus file name flag in the private "AudioCacheService" preferences.
     * Null or empty names are ignored.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();    // Apply is async and returns void.
                }
            }
        }
    }

    /**
     * Reads the flag that markNotFound writes. Unknown, null and empty names give false.
     */
    private static boolean isMarkedNotFound(Context context, String fileName) {
        boolean notFound = false;
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                notFound = prefs.getBoolean("notfound_" + fileName, false);
            }
        }
        return notFound;
    }

}
