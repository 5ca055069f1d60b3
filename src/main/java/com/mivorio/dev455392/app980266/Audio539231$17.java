/*
 * Fills the owner's track info fields for one item, taking artist, album and year from the
 * looked-up info when there is any, then replaces dialog 3 with dialog 2 to show them.
 */
package com.mivorio.dev455392.app980266;

final class Audio539231$17 implements DialogListener {
    final Audio539004 owner;
    final AudioItem item;

    Audio539231$17(Audio539004 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /**
     * Show info
     * @param info retrieved track info, or null if none
     */
    @Override
    public final void onTrackInfo(TrackInfo info) {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.trackTitle = item.title;
        // With no looked-up info, artist, album and year are set to empty strings rather than
        // null.
        if (info != null) {
            owner.trackArtist= info.artist;
            owner.trackAlbum= info.album;
            owner.trackYear= info.year;
        } else {
            owner.trackArtist= "";
            owner.trackAlbum= "";
            owner.trackYear= "";
        }
        owner.trackShoutcast= "";
        owner.trackDescription= item.description;
        owner.updateTrackInfoView();
        owner.showingTrackInfo = true;
        owner.refreshTrackInfoView();
        owner.showDialog(2);
    }
}
