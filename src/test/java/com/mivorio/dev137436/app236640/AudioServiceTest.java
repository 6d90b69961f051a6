/*
 * Drives AudioService through onStartCommand under Robolectric, with ShadowMediaPlayer doing the
 * playback. Two live stations at /one and /two on the station server are registered as 60-second
 * media that prepare at once. Idling the main looper after each command therefore lets preparation
 * and the resulting broadcasts finish. State, now-playing text and error broadcasts are recorded
 * into got, and trail flattens them into a comma list for comparison. Each test gets a fresh
 * service, which tearDown destroys.
 */
package com.mivorio.dev137436.app236640;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String ACTION = "com.mivorio.dev137436.app236640.audio.action.";
    private static final String BROADCAST = "com.mivorio.dev137436.app236640.broadcast.";
    private static final String EXTRA = "com.mivorio.dev137436.app236640.extra.";
    private static final String OWNER = "com.mivorio.dev137436.app236640.Radio19474";
    private static final String ID = "Radio19474/radio_playlist_0";
    private final Context context = RuntimeEnvironment.getApplication();
    private ShadowMediaPlayer player;
    private ServiceController<AudioService> controller;
    private AudioService service;
    private List<Intent> got;

    @Before
    public void setUp() {
        // Keeps the shadow of the most recently created MediaPlayer, so a test can fire completion
        // or error on the current one and detect a new player.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = shadow);
        for (String path : new String[]{"/one", "/two"}) {
            // MediaInfo(60000, 0): a 60000 ms duration and no preparation delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(StationServer.BASE + path),
                    new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
        got = PlaylistManagerTest.record(context, BROADCAST + "STATE_CHANGED", BROADCAST + "NOW_PLAYING_TEXT_CHANGED",
                BROADCAST + "ERROR");
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        controller.destroy();
    }

    /** Two live streams, as a playlist manager expands them. */
    static Playlist stations(Playlist.RepeatMode repeatMode) {
        // Builds the playlist through the same expander a playlist manager uses, with both entries
        // typed live_stream.
        Playlist playlist = new Playlist.PlaylistExpander(ID, OWNER).expand(
                new String[]{StationServer.BASE + "/one", StationServer.BASE + "/two"}, new String[]{"One", "Two"},
                new String[]{"", ""}, new String[]{"live_stream", "live_stream"}).getPlaylist();
        playlist.repeatMode = repeatMode;
        return playlist;
    }

    /**
     * -1 serves as the track index for commands where none applies; idling afterwards lets posted
     * results land before the next step.
     */
    private void send(String action, int trackIndex) {
        service.onStartCommand(new Intent(ACTION + action).putExtra(EXTRA + "TRACK_INDEX", trackIndex), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The broadcasts as their state or text. */
    private String trail() {
        // Each broadcast contributes its STATE, else its NOW_PLAYING_TEXT, else its ERROR_MESSAGE.
        // Clearing got afterwards makes the next trail show only new broadcasts.
        StringBuilder text = new StringBuilder();
        for (Intent intent : got) {
            String value = intent.getStringExtra(EXTRA + "STATE");
            value = value != null ? value : intent.getStringExtra(EXTRA + "NOW_PLAYING_TEXT");
            text.append(text.length() > 0 ? "," : "").append(value != null ? value : intent.getStringExtra(EXTRA + "ERROR_MESSAGE"));
        }
        got.clear();
        return text.toString();
    }

    @Test
    public void playPauseResumeStopWithNotification() {
        service.setPlaylist(stations(Playlist.RepeatMode.OFF));
        service.onStartCommand(new Intent(ACTION + "PLAY").putExtra(EXTRA + "TRACK_INDEX", 1), 0, 1);
        // Right after PLAY and before idling, the service is still Preparing and reports position
        // -1.
        assertEquals(AudioService.State.Preparing, service.getState());
        assertEquals(-1, service.getPosition());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isPlaying() && service.isStreaming() && service.getPosition() >= 0);
        assertEquals("Preparing,Two,Playing", trail());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(OWNER, open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));

        ShadowMediaPlayer playing = player;
        send("PAUSE", -1);
        assertEquals(ShadowMediaPlayer.State.PAUSED, playing.getState());
        assertTrue(service.isPaused() && service.getPosition() >= 0);
        send("PLAY", 1);
        // Resuming from pause reuses the same player rather than creating a new one.
        assertSame(playing, player);
        assertEquals(ShadowMediaPlayer.State.STARTED, playing.getState());
        send("STOP", -1);
        assertEquals("Paused,Playing,Stopped", trail());
        // STOP also removes the notification and resets the position to -1.
        assertTrue(service.isStopped() && shadowOf(service).getNotificationShouldRemoved());
        assertEquals(-1, service.getPosition());
    }

    @Test
    public void nextPreviousAndEndOfTrackUnderEachRepeatMode() {
        // Each line reads "mode moves ends", starting from track 1. Under OFF, NEXT at the last
        // track stays at 1 and the second end stops. ONE_TRACK wraps NEXT to 0, and each end
        // replays the same track. ALL_TRACKS wraps both moves and ends.
        String[] expected = {"OFF 1,0,0 1,Stopped", "ONE_TRACK 0,1,0 0,0", "ALL_TRACKS 0,1,0 1,0"};
        for (String line : expected) {
            Playlist playlist = stations(Playlist.RepeatMode.valueOf(line.split(" ")[0]));
            service.setPlaylist(playlist);
            send("PLAY", 1);
            StringBuilder moves = new StringBuilder();
            for (String action : new String[]{"NEXT", "PREV", "PREV"}) {
                send(action, -1);
                assertTrue(service.isPlaying());
                moves.append(moves.length() > 0 ? "," : "").append(playlist.getCurrentIndex());
            }
            StringBuilder ends = new StringBuilder();
            for (int i = 0; i < 2; i++) {
                player.invokeCompletionListener();
                shadowOf(Looper.getMainLooper()).idle();
                ends.append(i > 0 ? "," : "").append(service.isStopped() ? "Stopped" : playlist.getCurrentIndex());
            }
            // The whole line is compared, so a failure shows the mode with both sequences.
            assertEquals(line, line.split(" ")[0] + " " + moves + " " + ends);
        }
    }

    @Test
    public void mediaPlayerErrorBroadcastsAndStops() {
        service.setPlaylist(stations(Playlist.RepeatMode.ALL_TRACKS));
        send("PLAY", 0);
        // Discards the broadcasts from starting play, so only those caused by the error are
        // checked.
        trail();
        player.invokeErrorListener(1, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Unable to play One,Stopped", trail());
        assertEquals(-1, service.getPosition());
    }

    @Test
    public void playOfAnotherPlaylistLoadsItThroughItsManager() throws Exception {
        new Playlist.PlaylistFile(stations(Playlist.RepeatMode.OFF)).write(context, "Radio19474_playlist.json");
        Intent load = Radio19474_PlaylistManager.createLoadIntent(context, "Radio19474_playlist.json");
        service.setPlaylist(new Playlist.PlaylistExpander("other", OWNER).build());
        // PLAY names a playlist id other than the one set, so the service fires the given load
        // intent and stays stopped until the playlist arrives.
        service.onStartCommand(new Intent(ACTION + "PLAY").putExtra(EXTRA + "TRACK_INDEX", 1)
                .putExtra(EXTRA + "PLAYLIST_ID", ID)
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 0, load, PendingIntent.FLAG_IMMUTABLE)), 0, 2);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // filterEquals compares action, data, type, component and categories, not extras.
        assertTrue(started.filterEquals(load));
        assertTrue(service.isStopped());

        ServiceController<Radio19474_PlaylistManager> manager = Robolectric.buildService(Radio19474_PlaylistManager.class).create();
        // Running the manager on that intent hands the loaded playlist to the service, which then
        // plays track 1 as the PLAY asked.
        PlaylistManagerTest.handle(manager.get(), started);
        manager.destroy();
        assertEquals(ID, service.getPlaylist().id);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());
    }
}
