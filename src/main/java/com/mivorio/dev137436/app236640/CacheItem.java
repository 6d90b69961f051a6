package com.mivorio.dev137436.app236640;

/**
 * One entry of the audio cache: the state of a remote file and the name of its local copy in the
 * cache directory.
 */
public class CacheItem {

    public enum Status {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        READY,
        CANCELLED,
        ERROR,
        PLAYING,
        PAUSED,
        STOPPED,
        STREAMING
    }

    public String fileName = "";
    /**
     * The local copy is downloaded and kept.
     */
    public boolean keepCached;
    public Status status = Status.NONE;
    public int progress;

    /**
     * A fresh item with no file and status NONE, for URLs that have no entry.
     */
    public static CacheItem empty() {
        // Each call makes a new object, so a caller may change its fields without touching any
        // other entry.
        return new CacheItem();
    }
}
