package com.mivorio.dev455392.app980266;

import android.widget.Toast;

final class Audio539236$19 implements Runnable {
	final Audio539236 audio;

	Audio539236$19(Audio539236 audio) {
		this.audio = audio;
	}

	@Override
	public void run() {
		// On failure the progress dialog is removed and a message is shown instead of the track info.
		audio.removeDialog(Audio539236.DIALOG_PROGRESS);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
