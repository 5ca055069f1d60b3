/*
 * Shows track info for an item without any looked-up data: title and description come from the
 * item, the other fields are emptied, and dialog 3 is replaced by dialog 2.
 */
package com.mivorio.dev455392.app980266;

/**
 * Show track info using only the item's own title and description
 */
final class Audio539231$18 implements Runnable {
    final Audio539004 owner;
    final AudioItem item;

    Audio539231$18(Audio539004 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }


    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.trackTitle = item.title;
        // This gives the same result as the null-info branch of the Audio539231$17 listener.
        owner.trackArtist= "";
        owner.trackAlbum= "";
        owner.trackYear= "";
        owner.trackShoutcast= "";
        owner.trackDescription = item.description;
        owner.updateTrackInfoView();
        owner.showingTrackInfo = true;
        owner.refreshTrackInfoView();
        owner.showDialog(2);
    }
}
