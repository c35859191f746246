/*
 * Used when track info cannot be fetched: removes dialog 3 from the activity and shows the
 * unable_to_get_track_info message as a long toast.
 */
package com.elnovan.tokyo;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Radio177863 activity;

    TrackInfoErrorRunnable(Radio177863 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
