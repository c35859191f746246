package com.elnovan.tokyo;

import android.widget.Toast;

final class Radio177876$18 implements Runnable {

	final Radio177876 this$0;

	Radio177876$18(final Radio177876 this$0) {
		this.this$0 = this$0;
	}

	@Override
	public final void run() {
		// Dialog 3 is dismissed before the failure toast is shown.
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
