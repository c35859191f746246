package com.elnovan.tokyo;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads colours from the theme that a theme attribute names, such as the toolbar's.
 */
public class ThemeUtils {

    /**
     * The style the attribute names in the context's theme, 0 when it names none.
     */
    public static int getThemeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /**
     * The colour of text drawn on the toolbar in this theme.
     */
    public static int getToolbarColor(Context themed) {
        return getColor(themed, android.R.attr.textColorPrimary, -1);
    }

    /**
     * The theme's accent colour, or the fallback when it has none.
     */
    public static int getAccentColor(Context themed, int fallback) {
        return getColor(themed, R.attr.colorAccent, fallback);
    }

    private static int getColor(Context themed, int attr, int fallback) {
        TypedArray a = themed.obtainStyledAttributes(new int[] {attr});
        int color = a.getColor(0, fallback);
        a.recycle();
        return color;
    }
}
