package com.mivorio.dev137436.app236640;

/**
 * Looks up the statistics of a live stream's server (executed with the stream url).
 */
class GetShoutcastTask extends UrlCheckTask {

    GetShoutcastTask(final Radio117751.TrackInfoTaskHandler handler) {
        super(new Downloader.DownloadListener() {
            @Override
            public void onDownloaded(DownloadedTrack track) {
                // Compares identity, not content: only the shared empty instance means failure. A
                // real page with an empty title is still reported as statistics.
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
