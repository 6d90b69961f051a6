package com.mivorio.dev137436.app236640;

import android.content.Context;
import android.content.Intent;

/**
 * Follows the app between foreground and background. Going to the background asks the audio
 * cache service to save its map if it has changed.
 */
public class ForegroundMonitor {

    static boolean isForeground;

    public static void onForeground() {
        isForeground = true;
    }

    /**
     * A null context (before the application's onCreate) asks nothing.
     */
    public static void onBackground(Context context) {
        // The flag changes even when no context is given and no save request is sent.
        isForeground = false;
        if (context == null) return;
        Intent intent = new Intent(context, AudioCacheService.class);
        intent.setAction("com.mivorio.dev137436.app236640.AudioCache.action.SAVE_CACHE");
        // Asks the service to skip the write when its map has not changed.
        intent.putExtra("com.mivorio.dev137436.app236640.extra.ONLY_IF_CHANGED", true);
        // startService creates the service if it is not running, so a save can be asked for at any
        // time.
        context.startService(intent);
    }
}
