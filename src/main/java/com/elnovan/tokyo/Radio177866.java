/*
 * An activity that shows one radio playlist, lets the user play tracks in it and drives a bound
 * AudioService through binding and action intents. The playlist is built from resource arrays, or
 * loaded, expanded and saved by Radio177866_PlaylistManager, which hands the result back through a
 * static slot and a local broadcast to PlaylistManagerReceiver. Once the service is bound, the
 * activity and the service share one Playlist instance when their lists match, so index, shuffle
 * and repeat changes made on either side are seen by both. Start-up auto-play waits until both the
 * service connection and a playlist are present, then runs once. Context-menu actions set sounds
 * after storage and write-settings permission steps, share text, fetch track info into dialogs,
 * and start, cancel or delete cache downloads.
 */
package com.elnovan.tokyo;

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
import java.util.concurrent.CancellationException;

/**
 * Implements the playlist adapter's click and context-menu listeners so that row taps and long
 * presses come straight back to this activity, and View.OnClickListener for the play, pause, stop,
 * previous, next, shuffle and repeat controls; onClick tells these apart by view id.
 */
public class Radio177866 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Shared by every instance of this activity and used only by isParentReachable, which passes
     * it the string "material".
     */
    private static ActivityHelper parentChecker = new ActivityHelper();
    private static boolean defaultEnabled = true;
    /**
     * Last text put in the track title view by setTrackTitle. It is saved as "StatusText" and
     * restored in onCreate, and the Stopped and now-playing handlers compare it with the no_track
     * string to decide whether to blank the title.
     */
    private String statusText;
    /**
     * Holds -1 until onCreate fills it from AppUtils.getStationId; share actions then pass it to
     * AppUtils.getAppName for the fallback "listening to" text.
     */
    private int fallbackTitleResId = -1;
    /**
     * The sound request that is waiting on a permission step: 1 ringtone, 2 notification, 3 alarm,
     * or -1 for none. It lives across the rationale dialog, the write-settings screen and the
     * permission callback, and it doubles as the runtime permission request code.
     */
    private int pendingPermissionType = -1;
    /**
     * Playlist index of the track that the pending sound request is for, or -1. It is always set
     * and cleared together with pendingPermissionType.
     */
    private int pendingPermissionTrack = -1;
    private int toolbarColor;
    /**
     * Starts as STREAM and is replaced in onStart with the player type stored by
     * PodcastPreferences.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    /**
     * A single Toast reused by showToast, so quick repeated toggles swap its text instead of
     * queueing a new popup for each tap.
     */
    private Toast toast = null;
    /**
     * Starts at a fixed packed color value. applyColorScheme replaces it when the theme supplies a
     * toolbar theme attribute or when a toolbar swatch color arrives.
     */
    private int toolbarThemeColor = -536870913;
    private int toolbarTextColor = -536870913;
    /**
     * True only between onServiceConnected and onStop's unbind or a disconnect. Together with
     * serviceBinding it keeps onStart from binding a second time.
     */
    private boolean serviceBound = false;
    private AudioService audioService;
    /**
     * Set when bindService has been called but the connection has not yet reported. onStop treats
     * it like a live binding and unbinds.
     */
    private boolean serviceBinding = false;
    private boolean cacheBound;
    /**
     * These flags decide which entries onCreateItemContextMenu offers and which groups
     * onContextItemSelected acts on. Ringtone, notification and alarm start off; share starts on.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * When true, the share action is pinned to the toolbar with its icon. When false,
     * onCreateOptionsMenu removes it.
     */
    private boolean shareMenuEnabled = true;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * The trackInfo fields hold what dialog 2 shows. showTrackInfo fills them, onPrepareDialog
     * reads them, and onSaveInstanceState and onCreate carry them across recreation so a re-shown
     * dialog keeps its content and scroll position.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose details are being fetched. It is non-null while progress dialog 3 is meant to
     * be up, and it is saved under "GettingTrackInfo" so that onCreate knows a dialog was showing.
     */
    AudioItem pendingTrackItem;
    /**
     * The running track-info lookup. Cancelling progress dialog 3 or onDestroy cancels it and
     * nulls it; the result and failure paths null it too.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Stream URL whose statistics lookup last ended with code -1 or -3; isNewUrl compares against
     * it. Being volatile, a write made on one thread is seen by reads on another.
     */
    volatile String lastBadUrl;
    /**
     * True when the resource track list must be expanded through the playlist manager rather than
     * built directly. It gates saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * One-shot request to start track 0 once both the service and the playlist exist. onCreate
     * sets it only on a fresh start that did not come from a notification.
     */
    private boolean autoPlayOnStart;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records that refresh progress was asked for before the refresh menu item existed, so
     * onCreateOptionsMenu can start it later.
     */
    private boolean refreshPending;
    /**
     * Whether the options menu keeps the refresh item. It is true for expandable playlists and
     * saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True from showTrackInfo until dialog 2 is dismissed with OK or cancelled. onCreate then
     * loads the playlist with a maximum age of 0 instead of one day.
     */
    boolean showingTrackInfo;
    /**
     * The list shown in the recycler. When the service holds a matching list, this may be the
     * service's own instance; see onServiceConnected and syncServicePlaylist.
     */
    private Playlist playlist;
    private CacheLoader cacheServiceBinding;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private AudioCacheService audioCacheService;
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so the Runnables posted by the
     * lookup callbacks and showTrackInfo run on the UI thread.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Display rotation read in onCreate, or -1 when no display was available.
     */
    private int displayRotation = -1;
    /**
     * Track index from the starting intent's "AutoPlayTrack" extra, or -1. It is used once by
     * whichever of onServiceConnected or refreshPlaylistAdapter first finds both a playlist and a
     * service, and then reset.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Every built playlist starts with repeat OFF.
     */
    private static Playlist.RepeatMode RepeatModeDefault() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Builds the share text as title, then a parenthesised list of whichever of artist, album and
     * year are non-empty, then the URI. For example, title "Song", artist "A", no album, year
     * "1999" and uri "u" give "Song (A, 1999) u". With no title only the URI is used, and the
     * whole string is passed through the listening_to format string. A null item leaves nowPlaying
     * empty.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            final String title = item.title;
            final String artist = item.artist;
            final String album = item.album;
            final String year = item.year;

            if (title != null && title.length() > 0) {
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                nowPlaying = title;
                // Parentheses are added only when at least one of artist, album or year is
                // present, so a title alone gives no empty "()".
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlaying += " (";
                    if (hasArtist) {
                        nowPlaying += artist;
                        if (hasAlbum) {
                            nowPlaying += ", ";
                            nowPlaying += album;
                        }
                        // Year follows artist with a comma whether or not an album came between
                        // them, so artist plus year gives "A, 1999".
                        if (hasYear) {
                            nowPlaying += ", ";
                            nowPlaying += year;
                        }
                    } else if (hasAlbum) {
                        nowPlaying += album;
                        if (hasYear) {
                            nowPlaying += ", ";
                            nowPlaying += year;
                        }
                    } else if (hasYear) {
                        nowPlaying += year;
                    }
                    nowPlaying += ")";
                }
                // The URI is appended after a space even when title metadata is present, so a
                // shared text carries both the readable name and the link.
                if (item.hasUri()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
            } else {
                // An item with an empty title falls back to its URI alone, with no parenthesised
                // details; if the URI is empty too, nowPlaying stays empty.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Records the request, then either asks for WRITE_EXTERNAL_STORAGE (showing a rationale dialog
     * first when Android suggests it) or, when it is already granted, starts setting the sound at
     * once. The permission request code equals ringtoneType (1, 2 or 3), so
     * onRequestPermissionsResult can tell which sound type to set once the user answers.
     */
    private void setSoundWithPermission(int ringtoneType, int trackIndex) {
        pendingPermissionType = ringtoneType;
        pendingPermissionTrack = trackIndex;
        if (ContextCompat.checkSelfPermission(
                this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // The rationale branch only shows a dialog; the actual permission request is made from
            // its OK button, so cancelling the dialog must clear the pending fields, as both
            // listeners below do.
            if (ActivityCompat
                    .shouldShowRequestPermissionRationale(
                            this,
                            android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onClickListener =
                        new DialogInterface.OnClickListener() {
                            public void onClick(
                                    DialogInterface dialogInterface,
                                    int i) {
                                switch (i) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is read from the field at click time.
                                        // It still holds ringtoneType, because it was stored at
                                        // the top of this method and nothing else changes it while
                                        // the dialog is up.
                                        ActivityCompat
                                                .requestPermissions(
                                                        Radio177866.this,
                                                        new String[]{
                                                                android.Manifest
                                                                        .permission
                                                                        .WRITE_EXTERNAL_STORAGE
                                                        },
                                                        pendingPermissionType);
                                        break;
                                    // Cancel and any other button drop the pending request, so a
                                    // later onActivityResult or permission callback cannot act on
                                    // stale values.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionType = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                }
                            }
                        };
                DialogInterface.OnCancelListener onCancelListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                            }
                        };
                showPermissionDialog(
                        message, onClickListener, onCancelListener);
            } else {
                // Without a rationale the request goes straight to the system, and the answer
                // arrives in onRequestPermissionsResult under this same request code.
                ActivityCompat
                        .requestPermissions(
                                this,
                                new String[]{
                                        android.Manifest.permission
                                                .WRITE_EXTERNAL_STORAGE
                                },
                                ringtoneType);
            }
        } else {
            // The request types 1, 2 and 3 map to ringtone, notification and alarm sounds
            switch (ringtoneType) {
                case 1:
                    startSetRingtone(trackIndex,
                            RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtone(trackIndex,
                            RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Cleared after dispatching. A later return from the write-settings screen (request
            // code 50) then finds nothing pending and does not set the sound twice.
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Runs when the AudioService binding completes. It stores the service, refreshes the
     * now-playing display, makes this activity and the service share one playlist where possible,
     * and performs any auto-play request left by onCreate.
     */
    private ServiceConnection audioServiceConnection =
            new ServiceConnection() {
                @Override
                public void onServiceConnected(
                        ComponentName className,
                        IBinder serviceBinder) {
                    // The binder carries a serviceReference, and audioService may come back null
                    // from it, which is why every later step checks it.
                    audioService = ((ServiceBinder<AudioService>)
                            serviceBinder).serviceReference.get();
                    serviceBound = true;
                    updateNowPlaying();
                    // A service that is already paused on this playlist restarts the blinking time
                    // display, matching what the Paused broadcast does.
                    if (audioService != null && isPlayingPlaylist()) {
                        if (audioService.getPlaybackState() ==
                                AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                    // Playlist handoff. If the service has no list or an empty one, it gets this
                    // activity's list. If its list matches this one, the activity adopts the
                    // service's instance instead, so the current index and playback state kept by
                    // the service show in the rows. A non-matching list in the service is left
                    // alone.
                    if (playlist != null && audioService != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        if (servicePlaylist == null ||
                                servicePlaylist.size() == 0) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                        } else if (playlist.matches(servicePlaylist)) {
                            playlist = servicePlaylist;
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            PlaylistAdapter adapter = (PlaylistAdapter)
                                    recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                        // Auto-play may only take over an idle service or one paused on some other
                        // list. For example, a service paused on this same list keeps its paused
                        // track, while a stopped service starts the requested one.
                        boolean sameList = playlist.matches(audioService.getPlaylist());
                        boolean mayPlay = audioService.isStopped() ||
                                (audioService.isPaused() && !sameList);
                        // An explicit track index from the starting intent wins over the generic
                        // start-at-0 request. Both flags are cleared either way, so auto-play
                        // happens at most once even if the service later reconnects.
                        if (autoPlayTrackIndex >= 0) {
                            if (mayPlay) {
                                playTrack(autoPlayTrackIndex);
                            }
                            autoPlayTrackIndex = -1;
                            autoPlayOnStart = false;
                        } else if (autoPlayOnStart) {
                            if (mayPlay) {
                                playTrack(0);
                            }
                            autoPlayOnStart = false;
                        }
                    }
                }

                @Override
                public void onServiceDisconnected(ComponentName className) {
                    // Only the bound flag is cleared here; audioService keeps its last value.
                    serviceBound = false;
                }
            };
    /**
     * Runs when an AudioCacheService binding completes. It stores the service, points it at
     * "audio_cache.dat", and calls mergeAndDelete with this activity's own "Radio177866_cache.dat"
     * file name.
     */
    private ServiceConnection cacheServiceConnection =
            new ServiceConnection() {
                @Override
                public void onServiceConnected(
                        ComponentName className,
                        IBinder serviceBinder) {
                    audioCacheService = ((ServiceBinder<AudioCacheService>)
                            serviceBinder).serviceReference.get();
                    cacheBound = true;
                    audioCacheService
                            .setCurrentFile("audio_cache.dat");
                    audioCacheService.mergeAndDelete(
                            "Radio177866_cache.dat");
                }

                @Override
                public void onServiceDisconnected(ComponentName className) {
                    // Dropping cacheServiceBinding on disconnect leaves no stale binding object
                    // behind.
                    cacheBound = false;
                    cacheServiceBinding = null;
                }
            };
    /**
     * Each tick flips the elapsed-time view between visible and invisible, which makes it blink
     * while playback is paused. It is started on the Paused state and stopped, with the view
     * forced visible, on Preparing, Playing and onStop.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(
            new Runnable() {
                @Override
                public void run() {
                    if (timeCurrentView != null) {
                        timeCurrentView.setVisibility(
                                blinkVisible ? View.VISIBLE : View.INVISIBLE);
                        blinkVisible = !blinkVisible;
                    }
                }
            });
    /**
     * Polls the service's position once a second and writes it to the seek bar (when present) and
     * the time text. It reposts itself only while the service reports playing, so the polling ends
     * by itself after a pause or stop, and the Playing handler restarts it through
     * updateNowPlaying.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int msec = audioService.getPosition();
                    // A position of -1 is shown as "0:00" rather than being formatted; the seek
                    // bar still receives -1 in that case.
                    if (msec != -1) {
                        seekBar.setProgress(msec);
                        setTimeText(TimeFormatter.format(msec));
                    } else {
                        seekBar.setProgress(msec);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // The next poll is posted on whichever view exists: the seek bar when
                        // there is one, otherwise the time view.
                        seekBar.postDelayed(this, 1000);
                    }
                } else {
                    int msec = audioService.getPosition();
                    if (msec != -1) {
                        setTimeText(TimeFormatter.format(msec));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    @Override
    public void onItemClick(int trackIndex) {
        if (trackIndex < 0) {
            return;
        }

        playTrack(trackIndex);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                // Track info is offered only when the row's item exists. A null item gets a
                // generic header and no info entry, but may still get the sound and share entries
                // below.
                contextMenu.add(
                        6,
                        trackIndex,
                        0,
                        R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, since a device without a phone radio has no
            // ringtone to set; notification and alarm entries need only their flags.
            if (ringtoneEnabled && isPhoneAvailable()) {
                contextMenu.add(
                        1,
                        trackIndex,
                        0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                contextMenu.add(2,
                        trackIndex,
                        0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                contextMenu.add(
                        3,
                        trackIndex,
                        0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                contextMenu.add(
                        4,
                        trackIndex,
                        0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio177866_activity_title);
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
        return getResources()
                .getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingPermissionType != -1 &&
                            pendingPermissionTrack != -1) {
                        setSoundWithPermission(pendingPermissionType,
                                pendingPermissionTrack);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            final int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // Play hands this playlist to the service first, so that the PLAY intent's
                    // track index refers to this list. The index is the playlist's current one, or
                    // 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent playIntent = new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    playIntent
                            .putExtra("com.elnovan.tokyo.extra.TRACK_INDEX", playlist != null
                                    ? playlist.getCurrentIndex()
                                    : 0);
                    // The player type 3 sent here is the same value this activity writes into
                    // audioService.playerType on every handoff.
                    playIntent.putExtra(
                            "com.elnovan.tokyo.extra.PLAYER_TYPE",
                            3);
                    startService(playIntent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(stopIntent);
                }
            } else if (viewId == R.id.prev) {
                // When the service holds this playlist, the previous action goes to the service,
                // which changes the track and broadcasts the change. Otherwise only the local
                // cursor moves back and the rows are redrawn to show the new selection, without
                // starting playback.
                if (isPlayingPlaylist()) {
                    Intent prevIntent = new Intent(
                            audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(prevIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter =
                                recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast
                                .makeText(
                                        this,
                                        R.string.error_no_playlist,
                                        Toast.LENGTH_LONG)
                                .show();
                    }
                }
            } else if (viewId == R.id.next) {
                // Same split as previous. The local branch calls advance with reason MANUAL, so
                // the playlist applies its own shuffle and repeat rules to find the next row.
                if (isPlayingPlaylist()) {
                    Intent nextIntent = new Intent(
                            audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.advance(
                                Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter =
                                recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast
                                .makeText(
                                        this,
                                        R.string.error_no_playlist,
                                        Toast.LENGTH_LONG)
                                .show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE. Any mode other than SEQUENTIAL
                // counts as on, so the next tap turns it off.
                final Playlist.ShuffleMode shuffleMode =
                        getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode
                        .SEQUENTIAL) {
                    setShuffleMode(
                            Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(
                            Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, toasting each new state.
                // Without a playlist the cycle starts from OFF, so the first tap selects
                // ONE_TRACK.
                final Playlist.RepeatMode repeatMode =
                        playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(
                                Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(
                                Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(
                                Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        AudioItem item;
        final int itemId = menuItem.getItemId();
        // An item id of -1 carries no track index, so the item is passed to the superclass before
        // any group is looked at.
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }

        switch (menuItem.getGroupId()) {
            // Sound groups 1 to 3 need WRITE_SETTINGS first. If it is already allowed, the flow
            // goes on to the storage permission; otherwise the settings screen is opened, and
            // onActivityResult resumes the same request afterwards.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, itemId);
                    } else {
                        showWriteSettingsDialog(1, itemId);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, itemId);
                    } else {
                        showWriteSettingsDialog(2, itemId);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, itemId);
                    } else {
                        showWriteSettingsDialog(3, itemId);
                    }
                }
                break;
            // Shares the long-pressed track through a plain-text ACTION_SEND. The app-name text is
            // used only if buildNowPlayingText returned an empty string, and a missing playlist or
            // item shows an error toast instead of sharing.
            case 4:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        item = playlist.getItem(itemId);
                        if (item != null) {
                            String text = buildNowPlayingText(item);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to,
                                        AppUtils.getAppName(this, fallbackTitleResId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast
                                    .makeText(
                                            this,
                                            R.string.error_could_not_get_selected_item,
                                            Toast.LENGTH_LONG)
                                    .show();
                        }
                    } else {
                        Toast
                                .makeText(
                                        this,
                                        R.string.error_no_playlist,
                                        Toast.LENGTH_LONG)
                                .show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Track info stores the item and opens progress dialog 3. The lookup itself starts in
            // onPrepareDialog, which also runs when the dialog is restored after recreation.
            case 6:
                if (playlist != null) {
                    item = playlist.getItem(itemId);
                    if (item != null) {
                        pendingTrackItem = item;
                        showDialog(3);
                    }
                }
                break;
            // Download-then-play, for downloadable non-live items only. A PLAY intent for the
            // AudioService is wrapped in a PendingIntent and given to the cache service, so that
            // playback of this track can start once the file is cached. The intent also carries
            // the playlist id, the manager's action prefix, the title, and a second PendingIntent
            // that reloads the saved playlist file.
            case 11:
                if (playlist != null) {
                    item = playlist.getItem(itemId);
                    if (item != null && item.isDownloadable() &&
                            !item.type.isLiveStream()) {
                        // Each PendingIntent gets its own IdGenerator request code, because
                        // PendingIntent.getService with an equal intent and the same request code
                        // would hand back the existing PendingIntent instead of a new one.
                        int autoPlayRequestId = IdGenerator.next();
                        final Playlist filePlaylist = playlist;
                        final String title = item.title;
                        Intent autoPlayIntent = new Intent(
                                "com.elnovan.tokyo.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);
                        autoPlayIntent
                                .putExtra("com.elnovan.tokyo.extra.TRACK_INDEX",
                                        itemId);
                        autoPlayIntent.putExtra(
                                "com.elnovan.tokyo.extra.PLAYER_TYPE",
                                3);
                        if (filePlaylist != null) {
                            autoPlayIntent.putExtra(
                                    "com.elnovan.tokyo.extra.PLAYLIST_ID",
                                    filePlaylist.id);
                        }
                        autoPlayIntent.putExtra(
                                "com.elnovan.tokyo.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio177866_PlaylistManager
                                        .getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            autoPlayIntent.putExtra(
                                    "com.elnovan.tokyo.extra.TITLE",
                                    title);
                        }
                        // The load intent names "Radio177866_playlist.json", the same file that
                        // expandPlaylist and savePlaylist write, so the track index refers to the
                        // saved list.
                        Intent playlistLoadIntent = Radio177866_PlaylistManager
                                .createLoadIntent(this,
                                        "Radio177866_playlist.json");
                        PendingIntent playlistLoadPendingIntent = PendingIntent
                                .getService(this,
                                        IdGenerator.next(),
                                        playlistLoadIntent, 0);
                        autoPlayIntent.putExtra(
                                "com.elnovan.tokyo.extra.PLAYLIST_LOAD_INTENT",
                                playlistLoadPendingIntent);

                        PendingIntent autoPlayPendingIntent = PendingIntent
                                .getService(this,
                                        autoPlayRequestId,
                                        autoPlayIntent,
                                        0);
                        // A null PendingIntent shows the "unable to start audio service" toast.
                        // Otherwise the download goes through the bound cache service, or through
                        // a DOWNLOAD intent with AUTOPLAY true when no cache service is bound.
                        if (autoPlayPendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(
                                        item.uri, false, true,
                                        autoPlayPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "com.elnovan.tokyo.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent
                                        .putExtra(
                                                "com.elnovan.tokyo.extra.FROM_URI",
                                                item.uri);
                                downloadIntent.putExtra(
                                        "com.elnovan.tokyo.extra.AUTOPLAY", true);
                                downloadIntent
                                        .putExtra(
                                                "com.elnovan.tokyo.extra.AUTOPLAY_INTENT",
                                                autoPlayPendingIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast
                                    .makeText(
                                            this,
                                            R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                }
                break;
            // Download without playback. It uses the same eligibility rule as above, and the
            // intent fallback passes AUTOPLAY false.
            case 12:
                if (playlist != null) {
                    item = playlist.getItem(itemId);
                    if (item != null && item.isDownloadable() &&
                            !item.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(item.uri);
                        } else {
                            Intent downloadIntent = new Intent(
                                    "com.elnovan.tokyo.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            downloadIntent.putExtra("com.elnovan.tokyo.extra.FROM_URI",
                                    item.uri);
                            downloadIntent.putExtra("com.elnovan.tokyo.extra.AUTOPLAY",
                                    false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            // Cancelling a download needs a bound cache service; with none bound, the choice does
            // nothing.
            case 13:
                if (playlist != null) {
                    if (audioCacheService != null) {
                        item = playlist.getItem(itemId);
                        if (item != null) {
                            audioCacheService.cancelDownload(item.uri);
                        }
                    }
                }
                break;
            // Groups 14 and 15 both play the chosen track through playTrack, the same path as a
            // row tap.
            case 14:
            case 15:
                playTrack(itemId);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause applies only when the service holds this playlist and the chosen row is its
            // current track, so pausing from another row's menu does nothing.
            case 16:
                if (audioService != null && playlist != null && (
                        playlist.matches(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(itemId))) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            // Stop uses the same guard as pause: this playlist must be in the service and the
            // chosen row must be current.
            case 17:
                if (audioService != null && playlist != null && (
                        playlist.matches(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(itemId))) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                break;
            // Resets a track's progress. For the service's current track it resets the service and
            // zeroes the cached progress; for any other track it only zeroes the cached progress,
            // and only when a cache service is bound. The rows are redrawn only when something was
            // reset.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean resetWidget = false;
                    if (playlist.matches(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.reset();
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(
                                    playlist.getUri(itemId),
                                    0);
                        }
                        resetWidget = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(
                                playlist.getUri(itemId),
                                0);
                        resetWidget = true;
                    }
                    if (resetWidget) {
                        RecyclerView.Adapter adapter = recyclerView
                                .getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deleting a cached file goes through the bound cache service, or through a DELETE
            // intent to AudioCacheService with the item's URI when none is bound.
            case 19:
                if (playlist != null) {
                    item = playlist.getItem(itemId);
                    if (item != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(item.uri);
                        } else {
                            Intent deleteIntent = new Intent(
                                    "com.elnovan.tokyo.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            deleteIntent
                                    .putExtra(
                                            "com.elnovan.tokyo.extra.FROM_URI",
                                            item.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean isDialogShowing = false;
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio177866_activity_title);

        // The controls layout is chosen at runtime through the stub. setInflatedId(View.NO_ID)
        // gives the inflated layout no id of its own, and if inflation returns nothing the stub is
        // hidden.
        ViewStub viewStub = (ViewStub) findViewById(
                R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // The button fields are null on a new activity; each is looked up only if not already
        // cached and only gets a listener if it was found.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(
                    R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(
                    R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(
                    R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // The recycler view is dereferenced without a null check, so the audio_main layout must
        // contain R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (fallbackTitleResId == -1) {
            fallbackTitleResId = AppUtils
                    .getStationId(this);
        }

        // Restores the state that onSaveInstanceState wrote, under the same keys. A restored
        // pending track item or showing dialog counts as a dialog being on screen, which changes
        // the load age used below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState
                    .getBoolean("ShowingTrackInfo");
            isDialogShowing = showingTrackInfo;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState
                    .getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                isDialogShowing = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState
                    .getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState
                    .getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState
                    .getInt("TrackInfoScrollY", 0);

            // The restored status text is put straight back into the title view, so the last
            // now-playing or error text survives rotation.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshPending = savedInstanceState
                    .getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState
                    .getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState
                    .getBoolean("PlaylistIsExpandable");
        }

        final Intent startingIntent = getIntent();
        boolean fromNotification = false;
        if (startingIntent != null) {
            // Auto-play from the starting intent is honoured only on a fresh start; a recreated
            // activity reads -1, so it does not restart the track after rotation.
            autoPlayTrackIndex = savedInstanceState == null
                    ? startingIntent.getIntExtra("AutoPlayTrack", -1)
                    : -1;
            fromNotification = startingIntent
                    .getBooleanExtra("fromNotification", false);
        }

        autoPlayOnStart = savedInstanceState == null &&
                !fromNotification;

        // When the playlist manager is already loading, this activity does not start another load
        // or expand. It waits for the manager's broadcast and only decides whether to show the
        // refresh action and the progress spinner.
        boolean loading = Radio177866_PlaylistManager
                .isLoading(this);

        if (!loading) {
            playlistExpandable = Playlist
                    .isExpandable(this,
                            R.array.Radio177866_track_types,
                            R.array.Radio177866_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The saved playlist may be up to 86,400,000 ms old (1000 × 60 × 60 × 24, one
                // day). When a track-info dialog was showing, the maximum age passed is 0 instead.
                final long maxAge =
                        !showingTrackInfo && !isDialogShowing
                                ? 1000 * 60 * 60 * 24
                                : 0;
                loadPlaylist(maxAge);
            } else {
                // A non-expandable list is built right here from the resource arrays. It uses the
                // same path, expand mode, stored shuffle mode, default repeat mode OFF and
                // class-name playlist id as expandPlaylist, then goes straight to the adapter with
                // no manager round trip.
                Playlist.PlaylistExpander expander =
                        new Playlist.PlaylistExpander(this);
                expander.path = "Radio177866/radio_playlist_630050_504518_177866";
                expander =
                        expander
                                .withTracks(this,
                                        R.array.Radio177866_track_files,
                                        R.array.Radio177866_track_titles,
                                        R.array.Radio177866_track_descriptions,
                                        R.array.Radio177866_track_types);
                expander.expandMode =
                        Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = RepeatModeDefault();
                expander.playlistId = getClass().getName();
                playlist = expander.build();
                refreshPlaylistAdapter();
            }
        } else {
            // Expandability is computed here only on a fresh start; a recreated activity already
            // restored it and the refresh flag from saved state.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist
                        .isExpandable(this,
                                R.array.Radio177866_track_types,
                                R.array
                                        .Radio177866_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio177866_PlaylistManager
                    .isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Routes the hardware volume keys to the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

        AdManager.loadInto(this, contentAdLayout);

        // getDefaultDisplay can return null, in which case displayRotation keeps -1.
        WindowManager wm = (WindowManager)
                getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Passing -1 makes applyColorScheme take the color from the toolbar theme instead of an
        // explicit value.
        applyColorScheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView because onPrepareDialog fills its
                // fields and onSaveInstanceState reads its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true);
                android.support.v7.app.AlertDialog.Builder trackInfoBuilder = builder.setView(trackInfoView).setPositiveButton(R.string.ok_button,
                        new DialogInterface.OnClickListener() {
                            // OK and cancel both clear showingTrackInfo, so the saved state will
                            // not report a visible sheet after it closes.
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        });
                trackInfoBuilder = trackInfoBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = trackInfoBuilder.create();
                break;

            case 3:
                ProgressDialog prog = new ProgressDialog(this);
                dialog = prog;
                prog.setMessage(getString(R.string.getting_track_info));
                prog.setIndeterminate(true);
                prog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the spinner cancels the running lookup and removes the
                        // dialog, so onPrepareDialog runs again (and starts a new lookup) the next
                        // time dialog 3 is shown. The listener does nothing when no task is set.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Calls the superclass overload that also takes the inflater and a flag passed as false.
        return super.onCreateOptionsMenu(inflater,
                menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

        AdManager.loadInto(this, contentAdLayout);
    }

    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        switch (item.getItemId()) {
            // The go-to-current-track item only shows the no_current_track toast and does not
            // scroll the list.
            case R.id.goto_current_track:
                Toast.makeText(this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG)
                        .show();
                handled = true;
                break;
            // A manual refresh first saves the list position, so that restoreListScroll can return
            // to it when the expanded playlist arrives.
            case R.id.refresh:
                saveListState();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.share:
                String text = "";
                // Share text comes from the service when it has a track: its now-playing text
                // (unless that is the no_track placeholder) plus the current item's URI. Otherwise
                // it is built from the local playlist's current item, and only if both give
                // nothing is the app name used.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUri()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                } else if (playlist != null &&
                        playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to,
                            AppUtils.getAppName(this, fallbackTitleResId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
        }

        // Unhandled items, and repeat items chosen with no playlist, go to the superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Content is written only while showingTrackInfo is set and the view exists, so a
                // sheet re-shown after dismissal keeps what it had.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty or missing title is replaced by the track_has_no_title string,
                        // so the sheet never shows a blank title.
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                                ? trackInfoTitle
                                : getString(R.string.track_has_no_title));
                    }

                    // Artist, album, year, stream statistics and description all follow the same
                    // pattern: heading, divider line and text are made visible together when the
                    // value is non-empty, and all three are hidden otherwise, so no empty heading
                    // is left behind.
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView)
                            trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The scroll restore is posted instead of run at once, so it happens
                            // after the newly set description has been laid out and the saved
                            // trackInfoScrollY is reachable.
                            final ScrollView scrollView = (ScrollView)
                                    trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case 3:
                // Without a pending item there is nothing to look up, so the spinner is removed
                // and "No selected item" is toasted. This path is posted to the UI handler like
                // the others.
                if (pendingTrackItem != null) {
                    final AudioItem item = pendingTrackItem;
                    // Live streams get remote statistics. A URL equal to lastBadUrl skips the
                    // network and shows the sheet with empty statistics right away.
                    if (item.type.isLiveStream()) {
                        if (isNewUrl(item.uri)) {
                            pendingTrackItem = item;
                            // onResult shows the sheet with the fetched statistics. onError only
                            // records the URL for the codes named below and leaves the spinner as
                            // it is.
                            final RemoteTrackInfoTask.ResultListener listener = new RemoteTrackInfoTask.ResultListener() {
                                @Override
                                public void onResult(StreamStats stats) {
                                    showTrackInfo(item, stats);
                                }

                                @Override
                                public void onError(String html, int code) {
                                    // Codes -1 and -3 (no statistics, an error status) mark the
                                    // stream, so it is not asked again.
                                    if (code == -3 || code == -1) {
                                        lastBadUrl = html;
                                    }
                                }

                                public void onFailure(Exception e) {
                                    // A CancellationException marks a cancelled lookup. It shows
                                    // no error and leaves the cleanup to the canceller.
                                    if (e instanceof CancellationException) {
                                        return;
                                    }

                                    trackInfoTask = null;
                                    pendingTrackItem = null;

                                    if (uiHandler != null) {
                                        uiHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                removeDialog(3);

                                                String message = "Stream info error";
                                                Toast.makeText(Radio177866.this, message, Toast.LENGTH_LONG).show();

                                                getAnalyticsEventName();
                                                getActivityTitleForAnalytics();
                                            }
                                        });
                                    }
                                }
                            };
                            // The task is stored before it is executed, so the dialog's cancel
                            // listener and onDestroy can cancel it.
                            RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(listener);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(item.uri);
                        } else {
                            showTrackInfo(item, StreamStats.empty());
                        }
                    } else {
                        // Files and non-live streams read tags instead. Both the asset task and
                        // the stream task report to the same callback, which shows the sheet or
                        // the "File info error" toast.
                        pendingTrackItem = item;
                        final TrackInfoCallback listener =
                                new TrackInfoCallback() {
                                    @Override
                                    public void onTrackInfo(TrackInfo fileInfo) {
                                        // Fetched tags are set on a copy, so the playlist's own
                                        // item is not modified. Tags that could not be read fail
                                        // the lookup.
                                        AudioItem newItem = null;
                                        if (fileInfo != null) {
                                            newItem = new AudioItem(item.title, item.description, item.uri, item.type);
                                            newItem.artist = fileInfo.artist;
                                            newItem.album = fileInfo.album;
                                            newItem.year = fileInfo.year;
                                        } else {
                                            onFailure(null);
                                            return;
                                        }

                                        // newItem is never null at this point, because a null
                                        // fileInfo has already returned through onFailure; the
                                        // fallback to item is only defensive.
                                        showTrackInfo(newItem != null ? newItem : item, StreamStats.empty());
                                    }

                                    public void onFailure(Exception e) {
                                        if (e instanceof CancellationException) {
                                            return;
                                        }
                                        trackInfoTask = null;
                                        pendingTrackItem = null;
                                        if (uiHandler != null) {
                                            uiHandler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    removeDialog(3);

                                                    String message = "File info error";
                                                    Toast.makeText(Radio177866.this, message, Toast.LENGTH_LONG).show();

                                                    getAnalyticsEventName();
                                                    getActivityTitleForAnalytics();
                                                }
                                            });
                                        }
                                    }
                                };
                        // Bundled assets are opened by path. For example, playlist folder "music"
                        // and uri "a.mp3" give "music/a.mp3"; an empty or null folder uses the uri
                        // alone.
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            trackInfoTask = assetTask;
                            try {
                                String url = item.uri;
                                String folder = playlist.folder;
                                String path = folder != null && !"".equals(folder)
                                        ? folder + "/" + url
                                        : url;
                                AssetFileDescriptor descriptor = getAssets().openFd(path);
                                assetTask.execute(descriptor);
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);

                                            String message = "File info error";
                                            Toast.makeText(Radio177866.this, message, Toast.LENGTH_LONG).show();

                                            getAnalyticsEventName();
                                            getActivityTitleForAnalytics();
                                        }
                                    });
                                }
                                return;
                            }
                        } else {
                            StreamInfoTask streamTask = new StreamInfoTask(listener);
                            trackInfoTask = streamTask;
                            streamTask.execute(item.uri);
                        }
                    }
                } else {
                    if (uiHandler != null) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);

                                String message = "No selected item";
                                Toast.makeText(Radio177866.this, message, Toast.LENGTH_LONG).show();

                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            }
                        });
                    }
                }
                break;

            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(
                        requestCode,
                        permissions,
                        grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio177866_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                final long maxAge = 1000 * 60 * 60 * 24;
                loadPlaylist(maxAge);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player type is re-read on every start, so a change made in preferences elsewhere is
        // used when the activity returns.
        streamMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent bindServiceIntent = new Intent(
                    "com.elnovan.tokyo.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            bindServiceIntent
                    .putExtra("com.elnovan.tokyo.extra.PLAYER_TYPE",
                            3);
            bindService(
                    bindServiceIntent,
                    audioServiceConnection,
                    BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter(
                    "com.elnovan.tokyo.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.elnovan.tokyo.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.elnovan.tokyo.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.elnovan.tokyo.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.elnovan.tokyo.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager
                        .registerReceiver(audioReceiver,
                                audioFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter(
                    "com.elnovan.tokyo.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.elnovan.tokyo.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager
                        .registerReceiver(
                                setRingtoneReceiver,
                                setRingtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter plFilter = new IntentFilter(
                    "com.elnovan.tokyo.Radio177866.PlaylistManager.broadcast.PLAYLIST_LOADED");
            plFilter.addAction(
                    "com.elnovan.tokyo.Radio177866.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            plFilter.addAction(
                    "com.elnovan.tokyo.Radio177866.PlaylistManager.broadcast.PLAYLIST_SAVED");
            plFilter.addAction(
                    "com.elnovan.tokyo.Radio177866.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            plFilter.addAction(
                    "com.elnovan.tokyo.Radio177866.PlaylistManager.broadcast.ERROR");
            plFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager
                        .registerReceiver(playlistReceiver,
                                plFilter);
            }
        }

        // The now-playing display is refreshed here even before the binding completes;
        // onServiceConnected refreshes it again once the service is known.
        updateNowPlaying();
    }

    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio177866_PlaylistManager
                .isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding also covers a bind that has not connected yet, so a connection still in flight
        // is released rather than leaked.
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager
                    .unregisterReceiver(
                            setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager
                    .unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The title and seek bar references are dropped so they are looked up again on the next
        // start, and the playTrack/updateNowPlaying title rule sees the title as unset.
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int barColor, int textColor) {
        if (barColor != -1) {
            toolbarColor = barColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyColorScheme(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Returns false for null and for the URL that last failed its statistics lookup, so a failed
     * stream is not queried again. Any other URL counts as new.
     */
    private boolean isNewUrl(String url) {
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * May be called from a lookup task's callback, so all UI work is posted to the UI handler. The
     * task and pending item are cleared first, so a cancel on the spinner arriving later finds
     * nothing to cancel.
     */
    void showTrackInfo(
            final AudioItem item,
            final StreamStats stats) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String metadata = "";
                    if (stats != null && stats != StreamStats.empty()) {
                        final String newline = System.getProperty("line.separator");
                        // With a stream song title the sheet title becomes the item title, a blank
                        // line, then the song. For example "Station" and "Song" give "Station",
                        // empty line, "Song".
                        trackInfoTitle = stats.getSongTitle().length() > 0
                                ? (item.title + newline + newline +
                                stats.getSongTitle())
                                : item.title;
                        // The statistics block lists online or offline status, then current and
                        // unique listeners, peak listeners, max listeners and bitrate, one per
                        // line, using the platform line separator.
                        metadata = getString(stats.online != 0
                                        ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline)
                                + newline +
                                getString(R.string.metadata_current_listeners,
                                        stats.currentListeners,
                                        stats.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners,
                                        stats.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners,
                                        stats.maxListeners) + newline +
                                getString(R.string.metadata_bitrate,
                                        stats.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = metadata;

                    // The item's own artist, album and year are shown. A stream's are empty, so the
                    // previous track's values never show.
                    trackInfoArtist = item.artist;
                    trackInfoAlbum = item.album;
                    trackInfoYear = item.year;
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // The spinner is removed before dialog 2 is shown, so the two dialogs never
                    // overlap; showDialog then runs onPrepareDialog with the fields just set.
                    showDialog(2);
                    isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * Applies the shuffle mode to the local list and to the service's list, which may be different
     * instances, then stores the mode's enum name under PLAYLIST_MODE, which getShuffleMode reads
     * back with valueOf. commit writes synchronously, so the value is on disk before any reload.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Applies the repeat mode through the service and to the local list, then stores the enum name
     * under REPEAT_MODE. A null or empty message skips the toast, which is how the options menu
     * avoids one.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    // Carries the service's current track position and state over to a newly loaded playlist
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.validate();
                // When the service already holds the current instance, no index mapping is needed.
                // Otherwise a service list that does not match the new one is left untouched: the
                // method returns early and does not hand over the new list.
                if (!servicePlaylist.isSame(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's current index is reused when its item is still the service's
                    // current item. Otherwise the current item is searched for in the new list,
                    // first as an item and then by URI, and an item found in neither leaves the
                    // index at -1.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(
                            servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index outside the new list (including -1) leaves the new list's own
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied only when the service had a list; the new list then
                // replaces the service's list in both cases.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the button constant; back
     * or an outside touch goes to the cancel listener instead.
     */
    private void showPermissionDialog(
            String message,
            DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(R.string.ok_button, onClickListener)
                .setNegativeButton(R.string.cancel_button, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Exactly one of play and pause is visible. Pause is shown only when the service reports
     * playing and holds this playlist, so another list playing in the service still shows play
     * here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playing = isPlaying &&
                isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)
                    findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)
                    findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Stores the pending request, then asks the user to open the system write-settings screen for
     * this package. The result returns with request code 50 to onActivityResult, which resumes or
     * drops the request.
     */
    private void showWriteSettingsDialog(
            final int ringtoneType,
            final int trackIndex) {
        pendingPermissionType = ringtoneType;
        pendingPermissionTrack = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onClickListener =
                new DialogInterface.OnClickListener() {
                    public void onClick(
                            DialogInterface dialogInterface,
                            int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:" +
                                        "com.elnovan.tokyo"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                };
        DialogInterface.OnCancelListener onCancelListener =
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                };
        showPermissionDialog(message, onClickListener, onCancelListener);
    }

    /**
     * Empty messages are ignored. The one Toast is created on first use with empty text and then
     * only has its text replaced, so a new message cuts off the previous one.
     */
    private void showToast(String message) {
        if (message == null || message.length() <= 0) {
            return;
        }

        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }

        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * Picks the color for the controls: an explicit value, or one read from the toolbar_theme
     * attribute when -1 is passed, leaving the previous value if the theme has none. Play, pause
     * and stop icons are tinted with SRC_IN, which keeps each icon's shape and replaces its color,
     * and the title and time text take the same color.
     */
    private void applyColorScheme(int themeColor) {
        if (themeColor != -1) {
            toolbarThemeColor = themeColor;
        } else {
            int titleThemeAttr = ThemeUtils
                    .getThemeResId(
                            this,
                            R.attr.toolbar_theme);
            if (titleThemeAttr != 0) {
                toolbarThemeColor = ThemeUtils
                        .getToolbarColor(ThemeUtils.getThemedContext(
                                this,
                                titleThemeAttr));
            }
        }

        // The text color defaults to the theme color and is replaced by the theme's accent color
        // when a toolbar theme attribute exists.
        toolbarTextColor = toolbarThemeColor;
        int titleThemeAttr = ThemeUtils.getThemeResId(this,
                R.attr.toolbar_theme);
        if (titleThemeAttr != 0) {
            toolbarTextColor = ThemeUtils
                    .getAccentColor(ThemeUtils.getThemedContext(this, titleThemeAttr), toolbarThemeColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(toolbarThemeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(toolbarThemeColor);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid and
     * the item is not a live stream, then starts SetRingtoneService with the item, the playlist
     * folder and the RingtoneManager type. Each failed check ends with a toast.
     */
    private void startSetRingtone(int trackIndex,
                                  final int ringtoneType) {
        AudioItem item = null;
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String message = getString(
                                R.string.unable_to_set_live_stream,
                                getSoundTypeName(ringtoneType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG)
                                .show();
                        return;
                    }
                    // On a device without telephony only the ringtone type is refused;
                    // notification and alarm sounds still go ahead.
                    if (!isPhoneAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(
                                this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG)
                                .show();
                    } else {
                        final Intent setRingtoneIntent = new Intent(
                                this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.elnovan.tokyo.SetRingtoneService.AUDIO_ITEM", item);
                        setRingtoneIntent.putExtra("com.elnovan.tokyo.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtoneIntent.putExtra(
                                "com.elnovan.tokyo.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(setRingtoneIntent);
                    }
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast.makeText(
                        this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            final String message = getString(
                    R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The time view is looked up lazily and cached; if the layout has none, the text is dropped.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)
                    findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Selects the track locally, hands the playlist to the service and starts it through a PLAY
     * intent with the index. If not yet bound, it also binds with BIND_AUTO_CREATE, so the
     * now-playing display catches up on connect.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        // The item is taken from the adapter, not the playlist, so a track index the adapter
        // cannot resolve starts nothing, and nothing starts while the service is unbound either.
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(trackIndex);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            playIntent.putExtra("com.elnovan.tokyo.extra.TRACK_INDEX",
                    trackIndex);
            startService(playIntent);
            // Clearing the cached title view makes the following updateNowPlaying write the new
            // track's title, since it sets the title only when that field is null.
            trackTitleView = null;
            // When not bound, the PLAY intent is reused for the bind, and onServiceConnected
            // updates the display once the service connects.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(
                        playIntent, audioServiceConnection, BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }

    /**
     * Every title shown goes through here, so statusText always mirrors the view and is what
     * onSaveInstanceState stores.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)
                    findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Accepts only the three RingtoneManager types used by this activity; any other value throws
     * IllegalArgumentException instead of returning a name.
     */
    private String getSoundTypeName(int soundType) {
        int id;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException(
                        "Invalid type: " + soundType);
        }
        return getString(id);
    }

    /**
     * Returns "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Expands the refresh item's action view to show progress. If the menu has not been created
     * yet, the request is remembered in refreshPending and carried out in onCreateOptionsMenu.
     */
    private void startRefreshProgress() {
        boolean pending = true;

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        }

        refreshPending = pending;
    }

    /**
     * Collapses the progress view if the menu item exists, and always clears the remembered
     * request so a later menu creation does not restart it.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshPending = false;
    }

    /**
     * Asks the playlist manager to expand the track list. A playlist with the path, modes and id
     * but no tracks is handed over through setLoadedPlaylist, and the resource array ids go in the
     * intent. The manager then saves the result to the JSON file and broadcasts PLAYLIST_EXPANDED,
     * which PlaylistManagerReceiver applies.
     */
    private void expandPlaylist() {
        Intent pmIntent = new Intent(
                "com.elnovan.tokyo.Radio177866.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio177866_PlaylistManager.class);

        Playlist.PlaylistExpander expander =
                new Playlist.PlaylistExpander(this);
        expander.path = "Radio177866/radio_playlist_630050_504518_177866";
        expander.expandMode =
                Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = RepeatModeDefault();
        expander.playlistId = getClass().getName();

        Playlist bootstrapPlaylist = expander.build();
        Radio177866_PlaylistManager.setLoadedPlaylist(bootstrapPlaylist);
        pmIntent.putExtra("com.elnovan.tokyo.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio177866_track_files);
        pmIntent.putExtra("com.elnovan.tokyo.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio177866_track_titles);
        pmIntent.putExtra("com.elnovan.tokyo.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio177866_track_descriptions);
        pmIntent.putExtra("com.elnovan.tokyo.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio177866_track_types);
        pmIntent.putExtra("com.elnovan.tokyo.PlaylistManager.extra.FILENAME",
                "Radio177866_playlist.json");
        // Saving after expanding writes the JSON file that later LOAD requests and the download
        // auto-play reload intent read.
        pmIntent.putExtra("com.elnovan.tokyo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(pmIntent);

        startRefreshProgress();
    }

    /**
     * Asks the manager to load the saved JSON file no older than maxAgeMillis. PLAYLIST_LOADED
     * installs it; PLAYLIST_NOT_LOADED makes the receiver fall back to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent pmIntent = new Intent(
                "com.elnovan.tokyo.Radio177866.PlaylistManager.action.LOAD",
                null,
                this,
                Radio177866_PlaylistManager.class);
        pmIntent.putExtra("com.elnovan.tokyo.PlaylistManager.extra.FILENAME",
                "Radio177866_playlist.json");
        pmIntent.putExtra("com.elnovan.tokyo.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(pmIntent);
    }

    /**
     * Scrolls to the saved "listIndex", or to the top when none is stored. It runs after each
     * adapter refresh, so a newly loaded list opens where the user left it.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            final int listIndex = prefs.getInt(
                    "listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible. Playback state and
     * current index are added only when a playlist exists.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences prefs =
                    getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor =
                        prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString(
                                "playerState",
                                playlist.playbackState.name());
                        editor.putInt(
                                "currentTrack",
                                playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Creates the adapter on first use, otherwise swaps the playlist into the existing one, then
     * restores the scroll position. Auto-play follows the same one-shot rule as
     * onServiceConnected, so whichever of the two finds both a playlist and a service first starts
     * the requested track.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(this, this,
                            this, playlist, R.layout.audio_list_row_radio177866));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)
                    recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListScroll();

        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean sameList = playlist.matches(audioService.getPlaylist());
                // For example, a service stopped or paused on another list starts the requested
                // track, while one paused on this same list keeps its track.
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
                autoPlayOnStart = false;
            } else if (autoPlayOnStart) {
                boolean sameList = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(0);
                }
                autoPlayOnStart = false;
            }
        }
    }

    /**
     * All shuffle and repeat choices are stored in this one named preferences file, separate from
     * the activity-private file used for list position.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences(
                "com.elnovan.tokyo.AudioActivity",
                MODE_PRIVATE);
    }

    /**
     * The stored PLAYLIST_MODE wins. Without it the mode comes from the local playlist, then from
     * the service, then defaults to SEQUENTIAL. A stored name that is not a ShuffleMode constant
     * makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getAppPreferences();
        String storedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (storedMode != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(storedMode);
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Does nothing unless the service holds this playlist. With a track it shows the position and,
     * while playing, schedules progressRunnable one second ahead; without a track it shows "0:00".
     * The play/pause buttons are set last.
     */
    private void updateNowPlaying() {
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.hasTrack()) {
                // The title is written only when the cached view is null, which happens after
                // onStop and after playTrack clear it, so the broadcasts' title text is not
                // overwritten on every refresh.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int msec = audioService.getPosition();
                if (msec != -1) {
                    setTimeText(TimeFormatter.format(msec));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressRunnable, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The playlist is handed to the manager through the static loaded-playlist slot before the
     * SAVE intent starts, so the manager can read it when it handles the save.
     */
    private void savePlaylist() {
        Intent pmIntent = new Intent(
                "com.elnovan.tokyo.Radio177866.PlaylistManager.action.SAVE",
                null,
                this,
                Radio177866_PlaylistManager.class);
        pmIntent.putExtra("com.elnovan.tokyo.PlaylistManager.extra.FILENAME",
                "Radio177866_playlist.json");
        Radio177866_PlaylistManager.setLoadedPlaylist(playlist);
        startService(pmIntent);
    }

    /**
     * Returns true when the service holds a list matching this one, whatever the playback state;
     * every service-driven UI update here is gated by this check.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null &&
                        playlist.matches(audioService.getPlaylist());
    }

    /**
     * From API 23 on, modifying system settings needs the user-granted WRITE_SETTINGS access
     * checked by Settings.System.canWrite; earlier versions allow it.
     */
    private boolean canWriteSettings() {
        boolean allowed = true;

        if (Build.VERSION.SDK_INT >= 23) {
            allowed = Settings.System.canWrite(this);
        }

        return allowed;
    }

    /**
     * A missing TelephonyManager counts as available; otherwise any phone type other than
     * PHONE_TYPE_NONE (0) does.
     */
    private boolean isPhoneAvailable() {
        TelephonyManager telephonyManager = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null ||
                telephonyManager.getPhoneType() != 0;
    }

    /**
     * Only MEDIA_MOUNTED counts; a read-only mount or missing card returns false.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Applies the playlist manager's results. A load or expand installs the manager's playlist
     * while keeping the current repeat and shuffle modes; a missing saved list falls back to
     * expanding; expand errors stop the spinner. The saved broadcast needs no action.
     */
    public class PlaylistManagerReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.elnovan.tokyo.Radio177866.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the service should be handed the new list is decided before the playlist
                // is replaced, because afterwards matches would compare against the new list. A
                // service with no list counts as playing this one.
                boolean alreadyPlaying = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist()
                                        .matches(playlist));
                // A loaded playlist carries whatever modes were saved with it. They are
                // overwritten with the current repeat and shuffle modes.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio177866_PlaylistManager
                        .getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    // A freshly loaded list is written back at once, so the saved copy carries the
                    // current modes and the index set by syncServicePlaylist.
                    savePlaylist();
                    if (alreadyPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlaying();
                    // After a load, a service that is paused on this list starts the blinking time
                    // display again, as onServiceConnected does.
                    if (audioService != null && isPlayingPlaylist() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.elnovan.tokyo.Radio177866.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list, for example one older than the age limit, leads to a fresh
                // expansion from the resources.
                expandPlaylist();
            } else if ("com.elnovan.tokyo.Radio177866.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same installation steps as a load, except the expand request already asked the
                // manager to save, so no savePlaylist call follows.
                boolean alreadyPlaying = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist()
                                        .matches(playlist));
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio177866_PlaylistManager
                        .getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    if (alreadyPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshProgress();
            } else if ("com.elnovan.tokyo.Radio177866.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.elnovan.tokyo.Radio177866.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status arrives as a PlaylistStatus name; only ERROR_EXPANDING is acted on,
                // stopping the spinner started by expandPlaylist.
                String statusString = intent.getStringExtra(
                        "com.elnovan.tokyo.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus
                            .valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Background pass that reconciles the cache service's per-track state with the files on disk
     * and with the service's playback. It reads its activity through the activity field. It
     * returns whether anything changed, so onPostExecute redraws the rows only when needed.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio177866 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;
            if (activity.playlist != null &&
                    activity.audioCacheService != null) {
                // Queued downloads are started during the pass only when NetworkState.isAvailable
                // returns true.
                final boolean isMobile = NetworkState.isAvailable();

                if (activity.audioService != null) {
                    boolean sameList = activity.playlist
                            .matches(activity.audioService.getPlaylist());
                    // When the service holds another list, an empty item stands for the current
                    // one, so no row of this list is treated as current.
                    AudioItem currentItem = sameList
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();

                    final int count = activity.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }

                        final AudioItem item =
                                activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        final String url = item.uri;
                        final boolean isCurrent = item.isSameAs(currentItem);
                        // Only URLs the cache service reports as ready are reconciled. A pinned
                        // entry whose file is gone is unpinned; a downloaded entry with its file
                        // present is pinned, and one without is reset to NONE.
                        if (activity.audioCacheService.isReady(url)) {
                            CacheItem cachedFile = activity.audioCacheService
                                    .getCacheItem(url);
                            // A pinned entry stays pinned only while its file still exists.
                            if (cachedFile.pinned) {
                                boolean pinned = activity.audioCacheService != null &&
                                        cachedFile.fileName != null &&
                                        cachedFile.fileName.length() > 0 &&
                                        new File(activity.audioCacheService
                                                .getFilePath(cachedFile.fileName)).exists();
                                if (!pinned) {
                                    activity.audioCacheService.setItemPinned(url, false);
                                    changed = true;
                                }
                            } else if (cachedFile.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean cacheValid = activity.audioCacheService != null &&
                                        cachedFile.fileName != null &&
                                        cachedFile.fileName.length() > 0 &&
                                        new File(activity.audioCacheService
                                                .getFilePath(cachedFile.fileName)).exists();
                                if (cacheValid) {
                                    activity.audioCacheService.setItemPinned(url, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(
                                            url, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            // The state read here is the one captured before the updates above, so
                            // an entry reset to NONE in this pass can still be treated as QUEUED,
                            // PLAYING or STREAMING below.
                            final CacheItem.CacheState cacheMode = cachedFile.state;
                            if (isMobile && cacheMode == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.downloadFile(item.uri);
                                }
                            } else if (cacheMode == CacheItem.CacheState.PLAYING ||
                                    cacheMode == CacheItem.CacheState.STREAMING) {
                                // A PLAYING or STREAMING mark on any row that is not the service's
                                // current track is left over, and is set to STOPPED.
                                if (!sameList || !isCurrent) {
                                    activity.audioCacheService.setItemStatus(
                                            url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        // The current track's entry mirrors the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused. Any other service state skips to the
                        // next item without setting a status.
                        if (sameList && isCurrent) {
                            CacheItem.CacheState state;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    state = CacheItem.CacheState.STREAMING;
                                } else {
                                    state = CacheItem.CacheState.PLAYING;
                                }
                            } else if (activity.audioService.isPaused()) {
                                state = CacheItem.CacheState.PAUSED;
                            } else {
                                continue;
                            }
                            activity.audioCacheService.setItemStatus(url, state);
                            changed = true;
                        }
                    }
                } else {
                    // Without a bound audio service only the file checks run: pinned entries with
                    // a valid file are skipped, others are unpinned, downloaded entries are pinned
                    // or reset, and nothing else is touched.
                    final int count = activity.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        final String url = item.uri;
                        if (activity.audioCacheService.isReady(url)) {
                            CacheItem cachedFile = activity.audioCacheService.getCacheItem(url);
                            if (cachedFile.pinned) {
                                boolean cacheValid = activity.audioCacheService != null &&
                                        cachedFile.fileName != null &&
                                        cachedFile.fileName.length() > 0 &&
                                        new File(activity.audioCacheService
                                                .getFilePath(cachedFile.fileName)).exists();
                                if (!cacheValid) {
                                    activity.audioCacheService.setItemPinned(url, false);
                                } else {
                                    continue;
                                }
                            } else if (cachedFile.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean cacheValid = activity.audioCacheService != null &&
                                        cachedFile.fileName != null &&
                                        cachedFile.fileName.length() > 0 &&
                                        new File(activity.audioCacheService
                                                .getFilePath(cachedFile.fileName)).exists();
                                if (cacheValid) {
                                    activity.audioCacheService.setItemPinned(url, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(
                                            url, CacheItem.CacheState.NONE);
                                }
                            } else {
                                continue;
                            }
                            changed = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            return changed;
        }

        @Override
        protected void onPostExecute(Object o) {
            boolean cacheChanged = (Boolean) o;
            if (isCancelled()) {
                return;
            }

            if (cacheChanged) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    public class SetRingtoneReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.elnovan.tokyo.SetRingtoneService.RINGTONE_SET"
                    .equals(action)) {
            } else if ("com.elnovan.tokyo.SetRingtoneService.ERROR"
                    .equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors the audio service's broadcasts in the controls. Every broadcast is ignored while the
     * service holds another playlist, so another list's playback never changes this screen.
     */
    public class AudioServiceReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.elnovan.tokyo.broadcast.STATE_CHANGED"
                    .equals(action)) {
                String stateName = intent
                        .getStringExtra("com.elnovan.tokyo.extra.STATE");
                intent.getIntExtra(
                        "com.elnovan.tokyo.extra.PLAYER_TYPE",
                        0);
                // The state arrives as an enum name. A missing or unknown name makes valueOf
                // throw, so the service must always send the STATE extra.
                AudioService.PlaybackState state =
                        AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the track title and the pause button at once, stops any
                    // blink and resets the progress to "0:00" before the first position arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // Stopped looks up the seek bar if needed, resets progress and buttons, stops
                    // the blink, and blanks the title unless it already shows the no_track text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing refreshes the title and time and restarts the one-second position
                    // polling through updateNowPlaying, then makes sure the time view stops
                    // blinking.
                    case Playing:
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused leaves the last position on screen and starts the blink; the polling
                    // has stopped by itself because the service no longer reports playing.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows, so per-row playback indicators follow the
                // service.
                RecyclerView.Adapter adapter =
                        recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.elnovan.tokyo.broadcast.POSITION_CHANGED"
                    .equals(action)) {
                // Pushed positions are in milliseconds, with 0 when the extra is missing, and feed
                // the same seek bar and time text as the polling does.
                if (seekBar != null) {
                    final int seekPos = intent.getIntExtra(
                            "com.elnovan.tokyo.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setTimeText(TimeFormatter.format(seekPos));
                } else {
                    final int seekPos = intent.getIntExtra(
                            "com.elnovan.tokyo.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPos));
                }
            } else if ("com.elnovan.tokyo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying =
                        intent.getStringExtra("com.elnovan.tokyo.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text shows the no_track string. A real text that arrives
                // while the service is stopped blanks the title instead, unless the title
                // currently shows no_track.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() ==
                        AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    nowPlaying = "";
                }

                setTrackTitle(nowPlaying);
            } else if ("com.elnovan.tokyo.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.elnovan.tokyo.broadcast.ERROR".equals(action)) {
                // Errors from the service are shown in place of the track title; a broadcast
                // without a message leaves the title unchanged.
                String errorMessage =
                        intent.getStringExtra("com.elnovan.tokyo.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }
}
