/*
 * Ends a failed track-info lookup by removing dialog 3 and showing a long unable_to_get_track_info
 * toast on the Radio177864.
 */
package com.elnovan.tokyo;

import android.widget.Toast;

final class Radio177864TrackInfoErrorToast implements Runnable {

	final Radio177864 radio;

	Radio177864TrackInfoErrorToast(final Radio177864 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		this.radio.removeDialog(3);
		Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();
	}
}
