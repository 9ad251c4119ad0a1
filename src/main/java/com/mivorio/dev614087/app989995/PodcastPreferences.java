/*
 * Reads the player type stored under KEY_PLAYER_TYPE in the file named after the package plus
 * _preferences, which is the file Android's default shared preferences use; nothing here writes
 * it.
 */
package com.mivorio.dev614087.app989995;

import android.content.Context;
import android.content.SharedPreferences;

/** The user's audio settings, kept in the app's default preferences. */
final class PodcastPreferences {
    /** Preference key of the player type: the name of a PlayerType constant. */
    static final String KEY_PLAYER_TYPE = "player_type";

    private PodcastPreferences() {
    }

    /** The player type the user chose; STREAM when none is stored or the stored name is unknown. */
    static PlayerType getPlayerType(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(
                context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        String name = prefs.getString(KEY_PLAYER_TYPE, null);
        if (name != null) {
            // Scanning values() instead of calling valueOf turns an unknown stored name into the
            // STREAM fallback instead of an IllegalArgumentException.
            for (PlayerType type : PlayerType.values()) {
                if (type.name().equals(name)) {
                    return type;
                }
            }
        }
        return PlayerType.STREAM;
    }
}
