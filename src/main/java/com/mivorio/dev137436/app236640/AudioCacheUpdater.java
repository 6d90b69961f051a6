package com.mivorio.dev137436.app236640;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED records a finished download (KEY, PATH) in the cache file AUDIO_CACHE_FILENAME
 * that was current when it started: in its registered map, else in the map read from the file (or
 * a new one when there is no file yet), which is then written back. Answers with SAVED, CANCELLED
 * or ERROR carrying the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT). It is started as
 * a foreground service, so every start puts it in the foreground.
 */
public class AudioCacheUpdater extends IntentService {

    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_file_notification, AudioCacheSaver.buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Other actions get no answer at all.
        if (!"com.mivorio.dev137436.app236640.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) return;
        final String filename = intent.getStringExtra("com.mivorio.dev137436.app236640.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.mivorio.dev137436.app236640.extra.KEY");
        final String path = intent.getStringExtra("com.mivorio.dev137436.app236640.extra.PATH");
        String action = "com.mivorio.dev137436.app236640.AudioCacheUpdater.broadcast.SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCache(filename);
            // The map read here, or the new empty one, stays registered even when the request is
            // then cancelled, so later requests reuse it.
            if (map == null) {
                try {
                    map = AudioCacheMap.readFile(this, filename);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(AudioCacheService.getCacheSize(), null);
                }
                AudioCacheService.registerCache(filename, map);
            }
            if (cancelled) {
                action = "com.mivorio.dev137436.app236640.AudioCacheUpdater.broadcast.CANCELLED";
            } else {
                // Only the name of PATH is kept. getPath rebuilds the path under getDirectory, so
                // the entry finds its file only when PATH lies in that directory.
                map.setFilename(key, new File(path).getName());
                map.setDownloaded(key, true);
                // Set last, after the file name and flag, so a statusListener on a registered map
                // sees a complete entry.
                map.setStatus(key, CacheItem.Status.DOWNLOADED);
                map.writeFile(this, filename);
            }
        } catch (IOException | JSONException e) {
            action = "com.mivorio.dev137436.app236640.AudioCacheUpdater.broadcast.ERROR";
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // All request extras go back, including AUTOPLAY and AUTOPLAY_INTENT.
        result.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
