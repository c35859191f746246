/*
 * Runnable for a failed track-info lookup on a Radio177865: it removes dialog 3, then builds and
 * shows a long unable_to_get_track_info toast.
 */
package com.elnovan.tokyo;

import android.widget.Toast;

final class Radio177865TrackInfoErrorToast implements Runnable {
    final Radio177865 radio;

    Radio177865TrackInfoErrorToast(Radio177865 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        final Toast toast = Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
        toast.show();
    }
}
