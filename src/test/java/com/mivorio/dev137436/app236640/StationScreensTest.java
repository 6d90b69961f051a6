/*
 * Drives both station screens through Robolectric against a local StationServer. Each test loops
 * over the SCREENS table, so the same steps and expectations hold for Radio19474 and Radio117751.
 * Before each test, Host.newProcess is called and a new server is started and handed to
 * Host.serveStations. After each test the server is closed, so every test starts with empty hit
 * counts. Most screen actions are followed by host.run() before anything is asserted. The helpers
 * open, tap and close read the host field, so each test assigns it before its first call.
 */
package com.mivorio.dev137436.app236640;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.time.Duration;


/** Both station screens as a user drives them, with the stations served from this machine. */
@RunWith(RobolectricTestRunner.class)
public class StationScreensTest {
    /**
     * Prefix for the stream urls in SCREENS and in the now-playing cases.
     */
    private static final String B = StationServer.BASE;
    // Each screen: its class, its playlist link, its title and the two streams the link names.
    private static final Object[][] SCREENS = {
            {Radio19474.class, "/radio19474.pls", "Radio One", B + "/one/stream", B + "/two/stream"},
            {Radio117751.class, "/radio117751.m3u", "Radio Two", B + "/three/stream", B + "/four/stream"}};
    /**
     * Made fresh for each test, so hits only counts that test's requests.
     */
    private StationServer server;
    /**
     * Assigned per screen or per test. The helpers open, tap and close use it, so it must be set
     * before they are called.
     */
    private Host host;

    /** Each test is a new process: the singletons of an earlier one are dropped. */
    @Before
    public void newProcess() throws Exception {
        Host.newProcess();
        // The constructor binds the fixed port 8137. Unless closeServer runs after every test, the
        // next test's server would fail to bind.
        server = new StationServer();
        Host.serveStations(server);
    }

    @After
    public void closeServer() {
        server.close();
    }

    /** Opens the screen from the launcher (with an AutoPlayTrack extra when track >= 0). */
    private ActivityController<Activity> open(Object screen, int track) throws Exception {
        // Unlike launch, open also runs the host. That is why the auto-play test calls launch
        // alone to check the service before the host has run.
        ActivityController<Activity> controller = launch(screen, track);
        host.run();
        return controller;
    }

    @SuppressWarnings("unchecked")
    private static ActivityController<Activity> launch(Object screen, int track) {
        // SCREENS holds Object, so the class needs an unchecked cast.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), (Class<Activity>) screen);
        // A negative track means no AutoPlayTrack extra is sent. Track 0 is a real position and
        // does get the extra.
        if (track >= 0) {
            intent.putExtra("AutoPlayTrack", track);
        }
        return Robolectric.buildActivity((Class<Activity>) screen, intent).setup();
    }

    /**
     * Tears the screen all the way down through destroy, then runs the host so any work from the
     * teardown is done before the next screen opens.
     */
    private static void close(ActivityController<Activity> controller, Host host) throws Exception {
        controller.pause().stop().destroy();
        host.run();
    }

    private static String text(Activity screen, int id) {
        return String.valueOf(((TextView) screen.findViewById(id)).getText());
    }

    private static int visibility(Activity screen, int id) {
        return screen.findViewById(id).getVisibility();
    }

    /** A tap on a control that the screen handles but its layout does not show. */
    private void tap(Activity screen, int id) throws Exception {
        // The bare View only carries the id. The cast below requires the screen to implement
        // View.OnClickListener, and otherwise throws ClassCastException.
        View control = new View(screen);
        control.setId(id);
        ((View.OnClickListener) screen).onClick(control);
        host.run();
    }

