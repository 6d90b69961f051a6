package com.mivorio.dev137436.app236640;

/**
 * Formats a playback position for the time display.
 */
public class TimeFormat {

    /**
     * Milliseconds as minutes and two-digit seconds ("m:ss"); the minutes go past 59 rather than
     * adding an hour field, e.g. 3723000 gives "62:03".
     */
    public static String format(int millis) {
        // Integer division drops the part below a second, so 59999 gives "0:59" and never rounds
        // up.
        int totalSeconds = millis / 1000;
        int seconds = totalSeconds % 60;
        return (totalSeconds / 60) + (seconds < 10 ? ":0" : ":") + seconds;
    }
}
