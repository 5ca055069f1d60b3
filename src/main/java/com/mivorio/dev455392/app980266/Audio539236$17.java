package com.mivorio.dev455392.app980266;

final class Audio539236$17 implements DialogListener {
	final /* synthetic */ Audio539236 audio;
	final /* synthetic */ AudioItem item;

	Audio539236$17(Audio539236 a_audio, AudioItem a_item) {
		audio = a_audio;
		item = a_item;
	}

	@Override
	public void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown.
		audio.removeDialog(3);
		audio.resetTrackInfo();
		audio.trackInfoTitle = item.title;
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		}
		else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoView();
		// Ready is set before showDialog(2), so the dialog sees filled-in fields.
		audio.showingTrackInfo = true;
		audio.refreshTrackInfoView();
		audio.showDialog(2);
	}
}
