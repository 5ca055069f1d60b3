package com.mivorio.dev455392.app980266;

import android.widget.Toast;

/**
 * Reports that track info could not be retrieved
 */
final class Audio539231$19 implements Runnable {
    final Audio539004 owner;

    Audio539231$19(Audio539004 owner) {
        this.owner = owner;
    }

    /**
     * Unable to retrieve track info
     */
    @Override
    public final void run() {
        // The progress dialog is removed before the toast so the failure message is not hidden
        // behind it.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
