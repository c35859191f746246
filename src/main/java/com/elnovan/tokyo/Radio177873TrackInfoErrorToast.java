/*
 * Runnable that reports a failed track-info lookup on a Radio177873 by removing dialog 3 and
 * showing a long unable_to_get_track_info toast.
 */
package com.elnovan.tokyo;

import android.widget.Toast;

final class Radio177873TrackInfoErrorToast implements Runnable {
    
    final Radio177873 owner;
    
    Radio177873TrackInfoErrorToast(Radio177873 radio177873) {
        owner = radio177873;
    }

    @Override
    public final void run() {
        // Dismiss progress dialog.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
