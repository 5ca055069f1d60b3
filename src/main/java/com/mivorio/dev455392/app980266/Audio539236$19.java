package com.mivorio.dev455392.app980266;

import android.widget.Toast;

final class Audio539236$19 implements Runnable {
	final /* synthetic */ Audio539236 audio;

	Audio539236$19(Audio539236 a_audio) {
		audio = a_audio;
	}

	@Override
	public void run() {
		// On failure the pending dialog 3 is removed and a message is shown instead of dialog 2.
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
