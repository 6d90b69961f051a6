package com.mivorio.dev137436.app236640;

import android.content.res.AssetFileDescriptor;

/**
 * Reads the tags of an asset (executed with its opened descriptor, which it closes).
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
    private final ResultCallback callback;

    public AssetInfoTask(ResultCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        // Only the first descriptor is read; any further ones passed to execute are ignored.
        return TrackInfo.read(files[0]);
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onResult(info);
    }
}
