package com.mivorio.dev137436.app236640;

// The track info lookups of Radio117751, which reports through its own TrackInfoTaskHandler. They
// name Radio117751's handler type, so they sit in a file under Radio117751's name and compile
// together with it. Each one is the Radio19474 lookup of its kind with the handler adapted.

/**
 * Looks up the statistics of a live stream's server (executed with the stream url).
 */
class GetShoutcastTask extends UrlCheckTask {

    GetShoutcastTask(final Radio117751.TrackInfoTaskHandler handler) {
        super(new Downloader.DownloadListener() {
            @Override
            public void onDownloaded(DownloadedTrack track) {
                if (track == DownloadedTrack.empty()) {
                    handler.onFailure();
                } else {
                    handler.onTrackInfo(track);
                }
            }

            @Override
            public void onDownloadError(String url, int error) {
                // The empty track that follows every error reports the failure.
            }
        });
    }
}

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
                if (info == null) {
                    handler.onFailure();
                } else {
                    handler.onTrackInfo(null);
                }
            }
        };
    }
}

/**
 * Reads the tags of a remote audio file (executed with its url).
 */
class RiffTrackInfoTask extends StreamInfoTask {

    RiffTrackInfoTask(Radio117751.TrackInfoTaskHandler handler) {
        super(ITunesAssetTrackInfoTask.toResultCallback(handler));
    }
}
