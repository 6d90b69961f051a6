/*
 * Declares the calls that bound clients make on the audio cache, all keyed by URL: they start,
 * queue, cancel and delete downloads, read or set an entry's state, and choose or merge the cache
 * file.
 */
package com.mivorio.dev137436.app236640;

import android.app.PendingIntent;

/**
 * What bound clients call on the audio cache service.
 */
public interface AudioCacheApi {

    /**
     * Gets each entry's key with its new status; AudioCacheMap calls it only when the status
     * really changes.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }

    boolean download(String url, boolean overwrite, boolean autoPlay, PendingIntent autoplayPI);

    boolean queueDownload(String url);

    void cancelDownload(String url);

    boolean deleteCachedFile(String url);

    boolean contains(String url);

    CacheItem getItem(String url);

    void setStatus(String url, CacheItem.Status status);

    void setDownloaded(String url, boolean isDownloaded);

    void setProgress(String url, int progress);

    void mergeCache(String filename);

    void setCacheFilename(String filename);

    String getCachePath(String name);
}
