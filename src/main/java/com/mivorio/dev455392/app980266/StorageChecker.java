package com.mivorio.dev455392.app980266;

import android.os.Environment;

/**
 * Whether the download cache on external storage can be used
 */
public final class StorageChecker {
    private StorageChecker() {
    }

    public static boolean isStorageAvailable() {
        // Only a writable mount counts; MEDIA_MOUNTED_READ_ONLY gives false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Queued downloads start on their own whenever the cache can be written
     */
    public static boolean canAutoDownload() {
        // The same condition as isStorageAvailable.
        return isStorageAvailable();
    }
}
