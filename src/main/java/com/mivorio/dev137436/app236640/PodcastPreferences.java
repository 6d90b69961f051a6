package com.mivorio.dev137436.app236640;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Settings shared by the audio screens, kept in the app's default preferences.
 */
public class PodcastPreferences {

    /**
     * The player type stored under "PLAYER_TYPE" by its enum name; STREAM when none is stored.
     */
    public static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("PLAYER_TYPE", PlayerType.STREAM.name());
        // The default applies only when the key is absent. A stored name that matches no constant
        // makes valueOf throw IllegalArgumentException.
        return PlayerType.valueOf(name);
    }
}
