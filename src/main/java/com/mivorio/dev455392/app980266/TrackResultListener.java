package com.mivorio.dev455392.app980266;

/**
 * Routes online track-info results back to the owning screen.
 */
final class TrackResultListener implements OnlineInfoTask.ResultListener
{
	final Audio539004 owner;
	final AudioItem item;

	TrackResultListener(final Audio539004 owner, final AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(final AudioResult result)
	{
		owner.showTrackInfo(item, result);
	}
	
	@Override
	public final void onError(String uri, int errorCode)
	{
		// Only error codes -3 and -1 record the failed URI on the owner; others are ignored.
		if ((errorCode == -3)
				|| errorCode == -1)
		{
			owner.lastBad7Html = uri;
		}
	}
}
