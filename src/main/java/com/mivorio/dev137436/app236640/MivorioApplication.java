/*
 * An Application subclass that installs MultiDex, then counts started activities to report
 * foreground and background changes to one static listener. In onCreate it stores the resources
 * and application context in static fields before AppStartup.run, so calls made from there to
 * getAppContext already see a value. It then initialises ads and starts the rate prompt
 * monitoring.
 */
package com.mivorio.dev137436.app236640;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.multidex.MultiDex;

import hotchemi.android.rate.AppRate;

public class MivorioApplication extends AirBopApplication
{
    /**
     * Single static listener; assigning it replaces any earlier one, and null means changes are
     * dropped.
     */
    public static ForegroundListener foregroundListener;

    public interface ForegroundListener {
        void onForegroundChanged(boolean isForeground);
    }

    /**
     * When going to the background it passes appContext, which stays null until onCreate has run.
     */
    static void dispatchForeground(boolean isForeground) {
        if (isForeground)
            ForegroundMonitor.onForeground();
        else
            ForegroundMonitor.onBackground(appContext);
    }

    /**
     * Number of activities started but not yet stopped; events fire only when the count moves
     * between 0 and 1.
     */
    public int activityCount = 0;

    private static Resources resources;
    private static Context appContext;

	public static Context getAppContext() {
		return appContext;
	}

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installed in attachBaseContext so classes from secondary dex files can load before
        // onCreate runs.
        MultiDex.install(this);
    }

	@Override
	public void onCreate()
	{
		super.onCreate();

        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityStarted(Activity activity) {
                activityCount++;
                // Only the 0 to 1 step reports the foreground; opening more activities raises the
                // count without an event.
                if (activityCount == 1 && foregroundListener != null)
                    foregroundListener.onForegroundChanged(true);
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

            @Override
            public void onActivityResumed(Activity activity) {}

            @Override
            public void onActivityPaused(Activity activity) {}

            @Override
            public void onActivityStopped(Activity activity) {
                activityCount--;
                // Only the last stop reports the background. Example: A starts (1), B starts (2),
                // A stops (1) and nothing fires, then B stops (0) and it fires.
                if (activityCount == 0 && foregroundListener != null)
                    foregroundListener.onForegroundChanged(false);
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

            @Override
            public void onActivityDestroyed(Activity activity) {}
        });

        resources = getResources();
        appContext = getApplicationContext();

        AppStartup.run();

		 AppAds.init(this);

		 // Android Rate
		 // monitor() records the install date on the first launch only and counts launches: once per
		 // process start through onCreate, not on every activity launch.
		 AppRate.with(this).setInstallDays(1).setLaunchTimes(0).setRemindInterval(1)
		         .setMessage(R.string.rate_popup_text).monitor();
    }
}
