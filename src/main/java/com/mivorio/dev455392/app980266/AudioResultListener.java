package com.mivorio.dev455392.app980266;

import android.content.Context;

/**
 * Listener the screens extend for the info tasks: a result goes to setMetadataFields
 */
public abstract class AudioResultListener implements OnlineInfoTask.ResultListener {
    /**
     * The item whose info was asked for
     */
    protected final AudioItem item;

    /**
     * @param context the screen that asked
     * @param item the item whose info was asked for
     */
    protected AudioResultListener(Context context, AudioItem item) {
        // The context is not kept; only the item is stored.
        this.item = item;
    }

    abstract void setMetadataFields(AudioResult result);

    @Override
    public void onResult(AudioResult result) {
        setMetadataFields(result);
    }

    /**
     * Errors are dropped, so the fields stay as they were.
     */
    @Override
    public void onError(String uri, int code) {
    }
}
