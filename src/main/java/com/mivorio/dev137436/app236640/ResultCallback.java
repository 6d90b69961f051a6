package com.mivorio.dev137436.app236640;

/**
 * Receives the tags that a file lookup found; null when they could not be read.
 */
public interface ResultCallback {
    /**
     * info may be null, so implementations must check it before use.
     */
    void onResult(TrackInfo info);
}
