/*
 * Runs a radio playlist screen that shows the station's tracks in a RecyclerView and controls
 * playback through a bound AudioService. onCreate either builds the playlist from resource arrays
 * or asks the playlist manager service to load or expand it. onStart binds the player and
 * registers three local broadcast receivers, and onStop saves, unbinds and unregisters them. The
 * receivers push playback, now-playing and playlist changes into shared fields (playlist,
 * audioService and the cached views), which the click, menu and context-menu handlers then read.
 * Track details come from background tasks whose callbacks fill the track-info fields that a
 * managed dialog displays.
 */
package com.elnovan.tokyo;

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

public class Radio177879 extends AndromoActivity implements
        View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    // Context menu groups

    private static final int GROUP_ID_SET_RINGTONE = 1;
    /**
     * Group ids tell onContextItemSelected which action a context entry stands for, while the
     * entry's item id carries the playlist row position. They must stay distinct, because they are
     * case labels of one switch. GROUP_ID_PLAY and GROUP_ID_PLAY_LABEL share one branch.
     */
    private static final int GROUP_ID_SET_NOTIFICATION_SOUND = 2;
    private static final int GROUP_ID_SET_ALARM_SOUND = 3;
    private static final int GROUP_ID_SHARE = 4;
    private static final int GROUP_ID_TRACK_INFO = 6;
    private static final int GROUP_ID_PLAY_OFFLINE = 11;
    private static final int GROUP_ID_SAVE_OFFLINE = 12;
    private static final int GROUP_ID_CANCEL_OFFLINE = 13;
    private static final int GROUP_ID_PLAY = 14;
    private static final int GROUP_ID_PLAY_LABEL = 15;
    private static final int GROUP_ID_PAUSE = 16;
    private static final int GROUP_ID_STOP = 17;
    private static final int GROUP_ID_RESET = 18;
    private static final int GROUP_ID_REMOVE_OFFLINE = 19;

    // Dialogs

    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Ids for the managed showDialog, onCreateDialog and onPrepareDialog flow.
     * DIALOG_GETTING_TRACK_INFO is a spinner shown while a task fetches details, and the task's
     * result opens DIALOG_TRACK_INFO.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    // Requests

    private static final int REQUEST_SET_RINGTONE = 1;
    /**
     * The three sound request codes double as runtime-permission request codes, so
     * onRequestPermissionsResult can tell which sound type to apply. REQUEST_WRITE_SETTINGS is the
     * activity-result code for the system write-settings page.
     */
    private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_SET_ALARM_SOUND = 3;
    private static final int REQUEST_WRITE_SETTINGS = 50;

    // State

    private static boolean firstLaunch = true;

    /**
     * Static, so every instance of this activity shares one helper. Here it only answers
     * isParentReachable.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    /**
     * Station resource id used in share text when nothing better is known. -1 means unset, and
     * onCreate then fills it from AppUtils.getStationId.
     */
    int sourceResId = -1;

    /**
     * The list shown on screen. onServiceConnected can swap it for the service's own instance when
     * the two match, and PlaylistManagerReceiver replaces it with the manager's result. Other code
     * must therefore reread this field rather than keep an older reference.
     */
    private Playlist playlist;

    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;

    /**
     * Reloaded from PodcastPreferences on every onStart.
     */
    private PlayerType streamingMode = PlayerType.STREAM;

    // Current request

    private int requestCode = -1;

    /**
     * requestCode holds the pending sound request, one of the REQUEST_SET_* values, and
     * requestType holds the playlist position it applies to. Both are -1 when nothing is pending.
     * They are reset after the request is applied, denied or cancelled, so a late callback finds
     * nothing to act on.
     */
    private int requestType = -1;

    // Audio player and currently-displayed track

    private int autoPlayTrack = -1;

    // Receivers

    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Each receiver field is non-null only while it is registered. onStart creates and registers a
     * receiver when its field is null, and onStop unregisters it and nulls the field, so
     * registrations never double up.
     */
    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    // Cache

    private CacheLoader cacheObserver;

    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    // Track info

    private View trackInfoView;

    /**
     * Vertical scroll of the track-info dialog. onSaveInstanceState stores it and onPrepareDialog
     * replays it, so a recreated dialog keeps its place. It is reset to 0 whenever fresh info is
     * shown.
     */
    int trackInfoScrollY;

    /**
     * The trackInfo* strings are the dialog's contents. showTrackInfo or the file-tag callback
     * fills them, and they survive recreation through the saved-state bundle. A null or empty
     * value hides that section in onPrepareDialog.
     */
    String trackInfoTitle;

    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    String trackInfoShoutcast;

    String trackInfoDescription;

    /**
     * Item whose details are being fetched. When it is non-null, preparing the progress dialog
     * starts a task for it. It is saved as a parcelable so the fetch starts again after
     * recreation, and it is cleared when results arrive or the fetch is cancelled.
     */
    AudioItem pendingTrackItem;

    /**
     * The running fetch task, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    TrackInfoTask currentTrackTask;

    /**
     * Volatile, so a write from any thread is seen by the others. isTrackInfoChanged compares a
     * stream URI against this value to decide whether to query the stream again.
     */
    volatile String lastBadHtml;

    /**
     * True when the resource track list can be expanded by the playlist manager. It decides
     * whether onStop saves the list and whether onRestart syncs again with the manager.
     */
    private boolean playlistExpandable;

    /**
     * Set in onCreate only for a fresh launch that did not come from a notification.
     * onServiceConnected and setupAdapter both check it, so whichever of the two runs once both
     * the playlist and the service exist consumes it. That call plays autoPlayTrack if it is 0 or
     * more, otherwise track 0, and then clears it.
     */
    private boolean autoPlayPending;

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in the next onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * Null unless the menu was built with needRefresh set. showRefreshAction and hideRefreshAction
     * act on it only when it exists.
     */
    private MenuItem refreshMenuItem;

    /**
     * Remembers a request to expand the refresh action that arrived before the menu existed.
     * onCreateOptionsMenu replays it, and it survives recreation through saved state.
     */
    private boolean refreshActionPending;

    /**
     * Whether the options menu keeps its refresh item. It is set whenever the playlist is
     * expandable.
     */
    private boolean needRefresh;

    /**
     * True while the track-info dialog is meant to be visible. Its OK button and its cancel path
     * clear it, and it is saved across recreation. onCreate uses it to pass a max age of 0 instead
     * of one day when it reloads the playlist.
     */
    boolean showingTrackInfo;

    // Initialization

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names handed to the base activity, read from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio177879_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Answered by the static helper shared across instances.
        return activityHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    // Broadcast manager

    private LocalBroadcastManager broadcastManager;

    private static String getAnalyticsEventName() {
        // Evaluates to "radio_event".
        return "Radio".toLowerCase()+"_event";
    }

    /**
     * Builds share text in the form "title (artist, album, year) uri", leaving out missing parts,
     * and wraps it in the listening_to format. For example, title "A", artist "B", no album, year
     * "1999" and uri "u" give "A (B, 1999) u". With no title the URI alone is used. With neither,
     * or with a null item, the format gets an empty argument. The formatted string is still
     * returned in those cases.
     */
    private String getNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item!=null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = artist!=null && artist.length()>0;
                boolean haveAlbum = album!=null && album.length()>0;
                boolean haveYear = year!=null && year.length()>0;
                // Parentheses are added only when artist, album or year is non-empty. The parts
                // present are comma-joined in that fixed order, so album only ("A (X)") and album
                // plus year ("A (X, 2001)") both come out without a leading comma.
                if (haveArtist || haveAlbum || haveYear) {
                    title += " (";
                    if (haveArtist) {
                        title += artist;
                        if (haveAlbum) {
                            title += ", " + album;
                        }
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveAlbum) {
                        title += album;
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (item.hasUri()) {
                    if (title.length() > 0) {
                        title += " " + item.uri;
                    } else {
                        title += item.uri;
                    }
                }
                nowPlayingText = title;
            } else if (item.uri != null && item.uri.length() > 0) {
                nowPlayingText = item.uri;
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * One listener serves both buttons and tells them apart by the button id it is passed.
     * cancelListener covers dismissal by cancel, for example the back key, so callers can clear
     * their pending request on every exit path.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener okListener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(R.string.ok_button, okListener)
                .setNegativeButton(R.string.cancel_button, okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private static boolean isExternalStorageMounted() {
        // Only the read-write MEDIA_MOUNTED state counts. Read-only, removed or unmounted storage
        // all give false.
        String externalStorageState = Environment.getExternalStorageState();
        return (Environment.MEDIA_MOUNTED.equals(externalStorageState));
    }

    private boolean canWriteSettings() {
        // WRITE_SETTINGS became a special permission at API 23 and is checked with
        // Settings.System.canWrite. Earlier versions have no such check here, so they return true.
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private void showRefreshAction() {
        // Expanding the refresh item's action view marks a load or expansion in progress.
        // hideRefreshAction collapses it once PlaylistManagerReceiver sees the expansion finish or
        // fail. With no menu yet, the request waits in refreshActionPending.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshActionPending = false;
        } else {
            refreshActionPending = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshActionPending = false;
    }

    /**
     * Refreshes the title, elapsed time and play/pause buttons from the service, but only when the
     * service is bound and holds this screen's playlist. A position of -1 means none is known and
     * is shown as 0:00. While playing, it posts progressUpdater one second ahead on the time view,
     * and that runnable reposts itself for as long as playback lasts.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            boolean isTrackLoaded = audioService.hasTrack();
            if (isTrackLoaded) {
                // The title is pulled from the service only while the cached view is null, which
                // happens after playTrack or onStop clears it. Later titles arrive through
                // NOW_PLAYING_TEXT_CHANGED.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int msec = audioService.getPosition();
                if (msec != -1) {
                    setCurrentTimeText(TimeFormatter.format(msec));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * statusText is updated even when no title view exists. onSaveInstanceState saves it, and the
     * Stopped and NOW_PLAYING_TEXT_CHANGED handlers compare it against no_track.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Finds the view lazily and caches it. In a layout without time_current the call does nothing.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Play and pause are never visible together. Pause shows only when the caller reports playing
     * and the service holds this playlist, so playback started from another screen leaves play
     * visible here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isPlayingThisList = (isPlaying && isPlayingThisPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingThisList) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingThisList) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Each tick flips the elapsed-time view between visible and invisible, making the time flash
     * while paused. A tick may leave the view hidden, so every caller that stops the timer sets
     * the view back to VISIBLE.
     */
    private final BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        public void run() {
            if (currentTimeView!=null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Created during construction on the main thread, so posted runnables run on the UI thread,
     * where dialogs may be shown.
     */
    private final Handler mainHandler = new Handler();

    /**
     * True for a non-null value that differs from lastBadHtml. A null value always gives false.
     */
    private boolean isTrackInfoChanged(String badHtml) {
        return badHtml!=null && !badHtml.equals(lastBadHtml);
    }

    /**
     * Clears the fetch state at once, then on the main thread closes the progress dialog, fills
     * the trackInfo* fields and opens the info dialog. Artist, album and year are blanked. A null
     * stats object, or the shared empty instance, gives only the item's title and no stream
     * section. Otherwise the stream's current song title is appended after a blank line, and a
     * stream section is built from the listener counts and bitrate.
     */
    void showTrackInfo(final AudioItem item, final StreamStats stats) {
        currentTrackTask = null;
        pendingTrackItem = null;
        if (mainHandler!=null) {
            mainHandler.post(new Runnable() {
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String nl = System.getProperty("line.separator");
                    if (stats!=null && stats!=StreamStats.empty()) {
                        if (stats.getSongTitle().length()>0) {
                            trackInfoTitle = item.title + nl + nl + stats.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A nonzero online flag shows as online. The lines give current and
                        // unique listeners, peak, maximum and bitrate, one per line.
                        trackInfoShoutcast =
                                getString((stats.online!=0) ? R.string.metadata_status_online : R.string.metadata_status_offline)+nl
                                        +getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners)+nl
                                        +getString(R.string.metadata_peak_listeners, stats.peakListeners)+nl
                                        +getString(R.string.metadata_max_listeners, stats.maxListeners)+nl
                                        +getString(R.string.metadata_bitrate, stats.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isTrackInfoChanged(item.uri);
                }
            });
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing the max age
     * through unchanged. PlaylistManagerReceiver listens for PLAYLIST_LOADED and
     * PLAYLIST_NOT_LOADED to learn the outcome.
     */
    private void schedulePlaylistLoad(long maxAgeMilliseconds) {
        Intent playlistIntent = new Intent("com.elnovan.tokyo.Radio177879.PlaylistManager.action.LOAD",
                null, this, Radio177879_PlaylistManager.class);
        playlistIntent.putExtra("com.elnovan.tokyo.PlaylistManager.extra.FILENAME", "Radio177879_playlist.json");
        playlistIntent.putExtra("com.elnovan.tokyo.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(playlistIntent);
    }

    /**
     * Marks the track current, hands the whole playlist to the service and starts it with a play
     * action that carries the index. The item lookup goes through the adapter, so nothing plays
     * before setupAdapter has run or when the adapter has no item at that index. Without a service
     * the local index still moves. If the service object exists but is not bound, the play intent
     * is also used to bind, and onServiceConnected then refreshes the UI.
     */
    private void playTrack(int trackIndex) {
        if (playlist!=null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter!=null) ? adapter.getItem(trackIndex) : null;
        if (item!=null) {
            if (audioService!=null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.elnovan.tokyo.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                // Clearing the cached title view makes updatePlaybackUi read the new track's title
                // from the service.
                trackTitleView = null;
                if (!playerBound) {
                    playerBinding = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Polls the service position once a second while playing and writes it to the seek bar, if one
     * is cached, and to the time text. It stops reposting as soon as the service reports it is no
     * longer playing. A position of -1 shows as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int msec = audioService.getPosition();
                    if (msec != -1) {
                        seekBar.setProgress(msec);
                        setCurrentTimeText(TimeFormatter.format(msec));
                    } else {
                        seekBar.setProgress(msec);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int msec = audioService.getPosition();
                    if (msec != -1) {
                        setCurrentTimeText(TimeFormatter.format(msec));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Without a seek bar the time view carries the repost, the same view
                        // updatePlaybackUi posts on.
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    // Service connections, binders, and state

    private SeekBar seekBar;

    private TextView currentTimeView;
    private TextView trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * playerBinding is set when bindService is called and playerBound once the connection arrives.
     * onStart and playTrack check both so that no second bind is issued while one is pending.
     * onStop unbinds if either flag is set and clears both.
     */
    private boolean playerBound = false;
    private boolean playerBinding = false;
    private boolean cacheServiceBound;

    /**
     * Set when the connection arrives and cleared only in onDestroy, not on disconnect, so it can
     * outlive the connection. Every caller tests it for null instead of testing playerBound.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The reference obtained from the binder may be null, so every later step checks
            // audioService before using it.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            playerBound = true;

            // Update state from service

            updatePlaybackUi();
            // A paused service already holding this playlist restarts the time flashing, matching
            // what a Paused broadcast would do.
            if (audioService!=null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer!=null) {
                    blinkTimer.start();
                }
            }

            // Keep the service playlist and the displayed playlist in sync.

            if (playlist!=null && audioService!=null) {
                // If the service already holds a non-empty playlist that matches this one, the
                // service's instance replaces the local one, so the current index and playback
                // state are shared and the adapter is pointed at it. A non-matching service list
                // is left alone. An empty or missing service list is replaced with the local one.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist!=null && servicePlaylist.size()!=0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter!=null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // Start playing the selected track (if any) or start playing the first track (if any).

                boolean playlistMatches = playlist.matches(audioService.getPlaylist());
                // Auto-play takes over only a stopped player, or a paused one holding a different
                // playlist, so playback of this list that the user paused is left alone. In either
                // case the pending auto-play is consumed here and will not fire again.
                boolean mayAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlistMatches);
                if (autoPlayTrack>=0) {
                    if (mayAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (mayAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps its last value.
            playerBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // Once connected, the cache service is pointed at audio_cache.dat before
            // mergeAndDelete is given this screen's own cache file name, so the merge happens with
            // that file already current.
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheServiceBound = true;

            // Load cache state

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio177879_cache.dat");
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // audioCacheService keeps its last value here. The context-menu actions fall back to
            // starting the cache service by intent only while that field is null.
            cacheServiceBound = false;
            cacheObserver = null;
        }
    };

    // Menu and toolbar icons

    private boolean shareActionVisible = true;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // When sharing is enabled, the share item is pinned to the toolbar with its icon.
        // Otherwise it is removed from the menu.
        if (shareActionVisible) {
            MenuItem itemShare = menu.findItem(R.id.share);
            if (itemShare!=null) {
                itemShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (itemShare!=null) {
                    itemShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    itemShare.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item survives only when needRefresh is set. Its reference is kept so
        // showRefreshAction can expand it, and a request that came before the menu existed is
        // replayed now.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshActionPending) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;
        Playlist.RepeatMode repeatMode;
        Intent intent;
        int itemId = item.getItemId();

        switch (itemId) {
            case R.id.share:
                // When the service has a track, the text is "listening to" the service's title
                // (skipped if it equals no_track), followed by the item URI. Otherwise the
                // playlist's current item is described by getNowPlayingText. An empty result falls
                // back to the app name for sourceResId.
                String s = "";
                String nowPlaying;
                if (audioService!=null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle!=null && trackTitle.length()>0 && !trackTitle.equals(getString(R.string.no_track))) {
                        s = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem!=null && audioItem.hasUri()) {
                        if (s.length()>0) {
                            s = s + " ";
                        }
                        s = s + audioItem.uri;
                    }
                } else {
                    if (playlist!=null && playlist.getCurrentIndex()!=-1) {
                        s = getNowPlayingText(playlist.getCurrentItem());
                    }
                }
                nowPlaying = (s.length()==0) ? getString(R.string.listening_to, AppUtils.getAppName(this, sourceResId)) : s;
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                processed = true;
                break;
            case R.id.refresh:
                // Scroll position and current track are saved first, because the expanded playlist
                // goes through setupAdapter, which scrolls back to the saved row.
                saveListState();
                expandPlaylist();
                String eventName = getAnalyticsEventName();
                String activityName = getActivityTitleForAnalytics();
                processed = true;
                break;
            case R.id.shuffle_mode_off:
                // Shuffle choices apply even without a playlist, because the mode is also stored
                // in preferences. Repeat choices below need a playlist, and without one they stay
                // unprocessed and reach the base class.
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                processed = true;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                processed = true;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    processed = true;
                }
                break;
            case R.id.goto_current_track:
                // Shows only a no-current-track toast, whatever the playback state.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;
            case R.id.stop:
                if (audioService!=null) {
                    // Stop goes through a service intent built from the service's own stop action,
                    // as the stop button does.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                processed = true;
                break;
            default:
                break;
        }
        // Unhandled ids, and repeat items chosen without a playlist, are passed to the base class.
        return processed || super.onOptionsItemSelected(item);
    }

    // Context menu

    private boolean ringtoneAllowed = false;
    /**
     * These flags gate both adding the context entries and acting on them. With the initial values
     * only the track-info and share entries appear.
     */
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;

    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored, so only real rows start playback.
        if (position < 0) {
            return;
        }
        playTrack(position);
        String eventName = getAnalyticsEventName();
        String activityName = getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry carries the row position as its item id and the action as its group id, and
        // onContextItemSelected decodes both. A null item gets a generic header and no track-info
        // entry. The ringtone entry also requires telephony.
        if (playlist!=null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(GROUP_ID_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(GROUP_ID_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(GROUP_ID_SET_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(GROUP_ID_SET_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(GROUP_ID_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony present. Only an explicit PHONE_TYPE_NONE
        // reports none.
        return tm==null || tm.getPhoneType()!=TelephonyManager.PHONE_TYPE_NONE;
    }

    private void requestRingtoneAccess(int whichMode, int position) {

        // The request is recorded first so the dialog callbacks, onRequestPermissionsResult and
        // onActivityResult can find it. With storage permission already granted, the sound is
        // applied at once and the request cleared. Without it, either a rationale dialog is shown
        // whose OK asks the system, or the system is asked directly with whichMode as the request
        // code.
        requestCode = whichMode;
        requestType = position;

        String rationaleDialogText = getString(R.string.file_save_permission_request);
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;

        if (ContextCompat.checkSelfPermission(this,
                permission) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    permission)) {
                showPermissionDialog(rationaleDialogText,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,  int id) {
                                // Because this listener also serves the Cancel button, the button
                                // id is what separates OK from Cancel. Anything other than OK
                                // drops the pending request.
                                switch (id) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Radio177879.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                requestCode
                                        );
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        requestCode = -1;
                                        requestType = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface di) {
                                requestCode = -1;
                                requestType = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{permission},
                        whichMode
                );
            }
        } else {
            // A whichMode outside the three REQUEST_SET_* codes applies nothing but still clears
            // the request.
            switch (whichMode) {
                case REQUEST_SET_RINGTONE:
                    setRingtoneForItem(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_SET_NOTIFICATION_SOUND:
                    setRingtoneForItem(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_SET_ALARM_SOUND:
                    setRingtoneForItem(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            requestCode = -1;
            requestType = -1;
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for the error toasts. Any other value throws
     * IllegalArgumentException, so callers must pass only TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int typeResName;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeResName = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeResName = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeResName = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: "+ringtoneType);
        }
        return getString(typeResName);
    }

    private void setRingtoneForItem(int position, int ringtoneType) {
        // Checks mounted storage, then the playlist, the position and the track type, with a
        // separate toast for each failure, before passing the item, the playlist folder and the
        // type to SetRingtoneService. Live streams are always refused. A ringtone additionally
        // needs telephony, but notification and alarm sounds do not.
        if (isExternalStorageMounted()) {
            if (playlist!=null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }
                if (audioItem!=null) {
                    if (audioItem.type.isLiveStream()) {
                        // Selected track is a live stream. Display error toast and return.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        // Ringtones need a device with telephony.
                        boolean hasTelephony = hasTelephony();
                        if (!hasTelephony && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            // All OK. Start SetRingtoneService.
                            Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                            ringtoneIntent.putExtra("com.elnovan.tokyo.SetRingtoneService.AUDIO_ITEM", audioItem);
                            ringtoneIntent.putExtra("com.elnovan.tokyo.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            ringtoneIntent.putExtra("com.elnovan.tokyo.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(ringtoneIntent);
                        }
                    }
                } else {
                    // Could not get selected track. Display error toast and return.
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                // No playlist. Display error toast and return.
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // No external storage. Display error toast and return.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        Intent intent;

        // The item id is the row position set in onCreateItemContextMenu. An id of -1 goes
        // straight to the base class before any group is examined.
        int position = item.getItemId();

        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        switch (groupId) {
            case GROUP_ID_SET_RINGTONE:
                // Write-settings access is checked first, and the storage permission step runs
                // only once it is granted. When access is missing, requestWriteSettingsAccess
                // stores the request and onActivityResult resumes it on return.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestRingtoneAccess(REQUEST_SET_RINGTONE, position);
                    } else {
                        requestWriteSettingsAccess(REQUEST_SET_RINGTONE, position);
                    }
                }
                break;
            case GROUP_ID_SET_NOTIFICATION_SOUND:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestRingtoneAccess(REQUEST_SET_NOTIFICATION_SOUND, position);
                    } else {
                        requestWriteSettingsAccess(REQUEST_SET_NOTIFICATION_SOUND, position);
                    }
                }
                break;
            case GROUP_ID_SET_ALARM_SOUND:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestRingtoneAccess(REQUEST_SET_ALARM_SOUND, position);
                    } else {
                        requestWriteSettingsAccess(REQUEST_SET_ALARM_SOUND, position);
                    }
                }
                break;
            case GROUP_ID_SHARE:
                // Shares the chosen row rather than the playing track, using the same text and
                // app-name fallback as the toolbar share. Without a playlist or item, a toast
                // explains why nothing was shared.
                if (shareAllowed) {
                    intent = null;
                    if (playlist!=null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String s = getNowPlayingText(audioItem);
                            String nowPlaying = (s.length()==0) ? getString(R.string.listening_to, AppUtils.getAppName(this, sourceResId)) : s;
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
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
            case GROUP_ID_TRACK_INFO:
                // This only records the item and opens the spinner. onPrepareDialog starts the
                // fetch for pendingTrackItem, which keeps it alive across recreation.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        pendingTrackItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case GROUP_ID_PLAY:
            case GROUP_ID_PLAY_LABEL:
                playTrack(position);
                break;
            case GROUP_ID_PLAY_OFFLINE:
                // Starts a download and gives it a PendingIntent that will start AudioService on
                // this row. The play intent also carries the playlist id, the manager prefix and a
                // PendingIntent that reloads the saved JSON playlist. Each PendingIntent gets a
                // fresh IdGenerator request code, so earlier PendingIntents with equal intents are
                // not reused.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem == null) {
                        break;
                    }
                    // Items that cannot be downloaded, and live streams, are skipped silently.
                    if (!audioItem.isDownloadable() || audioItem.type.isLiveStream()) {
                        break;
                    }
                    PendingIntent pendingPlayIntent = null;
                    int requestId = IdGenerator.next();
                    Playlist currentPlaylist = playlist;
                    String trackTitle = audioItem.title;
                    Intent playIntent = new Intent("com.elnovan.tokyo.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra("com.elnovan.tokyo.extra.TRACK_INDEX", position);
                    playIntent.putExtra("com.elnovan.tokyo.extra.PLAYER_TYPE", 3);
                    if (currentPlaylist != null) {
                        playIntent.putExtra("com.elnovan.tokyo.extra.PLAYLIST_ID", currentPlaylist.id);
                    }
                    playIntent.putExtra("com.elnovan.tokyo.extra.PLAYLIST_MANAGER_PREFIX", Radio177879_PlaylistManager.getPrefix());
                    if (trackTitle != null && !trackTitle.isEmpty()) {
                        playIntent.putExtra("com.elnovan.tokyo.extra.TITLE", trackTitle);
                    }
                    Intent loadIntent = Radio177879_PlaylistManager.createLoadIntent(this, "Radio177879_playlist.json");
                    int loadIntentRequestId = IdGenerator.next();
                    PendingIntent loadPendingIntent = PendingIntent.getService(this, loadIntentRequestId, loadIntent, 0);
                    playIntent.putExtra("com.elnovan.tokyo.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                    pendingPlayIntent = PendingIntent.getService(this, requestId, playIntent, 0);
                    if (pendingPlayIntent != null) {
                        // With the cache service bound it is called directly. Otherwise the same
                        // download is requested by an intent with AUTOPLAY set, and startService
                        // creates the service if it is not running.
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false, true, pendingPlayIntent);
                        } else {
                            intent = new Intent("com.elnovan.tokyo.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.elnovan.tokyo.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.elnovan.tokyo.extra.AUTOPLAY", true);
                            intent.putExtra("com.elnovan.tokyo.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                            startService(intent);
                        }
                        String eventName = getAnalyticsEventName();
                        String activityName = getActivityTitleForAnalytics();
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case GROUP_ID_SAVE_OFFLINE:
                // Uses the same guards as play-offline but downloads without auto-play, through a
                // direct call or a DOWNLOAD intent.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem == null) {
                        break;
                    }
                    if (!audioItem.isDownloadable() || audioItem.type.isLiveStream()) {
                        break;
                    }
                    if (audioCacheService == null) {
                        intent = new Intent("com.elnovan.tokyo.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.elnovan.tokyo.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.elnovan.tokyo.extra.AUTOPLAY", false);
                        startService(intent);
                    } else {
                        audioCacheService.downloadFile(audioItem.uri);
                    }
                }
                break;
            case GROUP_ID_REMOVE_OFFLINE:
                // No downloadability check here, so any row's cached copy can be deleted, directly
                // or through a DELETE intent.
                if (playlist != null) {
                    AudioItem audioItem;
                    audioItem = playlist.getItem(position);
                    if (audioItem == null) {
                        break;
                    }
                    if (audioCacheService == null) {
                        intent = new Intent("com.elnovan.tokyo.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.elnovan.tokyo.extra.FROM_URI", audioItem.uri);
                        startService(intent);
                    } else {
                        audioCacheService.deleteCachedFile(audioItem.uri);
                    }
                }
                break;
            case GROUP_ID_CANCEL_OFFLINE:
                // Needs the bound cache service, because no intent route is used for cancelling.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem;
                    audioItem = playlist.getItem(position);
                    if (audioItem == null) {
                        break;
                    }
                    audioCacheService.cancelDownload(audioItem.uri);
                }
                break;
            case GROUP_ID_PAUSE:
                // Pause and stop act only when the row is the current track of the playlist the
                // service is playing. For any other row the entry does nothing and is still
                // reported as handled.
                if (audioService != null && playlist != null) {
                    boolean isPlayingThisList = playlist.matches(audioService.getPlaylist());
                    boolean itemIsCurrent = isPlayingThisList && playlist.isCurrentIndex(position);
                    if (isPlayingThisList && itemIsCurrent) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                }
                break;
            case GROUP_ID_STOP:
                if (audioService != null && playlist != null) {
                    boolean isPlayingThisList = playlist.matches(audioService.getPlaylist());
                    boolean itemIsCurrent = isPlayingThisList && playlist.isCurrentIndex(position);
                    if (isPlayingThisList && itemIsCurrent) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                }
                break;
            case GROUP_ID_RESET:
                // For the current row of the playing list, the player is reset and the row's
                // cached progress is set to 0. For any other row only the cached progress is
                // zeroed, and only while the cache service is bound. The list is redrawn whenever
                // something was reset, so elapsed times update.
                if (audioService != null && playlist != null) {
                    boolean needElapsedReset = false;
                    boolean isPlayingThisList = playlist.matches(audioService.getPlaylist());
                    boolean itemIsCurrent = isPlayingThisList && playlist.isCurrentIndex(position);
                    if (isPlayingThisList && itemIsCurrent) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.reset();
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(position), 0);
                        }
                        needElapsedReset = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(position), 0);
                            needElapsedReset = true;
                        }
                    }
                    if (needElapsedReset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.elnovan.tokyo.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.elnovan.tokyo.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service holds this screen's playlist, so
            // playback started elsewhere never touches these controls.
            if (!isPlayingThisPlaylist()) return;
            if ("com.elnovan.tokyo.broadcast.STATE_CHANGED".equals(action)) {
                String newStateString = intent.getStringExtra("com.elnovan.tokyo.extra.STATE");
                int playerType = intent.getIntExtra("com.elnovan.tokyo.extra.PLAYER_TYPE", 0);
                // valueOf throws for a null or unknown name, so the STATE extra must be the exact
                // name of a PlaybackState constant.
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(newStateString);
                switch (newState) {
                    // Preparing counts as playing for the buttons. It stops the flashing and
                    // restarts the clock at 0:00 with the title taken from the service.
                    case Preparing:
                        // Update status

                        if (audioService!=null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        // Update buttons and stop blinking

                        updatePlayPauseButtons(true);
                        if (blinkTimer!=null && currentTimeView!=null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // Reset seekbar

                        if (seekBar!=null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        break;
                    case Stopped:
                        // The seek bar is found again here because onStop clears it. The title is
                        // blanked unless it already reads no_track.
                        if (seekBar==null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar!=null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer!=null && currentTimeView!=null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText!=null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // updatePlaybackUi also starts the once-a-second progress polling.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkTimer!=null && currentTimeView!=null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        // The time starts flashing to mark the paused state until the next
                        // Preparing, Stopped or Playing.
                        updatePlayPauseButtons(false);
                        if (blinkTimer!=null) {
                            blinkTimer.start();
                        }
                        break;
                }
                // Every state change redraws the list, so rows follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.elnovan.tokyo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text shows no_track. If the player is stopped and the title is not already
                // no_track, the text is replaced by an empty string.
                String nowPlayingText = intent.getStringExtra("com.elnovan.tokyo.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText==null || nowPlayingText.length()==0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService!=null &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        statusText!=null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.elnovan.tokyo.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A position missing from the extra defaults to 0 ms, so the time shows 0:00.
                    int msec = intent.getIntExtra("com.elnovan.tokyo.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(msec);
                    setCurrentTimeText(TimeFormatter.format(msec));
                } else {
                    int msec = intent.getIntExtra("com.elnovan.tokyo.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(msec));
                }
            } else if ("com.elnovan.tokyo.broadcast.TRACK_CHANGED".equals(action)) {
                // Do nothing
            } else if ("com.elnovan.tokyo.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.elnovan.tokyo.extra.ERROR_MESSAGE");
                // A null message leaves the current title in place.
                if (errorMessage!=null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Walks the playlist off the main thread, reconciling each cached item's pin and state with
     * the files on storage and with what the player is doing, and returns whether anything
     * changed. The activity field must be set before execute, since every step reads through it.
     * Cancellation is checked between items, so a cancelled run stops at the next one.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio177879 activity;
        @Override
        protected final void onCancelled() {
        }
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (activity.playlist!=null && activity.audioCacheService!=null) {

                // Both checks are read once per run, so a whole pass uses the same
                // answers.
                final boolean canCache = isExternalStorageMounted();
                final boolean canQueue = NetworkState.isAvailable();

                if (activity.audioService!=null) {
                    final boolean isCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    final AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int itemCount = activity.playlist.size();
                    for (int i=0; i<itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item!=null) {
                            String itemUri = item.uri;
                            boolean thisIsCurrentItem = item.isSameAs(currentItem);
                            // Only items the cache service reports as ready are reconciled. A
                            // pinned item loses its pin when storage is unmounted, its file name
                            // is empty or the file does not exist.
                            if (activity.audioCacheService.isReady(itemUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUri);
                                if (cacheItem.pinned) {
                                    boolean canCacheItem = false;
                                    boolean cacheFileFound = false;
                                    if (canCache && activity.audioCacheService!=null && cacheItem.fileName!=null && cacheItem.fileName.length()>0) {
                                        String downloadedFilePath = activity.audioCacheService.getFilePath(cacheItem.fileName);
                                        File downloadedFile = new File(downloadedFilePath);
                                        cacheFileFound = downloadedFile.exists();
                                        if (cacheFileFound) {
                                            canCacheItem = true;
                                        }
                                    }
                                    if (!canCacheItem) {
                                        activity.audioCacheService.setItemPinned(itemUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean canCacheItem = false;
                                    boolean cacheFileFound = false;
                                    if (canCache && activity.audioCacheService!=null && cacheItem.fileName!=null && cacheItem.fileName.length()>0) {
                                        String downloadedFilePath = activity.audioCacheService.getFilePath(cacheItem.fileName);
                                        File downloadedFile = new File(downloadedFilePath);
                                        cacheFileFound = downloadedFile.exists();
                                        if (cacheFileFound) {
                                            canCacheItem = true;
                                        }
                                    }
                                    if (canCacheItem) {
                                        activity.audioCacheService.setItemPinned(itemUri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState currentState = cacheItem.state;
                                // Queued items are sent for download only while the network is
                                // available, and never live streams or non-downloadable items.
                                // Items marked PLAYING or STREAMING that are not the current track
                                // of the playlist the service is playing are set to STOPPED.
                                if (canQueue && currentState == CacheItem.CacheState.QUEUED) {
                                    boolean canDownloadItem = false;
                                    if (item.isDownloadable()) {
                                        if (!item.type.isLiveStream()) {
                                            canDownloadItem = true;
                                        }
                                    }
                                    if (canDownloadItem) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if (currentState == CacheItem.CacheState.PLAYING || currentState == CacheItem.CacheState.STREAMING) {
                                    if (!isCurrentPlaylist || !thisIsCurrentItem) {
                                        activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track's cache state mirrors the player: STREAMING or
                            // PLAYING while playing, PAUSED while paused. In any other state it is
                            // left unchanged, and continue moves on to the next item.
                            if (isCurrentPlaylist && thisIsCurrentItem) {
                                CacheItem.CacheState nextState = CacheItem.CacheState.NONE;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        nextState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        nextState = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    nextState = CacheItem.CacheState.PAUSED;
                                } else {
                                    continue;
                                }
                                activity.audioCacheService.setItemStatus(itemUri, nextState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a player only the pin and downloaded-file checks run. No queued,
                    // playing or streaming states are touched.
                    final int itemCount = activity.playlist.size();
                    for (int i=0; i<itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item!=null) {
                            String itemUri = item.uri;
                            if (activity.audioCacheService.isReady(itemUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUri);
                                if (cacheItem.pinned) {
                                    boolean canCacheItem = false;
                                    boolean cacheFileFound = false;
                                    if (canCache && activity.audioCacheService!=null && cacheItem.fileName!=null && cacheItem.fileName.length()>0) {
                                        String downloadedFilePath = activity.audioCacheService.getFilePath(cacheItem.fileName);
                                        File downloadedFile = new File(downloadedFilePath);
                                        cacheFileFound = downloadedFile.exists();
                                        if (cacheFileFound) {
                                            canCacheItem = true;
                                        }
                                    }
                                    if (!canCacheItem) {
                                        activity.audioCacheService.setItemPinned(itemUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean canCacheItem = false;
                                    boolean cacheFileFound = false;
                                    if (canCache && activity.audioCacheService!=null && cacheItem.fileName!=null && cacheItem.fileName.length()>0) {
                                        String downloadedFilePath = activity.audioCacheService.getFilePath(cacheItem.fileName);
                                        File downloadedFile = new File(downloadedFilePath);
                                        cacheFileFound = downloadedFile.exists();
                                        if (cacheFileFound) {
                                            canCacheItem = true;
                                        }
                                    }
                                    if (canCacheItem) {
                                        activity.audioCacheService.setItemPinned(itemUri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onPostExecute(Object changedObj) {
            // doInBackground always returns a boxed boolean, so this unboxing never meets null.
            // The list is redrawn only for a changed, uncancelled run.
            boolean changed = (Boolean) changedObj;
            if (!isCancelled()) {
                if (changed && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Playlist.ShuffleMode shuffleMode;
            Playlist.RepeatMode repeatMode;
            boolean updateServicePlaylist = false;
            // A loaded playlist keeps the current repeat and shuffle modes. It is
            // then matched to the service's current track, shown, and saved back to the file.
            if ("com.elnovan.tokyo.Radio177879.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided against the old playlist, before the field is replaced. The service is
                // handed the new list when it has none or holds one matching the old list.
                updateServicePlaylist = (audioService!=null) && ((audioService.getPlaylist()==null) || (audioService.getPlaylist().matches(playlist)));
                repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                // Shuffle comes first from the stored preference, then from the old list, so the
                // user's choice survives a reload. Repeat comes from the old list, or OFF when
                // there was none.
                shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio177879_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist!=null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    assignTrackIndex(playlist);
                    setupAdapter();
                    savePlaylist();
                    if (updateServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    if (audioService!=null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer!=null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.elnovan.tokyo.Radio177879.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved playlist could be loaded, the list is rebuilt by expansion
                // instead.
                expandPlaylist();
            } else if ("com.elnovan.tokyo.Radio177879.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like a load, except the result is not saved here, because the expansion
                // request already asked for saving after expanding. The refresh indicator
                // collapses whether or not a playlist came back.
                updateServicePlaylist = (audioService!=null) && ((audioService.getPlaylist()==null) || (audioService.getPlaylist().matches(playlist)));
                repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                shuffleMode = getPlaylistMode();
                Playlist expandedPlaylist = Radio177879_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist!=null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    assignTrackIndex(playlist);
                    setupAdapter();
                    if (updateServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshAction();
            } else if ("com.elnovan.tokyo.Radio177879.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.elnovan.tokyo.Radio177879.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.elnovan.tokyo.PlaylistManager.extra.STATUS");
                if (statusString!=null) {
                    // valueOf throws on an unknown status name. Only ERROR_EXPANDING is handled,
                    // and it collapses the refresh indicator.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                    }
                }
            }
        }
    }

    // Hands the new playlist to the service, keeping the service's current track selected.

    private void assignTrackIndex(Playlist newPlaylist) {
        // When the service holds a different instance that matches the new list, the new list's
        // current index is set to the service's track. The service's own index is reused if it
        // still points at the playing item. Otherwise the item is searched for in the new list,
        // first as an item and then by its URI. A non-matching service list returns without
        // handing anything over. Otherwise the playback state is copied and the list handed over.
        if (audioService!=null && newPlaylist!=null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist!=null) {
                Playlist.validate();
                if (!servicePlaylist.isSame(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem!=null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    // Ordering

    private Playlist.ShuffleMode getPlaylistMode() {
        // Tried in order: the stored preference, then the screen's playlist, then the service,
        // then SEQUENTIAL. A stored string that is not a ShuffleMode constant makes valueOf throw.
        Playlist.ShuffleMode playlistMode = null;
        SharedPreferences prefs = getAudioPreferences();
        String storedMode = (prefs!=null) ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (storedMode!=null) {
            playlistMode = Playlist.ShuffleMode.valueOf(storedMode);
        }
        if (playlistMode==null) {
            if (playlist!=null) {
                playlistMode = playlist.shuffleMode;
            } else if (audioService!=null) {
                playlistMode = audioService.getShuffleMode();
            } else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    private void setPlaylistMode(Playlist.ShuffleMode playlistMode, String notification) {
        // The mode goes into both the screen's and the service's playlist objects, which may be
        // the same instance after syncing. It is then persisted with a synchronous commit, so
        // getPlaylistMode reads it back on the next build.
        if (playlist!=null) {
            playlist.shuffleMode = playlistMode;
        }
        Playlist currentPlaylist = (audioService!=null) ? audioService.getPlaylist() : null;
        if (currentPlaylist!=null) {
            currentPlaylist.shuffleMode = playlistMode;
        }
        SharedPreferences.Editor editor = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs!=null) {
            editor = prefs.edit();
        }
        if (editor!=null) {
            editor.putString("PLAYLIST_MODE", playlistMode.name());
            editor.commit();
        }
        if (notification!=null && notification.length()>0) {
            showToast(notification);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String notification) {
        // The service is told through setRepeatMode rather than through its playlist object. The
        // choice is then persisted under REPEAT_MODE with a synchronous commit.
        if (audioService!=null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist!=null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences.Editor editor = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs!=null) {
            editor = prefs.edit();
        }
        if (editor!=null) {
            editor.putString("REPEAT_MODE", repeatMode.name());
            editor.commit();
        }
        if (notification!=null && notification.length()>0) {
            showToast(notification);
        }
    }

    // List view

    private void setupAdapter() {
        // Creates the adapter on the first call and swaps the playlist in on later calls, then
        // scrolls to the saved row. It also runs the pending auto-play when the service is already
        // bound, with the same stopped-or-foreign-pause rule as onServiceConnected, so auto-play
        // fires in whichever of the two runs second.
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio177879));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        if (playlist!=null && audioService!=null) {
            if (autoPlayTrack >= 0) {
                boolean playlistLoaded = audioService.isPaused();
                boolean playlistMatches = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (playlistLoaded && !playlistMatches)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean playlistLoaded = audioService.isPaused();
                boolean playlistMatches = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (playlistLoaded && !playlistMatches)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    // Playlist

    private void expandPlaylist() {
        // Builds a playlist descriptor (fixed path, automatic expansion, stored shuffle mode,
        // repeat off, this class name as its id) and stores it as the manager's current playlist.
        // It then asks the manager service to expand it from the four resource arrays and save the
        // result. The refresh indicator stays up until EXPANDED or ERROR_EXPANDING arrives.
        Intent playlistIntent = new Intent("com.elnovan.tokyo.Radio177879.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio177879_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio177879/radio_playlist_630050_504518_177879";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.playlistId = getClass().getName();
        Radio177879_PlaylistManager.setCurrentPlaylist(expander.build());
        playlistIntent.putExtra("com.elnovan.tokyo.PlaylistManager.extra.FILES_RES_ID", R.array.Radio177879_track_files);
        playlistIntent.putExtra("com.elnovan.tokyo.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio177879_track_titles);
        playlistIntent.putExtra("com.elnovan.tokyo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio177879_track_descriptions);
        playlistIntent.putExtra("com.elnovan.tokyo.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio177879_track_types);
        playlistIntent.putExtra("com.elnovan.tokyo.PlaylistManager.extra.FILENAME", "Radio177879_playlist.json");
        playlistIntent.putExtra("com.elnovan.tokyo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistIntent);

        showRefreshAction();
    }

    private void savePlaylist() {
        Intent playlistIntent = new Intent("com.elnovan.tokyo.Radio177879.PlaylistManager.action.SAVE",
                null, this, Radio177879_PlaylistManager.class);
        playlistIntent.putExtra("com.elnovan.tokyo.PlaylistManager.extra.FILENAME", "Radio177879_playlist.json");
        // The manager reads the list from its static current slot, so the slot is filled before
        // the service is started.
        Radio177879_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistIntent);
    }

    private void requestWriteSettingsAccess(int whichMode, int position) {

        // Stores the request, then offers the system write-settings page for this package.
        // onActivityResult picks the request back up and goes on to the storage permission step if
        // access was granted.
        requestCode = whichMode;
        requestType = position;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.elnovan.tokyo"));
                                Radio177879.this.startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                requestCode = -1;
                                requestType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface di) {
                        requestCode = -1;
                        requestType = -1;
                    }
                }
        );
    }

    // Audio player

    private boolean blinkVisible = false;

    @Override
    public void onClick(View v) {
        if (v == null) return;

        switch (v.getId()) {
            case R.id.play:
                // Play hands this playlist to the service and starts at its current index, or 0
                // without a playlist, replacing whatever the service was playing.
                if (audioService!=null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.elnovan.tokyo.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.elnovan.tokyo.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    String eventName = getAnalyticsEventName();
                    String activityName = getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService!=null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case R.id.stop:
                if (audioService!=null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case R.id.prev:
                // When the service plays this list, previous and next go to the service. Otherwise
                // only the local current index moves and the list is redrawn, without starting
                // playback.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist!=null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter!=null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.next:
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist!=null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter!=null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.indicator_shuffle:
                // Toggles from the stored mode. SEQUENTIAL becomes SHUFFLE, and any other mode
                // becomes SEQUENTIAL, each with a toast.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                if (shuffleMode== Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from the
                // playlist's mode, or from OFF without a playlist.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
                }
                break;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves everything onCreate reads back: the pending fetch item, the dialog flag and its
        // texts, the refresh flags, the expandable flag and the status text. The scroll offset is
        // read from the live dialog only while it is showing. Otherwise no offset is written, and
        // it restores as 0.
        super.onSaveInstanceState(outState);

        // Track info

        if (pendingTrackItem!=null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        // Track info dialog

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView!=null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView!=null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Refresh action

        outState.putBoolean("StartProgressWhenActionReady", refreshActionPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);

        // Status

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // Toolbar

    private int toolbarColor;

    private int toolbarThemeColor = 0xdfffffff;

    private int toolbarSwatchColor = 0xdfffffff;

    @Override
    protected void onToolbarSwatchReady(int toolbarSwatchColor, int toolbarThemeColor) {
        // A swatch of -1 means none, and the controls' background is left as it is. The theme
        // color always goes to applyToolbarColor, where -1 means taking it from the toolbar theme.
        if (toolbarSwatchColor!=-1) {
            toolbarColor = toolbarSwatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls!=null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(toolbarThemeColor);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    private void applyToolbarColor(int themeColor) {
        // Resolves the tint from the given color. With -1 it is read from the toolbar theme
        // instead, and the previous value is kept when no theme attribute exists.
        // toolbarSwatchColor then becomes the theme's accent for that tint. The tint is applied to
        // whichever of play, pause, stop, the title and the time views exist.
        int backVolume = themeColor;
        if (themeColor==-1) {
            int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                backVolume = ThemeUtils.getToolbarColor(ThemeUtils.getThemedContext(this, theme));
                toolbarThemeColor = backVolume;
            }
        } else {
            toolbarThemeColor = themeColor;
        }
        toolbarSwatchColor = toolbarThemeColor;
        int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            toolbarSwatchColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, theme), toolbarThemeColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView!=null) {
            playView.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView!=null) {
            pauseView.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle!=null) {
            trackTitle.setTextColor(toolbarThemeColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView!=null) {
            timeView.setTextColor(toolbarThemeColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView!=null) {
            stopView.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private String statusText;
    /**
     * One reused Toast, so a new message replaces the old text instead of stacking separate
     * toasts.
     */
    private Toast toast = null;

    // Results from permission and activity requests

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from the write-settings page with access granted, the stored sound request
        // moves on to the storage permission step. Without access, the request is dropped.
        // this.requestCode is the stored field, which the parameter shadows.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (this.requestCode != -1 && requestType != -1) {
                    requestRingtoneAccess(this.requestCode, requestType);
                }
            } else {
                this.requestCode = -1;
                requestType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        // The request code selects the sound type, and requestType holds the row. Only a granted
        // first result applies it. The pending request is cleared afterwards in every case,
        // including codes passed to the base class.
        switch (requestCode) {
            case REQUEST_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(requestType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(requestType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_SET_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(requestType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.requestCode = -1;
        requestType = -1;
    }

    // Save scroll position

    private SharedPreferences getAudioPreferences() {
        // The file is shared with other audio screens and holds the shuffle and repeat modes.
        // List state goes to getPreferences instead.
        return getSharedPreferences("com.elnovan.tokyo.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Stores the first fully visible row (0 when none is), plus the playlist's playback state and
     * current index, in this activity's own preferences. restoreScrollPosition reads back only the
     * row.
     */
    private void saveListState() {
        if (layoutManager!=null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            firstVisibleItem = (firstVisibleItem == -1) ? 0 : firstVisibleItem;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs!=null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor!=null) {
                    editor.putInt("listIndex", firstVisibleItem);
                    if (playlist!=null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs!=null) {
            // With no stored row the list scrolls to 0.
            int itemPosition = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(itemPosition);
            }
        }
    }

    // Helpers for audio player

    private boolean isPlayingThisPlaylist() {
        // Shared test for receivers and controls. It is false whenever the service or the playlist
        // is missing.
        return audioService!=null && playlist!=null && playlist.matches(audioService.getPlaylist());
    }

    // Toasts

    private void showToast(String text) {
        // Null or empty text shows nothing and does not create the toast.
        if (text!=null && text.length()>0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    // Main

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Broadcast manager

        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio177879_activity_title);

        // Player buttons

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The controls come from inflating the stub with the radio layout. setInflatedId(-1) keeps
        // the inflated view's own ids, so the buttons below can be found by id.
        if (stub!=null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated==null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton==null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton!=null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton==null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton!=null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton==null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton!=null) {
            stopButton.setOnClickListener(this);
        }

        // RecyclerView

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // A fixed size lets the RecyclerView skip relayout of itself when the adapter's contents
        // change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (sourceResId==-1) {
            sourceResId = AppUtils.getStationId(this);
        }

        // Restore state

        boolean showingTrackInfo = false;
        if (savedInstanceState!=null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending fetch counts as showing for the local flag only. The max-age choice below
            // reads it.
            showingTrackInfo |= pendingTrackItem!=null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText!=null) {
                setTrackTitle(statusText);
            }
            refreshActionPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Intent extras

        boolean launchedFromNotification = false;
        Intent intent = getIntent();
        if (intent!=null) {
            // A track requested by the launching intent is honoured only on a fresh start, never
            // after recreation. A launch from the notification leaves autoPlayPending false, so
            // track 0 is not auto-played.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            launchedFromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = savedInstanceState == null && !launchedFromNotification;

        // Ensure we have a playlist

        if (Radio177879_PlaylistManager.isLoadingOrExpanding(this)) {
            // While the manager is already loading or expanding, no new request is sent. A fresh
            // start only computes the expandable flag, and an expansion in progress shows the
            // refresh indicator.
            if (savedInstanceState==null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio177879_track_types,
                        R.array.Radio177879_track_files);
            }
            if (Radio177879_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        } else {
            // Otherwise an expandable list is loaded from the saved JSON with a one-day max age
            // (86,400,000 ms), or 0 when a track-info dialog is being restored. A non-expandable
            // list is built in place from the resource arrays and shown at once.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio177879_track_types,
                    R.array.Radio177879_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                long maxAgeMilliseconds = 0;
                if (!this.showingTrackInfo && !showingTrackInfo) {
                    maxAgeMilliseconds = 86400000;
                }
                schedulePlaylistLoad(maxAgeMilliseconds);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio177879/radio_playlist_630050_504518_177879";
                Playlist.PlaylistExpander loadedExpander = expander.withTracks(this, R.array.Radio177879_track_files,
                        R.array.Radio177879_track_titles, R.array.Radio177879_track_descriptions,
                        R.array.Radio177879_track_types);
                loadedExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loadedExpander.shuffleMode = getPlaylistMode();
                loadedExpander.repeatMode = Playlist.RepeatMode.OFF;
                loadedExpander.playlistId = getClass().getName();
                playlist = loadedExpander.build();
                setupAdapter();
            }
        }

        // Content ad

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display!=null) {
            lastRotation = display.getRotation();
        }
        // -1 makes applyToolbarColor take the tint from the toolbar theme.
        applyToolbarColor(-1);
    }

    @Override
    public void onStart() {
        // Binds AudioService, creating it if needed, unless a bind is done or pending. It then
        // registers each local receiver that is not yet registered, and refreshes the controls if
        // the service is still known from before.
        super.onStart();
        streamingMode = PodcastPreferences.getPlayerType(this);
        if (!playerBound && !playerBinding) {
            playerBinding = true;
            Intent intent = new Intent("com.elnovan.tokyo.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.elnovan.tokyo.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elnovan.tokyo.broadcast.STATE_CHANGED");
            filter.addAction("com.elnovan.tokyo.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.elnovan.tokyo.broadcast.POSITION_CHANGED");
            filter.addAction("com.elnovan.tokyo.broadcast.TRACK_CHANGED");
            filter.addAction("com.elnovan.tokyo.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elnovan.tokyo.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.elnovan.tokyo.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elnovan.tokyo.Radio177879.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.elnovan.tokyo.Radio177879.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.elnovan.tokyo.Radio177879.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.elnovan.tokyo.Radio177879.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.elnovan.tokyo.Radio177879.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updatePlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For an expandable list, returning after onStop syncs again with the manager. An EXPANDED
        // status runs expansion again, and a SAVED status reloads with a one-day max age. Other
        // statuses do nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio177879_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                schedulePlaylistLoad(86400000L);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        // The list position is saved here, so it is stored on every pause.
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onStop() {
        // Reverses onStart. It saves an expandable playlist unless the manager is already saving
        // or expanding, cancels the cache sync, unbinds the player and clears both flags so the
        // next onStart binds again, stops the flashing with the time visible, unregisters the
        // receivers, and drops the cached views so they are found again.
        super.onStop();
        if (playlistExpandable && !Radio177879_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (playerBound || playerBinding) {
            unbindService(playerConnection);
            playerBound = false;
            playerBinding = false;
        }
        if (blinkTimer!=null) {
            blinkTimer.stop();
            if (currentTimeView!=null) {
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    public void onDestroy() {
        // Cancels any running fetch and drops the fetch item and the service reference before the
        // base teardown.
        if (currentTrackTask != null) {
            currentTrackTask.cancel(true);
            currentTrackTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // The info dialog's view is kept in trackInfoView so onPrepareDialog can fill it and
        // onSaveInstanceState can read its scroll. The OK button and cancel both clear
        // showingTrackInfo. Cancelling the spinner cancels any running fetch task and removes the
        // dialog.
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (currentTrackTask!=null) {
                            currentTrackTask.cancel(true);
                            currentTrackTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        String titleText;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Update view
                if (!showingTrackInfo || trackInfoView==null) break;
                TextView trackInfoTitleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (trackInfoTitleTextView!=null) {
                    titleText = (trackInfoTitle!=null && trackInfoTitle.length()>0) ? trackInfoTitle : getString(R.string.track_has_no_title);
                    trackInfoTitleTextView.setText(titleText);
                }
                View artistHeadingTextView = trackInfoView.findViewById(R.id.artist_heading);
                View artistDividerView = trackInfoView.findViewById(R.id.artist_line);
                TextView trackInfoArtistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist!=null && trackInfoArtist.length()>0) {
                    if (artistHeadingTextView!=null) {
                        artistHeadingTextView.setVisibility(View.VISIBLE);
                    }
                    if (artistDividerView!=null) {
                        artistDividerView.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoArtistTextView!=null) {
                        trackInfoArtistTextView.setText(trackInfoArtist);
                        trackInfoArtistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingTextView!=null) {
                        artistHeadingTextView.setVisibility(View.GONE);
                    }
                    if (artistDividerView!=null) {
                        artistDividerView.setVisibility(View.GONE);
                    }
                    if (trackInfoArtistTextView!=null) {
                        trackInfoArtistTextView.setVisibility(View.GONE);
                    }
                }
                View albumHeadingTextView = trackInfoView.findViewById(R.id.album_heading);
                View albumDividerView = trackInfoView.findViewById(R.id.album_line);
                TextView trackInfoAlbumDividerView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum!=null && trackInfoAlbum.length()>0) {
                    if (albumHeadingTextView!=null) {
                        albumHeadingTextView.setVisibility(View.VISIBLE);
                    }
                    if (albumDividerView!=null) {
                        albumDividerView.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoAlbumDividerView!=null) {
                        trackInfoAlbumDividerView.setText(trackInfoAlbum);
                        trackInfoAlbumDividerView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingTextView!=null) {
                        albumHeadingTextView.setVisibility(View.GONE);
                    }
                    if (albumDividerView!=null) {
                        albumDividerView.setVisibility(View.GONE);
                    }
                    if (trackInfoAlbumDividerView!=null) {
                        trackInfoAlbumDividerView.setVisibility(View.GONE);
                    }
                }
                View yearHeadingTextView = trackInfoView.findViewById(R.id.year_heading);
                View yearDividerView = trackInfoView.findViewById(R.id.year_line);
                TextView trackInfoYearDividerView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear!=null && trackInfoYear.length()>0) {
                    if (yearHeadingTextView!=null) {
                        yearHeadingTextView.setVisibility(View.VISIBLE);
                    }
                    if (yearDividerView!=null) {
                        yearDividerView.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoYearDividerView !=null) {
                        trackInfoYearDividerView.setText(trackInfoYear);
                        trackInfoYearDividerView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingTextView!=null) {
                        yearHeadingTextView.setVisibility(View.GONE);
                    }
                    if (yearDividerView!=null) {
                        yearDividerView.setVisibility(View.GONE);
                    }
                    if (trackInfoYearDividerView !=null) {
                        trackInfoYearDividerView.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeadingTextView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastDividerView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView trackInfoShoutcastDividerView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast!=null && trackInfoShoutcast.length()>0) {
                    if (shoutcastHeadingTextView!=null) {
                        shoutcastHeadingTextView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastDividerView!=null) {
                        shoutcastDividerView.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoShoutcastDividerView !=null) {
                        trackInfoShoutcastDividerView.setText(trackInfoShoutcast);
                        trackInfoShoutcastDividerView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingTextView!=null) {
                        shoutcastHeadingTextView.setVisibility(View.GONE);
                    }
                    if (shoutcastDividerView!=null) {
                        shoutcastDividerView.setVisibility(View.GONE);
                    }
                    if (trackInfoShoutcastDividerView !=null) {
                        trackInfoShoutcastDividerView.setVisibility(View.GONE);
                    }
                }
                View descriptionHeadingTextView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionDividerView = trackInfoView.findViewById(R.id.description_line);
                TextView trackInfoDescriptionDividerView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription!=null && trackInfoDescription.length()>0) {
                    if (descriptionHeadingTextView!=null) {
                        descriptionHeadingTextView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionDividerView!=null) {
                        descriptionDividerView.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoDescriptionDividerView !=null) {
                        trackInfoDescriptionDividerView.setText(trackInfoDescription);
                        trackInfoDescriptionDividerView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView!=null) {
                            // The scroll is applied in a posted runnable, after the new text has
                            // been laid out, so the saved offset can take effect.
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0,trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeadingTextView!=null) {
                        descriptionHeadingTextView.setVisibility(View.GONE);
                    }
                    if (descriptionDividerView!=null) {
                        descriptionDividerView.setVisibility(View.GONE);
                    }
                    if (trackInfoDescriptionDividerView !=null) {
                        trackInfoDescriptionDividerView.setVisibility(View.GONE);
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // Without a pending item, for example when its result has already arrived, the
                // spinner removes itself in a posted runnable instead of starting a task.
                if (pendingTrackItem==null) {
                    if (mainHandler!=null) {
                        mainHandler.post(new Runnable() {
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                    break;
                }

                // Start task
                AudioItem item = pendingTrackItem;
                final AudioItem finalItem = item;
                // Live streams query remote stream statistics unless isTrackInfoChanged is false
                // for the URI, that is when it is null or equals lastBadHtml. In that case the
                // dialog opens at once with empty stats. The error callback stores the returned
                // html in lastBadHtml and shows the dialog without stats.
                if (item.type.isLiveStream()) {
                    if (isTrackInfoChanged(item.uri)) {
                        pendingTrackItem = item;
                        // Launch stream info task
                        RemoteTrackInfoTask streamInfoTask = new RemoteTrackInfoTask(new RemoteTrackInfoTask.ResultListener() {
                            public void onResult(StreamStats stats) {
                                showTrackInfo(finalItem, stats);
                            }
                            public void onError(String html, int code) {
                                lastBadHtml = html;
                                showTrackInfo(finalItem, null);
                            }
                        });
                        currentTrackTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, StreamStats.empty());
                    }
                    break;
                }
                pendingTrackItem = item;
                // One callback serves both assets and remote files. onBadHtml stores the html and
                // falls back to showTrackInfo without stats.
                TrackInfoCallback trackInfoListener = new TrackInfoCallback() {
                    public void onTrackInfo(TrackInfo info) {
                        // The file's tags fill the dialog, and without tags they are blanked.
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                        currentTrackTask = null;
                        pendingTrackItem = null;
                        trackInfoTitle = finalItem.title;
                        trackInfoArtist = info != null ? info.artist : "";
                        trackInfoAlbum = info != null ? info.album : "";
                        trackInfoYear = info != null ? info.year : "";
                        trackInfoShoutcast = "";
                        trackInfoDescription = finalItem.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(DIALOG_TRACK_INFO);
                    }
                    public void onBadHtml(String html) {
                        lastBadHtml = html;
                        showTrackInfo(finalItem, null);
                    }
                };
                // Assets are opened by path inside the playlist folder, so folder "f" and uri
                // "a.mp3" give "f/a.mp3", while a null or empty folder uses the uri alone. If
                // opening fails, the dialog still opens, without tags.
                if (item.isAsset()) {
                    // Launch asset info task
                    AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoListener);
                    currentTrackTask = assetInfoTask;
                    try {
                        String itemFileName = item.uri;
                        String folder = playlist.folder;
                        if (folder!=null && ! "".equals(folder)) {
                            itemFileName = folder+"/"+itemFileName;
                        }
                        AssetFileDescriptor descriptor = getAssets().openFd(itemFileName);
                        assetInfoTask.execute(new AssetFileDescriptor[]{descriptor});
                    } catch (IOException io) {
                        io.printStackTrace();
                        // Display item info without metadata
                        currentTrackTask = null;
                        pendingTrackItem = null;
                        if (mainHandler!=null) {
                            mainHandler.post(new Runnable() {
                                public void run() {
                                    showTrackInfo(finalItem, null);
                                }
                            });
                        }
                    }
                } else {
                    // Launch remote info task
                    StreamInfoTask remoteInfoTask = new StreamInfoTask(trackInfoListener);
                    currentTrackTask = remoteInfoTask;
                    remoteInfoTask.execute(new String[]{item.uri});
                }
                break;
        }
    }

}
