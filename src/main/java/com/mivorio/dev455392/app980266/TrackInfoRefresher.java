/*
 * Shows a track's info without any looked-up data: closes dialog 3, resets the view, keeps only
 * the item's title and description, blanks the other fields and opens dialog 2.
 */
package com.mivorio.dev455392.app980266;

final class TrackInfoRefresher implements Runnable
{
	final Audio539004 owner;
    final AudioItem item;
    
    TrackInfoRefresher(final Audio539004 owner, final AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run()
	{
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.refreshTrackInfoView();
		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		owner.updateTrackInfoView();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
