/*
 * Runs a radio playlist screen that lists tracks in a RecyclerView and drives playback by sending
 * start intents to a bound AudioService. The playlist is either built at once from resource arrays
 * or loaded and expanded by the Radio117751_PlaylistManager service, which answers through local
 * broadcasts handled by PlaylistManagerReceiver. onStart binds the audio service and registers the
 * local receivers, and onStop saves the playlist, unbinds and unregisters them, so each visible
 * period starts from a fresh connection. Track info uses two managed dialogs: dialog 3 shows
 * progress while a background lookup runs, and its result returns through MyTrackInfoTaskHandler
 * and showTrackInfo, which opens dialog 2. Context menu entries can turn a track into a ringtone,
 * notification or alarm sound through a permission flow that keeps the request in
 * pendingRequestCode and pendingIndex.
 */
package com.mivorio.dev137436.app236640;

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

public class Radio117751 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * Shared by all instances of this activity. isParentReachable asks it about the "material"
     * key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * -1 means the name id is not yet known. onCreate fills it from AppInfo.getNameId. The share
     * paths use it to fall back to "listening to <app name>" when no track text is available.
     */
    int appNameId = -1;
    /**
     * Background color from the toolbar swatch. onToolbarSwatchReady stores it and paints the
     * music_controls layout with it, unless the swatch reports -1.
     */
    private int swatchColor;
    /**
     * pendingRequestCode and pendingIndex remember a ringtone request across a permission dialog or
     * the system settings screen. -1 in either field means no request is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingIndex = -1;
    /**
     * Mirrors the last text given to setTrackTitle. It is saved in instance state and shown again
     * in onCreate, so the title survives recreation. The Stopped and now-playing handlers compare
     * it with the no_track string to decide whether to blank the title.
     */
    private String statusText;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Holds its starting value only until onCreate calls applyToolbarColor(-1). The play, pause
     * and stop icons and both text views are then tinted with whatever applyToolbarColor derives.
     */
    private int iconColor = -536870913;
    private int tintColor = -536870913;
    /**
     * Set in audioConnection.onServiceConnected and cleared in onDestroy. Almost every playback
     * action checks it for null first, because the service may not be connected yet when the user
     * taps.
     */
    private AudioService audioService;
    /**
     * serviceBound is true once connected. serviceBinding is true from bindService until onStop.
     * Together they stop onStart from binding twice and tell onStop whether unbindService is
     * needed.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * These four flags gate both the context menu entries added in onItemContextMenu and the
     * matching cases in onContextItemSelected. While a flag is false the entry is neither offered
     * nor acted on.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    /**
     * Read by onCreateOptionsMenu: when true the share action is forced into the toolbar with its
     * own icon, otherwise it is removed from the menu.
     */
    private boolean shareVisible = false;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Phase of the paused-time blink. blinkTimer flips it on every tick.
     */
    private boolean blinkOn = false;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private final Handler handler = new Handler();
    /**
     * Display rotation captured at the end of onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none. It is
     * consumed once, by updateList or by onServiceConnected, and reset to -1 there, so a later
     * reload does not start playback again.
     */
    private int autoPlayTrack = -1;
    /**
     * True while the track info dialog (id 2) is open. It is saved and restored, and when set it
     * makes onCreate load the playlist with a max age of 0 instead of one day.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Requests playback of track 0 once both the playlist and the service exist. onCreate clears
     * it, and updateList and onServiceConnected clear it again after acting on it.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item, or null when the menu has not been built or needRefresh removed the
     * item. startRefreshSpinner and stopRefreshSpinner expand and collapse it.
     */
    private MenuItem refreshItem;
    /**
     * Set when the spinner was requested before refreshItem existed. onCreateOptionsMenu starts
     * the spinner once the item is created. It is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the refresh item stays in the options menu. It is set when the playlist
     * comes from the playlist manager, and it is saved across recreation.
     */
    private boolean needRefresh;
    /**
     * True when the resource arrays describe a playlist that the playlist manager must load or
     * expand. It controls saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private CacheSyncTask cacheSyncTask;
    private AudioCacheApi cacheApi;
    /**
     * Scroll offset of the info dialog's ScrollView. onSaveInstanceState reads it from the view,
     * and onPrepareDialog restores it when the description is shown.
     */
    int trackInfoScrollY;
    /**
     * The track* strings are the text of the info dialog. showTrackInfo fills them,
     * onPrepareDialog displays them, and an empty or null value hides that whole section.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Item whose info is being looked up. It is non-null only between the request and the result,
     * and only then is it saved under "GettingTrackInfo".
     */
    AudioItem trackInfoItem;
    /**
     * The running lookup task. The progress dialog's cancel listener and onDestroy cancel it with
     * interruption.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A stream url that isNewUrl excludes from metadata lookups. It is saved under the
     * "LastBad7Html" key and restored in onCreate. volatile makes a write from one thread visible
     * to reads on another.
     */
    volatile String lastBadUrl;
    private View trackInfoView;
    private SeekBar seekBar;

    /**
     * Builds the share text for one item. With a title, any non-empty album, artist and year
     * follow it in brackets, comma separated and in that order. For example, title "Song", album
     * "A", no artist and year "1999" gives "Song (A, 1999)". A shareable url is then appended
     * after a space. With no title the uri alone is used. The result is always wrapped in the
     * listening_to format, so a null item still yields that format with an empty argument.
     */
    private String nowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String info;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    info = title + " (";
                    if (hasAlbum) {
                        info += album;
                        if (hasArtist) {
                            info += ", " + artist;
                            if (hasYear) {
                                info += ", " + year;
                            }
                        } else if (hasYear) {
                            info += ", " + year;
                        }
                    } else if (hasArtist) {
                        info += artist;
                        if (hasYear) {
                            info += ", " + year;
                        }
                    } else if (hasYear) {
                        info += year;
                    }
                    info += ")";
                } else {
                    info = title;
                }
                if (item.isShareableUrl()) {
                    if (info.length() > 0) {
                        info += " ";
                    }
                    info += item.uri;
                }
                text = info;
            } else {
                title = item.uri;
                if (title != null && title.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, new Object[] {text});
    }

    /**
     * requestCode is the menu code (1 ringtone, 2 notification, 3 alarm). It doubles as the
     * permission request code, and onRequestPermissionsResult maps it the same way to the
     * RingtoneManager type for setSound.
     */
    private void setSoundWithPermission(int requestCode, int position) {
        // The pending pair is stored before the permission check, because both the rationale
        // dialog and onRequestPermissionsResult read it later instead of receiving the index
        // directly.
        this.pendingRequestCode = requestCode;
        this.pendingIndex = position;
        // External storage write access is checked first. When it is already granted the sound is
        // set right away in the else branch.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The pending code is read again at click time. This lets the
                                // result handler see the same code that was stored when the dialog
                                // opened.
                                ActivityCompat.requestPermissions(Radio117751.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio117751.this.pendingRequestCode);
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                                Radio117751.this.pendingRequestCode = -1;
                                Radio117751.this.pendingIndex = -1;
                                return;
                            default:
                                Radio117751.this.pendingRequestCode = -1;
                                Radio117751.this.pendingIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface unused) {
                        Radio117751.this.pendingRequestCode = -1;
                        Radio117751.this.pendingIndex = -1;
                    }
                });
            } else {
                // With no rationale to show, the permission is requested directly. The menu code
                // is the request code, so onRequestPermissionsResult knows which sound type to
                // set.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            // Permission is already held, so the menu code maps straight to a RingtoneManager
            // type. An unknown code sets nothing, but the pending state is still cleared below.
            switch (requestCode) {
                case 1:
                    setSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            this.pendingRequestCode = -1;
            this.pendingIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load Radio117751_playlist.json, passing maxAge in
     * milliseconds. onCreate passes 0 while track info is involved and one day otherwise, and
     * onRestart passes one day. The reply comes as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED,
     * which triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev137436.app236640.Radio117751.PlaylistManager.action.LOAD", null, this, Radio117751_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app236640.PlaylistManager.extra.FILENAME", "Radio117751_playlist.json");
        intent.putExtra("com.mivorio.dev137436.app236640.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Clearing the task and item first marks the lookup as finished, so onSaveInstanceState stops
     * saving "GettingTrackInfo". The dialog work is posted to the Handler created with the
     * activity, so it runs on that handler's thread and not on the thread that delivered the
     * result.
     */
    private void showTrackInfo(final AudioItem item, final DownloadedTrack downloadedTrack) {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    String shoutcast;
                    // The progress dialog is removed before dialog 2 is shown, so the two are
                    // never open together.
                    Radio117751.this.removeDialog(3);
                    // A null result or the shared empty result means no stream metadata. Only the
                    // item title is shown, and an empty shoutcast string hides that section.
                    if (downloadedTrack == null || downloadedTrack == DownloadedTrack.empty()) {
                        Radio117751.this.trackTitle = item.title;
                        shoutcast = "";
                    } else {
                        String status;
                        String separator = System.getProperty("line.separator");
                        // With a stream title the text becomes the item title, two line
                        // separators, then the stream title. For example, "Radio X" and "Song"
                        // give "Radio X", a blank line, and "Song".
                        if (downloadedTrack.getTitle().length() > 0) {
                            Radio117751.this.trackTitle = item.title + separator + separator + downloadedTrack.getTitle();
                        } else {
                            Radio117751.this.trackTitle = item.title;
                        }
                        if (downloadedTrack.online != 0) {
                            status = Radio117751.this.getString(R.string.metadata_status_online);
                        } else {
                            status = Radio117751.this.getString(R.string.metadata_status_offline);
                        }
                        // The shoutcast block holds five lines: online or offline status, current
                        // and unique listeners, peak listeners, max listeners, and bitrate. Each
                        // is a formatted string resource.
                        shoutcast = status + separator + Radio117751.this.getString(R.string.metadata_current_listeners, Integer.valueOf(downloadedTrack.currentListeners), Integer.valueOf(downloadedTrack.uniqueListeners)) + separator + Radio117751.this.getString(R.string.metadata_peak_listeners, Integer.valueOf(downloadedTrack.peakListeners)) + separator + Radio117751.this.getString(R.string.metadata_max_listeners, Integer.valueOf(downloadedTrack.maxListeners)) + separator + Radio117751.this.getString(R.string.metadata_bitrate, Integer.valueOf(downloadedTrack.bitrate));
                    }
                    Radio117751.this.trackShoutcast = shoutcast;
                    // Artist, album and year are always blanked here, so onPrepareDialog hides
                    // those three sections for every lookup shown through this path.
                    Radio117751.this.trackArtist = "";
                    Radio117751.this.trackAlbum = "";
                    Radio117751.this.trackYear = "";
                    Radio117751.this.trackDescription = item.description;
                    // A new result always opens at the top. Only a restored dialog keeps an
                    // earlier scroll offset.
                    Radio117751.this.trackInfoScrollY = 0;
                    Radio117751.this.showingTrackInfo = true;
                    Radio117751.this.showDialog(2);
                    Radio117751.this.isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * Writes the mode into both the activity's playlist and the service's playlist, which may be
     * separate objects, so the next track choice agrees. The mode is then persisted as
     * PLAYLIST_MODE, which getPlaylistMode reads before anything else. The options menu passes a
     * null message and so shows no toast, while the shuffle indicator passes one.
     */
    private void setPlaylistMode(Playlist.PlaybackMode mode, String message) {
        if (this.playlist != null) {
            this.playlist.playbackMode = mode;
        }
        Playlist serviceList = null;
        if (this.audioService != null) {
            serviceList = this.audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.playbackMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so a following getPlaylistMode call sees the new
                // value.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same pattern as setPlaylistMode, except that the service receives the mode through
     * setRepeatMode rather than through its playlist field. The mode is persisted as REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeat, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeat);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeat;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeat.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * One listener serves both buttons, so callers must switch on which to tell OK from Cancel.
     * The cancel listener covers back-press and outside taps, which reach neither button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener okAction, DialogInterface.OnCancelListener cancelAction) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, okAction).setNegativeButton(android.R.string.cancel, okAction).setOnCancelListener(cancelAction).create().show();
    }

    private void updatePlayPauseVisibility(boolean playing) {
        // Pause is shown only while playing and while this screen's playlist is the one loaded in
        // the service. Playback of another playlist leaves this screen showing Play.
        boolean playerActive = playing && isPlaylistPlaying();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (playerActive) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (playerActive) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean hasCachedFile(String fileName) {
        // False unless a cache service is bound and the name is non-empty. The check is a file
        // existence test on the path the service reports for that name.
        return this.cacheService != null && fileName != null && fileName.length() > 0 && new File(this.cacheService.getCachePath(fileName)).exists();
    }

    /**
     * Returns false for a null url, and for the url last recorded in lastBadUrl. Stream metadata
     * lookups are skipped for such urls.
     */
    private boolean isNewUrl(String url) {
        return url != null && !url.equals(this.lastBadUrl);
    }

    /**
     * Used when the app may not yet change system settings. The user is sent to the system screen
     * for this package, and onActivityResult with code 50 resumes the request from the pending
     * pair stored here.
     */
    private void requestWriteSettings(int requestCode, int position) {
        this.pendingRequestCode = requestCode;
        this.pendingIndex = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package uri names this app, so the settings screen opens on its own
                        // entry.
                        intent.setData(Uri.parse("package:com.mivorio.dev137436.app236640"));
                        Radio117751.this.startActivityForResult(intent, 50);
                        return;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                        Radio117751.this.pendingRequestCode = -1;
                        Radio117751.this.pendingIndex = -1;
                        return;
                    default:
                        Radio117751.this.pendingRequestCode = -1;
                        Radio117751.this.pendingIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Radio117751.this.pendingRequestCode = -1;
                Radio117751.this.pendingIndex = -1;
            }
        });
    }

    /**
     * One Toast is created lazily and reused, with only its text changed. Null or empty messages
     * show nothing.
     */
    private void showToast(String msg) {
        if (msg != null) {
            if (msg.length() > 0) {
                if (this.toast == null) {
                    this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (this.toast != null) {
                    this.toast.setText(msg);
                    this.toast.show();
                }
            }
        }
    }

    /**
     * These static switches fix this screen's behaviour: no seeking, a time display, now-playing
     * text, no caching, and repeat off by default. isCachingEnabled is the value given to
     * setAutoStart in onServiceConnected, and getDefaultRepeatMode is applied to every loaded or
     * expanded playlist.
     */
    private static boolean isSeekable() {
        return false;
    }

    private static boolean hasTimeDisplay() {
        return true;
    }

    private static boolean showsNowPlayingText() {
        return true;
    }

    private static boolean isCachingEnabled() {
        return false;
    }

    private static Playlist.RepeatMode getDefaultRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Names of the classes that may act as this screen's parent, read from a string array
     * resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * color -1 means the color is not yet known, so a contrast color is derived from the toolbar
     * theme. tintColor starts equal to iconColor and is adjusted against the toolbar color only
     * when a toolbar theme exists.
     */
    private void applyToolbarColor(int color) {
        // Example: onCreate passes -1, so the text color of the toolbar theme becomes iconColor.
        // onToolbarSwatchReady later passes the swatch's foreground color directly. If no toolbar
        // theme resolves, -1 leaves iconColor unchanged.
        if (color == -1) {
            int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                this.iconColor = color;
            }
        } else {
            this.iconColor = color;
        }
        this.tintColor = this.iconColor;
        int toolbarThemeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            this.tintColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, toolbarThemeId), this.iconColor);
        }
        // Each control is looked up again and tinted only if present. The controls come from the
        // optional ViewStub, so any of them may be missing.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.iconColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.iconColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * position is a playlist index and ringtoneType is the RingtoneManager type. Live streams
     * cannot become a sound. A ringtone also needs a telephony-capable device.
     */
    private void setSound(int position, int ringtoneType) {
        // The checks run in a fixed order and stop at the first failure with a long toast: storage
        // mounted, playlist present, valid item, not a live stream, and a phone for ringtones. On
        // success the item, audio folder and type go to SetRingtoneService, which reports back
        // with RINGTONE_SET or ERROR broadcasts.
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[] {soundTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
        } else if (this.playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else {
            AudioItem item = null;
            // An invalid index, including a pendingIndex of -1, leaves item null and ends in the
            // "could not get selected item" toast.
            if (this.playlist.isValidIndex(position)) {
                item = this.playlist.itemAt(position);
            }
            if (item == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else if (item.type.isLiveStream()) {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[] {soundTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
            } else if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            } else {
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev137436.app236640.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.mivorio.dev137436.app236640.SetRingtoneService.AUDIO_FOLDER", this.playlist.audioFolder);
                intent.putExtra("com.mivorio.dev137436.app236640.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            }
        }
    }

    private void setTimeText(String text) {
        // The view is found once and cached. onStop does not clear this cache, unlike the title
        // view.
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Obtained before onStart, which registers every receiver through this manager.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio117751_activity_title);
        // The radio control layout is swapped into the stub. If inflation returns null the stub is
        // hidden, so no empty space is left.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With no inflated id the ids inside radio_controls are kept. The play, pause and stop
            // buttons are then found by id below.
            stub.setInflatedId(View.NO_ID);
            View radioControls = stub.inflate();
            if (radioControls == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }
        // setHasFixedSize tells the RecyclerView that adapter changes do not change its own size,
        // so item updates skip a full relayout of the list.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appNameId == -1) {
            this.appNameId = AppInfo.getNameId(this);
        }
        boolean pendingTrackInfo = false;
        // Restores the state written by onSaveInstanceState. The key strings must match those used
        // there exactly.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadUrl = savedInstanceState.getString("LastBad7Html");
            // A lookup that was running at save time is carried over, so onPrepareDialog for
            // dialog 3 has an item to look up again. It also forces a fresh playlist load with max
            // age 0.
            this.trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.trackInfoItem != null) {
                pendingTrackInfo = true;
            }
            this.trackTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackYear = savedInstanceState.getString("TrackInfoYear");
            this.trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // The saved status text is shown at once, before the service reconnects and sends new
            // text.
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // Autoplay index from the launching intent. -1 when absent.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // When the manager is idle, either it is asked to load the playlist or the playlist is
        // built here. When it is busy, its coming broadcast supplies the playlist.
        if (!Radio117751_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.hasResources(this, R.array.Radio117751_track_types, R.array.Radio117751_track_files);
            if (this.playlistExpandable) {
                this.needRefresh = true;
                // Example: with the info dialog open or a lookup pending the max age is 0, so no
                // cached file is accepted. Otherwise a file up to a day old is used.
                loadPlaylist(this.showingTrackInfo || pendingTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS);
            } else {
                // A plain resource playlist built from four arrays, with the saved shuffle mode
                // and repeat off. updateList then attaches it to the list at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Radio117751/radio_playlist_1";
                Playlist.PlaylistExpander configured = expander.withResources(this, R.array.Radio117751_track_files, R.array.Radio117751_track_titles, R.array.Radio117751_track_descriptions, R.array.Radio117751_track_types);
                configured.expandType = Playlist.ExpandType.AUTOMATIC;
                configured.playbackMode = getPlaylistMode();
                configured.repeatMode = Playlist.RepeatMode.OFF;
                configured.owner = getClass().getName();
                this.playlist = configured.build();
                updateList();
            }
        } else {
            // On a fresh start the flags are recomputed from resources. After recreation the
            // restored values are kept. An ongoing expansion shows the spinner, which the
            // PLAYLIST_EXPANDED or ERROR broadcast stops.
            if (savedInstanceState == null) {
                this.needRefresh = this.playlistExpandable = Playlist.hasResources(this, R.array.Radio117751_track_types, R.array.Radio117751_track_files);
            }
            if (Radio117751_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }
        // The hardware volume keys adjust media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // "window" is the window service name, so this is the default display of the window
        // manager.
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }
        // -1 makes applyToolbarColor derive the icon color from the toolbar theme until the swatch
        // colors arrive.
        applyToolbarColor(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the ad again into the same container that onCreate used.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the first fully visible row and the player state, so restoreScroll can return to
        // that row when the list is rebuilt.
        saveScroll();
        this.retainingInstance = false;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows track info. Its inflated view is kept in trackInfoView so onPrepareDialog
        // can fill it, and both OK and cancel clear showingTrackInfo so it is not restored. Dialog
        // 3 is an indeterminate progress dialog for a running lookup.
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Radio117751.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio117751.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (Radio117751.this.trackInfoTask != null) {
                            // Cancelling with interruption stops the background lookup. Clearing
                            // task and item keeps showTrackInfo from opening a stale result and
                            // keeps the item out of saved state.
                            Radio117751.this.trackInfoTask.cancel(true);
                            Radio117751.this.trackInfoTask = null;
                            Radio117751.this.trackInfoItem = null;
                            Radio117751.this.removeDialog(3);
                        }
                    }
                });
                return progress;
            default:
                return super.onCreateDialog(id);
        }
    }

    /** Receives the outcome of a track metadata lookup. */
    interface TrackInfoTaskHandler {
        /**
         * Exactly one of the two methods is called per lookup.
         */
        void onTrackInfo(DownloadedTrack info);

        void onFailure();
    }

    /** Forwards a metadata lookup result for one track to the activity. */
    class MyTrackInfoTaskHandler implements TrackInfoTaskHandler {
        Radio117751 activity;
        /**
         * The item the lookup was started for. It is passed back to showTrackInfo, so the dialog
         * describes the right track even if trackInfoItem changes meanwhile.
         */
        AudioItem requestItem;

        MyTrackInfoTaskHandler(Radio117751 activity, AudioItem requestItem) {
            this.activity = activity;
            this.requestItem = requestItem;
        }

        @Override
        public final void onTrackInfo(DownloadedTrack info) {
            this.activity.showTrackInfo(this.requestItem, info);
        }

        @Override
        public final void onFailure() {
            // A failed lookup is shown like one that found nothing: the dialog still opens, with
            // only the item title and description.
            this.activity.showTrackInfo(this.requestItem, DownloadedTrack.empty());
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is filled from the track* fields on every show. Each section has a heading, a
        // divider line and a text. All three are shown when the value is non-empty and all three
        // are hidden otherwise, so an empty value leaves no blank row.
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // A missing title shows the track_has_no_title string instead of an empty
                    // line.
                    titleText.setText((this.trackTitle == null || this.trackTitle.length() <= 0) ? getString(R.string.track_has_no_title) : this.trackTitle);
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackArtist == null || this.trackArtist.length() <= 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackAlbum == null || this.trackAlbum.length() <= 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackYear == null || this.trackYear.length() <= 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackShoutcast == null || this.trackShoutcast.length() <= 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackDescription == null || this.trackDescription.length() <= 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                        return;
                    }
                    return;
                }
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(this.trackDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    // The saved scroll offset is applied through post, so it runs after the
                    // pending layout of the dialog content. Scrolling is restored only when a
                    // description is shown.
                    final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, Radio117751.this.trackInfoScrollY);
                            }
                        });
                        return;
                    }
                    return;
                }
                return;
            }
            return;
        }
        if (id == 3) {
            // Dialog 3 starts the lookup for trackInfoItem each time it is prepared. With no item,
            // the dialog is removed and an error toast is posted.
            final AudioItem ai = this.trackInfoItem;
            if (ai != null) {
                // Streams are looked up over the network unless the url is in lastBadUrl. In that
                // case the dialog opens at once with title-only info.
                if (ai.type.isLiveStream()) {
                    if (isNewUrl(ai.uri)) {
                        this.trackInfoItem = ai;
                        MyTrackInfoTaskHandler shoutcastHandler = new MyTrackInfoTaskHandler(this, ai);
                        GetShoutcastTask shoutcastTask = new GetShoutcastTask(shoutcastHandler);
                        this.trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[] {ai.uri});
                        return;
                    }
                    showTrackInfo(ai, DownloadedTrack.empty());
                    return;
                }
                // Non-stream items use file tag readers. Assets go to the ITunes reader through a
                // file descriptor, and every other item goes to the RIFF reader through its uri.
                this.trackInfoItem = ai;
                MyTrackInfoTaskHandler fileHandler = new MyTrackInfoTaskHandler(this, ai);
                if (ai.isAsset()) {
                    ITunesAssetTrackInfoTask assetTask = new ITunesAssetTrackInfoTask(fileHandler);
                    this.trackInfoTask = assetTask;
                    try {
                        String fromUri = ai.uri;
                        String audioFolder = this.playlist != null ? this.playlist.audioFolder : null;
                        // Example: audioFolder "music" and uri "a.m4a" give the asset path
                        // "music/a.m4a". A null or empty folder uses the uri alone.
                        String path = audioFolder != null && !"".equals(audioFolder) ? audioFolder + "/" + fromUri : fromUri;
                        assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
                        return;
                    } catch (IOException ex) {
                        // The asset could not be opened. The lookup state is cleared, and the
                        // progress dialog removal and error toast are posted to run after this
                        // prepare call returns.
                        ex.printStackTrace();
                        this.trackInfoTask = null;
                        this.trackInfoItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Radio117751.this.removeDialog(3);
                                    Toast.makeText(Radio117751.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                        return;
                    }
                }
                RiffTrackInfoTask riffTask = new RiffTrackInfoTask(fileHandler);
                this.trackInfoTask = riffTask;
                riffTask.execute(new String[] {ai.uri});
                return;
            }
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Radio117751.this.removeDialog(3);
                        Toast.makeText(Radio117751.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        // Share appears either pinned to the toolbar with its icon or not at all. The null check
        // inside repeats one already made.
        if (this.shareVisible) {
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
        // The refresh item stays only for manager-backed playlists. If a spinner was requested
        // before the menu existed, it starts now that the item can be found.
        if (this.needRefresh) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Cases that leave handled false fall through to super, which also receives the shuffle
        // items and any item whose playlist check failed.
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // This screen shows the no_current_track toast for this item in every case.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // Saving the scroll first lets updateList return to the same row when the expanded
                // playlist arrives.
                saveScroll();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.repeat_mode_off:
                // The repeat choices apply only when a playlist exists. Otherwise the item goes to
                // super unhandled.
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.PlaybackMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.PlaybackMode.SHUFFLE, null);
                break;
            case R.id.share: {
                // The share text prefers the service's live title, ignoring a title equal to
                // no_track, and adds the current item's url when it is shareable. Without a
                // service track it falls back to the playlist's current item, then to "listening
                // to <app name>". Example: title "Song" with a shareable uri gives the formatted
                // "Song" followed by a space and the uri.
                String nowPlayingText = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String trackTitle = this.audioService.getTrackTitle();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, new Object[] {trackTitle});
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareableUrl()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText = nowPlayingText + " ";
                        }
                        nowPlayingText = nowPlayingText + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    nowPlayingText = nowPlayingText(this.playlist.getCurrentItem());
                }
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, new Object[] {AppInfo.getName(this, this.appNameId)});
                }
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", nowPlayingText);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only manager-backed playlists are refreshed here. An EXPANDED status triggers a new
        // expansion and SAVED a load of a file up to a day old; any other status changes nothing.
        if (this.playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus status = Radio117751_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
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
        // Marks that a configuration change is retaining state. onPause clears the mark again.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The lookup item is saved only while a lookup is pending, so a finished lookup does not
        // restart after recreation.
        if (this.trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", this.lastBadUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The live scroll offset is read from the open dialog's ScrollView, since the field is
        // only updated here.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            android.view.View sv = this.trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                this.trackInfoScrollY = sv.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", this.trackTitle);
        savedInstanceState.putString("TrackInfoAlbum", this.trackAlbum);
        savedInstanceState.putString("TrackInfoArtist", this.trackArtist);
        savedInstanceState.putString("TrackInfoYear", this.trackYear);
        savedInstanceState.putString("TrackInfoShoutcast", this.trackShoutcast);
        savedInstanceState.putString("TrackInfoDescription", this.trackDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", this.needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        savedInstanceState.putString("StatusText", this.statusText);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the write-settings screen opened by requestWriteSettings. If the app may now
        // write settings, the stored request continues through setSoundWithPermission, which may
        // still ask for storage permission. Otherwise the request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingIndex != -1) {
                    setSoundWithPermission(this.pendingRequestCode, this.pendingIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // Binding is skipped while a bind is already bound or in progress. The START action
        // carries player type 3, and the reply arrives in audioConnection.
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev137436.app236640.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev137436.app236640.extra.PLAYER_TYPE", 3);
            bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when its field is null. onStop unregisters and nulls
        // all three, so every onStart registers exactly one of each.
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app236640.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev137436.app236640.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev137436.app236640.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev137436.app236640.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev137436.app236640.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app236640.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev137436.app236640.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app236640.Radio117751.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev137436.app236640.Radio117751.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev137436.app236640.Radio117751.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev137436.app236640.Radio117751.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev137436.app236640.Radio117751.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }
        // Refreshes the title, time and buttons from a service that is already connected. If the
        // service is not connected yet, nothing happens here and onServiceConnected does it.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The playlist is saved unless the manager is already saving or expanding, which would
        // write the same file.
        if (this.playlistExpandable && !Radio117751_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // Both flags are cleared after unbinding, so the next onStart binds again. audioService
        // itself is kept until onDestroy.
        if (this.serviceBound || this.serviceBinding) {
            unbindService(this.audioConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        // The blink is stopped with the time left visible, so a stop during the invisible phase
        // does not leave the time hidden.
        if (this.blinkTimer != null && this.currentTimeView != null) {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // Dropping the cached title view also makes updatePlaybackUi set the title from the
        // service on the next start, because it sets the title only while this view is null.
        this.trackTitleView = null;
        this.seekBar = null;
        stopRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // A background of -1 means the swatch has no color, so the controls keep their current
        // background. The foreground is passed on as-is, where -1 means derive it from the theme.
        if (backgroundColor != -1) {
            this.swatchColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.swatchColor);
            }
        }
        applyToolbarColor(foregroundColor);
    }

    @Override
    public void onDestroy() {
        // The lookup is cancelled and references dropped before super, so a late result cannot
        // open a dialog on a destroyed activity.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.trackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * The request codes are the ringtone menu codes from setSoundWithPermission. The pending state
     * is cleared on every path.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty grant array, as when the request is interrupted, counts as a denial. No
                // sound is set, and the pending state is cleared below all the same.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(this.pendingIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(this.pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(this.pendingIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
                break;
            default:
                // Codes outside the ringtone menu go to super. The pending pair is still reset
                // after the switch.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingIndex = -1;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private static String getEventName() {
        // Evaluates to "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio117751_activity_title);
    }

    private boolean isPlaylistPlaying() {
        // True only when this screen's playlist matches the service's playlist. Most UI updates
        // and the audio broadcasts are gated on it, so playback of another playlist does not
        // change this screen.
        return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Before Android M the write-settings permission is granted at install time, so it is
        // treated as held.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as having a phone.
     */
    private boolean hasPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        // "mounted" is the value Environment reports for mounted external storage.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    private void playTrack(int trackIndex) {
        // The item is taken from the adapter, so an index outside the adapter gives no item and
        // nothing is played, although the playlist's index has already moved. The service receives
        // this playlist and the track index in a play intent.
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoStart(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev137436.app236640.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            this.trackTitleView = null;
            // If the service is not bound, binding with the same play intent delivers the UI
            // update through onServiceConnected. Otherwise the UI is updated right away.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    @Override
    public final void onItemContextMenu(ContextMenu menu, int index) {
        // The group id encodes the action (1 to 4 sounds and share, 6 track info) and the item id
        // carries the playlist index. onContextItemSelected reads both back. Track info is offered
        // only when the item exists.
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem item = this.playlist.itemAt(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneAllowed && hasPhone()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationAllowed) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmAllowed) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareAllowed) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands the playlist to the service and starts the current index, or 0 without a
            // playlist. Pause and stop send their actions to the service as they are.
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.mivorio.dev137436.app236640.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev137436.app236640.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // While this playlist is playing, previous and next go to the service. Otherwise
                // only the playlist's own position moves and the list is redrawn to show it.
                if (isPlaylistPlaying()) {
                    startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
                    return;
                }
                if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                    return;
                }
                if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceType.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.indicator_shuffle) {
                // Toggles from the saved mode, not from the playlist field, so both stay
                // consistent with what getPlaylistMode reports.
                if (getPlaylistMode() == Playlist.PlaybackMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.PlaybackMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    return;
                }
                setPlaylistMode(Playlist.PlaybackMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                // Each tap moves on from the playlist's mode: off, one track, all tracks.
                Playlist.RepeatMode repeatMode = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the playlist index set in onItemContextMenu. -1 carries no index, so
        // super handles it.
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        if (groupId == 6) {
            // Track info entry of the context menu.
            if (this.playlist != null) {
                AudioItem selected = this.playlist.itemAt(itemId);
                if (selected != null) {
                    this.trackInfoItem = selected;
                    showDialog(3);
                }
            }
            return true;
        }
        // Sound entries first make sure system settings may be changed, then go through the
        // storage permission flow. Groups 11 to 19 act on the cache and on playback of the chosen
        // index.
        switch (groupId) {
            case 1:
                if (this.ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, itemId);
                        break;
                    }
                    requestWriteSettings(1, itemId);
                }
                break;
            case 2:
                if (this.notificationAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, itemId);
                        break;
                    }
                    requestWriteSettings(2, itemId);
                }
                break;
            case 3:
                if (this.alarmAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, itemId);
                        break;
                    }
                    requestWriteSettings(3, itemId);
                }
                break;
            case 4:
                if (this.shareAllowed) {
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        AudioItem selected = this.playlist.itemAt(itemId);
                        if (selected != null) {
                            String text = nowPlayingText(selected);
                            // An empty text falls back to "listening to <app name>". No intent is
                            // started when the item or playlist is missing, only a toast is shown.
                            String shareText = text.length() == 0 ? getString(R.string.listening_to, AppInfo.getName(this, this.appNameId)) : text;
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case 11:
                // Download the track and play it once it is cached.
                if (this.playlist != null) {
                    AudioItem selected = this.playlist.itemAt(itemId);
                    if (selected != null && selected.isCacheable() && !selected.type.isLiveStream()) {
                        // Separate request codes keep the autoplay and load PendingIntents
                        // distinct from each other and from earlier ones.
                        int requestCode = RequestCodes.next();
                        Playlist currentList = this.playlist;
                        String title = selected.title;
                        Intent playIntent = new Intent("com.mivorio.dev137436.app236640.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev137436.app236640.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev137436.app236640.extra.PLAYER_TYPE", 3);
                        if (currentList != null) {
                            playIntent.putExtra("com.mivorio.dev137436.app236640.extra.PLAYLIST_ID", currentList.id);
                        }
                        // The autoplay intent names the playlist manager prefix and the playlist
                        // id. It also carries a PendingIntent that loads Radio117751_playlist.json
                        // through the manager, and the title when present.
                        playIntent.putExtra("com.mivorio.dev137436.app236640.extra.PLAYLIST_MANAGER_PREFIX", Radio117751_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev137436.app236640.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio117751_PlaylistManager.createLoadIntent(this, "Radio117751_playlist.json");
                        playIntent.putExtra("com.mivorio.dev137436.app236640.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            // A bound cache service downloads directly with autoplay. Without one,
                            // AudioCacheService is started with the DOWNLOAD action and the same
                            // autoplay intent.
                            if (this.cacheService != null) {
                                this.cacheService.download(selected.uri, false, true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev137436.app236640.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev137436.app236640.extra.FROM_URI", selected.uri);
                                downloadIntent.putExtra("com.mivorio.dev137436.app236640.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev137436.app236640.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                // Download the track without playing it.
                if (this.playlist != null) {
                    AudioItem selected = this.playlist.itemAt(itemId);
                    if (selected != null && selected.isCacheable() && !selected.type.isLiveStream()) {
                        // Without a bound cache service the download goes through a service intent
                        // with autoplay off. With one it is queued directly.
                        if (this.cacheService == null) {
                            Intent downloadIntent = new Intent("com.mivorio.dev137436.app236640.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev137436.app236640.extra.FROM_URI", selected.uri);
                            downloadIntent.putExtra("com.mivorio.dev137436.app236640.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            this.cacheService.queueDownload(selected.uri);
                        }
                    }
                }
                break;
            case 13:
                if (this.playlist != null && this.cacheService != null) {
                    AudioItem selected = this.playlist.itemAt(itemId);
                    if (selected != null) {
                        this.cacheService.cancelDownload(selected.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause and stop act only when this playlist is in the service and canModify
                // allows the index. Auto start is turned off before the action is sent.
                if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.canModify(itemId)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoStart(false);
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.canModify(itemId)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoStart(false);
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            case 18:
                // Remove the cached copy, releasing the track first if it is the current one.
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    // When the track belongs to the playing playlist the player is reset first,
                    // and then its cache progress drops to 0. For other playlists only the
                    // progress is reset, and only with a bound cache service. The list redraws
                    // when either case applied.
                    if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.canModify(itemId)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoStart(false);
                        this.audioService.reset();
                        if (this.cacheService != null) {
                            this.cacheService.setProgress(this.playlist.uriAt(itemId), 0);
                        }
                        changed = true;
                    } else if (this.cacheService != null) {
                        this.cacheService.setProgress(this.playlist.uriAt(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (this.playlist != null) {
                    AudioItem selected = this.playlist.itemAt(itemId);
                    if (selected != null) {
                        // Deletion goes through a DELETE service intent when no cache service is
                        // bound, and through the bound service otherwise.
                        if (this.cacheService == null) {
                            Intent deleteIntent = new Intent("com.mivorio.dev137436.app236640.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev137436.app236640.extra.FROM_URI", selected.uri);
                            startService(deleteIntent);
                        } else {
                            this.cacheService.deleteCachedFile(selected.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // All listed groups report the item as handled, even when their checks made them do
        // nothing.
        return true;
    }

    private void setTrackTitle(String text) {
        // statusText is updated even when no title view exists, so the text can be saved and
        // restored later.
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * Accepts only the ringtone, notification and alarm types. Any other value throws.
     */
    private String soundTypeName(int ringtoneType) {
        // Maps a RingtoneManager type to its user-visible name, used in the toasts of setSound.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
        }
    }

    @Override
    public final void onItemClick(int index) {
        // Negative indexes, as when no valid row was clicked, are ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    private void expandPlaylist() {
        // The manager gets an expander-built playlist as its current playlist, the four resource
        // array ids and the file name, with save after expanding turned on. The spinner runs until
        // PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast stops it.
        Intent intent = new Intent("com.mivorio.dev137436.app236640.Radio117751.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio117751_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Radio117751/radio_playlist_1";
        expander.expandType = Playlist.ExpandType.AUTOMATIC;
        expander.playbackMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.owner = getClass().getName();
        Radio117751_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev137436.app236640.PlaylistManager.extra.FILES_RES_ID", R.array.Radio117751_track_files);
        intent.putExtra("com.mivorio.dev137436.app236640.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio117751_track_titles);
        intent.putExtra("com.mivorio.dev137436.app236640.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio117751_track_descriptions);
        intent.putExtra("com.mivorio.dev137436.app236640.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio117751_track_types);
        intent.putExtra("com.mivorio.dev137436.app236640.PlaylistManager.extra.FILENAME", "Radio117751_playlist.json");
        intent.putExtra("com.mivorio.dev137436.app236640.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    private void updateList() {
        if (this.recyclerView != null) {
            // The first call creates the adapter with this activity as context, click and context
            // menu listener. Later calls only swap the playlist, so listeners and scroll state
            // survive.
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio117751));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }
            restoreScroll();
            // Autoplay needs both a playlist and a connected service. Otherwise it waits for
            // onServiceConnected. It plays only when the service is stopped, or paused on a
            // different playlist, so a track already playing or paused here is not restarted.
            if (this.playlist != null && this.audioService != null) {
                if (this.autoPlayTrack >= 0) {
                    boolean sameAudioList = this.playlist.matches(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameAudioList)) {
                        playTrack(this.autoPlayTrack);
                    }
                    // The autoplay index is consumed even when nothing was played, so it cannot
                    // fire on a later reload.
                    this.autoPlayTrack = -1;
                } else if (this.autoPlayPending) {
                    boolean sameAudioList = this.playlist.matches(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameAudioList)) {
                        playTrack(0);
                    }
                } else {
                    return;
                }
                this.autoPlayPending = false;
            }
        }
    }

    private SharedPreferences getPrefs() {
        // Preferences shared by name across screens, holding PLAYLIST_MODE and REPEAT_MODE. The
        // scroll position is kept separately, in the activity's own preferences.
        return getSharedPreferences("com.mivorio.dev137436.app236640.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The saved mode, else that of the playlist or the service, else SEQUENTIAL.
     */
    private Playlist.PlaybackMode getPlaylistMode() {
        String saved = getPrefs().getString("PLAYLIST_MODE", null);
        // A stored name that is not a PlaybackMode constant makes valueOf throw
        // IllegalArgumentException.
        Playlist.PlaybackMode mode = saved != null ? Playlist.PlaybackMode.valueOf(saved) : null;
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.playbackMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getPlaybackMode();
            } else {
                mode = Playlist.PlaybackMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private void restoreScroll() {
        // Reads the row saved by saveScroll from this activity's own preferences. The default is
        // row 0.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveScroll() {
        if (this.layoutManager != null) {
            // The first fully visible row is saved. When none is fully visible, NO_POSITION
            // becomes 0. The player state and current track are stored too when a playlist exists.
            int posn = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (posn == RecyclerView.NO_POSITION) {
                posn = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", posn);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * On connection the UI is refreshed and the blink started if this playlist is paused. Then the
     * playlists are reconciled: a matching non-empty service playlist replaces the activity's own
     * object so both share one current index, and an empty or missing one is replaced by this
     * screen's playlist. A non-matching non-empty service playlist is left alone. Pending autoplay
     * runs last.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            Radio117751.this.audioService = (AudioService) ((ServiceBinder) service).service.get();
            Radio117751.this.serviceBound = true;
            hasTimeDisplay();
            Radio117751.this.updatePlaybackUi();
            if (Radio117751.this.audioService != null && Radio117751.this.isPlaylistPlaying() && Radio117751.this.audioService.getState() == AudioService.State.Paused) {
                if (Radio117751.this.blinkTimer != null) {
                    Radio117751.this.blinkTimer.start();
                }
            }
            if (Radio117751.this.playlist != null && Radio117751.this.audioService != null) {
                Playlist serviceList = Radio117751.this.audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    if (Radio117751.this.playlist.matches(serviceList)) {
                        Radio117751.this.playlist = serviceList;
                        Radio117751.this.audioService.playerType = 3;
                        Radio117751.this.audioService.setAutoStart(isCachingEnabled());
                        isCachingEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter) Radio117751.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    Radio117751.this.audioService.setPlaylist(Radio117751.this.playlist);
                    Radio117751.this.audioService.playerType = 3;
                    Radio117751.this.audioService.setAutoStart(isCachingEnabled());
                }
                isCachingEnabled();
                if (Radio117751.this.autoPlayTrack >= 0) {
                    Radio117751.this.playTrack(Radio117751.this.autoPlayTrack);
                    Radio117751.this.autoPlayTrack = -1;
                    Radio117751.this.autoPlayPending = false;
                    return;
                }
                if (Radio117751.this.autoPlayPending) {
                    Radio117751.this.playTrack(0);
                    Radio117751.this.autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared. audioService keeps its last reference, and the bind
            // flags are reset in onStop.
            Radio117751.this.serviceBound = false;
        }
    };

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev137436.app236640.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev137436.app236640.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless this screen's playlist is the one the service holds.
            if (!Radio117751.this.isPlaylistPlaying()) {
                return;
            }
            // State changes drive the buttons, the blink and the time. Preparing and Stopped reset
            // the time to "0:00". Paused starts the blink and the other states stop it with the
            // time visible. The list redraws after every state change.
            if ("com.mivorio.dev137436.app236640.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev137436.app236640.extra.STATE");
                intent.getIntExtra("com.mivorio.dev137436.app236640.extra.PLAYER_TYPE", 0);
                switch (AudioService.State.valueOf(state)) {
                    case Preparing:
                        if (Radio117751.this.audioService != null) {
                            Radio117751.this.setTrackTitle(Radio117751.this.audioService.getTrackTitle());
                        }
                        Radio117751.this.updatePlayPauseVisibility(true);
                        if (Radio117751.this.blinkTimer != null && Radio117751.this.currentTimeView != null) {
                            Radio117751.this.blinkTimer.stop();
                            Radio117751.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (Radio117751.this.seekBar != null) {
                            Radio117751.this.seekBar.setProgress(0);
                        }
                        Radio117751.this.setTimeText("0:00");
                        break;
                    case Stopped:
                        if (Radio117751.this.seekBar == null) {
                            Radio117751.this.seekBar = (SeekBar) Radio117751.this.findViewById(R.id.seekbar);
                        }
                        if (Radio117751.this.seekBar != null) {
                            Radio117751.this.seekBar.setProgress(0);
                        }
                        Radio117751.this.setTimeText("0:00");
                        Radio117751.this.updatePlayPauseVisibility(false);
                        if (Radio117751.this.blinkTimer != null && Radio117751.this.currentTimeView != null) {
                            Radio117751.this.blinkTimer.stop();
                            Radio117751.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // On stop the title is blanked, unless it already shows the no_track text.
                        if (Radio117751.this.statusText != null && !Radio117751.this.statusText.equals(Radio117751.this.getString(R.string.no_track))) {
                            Radio117751.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        isSeekable();
                        hasTimeDisplay();
                        Radio117751.this.updatePlaybackUi();
                        Radio117751.this.updatePlayPauseVisibility(true);
                        if (Radio117751.this.blinkTimer != null && Radio117751.this.currentTimeView != null) {
                            Radio117751.this.blinkTimer.stop();
                            Radio117751.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        Radio117751.this.updatePlayPauseVisibility(false);
                        if (Radio117751.this.blinkTimer != null) {
                            Radio117751.this.blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = Radio117751.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.mivorio.dev137436.app236640.broadcast.POSITION_CHANGED".equals(action)) {
                // Positions go to the seek bar when it exists and always to the time text. The
                // seek bar is looked up only in the Stopped case.
                if (Radio117751.this.seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev137436.app236640.extra.SEEK_POSITION", 0);
                    Radio117751.this.seekBar.setProgress(position);
                    Radio117751.this.setTimeText(TimeFormat.format(position));
                } else {
                    hasTimeDisplay();
                    int position = intent.getIntExtra("com.mivorio.dev137436.app236640.extra.SEEK_POSITION", 0);
                    Radio117751.this.setTimeText(TimeFormat.format(position));
                }
            } else if ("com.mivorio.dev137436.app236640.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                showsNowPlayingText();
                String text = intent.getStringExtra("com.mivorio.dev137436.app236640.extra.NOW_PLAYING_TEXT");
                // Example: an empty text shows no_track. A real text received while the service is
                // stopped shows as empty, unless the title currently reads no_track, in which case
                // it is shown.
                if (text == null || text.length() == 0) {
                    text = Radio117751.this.getString(R.string.no_track);
                } else if (Radio117751.this.audioService != null && Radio117751.this.audioService.getState() == AudioService.State.Stopped && Radio117751.this.statusText != null && !Radio117751.this.statusText.equals(Radio117751.this.getString(R.string.no_track))) {
                    text = "";
                }
                Radio117751.this.setTrackTitle(text);
            } else if (!"com.mivorio.dev137436.app236640.broadcast.TRACK_CHANGED".equals(action) && "com.mivorio.dev137436.app236640.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev137436.app236640.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Radio117751.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Blinks the elapsed time while playback is paused.
    private RepeatingTimer blinkTimer = new RepeatingTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick flips visibility, so the time appears and disappears while paused. Every
            // stop path sets it visible again.
            if (Radio117751.this.currentTimeView != null) {
                Radio117751.this.currentTimeView.setVisibility(Radio117751.this.blinkOn ? View.VISIBLE : View.INVISIBLE);
                Radio117751.this.blinkOn = !Radio117751.this.blinkOn;
            }
        }
    });

    private void updatePlaybackUi() {
        // Refreshes only when this playlist is in the service. The title is taken from the service
        // only while no title view is cached. A position of -1 shows "0:00". While playing,
        // progressUpdater is scheduled one second later.
        if (this.audioService != null && isPlaylistPlaying()) {
            if (this.audioService.hasTrack()) {
                if (this.trackTitleView == null) {
                    setTrackTitle(this.audioService.getTrackTitle());
                }
                int position = this.audioService.getPosition();
                setTimeText(position != -1 ? TimeFormat.format(position) : "0:00");
                if (this.audioService.isPlaying() && this.currentTimeView != null) {
                    this.currentTimeView.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseVisibility(this.audioService.isPlaying());
        }
    }

    /**
     * Runs once a second while the service plays and re-posts itself, on the seek bar when present
     * and otherwise on the time view. A position of -1 shows "0:00", and the chain ends as soon as
     * isPlaying is false.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Radio117751.this.audioService != null) {
                if (Radio117751.this.seekBar != null) {
                    int position = Radio117751.this.audioService.getPosition();
                    if (position != -1) {
                        Radio117751.this.seekBar.setProgress(position);
                        Radio117751.this.setTimeText(TimeFormat.format(position));
                    } else {
                        Radio117751.this.seekBar.setProgress(position);
                        Radio117751.this.setTimeText("0:00");
                    }
                    if (Radio117751.this.audioService.isPlaying()) {
                        Radio117751.this.seekBar.postDelayed(Radio117751.this.progressUpdater, 1000L);
                    }
                } else {
                    hasTimeDisplay();
                    int position = Radio117751.this.audioService.getPosition();
                    if (position != -1) {
                        Radio117751.this.setTimeText(TimeFormat.format(position));
                    } else {
                        Radio117751.this.setTimeText("0:00");
                    }
                    if (Radio117751.this.audioService.isPlaying()) {
                        Radio117751.this.currentTimeView.postDelayed(Radio117751.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Each connection calls mergeCache with the shared audio_cache.dat name and only then
            // sets this screen's own cache file name.
            Radio117751.this.cacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
            Radio117751.this.cacheBound = true;
            Radio117751.this.cacheService.mergeCache("audio_cache.dat");
            Radio117751.this.cacheService.setCacheFilename("Radio117751_cache.dat");
            isCachingEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            Radio117751.this.cacheBound = false;
            Radio117751.this.cacheApi = null;
            isCachingEnabled();
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCachingEnabled();
        }
    }

    private void savePlaylist() {
        // The playlist reaches the manager through its static setCurrentPlaylist, since the intent
        // carries only the file name. It must be set before the service starts.
        Intent intent = new Intent("com.mivorio.dev137436.app236640.Radio117751.PlaylistManager.action.SAVE", null, this, Radio117751_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app236640.PlaylistManager.extra.FILENAME", "Radio117751_playlist.json");
        Radio117751_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /** Brings the cache state of every playlist entry in line with the files and the player. */
    final class CacheSyncTask extends AsyncTask {
        Radio117751 activity;

        CacheSyncTask(Radio117751 activity) {
            this.activity = activity;
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = this.activity.playlist;
            boolean uiChanged = false;
            if (playlist != null && this.activity.cacheService != null) {
                // Both checks are read once per run. Without storage every cached file counts as
                // missing, and without download permission queued items are not requeued.
                boolean allowCaching = NetworkChecker.isStorageAvailable();
                boolean allowDownload = NetworkChecker.isDownloadAllowed();
                if (this.activity.audioService != null) {
                    boolean playlistIsPlaying = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
                    // When this playlist is not the one playing, an empty item is used, so no
                    // entry matches the current track.
                    AudioItem currentTrack = playlistIsPlaying ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = this.activity.playlist.size();
                    // The loop ends early once the task is cancelled.
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.itemAt(i);
                        if (item != null) {
                            String fileName = item.uri;
                            boolean match = item.isSameAs(currentTrack);
                            if (this.activity.cacheService.contains(fileName)) {
                                CacheItem cacheItem = this.activity.cacheService.getItem(fileName);
                                // Items marked keepCached lose their downloaded flag when the file
                                // or storage is gone. Other DOWNLOADED items are confirmed when
                                // the file exists and reset to NONE otherwise.
                                if (cacheItem.keepCached) {
                                    if (!(allowCaching && this.activity.hasCachedFile(cacheItem.fileName))) {
                                        this.activity.cacheService.setDownloaded(fileName, false);
                                        uiChanged = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (allowCaching && this.activity.hasCachedFile(cacheItem.fileName)) {
                                        this.activity.cacheService.setDownloaded(fileName, true);
                                    } else {
                                        this.activity.cacheService.setStatus(fileName, CacheItem.Status.NONE);
                                    }
                                    uiChanged = true;
                                }
                                CacheItem.Status status = cacheItem.status;
                                // With downloads allowed, QUEUED items that are cacheable and not
                                // live streams are queued again. A PLAYING or STREAMING mark on
                                // any track other than the current one becomes STOPPED.
                                if (allowDownload && status == CacheItem.Status.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        this.activity.cacheService.queueDownload(item.uri);
                                    }
                                } else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) && (!playlistIsPlaying || !match)) {
                                    this.activity.cacheService.setStatus(fileName, CacheItem.Status.STOPPED);
                                    uiChanged = true;
                                }
                            }
                            // The current track's status follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. In any other state it is skipped
                            // and the UI flag is not set.
                            if (playlistIsPlaying && match) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.cacheService.setStatus(fileName, CacheItem.Status.STREAMING);
                                    } else {
                                        this.activity.cacheService.setStatus(fileName, CacheItem.Status.PLAYING);
                                    }
                                } else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    this.activity.cacheService.setStatus(fileName, CacheItem.Status.PAUSED);
                                }
                                uiChanged = true;
                            }
                        }
                    }
                } else {
                    // Without an audio service only the downloaded flags are reconciled, using the
                    // same keepCached and DOWNLOADED rules as above.
                    int trackCount = this.activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.itemAt(i);
                        if (item != null) {
                            String fileName = item.uri;
                            if (this.activity.cacheService.contains(fileName)) {
                                CacheItem cacheItem = this.activity.cacheService.getItem(fileName);
                                if (cacheItem.keepCached) {
                                    if (allowCaching && this.activity.hasCachedFile(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.cacheService.setDownloaded(fileName, false);
                                } else {
                                    if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    if (allowCaching && this.activity.hasCachedFile(cacheItem.fileName)) {
                                        this.activity.cacheService.setDownloaded(fileName, true);
                                    } else {
                                        this.activity.cacheService.setStatus(fileName, CacheItem.Status.NONE);
                                    }
                                }
                                uiChanged = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService audioCacheService = this.activity.cacheService;
            }
            return Boolean.valueOf(uiChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object obj) {
            Boolean uiChanged = (Boolean)obj;
            // The list redraws only for a run that was not cancelled and that changed some status.
            if (!isCancelled() && uiChanged && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Playlist.PlaybackMode shuffleMode;
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app236640.Radio117751.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean updateAudioService = true;
                // Decided before the playlist is replaced. The service is updated only if it holds
                // no playlist or one matching the current one. Example: a service playing another
                // playlist keeps it.
                if (Radio117751.this.audioService == null || Radio117751.this.audioService.getPlaylist() != null && !Radio117751.this.audioService.getPlaylist().matches(Radio117751.this.playlist)) {
                    updateAudioService = false;
                }
                // The default repeat mode and the saved shuffle mode override whatever the loaded
                // file held.
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                shuffleMode = Radio117751.this.getPlaylistMode();
                Playlist newPlaylist = Radio117751_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Radio117751.this.playlist = newPlaylist;
                    Radio117751.this.playlist.repeatMode = repeatMode;
                    Radio117751.this.playlist.playbackMode = shuffleMode;
                    syncAudioPlaylist(Radio117751.this.playlist);
                    Radio117751.this.updateList();
                    // After a load the playlist is saved again, so the file reflects the
                    // overridden modes.
                    Radio117751.this.savePlaylist();
                    if (updateAudioService) {
                        Radio117751.this.audioService.setPlaylist(Radio117751.this.playlist);
                        Radio117751.this.audioService.playerType = 3;
                    }
                    isSeekable();
                    hasTimeDisplay();
                    Radio117751.this.updatePlaybackUi();
                    if (Radio117751.this.audioService != null && Radio117751.this.isPlaylistPlaying() && Radio117751.this.audioService.getState() == AudioService.State.Paused) {
                        if (Radio117751.this.blinkTimer != null) {
                            Radio117751.this.blinkTimer.start();
                        }
                    }
                    isCachingEnabled();
                }
            } else if ("com.mivorio.dev137436.app236640.Radio117751.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is rebuilt from resources.
                Radio117751.this.expandPlaylist();
            } else if ("com.mivorio.dev137436.app236640.Radio117751.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateAudioService = true;
                if (Radio117751.this.audioService == null || Radio117751.this.audioService.getPlaylist() != null && !Radio117751.this.audioService.getPlaylist().matches(Radio117751.this.playlist)) {
                    updateAudioService = false;
                }
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                shuffleMode = Radio117751.this.getPlaylistMode();
                // Same handling as a load, minus the save, since expandPlaylist asked the manager
                // to save after expanding. The spinner stops even when no playlist arrived.
                Playlist newPlaylist = Radio117751_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Radio117751.this.playlist = newPlaylist;
                    Radio117751.this.playlist.repeatMode = repeatMode;
                    Radio117751.this.playlist.playbackMode = shuffleMode;
                    syncAudioPlaylist(Radio117751.this.playlist);
                    Radio117751.this.updateList();
                    if (updateAudioService) {
                        Radio117751.this.audioService.setPlaylist(Radio117751.this.playlist);
                        Radio117751.this.audioService.playerType = 3;
                    }
                    isCachingEnabled();
                }
                Radio117751.this.stopRefreshSpinner();
            } else if (!"com.mivorio.dev137436.app236640.Radio117751.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.mivorio.dev137436.app236640.Radio117751.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev137436.app236640.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // Only an expansion error needs handling, to stop the spinner. Other error
                    // statuses change nothing.
                    switch (PlaylistStatus.valueOf(statusName)) {
                        case ERROR_EXPANDING:
                            Radio117751.this.stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

        // Carries the service's current track and state over to a freshly loaded playlist.
        private void syncAudioPlaylist(Playlist targetPlaylist) {
            // When sameAs reports the service's playlist as this screen's own, only the player
            // state is copied. Otherwise a matching service playlist passes its current track: its
            // own index if it still points at the service's current item, else the item's index by
            // identity, then by uri. A non-matching service playlist returns early and keeps the
            // service unchanged.
            if (Radio117751.this.audioService != null && targetPlaylist != null) {
                Playlist audioPlaylist = Radio117751.this.audioService.getPlaylist();
                if (audioPlaylist != null) {
                    Playlist.reset();
                    if (!audioPlaylist.sameAs(Radio117751.this.playlist)) {
                        if (!audioPlaylist.matches(targetPlaylist)) {
                            return;
                        }
                        int index = audioPlaylist.getCurrentIndex();
                        if (index == -1 || !AudioItem.same(audioPlaylist.itemAt(index), Radio117751.this.audioService.getCurrentItem())) {
                            AudioItem audioItem = Radio117751.this.audioService.getCurrentItem();
                            if (audioItem != null) {
                                index = targetPlaylist.indexOf(audioItem);
                                if (index == -1) {
                                    index = targetPlaylist.indexOfUri(audioItem.uri);
                                }
                            } else {
                                index = -1;
                            }
                        }
                        // A track that cannot be found leaves the target's current index as it
                        // was.
                        if (targetPlaylist.isValidIndex(index)) {
                            targetPlaylist.setCurrentIndex(index);
                        }
                    }
                    targetPlaylist.playerState = Radio117751.this.audioService.getState();
                }
                Radio117751.this.audioService.setPlaylist(targetPlaylist);
                Radio117751.this.audioService.playerType = 3;
            }
        }
    }

    private void startRefreshSpinner() {
        // Without a refresh item the request is remembered in startProgressWhenReady, so
        // onCreateOptionsMenu can start the spinner once the item exists.
        boolean delayed = true;
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            delayed = false;
        }
        this.startProgressWhenReady = delayed;
    }

    private void stopRefreshSpinner() {
        // The pending request is also cleared, so a menu rebuilt later does not restart the
        // spinner.
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.startProgressWhenReady = false;
    }
}
