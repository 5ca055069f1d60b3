package com.mivorio.dev455392.app980266;

final class Audio539236$17 implements DialogListener {
	final Audio539236 audio;
	final AudioItem item;

	Audio539236$17(Audio539236 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public void onTrackInfo(TrackInfo trackInfo) {
		// The progress dialog is removed before the track-info dialog is shown.
		audio.removeDialog(Audio539236.DIALOG_PROGRESS);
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
		// Ready is set before showDialog, so the dialog sees filled-in fields.
		audio.showingTrackInfo = true;
		audio.refreshTrackInfoView();
		audio.showDialog(Audio539236.DIALOG_TRACK_INFO);
	}
}
