package com.mivorio.dev455392.app980266;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the embedded metadata of a local file, or of a remote file by its URL
 */
public class LocalInfoTask extends InfoTask<String> {
    /**
     * Order of the parts in the description: title, artist, album, year.
     */
    private static final int[] KEYS = {MediaMetadataRetriever.METADATA_KEY_TITLE, MediaMetadataRetriever.METADATA_KEY_ARTIST,
            MediaMetadataRetriever.METADATA_KEY_ALBUM, MediaMetadataRetriever.METADATA_KEY_YEAR};

    public LocalInfoTask(OnlineInfoTask.ResultListener listener) {
        super(listener);
    }

    @Override
    protected AudioResult doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // A URL goes through the form that takes request headers, here none; anything else is
            // read as a path.
            if (uris[0].startsWith("http://") || uris[0].startsWith("https://")) {
                retriever.setDataSource(uris[0], new HashMap<String, String>());
            } else {
                retriever.setDataSource(uris[0]);
            }
            return readMetadata(retriever);
        } catch (RuntimeException e) {
            return AudioResult.empty();
        } finally {
            release(retriever);
        }
    }

    /**
     * Joins title, artist, album and year, where present, as the result's description
     * @return the result, or the empty result when the file has none of them
     */
    static AudioResult readMetadata(MediaMetadataRetriever retriever) {
        StringBuilder text = new StringBuilder();
        for (int key : KEYS) {
            String value = retriever.extractMetadata(key);
            if (value != null && value.length() > 0) {
                // Separator only between present values: a title and a year alone give "Title -
                // 2001".
                text.append(text.length() > 0 ? " - " : "").append(value);
            }
        }
        return text.length() > 0 ? new AudioResult(text.toString()) : AudioResult.empty();
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            // Failures are ignored so that, from the finally block, they never replace the result.
            retriever.release();
        } catch (IOException | RuntimeException e) {
            // nothing left to free
        }
    }
}
