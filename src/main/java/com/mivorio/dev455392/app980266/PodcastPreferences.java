package com.mivorio.dev455392.app980266;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Player settings kept in the default preferences
 */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /**
     * Reads the player type, STREAM unless another one is stored
     * @param context context
     * @return player type
     */
    public static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context).getString("player_type", PlayerType.STREAM.name());
        try {
            // A stored name matching no constant, such as one of a renamed type, falls back to
            // STREAM instead of throwing.
            return PlayerType.valueOf(name);
        } catch (IllegalArgumentException e) {
            return PlayerType.STREAM;
        }
    }
}
