/*
 * Runnable that opens the track dialog for an item using only its title and description: it
 * removes dialog 3, resets the track fields, blanks artist, album, year and stream status,
 * refreshes the view and then shows dialog 2.
 */
package com.mivorio.dev455392.app980266;

final class Audio538971$18 implements Runnable {

    final Audio539004 outer;
    final AudioItem item;

    Audio538971$18(Audio539004 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        // Fill in the track details and show the dialog.
        outer.removeDialog(3);
        outer.resetTrackInfo();
        outer.trackTitle = item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackYear = "";
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;
        outer.updateTrackInfoView();
        outer.showingTrackInfo = true;
        outer.refreshTrackInfoView();
        outer.showDialog(2);
    }
}
