package com.mivorio.dev455392.app980266;

import android.widget.Toast;

final class Audio538971$19 implements Runnable {

    final Audio539004 outer;

    Audio538971$19(Audio539004 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        // Show a toast that the track info could not be retrieved.
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
