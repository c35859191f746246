/*
 * Closes dialog 3 on the owner and shows a long toast saying the track information could not be
 * fetched.
 */
package com.elnovan.tokyo;

import android.widget.Toast;

final class Radio177877TrackInfoErrorTask implements Runnable
{
	final Radio177877 owner;

	Radio177877TrackInfoErrorTask(Radio177877 owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
