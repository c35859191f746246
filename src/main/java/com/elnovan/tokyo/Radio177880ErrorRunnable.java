/*
 * Removes dialog 3 from the given radio and shows a long toast saying track info could not be
 * obtained.
 */
package com.elnovan.tokyo;

import android.widget.Toast;

final class Radio177880ErrorRunnable implements Runnable {

	final Radio177880 radio;

	Radio177880ErrorRunnable(Radio177880 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
