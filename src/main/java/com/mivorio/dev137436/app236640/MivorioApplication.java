package com.mivorio.dev137436.app236640;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.multidex.MultiDex;

import java.util.Date;

public class MivorioApplication extends AirBopApplication
{
    public static ForegroundListener foregroundListener;

    public interface ForegroundListener {
        void onForegroundChanged(boolean isForeground);
    }

    /**
     * appContext is only set in onCreate, so a background dispatch before then passes null.
     */
    static void dispatchForeground(boolean isForegound) {
        if (isForegound)
            ForegroundMonitor.onForeground();
        else
            ForegroundMonitor.onBackground(appContext);
    }

    /**
     * Counts started-but-not-stopped activities. 0 to 1 means the app came to the foreground, 1 to
     * 0 means it went to the background. Rotation stops and restarts activities, so the count can
     * briefly change around these edges.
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
        // Must run before any other code touches classes that may sit outside the primary dex, so
        // it comes straight after super.attachBaseContext.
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
                if (activityCount == 0 && foregroundListener != null)
                    foregroundListener.onForegroundChanged(false);
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

            @Override
            public void onActivityDestroyed(Activity activity) {}
        });

        // Static copies are filled here, so getAppContext() returns null before onCreate runs.
        resources = getResources();
        appContext = getApplicationContext();

        AppStartup.run();

		 AppAds.init(this);

		 // Android Rate
		 a.a.a.a_2 rate = a.a.a.a_2.a(this);

		 rate.c = 1;
		 rate.d = 0;
		 rate.e_3 = 1;
         rate.b_3.g_3 = R.string.rate_popup_text;

         // Record the install date on first launch and count launches
         SharedPreferences pref = rate.a_5.getSharedPreferences("android_rate_pref_file", 0);
         // A stored 0 is the "not yet recorded" marker, so the install date is written only once,
         // on the first launch that finds it missing.
         long l = pref.getLong("android_rate_install_date", 0);
         boolean flag = false;
         if (l == 0L)
         {
             flag = true;
         }
		 if(flag) {
             Context context = rate.a_5;
             long l2 = (new Date()).getTime();
             SharedPreferences.Editor editor = a.a.a.e.a(context);
             editor.putLong("android_rate_install_date", l2);
             editor.apply();
		 }
		 Context context1 = rate.a_5;
		 // Incremented on every process start through onCreate, not on every activity launch.
		 int i = a.a.a.e.c(rate.a_5) + 1;
		 SharedPreferences.Editor editor1 = a.a.a.e.a(context1);
		 editor1.putInt("android_rate_launch_times", i);
		 editor1.apply();
    }
}
