package com.mivorio.dev137436.app236640;

import android.content.Context;

/**
 * The app's name as the screens show it in their texts.
 */
public class AppInfo {

    /**
     * The string resource id of the app's label; 0 when the label is not a resource.
     */
    public static int getNameId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /**
     * The string of nameId, or the app's label when nameId names no string.
     */
    public static String getName(Context context, int nameId) {
        // Both 0 and -1 mean no string resource, so the label is loaded through the package
        // manager instead.
        if (nameId != 0 && nameId != -1) {
            return context.getString(nameId);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
