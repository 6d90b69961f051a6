// Stand-in for the ad network's start-up: no ad network is reached here, so nothing is set up.
package com.mivorio.dev137436.app236640;

import android.content.Context;

public class AppAds {
    public static void init(Context context) {}
}
