/*
 * On a failed lookup, removes dialog 3 from the activity and shows a long unable_to_get_track_info
 * toast, leaving the track fields unchanged.
 */
package com.elnovan.tokyo;

import android.widget.Toast;

final class Radio177878TrackInfoErrorToast implements Runnable {

  final Radio177878 activity;

  Radio177878TrackInfoErrorToast(Radio177878 radio177878) {
    activity = radio177878;
  }

  @Override
  public final void run() {
    activity.removeDialog(3);
    // Dismisses dialog 3.
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