    private static void idleFor(long millis) {
        // Moves the paused main looper's clock forward by millis and runs every task that falls
        // due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void opensWithTitleControlsAndTheListExpandedOnceThenLoadedFromTheSavedFile() throws Exception {
        for (Object[] s : SCREENS) {
            host = new Host();
            // start 0 is the first start, which downloads the playlist. Start 1 must find the same
            // two items without a second download, so the hit count stays 1 after both passes.
            for (int start = 0; start < 2; start++) {
                ActivityController<Activity> controller = open(s[0], -1);
                Activity screen = controller.get();
                assertEquals(s[2], String.valueOf(((Toolbar) screen.findViewById(R.id.toolbar)).getTitle()));
                assertEquals(View.VISIBLE, visibility(screen, R.id.play));
                assertEquals(View.GONE, visibility(screen, R.id.pause));
                assertEquals(View.VISIBLE, visibility(screen, R.id.stop));
                RecyclerView.Adapter<?> list = ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
                assertEquals(2, list.getItemCount());
                assertEquals(s[3], ((AudioItem) ((PlaylistAdapter) list).getItem(0)).uri);
                assertEquals(s[4], ((AudioItem) ((PlaylistAdapter) list).getItem(1)).uri);
                // Row 1's text1 shows the station title, not a stream url.
                assertEquals(s[2], ((TextView) Host.row(screen, 1).findViewById(android.R.id.text1)).getText().toString());
                // The link is downloaded on the first start only.
                assertEquals(Integer.valueOf(1), server.hits.get((String) s[1]));
                close(controller, host);
            }
        }
    }

    @Test
    public void tappingAStationPlaysItTheTimeTicksPauseBlinksNextPrevMoveStopClears() throws Exception {
        for (Object[] s : SCREENS) {
            host = new Host();
            AudioService service = host.service(AudioService.class);
            ActivityController<Activity> controller = open(s[0], -1);
            Activity screen = controller.get();
            // Row 0 is the first stream, s[3].
            Host.row(screen, 0).performClick();
            host.run();
            assertTrue(service.isPlaying());
            assertEquals(s[3], service.getCurrentItem().uri);
            assertEquals(View.GONE, visibility(screen, R.id.play));
            assertEquals(View.VISIBLE, visibility(screen, R.id.pause));
            assertEquals(s[2], text(screen, R.id.track_title));
            assertEquals("0:00", text(screen, R.id.time_current));
            // After 2500 ms the clock reads 0:02, because the seconds are truncated, as TimeFormat
            // turns 999 ms into 0:00.
            idleFor(2500);
            assertEquals("0:02", text(screen, R.id.time_current));

            screen.findViewById(R.id.pause).performClick();
            host.run();
            assertTrue(service.isPaused());
            assertEquals(View.VISIBLE, visibility(screen, R.id.play));
            assertEquals(View.GONE, visibility(screen, R.id.pause));
            // While paused, the time blinks: hidden after 500 ms, shown again after another 500
            // ms, and still reading 0:02 because the position does not move.
            idleFor(500);
            assertEquals(View.INVISIBLE, visibility(screen, R.id.time_current));
            idleFor(500);
            assertEquals(View.VISIBLE, visibility(screen, R.id.time_current));
            assertEquals("0:02", text(screen, R.id.time_current));
            // Leaving the screen stops the blinking; coming back starts it again.
            controller.pause().stop();
            host.run();
            // Half a second after the screen stops, the time is still visible, so no blink step
            // ran while the screen was away.
            idleFor(500);
            assertEquals(View.VISIBLE, visibility(screen, R.id.time_current));
            controller.start().resume();
            host.run();
            idleFor(500);
            assertEquals(View.INVISIBLE, visibility(screen, R.id.time_current));
            screen.findViewById(R.id.play).performClick();
            host.run();
            assertTrue(service.isPlaying());
            idleFor(500);
            assertEquals(View.VISIBLE, visibility(screen, R.id.time_current));

            // Next and prev are not in the layout, so they are reached through tap. Next moves
            // from s[3] to s[4], prev moves back, and playback keeps running.
            tap(screen, R.id.next);
            assertTrue(service.isPlaying());
            assertEquals(s[4], service.getCurrentItem().uri);
            tap(screen, R.id.prev);
            assertTrue(service.isPlaying());
            assertEquals(s[3], service.getCurrentItem().uri);

            // Stop clears the title, resets the time to 0:00 and brings back the play button.
            screen.findViewById(R.id.stop).performClick();
            host.run();
            assertTrue(service.isStopped());
            assertEquals("", text(screen, R.id.track_title));
            assertEquals("0:00", text(screen, R.id.time_current));
            assertEquals(View.VISIBLE, visibility(screen, R.id.play));
            close(controller, host);
        }
    }

