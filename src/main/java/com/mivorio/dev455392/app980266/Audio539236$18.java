/*
 * Closes the progress dialog, then shows the track-info dialog filled with only the item's title
 * and description, clearing artist, album, year and shoutcast fields before display.
 */
package com.mivorio.dev455392.app980266;

final class Audio539236$18 implements Runnable {
	final Audio539236 audio;
	final AudioItem item;

	Audio539236$18(Audio539236 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public void run() {
		audio.removeDialog(Audio539236.DIALOG_PROGRESS);
		audio.resetTrackInfo();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoView();
		audio.showingTrackInfo = true;
		audio.refreshTrackInfoView();
		audio.showDialog(Audio539236.DIALOG_TRACK_INFO);
	}
}
