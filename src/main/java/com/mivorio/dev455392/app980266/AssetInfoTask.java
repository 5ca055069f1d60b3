/*
 * Reads the embedded metadata of a packaged asset on the info task's background thread and hands
 * it back as an AudioResult for the listener given to the constructor. Any runtime failure gives
 * the shared empty result instead.
 */
package com.mivorio.dev455392.app980266;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the embedded metadata of an asset
 */
public class AssetInfoTask extends InfoTask<AssetFileDescriptor> {
    public AssetInfoTask(OnlineInfoTask.ResultListener listener) {
        super(listener);
    }

    @Override
    protected AudioResult doInBackground(AssetFileDescriptor... descriptors) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An asset sits inside the APK, so the retriever needs the offset and length of its
            // slice of the file, not just the descriptor.
            retriever.setDataSource(descriptors[0].getFileDescriptor(), descriptors[0].getStartOffset(), descriptors[0].getLength());
            return LocalInfoTask.readMetadata(retriever);
        } catch (RuntimeException e) {
            return AudioResult.empty();
        } finally {
            // Runs on success and on failure, so the retriever is freed either way.
            LocalInfoTask.release(retriever);
        }
    }
}
