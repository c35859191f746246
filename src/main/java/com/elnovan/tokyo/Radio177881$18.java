package com.elnovan.tokyo;

import android.widget.Toast;

final class Radio177881$18
    implements Runnable
{

    Radio177881$18(Radio177881 radio177881)
    {
        this$0 = radio177881;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // Dialog 3 is removed first.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Radio177881 this$0;
}
