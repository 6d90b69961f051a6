package com.mivorio.dev137436.app236640;

/**
 * Reads the tags of a remote audio file (executed with its url).
 */
class RiffTrackInfoTask extends StreamInfoTask {

    RiffTrackInfoTask(Radio117751.TrackInfoTaskHandler handler) {
        // Reads exactly as StreamInfoTask does; only the handler is wrapped as a ResultCallback.
        super(ITunesAssetTrackInfoTask.toResultCallback(handler));
    }
}
