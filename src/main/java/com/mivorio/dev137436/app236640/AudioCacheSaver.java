package com.mivorio.dev137436.app236640;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the cache map registered with AudioCacheService under FILENAME to the file of that name,
 * and answers with SAVED, CANCELLED or ERROR carrying FILENAME. It is started as a foreground
 * service, so every start puts it in the foreground.
 */
public class AudioCacheSaver extends IntentService {

    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification of the services that write cache files, on the service's channel.
     */
    static Notification buildNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setShowWhen(false)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread at each start, even while earlier intents are still queued
        // for onHandleIntent.
        startForeground(R.id.audio_cache_file_notification, buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra("com.mivorio.dev137436.app236640.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(filename);
        String action = "com.mivorio.dev137436.app236640.AudioCacheSaver.broadcast.SAVED";
        // A filename with no registered map answers ERROR and leaves the file untouched.
        if (map == null) {
            action = "com.mivorio.dev137436.app236640.AudioCacheSaver.broadcast.ERROR";
        } else if (cancelled) {
            action = "com.mivorio.dev137436.app236640.AudioCacheSaver.broadcast.CANCELLED";
        } else {
            try {
                map.writeFile(this, filename);
            } catch (IOException | JSONException e) {
                action = "com.mivorio.dev137436.app236640.AudioCacheSaver.broadcast.ERROR";
            }
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // Only FILENAME is returned, unlike the loader and updater, which copy every request
        // extra.
        result.putExtra("com.mivorio.dev137436.app236640.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
