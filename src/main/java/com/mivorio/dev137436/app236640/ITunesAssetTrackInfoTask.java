package com.mivorio.dev137436.app236640;

/**
 * Reads the tags of an asset (executed with its opened descriptor).
 */
class ITunesAssetTrackInfoTask extends AssetInfoTask {

    ITunesAssetTrackInfoTask(Radio117751.TrackInfoTaskHandler handler) {
        super(toResultCallback(handler));
    }

    /**
     * The handler takes stream statistics only, and Radio117751 shows a file's title and
     * description without tags: read tags end the lookup with no statistics (null), unreadable
     * ones as a failure.
     */
    static ResultCallback toResultCallback(final Radio117751.TrackInfoTaskHandler handler) {
        return new ResultCallback() {
            @Override
            public void onResult(TrackInfo info) {
                // A null result means the tags could not be read.
                if (info == null) {
                    handler.onFailure();
                } else {
                    // The handler gets null here, never a DownloadedTrack, for a file with
                    // readable tags.
                    handler.onTrackInfo(null);
                }
            }
        };
    }
}
