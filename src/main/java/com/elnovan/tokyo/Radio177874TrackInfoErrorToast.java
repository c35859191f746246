/*
 * Handles a failed track-info lookup by removing dialog 3 and showing a long
 * unable_to_get_track_info toast. No track fields change.
 */
package com.elnovan.tokyo;

import android.widget.Toast;

final class Radio177874TrackInfoErrorToast implements Runnable {
	final Radio177874 radio;
	
	Radio177874TrackInfoErrorToast(Radio177874 radio) {
		this.radio = radio;
	}
	
	@Override
	public final void run() {
		// Dialog 3 is dismissed before the failure toast appears.
		radio.removeDialog(3);
		Toast.makeText(radio, 
			   	       R.string.unable_to_get_track_info, 
			   	       Toast.LENGTH_LONG).show();
	}
}
