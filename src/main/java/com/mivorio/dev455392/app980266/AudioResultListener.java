package com.mivorio.dev455392.app980266;

import android.content.Context;

/**
 * Listener the screens extend for the info tasks: a result goes to setMetadataFields
 */
public abstract class AudioResultListener implements OnlineInfoTask.ResultListener {
    protected final Context context;
    /**
     * The item whose info was asked for
     */
    protected final AudioItem item;

    protected AudioResultListener(Context context, AudioItem item) {
        this.context = context;
        this.item = item;
    }

    abstract void setMetadataFields(AudioResult result);

    @Override
    public void onResult(AudioResult result) {
        setMetadataFields(result);
    }

    @Override
    public void onError(String uri, int code) {
    }
}
