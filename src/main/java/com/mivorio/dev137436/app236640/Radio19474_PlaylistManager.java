package com.mivorio.dev137436.app236640;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Background worker that loads, expands and saves the single shared playlist; requests run one at
 * a time on the IntentService thread, while cancel requests are caught in onStartCommand on the
 * main thread.
 */
public class Radio19474_PlaylistManager extends IntentService {
	/**
	* Broadcast Actions
	*/
	private static String broadcastActionPrefix = getActionPrefix() + "broadcast."; 
	/** Playlist loaded broadcast signals successful playlist loading. */
	protected static String broadcastPlaylistLoaded = 
		broadcastActionPrefix + "PLAYLIST_LOADED";
	/** Playlist not loaded broadcast signals failure to load playlist. */
	protected static String broadcastPlaylistNotLoaded = 
		broadcastActionPrefix + "PLAYLIST_NOT_LOADED";
	/** Playlist expanded broadcast signals successful playlist expansion. */
	protected static String broadcastPlaylistExpanded = 
		broadcastActionPrefix + "PLAYLIST_EXPANDED";
	/** Playlist saved broadcast signals successful playlist saving. */
	protected static String broadcastPlaylistSaved = 
		broadcastActionPrefix + "PLAYLIST_SAVED";
	/** Error broadcast signals that loading, expanding or saving failed or was cancelled. */
	protected static String broadcastError = broadcastActionPrefix + "ERROR";
	/**
	* Intent Actions
	*/
	private static String intentActionPrefix = getActionPrefix() + "action.";
	/** Load intent signals loading of a playlist from disk. */
	protected static String intentActionLoadPlaylist = intentActionPrefix + "LOAD";
	/** Expand intent signals expanding the tracks of the current playlist. */
	protected static String intentActionExpandPlaylist = intentActionPrefix + "EXPAND";
	/** Save intent signals saving of the current playlist to disk. */
	protected static String intentActionSavePlaylist = intentActionPrefix + "SAVE";
	/** Cancel any playlist loading/expanding/saving. */
	protected static String intentActionCancelWork = intentActionPrefix + "CANCEL";
	/**
	* Extra Strings
	*/
	private static String extraStringPrefix = "com.mivorio.dev137436.app236640.PlaylistManager.extra.";
	/** Expand extra indicates whether playlist should be saved after expanding. */
	protected final static String extraBooleanSaveAfterExpanding = extraStringPrefix + 
		"SAVE_AFTER_EXPANDING";
	/** Int extras signals resource id of items such as file names/descriptions/types for expanding. */
	protected static String extraIntFilesResId = extraStringPrefix + "FILES_RES_ID";
	protected static String extraIntTitlesResId = extraStringPrefix + "TITLES_RES_ID";
	protected static String extraIntDescriptionsResId = extraStringPrefix + "DESCRIPTIONS_RES_ID";
	protected static String extraIntTrackTypesResId = extraStringPrefix + "TRACK_TYPES_RES_ID";
	/** Extra signals max age of playlist file before reloading in milliseconds. */
	protected static String extraLongMaxAgeMillisecs = extraStringPrefix + "MAX_AGE_MILLISECS";
	/** Extra signals name of playlist file. */
	protected static String extraFilename = extraStringPrefix + "FILENAME";
	/** Extra signals unique id of playlist. */
	protected static String extraPlaylistId = extraStringPrefix + "PLAYLIST_ID";
	protected static String extraStatus = extraStringPrefix + "STATUS";
	/** Default max age of the saved playlist in millisecs before playlist is reloaded. */
	protected static long playlistMaxAgeMillisecs = DateUtils.DAY_IN_MILLIS;
	/**
	 * Shared by every instance and by static callers; replaced only after a successful load or
	 * expansion.
	 */
	private static Playlist currentPlaylist = null;

