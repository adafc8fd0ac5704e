/*
 * Reads the saved player type from the default shared preferences, kept by enum name, falling back
 * to STREAM when none is saved.
 */
package com.melrotor.songs.lasthits;

import android.content.Context;
import android.preference.PreferenceManager;

final class PodcastPreferences {
    private PodcastPreferences() {
    }

    static PlayerType getPlayerType(Context context) {
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("player_type", PlayerType.STREAM.name()));
    }
}
