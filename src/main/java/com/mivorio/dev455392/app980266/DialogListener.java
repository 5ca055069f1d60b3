package com.mivorio.dev455392.app980266;

/**
 * Shows the track-info dialog for fetched track details
 */
public interface DialogListener {
    /**
     * @param info the details, or null if none were found
     */
    void onTrackInfo(TrackInfo info);
}
