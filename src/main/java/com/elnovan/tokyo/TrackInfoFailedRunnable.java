package com.elnovan.tokyo;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {
    TrackInfoFailedRunnable(Radio177869 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        //If the dialog wasn't removed before, do it now.
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }

    final Radio177869 radio;
}
