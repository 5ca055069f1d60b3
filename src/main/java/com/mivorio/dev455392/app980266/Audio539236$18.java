package com.mivorio.dev455392.app980266;

final class Audio539236$18 implements Runnable {
	final /* synthetic */ Audio539236 audio;
	final /* synthetic */ AudioItem item;

	Audio539236$18(Audio539236 a_audio, AudioItem a_item) {
		audio = a_audio;
		item = a_item;
	}

	@Override
	public void run() {
		// Same outcome as the track-info listener but with no fetched data: only title and
		// location are filled in.
		audio.removeDialog(3);
		audio.resetTrackInfo();
		// The remaining fields are cleared so no previous track's details appear.
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoView();
		audio.showingTrackInfo = true;
		audio.refreshTrackInfoView();
		audio.showDialog(2);
	}
}
