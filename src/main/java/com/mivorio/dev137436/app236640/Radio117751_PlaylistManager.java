/*
 * Runs playlist loading, expanding and saving one request at a time on a background worker thread,
 * and reports each outcome to the app as a local broadcast. A load reads a file and, if it is
 * fresh enough, stores it as the shared static current playlist. A later expand rebuilds that
 * current playlist from four string-array resources and can save it straight after. Each step
 * records its status both in a field and in private SharedPreferences, so other components can
 * poll progress through the static is...() helpers. A cancel request is picked up before it is
 * queued and flags the running worker.
 */
package com.mivorio.dev137436.app236640;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This service handles the logic for loading, saving, and expanding playlists on its own worker thread.
 * <p/>
 * State information is stored in the "com.mivorio.dev137436.app236640.Radio117751.PlaylistManager"
 * SharedPreferences.
 */
public class Radio117751_PlaylistManager extends IntentService {

    /**
     * Request actions; each starts with the string returned by getActionPrefix().
     */
    private static final String ACTION_LOAD = "com.mivorio.dev137436.app236640.Radio117751.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev137436.app236640.Radio117751.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev137436.app236640.Radio117751.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev137436.app236640.Radio117751.PlaylistManager.action.CANCEL";

    /**
     * Broadcast actions share the same prefix as the request actions; receivers read the result
     * from the extras below.
     */
    private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev137436.app236640.Radio117751.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev137436.app236640.Radio117751.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev137436.app236640.Radio117751.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev137436.app236640.Radio117751.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = "com.mivorio.dev137436.app236640.Radio117751.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys use a shorter prefix than the actions, so they cannot be matched with
     * getActionPrefix().
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev137436.app236640.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev137436.app236640.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev137436.app236640.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev137436.app236640.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev137436.app236640.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev137436.app236640.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev137436.app236640.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev137436.app236640.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev137436.app236640.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Name of the private preferences file holding the persisted status under the key "STATUS".
     */
    private static final String PREFS_NAME = "com.mivorio.dev137436.app236640.Radio117751.PlaylistManager";

    /**
     * The current playlist.
     */
    private static Playlist currentPlaylist;

    /**
     * Broadcast Intents are sent using broadcastManager.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * True if the current loading or expanding operation has been cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Worker for loading and saving playlists.
     */
    private volatile Playlist.PlaylistFile fileLoader;

    /**
     * Worker for expanding playlists.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Current status for the current (or most recent) operation (load, expand, or save).
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The name given to IntentService is used to name its worker thread.
     */
    public Radio117751_PlaylistManager() {
        super("Radio117751_PlaylistManager");
    }

    /**
     * Create an Intent for loading a playlist.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // The explicit component makes the Intent start this service when passed to startService.
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio117751_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check, so this Intent loads the file whatever its
        // age. A load Intent with no max age extra falls back to one day in onHandleIntent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Return the action string prefix for Intents targeted for the Radio117751_PlaylistManager.
     */
    public static String getActionPrefix() {
        // Matches the start of every ACTION_ constant above, so one prefix check covers all of
        // this service's request and broadcast actions.
        return "com.mivorio.dev137436.app236640.Radio117751.PlaylistManager.";
    }

