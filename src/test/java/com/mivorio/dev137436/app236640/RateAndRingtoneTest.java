/*
 * Covers two behaviours through Host: the rate prompt that the station screens show once the
 * install date stored in the rate library's preferences lies more than a day back, and
 * SetRingtoneService started with an AudioItem and a ringtone type. Host.newProcess runs before
 * each test so that the AppRate and LocalBroadcastManager singletons are rebuilt for this test's
 * application. The service's broadcasts are collected in the order they arrive, so index 0 belongs
 * to the first start and index 1 to the second.
 */
package com.mivorio.dev137436.app236640;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;


/** The rate prompt of the screens, and the ringtone service as the screens start it. */
@RunWith(RobolectricTestRunner.class)
public class RateAndRingtoneTest {
    /**
     * Shared start of the service's extra names and broadcast actions.
     */
    private static final String PREFIX = "com.mivorio.dev137436.app236640.SetRingtoneService.";

    /**
     * Filled by the receiver registered in the ringtone test, one entry per broadcast.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    /** Each test is a new process: the singletons made for an earlier one's application are dropped. */
    @Before
    public void newProcess() throws Exception {
        Host.newProcess();
    }

    @Test
    public void ratePromptAppearsOnceADayHasPassedSinceInstall() {
        // The Host constructor makes AudioService bindable, which the station screens need when
        // they start.
        Host host = new Host();
        host.app.onCreate(); // the application's start, which configures the prompt
        SharedPreferences prefs = host.app.getSharedPreferences("android_rate_pref_file", 0);
        long installed = prefs.getLong("android_rate_install_date", 0);
        // 23 hours back is under a day, so the first screen must show no prompt.
        prefs.edit().putLong("android_rate_install_date", installed - 23 * 3600000L).commit();
        Robolectric.buildActivity(Radio19474.class).setup();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // 25 hours back is past a day, so the next screen is expected to show the prompt.
        prefs.edit().putLong("android_rate_install_date", installed - 25 * 3600000L).commit();
        Robolectric.buildActivity(Radio117751.class).setup();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt.isShowing());
        assertEquals(host.app.getString(R.string.rate_popup_text), String.valueOf(shadowOf(prompt).getMessage()));
    }

    @Test
    public void ringtoneServiceSetsALocalFileAsDefaultOrReportsAnError() throws Exception {
        Host host = new Host();
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter());
        File bell = new File(host.app.getFilesDir(), "bell.mp3");
        // Six bytes written to a real file; the copy made by the service must equal them byte for
        // byte.
        byte[] audio = { 'I', 'D', '3', 4, 0, 0 };
        try (FileOutputStream out = new FileOutputStream(bell)) {
            out.write(audio);
        }
        // A file URI to an existing file, marked as a FILE item, with the notification type.
        start(host, new AudioItem(Uri.fromFile(bell).toString(), "Bell", "", AudioItem.Type.FILE), RingtoneManager.TYPE_NOTIFICATION);
        assertEquals(PREFIX + "RINGTONE_SET", broadcasts.get(0).getAction());
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, broadcasts.get(0).getIntExtra(PREFIX + "RINGTONE_TYPE", -1));
        // The default notification sound is now a copy of the file, registered in the media store.
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION);
        try (InputStream in = host.app.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(audio, in.readAllBytes());
        }

        // A plain path to a file that does not exist, with the ringtone type.
        start(host, new AudioItem(new File(host.app.getFilesDir(), "missing.mp3").getPath(), "Gone", "", AudioItem.Type.FILE),
                RingtoneManager.TYPE_RINGTONE);
        // A file that cannot be read: an error, and no default is set.
        assertEquals(PREFIX + "ERROR", broadcasts.get(1).getAction());
        // The ringtone default must stay unset after the failure.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));
    }

    private static IntentFilter filter() {
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        return filter;
    }

    /** Starts the service as the screens do. */
    private static void start(Host host, AudioItem item, int type) throws Exception {
        // The explicit component lets Host.run find the service class from the intent's component
        // name.
        Intent intent = new Intent(host.app, SetRingtoneService.class);
        intent.putExtra(PREFIX + "AUDIO_ITEM", item);
        // The folder extra is present but set to null.
        intent.putExtra(PREFIX + "AUDIO_FOLDER", (String) null);
        intent.putExtra(PREFIX + "RINGTONE_TYPE", type);
        host.app.startService(intent);
        // Host.run hands the queued start to the service's onHandleIntent and idles the looper, so
        // the broadcasts arrive before the assertions.
        host.run();
    }
}
