/*
 * On a Radio177876 screen, removes dialog 3 and shows the unable-to-get-track-info message as a
 * long toast.
 */
package com.elnovan.tokyo;

import android.widget.Toast;

final class Radio177876TrackInfoErrorToast implements Runnable {

	final Radio177876 activity;

	Radio177876TrackInfoErrorToast(final Radio177876 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
