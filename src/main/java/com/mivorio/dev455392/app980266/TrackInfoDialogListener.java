/*
 * Shows the info dialog for a track once a lookup finishes: closes dialog 3, fills the owner's
 * track fields from the item and from any returned info, blanks the stream field, refreshes the
 * view and opens dialog 2.
 */
package com.mivorio.dev455392.app980266;

final class TrackInfoDialogListener implements DialogListener
{
	final Audio539004 owner;
    final AudioItem item;
    
    TrackInfoDialogListener(final Audio539004 owner, final AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

	/* (non-Javadoc)
	 * @see com.mivorio.dev455392.app980266.DialogListener#onTrackInfo(com.mivorio.dev455392.app980266.TrackInfo)
	 */
	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.trackTitle = item.title;
		// A null info leaves artist, album and year as empty strings instead of values from the
		// previous track.
		if (info != null)
		{
			owner.trackArtist = info.artist;
			owner.trackAlbum = info.album;
			owner.trackYear = info.year;
		}
		else
		{
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
		}
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		owner.updateTrackInfoView();
		owner.showingTrackInfo = true;
		owner.refreshTrackInfoView();
		owner.showDialog(2);
	}
}