	// action prefix
	public static String getActionPrefix() {
		return "com.mivorio.dev137436.app236640.Radio19474.PlaylistManager.";
	}

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and cancel these while
	 * the worker thread uses them.
	 */
	private volatile Playlist.PlaylistFile fileLoader;
	private volatile Playlist.PlaylistExpander expander;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Set on the main thread by a cancel request and read by the worker between steps; never reset
	 * to false in this class.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	* Build a Playlist intent for loading a certain playlist.
	* A max age of zero loads the saved playlist regardless of its age.
	*/
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(
			Radio19474_PlaylistManager.intentActionLoadPlaylist, null, context, Radio19474_PlaylistManager.class);
		intent.putExtra(Radio19474_PlaylistManager.extraFilename, filename);
		// Zero turns off the age check, so a saved playlist of any age is accepted.
		intent.putExtra(Radio19474_PlaylistManager.extraLongMaxAgeMillisecs, (long) 0);
		return intent;
	}

	/**
	 * Returns null when the file is cancelled, failed, stale, missing or unreadable; status tells
	 * which. The clock is read before opening so slow opens do not age the file.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		fileLoader = new Playlist.PlaylistFile();
		if (fileLoader == null) {
			return null;
		}
		try {
			long currentTimeMillisecs = System.currentTimeMillis();
			fileLoader.open(this, filename);
			if (fileLoader.isCancelled() || fileLoader.isFailed()) {
				if (!fileLoader.isCancelled()) setStatus(PlaylistStatus.ERROR_LOADING);
				return playlist;
			}
			long fileAgeMillisecs = currentTimeMillisecs - fileLoader.lastModified;
			// A negative age means the file's modification time is in the future; it is treated as
			// stale. With the default of 86400000 ms, a file saved 25 hours ago is stale.
			if (maxAgeMillisecs > 0 && (fileAgeMillisecs < 0 || fileAgeMillisecs > maxAgeMillisecs)) {
				// saved playlist is too old
				setStatus(PlaylistStatus.STALE);
				return playlist;
			}
			playlist = fileLoader.read(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException notInCache) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	private void putStatusPref(String key, PlaylistStatus status) {
		// The preferences file is named after the action prefix, so getStatus in any process
		// context reads the same status.
		SharedPreferences prefs = this.getSharedPreferences(getActionPrefix(), Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so a status read right after setStatus returns
				// sends the new value.
				editor.commit();
			}
		}
	}

	/**
	 * Null or empty arguments report ERROR_SAVING and send an error broadcast without touching
	 * disk.
	 */
	private void savePlaylist(Playlist playlist, final String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		fileLoader = new Playlist.PlaylistFile(playlist);
		if (fileLoader == null) {
			return;
		}
		try {

			fileLoader.write(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Keeps the in-memory field and the stored preference in step; broadcasts read the field,
	 * other components read the preference.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatusPref("STATUS", status);
	}

	private void broadcastError(final String filename, final String playlistId) {
		Intent intent = new Intent();
		intent.setAction(Radio19474_PlaylistManager.broadcastError);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Uses the status field, so setStatus must be called before this for the broadcast to
		// carry the right reason.
		intent.putExtra(Radio19474_PlaylistManager.extraStatus, status.name());
		if (filename != null) {
			intent.putExtra(Radio19474_PlaylistManager.extraFilename, filename);
		}
		if (playlistId != null) {
			intent.putExtra(Radio19474_PlaylistManager.extraPlaylistId, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(Radio19474_PlaylistManager.broadcastPlaylistSaved);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// We send back file saving to, not file it loaded
		intent.putExtra(Radio19474_PlaylistManager.extraFilename, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	* Return the current playlist.
	* @return the last loaded or expanded playlist, or null.
	*/
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	* Find out whether an internal action is expanding playlist within a given context.
	* @param context current context.
	* @return true if a context action is expanding a playlist, false otherwise.
	*/
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	* Find out whether an internal action is loading or expanding playlist within a given context.
	* @param context current context.
	* @return true if a context action is loading or expanding a playlist, false otherwise.
	*/
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	* Find out whether an internal action is saving or expanding playlist within a given context.
	* @param context current context.
	* @return true if a context action is saving or expanding a playlist, false otherwise.
	*/
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	* Create named playlist intent service worker.
	*/
	public Radio19474_PlaylistManager() {
		super("Radio19474_PlaylistManager");
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(getActionPrefix(), Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				// valueOf throws rather than returning null if the stored name matches no
				// constant.
				PlaylistStatus status = PlaylistStatus.valueOf(statusName);
				if (status != null) {
					result = status;
				}
			}
		}
		return result;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Radio19474_PlaylistManager.currentPlaylist = playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager
			.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A pending save operation must be left to complete. 
		// Otherwise file being saved could be truncated.
		if (status != PlaylistStatus.SAVING) {
			if (fileLoader != null && (fileLoader.isReading() || fileLoader.isWriting())) {
				fileLoader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
			}
		}
		// Expansion is cancelled even during a save, since only the file write must be allowed to
		// finish.
		if (expander != null && (expander.isRunning() || expander.isQueued())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (Radio19474_PlaylistManager.intentActionLoadPlaylist.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			// Initialize variables from Intent
			String filename = intent.getStringExtra(Radio19474_PlaylistManager.extraFilename);
			long maxAgeMillisecs = intent.getLongExtra(
				Radio19474_PlaylistManager.extraLongMaxAgeMillisecs,
				Radio19474_PlaylistManager.playlistMaxAgeMillisecs);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			// Cancellation is checked only after loading finishes, so a cancel overrides even a
			// successful load.
			Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
			// Loading was cancelled by the user or by the loader or expander
			if (cancelled 
				|| (fileLoader != null && fileLoader.isCancelled()) 
				|| (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			// if not loaded then file is missing, stale or unreadable
			if (playlist == null) {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(Radio19474_PlaylistManager.broadcastPlaylistNotLoaded);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// status here is STALE, NOT_FOUND or ERROR_LOADING.
				broadcastIntent.putExtra(Radio19474_PlaylistManager.extraStatus, status.name());
				broadcastIntent.putExtra(Radio19474_PlaylistManager.extraFilename, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
			}
			else {
				if (playlist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(Radio19474_PlaylistManager.broadcastPlaylistLoaded);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					// We send back file we loaded from, not file it saved to
					broadcastIntent.putExtra(Radio19474_PlaylistManager.extraFilename, filename);
					broadcastIntent.putExtra(Radio19474_PlaylistManager.extraPlaylistId, playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				return;
			}
		}
		else if (Radio19474_PlaylistManager.intentActionExpandPlaylist.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist expandedPlaylist = null;
			Playlist playlist = Radio19474_PlaylistManager.currentPlaylist;
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = playlist.id;
			Resources resources = null;
			// Initialize variables from Intent
			int filesResId = intent.getIntExtra(Radio19474_PlaylistManager.extraIntFilesResId, 0);
			int titlesResId = intent.getIntExtra(Radio19474_PlaylistManager.extraIntTitlesResId, 0);
			int descriptionsResId = intent.getIntExtra(Radio19474_PlaylistManager.extraIntDescriptionsResId, 0);
			int trackTypesResId = intent.getIntExtra(Radio19474_PlaylistManager.extraIntTrackTypesResId, 0);
			String filename = intent.getStringExtra(Radio19474_PlaylistManager.extraFilename);
			// A null filename makes this true when the extra is set; savePlaylist then reports
			// ERROR_SAVING.
			boolean saveAfterExpanding = !"".equals(filename) 
				&& intent.getBooleanExtra(Radio19474_PlaylistManager.extraBooleanSaveAfterExpanding, false) ? true : false;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			}
			else if (playlist != null && (resources = getResources()) != null) {
				expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
				if (expander != null) {
					String[] files = resources.getStringArray(filesResId);
					String[] titles = resources.getStringArray(titlesResId);
					String[] descriptions = resources.getStringArray(descriptionsResId);
					String[] trackTypes = resources.getStringArray(trackTypesResId);
					// Copy playlist fields to the expander
					expander.title = playlist.title;
					expander.artist = playlist.artist;
					expander.album = playlist.album;
					expander.artwork = playlist.artwork;
					expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).getPlaylist();
				}
			}
			// A cancel that arrives while expand() runs ends here.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(expandedPlaylist);
				if (expandedPlaylist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(Radio19474_PlaylistManager.broadcastPlaylistExpanded);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = expandedPlaylist;
					broadcastIntent.putExtra(Radio19474_PlaylistManager.extraPlaylistId, expandedPlaylist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				// Saving runs after the expanded broadcast, so listeners see EXPANDED before the
				// status moves to SAVING.
				if (saveAfterExpanding) {
					savePlaylist(expandedPlaylist, filename);
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
			return;
		}
		else if (Radio19474_PlaylistManager.intentActionSavePlaylist.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			Playlist playlist = Radio19474_PlaylistManager.currentPlaylist;
			String filename = intent.getStringExtra(Radio19474_PlaylistManager.extraFilename);
			savePlaylist(playlist, filename);
		}
		else if (Radio19474_PlaylistManager.intentActionCancelWork.equals(action)) {
			// cancelling is handled in onStartCommand
		}
	}

	/**
	* Handle non-work related intents.
	* @param intent to process
	* @param flags intent flags.
	* @param startId start id of this request.
	*/
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (Radio19474_PlaylistManager.intentActionCancelWork.equals(action)) {
				// If just marked cancelled then worker thread will end the task.
				cancelled = true;
				// A running save is left to complete, as in onDestroy.
				if (status != PlaylistStatus.SAVING && fileLoader != null) {
					fileLoader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping also runs onDestroy, which leaves a running save alone.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
