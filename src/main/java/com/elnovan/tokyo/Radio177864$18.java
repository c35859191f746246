package com.elnovan.tokyo;

import android.widget.Toast;

final class Radio177864$18 implements Runnable {

	final Radio177864 radio;

	Radio177864$18(final Radio177864 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed before the toast so it does not stay open.
		this.radio.removeDialog(3);
		Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();
	}
}