    @Test
    public void optionsMenuStoresTheModesShowsTheToastRefreshesAndStops() throws Exception {
        // The modes are stored in the preference file named after AudioActivity's full class name.
        // Mode 0 is MODE_PRIVATE.
        SharedPreferences prefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences("com.mivorio.dev137436.app236640.AudioActivity", 0);
        // Parallel arrays: menu item i must store mode i, under its name() in the preferences and
        // as the service playlist's field.
        int[] repeatItems = {R.id.repeat_mode_all, R.id.repeat_mode_single, R.id.repeat_mode_off};
        Playlist.RepeatMode[] repeatModes = {Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.OFF};
        int[] shuffleItems = {R.id.shuffle_mode_on, R.id.shuffle_mode_off};
        Playlist.PlaybackMode[] shuffleModes = {Playlist.PlaybackMode.SHUFFLE, Playlist.PlaybackMode.SEQUENTIAL};
        for (Object[] s : SCREENS) {
            host = new Host();
            AudioService service = host.service(AudioService.class);
            ActivityController<Activity> controller = open(s[0], -1);
            Activity screen = controller.get();
            ShadowActivity menu = shadowOf(screen);
            for (int i = 0; i < repeatItems.length; i++) {
                menu.clickMenuItem(repeatItems[i]);
                assertEquals(repeatModes[i].name(), prefs.getString("REPEAT_MODE", null));
                assertEquals(repeatModes[i], service.getPlaylist().repeatMode);
            }
            for (int i = 0; i < shuffleItems.length; i++) {
                menu.clickMenuItem(shuffleItems[i]);
                assertEquals(shuffleModes[i].name(), prefs.getString("PLAYLIST_MODE", null));
                assertEquals(shuffleModes[i], service.getPlaylist().playbackMode);
            }
            // The shuffle indicator turns the saved mode over each tap.
            for (Playlist.PlaybackMode mode : shuffleModes) {
                tap(screen, R.id.indicator_shuffle);
                assertEquals(mode.name(), prefs.getString("PLAYLIST_MODE", null));
            }
            // Nothing has been played on this screen yet, so the menu item can only show the
            // toast.
            menu.clickMenuItem(R.id.goto_current_track);
            assertEquals("No current track", ShadowToast.getTextOfLatestToast());

            MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
            assertFalse(refresh.isActionViewExpanded());
            // The refresh item's action view is expanded while the playlist loads, and collapsed
            // once the host has run. The count of 2 is the download at open plus this refresh.
            menu.clickMenuItem(R.id.refresh);
            assertTrue(refresh.isActionViewExpanded());
            host.run();
            assertFalse(refresh.isActionViewExpanded());
            assertEquals(Integer.valueOf(2), server.hits.get((String) s[1]));

            screen.findViewById(R.id.play).performClick();
            host.run();
            assertTrue(service.isPlaying());
            // The menu's stop item shares its id with the stop button.
            menu.clickMenuItem(R.id.stop);
            host.run();
            assertTrue(service.isStopped());
            close(controller, host);
        }
    }

