/*
 * Closes dialog 3 on the owner and shows a long toast saying that the track info could not be
 * obtained.
 */
package com.mivorio.dev455392.app980266;

import android.widget.Toast;

final class UnableToGetInfoToast implements Runnable
{
	final Audio539004 owner;

	UnableToGetInfoToast(final Audio539004 owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		android.widget.Toast.makeText(owner,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
