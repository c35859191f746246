package com.elnovan.tokyo;

import android.widget.Toast;

final class Radio177871$18 implements Runnable {
    final Radio177871 this$0;

    Radio177871$18(Radio177871 radio) {
        this$0 = radio;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
