package com.mivorio.dev455392.app980266;

// Anonymous inner class.
final class Audio538971$17 implements DialogListener {

    final Audio538971 outer;
    final AudioItem item;

    Audio538971$17(Audio538971 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo track) {
        // Fill in the track details and show the dialog.
        outer.removeDialog(3);
        Audio538971.access$4500(outer);
        outer.infoTitle = item.title;

        // A null track still shows the dialog, with blank artist, album and genre.
        if (track != null) {
            outer.infoArtist = track.artist;
            outer.infoAlbum = track.album;
            outer.infoGenre = track.genre;
        }
        else {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
        }

        // The comment is always cleared since the track gives none.
        outer.infoComment = "";

        outer.infoDescription = item.description;
        Audio538971.access$4300(outer);
        outer.showingInfo = true;
        Audio538971.access$4700(outer);
        outer.showDialog(2);
    }
}
