/*
 * Runnable for a failed Radio177868 lookup: it removes dialog 3, then shows a long
 * unable_to_get_track_info toast.
 */
package com.elnovan.tokyo;

import android.widget.Toast;

final class Radio177868TrackInfoErrorToast
	implements Runnable
{

	final Radio177868 activity;

	Radio177868TrackInfoErrorToast(Radio177868 radio177868)
	{
		activity = radio177868;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
