package com.elnovan.tokyo;

import android.widget.Toast;

final class Radio177878$18 implements Runnable {

  final Radio177878 this$0;

  Radio177878$18(Radio177878 radio177878) {
    this$0 = radio177878;
  }

  @Override
  public final void run() {
    this$0.removeDialog(3);
    // Dismisses dialog 3.
    Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
