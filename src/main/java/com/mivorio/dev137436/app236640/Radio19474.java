/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls, and drives playback
 * through a bound AudioService. onCreate either asks the playlist manager service to load or
 * expand the playlist, or builds it directly from resource arrays. PlaylistManagerReceiver
 * installs the playlist that comes back and hands it to the audio service. onStart binds the
 * service and registers local broadcast receivers, and onStop undoes both and saves the playlist.
 * Two side flows keep state in fields across callbacks: track info, through managed dialogs 2 and
 * 3, and setting a track as a ringtone, through pendingRequestCode and pendingTrackIndex while
 * permissions are requested.
 */
package com.mivorio.dev137436.app236640;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as click listener for the control buttons and as row click and row context menu listener
 * for PlaylistAdapter, so each of these routes back into the methods below.
 */
public class Radio19474 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;
    /**
     * Shared by every instance because it is static, and consulted only by isParentReachable with
     * the "material" argument.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private MenuItem refreshItem;
    private SeekBar seekBar;
    private TextView titleView;
    private TextView timeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private AudioCacheApi cacheHandle;
    /**
     * onStop cancels any task held here and sets the field back to null.
     */
    private Radio19474.CacheSyncTask cacheTask;
    /**
     * Null until a playlist is built or loaded. It can be replaced by the service's own instance
     * when the two match (onServiceConnected), or by the manager's current playlist on a LOADED or
     * EXPANDED broadcast.
     */
    private Playlist playlist;
    // Ringtone request waiting for a permission result
    private int pendingRequestCode = -1;
    /**
     * Paired with pendingRequestCode, and -1 in both means no ringtone request is waiting. Every
     * cancel, denial or completion resets both together.
     */
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Stays -1 until onCreate resolves it through AppInfo.getNameId. The share fallbacks then pass
     * it to AppInfo.getName.
     */
    int appNameId = -1;
    private int swatchColor;
    private int textColor = -536870913;
    private int tintColor = -536870913;
    /**
     * Set only by the connection callback. serviceBinding below is set as soon as bindService is
     * called. onStop unbinds when either flag is set and then clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    private boolean shareIconShown = false;
    private String statusText;
    private boolean blinkOn = false;
    private final Handler handler = new Handler();
    /**
     * Recorded from the default display in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Read from the "AutoPlayTrack" intent extra, and -1 means none. It is consumed once, either
     * by onServiceConnected or by setupAdapter, whichever finds both a playlist and a service, and
     * is then reset to -1.
     */
    private int autoPlayIndex = -1;
    /**
     * Connection for the audio service. On connect it stores the service, refreshes the controls,
     * reconciles the two playlists and then runs any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder's service reference is read with get(), and the steps below check
            // audioService for null before using it.
            audioService = (AudioService) ((ServiceBinder) service).service.get();
            serviceBound = true;
            isStreamPlayer();
            refreshPlaybackUi();
            // The blink timer is stopped in onStop, so a reconnect to a paused service on this
            // playlist starts it again.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.State.Paused) {
                startBlinking();
            }
            // When the service holds a non-empty playlist that matches this one, the activity
            // adopts the service's instance, so both share one object and its current index and
            // state. When the service holds nothing, it is given this playlist. A non-empty
            // playlist that does not match is left in place.
            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
                    if (playlist.matches(audioServicePlaylist)) {
                        playlist = audioServicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(shouldAutoStart());
                        shouldAutoStart();
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(shouldAutoStart());
                }
                shouldAutoStart();
                // An explicit track index from the intent wins over autoPlayPending. Both are
                // cleared, so auto-play happens at most once per connection.
                if (autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };
    private View trackInfoView;
    int trackInfoScrollY;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    TrackInfoTask trackInfoTask;
    AudioItem trackInfoItem;
    /**
     * Written by UrlCheckListener.onDownloadError when a URL proves not to be a statistics page,
     * and read by isNewUrl. Being volatile, a write made on another thread is visible to the next
     * read. It is saved and restored under the key "LastBad7Html".
     */
    volatile String lastBadUrl;
    /**
     * True when the track type and track file resource arrays exist. It decides whether the
     * playlist goes through the manager service, which means loading, saving on stop and reloading
     * on restart, or is built in place.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    /**
     * Set when the refresh progress should show before the refresh menu item exists.
     * onCreateOptionsMenu replays it once the item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu. When false, onCreateOptionsMenu removes it.
     */
    private boolean needRefreshAction;
    /**
     * True while track info dialog 2 should be shown. It is saved across recreation, and the
     * dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    /**
     * Set when the activity hands out a non-configuration instance, and cleared again in onPause.
     */
    private boolean retainedForConfig;
    /**
     * On connect, it stores the cache service, calls mergeCache with "audio_cache.dat" and only
     * then setCacheFilename with this screen's own file name. On disconnect it clears both the
     * service flag and cacheHandle.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
            cacheBound = true;
            cacheService.mergeCache("audio_cache.dat");
            cacheService.setCacheFilename("Radio19474_cache.dat");
            shouldAutoStart();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheHandle = null;
            shouldAutoStart();
        }
    };
    /**
     * Blinks the elapsed time text while playback is paused.
     */
    private RepeatingTimer blinker = new RepeatingTimer(new Runnable() {
        @Override
        public final void run() {
            // Does nothing until the time view has been found. Each tick flips visibility, so one
            // visible-then-hidden cycle takes two ticks.
            if (timeView != null) {
                timeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * Refreshes the time text once a second from the service position and posts itself again only
     * while the service reports isPlaying. It uses the seek bar as the poster when one was found
     * and the time view otherwise.
     */
    private Runnable progressTicker = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int progress = audioService.getPosition();
                    // A position of -1 means the service has no position, so the bar gets -1 and
                    // the text reads "0:00". Any other value is formatted by TimeFormat.format.
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setTimeText(TimeFormat.format(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressTicker, 1000);
                    }
                } else {
                    isStreamPlayer();
                    final int progress = audioService.getPosition();
                    if (progress != -1) {
                        setTimeText(TimeFormat.format(progress));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeView.postDelayed(progressTicker, 1000);
                    }
                }
            }
        }
    };

    // Fixed player settings of the radio screen
    private static boolean shouldAutoStart() {
        return false;
    }

    private static boolean isStreamPlayer() {
        return true;
    }

    private static boolean isPodcastPlayer() {
        return false;
    }

    private static boolean hasNowPlayingText() {
        return true;
    }

    /**
     * Builds the share text for one item. Title "Song" with album "A", artist "B" and year "1999"
     * gives "Song (A, B, 1999)". With only artist and year it gives "Song (B, 1999)", and with
     * none of the three just "Song". A shareable URL is appended after a space. Without a title
     * the item's URI is used instead. The result is always wrapped in the listening_to format
     * string, even when the text inside is empty.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (item.isShareableUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                text = title;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }
    /**
     * Codes 1, 2 and 3 mean ringtone, notification sound and alarm sound, the same numbers used as
     * context menu groups and as permission request codes. The code and index are stored first so
     * the permission callbacks can resume. With storage permission already granted, the sound is
     * set at once and the pending pair is cleared.
     */
    private void startSetRingtone(int code, int trackIndex) {
        pendingRequestCode = code;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the platform asks for a rationale, a confirm dialog explains the request. Its
            // OK button requests the permission under pendingRequestCode, and cancel or any other
            // button drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio19474.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), dialogClickListener, cancelListener);
            } else {
                // The answer arrives in onRequestPermissionsResult under the same code, which maps
                // it back to a ringtone type.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        code);
            }
        } else {
            switch (code) {
                case 1:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }
    /**
     * Asks the playlist manager service to load this screen's saved JSON playlist, accepting it
     * only if it is no older than maxAgeMillis. The result comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast, and the second one triggers expansion from resources.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent msg = new Intent("com.mivorio.dev137436.app236640.Radio19474.PlaylistManager.action.LOAD", null, this,
                Radio19474_PlaylistManager.class);
        msg.putExtra("com.mivorio.dev137436.app236640.PlaylistManager.extra.FILENAME", "Radio19474_playlist.json");
        msg.putExtra("com.mivorio.dev137436.app236640.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(msg);
    }
    /**
     * Fills the track info fields from a URL check result and shows dialog 2. The work is posted
     * to the handler so the dialog calls run on the thread that created the activity's Handler,
     * even when the result arrives elsewhere. The task and item are cleared first because the
     * request has been answered.
     */
    private void showTrackInfo(final AudioItem item, final DownloadedTrack stats) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    String shoutcastData;
                    // Null, or the object returned by DownloadedTrack.empty() (compared with ==),
                    // gives the item title alone and no statistics text.
                    if (stats == null || stats == DownloadedTrack.empty())
                    {
                        trackTitle = item.title;
                        shoutcastData = "";
                    }
                    else {
                        String ls = System.getProperty("line.separator");
                        // Title "Station" with a stream title "Song" becomes "Station", a blank
                        // line, then "Song", joined with the platform line separator. An empty
                        // stream title leaves just "Station".
                        trackTitle = stats.getTitle().length() > 0 ? item.title + ls + ls + stats.getTitle() : item.title;
                        // Five lines of listener statistics: online or offline status, current and
                        // unique listeners, peak, maximum, then bitrate. Artist, album and year
                        // are blanked below because this path has none of them.
                        shoutcastData = getString(stats.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + ls
                                + getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + ls
                                + getString(R.string.metadata_peak_listeners, stats.peakListeners) + ls
                                + getString(R.string.metadata_max_listeners, stats.maxListeners) + ls
                                + getString(R.string.metadata_bitrate, stats.bitrate);
                    }
                    trackShoutcast = shoutcastData;
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewUrl(item.uri);
                }
            });
        }
    }
    /**
     * Applies the playback mode to the activity's playlist and to the service's playlist, which
     * may be the same object. It persists the mode and shows the message when one is given. commit
     * writes synchronously, so getPlaylistMode reads the new value right away.
     */
    private void setShuffleMode(Playlist.PlaybackMode mode, String message) {
        if (playlist != null) {
            playlist.playbackMode = mode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.playbackMode = mode;
        }
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // Stored as the enum constant name, because getPlaylistMode turns it back with
                // valueOf. Renaming a constant would make valueOf throw on a previously saved
                // value.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }
    /**
     * Mirrors setShuffleMode for repeat. The service gets the mode through setRepeatMode, the
     * playlist field is set directly, and the name is persisted under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }
    /**
     * The same click listener serves both OK and cancel, so it must tell them apart by the which
     * argument. Back or an outside touch goes to cancelListener instead. Every caller clears its
     * pending request for anything except BUTTON_POSITIVE.
     */
    private void showConfirmDialog(String infoText,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(infoText)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }
    /**
     * true shows the pause button and false shows the play button. Pause is shown only when this
     * playlist is the one playing.
     */
    private void updateControlButtons(boolean playing) {
        final boolean showPause = playing && isPlayingThisPlaylist();
        // Looks up the button only if it is not cached yet, so calls made before onCreate found
        // the views still work.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    /**
     * False when no cache service is bound or the name is null or empty. Otherwise it checks
     * whether the file exists at the service's cache path, which touches the disk; CacheSyncTask
     * calls it from doInBackground.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCachePath(fileName)).exists();
    }
    /**
     * True for any non-null URL except the last one that failed as a statistics page. While
     * lastBadUrl is null, every non-null URL counts as new. Dialog 3 uses this to skip a repeat
     * check on a known bad URL.
     */
    private boolean isNewUrl(String newUrl) {
        return newUrl != null && !newUrl.equals(lastBadUrl);
    }
    /**
     * Used where canWriteSettings is false. Confirming opens the system write-settings screen with
     * request code 50, and onActivityResult re-checks the permission and resumes startSetRingtone
     * with the stored code and index. The pending pair must stay set until that result arrives.
     */
    private void requestWriteSettings(int code, int trackIndex) {
        pendingRequestCode = code;
        pendingTrackIndex = trackIndex;
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev137436.app236640"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), dialogClickListener, cancelListener);
    }
    /**
     * Hands a newly loaded playlist to the service, carrying over the service's current track.
     * Callers have already set playlist to newPlaylist, so the sameAs test compares the service's
     * playlist with the new one. If it differs but matches, the current index is carried over. If
     * it does not match, the method returns and the service keeps its own playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();
                if (!servicePlaylist.sameAs(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The stored index is trusted only if it still points at the service's current
                    // item. Otherwise the item is looked up in the new playlist, first by item and
                    // then by URI. For example, a current item at index 4 that now sits at index 2
                    // gives 2.
                    int currentTrack = servicePlaylist.getCurrentIndex();
                    if (currentTrack == -1 || !AudioItem.same(servicePlaylist.itemAt(currentTrack), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentTrack = newPlaylist.indexOf(currentItem);
                            if (currentTrack == -1) {
                                currentTrack = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }
                    // A failed lookup gives -1, which fails isValidIndex, so the new playlist
                    // keeps its own current index.
                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                // The service's player state is copied even when the playlists are the same, so
                // the playlist's saved playerState follows the service.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }
    /**
     * One Toast is kept and reused, so a new message replaces the text of the last one. Null or
     * empty messages are ignored.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * A color of -1 means the toolbar theme's text color is taken from the toolbar_theme
     * attribute. When that attribute is missing, textColor keeps its earlier value. tintColor
     * starts as textColor and is replaced by the theme's tint when the theme resolves. The play,
     * pause and stop icons are recolored with SRC_IN, which keeps their shape and replaces their
     * color.
     */
    private void applyToolbarTheme(int color) {
        int style;
        if (color == -1) {
            style = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (style != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, style));
                textColor = color;
            }
        } else {
            textColor = color;
        }
        tintColor = textColor;
        style = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (style != 0) {
            tintColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, style), textColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(textColor);
        }
        // A local variable that shadows the timeView field, so the field's cached view is left
        // untouched here.
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(textColor);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }
    /**
     * Checks, in this order: external storage mounted, a playlist present, a valid index with an
     * item, not a live stream, and a phone radio when the type is a ringtone. Each failure shows a
     * long toast and stops. On success SetRingtoneService is started with the item, the audio
     * folder and the type, and its outcome comes back to SetRingtoneReceiver as a broadcast.
     */
    private void setRingtone(int trackIndex, int type) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.itemAt(trackIndex) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(Radio19474.this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Radio19474.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent msg = new Intent(this, SetRingtoneService.class);
                    msg.putExtra("com.mivorio.dev137436.app236640.SetRingtoneService.AUDIO_ITEM", item);
                    msg.putExtra("com.mivorio.dev137436.app236640.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                    msg.putExtra("com.mivorio.dev137436.app236640.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(msg);
                } else {
                    Toast.makeText(Radio19474.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Radio19474.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Radio19474.this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }
    private void setTimeText(String text) {
        // Looks up the view only if it is not cached yet. onStop does not clear this field, so it
        // keeps pointing at the same view.
        if (timeView == null) {
            timeView = (TextView) findViewById(R.id.time_current);
        }
        if (timeView != null) {
            timeView.setText(text);
        }
    }
    /**
     * Selects the track in the local playlist and uses the adapter's item at the same index to
     * confirm it exists. It then gives the service this playlist and sends a play intent carrying
     * the index. recyclerView must already be set, which onCreate does. Auto-start is turned off
     * because the intent starts playback explicitly.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            AudioItem item = (AudioItem) adapter.getItem(trackIndex);
            if (item != null && audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoStart(false);
                Intent msg = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                msg.putExtra("com.mivorio.dev137436.app236640.extra.TRACK_INDEX", trackIndex);
                startService(msg);
                // Clearing the cached title view makes refreshPlaybackUi set the title again from
                // the service, because it only writes the title while titleView is null.
                titleView = null;
                // If the service is not bound yet, binding is deferred to the connection callback,
                // which refreshes the UI. serviceBinding stops onStart from binding a second
                // time.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(msg, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }
    /**
     * The text is kept in statusText as well as shown, so it survives recreation through
     * onSaveInstanceState. The Stopped and now-playing handlers also compare against it.
     */
    private void setTitleText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }
    /**
     * Only the three RingtoneManager types have names. Any other value throws
     * IllegalArgumentException, and every caller in this class passes one of the three.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
    }

    private static String getEventName() {
        // Lowercases "Radio" in the default locale and appends "_event", giving "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Builds an empty template playlist, with key, automatic expand type, saved playback mode,
     * repeat off and this class as owner, and stores it as the manager's current playlist. It then
     * sends EXPAND with the resource array ids so the manager can fill the template and save it.
     * The result returns as PLAYLIST_EXPANDED, and the refresh progress shown at the end is hidden
     * on that broadcast, on ERROR_EXPANDING, or in onStop.
     */
    private void requestExpandPlaylist() {
        Intent msg = new Intent("com.mivorio.dev137436.app236640.Radio19474.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio19474_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Radio19474/radio_playlist_0";
        expander.expandType = Playlist.ExpandType.AUTOMATIC;
        expander.playbackMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.owner = getClass().getName();
        // Stored before the intent is sent, so the template is already in place when the service
        // handles EXPAND.
        Radio19474_PlaylistManager.setCurrentPlaylist(expander.build());
        msg.putExtra("com.mivorio.dev137436.app236640.PlaylistManager.extra.FILES_RES_ID", R.array.Radio19474_track_files);
        msg.putExtra("com.mivorio.dev137436.app236640.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio19474_track_titles);
        msg.putExtra("com.mivorio.dev137436.app236640.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio19474_track_descriptions);
        msg.putExtra("com.mivorio.dev137436.app236640.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio19474_track_types);
        msg.putExtra("com.mivorio.dev137436.app236640.PlaylistManager.extra.FILENAME", "Radio19474_playlist.json");
        msg.putExtra("com.mivorio.dev137436.app236640.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(msg);
        showRefreshAction();
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Visibility is restored because the timer may have stopped while the text was hidden.
     */
    private void stopBlinking() {
        if (blinker != null && timeView != null) {
            blinker.stop();
            timeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id carries the action and the item id carries the row position, which
     * onContextItemSelected reads back through getItemId. Track info (group 6) is offered only
     * when the row has an item. The ringtone entry additionally needs a phone radio.
     */
    @Override
    public final void onItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && (playlist.isValidIndex(position))) {
            AudioItem item = playlist.itemAt(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio19474_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability of the parent screen is decided by the static shared checker, always with
        // the "material" argument.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 comes from requestWriteSettings. If write access is now granted and a
        // request is pending, the ringtone flow resumes, and it may still ask for storage
        // permission. Otherwise the pending pair is dropped.
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        startSetRingtone(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play uses the playlist's current index, or 0 without a playlist. Pause and stop send the
     * service's own actions. Previous and next go to the service only while it is on this
     * playlist. Otherwise they move the local cursor and redraw the list, so only the highlighted
     * row changes and nothing plays.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent msg = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    msg.putExtra("com.mivorio.dev137436.app236640.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                    msg.putExtra("com.mivorio.dev137436.app236640.extra.PLAYER_TYPE", 3);
                    startService(msg);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent msg = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(msg);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent msg = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(msg);
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent msg = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(msg);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent msg = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(msg);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceType.MANUAL);
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL counts as shuffle on, so one click always lands
                // on SEQUENTIAL or SHUFFLE.
                if (getPlaylistMode() == Playlist.PlaybackMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlaybackMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.PlaybackMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Each click moves on from the playlist's mode: off, one track, all tracks.
                Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                }
            }
        }
    }

    /**
     * The item id is the row position and the group id is the action. A position of -1 goes
     * straight to super. Every handled group returns true, even when a guard inside it blocks the
     * action, and unknown groups fall to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                case 1:
                    // Ringtone, notification and alarm entries check the feature flag again, then
                    // either start the storage-permission step directly or first ask for
                    // write-settings access.
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            startSetRingtone(1, position);
                        } else {
                            requestWriteSettings(1, position);
                        }
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            startSetRingtone(2, position);
                        } else {
                            requestWriteSettings(2, position);
                        }
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            startSetRingtone(3, position);
                        } else {
                            requestWriteSettings(3, position);
                        }
                    }
                    break;
                case 4:
                    if (shareAllowed) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem item2 = playlist.itemAt(position);
                            if (item2 != null) {
                                // The share text is built from the chosen row, not from the track
                                // that is playing.
                                String nowPlayingText = buildNowPlayingText(item2);
                                if (nowPlayingText.length() == 0) {
                                    nowPlayingText = getString(R.string.listening_to, AppInfo.getName(this, appNameId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // Downloads the track and then plays it. A PendingIntent wrapping the play request
                // is handed to the cache service, which fires it when the download finishes. Live
                // streams and non-cacheable items are skipped.
                case 11: {
                    if (playlist != null) {
                        AudioItem item2 = playlist.itemAt(position);
                        if (item2 != null && item2.isCacheable() && !item2.type.isLiveStream()) {
                            // Two separate codes from RequestCodes.next are used, one for the play
                            // PendingIntent and one for the load PendingIntent, so the two intents
                            // do not share a request code.
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String trackTitle = item2.title;
                            Intent play = new Intent("com.mivorio.dev137436.app236640.audio.action.PLAY", null, this, AudioService.class);
                            play.putExtra("com.mivorio.dev137436.app236640.extra.TRACK_INDEX", position);
                            play.putExtra("com.mivorio.dev137436.app236640.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null) {
                                play.putExtra("com.mivorio.dev137436.app236640.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            play.putExtra("com.mivorio.dev137436.app236640.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio19474_PlaylistManager.getActionPrefix());
                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                play.putExtra("com.mivorio.dev137436.app236640.extra.TITLE", trackTitle);
                            }
                            // The play request also carries a PendingIntent that reloads this
                            // playlist file, along with the playlist id and manager prefix, so the
                            // service can find the playlist when the download completes.
                            Intent loadIntent = Radio19474_PlaylistManager.createLoadIntent(this, "Radio19474_playlist.json");
                            play.putExtra("com.mivorio.dev137436.app236640.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent onDownloaded = PendingIntent.getService(this, requestCode, play, 0);
                            if (onDownloaded != null) {
                                // Called directly when the cache service is bound. Otherwise the
                                // same request goes through a DOWNLOAD intent with autoplay set.
                                if (this.cacheService != null) {
                                    this.cacheService.download(item2.uri, false, true, onDownloaded);
                                } else {
                                    Intent msg = new Intent("com.mivorio.dev137436.app236640.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    msg.putExtra("com.mivorio.dev137436.app236640.extra.FROM_URI", item2.uri);
                                    msg.putExtra("com.mivorio.dev137436.app236640.extra.AUTOPLAY", true);
                                    msg.putExtra("com.mivorio.dev137436.app236640.extra.AUTOPLAY_INTENT", onDownloaded);
                                    startService(msg);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                // Queues a download without autoplay, either directly on the bound cache service
                // or through a DOWNLOAD intent with AUTOPLAY false.
                case 12: {
                    if (playlist != null) {
                        final AudioItem item2 = playlist.itemAt(position);
                        if (item2 != null && item2.isCacheable() && !item2.type.isLiveStream()) {
                            Intent msg;
                            if (cacheService == null) {
                                msg = new Intent("com.mivorio.dev137436.app236640.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                msg.putExtra("com.mivorio.dev137436.app236640.extra.FROM_URI", item2.uri);
                                msg.putExtra("com.mivorio.dev137436.app236640.extra.AUTOPLAY", false);
                                startService(msg);
                            } else {
                                cacheService.queueDownload(item2.uri);
                            }
                        }
                    }
                    break;
                }
                // Cancelling needs a bound cache service, and nothing happens without one.
                case 13: {
                    if (playlist != null) {
                        if (cacheService != null) {
                            final AudioItem item2 = playlist.itemAt(position);
                            if (item2 != null) {
                                cacheService.cancelDownload(item2.uri);
                            }
                        }
                    }
                    break;
                }
                // Groups 14 and 15 both play the chosen row.
                case 14: case 15: {
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                // Pause, stop and reset act only when the service is on this playlist and
                // playlist.canModify allows the position.
                case 16: {
                    if (audioService != null && playlist != null) {
                        boolean matchesCurrentPlaylist = playlist.matches(audioService.getPlaylist())
                                && playlist.canModify(position);
                        if (matchesCurrentPlaylist) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            Intent msg = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(msg);
                        }
                    }
                    break;
                }
                case 17: {
                    if (audioService != null && playlist != null) {
                        boolean matchesCurrentPlaylist = playlist.matches(audioService.getPlaylist())
                                && playlist.canModify(position);
                        if (matchesCurrentPlaylist) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            Intent msg = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(msg);
                        }
                    }
                    break;
                }
                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean refresh = false;
                        boolean matchesCurrentPlaylist = playlist.matches(audioService.getPlaylist())
                                && playlist.canModify(position);
                        if (matchesCurrentPlaylist) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            // Resets the service and rewinds the track's saved cache progress to
                            // 0. Without a match, only the cache progress is rewound. Either way
                            // the list is redrawn to show it.
                            audioService.reset();
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.uriAt(position), 0);
                            }
                            refresh = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.uriAt(position), 0);
                            refresh = true;
                        }
                        if (refresh) {
                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Deletes the track's cached file, directly on the bound service or through a
                // DELETE intent when none is bound.
                case 19: {
                    if (playlist != null) {
                        AudioItem item2 = playlist.itemAt(position);
                        Intent msg;
                        if (item2 != null) {
                            if (cacheService == null) {
                                msg = new Intent("com.mivorio.dev137436.app236640.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                msg.putExtra("com.mivorio.dev137436.app236640.extra.FROM_URI", item2.uri);
                                startService(msg);
                            }
                            else {
                                cacheService.deleteCachedFile(item2.uri);
                            }
                        }
                    }
                    break;
                }
                // Opens progress dialog 3, whose preparation starts fetching info for
                // trackInfoItem.
                case 6: {
                    if (playlist != null) {
                        AudioItem item2 = playlist.itemAt(position);
                        if (item2 != null) {
                            trackInfoItem = item2;
                            // Dialog 3 reads trackInfoItem in onPrepareDialog, so trackInfoItem must
                            // be set before showDialog.
                            showDialog(3);
                        }
                    }
                    break;
                }
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Inflates the controls, wires the buttons and list, restores track info and refresh state,
     * and then gets a playlist. If the manager is idle, an expandable playlist is requested from
     * it and a fixed one is built from resources. If the manager is busy, its pending result is
     * awaited through the receiver registered in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio19474_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With no inflated id the layout keeps its own root id. The controls are then found by
            // their own ids, such as R.id.play.
            stub.setInflatedId(View.NO_ID);
            // If inflation yields nothing, the stub is hidden so it takes no space.
            View controls = stub.inflate();
            if (controls == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list's own size does not depend on its contents, so item changes do not trigger a
        // new layout of the RecyclerView itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameId == -1) {
            appNameId = AppInfo.getNameId(this);
        }
        boolean showingInfo = false;
        if (savedInstanceState != null) {
            // showingInfo also becomes true when a fetch was still running at save time, which is
            // shown by a saved trackInfoItem.
            showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingInfo;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            showingInfo = showingInfo || (trackInfoItem != null);
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTitleText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null){
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // A load or expansion already in flight, for example across a rotation, is not started
        // again.
        if (!Radio19474_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.hasResources(this, R.array.Radio19474_track_types, R.array.Radio19474_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // When a track info dialog is open or pending, the cached playlist is accepted at
                // any age (0). Otherwise a saved copy is reused for up to a day.
                long maxAgeMillis = (!showingTrackInfo && !showingInfo) ? DateUtils.DAY_IN_MILLIS : 0L;
                loadPlaylist(maxAgeMillis);
            } else {
                // Without the expandable resources, the playlist is built here from the title,
                // description, type and file arrays, and the adapter is set at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Radio19474/radio_playlist_0";
                Playlist.PlaylistExpander withResources = expander.withResources(this, R.array.Radio19474_track_files,
                        R.array.Radio19474_track_titles, R.array.Radio19474_track_descriptions, R.array.Radio19474_track_types);
                withResources.expandType = Playlist.ExpandType.AUTOMATIC;
                withResources.playbackMode = getPlaylistMode();
                withResources.repeatMode = Playlist.RepeatMode.OFF;
                withResources.owner = getClass().getName();
                playlist = withResources.build();
                setupAdapter();
            }
        } else {
            // After recreation these flags were already restored from the bundle. Only a fresh
            // start recomputes them.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.hasResources(this, R.array.Radio19474_track_types, R.array.Radio19474_track_files);
            }
            if (Radio19474_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // The hardware volume keys then adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 asks applyToolbarTheme to take the text color from the theme until a toolbar swatch
        // arrives.
        applyToolbarTheme(-1);
    }

    /**
     * Managed dialog 2 shows track info and dialog 3 shows progress while it is fetched. The
     * inflated view of dialog 2 is kept in trackInfoView, because onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Both closing paths clear the flag, so a closed dialog is not
                                // reopened after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the running fetch and forgets the
                        // item. removeDialog drops the managed dialog, so the next showDialog(3)
                        // builds it anew.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * The share action is shown with an icon only when shareIconShown is set, and removed
     * otherwise. The refresh item is kept in refreshItem for showRefreshAction and
     * hideRefreshAction, and a progress request that arrived before the menu existed is replayed
     * now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareIconShown) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Cancels a running fetch so its listener does not act after destruction, and drops the
        // item and service references.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Repeat items count as handled only with a playlist. Shuffle items apply the mode but
        // still report unhandled. The final line returns true when handled and otherwise super's
        // answer.
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaybackMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaybackMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            // Share prefers the service's track title, unless it is the no_track placeholder, and
            // appends the current item's URL when it is shareable. Without a service track it
            // falls back to the playlist's current item, and with nothing at all to the app name.
            case R.id.share: {
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTrackTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareableUrl()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getName(this, appNameId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved before the expand request replaces the playlist, so
                // setupAdapter can scroll back to it.
                savePlaylistState();
                requestExpandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    Intent msg = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(msg);
                }
                break;
            default:
                handled = false;
                break;
        }
        return handled ? handled : super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll position and player state each time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        savePlaylistState();
        retainedForConfig = false;
    }

    /**
     * Runs on every showDialog and when managed dialogs are restored. For dialog 2 it copies the
     * track fields into the view. For dialog 3 it starts the matching fetch, so dialog 3 must only
     * be shown with trackInfoItem already set.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Each of the five sections (artist, album, year, statistics, description) shows
                // its heading, divider and text only when its field is non-empty, and hides all
                // three otherwise. The title instead falls back to a placeholder string.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        final String title = (trackTitle != null && trackTitle.length() > 0) ?
                                trackTitle
                                : getString(R.string.track_has_no_title);
                        textView.setText(title);
                    }
                    final View heading = trackInfoView.findViewById(R.id.artist_heading);
                    final View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackArtist != null && trackArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    View heading2 = trackInfoView.findViewById(R.id.album_heading);
                    View line2 = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackAlbum != null && trackAlbum.length() > 0) {
                        if (heading2 != null) {
                            heading2.setVisibility(View.VISIBLE);
                        }
                        if (line2 != null) {
                            line2.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading2 != null) {
                            heading2.setVisibility(View.GONE);
                        }
                        if (line2 != null) {
                            line2.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading2 = trackInfoView.findViewById(R.id.year_heading);
                    line2 = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackYear != null && trackYear.length() > 0) {
                        if (heading2 != null) {
                            heading2.setVisibility(View.VISIBLE);
                        }
                        if (line2 != null) {
                            line2.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading2 != null) {
                            heading2.setVisibility(View.GONE);
                        }
                        if (line2 != null) {
                            line2.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading2 = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line2 = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackShoutcast != null && trackShoutcast.length() > 0) {
                        if (heading2 != null) {
                            heading2.setVisibility(View.VISIBLE);
                        }
                        if (line2 != null) {
                            line2.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading2 != null) {
                            heading2.setVisibility(View.GONE);
                        }
                        if (line2 != null) {
                            line2.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading2 = trackInfoView.findViewById(R.id.description_heading);
                    line2 = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackDescription != null && trackDescription.length() > 0) {
                        if (heading2 != null) {
                            heading2.setVisibility(View.VISIBLE);
                        }
                        if (line2 != null) {
                            line2.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after layout, when the text has a
                                // height. Scrolling at once would be clamped to zero.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading2 != null) {
                            heading2.setVisibility(View.GONE);
                        }
                        if (line2 != null) {
                            line2.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                AudioItem item = trackInfoItem;
                if (item != null) {
                    // A live stream is checked through its statistics page, unless that URL
                    // already failed, in which case the dialog opens at once with no statistics.
                    if (item.type.isLiveStream()) {
                        if (isNewUrl(item.uri)) {
                            trackInfoItem = item;
                            UrlCheckListener listener = new UrlCheckListener(this, item);
                            UrlCheckTask task = new UrlCheckTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[] { item.uri });
                        } else {
                            showTrackInfo(item, DownloadedTrack.empty());
                        }
                    } else {
                        trackInfoItem = item;
                        TrackInfoListener listener = new TrackInfoListener(this, item);
                        // For an asset, the file is opened relative to the playlist's audio
                        // folder. Folder "audio" with URI "a.mp3" opens "audio/a.mp3", and an
                        // empty or null folder uses the URI as is.
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            trackInfoTask = task;
                            try {
                                final String filename = item.uri;
                                String audioFolder = playlist != null ? playlist.audioFolder : null;
                                String path = filename;
                                if (audioFolder != null && !"".equals(audioFolder)) {
                                    path = audioFolder + "/" + path;
                                }
                                final AssetFileDescriptor assetFd = getAssets().openFd(path);
                                task.execute(new AssetFileDescriptor[] { assetFd });
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new AssetErrorRunnable(this, item));
                                }
                            }
                        } else {
                            StreamInfoTask task = new StreamInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[] { item.uri });
                        }
                    }
                } else {
                    // No item to fetch, for example after a restore without one: the progress
                    // dialog is removed and a toast reports the failure.
                    if (handler != null) {
                        handler.post(new TrackInfoErrorRunnable(this));
                    }
                }
                break;
            default: break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the ones startSetRingtone uses, and pendingTrackIndex gives the
     * row. A denial, or an empty result from a cancelled request, sets nothing. The pending pair
     * is cleared after every code, including ones passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed. An EXPANDED status is expanded again, a SAVED
        // one is reloaded if under a day old, and any other status does nothing.
        if (playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus status = Radio19474_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                requestExpandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change. onPause clears the
        // mark.
        retainedForConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys mirror those read in onCreate. The dialog's scroll offset is read live, and only
     * while the dialog is shown, so otherwise the last stored value is saved. trackInfoItem is
     * written only when set, so a missing key restores as null.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Reads the player type, binds to AudioService with a START intent unless a bind is already
     * active or pending, and registers three local receivers. Each receiver field is set on
     * registration and cleared in onStop, which keeps registrations one to one. refreshPlaybackUi
     * has no effect until the service is connected.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent msg = new Intent("com.mivorio.dev137436.app236640.audio.action.START", null, this, AudioService.class);
            msg.putExtra("com.mivorio.dev137436.app236640.extra.PLAYER_TYPE", 3);
            bindService(msg, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app236640.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev137436.app236640.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev137436.app236640.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev137436.app236640.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev137436.app236640.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app236640.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev137436.app236640.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new Radio19474.SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev137436.app236640.Radio19474.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev137436.app236640.Radio19474.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev137436.app236640.Radio19474.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev137436.app236640.Radio19474.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev137436.app236640.Radio19474.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            // Writes the playlist back through the manager unless it is already saving or
            // expanding.
            if (!Radio19474_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistFile();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinds when a bind was requested even if the connection never completed, then clears
        // both flags so onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        stopBlinking();
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Drops cached views so later calls look them up again.
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // -1 means no swatch color, and only the text color is applied.
        if (backgroundColor != -1) {
            swatchColor = backgroundColor;
            final LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(swatchColor);
            }
        }
        applyToolbarTheme(textColor);
    }
    @Override
    protected void onUserLeaveHint() {}
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    /**
     * Below Android M, writing system settings needs no runtime grant, so it counts as allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }
    /**
     * A missing TelephonyManager counts as having telephony. Only an explicit PHONE_TYPE_NONE
     * turns it off.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            hasTelephony = false;
        }
        return hasTelephony;
    }
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
    /**
     * Expanding the refresh item's action view shows progress. Before the menu exists, the request
     * is remembered in startProgressWhenReady and replayed by onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }
    private void hideRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }
    /**
     * Only acts while the service is on this playlist. The title is written only when titleView is
     * null, which is right after playTrack or onStop cleared it. While playing, the once-a-second
     * ticker starts.
     */
    private void refreshPlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (titleView == null) {
                    setTitleText(audioService.getTrackTitle());
                }
                final int progress = audioService.getPosition();
                if (progress != -1) {
                    setTimeText(TimeFormat.format(progress));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    if (timeView != null) {
                        timeView.postDelayed(progressTicker, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            updateControlButtons(audioService.isPlaying());
        }
    }
    /**
     * Creates the adapter once, with this activity as its listeners, and later only swaps in the
     * new playlist. The saved scroll position is then restored, and any auto-play is run once the
     * service is known.
     */
    private void setupAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio19474));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            // The requested index plays only if the service is stopped, or is paused on a
            // different playlist. The index is consumed either way.
            if (autoPlayIndex >= 0) {
                boolean sameAsServicePlaylist = playlist.matches(audioService.getPlaylist());
                // Operator precedence makes this isStopped() || (isPaused() &&
                // !sameAsServicePlaylist). A paused service that is already on this playlist is
                // therefore not restarted.
                if (audioService.isStopped() || audioService.isPaused() && !sameAsServicePlaylist) {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
            } else if (autoPlayPending) {
                boolean sameAsServicePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameAsServicePlaylist) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayPending = false;
        }
    }
    /**
     * Holds the playback and repeat modes under a fixed file name. Scroll and player state go to
     * getPreferences, which is separate for each activity.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev137436.app236640.AudioActivity", Context.MODE_PRIVATE);
    }
    /**
     * The saved mode, else that of the playlist or the service, else SEQUENTIAL.
     */
    private Playlist.PlaybackMode getPlaylistMode() {
        // valueOf throws IllegalArgumentException if the stored name matches no constant.
        String saved = getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.PlaybackMode mode = saved != null ? Playlist.PlaybackMode.valueOf(saved) : null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.playbackMode;
            } else if (audioService != null) {
                mode = audioService.getPlaybackMode();
            } else {
                mode = Playlist.PlaybackMode.SEQUENTIAL;
            }
        }
        return mode;
    }
    /**
     * Scrolls to the row saved by savePlaylistState, or to the top when none was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int scrollIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollIndex);
            }
        }
    }
    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, together with the
     * playlist's player state name and current index.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }
    /**
     * True whenever the service's playlist matches this one, whether it is playing, paused or
     * stopped.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null
                && playlist.matches(audioService.getPlaylist());
    }
    /**
     * The playlist is handed over through the manager's static current playlist before SAVE is
     * sent, because the intent carries only the file name.
     */
    private void savePlaylistFile() {
        Intent msg = new Intent("com.mivorio.dev137436.app236640.Radio19474.PlaylistManager.action.SAVE", null, this,
                Radio19474_PlaylistManager.class);
        msg.putExtra("com.mivorio.dev137436.app236640.PlaylistManager.extra.FILENAME", "Radio19474_playlist.json");
        Radio19474_PlaylistManager.setCurrentPlaylist(playlist);
        startService(msg);
    }
    /**
     * Every broadcast is ignored unless the service is on this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            // Preparing shows the new title and the pause button and zeroes the time. Stopped
            // zeroes the bar and time, shows play and clears the title unless it reads no_track.
            // Playing refreshes the controls. Paused shows play and starts blinking. The list is
            // then redrawn so row states follow.
            if ("com.mivorio.dev137436.app236640.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.mivorio.dev137436.app236640.extra.STATE");
                intent.getIntExtra("com.mivorio.dev137436.app236640.extra.PLAYER_TYPE", 0);
                switch (AudioService.State.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getTrackTitle());
                        }
                        updateControlButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updateControlButtons(false);
                        stopBlinking();
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTitleText("");
                            }
                        }
                        break;
                    case Playing:
                        isPodcastPlayer();
                        isStreamPlayer();
                        refreshPlaybackUi();
                        updateControlButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updateControlButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev137436.app236640.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Missing extras give position 0, shown as its formatted time.
                    final int newPosition = intent.getIntExtra("com.mivorio.dev137436.app236640.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(newPosition);
                    setTimeText(TimeFormat.format(newPosition));
                } else {
                    isStreamPlayer();
                    final int newPosition = intent.getIntExtra("com.mivorio.dev137436.app236640.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormat.format(newPosition));
                }
            } else if ("com.mivorio.dev137436.app236640.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                hasNowPlayingText();
                String text = intent.getStringExtra("com.mivorio.dev137436.app236640.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no_track string. With the player stopped, any other text
                // is blanked unless the title currently reads no_track.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null) {
                    // Keep the title cleared while the player is stopped
                    if (audioService.getState() == AudioService.State.Stopped) {
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                text = "";
                            }
                        }
                    }
                }
                setTitleText(text);
            } else if ("com.mivorio.dev137436.app236640.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev137436.app236640.broadcast.ERROR".equals(action)) {
                String errorText = intent.getStringExtra("com.mivorio.dev137436.app236640.extra.ERROR_MESSAGE");
                // The error message replaces the title, and a missing message changes nothing.
                if (errorText != null) {
                    setTitleText(errorText);
                }
            }
        }
    }
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            shouldAutoStart();
        }
    }
    /**
     * Handles playlist manager results for this screen. LOADED and EXPANDED install the manager's
     * current playlist with repeat off and the saved playback mode, sync it with the service and
     * rebind the adapter. NOT_LOADED starts an expansion, and EXPANDED or ERROR_EXPANDING hide the
     * refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app236640.Radio19474.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so the match is tested against
                // the old playlist. A service with no playlist also counts.
                boolean playingThisPlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaybackMode playbackMode = getPlaylistMode();
                Playlist newPlaylist = Radio19474_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackMode = playbackMode;
                    syncServicePlaylist(playlist);
                    setupAdapter();
                    // The loaded playlist is written back at once through savePlaylistFile.
                    savePlaylistFile();
                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isPodcastPlayer();
                    isStreamPlayer();
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.State.Paused) {
                        startBlinking();
                    }
                    shouldAutoStart();
                }
            } else if ("com.mivorio.dev137436.app236640.Radio19474.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                requestExpandPlaylist();
            } else if ("com.mivorio.dev137436.app236640.Radio19474.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playingThisPlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaybackMode playbackMode = getPlaylistMode();
                Playlist newPlaylist = Radio19474_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackMode = playbackMode;
                    syncServicePlaylist(playlist);
                    setupAdapter();
                    // No save here: the EXPAND request already asked the manager to save after
                    // expanding.
                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    shouldAutoStart();
                }
                hideRefreshAction();
            } else if ("com.mivorio.dev137436.app236640.Radio19474.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev137436.app236640.Radio19474.PlaylistManager.broadcast.ERROR".equals(action)) {
                String stringStatus = intent.getStringExtra("com.mivorio.dev137436.app236640.PlaylistManager.extra.STATUS");
                if (stringStatus != null) {
                    // valueOf throws if the status string matches no PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(stringStatus);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default: break;
                    }
                }
            }
        }
    }
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev137436.app236640.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.mivorio.dev137436.app236640.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }
    /**
     * Reconciles cache entries with the files on disk and with the service's playback. It reads
     * the activity's fields from the background thread, so activity must be set before execute.
     * Entries kept cached or marked downloaded are checked against their files. With a service,
     * queued entries are re-queued when downloads are allowed, and stale playing or streaming
     * marks become STOPPED. The current row is marked streaming, playing or paused.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio19474 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean storageAvailable = NetworkChecker.isStorageAvailable();
                boolean downloadAllowed = NetworkChecker.isDownloadAllowed();
                if (activity.audioService != null) {
                    final boolean playingThisPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service is on another playlist, rows are compared against
                    // AudioItem.empty() instead of the service's item.
                    final AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.itemAt(i);
                        if (item != null) {
                            String key = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (activity.cacheService.contains(key)) {
                                CacheItem entry = activity.cacheService.getItem(key);
                                if (entry.keepCached) {
                                    // Without available storage, a kept entry counts as missing
                                    // and is marked not downloaded.
                                    boolean exists = storageAvailable && activity.isCachedFileAvailable(entry.fileName);
                                    if (!exists) {
                                        activity.cacheService.setDownloaded(key, false);
                                        changed = true;
                                    }
                                } else if (entry.status == CacheItem.Status.DOWNLOADED) {
                                    // A downloaded entry is confirmed when its file exists and
                                    // reset to NONE when it does not. Either way the list is
                                    // redrawn.
                                    boolean exists = storageAvailable && activity.isCachedFileAvailable(entry.fileName);
                                    if (exists) {
                                        activity.cacheService.setDownloaded(key, true);
                                    } else {
                                        activity.cacheService.setStatus(key, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.Status status = entry.status;
                                if (downloadAllowed && (status == CacheItem.Status.QUEUED)) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.queueDownload(item.uri);
                                    }
                                } else if (status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) {
                                    if (!playingThisPlaylist || !isCurrent) {
                                        activity.cacheService.setStatus(key, CacheItem.Status.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            if (playingThisPlaylist) {
                                if (isCurrent) {
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            activity.cacheService.setStatus(key, CacheItem.Status.STREAMING);
                                        } else {
                                            activity.cacheService.setStatus(key, CacheItem.Status.PLAYING);
                                        }
                                        changed = true;
                                    } else if (activity.audioService.isPaused()) {
                                        activity.cacheService.setStatus(key, CacheItem.Status.PAUSED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the file checks run, with no playback status
                    // updates.
                    final int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.itemAt(i);
                        if (item != null) {
                            String key = item.uri;
                            if (activity.cacheService.contains(key)) {
                                CacheItem entry = activity.cacheService.getItem(key);
                                if (entry.keepCached) {
                                    boolean exists = storageAvailable && activity.isCachedFileAvailable(entry.fileName);
                                    if (!exists) {
                                        activity.cacheService.setDownloaded(key, false);
                                        changed = true;
                                    }
                                } else if (entry.status == CacheItem.Status.DOWNLOADED) {
                                    boolean exists = storageAvailable && activity.isCachedFileAvailable(entry.fileName);
                                    if (exists) {
                                        activity.cacheService.setDownloaded(key, true);
                                    } else {
                                        activity.cacheService.setStatus(key, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground always returns a Boolean, so the cast holds. The list is redrawn only
            // if something changed and the task was not cancelled.
            final boolean changed = ((Boolean) result).booleanValue();
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Lets the static listener classes reach the private showTrackInfo.
     */
    static void handleDownloadedTrack(Radio19474 radio, AudioItem item, DownloadedTrack track) {
        radio.showTrackInfo(item, track);
    }

    /**
     * The steps of showTrackInfo for the listeners below: the finished task is dropped, the
     * answered request is cleared, and new contents start scrolled to the top.
     */
    static void clearTrackInfoTask(Radio19474 radio) {
        radio.trackInfoTask = null;
    }

    static void clearTrackInfoItem(Radio19474 radio) {
        radio.trackInfoItem = null;
    }

    static void resetTrackInfoScroll(Radio19474 radio) {
        radio.trackInfoScrollY = 0;
    }

    /**
     * Listener for the statistics URL check of a live stream. Success shows the info dialog with
     * the downloaded statistics.
     */
    static final class UrlCheckListener implements Downloader.DownloadListener {
        final Radio19474 radio;
        final AudioItem item;

        UrlCheckListener(Radio19474 r, AudioItem a) {
            radio = r;
            item = a;
        }

        @Override
        public final void onDownloaded(DownloadedTrack track) {
            Radio19474.handleDownloadedTrack(radio, item, track);
        }

        @Override
        public final void onDownloadError(String url, int error) {
            // The URL is remembered only when the page is missing or is no statistics page. Every
            // other error code is ignored.
            if (error == Downloader.ERROR_NOT_STATISTICS || error == Downloader.ERROR_NO_PAGE) {
                radio.lastBadUrl = url;
            }
        }
    }

    /**
     * Receives artist, album and year for a file or asset. A null result leaves them blank. The
     * fields are all set before showDialog(2), because onPrepareDialog reads them.
     */
    static final class TrackInfoListener implements ResultCallback {
        final Radio19474 radio;
        final AudioItem item;

        TrackInfoListener(Radio19474 r, AudioItem a) {
            radio = r;
            item = a;
        }

        @Override
        public final void onResult(TrackInfo ti) {
            // The progress dialog is removed before the info dialog opens.
            radio.removeDialog(3);
            Radio19474.clearTrackInfoTask(radio);
            radio.trackTitle = item.title;

            if (ti != null) {
                radio.trackArtist = ti.artist;
                radio.trackAlbum = ti.album;
                radio.trackYear = ti.year;
            } else {
                radio.trackArtist = "";
                radio.trackAlbum = "";
                radio.trackYear = "";
            }

            radio.trackShoutcast = "";
            radio.trackDescription = item.description;
            Radio19474.resetTrackInfoScroll(radio);
            radio.showingTrackInfo = true;
            Radio19474.clearTrackInfoItem(radio);
            radio.showDialog(2);
        }
    }

    /**
     * Posted when an asset cannot be opened, and shows the info dialog with the item's title and
     * description only.
     */
    static final class AssetErrorRunnable implements Runnable {
        final Radio19474 radio;
        final AudioItem item;

        AssetErrorRunnable(Radio19474 r, AudioItem a) {
            radio = r;
            item = a;
        }

        @Override
        public final void run() {
            // Dialog 3 is removed first, and the item fields are set before resetTrackInfoScroll runs.
            radio.removeDialog(3);
            Radio19474.clearTrackInfoTask(radio);
            Radio19474.clearTrackInfoItem(radio);
            radio.trackTitle = item.title;
            radio.trackArtist = "";
            radio.trackAlbum = "";
            radio.trackYear = "";
            radio.trackShoutcast = "";
            radio.trackDescription = item.description;
            Radio19474.resetTrackInfoScroll(radio);
            radio.showingTrackInfo = true;
            radio.showDialog(2);
        }
    }

    /**
     * Posted when dialog 3 is prepared with no item. It removes the progress dialog and shows a
     * long toast.
     */
    static final class TrackInfoErrorRunnable implements Runnable {
        final Radio19474 radio;

        TrackInfoErrorRunnable(Radio19474 r) {
            radio = r;
        }

        @Override
        public final void run() {
            radio.removeDialog(3);
            Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
