package com.mivorio.dev137436.app236640;

import android.content.Context;
import android.webkit.URLUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache: URL -> CacheItem, holding at most maxSize entries. Reading an entry counts as
 * a use, and adding one past the size removes the least recently used entry, deletes its file and
 * reports that through entryRemovedListener. Status changes are reported through statusListener.
 * The service and its helper services use it from different threads, so every access is
 * synchronized.
 */
public class AudioCacheMap {

    public interface OnEntryRemovedListener {
        void onEntryRemoved(String key, String path, boolean isDeleted);
    }

    /**
     * A shared map with no room, only compared by identity.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public OnEntryRemovedListener entryRemovedListener;
    public AudioCacheApi.StatusListener statusListener;

    private final int maxSize;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(int maxSize, OnEntryRemovedListener entryRemovedListener) {
        this.maxSize = maxSize;
        this.entryRemovedListener = entryRemovedListener;
        // Access order (true): get and put move an entry to the end, so iteration runs least
        // recently used first. readFile and writeFile rely on that order.
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // This runs after put has added the new entry, so size can be maxSize + 1 here.
                // With maxSize 3 the fourth URL evicts the eldest; with maxSize 0, as in EMPTY,
                // every new entry is evicted at once.
                if (size() <= AudioCacheMap.this.maxSize) return false;
                // The entry is dropped even when its file cannot be deleted; the listener then
                // gets isDeleted false.
                deleteFile(eldest.getKey(), eldest.getValue());
                return true;
            }
        };
    }

    /**
     * An evicted entry's file is deleted when there is one, and the result is reported.
     */
    private void deleteFile(String key, CacheItem item) {
        // With no file name, or no file on disk, nothing is deleted and nothing is reported.
        if (item.fileName.length() <= 0) return;
        File file = new File(getDirectory(), item.fileName);
        if (!file.exists()) return;
        boolean isDeleted = file.delete();
        if (entryRemovedListener != null) {
            entryRemovedListener.onEntryRemoved(key, file.getPath(), isDeleted);
        }
    }

    /**
     * Callers must hold the lock. Creating an entry counts as a put, so it can evict the least
     * recently used one and delete its file.
     */
    private CacheItem obtain(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem();
            items.put(url, item);
        }
        return item;
    }

    public synchronized boolean contains(String url) {
        return items.containsKey(url);
    }

    /**
     * An unknown URL gets CacheItem.empty() and no entry is added; a known one counts as a use.
     */
    public synchronized CacheItem getItem(String url) {
        CacheItem item = items.get(url);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.Status getStatus(String url) {
        CacheItem item = items.get(url);
        return item != null ? item.status : CacheItem.Status.NONE;
    }

    public synchronized boolean isDownloaded(String url) {
        CacheItem item = items.get(url);
        return item != null && item.keepCached;
    }

    public synchronized void setDownloaded(String url, boolean isDownloaded) {
        obtain(url).keepCached = isDownloaded;
    }

    public synchronized void setProgress(String url, int progress) {
        obtain(url).progress = progress;
    }

    /**
     * The two steps take the lock separately, so another thread can see the new progress before
     * the new status.
     */
    public void setProgressAndStatus(String url, int progress, CacheItem.Status status) {
        setProgress(url, progress);
        setStatus(url, status);
    }

    /**
     * Only a status that differs from the current one is reported.
     */
    public void setStatus(String url, CacheItem.Status status) {
        // The listener is called after the lock is released, so it may call back into the map. The
        // field is read once so the check and the call use the same listener.
        synchronized (this) {
            CacheItem item = obtain(url);
            if (item.status == status) return;
            item.status = status;
        }
        AudioCacheApi.StatusListener listener = statusListener;
        if (listener != null) listener.onStatusChanged(url, status);
    }

    public synchronized void setFilename(String url, String fileName) {
        obtain(url).fileName = fileName;
    }

    public synchronized String getFilename(String url) {
        CacheItem item = items.get(url);
        return item != null ? item.fileName : "";
    }

    /**
     * The path of the URL's file in the cache directory, or "" when it has no file name.
     */
    public synchronized String getPath(String url) {
        // The lock is reentrant, so getFilename can take it again here.
        String fileName = getFilename(url);
        if (fileName.length() <= 0) return "";
        return new File(getDirectory(), fileName).getPath();
    }

    /**
     * The "audio" folder of the app's external cache directory, or of the internal one when no
     * external storage is mounted.
     */
    public String getDirectory() {
        Context context = MivorioApplication.getAppContext();
        File dir = context.getExternalCacheDir();
        if (dir == null) dir = context.getCacheDir();
        return new File(dir, "audio").getPath();
    }

    /**
     * The file name that the URL would be saved under, prefixed with the URL's hash so that equal
     * names from different URLs do not meet.
     */
    public String createFilename(String url) {
        // A URL whose hashCode is -1 gets the prefix "ffffffff_".
        return Integer.toHexString(url.hashCode()) + "_" + URLUtil.guessFileName(url, null, null);
    }

    /**
     * Takes in copies of the other map's entries, which replace entries under the same URL and
     * become the most recently used, in the other map's order.
     */
    public void mergeFrom(AudioCacheMap other) {
        // The copy is taken under the other map's lock only, and the copy is applied under this
        // map's lock only. The two locks are never held together, so two maps merging into each
        // other cannot deadlock.
        Map<String, CacheItem> entries;
        synchronized (other) {
            entries = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries.entrySet()) {
                // These are new items, so the two maps never share a CacheItem. Each put can evict
                // old entries and delete their files, and no status is reported.
                CacheItem item = new CacheItem();
                item.fileName = entry.getValue().fileName;
                item.keepCached = entry.getValue().keepCached;
                item.status = entry.getValue().status;
                item.progress = entry.getValue().progress;
                items.put(entry.getKey(), item);
            }
        }
    }

    /**
     * Reads a map file from the app's files directory, least recently used entry first. A missing
     * file throws FileNotFoundException.
     */
    public static AudioCacheMap readFile(Context context, String filename) throws IOException, JSONException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = context.openFileInput(filename)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) bytes.write(buffer, 0, read);
        }
        JSONArray array = new JSONArray(bytes.toString("UTF-8"));
        // This map has no listeners, but eviction still deletes files. The last entry in the file
        // becomes the most recent, and a file with more entries than the cache size loses its
        // earliest ones.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getCacheSize(), null);
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            CacheItem item = map.obtain(o.getString("key"));
            item.fileName = o.getString("fileName");
            item.keepCached = o.getBoolean("keepCached");
            item.status = CacheItem.Status.valueOf(o.getString("status"));
            item.progress = o.getInt("progress");
        }
        return map;
    }

    /**
     * Writes the map to a file in the app's files directory.
     */
    public void writeFile(Context context, String filename) throws IOException, JSONException {
        JSONArray array = new JSONArray();
        synchronized (this) {
            // Iterating does not count as a use. Entries are written least recently used first,
            // the order readFile puts them back in.
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                JSONObject o = new JSONObject();
                o.put("key", entry.getKey());
                o.put("fileName", entry.getValue().fileName);
                o.put("keepCached", entry.getValue().keepCached);
                o.put("status", entry.getValue().status.name());
                o.put("progress", entry.getValue().progress);
                array.put(o);
            }
        }
        // The JSON is built under the lock and written after it is released, so disk writes do not
        // block other threads. MODE_PRIVATE replaces the whole file.
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(array.toString().getBytes("UTF-8"));
        }
    }
}
