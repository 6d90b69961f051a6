// Stand-in for the ad network's content ads: no ad is served here, so the ad layout stays empty.
package com.mivorio.dev137436.app236640;

import android.app.Activity;
import android.widget.LinearLayout;

public class AdLoader {
    public static void loadAd(Activity activity, LinearLayout adLayout) {}

    public static void refresh() {}
}
