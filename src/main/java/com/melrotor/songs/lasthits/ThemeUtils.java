package com.melrotor.songs.lasthits;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads colours from the app's themes.
 */
final class ThemeUtils {
    /** Sorted by attribute id, as obtainStyledAttributes wants them. */
    private static final int[] THEME_ATTRS = {android.R.attr.disabledAlpha, R.attr.colorAccent};

    private ThemeUtils() {
    }

    /**
     * The resource an attribute of the context's theme points at, or 0.
     */
    static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /**
     * A colour attribute of the context's theme, or -1 when the theme has none.
     */
    static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)
                && value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        return -1;
    }

    static TypedArray getThemeAttributes(Context context, int theme) {
        return context.obtainStyledAttributes(theme, THEME_ATTRS);
    }

    static int getAccentColor(TypedArray attributes) {
        return attributes.getColor(1, -1);
    }

    /**
     * The accent at the theme's disabled alpha, so the indicators show dimmer than the controls.
     */
    static int getIndicatorColor(TypedArray attributes, int accentColor) {
        int alpha = Math.round(255 * attributes.getFloat(0, 0.5f));
        return Color.argb(alpha, Color.red(accentColor), Color.green(accentColor), Color.blue(accentColor));
    }
}
