package com.mivorio.dev137436.app236640;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache map file named by FILENAME, registers the map under that name with
 * AudioCacheService, and answers with LOADED, FILE_NOT_FOUND, CANCELLED or ERROR. The answers
 * carry the request's extras, so FILENAME and MERGE_AND_DELETE come back to the service.
 */
public class AudioCacheLoader extends IntentService {

    /**
     * Set when the service is torn down while a file is being read.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra("com.mivorio.dev137436.app236640.extra.FILENAME");
        try {
            AudioCacheMap map = AudioCacheMap.readFile(this, filename);
            // A teardown during the read answers CANCELLED and leaves the map unregistered, so the
            // service never receives a cache it stopped waiting for.
            if (cancelled) {
                broadcast("com.mivorio.dev137436.app236640.AudioCacheLoader.broadcast.CANCELLED", intent);
                return;
            }
            AudioCacheService.registerCache(filename, map);
            broadcast("com.mivorio.dev137436.app236640.AudioCacheLoader.broadcast.LOADED", intent);
        } catch (FileNotFoundException e) {
            broadcast("com.mivorio.dev137436.app236640.AudioCacheLoader.broadcast.FILE_NOT_FOUND", intent);
        } catch (IOException | JSONException e) {
            broadcast("com.mivorio.dev137436.app236640.AudioCacheLoader.broadcast.ERROR", intent);
        }
    }

    private void broadcast(String action, Intent sourceIntent) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(sourceIntent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
