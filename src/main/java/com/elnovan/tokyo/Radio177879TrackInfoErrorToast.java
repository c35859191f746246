/*
 * For a failed track-info lookup, removes dialog 3 and then shows a long unable_to_get_track_info
 * toast. No track fields are touched.
 */
package com.elnovan.tokyo;

import android.widget.Toast;

final class Radio177879TrackInfoErrorToast implements Runnable {
    final Radio177879 activity;

    Radio177879TrackInfoErrorToast( Radio177879 radio ) {
        this.activity = radio;
    }

    @Override
    public final void run() {
        this.activity.removeDialog( 3 );
        Toast.makeText( this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
    }
}
