package com.mivorio.dev137436.app236640;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import hotchemi.android.rate.AppRate;

/**
 * Base of the app's screens: the subclass's layout with its toolbar (R.id.toolbar) as the action
 * bar, up navigation to a parent screen, the rate prompt, the toolbar colors handed to the
 * subclass, and a second ad load a moment after the screen is shown.
 */
public abstract class MivorioActivity extends AppCompatActivity {
    /**
     * Milliseconds after onPostCreate.
     */
    private static final long AD_LOAD_DELAY_MILLIS = 2000;

    /**
     * Built with the activity on the main thread, so the delayed ad load runs there.
     */
    private final Handler handler = new Handler();
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /**
     * Tells whether a screen can navigate up: one of its parent classes
     * (getParentClassNamesArray()) is a screen of this app.
     */
    public static class ParentChecker {

        /**
         * The flavor names the set of screens that the caller belongs to; this app's screens are
         * one set ("material"), so it does not narrow the search.
         */
        public boolean isReachable(Activity activity, String flavor) {
            // Other activities are never reachable. One of ours is reachable only if one of its
            // parent class names is declared as an activity; isParentReachable() is not consulted.
            return activity instanceof MivorioActivity && ((MivorioActivity) activity).findParentClassName() != null;
        }
    }

    /**
     * Sets the screen's layout; called from onCreate before the toolbar is looked up.
     */
    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Has to run before findViewById, which finds no toolbar without the layout.
        setContentView();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            if (isToolbarEnabled()) {
                setSupportActionBar(toolbar);
                // The up arrow follows isParentReachable(), which defaults to false, not the
                // parent lookup that the up action itself uses.
                getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                // A toolbar that is not used as the action bar is hidden, and onPostCreate then
                // reports no background color.
                toolbar.setVisibility(View.GONE);
            }
        }
        // Runs on every onCreate, including after recreation. The library decides from its own
        // conditions whether anything is shown.
        AppRate.showRateDialogIfMeetsConditions(this);
    }

    /**
     * Once the subclass's onCreate has run, hands it the toolbar's background color (-1 when the
     * toolbar is hidden or has no plain color) and schedules the delayed ad load. The text color
     * goes as -1, so the subclass takes it from the toolbar theme: as a color int, white is -1.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // -1 is also white as a color int, so a white toolbar is reported the same as an unknown
        // color.
        int backgroundColor = -1;
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null && toolbar.getVisibility() == View.VISIBLE) {
            Drawable background = toolbar.getBackground();
            if (background instanceof ColorDrawable) {
                backgroundColor = ((ColorDrawable) background).getColor();
            }
        }
        onToolbarSwatchReady(backgroundColor, -1);
        // Each onPostCreate, including after a recreation, schedules one load. onDestroy removes
        // it if it has not run yet.
        handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MILLIS);
    }

    @Override
    protected void onDestroy() {
        // Removed before the activity is torn down, so the delayed load never runs on a destroyed
        // screen.
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    /**
     * Shows the string as the screen's title, in the toolbar when it is the action bar.
     */
    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleId);
        }
    }

    /**
     * The end of a subclass's onCreateOptionsMenu(Menu), after it has inflated its items. The
     * base adds no items of its own; the flag is false at every caller.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
        // Calls the framework's onCreateOptionsMenu(Menu) directly and skips any subclass
        // override. A subclass can call this from its own override without recursing.
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Up goes back to the parent screen, brought to the front.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the up arrow in the action bar.
        if (item.getItemId() == android.R.id.home) {
            String parent = findParentClassName();
            if (parent != null) {
                Intent up = new Intent();
                up.setClassName(this, parent);
                // If the parent is already in the task, CLEAR_TOP finishes the screens above it.
                // Up then returns to that parent instead of stacking a second copy.
                up.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(up);
                finish();
                return true;
            }
        }
        // No resolvable parent, or another item: the default handling applies.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Called with the toolbar's background and text colors; -1 for one that is not known.
     */
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    }

    /**
     * Called a moment after the screen is shown, to load its ad again.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Class names of the screens that up leads to, in order of preference.
     */
    public String[] getParentClassNamesArray() {
        // Empty by default, so a screen has no parent unless it overrides this.
        return new String[0];
    }

    /**
     * Whether the toolbar shows the up arrow.
     */
    protected boolean isParentReachable() {
        return false;
    }

    /**
     * Whether the layout's toolbar serves as the action bar; when not, it is hidden.
     */
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Whether the screen shows one item of a list screen. Nothing in the base depends on it.
     */
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Whether the screen colors its window itself. Nothing in the base depends on it.
     */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The screen's name in usage reports (the app sends none).
     */
    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    /**
     * The screen's kind in usage reports (the app sends none).
     */
    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    /**
     * The first parent class that is a screen of this app; null when there is none.
     */
    private String findParentClassName() {
        for (String name : getParentClassNamesArray()) {
            try {
                // Throws NameNotFoundException when the name is not an activity declared in this
                // app's package.
                getPackageManager().getActivityInfo(new ComponentName(this, name), 0);
                return name;
            } catch (PackageManager.NameNotFoundException e) {
                // Not a screen of this app; try the next.
            }
        }
        return null;
    }
}
