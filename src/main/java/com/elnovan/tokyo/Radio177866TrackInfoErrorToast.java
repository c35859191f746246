package com.elnovan.tokyo;

import android.widget.Toast;

/**
 * Used when track info could not be fetched: closes dialog 3 and shows a long toast.
 */
final class Radio177866TrackInfoErrorToast implements Runnable {
	final Radio177866 radio;

	Radio177866TrackInfoErrorToast(Radio177866 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		// Remove Track Info dialog and pop up a toast with error
		radio.removeDialog(3);
		
		// Pop up a toast saying that we were unable to get track info.
		Toast.makeText(radio,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
