package com.melrotor.songs.lasthits;

import android.content.Context;
import android.content.res.Resources;

final class ActivityTitles {
    private ActivityTitles() {
    }

    /**
     * The title of the screen at index in activity_000_classes (its "<name>_activity_title"
     * string), or the app's label for an index outside the array.
     */
    static String getTitle(Context context, int index) {
        Resources resources = context.getResources();
        String[] classes = resources.getStringArray(R.array.activity_000_classes);
        if (index < 0 || index >= classes.length) {
            return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        }
        int id = resources.getIdentifier(classes[index] + "_activity_title", "string", context.getPackageName());
        return id != 0 ? resources.getString(id) : classes[index];
    }
}
