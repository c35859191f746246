/*
 * Handles a failed track-info lookup by closing dialog 3 and showing a toast.
 */
package com.elnovan.tokyo;

import android.widget.Toast;

final class Radio177867TrackInfoErrorToast implements Runnable {
    final Radio177867 activity;

    Radio177867TrackInfoErrorToast(Radio177867 radio177867) {
        this.activity = radio177867;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // The literal 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
