package com.mivorio.dev455392.app980266;

import android.content.Context;

/**
 * The app's name as it is shared
 */
public final class AppInfo {
    private AppInfo() {
    }

    /**
     * @return string resource of the app's label, 0 if it has none
     */
    public static int getShareAppId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getShareAppName(Context context, int shareAppId) {
        // labelRes is 0 when the label is a literal string rather than a resource; then the
        // package manager loads the label instead.
        if (shareAppId > 0) {
            return context.getString(shareAppId);
        }
        return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }
}
