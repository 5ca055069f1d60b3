package com.mivorio.dev455392.app980266;

final class TrackInfoDialogListener implements DialogListener
{
	final Audio539232 owner;
    final AudioItem item;
    
    TrackInfoDialogListener(final Audio539232 owner, final AudioItem item)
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
		// Dismisses dialog 3 before showing dialog 2 with the fetched details.
		owner.removeDialog(3);
		Audio539232.access$4500(owner);
		owner.infoTitle = item.title;
		if (info != null)
		{
			owner.infoArtist = info.artist;
			owner.infoAlbum = info.album;
			owner.infoGenre = info.genre;
		}
		else
		{
			// Without info, the fields are blanked so values from an earlier track are not shown.
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoGenre = "";
		}
		owner.infoExtra = "";
		owner.infoDescription = item.description;
		Audio539232.access$4300(owner);
		owner.showingTrackInfo = true;
		Audio539232.access$4700(owner);
		owner.showDialog(2);
	}
}
