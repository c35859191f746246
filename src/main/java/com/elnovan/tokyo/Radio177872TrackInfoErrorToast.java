/*
 * Runnable for a failed Radio177872 lookup: it removes dialog 3 and shows a long
 * unable_to_get_track_info toast.
 */
package com.elnovan.tokyo;

import android.widget.Toast;

final class Radio177872TrackInfoErrorToast implements Runnable {
	final Radio177872 radio;
	
	Radio177872TrackInfoErrorToast(Radio177872 radio) {
		this.radio = radio;
	}
	
	@Override
	public final void run() {
	    radio.removeDialog(3);
	    Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
