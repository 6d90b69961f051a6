/*
 * Checks two jobs of the application object. ForegroundMonitor's flag must follow an activity's
 * start and stop, and stopping the only activity must start AudioCacheService with a SAVE_CACHE
 * intent flagged ONLY_IF_CHANGED. Each onCreate must also add one launch to the rate library's
 * preferences, while the install date written by the first start is kept.
 */
package com.mivorio.dev137436.app236640;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Field;
import java.time.Duration;

import hotchemi.android.rate.AppRate;

@RunWith(RobolectricTestRunner.class)
public class MivorioApplicationTest {

    @Test
    public void startCountsLaunchesAndBackgroundAsksTheCacheToSave() throws Exception {
        MivorioApplication app = (MivorioApplication) RuntimeEnvironment.getApplication();
        // setup takes the activity through create, start and resume, so the monitor sees the app
        // come to the foreground.
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        assertTrue(ForegroundMonitor.isForeground);
        // Stopping the only activity sends the app to the background, and the cache save is
        // expected to be queued at that moment.
        activity.stop();
        assertFalse(ForegroundMonitor.isForeground);
        Intent save = shadowOf(app).getNextStartedService();
        assertEquals(AudioCacheService.class.getName(), save.getComponent().getClassName());
        assertEquals("com.mivorio.dev137436.app236640.AudioCache.action.SAVE_CACHE", save.getAction());
        assertTrue(save.getBooleanExtra("com.mivorio.dev137436.app236640.extra.ONLY_IF_CHANGED", false));

        // AppRate keeps one instance per process, made for the first application it met.
        Field singleton = AppRate.class.getDeclaredField("singleton");
        singleton.setAccessible(true);
        // With the instance cleared, the onCreate calls below build a new one for this
        // application, so their launches are counted.
        singleton.set(null, null);
        SharedPreferences prefs = app.getSharedPreferences("android_rate_pref_file", 0);
        // Read as a baseline, because earlier starts in this process may already have counted
        // launches.
        int launches = prefs.getInt("android_rate_launch_times", 0);
        app.onCreate(); // the next process start
        long installed = prefs.getLong("android_rate_install_date", 0);
        assertNotEquals(0, installed);
        // Two days later a second start must still add one launch and leave the install date as it
        // was, so two starts give launches + 2.
        ShadowSystemClock.advanceBy(Duration.ofDays(2));
        app.onCreate();
        assertEquals(launches + 2, prefs.getInt("android_rate_launch_times", 0));
        assertEquals(installed, prefs.getLong("android_rate_install_date", 0));
    }
}
