/*
 * Runs both stations' playlist manager IntentServices through the same scenario, managerJobs,
 * which takes the station's class, action prefix, link path and body, track resource arrays and
 * static accessors. Each intent is handled on the test thread by calling onHandleIntent
 * reflectively and then idling the main looper, so the local broadcasts reach the recorded list
 * before the assertions. The scenario runs EXPAND, then LOAD with several file ages, then EXPAND
 * against an unreachable link, then CANCEL. The steps must stay in this order, because each one
 * uses the saved file and the current playlist left by the step before it.
 */
package com.mivorio.dev137436.app236640;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Both managers share this extra prefix, while their actions differ by the per-class prefix.
     */
    static final String EXTRA = "com.mivorio.dev137436.app236640.PlaylistManager.extra.";
    private final Context context = RuntimeEnvironment.getApplication();

    /** Collects the local broadcasts of the given actions. */
    static List<Intent> record(Context context, String... actions) {
        // Final so that the anonymous receiver can capture it; it grows with every matching
        // broadcast until a caller clears it.
        final List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // CATEGORY_DEFAULT is added so that broadcasts carrying that category still match the
        // filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    /** Runs the IntentService's worker step on this thread, then delivers the broadcasts. */
    static void handle(IntentService service, Intent intent) throws Exception {
        // getDeclaredMethod searches only the concrete class, so each manager class must declare
        // onHandleIntent itself.
        Method onHandleIntent = service.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(service, intent);
        // Broadcasts sent while the intent is handled are delivered from the main looper, so
        // idling it here makes them arrive before the caller's checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void radio19474ManagerJobs() throws Exception {
        // A .pls body with two files, of which only the first has a title, plus a Version line.
        managerJobs(Radio19474_PlaylistManager.class, Radio19474_PlaylistManager.getActionPrefix(), "/radio19474.pls",
                "[playlist]\nNumberOfEntries=2\nFile1=" + StationServer.BASE + "/one\nTitle1=One\nFile2="
                        + StationServer.BASE + "/two\nVersion=2\n",
                R.array.Radio19474_track_files, R.array.Radio19474_track_titles,
                R.array.Radio19474_track_descriptions, R.array.Radio19474_track_types,
                Radio19474_PlaylistManager::setCurrentPlaylist, Radio19474_PlaylistManager::getCurrentPlaylist,
                () -> Radio19474_PlaylistManager.getStatus(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void radio117751ManagerJobs() throws Exception {
        // An m3u body in which the second stream follows a blank line and has no EXTINF title.
        managerJobs(Radio117751_PlaylistManager.class, Radio117751_PlaylistManager.getActionPrefix(), "/radio117751.m3u",
                "#EXTM3U\n#EXTINF:-1,One\n" + StationServer.BASE + "/one\n\n" + StationServer.BASE + "/two\n",
                R.array.Radio117751_track_files, R.array.Radio117751_track_titles,
                R.array.Radio117751_track_descriptions, R.array.Radio117751_track_types,
                Radio117751_PlaylistManager::setCurrentPlaylist, Radio117751_PlaylistManager::getCurrentPlaylist,
                () -> Radio117751_PlaylistManager.readStatus(RuntimeEnvironment.getApplication()));
    }

    private void managerJobs(Class<? extends IntentService> type, String prefix, String path, String body,
                             int files, int titles, int descriptions, int types, Consumer<Playlist> setCurrent,
                             Supplier<Playlist> current, Supplier<PlaylistStatus> status) throws Exception {
        // Every broadcast action is the prefix, then "broadcast.", then the event name; actions()
        // later strips everything up to the last dot.
        String b = prefix + "broadcast.";
        List<Intent> got = record(context, b + "PLAYLIST_LOADED", b + "PLAYLIST_NOT_LOADED", b + "PLAYLIST_EXPANDED",
                b + "PLAYLIST_SAVED", b + "ERROR");
        ServiceController<? extends IntentService> controller = Robolectric.buildService(type).create();
        IntentService manager = controller.get();
        // The expander's key "station" becomes the playlist id that is asserted after expansion
        // and after loading.
        Playlist.PlaylistExpander screen = new Playlist.PlaylistExpander(context);
        screen.key = "station";
        // Names the station's track arrays and the file list.json in the files directory, and asks
        // for a save straight after expanding, which gives the EXPANDED then SAVED order.
        Intent expand = new Intent(prefix + "action.EXPAND").putExtra(EXTRA + "FILES_RES_ID", files)
                .putExtra(EXTRA + "TITLES_RES_ID", titles).putExtra(EXTRA + "DESCRIPTIONS_RES_ID", descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", types).putExtra(EXTRA + "FILENAME", "list.json")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);

        // EXPAND downloads the link into its live streams, broadcasts, then saves; a play that
        // waits for the list starts on the expanded streams.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(StationServer.BASE + "/two"), new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Asks the audio service to play index 1 of "station" before that playlist holds its
        // streams; after expansion it is expected to be on BASE/two.
        ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
        audio.get().onStartCommand(new Intent("com.mivorio.dev137436.app236640.audio.action.PLAY")
                .putExtra("com.mivorio.dev137436.app236640.extra.PLAYLIST_ID", "station")
                .putExtra("com.mivorio.dev137436.app236640.extra.TRACK_INDEX", 1), 0, 1);
        // The unexpanded playlist becomes current, so that EXPAND has a link to fetch.
        setCurrent.accept(screen.build());
        // The server closes when this block ends, so the later EXPAND finds the link unreachable.
        try (StationServer server = new StationServer()) {
            server.put(path, "audio/x-mpegurl", body);
            handle(manager, expand);
        }
        // No PLAYLIST_LOADED broadcast is expected from EXPAND, only these two, in this order.
        assertEquals("PLAYLIST_EXPANDED,PLAYLIST_SAVED", actions(got));
        assertEquals(StationServer.BASE + "/two", audio.get().getCurrentItem().uri);
        audio.destroy();
        Playlist expanded = current.get();
        assertEquals("station", expanded.id);
        assertEquals(2, expanded.size());
        assertEquals(StationServer.BASE + "/two", expanded.uriAt(1));
        assertTrue(expanded.itemAt(0).type.isLiveStream() && expanded.itemAt(1).type.isLiveStream());
        File saved = new File(context.getFilesDir(), "list.json");
        assertTrue(saved.isFile());
        assertEquals(PlaylistStatus.SAVED, status.get());

        // LOAD of a fresh file gives the same items; the max age decides staleness.
        got.clear();
        // Max age of one day: 86400000 ms.
        Intent load = new Intent(prefix + "action.LOAD").putExtra(EXTRA + "FILENAME", "list.json")
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L);
        handle(manager, load);
        assertEquals("PLAYLIST_LOADED", actions(got));
        assertEquals("station", got.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        // LOAD must install a new instance, not the expanded one, with matching items.
        assertTrue(current.get() != expanded && current.get().matches(expanded));
        assertEquals(PlaylistStatus.FRESH, status.get());
        long now = System.currentTimeMillis();
        // An age of one day plus one minute is past the max age, and -3600000 dates the file an
        // hour in the future; both must give STALE.
        for (long age : new long[]{86400000L + 60000, -3600000}) {
            got.clear();
            saved.setLastModified(now - age);
            handle(manager, load);
            assertEquals("STALE", got.get(0).getStringExtra(EXTRA + "STATUS"));
        }
        got.clear();
        // The file still carries the future date from the last loop pass, yet a max age of 0 loads
        // it, so 0 is expected to turn the age check off.
        handle(manager, new Intent(load).putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L));
        assertEquals("PLAYLIST_LOADED", actions(got));
        got.clear();
        // Once the file is deleted, LOAD must report NOT_FOUND instead of loading.
        saved.delete();
        handle(manager, load);
        assertEquals("PLAYLIST_NOT_LOADED", actions(got));
        assertEquals("NOT_FOUND", got.get(0).getStringExtra(EXTRA + "STATUS"));

        // An unreachable link is an expansion error.
        got.clear();
        // Puts the unexpanded playlist back; with no server running, the fetch fails.
        setCurrent.accept(screen.build());
        handle(manager, expand);
        assertEquals("ERROR", actions(got));
        assertEquals("ERROR_EXPANDING", got.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, status.get());

        // CANCEL stops the work before the link is fetched.
        got.clear();
        try (StationServer server = new StationServer()) {
            server.put(path, "audio/x-mpegurl", body);
            // CANCEL goes through onStartCommand, the starting side, so it takes effect before the
            // queued EXPAND is handled.
            manager.onStartCommand(new Intent(prefix + "action.CANCEL"), 0, 2);
            handle(manager, expand);
            // No entry in hits means the link was never requested.
            assertNull(server.hits.get(path));
        }
        assertEquals("CANCELLED_EXPANDING", got.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status.get());
        controller.destroy();
    }

    /** The last parts of the broadcasts' actions, comma separated. */
    static String actions(List<Intent> intents) {
        // For example, actions ending in ".PLAYLIST_EXPANDED" and ".PLAYLIST_SAVED" give
        // "PLAYLIST_EXPANDED,PLAYLIST_SAVED"; an empty list gives "".
        StringBuilder text = new StringBuilder();
        for (Intent intent : intents) {
            String action = intent.getAction();
            text.append(text.length() > 0 ? "," : "").append(action.substring(action.lastIndexOf('.') + 1));
        }
        return text.toString();
    }
}
