/*
 * Closes dialog 3 on a Radio177875 screen and shows the unable-to-get-track-info message as a long
 * toast.
 */
package com.elnovan.tokyo;

import android.widget.Toast;

final class Radio177875TrackInfoErrorToast implements Runnable {

    final Radio177875 radio;

    Radio177875TrackInfoErrorToast(Radio177875 activity) {
        this.radio = activity;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
