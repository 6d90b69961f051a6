package com.mivorio.dev137436.app236640;

/**
 * Start-up steps of the application.
 */
public class AppStartup {

    /**
     * Lets the activity lifecycle counts of MivorioApplication reach dispatchForeground.
     */
    public static void run() {
        // Each call replaces the listener with a new one that only forwards the flag to
        // dispatchForeground.
        MivorioApplication.foregroundListener = new MivorioApplication.ForegroundListener() {
            @Override
            public void onForegroundChanged(boolean isForeground) {
                MivorioApplication.dispatchForeground(isForeground);
            }
        };
    }
}
