package com.mivorio.dev455392.app980266;

import android.os.AsyncTask;

/**
 * A track-info lookup in the background; its listener hears the result on the main thread
 */
public abstract class InfoTask<Params> extends AsyncTask<Params, Void, AudioResult> {
    protected final OnlineInfoTask.ResultListener listener;

    protected InfoTask(OnlineInfoTask.ResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(AudioResult result) {
        // Runs on the main thread with whatever doInBackground returned, empty results included.
        listener.onResult(result);
    }
}
