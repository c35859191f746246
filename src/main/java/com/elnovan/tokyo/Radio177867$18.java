package com.elnovan.tokyo;

import android.widget.Toast;

final class Radio177867$18 implements Runnable {
    final Radio177867 this$0;

    Radio177867$18(Radio177867 radio177867) {
        this.this$0 = radio177867;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
