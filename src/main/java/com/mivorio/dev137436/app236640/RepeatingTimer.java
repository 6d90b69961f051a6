package com.mivorio.dev137436.app236640;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second between start() and stop(), e.g. to blink the
 * time display while playback is paused.
 */
public class RepeatingTimer {
    private static final long INTERVAL_MILLIS = 500;

    /**
     * Bound to the main looper, so the task always runs on the UI thread, whichever thread calls
     * start().
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            // Rescheduled after the task finishes, so runs are spaced by the interval plus the
            // task's own running time.
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public RepeatingTimer(Runnable task) {
        this.task = task;
    }

    /**
     * The first run comes one interval after the call. Starting a running timer starts it over.
     */
    public void start() {
        // Without this removal, a second start() would leave two chains ticking, each one every
        // interval.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, INTERVAL_MILLIS);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
