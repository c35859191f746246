/*
 * Runnable for a failed Radio177870 track-info lookup: it removes dialog 3 and shows a long
 * unable_to_get_track_info toast on the owner.
 */
package com.elnovan.tokyo;

import android.widget.Toast;

final class Radio177870TrackInfoErrorToast implements Runnable {
    final Radio177870 owner;

    Radio177870TrackInfoErrorToast(Radio177870 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