    /**
     * Checks the status of current (or most recent) operation (load or expand).
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        // Reads the persisted status rather than the instance field, so it works from any
        // component and also when the service is not running. The result reflects the most recent
        // operation, which may have finished long ago.
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Checks the status of current (or most recent) operation (load or expand).
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Checks the status of current (or most recent) operation (save or expand).
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus s = readStatus(context);
        return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
    }

    /**
     * Attempts to load the specified filename. Returns null if the file is stale, missing,
     * could not be read, or loading was cancelled.
     *
     * @param filename File to be loaded.
     * @param maxAge   Number of milliseconds before playlists are considered old and should
     *                 be reloaded. Set to 0 to disable the check.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        // Stays null on every path except a fresh, uncancelled, successful read.
        Playlist p = null;
        try {
            fileLoader = new Playlist.PlaylistFile();
            if (fileLoader != null) {
                // The time is taken before open, so time spent opening does not count toward the
                // file's age.
                long now = System.currentTimeMillis();
                fileLoader.open(this, filename);
                boolean loadCancelled = fileLoader.isCancelled();
                boolean loadFailed = fileLoader.isFailed();
                // A cancelled or failed load returns null. A failed one is an error; for a
                // cancelled one onHandleIntent sends the cancelled-loading error.
                if (loadCancelled || loadFailed) {
                    if (!loadCancelled) setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    // Example: maxAge of one day, 86,400,000 ms, and a file changed two hours ago
                    // gives an age of 7,200,000, so the file is read and marked FRESH. A file
                    // changed two days ago is marked STALE and null is returned. A negative age,
                    // meaning lastModified is after now, also counts as STALE whenever maxAge is
                    // above 0.
                    long age = now - fileLoader.lastModified;
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        p = fileLoader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist here, before onHandleIntent
                        // checks for cancellation and sends its broadcast.
                        AudioService.onPlaylistLoaded(p);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
        } catch (FileNotFoundException fnfe) {
            // FileNotFoundException is a subclass of IOException, so it must be caught first to
            // keep NOT_FOUND apart from ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return p;
    }

    /**
     * Returns the current playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the most recent status for the load or expand operation.
     */
    static PlaylistStatus readStatus(ContextWrapper c) {
        // A missing preferences file or key yields UNKNOWN.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = c.getSharedPreferences(
                PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            // writeStatus stores name(), which valueOf maps back to the same constant.
            status = PlaylistStatus.valueOf(
                    prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves a loaded and optionally expanded playlist.
     *
     * @param p        Playlist to be saved.
     * @param filename Target filename.
     */
    private void savePlaylist(Playlist p, String filename) {
        // A null playlist, or a null or empty filename, skips the write and falls through to
        // ERROR_SAVING below.
        if (p != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            fileLoader = new Playlist.PlaylistFile(p);
            if (fileLoader == null) {
                return;
            } else {
                try {
                    fileLoader.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                    // Returning here keeps a successful save from reaching the error path at the
                    // end.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached both for bad arguments and for a write that threw IOException; both report as
        // ERROR_SAVING.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Update the load, expand, or save status.
     */
    private void setStatus(PlaylistStatus s) {
        // The field serves this instance (onDestroy, onStartCommand, broadcastError), while the
        // persisted copy serves the static readers. Callers must set the status before
        // broadcasting an error, since broadcastError reads this field.
        status = s;
        writeStatus("STATUS", s);
    }

    /**
     * Notifies interested components that a playlist has been saved.
     */
    private void broadcastSaved(String filename) {
        Intent saved = new Intent();
        saved.setAction(ACTION_PLAYLIST_SAVED);
        saved.addCategory(Intent.CATEGORY_DEFAULT);
        saved.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(saved);
    }

    /**
     * Persist the load, expand, or save status to the com.mivorio.dev137436.app236640.Radio117751.PlaylistManager SharedPreferences.
     */
    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(
                PREFS_NAME, MODE_PRIVATE);
        if (prefs == null) {
            return;
        } else {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(key, status.name());
                // commit() writes synchronously, so the status is stored before the broadcast that
                // usually follows it is sent.
                edit.commit();
            }
        }
    }

    /**
     * Notifies interested components of a load, expand, or save error.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent error = new Intent();
        error.setAction(ACTION_ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        // The status field gives receivers the reason, for example ERROR_SAVING or
        // CANCELLED_LOADING.
        error.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            error.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(error);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this manager, so it must be set before any Intent is
        // handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left running so the file is not cut short; only reads and other
        // writes are flagged as cancelled.
        if (status != PlaylistStatus.SAVING && fileLoader != null) {
            if (fileLoader.isReading() || fileLoader.isWriting()) {
                fileLoader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
            }
        }
        if (playlistExpander != null) {
            // An expander that is neither queued nor running is left alone.
            if (playlistExpander.isQueued() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * IntentService override that chooses between loading the playlist from file, expanding
     * it using data in resources from the current package (APK), or saving it. Only one thread
     * is used, so the actions are processed serially with this service.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            // Each branch sets a starting status first, so the static helpers report the operation
            // while it runs.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    Playlist p = loadPlaylist(filename, maxAge);
                    // Cancellation is checked even when p is non-null, so a load cancelled late
                    // sends an error rather than a loaded broadcast. The cancelled flag is set
                    // from onStartCommand on another thread, which is why it is volatile.
                    if (cancelled ||
                            (fileLoader != null && fileLoader.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (p != null) {
                            if (p != null) {
                                Intent loaded = new Intent();
                                loaded.setAction(ACTION_PLAYLIST_LOADED);
                                loaded.addCategory(Intent.CATEGORY_DEFAULT);
                                // The current playlist is replaced only after a successful,
                                // uncancelled load.
                                setCurrentPlaylist(p);
                                loaded.putExtra(EXTRA_FILENAME, filename);
                                loaded.putExtra(EXTRA_PLAYLIST_ID, p.id);
                                broadcastManager.sendBroadcast(loaded);
                            }
                        } else {
                            // Sent for a null result that was not cancelled; the status extra
                            // tells receivers why, such as STALE, NOT_FOUND or ERROR_LOADING.
                            Intent notLoaded = new Intent();
                            notLoaded.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                            notLoaded.putExtra(EXTRA_STATUS, status.name());
                            notLoaded.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(notLoaded);
                        }
                    }
                } else {
                    // A null or empty filename fails at once without trying to open anything.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist p;
                Playlist expanded = null;
                // This local copy hides the static field, so the whole expansion works from one
                // snapshot of it.
                Playlist currentPlaylist = getCurrentPlaylist();
                if (currentPlaylist != null) {
                    String id = currentPlaylist.id;
                    // The four array resource ids come from the extras, each defaulting to 0 when
                    // absent.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs both the flag and a filename other than an empty string. A null
                    // filename still passes this test and then ends in ERROR_SAVING inside
                    // savePlaylist.
                    boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel received before expansion starts stops here without reading any
                    // resources.
                    if (cancelled) {
                        p = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else {
                        if (currentPlaylist != null) {
                            Resources r = getResources();
                            if (r != null) {
                                // The expanded playlist keeps the current playlist's id and name,
                                // and the next lines copy its artist, artwork, album and genre.
                                playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                                if (playlistExpander != null) {
                                    String[] files = r.getStringArray(filesResId);
                                    String[] titles = r.getStringArray(titlesResId);
                                    String[] descriptions = r.getStringArray(descriptionsResId);
                                    String[] trackTypes = r.getStringArray(trackTypesResId);
                                    playlistExpander.artist = currentPlaylist.artist;
                                    playlistExpander.artwork = currentPlaylist.artwork;
                                    playlistExpander.album = currentPlaylist.album;
                                    playlistExpander.genre = currentPlaylist.genre;
                                    expanded = playlistExpander.expand(
                                            files,
                                            titles,
                                            descriptions,
                                            trackTypes)
                                            .getPlaylist();
                                }
                                p = null;
                            } else {
                                p = null;
                            }
                        } else {
                            p = null;
                        }

                        p = expanded;
                    }

                    // The expander can be cancelled from onStartCommand or onDestroy while expand
                    // runs; in that case no expanded or saved broadcast is sent.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        // the expander was cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                        return;
                    }

                    if (p != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is notified before the current playlist is replaced and the
                        // broadcast is sent.
                        AudioService.onPlaylistExpanded(p);

                        if (p != null) {
                            Intent expandedBroadcast = new Intent();
                            expandedBroadcast.setAction(ACTION_PLAYLIST_EXPANDED);
                            expandedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            Radio117751_PlaylistManager.setCurrentPlaylist(p);
                            expandedBroadcast.putExtra(EXTRA_PLAYLIST_ID, p.id);
                            broadcastManager.sendBroadcast(expandedBroadcast);
                        }

                        // The save runs after the EXPANDED broadcast, so the status then moves on
                        // to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(p, filename);
                        }
                    } else {
                        // A null expansion result is reported with the current playlist's id.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                } else {
                    // Expanding needs a current playlist, set by an earlier successful load or by
                    // setCurrentPlaylist; without one only an error with no ids is sent.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // With the status set to SAVING, a cancel that arrives during the save leaves
                // fileLoader untouched.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(getCurrentPlaylist(), filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread for every start request, before IntentService queues the Intent,
        // so a cancel takes effect while the worker is busy with an earlier request.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                // A running save is left to complete, as in onDestroy.
                if (status != PlaylistStatus.SAVING && fileLoader != null) {
                    fileLoader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Stopping the service leads to onDestroy, which repeats the cancellation for
                // loaders and expanders still active.
                stopSelf();
            }
        }
        // The cancel Intent is still passed on and queued, but onHandleIntent does nothing for it.
        return super.onStartCommand(intent, flags, startId);
    }
}
