/*
 * Runs a small subclass of MivorioActivity under Robolectric to check the toolbar title and
 * colours, the home-as-up setting, up navigation and the delayed ad load. Each test assigns the
 * static parents array before it builds the screen, because Screen's getParentClassNamesArray
 * returns that array. The screen writes the swatch background and the ad load count into fields
 * that the tests read back. setUp starts the rate monitor first, as the application does before
 * any screen opens.
 */
package com.mivorio.dev137436.app236640;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.time.Duration;

import hotchemi.android.rate.AppRate;

/** The base screen as the station screens use it. */
@RunWith(RobolectricTestRunner.class)
public class MivorioActivityTest {
    /**
     * Static, so Screen's getter sees whatever the running test assigned; each test must assign it
     * before buildActivity.
     */
    static String[] parents;

    /** A screen shaped like the station screens. */
    public static class Screen extends MivorioActivity {
        /**
         * One checker is shared by every Screen instance; isParentReachable hands it this screen
         * and the string "material".
         */
        private static final MivorioActivity.ParentChecker checker = new MivorioActivity.ParentChecker();
        /**
         * Holds the last background colour passed to onToolbarSwatchReady; the first test compares
         * it with R.color.primary.
         */
        int swatchBackground;
        /**
         * Counts onDelayedAdLoad calls; it is expected to be 0 right after setup and 1 once the
         * main looper has run two seconds ahead.
         */
        int adLoads;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The first test expects this resource to show as "Radio One" on the toolbar.
            setToolbarTitle(R.string.Radio19474_activity_title);
        }

        @Override
        protected void setContentView() {
            setContentView(R.layout.audio_main);
        }

        @Override
        public String[] getParentClassNamesArray() {
            return parents;
        }

        @Override
        protected boolean isParentReachable() {
            return checker.isReachable(this, "material");
        }

        @Override
        protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
            swatchBackground = backgroundColor;
        }

        @Override
        public void onDelayedAdLoad() {
            adLoads++;
        }
    }

    @Before
    public void setUp() {
        // The application starts the rate monitor before any screen opens.
        AppRate.with(RuntimeEnvironment.getApplication()).monitor();
    }

    @Test
    public void toolbarCarriesTheTitleAndColorsWithoutUpWhenNoParent() {
        // With no parent names, home-as-up is expected to be off.
        parents = new String[0];
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        Toolbar toolbar = (Toolbar) screen.findViewById(R.id.toolbar);
        assertEquals("Radio One", String.valueOf(toolbar.getTitle()));
        assertEquals(0, screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        assertEquals(screen.getResources().getColor(R.color.primary), screen.swatchBackground);
        assertEquals(0, screen.adLoads);
        // Moves the main looper's clock on by two seconds, so that posted delayed work runs; only
        // then does the ad load count rise.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(1, screen.adLoads);
    }

    @Test
    public void upLeadsToTheFirstParentThatIsAScreenOfTheApp() {
        // The first name matches no class of the app, so up is expected to skip it and open the
        // second one.
        parents = new String[] { "com.mivorio.dev137436.app236640.Missing", "com.mivorio.dev137436.app236640.Radio19474" };
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        assertTrue((screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        // The home item must be consumed, start the parent with FLAG_ACTIVITY_CLEAR_TOP and finish
        // this screen.
        assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals("com.mivorio.dev137436.app236640.Radio19474", up.getComponent().getClassName());
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(screen.isFinishing());
    }
}
