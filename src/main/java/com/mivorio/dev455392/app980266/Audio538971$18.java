package com.mivorio.dev455392.app980266;

// Anonymous inner class.
final class Audio538971$18 implements Runnable {

    final Audio538971 outer;
    final AudioItem item;

    Audio538971$18(Audio538971 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        // Fill in the track details and show the dialog.
        outer.removeDialog(3);
        Audio538971.access$4500(outer);
        Audio538971.access$4700(outer);
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoGenre = "";
        outer.infoComment = "";
        outer.infoDescription = item.description;
        Audio538971.access$4300(outer);
        outer.showingInfo = true;
        outer.showDialog(2);
    }
}
