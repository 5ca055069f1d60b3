package com.mivorio.dev455392.app980266;

final class Audio538971$16 implements OnlineInfoTask.ResultListener {

    final Audio539004 outer;
    final AudioItem item;

    Audio538971$16(Audio539004 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onResult(AudioResult result) {
        // Hands the result to the activity.
        outer.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String uri, int errorStatus) {
        // Only error status -3 and -1 keep the failed URI; other errors are dropped here.
        if (errorStatus == -3 || errorStatus == -1) {
            outer.lastBad7Html = uri;
        }
    }
}
