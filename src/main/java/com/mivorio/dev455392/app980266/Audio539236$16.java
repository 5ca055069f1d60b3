package com.mivorio.dev455392.app980266;

final class Audio539236$16 implements OnlineInfoTask.ResultListener {
	final Audio539236 audio;
	final AudioItem item;

	Audio539236$16(Audio539236 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public void onResult(AudioResult result) {
		// Successful results are passed to the owning Audio539236 together with the requested
		// item.
		audio.showTrackInfo(item, result);
	}

	@Override
	public void onError(String uri, int errorId) {
		// Only error ids -3 and -1 keep the failed URI; all other errors are ignored here.
		switch (errorId) {
		case -3:
		case -1:
			audio.lastBadHtml = uri;
			break;
		}
	}
}
