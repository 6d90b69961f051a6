/*
 * Drives one MediaPlayer per track through Preparing, Playing, Paused and Stopped. setState is the
 * one place that records a state: it copies the state into the playlist, broadcasts it, and moves
 * the service into or out of the foreground. Playlist managers reach the live instance through the
 * static running field, and handOver posts their playlists to the main thread. A PLAY that names a
 * playlist the service does not hold is parked in the pending fields while its load intent is
 * sent, and playlistArrived finishes it later. Player callbacks ignore any player other than the
 * current one.
 */
package com.mivorio.dev137436.app236640;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with a MediaPlayer. The screens bind it to read its state and
 * start it with the play, pause, stop, next and previous actions; it tells them of changes with
 * local broadcasts and shows a notification while playing that opens the playlist's owner screen.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Stopped is the starting state. Preparing lasts from startTrack until onPrepared or an error.
     */
    public enum State {
        Preparing, Playing, Paused, Stopped
    }

    /**
     * onStartCommand dispatches on these, and the get*Action methods return them.
     */
    private static final String ACTION_PLAY = "com.mivorio.dev137436.app236640.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.mivorio.dev137436.app236640.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.mivorio.dev137436.app236640.audio.action.STOP";
    private static final String ACTION_NEXT = "com.mivorio.dev137436.app236640.audio.action.NEXT";
    private static final String ACTION_PREV = "com.mivorio.dev137436.app236640.audio.action.PREV";
    /**
     * PLAY reads the track index and TRACK_CHANGED sends it. The player type is read on bind and
     * on every start, and it goes out with each state change.
     */
    private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev137436.app236640.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev137436.app236640.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev137436.app236640.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.mivorio.dev137436.app236640.extra.PLAYLIST_LOAD_INTENT";
    private static final String NOTIFICATION_CHANNEL = "com.mivorio.dev137436.app236640.audio.PLAYBACK";
    /**
     * Every Preparing or Playing state calls startForeground with this id, so each call replaces
     * the same notification.
     */
    private static final int NOTIFICATION_ID = 1;

    // The running instance, which the playlist managers hand their playlists to.
    private static volatile AudioService running;

    /** Set by the screens; sent with each state change. */
    public int playerType;
    /**
     * May be null. Every caller of startTrack checks for null first, and so does every other use.
     */
    private Playlist playlist;
    /**
     * Set in startTrack and cleared only by reset. stop keeps it, so the title and the error
     * message can still name the track.
     */
    private AudioItem currentItem;
    private MediaPlayer player;
    private State state = State.Stopped;
    /**
     * Read only by setPlaylist.
     */
    private boolean autoStart;
    /**
     * Bound to the main looper so that playlists handed over from other threads are handled on the
     * thread that runs the lifecycle callbacks.
     */
    private Handler handler;
    private LocalBroadcastManager broadcastManager;
    // A PLAY for a playlist that this service does not hold waits here until it arrives.
    private String pendingPlaylistId;
    /**
     * -1 means no index. playTrack then falls back to the current track or the first one.
     */
    private int pendingIndex = -1;
    private PendingIntent pendingLoadIntent;

    /**
     * Does nothing when no instance is running or the playlist is null.
     */
    public static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist, false);
    }

    /**
     * The managers pass the expanded playlist.
     */
    public static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist, true);
    }

    /**
     * Reads running once into a local, so an onDestroy that clears the field between the check and
     * the post cannot null it.
     */
    private static void handOver(final Playlist playlist, final boolean expanded) {
        final AudioService service = running;
        if (service != null && playlist != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.playlistArrived(playlist, expanded);
                }
            });
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler(Looper.getMainLooper());
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Set last, after handler exists, because handOver posts through that handler.
        running = this;
    }

    @Override
    public void onDestroy() {
        // Clears the field only while it still points here, so a newer instance is not forgotten.
        if (running == this) {
            running = null;
        }
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Keeps the previous player type when the bind intent has none. Each bind gets a new
        // binder.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is ignored.
        if (intent != null) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            String action = intent.getAction();
            if (ACTION_PLAY.equals(action)) {
                play(intent);
            } else if (ACTION_PAUSE.equals(action)) {
                pause();
            } else if (ACTION_STOP.equals(action)) {
                stop();
            } else if (ACTION_NEXT.equals(action)) {
                // When advance returns false, playback stays as it is.
                if (playlist != null && playlist.advance(Playlist.AdvanceType.MANUAL)) {
                    startTrack();
                }
            } else if (ACTION_PREV.equals(action)) {
                if (playlist != null && playlist.previous()) {
                    startTrack();
                }
            }
        }
        // After being killed, the service is not recreated unless start intents are waiting.
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public State getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * With auto start on, a stopped service starts the new playlist's current track.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            // setState updates only the playlist the service holds, so the new playlist gets the
            // current state here.
            playlist.playerState = state;
            // For example, with auto start on and nothing playing, a new playlist whose current
            // index is 2 starts track 2 at once.
            if (autoStart && state == State.Stopped) {
                playTrack(playlist.getCurrentIndex());
            }
        }
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.PlaybackMode getPlaybackMode() {
        return playlist != null ? playlist.playbackMode : Playlist.PlaybackMode.SEQUENTIAL;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public boolean hasTrack() {
        return currentItem != null;
    }

    /**
     * The now playing text: the track's title, or the "no track" text.
     */
    public String getTrackTitle() {
        // A missing item gives the no-track text. A null or empty title gives the untitled text.
        if (currentItem == null) {
            return getString(R.string.no_track);
        }
        return currentItem.title != null && currentItem.title.length() > 0
                ? currentItem.title : getString(R.string.track_has_no_title);
    }

    /**
     * Milliseconds played, or -1 when unknown (nothing prepared).
     */
    public int getPosition() {
        // Preparing and Stopped report -1. Stopped also has no player.
        return player != null && (state == State.Playing || state == State.Paused) ? player.getCurrentPosition() : -1;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    /**
     * Playing from the network.
     */
    public boolean isStreaming() {
        return currentItem != null && currentItem.isShareableUrl();
    }

    /**
     * Stops and lets go of the current track.
     */
    public void reset() {
        // The player is released first, so the Stopped broadcast goes out with nothing playing.
        // setState then removes the notification.
        releasePlayer();
        currentItem = null;
        setState(State.Stopped);
    }

    /**
     * Example: the service holds playlist "a" and a PLAY arrives for "b" at index 3. The request
     * is parked and the load intent is sent, and playTrack(3) runs only when playlistArrived sees
     * "b" with tracks. A PLAY without a playlist id plays from the current playlist.
     */
    private void play(Intent intent) {
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            pendingPlaylistId = playlistId;
            pendingIndex = index;
            pendingLoadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // With no load intent in the PLAY, nothing is sent, and the request waits until some
            // manager hands over that playlist.
            sendLoadIntent();
            return;
        }
        playTrack(index);
    }

    /**
     * An index outside the playlist plays its current track, or the first. A paused track resumes.
     */
    private void playTrack(int index) {
        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            // Example: with five tracks and current index 2, a PLAY at index -1 becomes 2. If the
            // current index is also invalid, it becomes 0, and an empty playlist then fails the
            // second check.
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        if (!playlist.isValidIndex(index)) {
            return;
        }
        // Both the index and the item (type, uri, title) must match. A slot that now holds a
        // different item counts as a new track.
        boolean sameTrack = index == playlist.getCurrentIndex() && AudioItem.same(playlist.itemAt(index), currentItem);
        // A paused track resumes on its existing player without preparing again.
        if (sameTrack && state == State.Paused) {
            player.start();
            setState(State.Playing);
        } else if (!sameTrack || state == State.Stopped) {
            playlist.setCurrentIndex(index);
            startTrack();
        }
    }

    private void startTrack() {
        // Only one player exists at a time. The old one is released, and callbacks still arriving
        // from it fail the mp == player checks.
        releasePlayer();
        currentItem = playlist.getCurrentItem();
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // The state and the two broadcasts go out before the source is set, so even a track that
        // fails at once is announced before its ERROR.
        setState(State.Preparing);
        Intent trackChanged = new Intent("com.mivorio.dev137436.app236640.broadcast.TRACK_CHANGED");
        trackChanged.addCategory(Intent.CATEGORY_DEFAULT);
        trackChanged.putExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex());
        broadcastManager.sendBroadcast(trackChanged);
        Intent textChanged = new Intent("com.mivorio.dev137436.app236640.broadcast.NOW_PLAYING_TEXT_CHANGED");
        textChanged.addCategory(Intent.CATEGORY_DEFAULT);
        textChanged.putExtra("com.mivorio.dev137436.app236640.extra.NOW_PLAYING_TEXT", getTrackTitle());
        broadcastManager.sendBroadcast(textChanged);
        try {
            if (currentItem.isAsset()) {
                // Example: folder "music" and uri "one.mp3" open "music/one.mp3". With no folder,
                // the uri is opened as it is.
                String folder = playlist.audioFolder;
                AssetFileDescriptor asset = getAssets().openFd(
                        folder != null && folder.length() > 0 ? folder + "/" + currentItem.uri : currentItem.uri);
                // The offset and length pick the asset's bytes out of a descriptor that can cover
                // the whole package file.
                player.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
                asset.close();
            } else {
                player.setDataSource(currentItem.uri);
            }
            // onPrepared starts playback when the player is ready.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // Sends a failed setup through the player error path, so it also broadcasts ERROR and
            // stops.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    private void pause() {
        // A pause while Preparing is ignored. After pausing, the position where playback stopped
        // is broadcast.
        if (state == State.Playing) {
            player.pause();
            setState(State.Paused);
            Intent positionChanged = new Intent("com.mivorio.dev137436.app236640.broadcast.POSITION_CHANGED");
            positionChanged.addCategory(Intent.CATEGORY_DEFAULT);
            positionChanged.putExtra("com.mivorio.dev137436.app236640.extra.SEEK_POSITION", getPosition());
            broadcastManager.sendBroadcast(positionChanged);
        }
    }

    private void stop() {
        // currentItem is kept, and a later play starts a new player.
        releasePlayer();
        setState(State.Stopped);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // A player released by a later startTrack is no longer current, so it is not started.
        if (mp == player) {
            mp.start();
            setState(State.Playing);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp == player) {
            // When the automatic advance gives no next track, stop ends playback and removes the
            // notification.
            if (playlist != null && playlist.advance(Playlist.AdvanceType.AUTOMATIC)) {
                startTrack();
            } else {
                stop();
            }
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player) {
            Intent error = new Intent("com.mivorio.dev137436.app236640.broadcast.ERROR");
            error.addCategory(Intent.CATEGORY_DEFAULT);
            // The message is built before stop, using the title of the track that failed.
            error.putExtra("com.mivorio.dev137436.app236640.extra.ERROR_MESSAGE",
                    getString(R.string.error_unable_to_play, getTrackTitle()));
            broadcastManager.sendBroadcast(error);
            stop();
        }
        // Returning true marks the error as handled, so MediaPlayer does not call onCompletion
        // afterwards.
        return true;
    }

    /**
     * The playlist a PLAY waits for: a loaded one plays at once. An expanded one comes without its
     * tracks, so its manager is asked once more to load the copy it has saved.
     */
    private void playlistArrived(Playlist arrived, boolean expanded) {
        // A handed-over playlist is ignored unless a PLAY waits for its id. It never replaces the
        // current playlist on its own.
        if (pendingPlaylistId == null || !pendingPlaylistId.equals(arrived.id)) {
            return;
        }
        if (arrived.size() > 0) {
            pendingPlaylistId = null;
            pendingLoadIntent = null;
            setPlaylist(arrived);
            playTrack(pendingIndex);
        } else if (expanded) {
            // The load intent is sent only once and then dropped, so a second empty expanded copy
            // sends nothing. pendingPlaylistId stays, so a later copy with tracks still completes
            // the PLAY.
            sendLoadIntent();
            pendingLoadIntent = null;
        }
    }

    private void sendLoadIntent() {
        if (pendingLoadIntent != null) {
            try {
                // A cancelled intent is only logged, and the request stays pending.
                pendingLoadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                e.printStackTrace();
            }
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            // Nulled so that getPosition and the mp == player checks see no player.
            player = null;
        }
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        Intent stateChanged = new Intent("com.mivorio.dev137436.app236640.broadcast.STATE_CHANGED");
        stateChanged.addCategory(Intent.CATEGORY_DEFAULT);
        stateChanged.putExtra("com.mivorio.dev137436.app236640.extra.STATE", newState.name());
        stateChanged.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcastManager.sendBroadcast(stateChanged);
        // Paused leaves the foreground but keeps the notification. Stopped removes it.
        if (newState == State.Preparing || newState == State.Playing) {
            startForeground(NOTIFICATION_ID, buildNotification());
        } else {
            // A paused track keeps its notification; a stopped one drops it.
            stopForeground(newState == State.Stopped);
        }
    }

    private android.app.Notification buildNotification() {
        // Runs before every build. Creating a channel that already exists only updates its name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL,
                    getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getTrackTitle())
                .setOngoing(true);
        if (playlist != null && playlist.title != null) {
            builder.setContentText(playlist.title);
        }
        if (playlist != null && playlist.owner != null) {
            Intent open = new Intent();
            // An explicit intent for the owner activity, marked as coming from the notification.
            open.setClassName(this, playlist.owner);
            open.putExtra("fromNotification", true);
            // Request code 0 with FLAG_UPDATE_CURRENT makes each build reuse one pending intent
            // and refresh its extras. FLAG_IMMUTABLE is added from Android M on.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open, flags));
        }
        return builder.build();
    }
}
