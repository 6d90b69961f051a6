package com.mivorio.dev137436.app236640;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * Whether the network and the storage that holds the audio cache can be used now.
 */
public class NetworkChecker {

    /**
     * A network is connected. Without the application context nothing can be checked, so false.
     */
    public static boolean isAvailable() {
        Context context = MivorioApplication.getAppContext();
        if (context == null) return false;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // There is no active network when this is null.
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * The external storage, where the cache directory lies, is mounted for writing.
     */
    public static boolean isStorageAvailable() {
        // MEDIA_MOUNTED means mounted read-write. Read-only storage counts as unavailable.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * A download needs both the network and the storage for the file.
     */
    public static boolean isDownloadAllowed() {
        // Both states are read at call time and can change before a download starts.
        return isAvailable() && isStorageAvailable();
    }
}