    @Test
    public void nowPlayingTextJoinsTheNonEmptyPartsAndAWebLink() throws Exception {
        // title, album, artist, year, uri, text
        String[][] cases = {
                {"Song", "", "Band", "1999", "song.mp3", "Song (Band, 1999)"},
                {"Song", "LP", "", "1999", "song.mp3", "Song (LP, 1999)"},
                {"Song", "LP", "Band", "1999", "song.mp3", "Song (LP, Band, 1999)"},
                {"Song", "", "", "1999", "song.mp3", "Song (1999)"},
                {"Song", "", "", "", B + "/one/stream", "Song " + B + "/one/stream"},
                {"", "LP", "Band", "1999", B + "/one/stream", B + "/one/stream"}};
        // Index m matches SCREENS[m]: Radio19474 builds the text in buildNowPlayingText and
        // Radio117751 in nowPlayingText.
        String[] methods = {"buildNowPlayingText", "nowPlayingText"};
        for (int m = 0; m < methods.length; m++) {
            // Only create() runs. The text builder needs no started screen.
            Activity screen = Robolectric.buildActivity((Class<? extends Activity>) SCREENS[m][0]).create().get();
            // getDeclaredMethod looks only at methods declared on the screen class itself.
            // setAccessible lets a private method be invoked.
            Method build = screen.getClass().getDeclaredMethod(methods[m], AudioItem.class);
            build.setAccessible(true);
            for (String[] c : cases) {
                // c[4] is the uri and c[0] the title. The other parts are set on the fields below.
                AudioItem item = new AudioItem(c[4], c[0], "", AudioItem.Type.FILE);
                item.album = c[1];
                item.artist = c[2];
                item.year = c[3];
                // For example, title Song, an empty album, artist Band and year 1999 give "Song
                // (Band, 1999)", because empty parts are dropped. With no album, artist or year
                // and a web uri, the uri follows the title. With no title, only the uri remains.
                assertEquals("Listening to " + c[5], build.invoke(screen, item));
            }
            // A null item yields only the prefix.
            assertEquals("Listening to ", build.invoke(screen, (AudioItem) null));
        }
    }

    @Test
    public void autoPlayTrackPlaysOnceTheListIsThereAndOnlyWhenTheServiceIsIdle() throws Exception {
        host = new Host();
        AudioService service = host.service(AudioService.class);
        // Right after launch the service is still stopped: the track waits until the list is
        // there, which happens once the host runs, and then track 1 (SCREENS[0][4]) plays.
        ActivityController<Activity> controller = launch(Radio19474.class, 1);
        assertTrue(service.isStopped());
        host.run();
        assertTrue(service.isPlaying());
        assertEquals(SCREENS[0][4], service.getCurrentItem().uri);
        close(controller, host);

        // Playing, or paused on this list: the track asked for is not started.
        for (int paused = 0; paused < 2; paused++) {
            controller = open(Radio19474.class, 0);
            assertEquals(SCREENS[0][4], service.getCurrentItem().uri);
            assertEquals(paused == 0, service.isPlaying());
            controller.get().findViewById(R.id.pause).performClick();
            close(controller, host);
        }
        // Paused on another screen's list: the track asked for plays.
        controller = open(Radio117751.class, 1);
        assertTrue(service.isPlaying());
        assertEquals(SCREENS[1][4], service.getCurrentItem().uri);
        close(controller, host);
    }

    @Test
    public void recreateKeepsTheSavedState() throws Exception {
        Bundle saved = new Bundle();
        saved.putParcelable("GettingTrackInfo", new AudioItem(B + "/one/stream", "One", "live", AudioItem.Type.LIVE_STREAM));
        saved.putString("LastBad7Html", B + "/bad/stream");
        saved.putBoolean("ShowingTrackInfo", true);
        // Adds TrackInfoTitle through TrackInfoDescription, each holding its part in lower case,
        // for example TrackInfoShoutcast holding "shoutcast".
        for (String part : new String[]{"Title", "Album", "Artist", "Year", "Shoutcast", "Description"}) {
            saved.putString("TrackInfo" + part, part.toLowerCase());
        }
        saved.putString("StatusText", "Connecting");
        for (Object[] s : SCREENS) {
            host = new Host();
            @SuppressWarnings("unchecked")
            ActivityController<Activity> controller = Robolectric.buildActivity((Class<Activity>) s[0]).setup(saved);
            controller.recreate();
            assertEquals("Connecting", text(controller.get(), R.id.track_title));
            Bundle kept = new Bundle();
            controller.saveInstanceState(kept);
            for (String key : saved.keySet()) {
                Object value = kept.get(key);
                // The AudioItem is compared by its uri, so the check does not depend on how
                // AudioItem defines equality. Every other key must come back with the value it was
                // saved with.
                assertEquals(key, key.equals("GettingTrackInfo") ? B + "/one/stream" : saved.get(key),
                        value instanceof AudioItem ? ((AudioItem) value).uri : value);
            }
            close(controller, host);
        }
    }
}
