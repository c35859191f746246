package com.elnovan.tokyo;

import android.widget.Toast;

final class Radio177868$18
	implements Runnable
{

	final Radio177868 this$0;

	Radio177868$18(Radio177868 radio177868)
	{
		this$0 = radio177868;
	}

	@Override
	public final void run()
	{
		// Dialog 3 is dismissed before the failure toast. No track-info fields change.
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
