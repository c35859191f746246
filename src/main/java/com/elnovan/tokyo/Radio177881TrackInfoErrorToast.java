/*
 * Ends a failed track-info lookup by removing dialog 3 from the activity and then showing a long
 * toast with the unable_to_get_track_info message.
 */
package com.elnovan.tokyo;

import android.widget.Toast;

final class Radio177881TrackInfoErrorToast
    implements Runnable
{

    Radio177881TrackInfoErrorToast(Radio177881 radio177881)
    {
        activity = radio177881;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // Dialog 3 is removed first.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Radio177881 activity;
}
