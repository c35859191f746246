package com.elnovan.tokyo;

import android.content.Context;

/**
 * The app's name, shared when there is nothing more particular to share.
 */
public class AppUtils {

    /**
     * The string resource of the app's name.
     */
    public static int getStationId(Context context) {
        return R.string.app_name;
    }

    public static String getAppName(Context context, int nameResId) {
        return context.getString(nameResId);
    }
}
