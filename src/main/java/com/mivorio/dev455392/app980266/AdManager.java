package com.mivorio.dev455392.app980266;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this project: it loads and shows nothing,
 * and the ad layout stays empty.
 */
public final class AdManager {
    private AdManager() {
    }

    /**
     * Does nothing and adds no views, so the ad layout stays empty and nothing waits on an ad
     * loading.
     */
    public static void load(Activity activity, LinearLayout adLayout) {
    }

    public static void resume() {
    }
}
