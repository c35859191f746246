package com.elnovan.tokyo;

import android.widget.Toast;

final class Radio177879$18 implements Runnable {
    final Radio177879 this$0;

    Radio177879$18( Radio177879 radio ) {
        this.this$0 = radio;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog( 3 );
        Toast.makeText( this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
    }
}
