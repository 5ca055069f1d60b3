package com.mivorio.dev455392.app980266;

/**
 * Event listener for track info results
 */
final class Audio539231$16 implements OnlineInfoTask.ResultListener {
    /**
     * The audio activity
     */
    final Audio539004 owner;
    // The item for which info has been requested
    final AudioItem item;

    /**
     * Constructor
     * @param owner owner
     * @param item item for which info has been requested
     */
    Audio539231$16(Audio539004 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /**
     * Successfully retrieved track info
     *
     * @param result info
     */
    @Override
    public final void onResult(AudioResult result) {
        // Hands the item and result straight to the owner, which decides how to present them.
        owner.showTrackInfo(item, result);
    }

    /**
     * An error occurred retrieving info
     *
     * @param uri the stream that failed
     * @param code Result code
     */
    @Override
    public final void onError(String uri, int code) {
        // Only result codes -3 and -1 keep the failed URI on the owner; any other error code is
        // dropped and the previous lastBad7Html is left as it was.
        if (code == -3 || code == -1) {
            owner.lastBad7Html = uri;
        }
    }
}
