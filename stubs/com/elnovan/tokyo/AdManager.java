package com.elnovan.tokyo;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the glue to an ad service, which is not rebuilt here. No ad is ever loaded, so the
 * ad area a screen names is hidden and refreshing does nothing.
 */
public class AdManager {

    public static void loadInto(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.setVisibility(View.GONE);
        }
    }

    public static void refresh() {
    }
}
