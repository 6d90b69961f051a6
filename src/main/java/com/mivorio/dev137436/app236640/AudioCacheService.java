/*
 * Runs as an Android service that keeps an in-memory map from audio URLs to cached files and
 * drives separate downloader, saver, loader and updater services, learning their results through
 * local broadcasts. Clients call download, cancelDownload, deleteCachedFile and the accessors
 * through the binder returned by onBind, or send action intents to onStartCommand. Downloads
 * started here are marked pending and counted in activeDownloads. While any are counted, a
 * foreground progress notification is held; when the count falls back to zero the map is saved and
 * the notification dropped. Status changes stamp lastChangeTime and completed saves stamp
 * lastSaveTime, so hasPendingChanges decides whether a save is needed. Maps live in a static
 * registry keyed by cache file name, which lets the service switch files, merge older files into
 * the current one and hand downloads that belong to another file to the updater.
 */
package com.mivorio.dev137436.app236640;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {
    public AudioCacheService() {
    }

    /**
     * Besides the class tag, this names the private SharedPreferences file that markNotFound
     * writes and mergeCache reads.
     */
    private final static String TAG = "AudioCacheService";

    /**
     * Receives the downloader's broadcasts for every download, not only those of this map. A
     * broadcast is treated as this service's own when its cache file name equals currentFilename;
     * otherwise it is applied only when the live map already holds the URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            boolean handledBySelf = false;
            final String audioCacheFilename = intent.getStringExtra("com.mivorio.dev137436.app236640.extra.AUDIO_CACHE_FILENAME");
            // A null or different file name leaves handledBySelf false, and each action block then
            // falls back to cache.contains, so a URL present in both files is still updated here.
            if (audioCacheFilename != null && audioCacheFilename.equals(currentFilename)) handledBySelf = true;
            if ("com.mivorio.dev137436.app236640.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev137436.app236640.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Example: a broadcast tagged with another file, for a URL the live map also
                    // holds, sets updateStatus true while handledBySelf stays false.
                    boolean updateStatus = handledBySelf;
                    if (!handledBySelf) {
                        if (cache.contains(fromUri)) updateStatus = true;
                    }
                    if (updateStatus) {
                        final String toPath = intent.getStringExtra("com.mivorio.dev137436.app236640.extra.TO_PATH");
                        cache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                        // Marking the URL pending here means the matching DOWNLOADED, CANCELLED or
                        // ERROR broadcast later takes the isStartedByUi path, even if download()
                        // was not the caller.
                        markPending(fromUri);
                        broadcastDownloading(fromUri, toPath);
                    }
                }
            }
            if ("com.mivorio.dev137436.app236640.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev137436.app236640.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    boolean updateStatus = handledBySelf;
                    if (!handledBySelf) {
                        if (cache.contains(fromUri)) updateStatus = true;
                    }
                    if (updateStatus) {
                        final String toPath = intent.getStringExtra("com.mivorio.dev137436.app236640.extra.TO_PATH");
                        // Both the downloaded flag and the status are set, so a later download
                        // call with overwrite false finds the file through isDownloaded.
                        cache.setDownloaded(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        final boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev137436.app236640.extra.AUTOPLAY", false);
                        // The autoplay PendingIntent travels in the downloader's broadcast; a
                        // cancelled PendingIntent is swallowed so the bookkeeping below still
                        // runs.
                        if (autoPlay) {
                            PendingIntent autoplayPI = intent.getParcelableExtra("com.mivorio.dev137436.app236640.extra.AUTOPLAY_INTENT");
                            if (autoplayPI != null) {
                                try {
                                    autoplayPI.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // ignored
                                }
                            }
                        }
                        boolean isStartedByUi = false;
                        // isPending must be read before the URL is removed from pendingDownloads
                        // just below; in the other order a download tracked only by its pending
                        // state would never lower the counter.
                        if (handledBySelf || isPending(fromUri)) isStartedByUi = true;
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            // The set is dropped to null when empty, and isPending treats null as
                            // no pending URLs.
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        broadcastDownloaded(fromUri, toPath);
                        // Only downloads counted by startForegroundNotification lower the counter.
                        // When the last one ends, the counter is clamped at zero, unsaved changes
                        // are written and the foreground notification is removed.
                        if (isStartedByUi) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                    if (!handledBySelf) {
                        // the download belongs to another cache file, let the updater record it there
                        final String toPath = intent.getStringExtra("com.mivorio.dev137436.app236640.extra.TO_PATH");
                        // All three values must be present. The downloader's extras, autoplay ones
                        // included, are copied over, then KEY and PATH are added: the same names
                        // AudioCacheUpdaterReceiver reads from the updater's SAVED broadcast.
                        if (audioCacheFilename != null && !audioCacheFilename.isEmpty() && fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty()) {
                            Intent intentAudioCacheUpdater = new Intent("com.mivorio.dev137436.app236640.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) intentAudioCacheUpdater.putExtras(intent.getExtras());
                            intentAudioCacheUpdater.putExtra("com.mivorio.dev137436.app236640.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                            intentAudioCacheUpdater.putExtra("com.mivorio.dev137436.app236640.extra.KEY", fromUri);
                            intentAudioCacheUpdater.putExtra("com.mivorio.dev137436.app236640.extra.PATH", toPath);
                            // startForegroundService lets the updater start while the app is in
                            // the background on Android O and later; the started service must then
                            // call startForeground itself.
                            ContextCompat.startForegroundService(AudioCacheService.this, intentAudioCacheUpdater);
                        }
                    }
                }
            }
            if ("com.mivorio.dev137436.app236640.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev137436.app236640.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    boolean updateStatus = handledBySelf;
                    if (!handledBySelf) {
                        if (cache.contains(fromUri)) updateStatus = true;
                    }
                    if (updateStatus) {
                        // Missing byte counts default to 0.
                        final long progressBytes = intent.getLongExtra("com.mivorio.dev137436.app236640.extra.PROGRESS_BYTES", 0);
                        final long totalBytes = intent.getLongExtra("com.mivorio.dev137436.app236640.extra.TOTAL_BYTES", 0);
                        final String toPath = intent.getStringExtra("com.mivorio.dev137436.app236640.extra.TO_PATH");
                        // text becomes the part after the last separator. For TO_PATH
                        // "/data/cache/a1.mp3", p is the index of the last '/', and text is
                        // "a1.mp3"; a path with no separator is shown whole.
                        String text = "";
                        if (toPath != null) {
                            int p = toPath.lastIndexOf('/');
                            if (p < 0) p = toPath.lastIndexOf('\\');
                            if (p < 0) {
                                text = toPath;
                            } else {
                                text = toPath.substring(p + 1);
                            }
                        }
                        // This reuses the shared builder and the foreground notification id, so
                        // each progress broadcast replaces the notification posted by
                        // startForeground rather than adding another; both byte counts are cast to
                        // int for setProgress.
                        Notification n = getNotificationBuilder().setContentText(text).
                                setProgress((int) totalBytes, (int) progressBytes, false).build();
                        notificationManager.notify(R.id.audio_download_notification, n);
                    }
                }
            }
            if ("com.mivorio.dev137436.app236640.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev137436.app236640.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    boolean updateStatus = handledBySelf;
                    if (!handledBySelf) {
                        if (cache.contains(fromUri)) updateStatus = true;
                    }
                    if (updateStatus) {
                        // A cancelled item stays in the map with status CANCELLED; its file is not
                        // touched here.
                        cache.setStatus(fromUri, CacheItem.Status.CANCELLED);
                        boolean isStartedByUi = false;
                        if (handledBySelf || isPending(fromUri)) isStartedByUi = true;
                        if (isStartedByUi) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) pendingDownloads = null;
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            if ("com.mivorio.dev137436.app236640.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev137436.app236640.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    boolean updateStatus = handledBySelf;
                    if (!handledBySelf) {
                        if (cache.contains(fromUri)) updateStatus = true;
                    }
                    if (updateStatus) {
                        cache.setStatus(fromUri, CacheItem.Status.ERROR);
                        // A downloader message is forwarded in the FILE extra of this service's
                        // ERROR broadcast; without one, broadcastError sends the same action with
                        // an empty FILE extra.
                        final String errorMessage = intent.getStringExtra("com.mivorio.dev137436.app236640.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.mivorio.dev137436.app236640.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.mivorio.dev137436.app236640.extra.FILE", errorMessage);
                            broadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }
                        boolean isStartedByUi = false;
                        if (handledBySelf || isPending(fromUri)) isStartedByUi = true;
                        if (isStartedByUi) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) pendingDownloads = null;
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Receives results from the saver service. Only a result for savingFilename counts, so a stale
     * broadcast for another file changes nothing. Each handled outcome clears savingFilename,
     * which reopens startSaver for that name, and then starts any load queued behind the save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev137436.app236640.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev137436.app236640.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Recording the time the save started clears hasPendingChanges, except for
                    // status changes made while it ran.
                    lastSaveTime = saveStartTime;
                    broadcastSaved(filename);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
                return;
            }
            // Cancelled and failed saves leave lastSaveTime unchanged, so hasPendingChanges stays
            // true and the next saveCurrentCache tries again.
            if ("com.mivorio.dev137436.app236640.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev137436.app236640.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
                return;
            }
            if ("com.mivorio.dev137436.app236640.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev137436.app236640.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Receives results from the loader service. A plain load takes effect only when it is for
     * currentFilename. A load flagged MERGE_AND_DELETE folds another file's entries into the live
     * map and removes that file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev137436.app236640.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev137436.app236640.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean isMergeAndDelete = intent.getBooleanExtra("com.mivorio.dev137436.app236640.extra.MERGE_AND_DELETE", false);
                    if (isMergeAndDelete) {
                        AudioCacheMap loadedCache = null;
                        // The merge needs the loaded map in the registry under its own name. If
                        // getCache finds none, or the name is the current file, nothing changes
                        // and no LOADED broadcast is sent.
                        if (filename.length() > 0 && !filename.equals(currentFilename)) {
                            loadedCache = getCache(filename);
                            if (loadedCache != null) {
                                loadedCache.entryRemovedListener = deleteListener;
                                loadedCache.statusListener = statusListener;
                                // Entries of the current map are merged into the loaded one. That
                                // map then becomes the live map and is registered under
                                // currentFilename, so later saves of the current file write the
                                // merged result.
                                if (loadedCache != cache) {
                                    if (cache != null) loadedCache.mergeFrom(cache);
                                }
                                cache = loadedCache;
                                registerCache(currentFilename, cache);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory; FileDeleteTask removes the merged file and its
                                // result is not acted on.
                                File f = getFileStreamPath(filename);
                                final String path = f.getAbsolutePath();
                                if (f.exists()) {
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.OnDeleteResultListener() {
                                        @Override
                                        public void onDeleteResult(boolean isDeleted) {
                                            // the result of removing the merged file is ignored
                                        }
                                    });
                                    task.execute(path);
                                }
                                // Marking the name not found makes later mergeCache calls skip it,
                                // and removing it from the registry drops the old entry for that
                                // name.
                                markNotFound(AudioCacheService.this, filename);
                                if (filename.length() > 0) {
                                    if (cacheRegistry != null) {
                                        cacheRegistry.remove(filename);
                                    }
                                }
                            }
                        }
                        if (loadedCache != null) {
                            // Stamping lastChangeTime makes hasPendingChanges true, so the next
                            // saveCurrentCache writes the merged map.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                        return;
                    }
                    // switchToFile with merge true reuses the map registered under this name and
                    // merges the live entries into it. A plain load for any other name is not
                    // applied.
                    if (filename.equals(currentFilename)) {
                        switchToFile(filename, true);
                        if (filename.equals(queuedFilename)) queuedFilename = "";
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
                return;
            }
            if ("com.mivorio.dev137436.app236640.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev137436.app236640.extra.FILENAME");
                // Only the load in flight reacts to a cancellation; clearing loadingFilename lets
                // loadCache request the same file again.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
                return;
            }
            if ("com.mivorio.dev137436.app236640.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev137436.app236640.extra.FILENAME");
                boolean isMergeAndDelete = intent.getBooleanExtra("com.mivorio.dev137436.app236640.extra.MERGE_AND_DELETE", false);
                // For a merge, a missing file is recorded with markNotFound so mergeCache does not
                // ask the loader for it again, and no error is broadcast.
                if (isMergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                    return;
                }
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
                return;
            }
            if ("com.mivorio.dev137436.app236640.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev137436.app236640.extra.FILENAME");
                boolean isMergeAndDelete = intent.getBooleanExtra("com.mivorio.dev137436.app236640.extra.MERGE_AND_DELETE", false);
                // A failed merge is dropped without a broadcast. The name is not marked not found,
                // so a later mergeCache call may try it again.
                if (isMergeAndDelete) return;
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Receives results from the updater service, which records downloads that belong to another
     * cache file. SAVED relays DOWNLOADED for any key, but the pending and counter bookkeeping
     * runs only for keys in pendingDownloads.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev137436.app236640.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.mivorio.dev137436.app236640.extra.KEY");
                // A missing or empty KEY ends handling with no broadcast.
                if (key == null || key.length() <= 0) return;
                final String toPath = intent.getStringExtra("com.mivorio.dev137436.app236640.extra.PATH");
                final boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev137436.app236640.extra.AUTOPLAY", false);
                // An autoplay PendingIntent carried in the updater's broadcast is sent; a
                // cancelled one is ignored.
                if (autoPlay) {
                    PendingIntent autoplayPI = intent.getParcelableExtra("com.mivorio.dev137436.app236640.extra.AUTOPLAY_INTENT");
                    if (autoplayPI != null) {
                        try {
                            autoplayPI.send();
                        } catch (PendingIntent.CanceledException e) {
                            // ignored
                        }
                    }
                }
                // The pending check selects the counting path: only a key started here, or marked
                // by a DOWNLOADING broadcast, lowers activeDownloads.
                if (isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    broadcastDownloaded(key, toPath);
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                } else {
                    broadcastDownloaded(key, toPath);
                }
                return;
            }
            if ("com.mivorio.dev137436.app236640.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.mivorio.dev137436.app236640.extra.KEY");
                // Unlike SAVED, cancelled and failed updates send no broadcast; they only release
                // a pending key and its count.
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                }
                return;
            }
            if ("com.mivorio.dev137436.app236640.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.mivorio.dev137436.app236640.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Start time in milliseconds of the last save that reported SAVED; hasPendingChanges compares
     * it with lastChangeTime.
     */
    private long lastSaveTime;
    /**
     * Time in milliseconds of the last status change or merge, stamped by statusListener and the
     * loader receiver.
     */
    private long lastChangeTime;
    /**
     * Start time of the save in flight, taken by startSaver and copied to lastSaveTime only on
     * SAVED.
     */
    private long saveStartTime;
    /**
     * Name of the file whose save is in flight, or empty. startSaver refuses a second save of the
     * same name while it is set, and only saver results for this name are acted on.
     */
    private String savingFilename;
    /**
     * Name of the file whose load is in flight, or empty. It plays the same role for loadCache and
     * the loader receiver.
     */
    private String loadingFilename;
    /**
     * Cache file the live map belongs to, or empty when none has been chosen. Download and cancel
     * requests carry it so their broadcasts can be matched to this map.
     */
    private String currentFilename = "";
    /**
     * Name of a file to load once the current save ends; the saver receiver loads it and then
     * empties it.
     */
    private String queuedFilename = "";
    /**
     * URLs whose downloads count toward activeDownloads; created by markPending and set back to
     * null whenever it becomes empty.
     */
    private Set<String> pendingDownloads;
    /**
     * When set, receives each status change after it has been broadcast.
     */
    private AudioCacheApi.StatusListener clientListener;
    /**
     * Number of downloads holding the foreground notification. startForegroundNotification raises
     * it, and it is lowered, never below zero, when a counted download ends.
     */
    private int activeDownloads;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private NotificationManager notificationManager;
    /**
     * Built once by getNotificationBuilder and reused for every progress update.
     */
    private NotificationCompat.Builder notificationBuilder;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Expects a non-null intent with an action. An empty FILENAME falls back to
        // currentFilename. START and SET_ITEM only make sure the service is running.
        final String action = intent.getAction();
        if (action.equals("com.mivorio.dev137436.app236640.AudioCache.action.START")) {
        } else if (action.equals("com.mivorio.dev137436.app236640.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev137436.app236640.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // With ONLY_IF_CHANGED the save is skipped unless hasPendingChanges; an empty name
            // with no current file to fall back on is dropped by startSaver.
            final boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev137436.app236640.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasPendingChanges()) saveCache(filename);
        } else if (action.equals("com.mivorio.dev137436.app236640.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev137436.app236640.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            loadCache(filename);
        } else if (action.equals("com.mivorio.dev137436.app236640.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.mivorio.dev137436.app236640.AudioCache.action.DOWNLOAD")) {
            String url = intent.getStringExtra("com.mivorio.dev137436.app236640.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev137436.app236640.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev137436.app236640.extra.AUTOPLAY", false);
            PendingIntent autoplayPI = intent.getParcelableExtra("com.mivorio.dev137436.app236640.extra.AUTOPLAY_INTENT");
            download(url, overwrite, autoPlay, autoplayPI);
        } else if (action.equals("com.mivorio.dev137436.app236640.AudioCache.action.DELETE")) {
            final String fromUri = intent.getStringExtra("com.mivorio.dev137436.app236640.extra.FROM_URI");
            deleteCachedFile(fromUri);
        }
        // START_NOT_STICKY means the system does not recreate the service after killing it unless
        // start intents are still pending.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O on. The id "audio_cache" matches the one
        // the builder uses, and low importance with lights, vibration and badge off keeps progress
        // updates quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel audioCacheNotificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            audioCacheNotificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            audioCacheNotificationChannel.setShowBadge(false);
            audioCacheNotificationChannel.enableLights(false);
            audioCacheNotificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(audioCacheNotificationChannel);
        }
        // A null or EMPTY map is replaced by a fresh one so later calls have a live map; the
        // status listener is attached in either case.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(getCacheSize(), deleteListener);
        }
        cache.statusListener = statusListener;
        // Each receiver is created and registered on the local broadcast manager only if not yet
        // set; onDestroy unregisters it and nulls it again.
        if (downloaderReceiver == null) {
            IntentFilter i = new IntentFilter("com.mivorio.dev137436.app236640.FileDownloader.broadcast.DOWNLOADED");
            i.addAction("com.mivorio.dev137436.app236640.FileDownloader.broadcast.DOWNLOADING");
            i.addAction("com.mivorio.dev137436.app236640.FileDownloader.broadcast.PROGRESS");
            i.addAction("com.mivorio.dev137436.app236640.FileDownloader.broadcast.CANCELLED");
            i.addAction("com.mivorio.dev137436.app236640.FileDownloader.broadcast.ERROR");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) broadcastManager.registerReceiver(downloaderReceiver, i);
        }
        if (saverReceiver == null) {
            IntentFilter i = new IntentFilter("com.mivorio.dev137436.app236640.AudioCacheSaver.broadcast.SAVED");
            i.addAction("com.mivorio.dev137436.app236640.AudioCacheSaver.broadcast.CANCELLED");
            i.addAction("com.mivorio.dev137436.app236640.AudioCacheSaver.broadcast.ERROR");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, i);
                // An empty savingFilename means no save is in flight, so startSaver's guard starts
                // open; loadingFilename is reset the same way below.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter i = new IntentFilter("com.mivorio.dev137436.app236640.AudioCacheLoader.broadcast.LOADED");
            i.addAction("com.mivorio.dev137436.app236640.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            i.addAction("com.mivorio.dev137436.app236640.AudioCacheLoader.broadcast.CANCELLED");
            i.addAction("com.mivorio.dev137436.app236640.AudioCacheLoader.broadcast.ERROR");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, i);
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter i = new IntentFilter("com.mivorio.dev137436.app236640.AudioCacheUpdater.broadcast.SAVED");
            i.addAction("com.mivorio.dev137436.app236640.AudioCacheUpdater.broadcast.CANCELLED");
            i.addAction("com.mivorio.dev137436.app236640.AudioCacheUpdater.broadcast.ERROR");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) broadcastManager.registerReceiver(updaterReceiver, i);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients get a binder holding this instance and call its public methods directly.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again later.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Reports the removal of a map entry: a removed file produces a DELETED broadcast, and a file
     * that could not be removed produces an error broadcast with the formatted message.
     */
    private AudioCacheMap.OnEntryRemovedListener deleteListener =
            new AudioCacheMap.OnEntryRemovedListener() {
                @Override
                public void onEntryRemoved(String url, String path, boolean isDeleted) {
                    if (isDeleted) {
                        broadcastDeleted(url, path);
                    } else {
                        broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
                    }
                }
            };

    /**
     * Static registry of maps keyed by cache file name. It outlives any single service instance
     * and is shared with any code calling getCache or registerCache.
     */
    static private Map<String, AudioCacheMap> cacheRegistry;

    /**
     * A null or empty key is ignored, a null map removes the key, and the registry is created on
     * first use. ConcurrentHashMap accepts neither null keys nor null values, and these checks
     * keep both out.
     */
    static public void registerCache(final String key, AudioCacheMap cache) {
        if (key == null || key.length() <= 0) return;
        if (cacheRegistry == null) cacheRegistry = new ConcurrentHashMap<>();
        if (cacheRegistry == null) return;
        if (cache != null) {
            cacheRegistry.put(key, cache);
        } else {
            cacheRegistry.remove(key);
        }
    }

    /**
     * Returns null for an empty key, a registry not yet created, or an unknown name; callers treat
     * null as not loaded.
     */
    static public AudioCacheMap getCache(final String key) {
        if (key != null && key.length() > 0 && cacheRegistry != null) return cacheRegistry.get(key);
        return null;
    }

    /**
     * Records that a file was found missing under the key notfound_ plus its name; apply writes
     * the preference in the background.
     */
    static private void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0) return;
        SharedPreferences prefs = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        if (prefs == null) return;
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) return;
        editor.putBoolean("notfound_" + filename, true);
        editor.apply();
    }

    /**
     * The live map; getCacheSize supplies its constructor's size argument of 1024. switchToFile
     * and the merge path replace it, and onDestroy sets it to null.
     */
    private AudioCacheMap cache = new AudioCacheMap(getCacheSize(), deleteListener);
    /**
     * Each status change stamps lastChangeTime, so hasPendingChanges becomes true, then broadcasts
     * STATUS_CHANGE with the enum name and finally informs clientListener if one is set.
     */
    private AudioCacheApi.StatusListener statusListener = new AudioCacheApi.StatusListener() {
        @Override
        public void onStatusChanged(String url, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(url, status.name());
            if (clientListener != null) clientListener.onStatusChanged(url, status);
        }
    };

    /**
     * Each call counts one active download. startForeground with the same id replaces the
     * notification already shown, so a single notification serves all downloads.
     */
    private void startForegroundNotification(Notification n) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, n);
    }

    /**
     * Skips an empty name, a null map or a name already being saved. The map is registered under
     * the name before the saver starts, and saveStartTime is taken first so changes made during
     * the save stay newer than it.
     */
    private void startSaver(final String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFilename)) {
            Intent intentCacheSaver = new Intent(this, AudioCacheSaver.class);
            registerCache(filename, cache);
            intentCacheSaver.putExtra("com.mivorio.dev137436.app236640.extra.FILENAME", filename);
            savingFilename = filename;
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intentCacheSaver);
        }
    }

    /**
     * With no registered map for the name, a fresh one is registered and filled from disk through
     * loadCache. Otherwise the registered map gets this service's listeners and, when merge is
     * true and it is a different map, the live entries are merged into it. currentFilename changes
     * in both cases, before any load result arrives.
     */
    private void switchToFile(final String filename, boolean merge) {
        AudioCacheMap cache = getCache(filename);
        if (cache == null) {
            this.cache = new AudioCacheMap(getCacheSize(), deleteListener);
            this.cache.statusListener = statusListener;
            registerCache(filename, this.cache);
            loadCache(filename);
        } else {
            cache.entryRemovedListener = deleteListener;
            cache.statusListener = statusListener;
            if (merge && this.cache != null && cache != this.cache) {
                cache.mergeFrom(this.cache);
            }
            this.cache = cache;
        }
        currentFilename = filename;
    }

    /**
     * Size argument for every AudioCacheMap this service creates.
     */
    static int getCacheSize() {
        return 1024;
    }

    /**
     * Saves under currentFilename only when something changed since the last completed save;
     * called when counted downloads drain and in onDestroy.
     */
    private void saveCurrentCache() {
        if (hasPendingChanges()) saveCache(currentFilename);
    }

    private void broadcastStatusChange(final String key, final String status) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app236640.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app236640.extra.STATUS", status);
        intent.putExtra("com.mivorio.dev137436.app236640.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(final String fromUri, final String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app236640.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app236640.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev137436.app236640.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Example: a save starts at 1000 and later reports SAVED, so lastSaveTime is 1000. A status
     * change at 1500 during that save sets lastChangeTime to 1500, and 1500 > 1000 keeps this true
     * until another save completes.
     */
    private boolean hasPendingChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Created lazily on the "audio_cache" channel as an ongoing, quiet service notification.
     * Callers change only its text and progress, so settings from earlier calls carry over.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder =
                    new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                            .setContentTitle(getString(R.string.status_downloading))
                            .setCategory(Notification.CATEGORY_SERVICE)
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setTicker("")
                            .setOnlyAlertOnce(true)
                            .setOngoing(true)
                            .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * These setters forward to the live map and do nothing once onDestroy has nulled it.
     */
    public final void setStatus(String url, CacheItem.Status status) {
        if (cache != null) cache.setStatus(url, status);
    }

    public final void setProgress(String url, int progress) {
        if (cache != null) cache.setProgress(url, progress);
    }

    public final void setProgressAndStatus(String url, int progress, CacheItem.Status status) {
        if (cache != null) cache.setProgressAndStatus(url, progress, status);
    }

    public final void setDownloaded(String url, boolean isDownloaded) {
        if (cache != null) cache.setDownloaded(url, isDownloaded);
    }

    /**
     * A URL that is already pending returns true without a second download or a counter increment.
     * Only a call that starts the downloader raises activeDownloads.
     */
    public final boolean download(String url, boolean overwrite, boolean autoPlay, PendingIntent autoplayPI) {
        if (isPending(url)) return true;
        if (cache == null) return false;
        if (url == null || url.length() <= 0) return false;
        // With overwrite false, a URL marked downloaded whose file still exists is answered from
        // the cache with status READY and an ALREADY_IN_CACHE broadcast, with no network use; if
        // the file is gone, the download goes ahead.
        if (!overwrite && cache.isDownloaded(url)) {
            final String path = cache.getPath(url);
            if (new File(path).exists()) {
                cache.setStatus(url, CacheItem.Status.READY);
                broadcastAlreadyInCache(url, path);
                return true;
            }
        }
        // No network returns false before the counter or the notification are touched.
        if (!NetworkChecker.isAvailable()) return false;
        // The foreground notification starts with empty text; PROGRESS broadcasts later fill in
        // the file name and progress.
        Notification n = getNotificationBuilder().setContentText("").build();
        startForegroundNotification(n);
        cache.setStatus(url, CacheItem.Status.QUEUED);
        // The directory is created and the item's file name set before getPath is read for
        // TO_PATH.
        new File(cache.getDirectory()).mkdirs();
        String filename = cache.createFilename(url);
        cache.setFilename(url, filename);
        Intent intentFileDownloader = new Intent(this, FileDownloader.class);
        intentFileDownloader.putExtra("com.mivorio.dev137436.app236640.extra.FROM_URI", url);
        intentFileDownloader.putExtra("com.mivorio.dev137436.app236640.extra.TO_PATH", cache.getPath(url));
        intentFileDownloader.putExtra("com.mivorio.dev137436.app236640.extra.ACCEPT_HEADER", "audio/*");
        intentFileDownloader.putExtra("com.mivorio.dev137436.app236640.extra.AUTOPLAY", autoPlay);
        // currentFilename tags the request so FileDownloaderReceiver can tell this map's
        // broadcasts from those of another cache file.
        intentFileDownloader.putExtra("com.mivorio.dev137436.app236640.extra.AUDIO_CACHE_FILENAME", currentFilename);
        intentFileDownloader.putExtra("com.mivorio.dev137436.app236640.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayPI != null) {
            intentFileDownloader.putExtra("com.mivorio.dev137436.app236640.extra.AUTOPLAY_INTENT", autoplayPI);
        }
        intentFileDownloader.putExtra("com.mivorio.dev137436.app236640.extra.OVERWRITE", false);
        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
        unacceptableMimeTypes.add("text/html");
        intentFileDownloader.putStringArrayListExtra("com.mivorio.dev137436.app236640.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
        startService(intentFileDownloader);
        // The URL is marked pending after the start request; from then on the isPending check at
        // the top stops repeat calls.
        markPending(url);
        return true;
    }

    /**
     * Returns CacheItem.empty() once the map is gone.
     */
    public final CacheItem getItem(String url) {
        if (cache != null) return cache.getItem(url);
        return CacheItem.empty();
    }

    /**
     * filename must be non-null, and the current name does nothing. With no current name, the live
     * entries are merged into the new file's map. Otherwise the current map is registered and
     * saved under its own name first, and the switch does not merge.
     */
    public final void setCacheFilename(final String filename) {
        if (filename.length() > 0) {
            if (cache != null) {
                if (filename.equals(currentFilename)) return;
                if (currentFilename == null || currentFilename.length() <= 0) {
                    switchToFile(filename, true);
                    return;
                }
                registerCache(currentFilename, cache);
                saveCache(currentFilename);
            }
            switchToFile(filename, false);
        }
    }

    /**
     * Like the other accessors below, returns an empty string or false once onDestroy has nulled
     * the map.
     */
    public final String getPath(String url) {
        if (cache != null) return cache.getPath(url);
        return "";
    }

    /**
     * The path of a cache file name in the cache directory.
     */
    public final String getCachePath(String name) {
        if (cache != null) return new File(cache.getDirectory(), name).getPath();
        return "";
    }

    public final String getFilename(String url) {
        if (cache != null) return cache.getFilename(url);
        return "";
    }

    public final String getCacheDirectory() {
        if (cache != null) return cache.getDirectory();
        return "";
    }

    public final boolean contains(String url) {
        if (cache != null) return cache.contains(url);
        return false;
    }

    public final boolean isDownloaded(String url) {
        if (cache != null) return cache.isDownloaded(url);
        return false;
    }

    /**
     * Every save goes through startSaver with the live map.
     */
    private void saveCache(String filename) {
        startSaver(filename, cache);
    }

    private void markPending(String url) {
        if (pendingDownloads == null) pendingDownloads = new ArraySet<>();
        pendingDownloads.add(url);
    }

    /**
     * A null set or a null URL counts as not pending.
     */
    final boolean isPending(String url) {
        return (pendingDownloads != null && url != null && pendingDownloads.contains(url));
    }

    /**
     * A name already being loaded is not requested twice. loadingFilename is set before the loader
     * starts, and a matching queued name is cleared because its load is now under way.
     */
    final void loadCache(final String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent intentCacheLoader = new Intent(this, AudioCacheLoader.class);
            intentCacheLoader.putExtra("com.mivorio.dev137436.app236640.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(intentCacheLoader);
            if (filename.equals(queuedFilename)) queuedFilename = "";
        }
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled; the request names the URL, a timestamp and
     * currentFilename.
     */
    public final void cancelDownload(String url) {
        if (cache != null && url != null && url.length() > 0) {
            CacheItem.Status status = cache.getStatus(url);
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                final Intent cancelIntent = new Intent("com.mivorio.dev137436.app236640.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("com.mivorio.dev137436.app236640.extra.FROM_URI", url);
                cancelIntent.putExtra("com.mivorio.dev137436.app236640.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("com.mivorio.dev137436.app236640.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(cancelIntent);
            }
        }
    }

    public final boolean deleteCachedFile(final String url) {
        // Returns false with no map, an empty URL, no network or an item not marked downloaded.
        // Otherwise it returns true, including when the path is empty and nothing changes.
        if (cache == null || url == null || url.length() <= 0) return false;
        if (!NetworkChecker.isAvailable()) return false;
        if (!cache.isDownloaded(url)) return false;
        final String path = cache.getPath(url);
        if (path == null || path.length() <= 0) return true;
        File file = new File(path);
        if (file.exists()) {
            // The map is held here, since onDestroy may clear the field before the delete ends.
            final AudioCacheMap map = cache;
            FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.OnDeleteResultListener() {
                @Override
                public void onDeleteResult(boolean isDeleted) {
                    // On success the item is marked not downloaded with status READY and DELETED
                    // is broadcast; on failure the item is left as it was and an error message is
                    // broadcast.
                    if (isDeleted) {
                        map.setDownloaded(url, false);
                        map.setStatus(url, CacheItem.Status.READY);
                        broadcastDeleted(url, path);
                    } else {
                        broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
                    }
                }
            });
            task.execute(path);
        } else {
            // A file already gone is only unmarked, with no DELETED broadcast.
            cache.setDownloaded(url, false);
            cache.setStatus(url, CacheItem.Status.READY);
        }
        return true;
    }

    /**
     * A plain download with no overwrite and no autoplay.
     */
    public final boolean queueDownload(String url) {
        return download(url, false, false, null);
    }

    public final void mergeCache(String filename) {
        // filename must be non-null. Names marked not found and the current file are skipped.
        // Otherwise the loader is asked to read the file with MERGE_AND_DELETE, and
        // AudioCacheLoaderReceiver merges and deletes it when LOADED arrives.
        if (filename.length() == 0) return;
        boolean isNotFound = false;
        if (filename.length() > 0) {
            SharedPreferences prefs = getSharedPreferences(TAG, Context.MODE_PRIVATE);
            if (prefs != null) {
                isNotFound = prefs.getBoolean("notfound_" + filename, false);
            }
        }
        if (isNotFound) return;
        if (currentFilename != null && currentFilename.equals(filename)) return;
        Intent intentCacheLoader = new Intent(this, AudioCacheLoader.class);
        intentCacheLoader.putExtra("com.mivorio.dev137436.app236640.extra.FILENAME", filename);
        intentCacheLoader.putExtra("com.mivorio.dev137436.app236640.extra.MERGE_AND_DELETE", true);
        startService(intentCacheLoader);
    }

    /**
     * Local broadcast manager set in onCreate; every broadcast and receiver here stays inside the
     * app's process.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Each broadcast method below sends one local broadcast with CATEGORY_DEFAULT; URIs travel in
     * FROM_URI and target paths in TO_PATH.
     */
    private void broadcastDownloading(final String fromUri, final String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app236640.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app236640.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev137436.app236640.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(final String fromUri, final String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app236640.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app236640.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev137436.app236640.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * LOADED and SAVED carry the cache file name in FILENAME.
     */
    final void broadcastLoaded(final String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app236640.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app236640.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(final String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app236640.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app236640.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(final String url, final String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app236640.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app236640.extra.FROM_URI", url);
        intent.putExtra("com.mivorio.dev137436.app236640.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Cancelled saves and cancelled loads share this action, and it carries the file name.
     */
    final void broadcastCancelled(final String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app236640.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app236640.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Both error senders use one action: this one carries a message plus the URL in FILE, while
     * broadcastError carries an empty FILE and no message.
     */
    final void broadcastErrorMessage(final String url, final String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app236640.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app236640.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.mivorio.dev137436.app236640.extra.FILE", url);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app236640.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app236640.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no late broadcast reaches a map about to be
        // dropped. The save then runs while the map is still set, and the listeners are detached
        // so a map that outlives the service no longer calls into it.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveCurrentCache();
        if (cache != null) {
            cache.statusListener = null;
            cache.entryRemovedListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }
}
