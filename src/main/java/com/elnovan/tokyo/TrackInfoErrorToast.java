/*
 * Runnable that closes dialog 3 on the radio activity and shows a long toast saying track info is
 * unavailable.
 */
package com.elnovan.tokyo;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {

	private final Radio177862 radio;

	TrackInfoErrorToast(Radio177862 aThis) {
		this.radio = aThis;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);

		Toast.makeText(radio, R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG)
			.show();
	}

}
