/*
 * Handles a failed track-info lookup by removing dialog 3 from the activity, then showing a long
 * toast with the unable_to_get_track_info message.
 */
package com.elnovan.tokyo;

import android.widget.Toast;

final class Radio177871TrackInfoErrorToast implements Runnable {
    final Radio177871 activity;

    Radio177871TrackInfoErrorToast(Radio177871 radio) {
        activity = radio;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
