/*
 * Runs on the IntentService worker thread, one intent at a time. It reads the item, folder and
 * type from extras and picks the public folder for the type. It streams the audio from assets or a
 * file into that folder, through the media store from Android 10 on and directly on older
 * versions. It then registers the copy, sets it as the default sound and broadcasts the outcome. A
 * missing item and any I/O failure both end in the same ERROR broadcast.
 */
package com.mivorio.dev137436.app236640;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Copies an item's audio to the shared ringtone, notification or alarm folder, registers the copy
 * with the media store and makes it the default sound of the requested type. The outcome is
 * broadcast locally as RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra("com.mivorio.dev137436.app236640.SetRingtoneService.AUDIO_ITEM");
        String audioFolder = intent.getStringExtra("com.mivorio.dev137436.app236640.SetRingtoneService.AUDIO_FOLDER");
        // A missing type extra means a ringtone.
        int type = intent.getIntExtra("com.mivorio.dev137436.app236640.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // The action starts as success and is switched to ERROR only in the catch.
        Intent result = new Intent("com.mivorio.dev137436.app236640.SetRingtoneService.RINGTONE_SET");
        try {
            if (item == null || item.uri == null) {
                throw new IOException(getString(R.string.error_could_not_get_selected_item));
            }
            // Notification and alarm types get their own folders; any other type value goes to the
            // ringtones folder.
            String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
            File folder = Environment.getExternalStoragePublicDirectory(directory);
            // The copy keeps the item's file name, e.g. "sounds/bell.mp3" becomes "bell.mp3" in
            // the chosen folder.
            File target = new File(folder, Uri.parse(item.uri).getLastPathSegment());
            String path = item.uri;
            // Asset paths are relative to the playlist's audio folder when one is set.
            if (item.isAsset() && audioFolder != null && audioFolder.length() > 0) {
                // Example: folder "audio" and uri "bell.mp3" give the asset path "audio/bell.mp3".
                path = audioFolder + "/" + path;
            }
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // Guessed from the file extension only; an unknown extension yields null.
            values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(target.getName()));
            // At most one of the three flags is true, matching the requested type.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            // Stays null on older versions; later, null selects the direct-file copy and
            // registration after the copy.
            Uri uri = null;
            // Non-asset items are read as local files from the path part of their uri.
            try (InputStream in = item.isAsset() ? getAssets().open(path)
                    : new FileInputStream(Uri.parse(item.uri).getPath())) {
                // From Android 10 on, the shared folders are written through the media store only.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, target.getName());
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                    // The media store creates the entry first, and the audio is written into it
                    // through the returned content uri.
                    uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                } else {
                    // The result is not checked; if the folder still does not exist, opening the
                    // output file throws and the ERROR broadcast is sent.
                    folder.mkdirs();
                }
                try (OutputStream out = uri != null ? getContentResolver().openOutputStream(uri) : new FileOutputStream(target)) {
                    byte[] buffer = new byte[8192];
                    int read;
                    // Copies in 8 KB chunks until read reports end of stream (-1).
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                }
            }
            if (uri == null) {
                // On older versions the entry is registered only after the copy and points to the
                // copied file through its absolute path.
                values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
                uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(target.getAbsolutePath()), values);
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            // The type is echoed so receivers know which default sound changed.
            result.putExtra("com.mivorio.dev137436.app236640.SetRingtoneService.RINGTONE_TYPE", type);
        } catch (IOException e) {
            result.setAction("com.mivorio.dev137436.app236640.SetRingtoneService.ERROR");
            result.putExtra("com.mivorio.dev137436.app236640.SetRingtoneService.ERROR_MESSAGE", e.getMessage());
        }
        // Sent in both outcomes, to receivers in this process only.
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
