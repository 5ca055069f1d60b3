package com.mivorio.dev455392.app980266;

/**
 * Shows dialog 2 with only the item's own title and description, clearing fields a previous lookup
 * may have filled.
 */
final class TrackInfoRefresher implements Runnable
{
	final Audio539232 owner;
    final AudioItem item;
    
    TrackInfoRefresher(final Audio539232 owner, final AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run()
	{
		owner.removeDialog(3);
		Audio539232.access$4500(owner);
		Audio539232.access$4700(owner);
		owner.infoTitle = item.title;
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoGenre = "";
		owner.infoExtra = "";
		owner.infoDescription = item.description;
		Audio539232.access$4300(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
