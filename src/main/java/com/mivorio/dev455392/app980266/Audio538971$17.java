package com.mivorio.dev455392.app980266;

final class Audio538971$17 implements DialogListener {

    final Audio539004 outer;
    final AudioItem item;

    Audio538971$17(Audio539004 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo track) {
        // Fill in the track details and show the dialog.
        outer.removeDialog(3);
        outer.resetTrackInfo();
        outer.trackTitle = item.title;

        // A null track still shows the dialog, with blank artist, album and year.
        if (track != null) {
            outer.trackArtist = track.artist;
            outer.trackAlbum = track.album;
            outer.trackYear = track.year;
        }
        else {
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackYear = "";
        }

        // The stream status is always cleared, since a file gives none.
        outer.trackShoutcast = "";

        outer.trackDescription = item.description;
        outer.updateTrackInfoView();
        outer.showingTrackInfo = true;
        outer.refreshTrackInfoView();
        outer.showDialog(2);
    }
}
