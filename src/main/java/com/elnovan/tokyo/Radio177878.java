/*
 * Shows a playlist of radio tracks in a RecyclerView with play, pause and stop controls, and
 * drives playback through a bound AudioService whose local broadcasts keep the title, time,
 * buttons and rows in step. The playlist is either built at once from parallel resource arrays or,
 * when Playlist.isExpandable says so, requested from Radio177878_PlaylistManager, which loads,
 * expands and saves a file and answers with broadcasts; the list passes both ways through the
 * manager's shared-playlist slot. onStart binds the service and registers the receivers, and
 * onStop saves an expandable list, unbinds and unregisters. onSaveInstanceState and onCreate carry
 * the track-info dialog and refresh state across recreation. A long-press menu offers track info,
 * sharing, ringtone-type settings behind a write-settings and storage permission flow, and cache
 * actions sent to AudioCacheService.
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

/**
 * Acts as the click listener for its own control buttons and as both row listeners that
 * refreshList hands to the PlaylistAdapter, so row taps arrive in onItemClick and long presses in
 * onCreateItemContextMenu.
 */
public class Radio177878 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /** Context menu (long press) group IDs. */
    private static final int MENU_GROUP_RINGTONE            = 1;
    /**
     * The group ID of a long-press entry picks its handler in onContextItemSelected, while the
     * item ID carries the playlist position of the pressed row.
     */
    private static final int MENU_GROUP_NOTIFICATION        = 2;
    private static final int MENU_GROUP_ALARM               = 3;
    private static final int MENU_GROUP_SHARE               = 4;
    /**
     * Groups 11 to 19 are handled by the inner switch in the default branch of
     * onContextItemSelected; onCreateItemContextMenu here adds only the track-info, ringtone,
     * notification, alarm and share groups.
     */
    private static final int MENU_GROUP_CACHE_ENQUEUE       = 11;
    private static final int MENU_GROUP_CACHE_DOWNLOAD      = 12;
    private static final int MENU_GROUP_CACHE_CANCEL        = 13;
    private static final int MENU_GROUP_CACHE_PLAY          = 14;
    private static final int MENU_GROUP_CACHE_PLAYSTREAM    = 15;
    private static final int MENU_GROUP_CACHE_PAUSE         = 16;
    private static final int MENU_GROUP_CACHE_STOP          = 17;
    private static final int MENU_GROUP_CACHE_RESET         = 18;
    private static final int MENU_GROUP_CACHE_DELETE        = 19;
    /**
     * Choosing this entry stores the row's item in pendingTrackItem and shows the progress dialog,
     * whose preparation then starts the lookup.
     */
    private static final int MENU_GROUP_TRACK_INFO          = 6;

    /**
     * Passed as the order of every menu.add call, so entries with equal order keep the order in
     * which they were added.
     */
    private static final int MENU_ORDER_NONE = 0;

    /**
     * IDs for the managed showDialog, onCreateDialog and onPrepareDialog calls: GET shows an
     * indeterminate spinner while a task fetches data, SHOW displays the result filled in from the
     * trackInfo fields.
     */
    private static final int DIALOG_SHOW_TRACK_INFO_ID = 2;
    private static final int DIALOG_GET_TRACK_INFO_ID = 3;

    /**
     * Request code for the system write-settings screen that requestWriteSettingsPermission opens;
     * onActivityResult matches on it to resume the pending ringtone action.
     */
    private static final int REQUEST_MANAGE_WRITE_SETTINGS = 50;

    /**
     * These codes also name the pending action: checkPermissionThenSet and
     * onRequestPermissionsResult map code 1 to the ringtone, 2 to the notification sound and 3 to
     * the alarm sound.
     */
    private static final int PERMISSION_REQUEST_SET_RINGTONE            = 1;
    private static final int PERMISSION_REQUEST_SET_NOTIFICATION_SOUND  = 2;
    private static final int PERMISSION_REQUEST_SET_ALARM_SOUND         = 3;

    /**
     * Copies of the RingtoneManager constants; being compile-time constants they can serve as
     * switch labels in getRingtoneTypeName, and setRingtoneOfType passes the chosen one on to
     * SetRingtoneService.
     */
    private static final int RINGTONE_TYPE_RINGTONE         = RingtoneManager.TYPE_RINGTONE;
    private static final int RINGTONE_TYPE_NOTIFICATION     = RingtoneManager.TYPE_NOTIFICATION;
    private static final int RINGTONE_TYPE_ALARM            = RingtoneManager.TYPE_ALARM;

    /**
     * File name the playlist manager loads from and saves to; loadPlaylist, expandPlaylist,
     * savePlaylist and the cache enqueue reload intent all pass this same name.
     */
    private static final String PLAYLIST_FILENAME = "Radio177878_playlist.json";
    /**
     * 86400000 ms is 24 hours (1000 × 60 × 60 × 24), sent as MAX_AGE_MILLISECS when loading the
     * saved playlist; onCreate and nothing else sends 0 instead, when track info is showing or
     * pending.
     */
    private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Found in onCreate; refreshList sets its adapter, and the receivers and menu handlers call
     * notifyDataSetChanged on that adapter after playback or cache changes.
     */
    protected RecyclerView recyclerView;
    /**
     * saveListPosition reads the first fully visible row from it and restoreListPosition scrolls
     * it back to that row.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Keys in the PREF_NAME preferences; setPlaylistMode and setRepeatMode write the enum name()
     * under them, and getPlaylistMode parses its key back with valueOf.
     */
    private static final String PREF_KEY_PLAYLIST_MODE      = "PLAYLIST_MODE";
    private static final String PREF_KEY_REPEAT_MODE        = "REPEAT_MODE";

    /**
     * Named preference file for the mode keys; the list position uses getPreferences instead, a
     * separate file private to this activity.
     */
    private static final String PREF_NAME = "com.elnovan.tokyo.AudioActivity";

    /**
     * Static, so one helper serves every instance; in this class it answers isParentReachable.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    /** Event name for this activity type. */
    private static String getEventName() {
        // Yields "radio_event": "Radio".toLowerCase() gives "radio" and "_event" is appended.
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio177878_activity_title);
    }

    /**
     * -1 marks the id as not yet looked up; onCreate fills it from AppUtils.getStationId, and both
     * share actions pass it to AppUtils.getAppName for their fallback message.
     */
    int stationId = -1;

    /**
     * Set by onToolbarSwatchReady from the window color and painted onto the music_controls
     * background.
     */
    private int toolbarColor;
    /**
     * Starting values until applyToolbarColor replaces them; the theme color tints the play, pause
     * and stop icons and colors the title and time text.
     */
    private int toolbarThemeColor = 0xDFFFFFFF;
    private int toolbarAccentColor = 0xDFFFFFFF;

    /**
     * Last title given to setTrackTitle; saved as StatusText so onCreate can show it again before
     * the service connects, and compared with the no_track string before the title is blanked on
     * Stopped.
     */
    private String statusText;

    /**
     * Read again in each onStart from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private boolean serviceBound = false;
    /**
     * serviceBound becomes true in onServiceConnected; serviceBinding is set as soon as
     * bindService is called so onStart does not bind a second time while the connection is
     * pending, and onStop unbinds when either flag is set.
     */
    private boolean serviceBinding = false;
    /**
     * Set by onRetainCustomNonConfigurationInstance during a configuration change and cleared
     * again in onPause.
     */
    private boolean retainingConfig;
    /**
     * When true the list comes from the playlist manager, is saved in onStop and is checked again
     * in onRestart; it goes into the bundle so a recreated activity keeps the same decision.
     */
    private boolean playlistExpandable;
    /**
     * autoPlayPending asks for track 0 on a fresh launch that did not come from the notification;
     * autoPlayTrack, -1 for none, holds the AutoPlayTrack extra and takes precedence. Whichever of
     * onServiceConnected or refreshList first has both a playlist and the service clears both.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;

    /**
     * Action item whose expanded action view serves as the refresh progress; null while the menu
     * is not built or has no refresh entry.
     */
    private MenuItem refreshMenuItem;
    /**
     * progressPending remembers a progress request made before the menu existed so
     * onCreateOptionsMenu can apply it; needRefresh decides whether the refresh entry is kept at
     * all. Both survive recreation through the bundle.
     */
    private boolean progressPending;
    private boolean needRefresh;
    /**
     * Both -1 when nothing is pending; otherwise they hold a PERMISSION_REQUEST code and the
     * playlist position that the permission flow resumes with once the user has answered.
     */
    private int permissionRequestCode = -1;
    private int permissionPendingMode = -1;

    /**
     * Looked up lazily wherever used, because the controls come from the ViewStub inflated in
     * onCreate.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * currentTimeView is also the view the blink timer toggles and the progress ticker posts to;
     * trackTitleView and seekBar are set to null in onStop so later calls look them up again.
     */
    private TextView currentTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;

    /**
     * The list on screen; onServiceConnected replaces it with the service's own instance when the
     * two match, after which index changes made here are the service's too.
     */
    private Playlist playlist;
    private AudioService audioService;
    /**
     * Created and registered with broadcastManager in onStart and set back to null in onStop, so a
     * null field means that receiver is not registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * One Toast reused by showToast.
     */
    private Toast toast = null;

    /**
     * Switches for the long-press menu; while the ringtone, notification and alarm flags are false
     * their entries are not added and their handlers do nothing.
     */
    private boolean ringtoneMenuEnabled     = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled        = false;
    private boolean shareMenuEnabled        = true;
    private boolean shareButtonVisible      = true;

    /**
     * Track-info dialog state, written into the bundle by onSaveInstanceState and read back in
     * onCreate so a rotation can reopen the dialog with the same text and scroll offset.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * The running lookup, cancelled by the progress dialog's cancel listener and by onDestroy;
     * pendingTrackItem is the item it is for, and a restored non-null value marks track info as
     * pending in onCreate.
     */
    TrackInfoTask trackInfoTask;
    AudioItem pendingTrackItem;
    /**
     * Holds the text handed to onError for codes -3 and -1; isNewHtml compares a stream uri with
     * it to decide whether to query again. volatile makes a write from any thread visible to the
     * next read.
     */
    volatile String lastBadHtml;

    /**
     * Inflated anew each time the SHOW dialog is created; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    /**
     * Visibility that the next blink tick will apply.
     */
    private boolean blinkVisible = false;

    /**
     * Each tick flips currentTimeView between visible and invisible, so the time flashes at the
     * rate BlinkTimer sets; it starts when playback pauses and is stopped, with the view forced
     * visible, on Preparing, Playing and Stopped.
     */
    private BlinkTimer blinkHandler = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Ticks arriving before the time view has been looked up change nothing.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                // Flipped after the current value is applied, so successive ticks alternate.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Connection to AudioService, completed after the bind from onStart or from playTrack.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The binder hands the service out through a reference whose get() can return null,
            // which is why the following steps test audioService.
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            // Fills title, time and buttons from the service; updatePlaybackUi does nothing unless
            // the service is playing this playlist.
            updatePlaybackUi();

            // A service already paused on this list restarts the blinking that the receiver would
            // have started had this screen been open at the time.
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinkHandler != null) {
                        blinkHandler.start();
                    }
                }
            }

            // Reconciles the two lists: a missing or empty service playlist receives this one; a
            // matching one replaces this activity's list and the adapter's, so both sides share
            // one current index and playback state; a non-matching one is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // Worked cases for mayAutoPlay: service stopped gives true; paused on another
                // playlist gives true; paused on this one gives false, so reopening the screen
                // does not restart it; playing anything gives false.
                boolean playingThisPlaylist = playlist.matches(audioService.getPlaylist());
                boolean mayAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist);
                // Both flags are cleared whether or not playback starts, so auto-play is tried
                // once per launch.
                if (autoPlayTrack >= 0) {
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
            // Only the flag is cleared; audioService keeps its last value until onDestroy sets it
            // to null.
            serviceBound = false;
        }
    };

    /**
     * audioCacheService is null until cacheConnection connects; while it is null the enqueue,
     * download and delete actions fall back to starting the service with an intent.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private CacheLoader serviceBinder;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * On connect, selects audio_cache.dat as the cache's current file and asks the service to
     * merge this activity's Radio177878_cache.dat into it and delete it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio177878_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            serviceBinder = null;
        }
    };

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared helper, with the style name "material", whether the parent screen can be
        // navigated to.
        return activityHelper.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of the parent screens, read from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected boolean isDetailActivity() { return false; }

    /**
     * A windowColor of -1 means none was found; otherwise it becomes the controls background.
     * toolbarColor is passed on unchanged, so -1 there makes applyToolbarColor fall back to the
     * toolbar theme's color.
     */
    @Override
    protected void onToolbarSwatchReady(int windowColor, int toolbarColor) {
        if (windowColor != -1) {
            this.toolbarColor = windowColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }

        applyToolbarColor(toolbarColor);
    }

    /**
     * Restores saved state before deciding how to get the playlist, because whether track info is
     * showing decides the load's age limit, then reads the launch intent for auto-play and finally
     * builds the list, asks the manager to load it, or waits for a load already running.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // All three receivers registered in onStart go through this local broadcast manager.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio177878_activity_title);

        // Replaces the music_controls stub with radio_controls; NO_ID as the inflated id lets the
        // inflated root keep its own id, and the stub is hidden if inflation yields nothing.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View radioControls = stub.inflate();
            if (radioControls == null) {
                stub.setVisibility(View.GONE);
            }
        }


        // The buttons come from the layout just inflated; onClick dispatches on their view ids.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }


        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size tells RecyclerView that item changes do not alter its own size, so adapter
        // updates skip a full relayout of the list view.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean trackInfoPending = false;
        if (this.stationId == -1) {
            this.stationId = AppUtils.getStationId(this);
        }

        // Keys must match those written in onSaveInstanceState.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoPending;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A saved pending item means a lookup was interrupted by recreation; trackInfoPending
            // then makes the playlist load use 0 instead of the 24-hour limit.
            this.pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                trackInfoPending = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // Shows the last title at once, before the service connects and supplies its own.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // The extra counts only on a fresh start; after recreation it is -1 so a rotation does
            // not replay the track.
            this.autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Example: a first launch from the launcher gives true; a launch from the notification, or
        // any recreation, gives false.
        this.autoPlayPending = (savedInstanceState == null && !fromNotification);

        // Three cases: manager idle and list expandable, load the saved file and wait for LOADED
        // or NOT_LOADED; idle and not expandable, build the list now; manager busy, wait for the
        // broadcast of the running job.
        if (!Radio177878_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio177878_track_types,
                    R.array.Radio177878_track_files);
            // Expandable lists also keep the refresh entry in the options menu.
            if (this.playlistExpandable) {
                this.needRefresh = true;
                loadPlaylist(!this.showingTrackInfo && !trackInfoPending ? PLAYLIST_MAX_AGE_MILLISECS : 0L);
            } else {
                // Builds from parallel resource arrays of files, titles, descriptions and types,
                // with the stored shuffle mode, repeat off and the class name as playlist id, the
                // same id expandPlaylist gives its template.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio177878/radio_playlist_630050_504518_177878";
                Playlist.PlaylistExpander tracks = expander.withTracks(this,
                        R.array.Radio177878_track_files,
                        R.array.Radio177878_track_titles,
                        R.array.Radio177878_track_descriptions,
                        R.array.Radio177878_track_types);
                tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracks.shuffleMode = getPlaylistMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.playlistId = getClass().getName();
                this.playlist = tracks.build();
                refreshList();
            }
        } else {
            // While the manager is busy, expandability is recomputed only on a fresh start; after
            // recreation the flag restored from the bundle stands.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio177878_track_types,
                        R.array.Radio177878_track_files);
                this.needRefresh = this.playlistExpandable;
            }
            // An expansion in progress shows the refresh progress now, or through progressPending
            // once the menu exists.
            if (Radio177878_PlaylistManager.isExpanding(this)) {
                showRefreshMenu();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Loads an ad into contentAdLayout; onDelayedAdLoad repeats the same call.
        AdManager.loadInto(this, layout);

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        // -1 asks applyToolbarColor for the toolbar theme's color.
        applyToolbarColor(-1);
    }

    /**
     * An explicit color is used as is; -1 takes the toolbar theme's color, and with -1 and no
     * toolbar theme attribute the previous toolbarThemeColor stays. The accent is derived from the
     * same theme, then the play, pause and stop icons are tinted and the title and time text
     * recolored, each only if its view exists.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getToolbarColor(ThemeUtils.getThemedContext(this, themeResId));
                this.toolbarThemeColor = color;
            }
        } else {
            this.toolbarThemeColor = color;
        }

        this.toolbarAccentColor = this.toolbarThemeColor;
        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            this.toolbarAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId), this.toolbarThemeColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.toolbarThemeColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(this.toolbarThemeColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(this.toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
    }


    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Scrolls to the index saved by saveListPosition, or to row 0 when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row; RecyclerView.NO_POSITION, returned when no row is fully
     * visible, is stored as 0. With a playlist it also stores the playback state name and current
     * index, and commit writes synchronously before onPause returns.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * The shown playlist's mode, OFF without one. The REPEAT_MODE value stored by setRepeatMode
     * is not read here.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : null;
        if (mode == null) {
            mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Applies the mode to the service, then the on-screen list, then stores its name; a null or
     * empty message stays silent, which the options menu uses, while the repeat indicator passes a
     * toast text.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_KEY_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The PLAYLIST_MODE value stored by setPlaylistMode, else the shown playlist's mode,
     * SEQUENTIAL without one.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = playlist != null ? playlist.shuffleMode : null;
        SharedPreferences prefs = getPrefs();
        String storedMode = prefs != null ? prefs.getString(PREF_KEY_PLAYLIST_MODE, null) : null;
        if (storedMode != null) {
            // valueOf throws IllegalArgumentException for a string that is not a ShuffleMode name;
            // setPlaylistMode stores name(), which parses back.
            mode = Playlist.ShuffleMode.valueOf(storedMode);
        }
        if (mode == null) {
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Sets the mode on the on-screen list and on the service's list, which are different objects
     * when the service plays another list, then stores it so getPlaylistMode and the next built
     * list pick it up.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_KEY_PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * A single reused Toast means rapid toggles replace the shown text instead of queuing a toast
     * per tap; null or empty messages show nothing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saved on every pause so restoreListPosition can return to this row after a reload.
        saveListPosition();
        retainingConfig = false;
    }

    /**
     * Reads the player type, binds unless bound or binding, registers the three receivers, then
     * refreshes the UI from a service that may still be connected.
     */
    @Override
    public void onStart() {
        super.onStart();

        this.playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The bind intent carries the START action and player type 3; BIND_AUTO_CREATE creates
            // the service if it is not running.
            Intent bindIntent = new Intent("com.elnovan.tokyo.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.elnovan.tokyo.extra.PLAYER_TYPE", 3);
            bindService(bindIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // Playback broadcasts for AudioServiceReceiver; the DEFAULT category is added to each
            // of the three filters.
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
        // Results sent by SetRingtoneService.
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elnovan.tokyo.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.elnovan.tokyo.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        // Answers from the playlist manager to load, expand and save requests.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elnovan.tokyo.Radio177878.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.elnovan.tokyo.Radio177878.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.elnovan.tokyo.Radio177878.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.elnovan.tokyo.Radio177878.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.elnovan.tokyo.Radio177878.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Expandable lists are written back on each stop unless a save is already running, so
        // index and state changes persist.
        if (playlistExpandable && !Radio177878_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds also when binding is still in progress, since bindService has already been
        // called for this connection.
        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Forces a fresh lookup on next use; with trackTitleView null, updatePlaybackUi also takes
        // the title from the service again.
        trackTitleView = null;

        seekBar = null;

        // Collapses the refresh progress and clears progressPending.
        hideRefreshMenu();
    }

    @Override
    public void onDestroy() {
        // Cancels any lookup, stops blinking and drops the service reference before the activity
        // goes away.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        if (blinkHandler != null) {
            blinkHandler.stop();
        }
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Mirrors the reads in onCreate. The scroll offset is written only while the track-info dialog
     * is open; otherwise the key is absent and onCreate's default of 0 applies.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (this.pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

        if (this.showingTrackInfo && this.trackInfoView != null) {

            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle outState) {
        super.onRestoreInstanceState(outState);
    }

    /**
     * An expandable list asks the manager for its status on return: EXPANDED starts a new
     * expansion, SAVED reloads the file with the 24-hour limit, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (this.playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio177878_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_MAX_AGE_MILLISECS);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is in progress; onPause clears the flag.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Share becomes an always-shown icon when shareButtonVisible, else is removed; refresh is kept
     * only when needRefresh, and a progress request made before the menu existed is applied now
     * that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (this.shareButtonVisible) {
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

        if (this.needRefresh) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);

            if (this.progressPending) {
                showRefreshMenu();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base-class overload takes the inflater, the menu and a false flag.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Each handled item returns true; unknown ids, and the repeat items while there is no
     * playlist, go to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        int id = item.getItemId();
        switch (id) {
            case R.id.refresh:
                // Saves the position first so restoreListPosition returns to the same row once the
                // expanded list arrives.
                saveListPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            case R.id.share: {
                // With a service track the text is the now-playing text, unless it equals
                // no_track, followed by the item uri; otherwise the playlist's current item
                // through buildNowPlayingText; with neither, listening_to with the app name.
                // Example: now-playing "Song" and uri "u" give listening_to("Song") + " u".
                String currentTrackText = "";

                if (audioService != null && audioService.hasTrack()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0
                            && !nowPlayingText.equals(getString(R.string.no_track))) {
                        currentTrackText = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUri()) {
                        if (currentTrackText.length() > 0) {
                            currentTrackText += " ";
                        }
                        currentTrackText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    currentTrackText = buildNowPlayingText(currentItem);
                }

                String message = currentTrackText;
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppUtils.getAppName(this, stationId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);

                startActivity(intent);

                handled = true;
            }
            break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                handled = true;
                break;

            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            // Shuffle changes need no playlist, since setPlaylistMode accepts a null list and
            // still stores the mode.
            case R.id.shuffle_mode_off: {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_on: {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = true;
                break;
            }
            // Sent as a started-service intent with the service's stop action, as the stop button
            // does.
            case R.id.stop: {
                if (audioService != null) {
                    Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(audioIntent);
                }
                handled = true;
                break;
            }
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Play, pause and stop become service intents; prev and next command the service only when it
     * plays this list, else they move this list's index and redraw; the shuffle and repeat
     * indicators cycle modes with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view == null) { return; }

        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Hands this list to the service before the play intent so TRACK_INDEX refers to
                // it; the index is the list's current one, or 0 without a list.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                if (playlist != null) {
                    intent.putExtra("com.elnovan.tokyo.extra.TRACK_INDEX", playlist.getCurrentIndex());
                } else {
                    intent.putExtra("com.elnovan.tokyo.extra.TRACK_INDEX", 0);
                }
                intent.putExtra("com.elnovan.tokyo.extra.PLAYER_TYPE", 3);

                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent audioIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(audioIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(audioIntent);
            }
        } else if (id == R.id.prev) {
            // isPlayingThisPlaylist returning true implies audioService is non-null here.
            if (isPlayingThisPlaylist()) {
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(prevIntent);
            } else if (playlist != null) {
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            }  else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each.
            Playlist.RepeatMode repeatMode = getRepeatMode();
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
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position >= 0) {
            playTrack(position);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Builds entries only for a valid position, using it as every entry's item ID so
        // onContextItemSelected knows the row; the header is the item title, or a generic title
        // when the item is null.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (item != null) {
                MenuItem menuItem = menu.add(MENU_GROUP_TRACK_INFO, position, MENU_ORDER_NONE, R.string.audio_context_menu_track_info);
            }
            // The ringtone entry also requires telephony; isPhone counts a missing
            // TelephonyManager as a phone.
            if (ringtoneMenuEnabled && isPhone()) {
                MenuItem menuItem = menu.add(MENU_GROUP_RINGTONE, position, MENU_ORDER_NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                MenuItem menuItem = menu.add(MENU_GROUP_NOTIFICATION, position, MENU_ORDER_NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                MenuItem menuItem = menu.add(MENU_GROUP_ALARM, position, MENU_ORDER_NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                MenuItem menuItem = menu.add(MENU_GROUP_SHARE, position, MENU_ORDER_NONE, R.string.audio_context_menu_share);
            }
        }
    }

    // Context menu (long press)
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // -1 is not a row position from these menus, so the base class handles it.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        AudioItem selectedItem;
        int groupId;

        boolean eventLog = false;

        groupId = item.getGroupId();
        switch (groupId) {
            case MENU_GROUP_RINGTONE:
                if (this.ringtoneMenuEnabled) {
                    // Without the write-settings grant, the dialog leading to the system screen
                    // comes first and onActivityResult resumes with the storage permission check;
                    // with it, the storage check runs now.
                    if (canWriteSettings()) {
                        checkPermissionThenSet(PERMISSION_REQUEST_SET_RINGTONE, itemId);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_SET_RINGTONE, itemId);
                    }
                }
                break;

            case MENU_GROUP_NOTIFICATION:
                if (this.notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionThenSet(PERMISSION_REQUEST_SET_NOTIFICATION_SOUND, itemId);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_SET_NOTIFICATION_SOUND, itemId);
                    }
                }
                break;

            case MENU_GROUP_ALARM:
                if (this.alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionThenSet(PERMISSION_REQUEST_SET_ALARM_SOUND, itemId);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_SET_ALARM_SOUND, itemId);
                    }
                }
                break;

            case MENU_GROUP_SHARE:
                if (this.shareMenuEnabled) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        // The share text for this row comes from buildNowPlayingText; a missing
                        // item or playlist shows a toast and starts nothing.
                        selectedItem = this.playlist.getItem(itemId);
                        if (selectedItem != null) {
                            String message = buildNowPlayingText(selectedItem);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, AppUtils.getAppName(this, this.stationId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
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

            case MENU_GROUP_TRACK_INFO:
                if (this.playlist != null) {
                    selectedItem = this.playlist.getItem(itemId);
                    if (selectedItem != null) {
                        // The lookup starts in onPrepareDialog for DIALOG_GET_TRACK_INFO_ID, which
                        // reads this field.
                        this.pendingTrackItem = selectedItem;
                        showDialog(DIALOG_GET_TRACK_INFO_ID);
                    }
                }
                break;

            default:
                Intent serviceIntent = null;

                switch (groupId) {
                    case MENU_GROUP_CACHE_ENQUEUE:
                        if (this.playlist != null) {
                            selectedItem = this.playlist.getItem(itemId);
                            if (selectedItem != null) {
                                // Only downloadable items that are not live streams are queued;
                                // others are ignored without a message.
                                if (selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                                    // The play intent is wrapped in a PendingIntent for the cache
                                    // service to fire after the download (AUTOPLAY true); it
                                    // carries the track index, player type, playlist id, manager
                                    // action prefix, title and a nested PendingIntent that loads
                                    // PLAYLIST_FILENAME. Fresh IdGenerator request codes with
                                    // flags 0 keep one enqueue from reusing another pending one's
                                    // extras.
                                    int callbackId = IdGenerator.next();
                                    Playlist errorPlaylist = this.playlist;
                                    String errorTitle = selectedItem.title;

                                    Intent errorIntent;
                                    errorIntent = new Intent("com.elnovan.tokyo.audio.action.PLAY", null, this, AudioService.class);
                                    errorIntent.putExtra("com.elnovan.tokyo.extra.TRACK_INDEX", itemId);
                                    errorIntent.putExtra("com.elnovan.tokyo.extra.PLAYER_TYPE", 3);

                                    if (errorPlaylist != null) {
                                        errorIntent.putExtra("com.elnovan.tokyo.extra.PLAYLIST_ID", errorPlaylist.id);
                                    }
                                    errorIntent.putExtra("com.elnovan.tokyo.extra.PLAYLIST_MANAGER_PREFIX", Radio177878_PlaylistManager.getActionPrefix());

                                    if (errorTitle != null && !errorTitle.isEmpty()) {
                                        errorIntent.putExtra("com.elnovan.tokyo.extra.TITLE", errorTitle);
                                    }

                                    Intent loadIntent = Radio177878_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                                    errorIntent.putExtra(
                                            "com.elnovan.tokyo.extra.PLAYLIST_LOAD_INTENT",
                                            PendingIntent.getService(this,
                                                    IdGenerator.next(),
                                                    loadIntent,
                                                    0));

                                    PendingIntent errorPending = PendingIntent.getService(this,
                                            callbackId,
                                            errorIntent,
                                            0);
                                    // With the cache service bound the request is a direct call;
                                    // otherwise the same uri, autoplay flag and PendingIntent go
                                    // to the service with the DOWNLOAD action.
                                    if (errorPending != null) {
                                        if (this.audioCacheService != null) {
                                            this.audioCacheService.download(selectedItem.uri,
                                                    false,
                                                    true,
                                                    errorPending);
                                        } else {
                                            Intent enqueueIntent = new Intent("com.elnovan.tokyo.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                            enqueueIntent.putExtra("com.elnovan.tokyo.extra.FROM_URI", selectedItem.uri);
                                            enqueueIntent.putExtra("com.elnovan.tokyo.extra.AUTOPLAY", true);
                                            enqueueIntent.putExtra("com.elnovan.tokyo.extra.AUTOPLAY_INTENT", errorPending);
                                            startService(enqueueIntent);
                                        }
                                        eventLog = true;
                                    } else {
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                        break;

                    // A plain download without autoplay; the fallback intent is started after the
                    // switch.
                    case MENU_GROUP_CACHE_DOWNLOAD:
                        if (this.playlist != null) {
                            selectedItem = this.playlist.getItem(itemId);
                            if (selectedItem != null) {
                                if (selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                                    if (this.audioCacheService != null) {
                                        this.audioCacheService.downloadFile(selectedItem.uri);
                                    } else {
                                        serviceIntent = new Intent("com.elnovan.tokyo.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        serviceIntent.putExtra("com.elnovan.tokyo.extra.FROM_URI", selectedItem.uri);
                                        serviceIntent.putExtra("com.elnovan.tokyo.extra.AUTOPLAY", false);
                                    }
                                }
                            }
                        }
                        break;

                    // Cancelling needs the bound cache service; there is no intent fallback.
                    case MENU_GROUP_CACHE_CANCEL:
                        if (this.playlist != null) {
                            if (this.audioCacheService != null) {
                                selectedItem = playlist.getItem(itemId);
                                if (selectedItem != null) {
                                    audioCacheService.cancelDownload(selectedItem.uri);
                                }
                            }
                        }
                        break;

                    case MENU_GROUP_CACHE_PLAY:
                    case MENU_GROUP_CACHE_PLAYSTREAM:
                        playTrack(itemId);
                        eventLog = true;
                        break;

                    // Pause and stop act only when the service plays this list and the row is its
                    // current track; otherwise nothing is sent.
                    case MENU_GROUP_CACHE_PAUSE:
                        if (this.audioService != null && this.playlist != null) {
                            boolean playing = this.playlist.matches(audioService.getPlaylist());
                            boolean valid = playing && this.playlist.isCurrentIndex(itemId);
                            if (playing && valid) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);

                                serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            }
                        }
                        break;

                    case MENU_GROUP_CACHE_STOP:
                        if (this.audioService != null && this.playlist != null) {
                            boolean playing = this.playlist.matches(audioService.getPlaylist());
                            boolean valid = playing && this.playlist.isCurrentIndex(itemId);
                            if (playing && valid) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);

                                serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            }
                        }
                        break;

                    case MENU_GROUP_CACHE_DELETE:
                        if (this.playlist != null) {
                            selectedItem = this.playlist.getItem(itemId);
                            if (selectedItem != null) {
                                if (this.audioCacheService != null) {
                                    audioCacheService.deleteCachedFile(selectedItem.uri);
                                } else {
                                    serviceIntent = new Intent("com.elnovan.tokyo.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.elnovan.tokyo.extra.FROM_URI", selectedItem.uri);
                                }
                            }
                        }
                        break;

                    // For the current row of the playing list the service is reset and the stored
                    // progress zeroed; for any other row only the progress is zeroed, which needs
                    // the cache service. The rows are redrawn after either.
                    case MENU_GROUP_CACHE_RESET:
                        if (this.audioService != null && this.playlist != null) {
                            boolean itemReset = false;

                            if (this.playlist.matches(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);

                                audioService.reset();

                                if (audioCacheService != null) {
                                    audioCacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                                }
                                itemReset = true;
                            } else if (audioCacheService != null) {
                                audioCacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                                itemReset = true;
                            }

                            if (itemReset) {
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

                // Only the download, pause, stop and delete branches set serviceIntent.
                if (serviceIntent != null) {
                    startService(serviceIntent);
                }
        }

        if (eventLog) {
            getEventName();
            getActivityTitleForAnalytics();
        }

        // Every recognised group returns true, including when a check left it with nothing to do.
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // Managed dialogs are kept per ID until removeDialog; the spinner is removed after
            // each lookup so the next request builds a new one.
            case DIALOG_GET_TRACK_INFO_ID:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface d) {
                        // Cancelling only acts while a task is running; it cancels the task, drops
                        // the pending item and removes the spinner.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO_ID);
                        }
                    }
                });
                break;

            case DIALOG_SHOW_TRACK_INFO_ID:
                // Each creation inflates a new view and replaces trackInfoView, which
                // onPrepareDialog and onSaveInstanceState then use.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(this.trackInfoView)
                    .setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface d, int id) {
                            // OK and cancel both clear showingTrackInfo, so a later recreation
                            // does not bring the dialog back.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface d) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs on every showDialog: SHOW refills its views from the trackInfo fields, and GET
        // starts the lookup for pendingTrackItem.
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_SHOW_TRACK_INFO_ID) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or null title shows track_has_no_title.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                // Each section is shown with its text or hidden completely by
                // showTrackInfoSection.
                showTrackInfoSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
                showTrackInfoSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
                showTrackInfoSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
                showTrackInfoSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                // The description is handled here rather than through showTrackInfoSection because
                // it also restores the scroll offset.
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

                        // Restore the saved scroll position once the layout is done.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
        } else if (id == DIALOG_GET_TRACK_INFO_ID) {
            // Kept as a final local so the callbacks can still read it after the field is cleared.
            final AudioItem item = this.pendingTrackItem;
            if (item != null) {
                // A live stream is queried for stream stats unless its uri equals lastBadHtml, in
                // which case the result dialog opens at once with empty stats.
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        this.pendingTrackItem = item;
                        RemoteTrackInfoTask streamTask = new RemoteTrackInfoTask(new RemoteTrackInfoTask.ResultListener() {
                            @Override
                            public void onResult(StreamStats stats) {
                                // showTrackInfo clears the task fields and posts the dialog work
                                // to the UI thread.
                                showTrackInfo(item, stats);
                            }

                            @Override
                            public void onError(String html, int code) {
                                // Only codes -3 and -1 keep the page, so that stream is not asked again.
                                if (code == -3 || code == -1) {
                                    lastBadHtml = html;
                                }
                            }
                        });
                        // Stored so the spinner's cancel listener and onDestroy can cancel it.
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, StreamStats.empty());
                    return;
                }

                this.pendingTrackItem = item;
                // Callback for items that are not live streams: clears the task, removes the
                // spinner, fills the fields and opens the SHOW dialog.
                TrackInfoCallback listener = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(TrackInfo trackInfo) {
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        removeDialog(DIALOG_GET_TRACK_INFO_ID);

                        // The title comes from the playlist item, and a null result leaves artist, album
                        // and year blank. Shoutcast data is blank for files that are not streams.
                        trackInfoTitle = item.title;
                        trackInfoAlbum = trackInfo != null ? trackInfo.album : "";
                        trackInfoArtist = trackInfo != null ? trackInfo.artist : "";
                        trackInfoYear = trackInfo != null ? trackInfo.year : "";
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;

                        showingTrackInfo = true;
                        showDialog(DIALOG_SHOW_TRACK_INFO_ID);
                    }
                };

                // Assets are read through a file descriptor. Example: folder "songs" and uri
                // "a.mp3" open "songs/a.mp3"; a null or empty folder opens "a.mp3".
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    trackInfoTask = assetTask;
                    try {
                        String fileName = item.uri;
                        String folder = playlist.folder;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // On failure the fields are cleared and the spinner removal is posted, so
                        // it runs after the current showDialog call has returned.
                        e.printStackTrace();
                        trackInfoTask = null;
                        this.pendingTrackItem = null;
                        if (uiHandler != null) {
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GET_TRACK_INFO_ID);
                                }
                            });
                        }
                        return;
                    }
                }

                // Any other item is looked up by uri through StreamInfoTask.
                StreamInfoTask remoteTask = new StreamInfoTask(listener);
                trackInfoTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
                return;
            }

            // With no pending item there is nothing to look up, so the spinner is removed, again
            // through a post.
            if (uiHandler != null) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GET_TRACK_INFO_ID);
                    }
                });
            }
        }
    }

    /**
     * Shows heading, divider line and text together when the text is non-empty and hides all three
     * with GONE otherwise; callers ensure trackInfoView is set.
     */
    private void showTrackInfoSection(int headingId, int lineId, int textId, String text) {
        View heading = trackInfoView.findViewById(headingId);
        View line = trackInfoView.findViewById(lineId);
        TextView textView = (TextView) trackInfoView.findViewById(textId);
        if (text != null && text.length() > 0) {
            if (heading != null) {
                heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
                line.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
                textView.setText(text);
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
    }

    /**
     * Example: title "Song", artist "A", album "B", no year and uri "u" give "Song (A, B) u"; with
     * no title only the uri is used, and a null item gives an empty string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                nowPlayingText = item.title;

                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlayingText += " (";
                    if (hasArtist) {
                        nowPlayingText += artist;
                        if (hasAlbum) {
                            nowPlayingText += ", " + album;
                        }
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasAlbum) {
                        nowPlayingText += album;
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlayingText += year;
                    }
                    nowPlayingText += ")";
                }

                if (item.hasUri()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item.uri;
                }
            } else {
                if (item.uri != null && item.uri.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }
        // The result always goes through listening_to, even when nowPlayingText is empty.
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Any type other than the three constants throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RINGTONE_TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RINGTONE_TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RINGTONE_TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * Checks in order external storage, playlist, valid item, not a live stream, and telephony for
     * the ringtone type; each failure shows a toast and returns. Otherwise SetRingtoneService
     * receives the item, the playlist folder and the type.
     */
    private void setRingtoneOfType(int index, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        if (playlist.isValidIndex(index)) {
            item = playlist.getItem(index);
        }
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        // Only the ringtone type is refused without telephony; notification and alarm sounds go
        // ahead.
        if (!isPhone() && ringtoneType == RINGTONE_TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.elnovan.tokyo.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.elnovan.tokyo.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.elnovan.tokyo.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    private void playTrack(final int index) {
        if (playlist != null) {
            // The index is set before anything else, so the list reflects the choice even when the
            // service is missing.
            playlist.setCurrentIndex(index);
        }

        // The item is taken from the adapter's list; without an item or a service the method
        // returns with only the index changed.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem selectedItem = null;
        if (adapter != null) {
            selectedItem = adapter.getItem(index);
        }

        if (selectedItem == null) {
            return;
        }
        if (audioService == null) {
            return;
        }

        // The list goes to the service again before the play intent so TRACK_INDEX refers to it.
        audioService.setPlaylist(this.playlist);
        audioService.playerType = 3;
        audioService.setAutoPlay(false);

        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.elnovan.tokyo.extra.TRACK_INDEX", index);

        startService(intent);

        // Nulling the view makes the next updatePlaybackUi take the new track's title from the
        // service.
        this.trackTitleView = null;

        // If the audioService was just started, need to bind to it;
        // otherwise, updateUI

        if (!serviceBound) {
            // An unbound service is bound with the same intent so onServiceConnected updates the
            // UI; a bound one is updated now.
            serviceBinding = true;
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        } else {
            updatePlaybackUi();
        }
    }

    private void setTrackTitle(String title) {
        // Recorded even when the view is missing, so the title can be saved and shown later.
        this.statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Each run reads the service position, updates the seek bar if present and the time text, and
     * writes "0:00" when the position is -1.
     */
    private Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Reposts itself a second later only while playing, so pausing or stopping
                        // ends the loop until updatePlaybackUi posts it again.
                        seekBar.postDelayed(this, 1000L);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    /**
     * new Handler() binds to the looper of the thread constructing the activity, the main thread,
     * so posted removeDialog and track-info work run on the UI thread.
     */
    private final Handler uiHandler = new Handler();
    /**
     * -1 until onCreate reads the default display's rotation.
     */
    private int displayRotation = -1;


    private boolean isPlayingThisPlaylist() {
        // True only when the service and list both exist and the list matches the service's
        // playlist.
        return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
    }

    private void updatePlaybackUi() {
        // Acts only when the service plays this list: sets the title if the view was reset, the
        // time or "0:00", starts the ticker while playing, and switches the buttons.
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        currentTimeView.postDelayed(progressTicker, 1000L);
                    }
                }
            } else {
                setCurrentTimeText("0:00");
            }

            updatePlayButtons(audioService.isPlaying());
        }
    }

    private void updatePlayButtons(boolean isPlaying) {
        // The pause button is visible only while the service is playing this list; play is visible
        // in every other case.
        boolean playingThisPlaylist = (isPlaying && isPlayingThisPlaylist());

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingThisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean canWriteSettings() {
        // From API 23 writing system settings needs a user grant that Settings.System.canWrite
        // reports; earlier versions need none, so true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    private boolean isPhone() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // Example: a device reporting PHONE_TYPE_NONE gives false; a null TelephonyManager gives
        // true.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        boolean mounted = false;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            mounted = true;
        }

        return mounted;
    }

    private void checkPermissionThenSet(final int requestCode, final int menuItemId) {
        // Stores the pending action first because the rationale dialog and the permission result
        // both finish it later; with storage write already granted the sound is set at once and
        // the pending state cleared.
        this.permissionRequestCode = requestCode;
        this.permissionPendingMode = menuItemId;

        boolean hasPermission = false;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            hasPermission = true;
        } else {
            // After an earlier refusal a confirm dialog explains the request first; its negative
            // button or cancel clears the pending state.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface d, int id) {
                                switch (id) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Radio177878.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                    } break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                        permissionRequestCode = -1;
                                        permissionPendingMode = -1;
                                    }
                                    break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface d) {
                                permissionRequestCode = -1;
                                permissionPendingMode = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        }

        if (hasPermission) {
            switch (requestCode) {
                case PERMISSION_REQUEST_SET_RINGTONE:
                    setRingtoneOfType(menuItemId, RINGTONE_TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_SET_NOTIFICATION_SOUND:
                    setRingtoneOfType(menuItemId, RINGTONE_TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_SET_ALARM_SOUND:
                    setRingtoneOfType(menuItemId, RINGTONE_TYPE_ALARM);
                    break;
            }

            this.permissionRequestCode = -1;
            this.permissionPendingMode = -1;
        }
    }

    /**
     * The pending position saved by checkPermissionThenSet is used, since the result callback
     * carries only the request code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_SET_RINGTONE:
            case PERMISSION_REQUEST_SET_NOTIFICATION_SOUND:
            case PERMISSION_REQUEST_SET_ALARM_SOUND:
                // Only the first result is checked, as a single permission is requested.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    switch (requestCode) {
                        case PERMISSION_REQUEST_SET_RINGTONE:
                            setRingtoneOfType(this.permissionPendingMode, RINGTONE_TYPE_RINGTONE);
                            break;
                        case PERMISSION_REQUEST_SET_NOTIFICATION_SOUND:
                            setRingtoneOfType(this.permissionPendingMode, RINGTONE_TYPE_NOTIFICATION);
                            break;
                        case PERMISSION_REQUEST_SET_ALARM_SOUND:
                            setRingtoneOfType(this.permissionPendingMode, RINGTONE_TYPE_ALARM);
                            break;
                    }
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared after every result, including denials and codes handed to super.
        this.permissionRequestCode = -1;
        this.permissionPendingMode = -1;
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
            case REQUEST_MANAGE_WRITE_SETTINGS:
                // Back from the settings screen: with the grant and a pending action, the flow
                // continues into the storage check; without the grant the action is dropped.
                if (canWriteSettings()) {
                    if (this.permissionRequestCode != -1
                            && this.permissionPendingMode != -1) {
                        checkPermissionThenSet(this.permissionRequestCode, this.permissionPendingMode);
                    }
                } else {
                    this.permissionRequestCode = -1;
                    this.permissionPendingMode = -1;
                }
                break;

            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private void requestWriteSettingsPermission(final int requestCode, final int menuItemId) {
        // Stores the pending action, then asks the user; OK opens the system write-settings screen
        // for this app's package under REQUEST_MANAGE_WRITE_SETTINGS, and negative or cancel
        // clears the pending state.
        this.permissionRequestCode = requestCode;
        this.permissionPendingMode = menuItemId;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.elnovan.tokyo"));
                                startActivityForResult(intent, REQUEST_MANAGE_WRITE_SETTINGS);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                permissionRequestCode = -1;
                                permissionPendingMode = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface d) {
                        permissionRequestCode = -1;
                        permissionPendingMode = -1;
                    }
                });
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves both buttons and tells them apart by BUTTON_POSITIVE and
        // BUTTON_NEGATIVE; the cancel listener covers back and outside taps.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(R.string.ok_button, listener)
                .setNegativeButton(R.string.cancel_button, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void expandPlaylist() {
        // Asks the manager to rebuild the list from the resource arrays, save it to
        // PLAYLIST_FILENAME and report PLAYLIST_EXPANDED; the refresh progress shows until then.
        Intent intent = new Intent("com.elnovan.tokyo.Radio177878.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio177878_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Radio177878.this);
        expander.path = "Radio177878/radio_playlist_630050_504518_177878";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.playlistId = this.getClass().getName();

        // The template with the current shuffle mode goes into the shared slot before the request
        // starts; the EXPANDED handler later reads the list back from that slot.
        Radio177878_PlaylistManager.setSharedPlaylist(expander.build());

        // Pass an Intent extra with the resource ID to be used for reading the playlist items

        intent.putExtra("com.elnovan.tokyo.PlaylistManager.extra.FILES_RES_ID", R.array.Radio177878_track_files);
        intent.putExtra("com.elnovan.tokyo.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio177878_track_titles);
        intent.putExtra("com.elnovan.tokyo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio177878_track_descriptions);
        intent.putExtra("com.elnovan.tokyo.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio177878_track_types);
        intent.putExtra("com.elnovan.tokyo.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The EXPANDED handler does not call savePlaylist, leaving the write to this flag.
        intent.putExtra("com.elnovan.tokyo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshMenu();
    }

    private void loadPlaylist(final long ageMilliSecs) {
        // The manager answers PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter makes the
        // receiver call expandPlaylist.
        Intent intent = new Intent("com.elnovan.tokyo.Radio177878.PlaylistManager.action.LOAD",
                null,
                this,
                Radio177878_PlaylistManager.class);
        intent.putExtra("com.elnovan.tokyo.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.elnovan.tokyo.PlaylistManager.extra.MAX_AGE_MILLISECS", ageMilliSecs);

        startService(intent);
    }

    private void showRefreshMenu() {
        // With the refresh item present its action view expands now; otherwise progressPending
        // makes onCreateOptionsMenu show it once the menu is built.
        boolean start = true;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            start = false;
        }
        this.progressPending = start;
    }

    private void hideRefreshMenu() {
        // Also clears progressPending so a later menu build does not show progress again.
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        this.progressPending = false;
    }

    private boolean isNewHtml(String uri) {
        // A null uri counts as not new, so no query is made for it.
        return (uri != null && !uri.equals(this.lastBadHtml));
    }

    void showTrackInfo(final AudioItem item, final StreamStats stats) {
        // The task fields are cleared at once; everything touching views is posted to the UI
        // thread.
        this.trackInfoTask = null;
        this.pendingTrackItem = null;

        if (this.uiHandler != null) {
            this.uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO_ID);

                    String shoutcast = "";
                    String title = item.title;

                    // The stats block is skipped when stats is null or the very
                    // StreamStats.empty() object.
                    if (stats != null && stats != StreamStats.empty()) {
                        String separator = System.getProperty("line.separator");
                        title = item.title;
                        // Example: item "Station" with song "Track" gives "Station", two line
                        // separators, then "Track".
                        if (stats.getSongTitle().length() > 0) {
                            title += separator + separator + stats.getSongTitle();
                        }

                        int status = stats.online;
                        int resId;
                        // A status of 0 reads as offline and any other value as online, followed
                        // by listener counts, peak, maximum and bitrate, one per line.
                        if (status == 0) {
                            resId = R.string.metadata_status_offline;
                        } else {
                            resId = R.string.metadata_status_online;
                        }
                        shoutcast = getString(resId);

                        shoutcast += separator
                                + getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners)
                                + separator
                                + getString(R.string.metadata_peak_listeners, stats.peakListeners)
                                + separator
                                + getString(R.string.metadata_max_listeners, stats.maxListeners)
                                + separator
                                + getString(R.string.metadata_bitrate, stats.bitrate);
                    }

                    trackInfoTitle = title;
                    trackInfoAlbum = "";
                    trackInfoArtist = "";
                    trackInfoYear = "";
                    trackInfoShoutcast = shoutcast;
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    Radio177878.this.showingTrackInfo = true;
                    Radio177878.this.showDialog(DIALOG_SHOW_TRACK_INFO_ID);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /** Hands the new playlist to the service, keeping the current track if the service plays the same list. */
    private void mergeServicePlaylist(Playlist newPlaylist) {
        // Without a service or a new list nothing happens; a service list that is neither
        // this.playlist nor a match for the new one is left untouched.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.validate();
                if (!servicePlaylist.isSame(this.playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // Keeps the service's index when that row holds the service's current item;
                    // otherwise searches the new list by item, then by uri. Example: current item
                    // at row 4 of the old list and row 2 of the new gives index 2.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied whenever the service has a list, including when it
                // was this.playlist.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Background pass that reconciles cache records with files and playback, reading the lists and
     * services through owner; it checks for cancellation before each row, returns whether anything
     * changed, and onPostExecute redraws the rows on a change.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio177878 owner;

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean playlistChanged = false;

            if (this.owner.playlist != null && this.owner.audioCacheService != null) {
                boolean isWifi = NetworkState.isWifi(Radio177878.this);
                if (this.owner.audioService != null) {
                    boolean isPlaylist = this.owner.playlist.matches(this.owner.audioService.getPlaylist());
                    // Without a match no service item is taken as now playing for this list.
                    AudioItem nowPlayingItem = (isPlaylist ? this.owner.audioService.getCurrentItem() : AudioItem.empty());

                    int size = this.owner.playlist.size();
                    for (int index = 0; index < size; index++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = this.owner.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isNowPlaying = item.isSameAs(nowPlayingItem);

                            // Only rows the cache service reports ready are reconciled.
                            if (this.owner.audioCacheService.isReady(uri)) {
                                CacheItem cacheItem = this.owner.audioCacheService.getCacheItem(uri);
                                boolean isPinned = cacheItem.pinned;
                                boolean isDownloaded = (cacheItem.state == CacheItem.CacheState.DOWNLOADED);

                                // A pinned record whose file is missing, or has no file name, is
                                // unpinned.
                                if (isPinned) {
                                    boolean fileExists = false;
                                    if (this.owner.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String filePath = this.owner.audioCacheService.getFilePath(cacheItem.fileName);
                                        File file = new File(filePath);
                                        fileExists = file.exists();
                                    }
                                    if (!fileExists) {
                                        this.owner.audioCacheService.setItemPinned(uri, false);
                                        playlistChanged = true;
                                    }
                                } else {
                                    // A downloaded record that is not pinned is pinned when its
                                    // file exists and reset to NONE when it does not.
                                    if (isDownloaded) {
                                        boolean fileExists = false;
                                        if (this.owner.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            String filePath = this.owner.audioCacheService.getFilePath(cacheItem.fileName);
                                            File file = new File(filePath);
                                            fileExists = file.exists();
                                        }
                                        if (fileExists) {
                                            this.owner.audioCacheService.setItemPinned(uri, true);
                                        } else {
                                            this.owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        playlistChanged = true;
                                    }
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // On Wi-Fi a queued downloadable, non-live row starts downloading;
                                // off Wi-Fi it stays queued.
                                if (isWifi && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.owner.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!isPlaylist || !isNowPlaying) {
                                        this.owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        playlistChanged = true;
                                    }
                                }
                            }

                            // The current row is marked STREAMING or PLAYING while playing, PAUSED
                            // while paused, and left as it is otherwise.
                            if (isPlaylist && isNowPlaying) {
                                if (this.owner.audioService.isPlaying()) {
                                    if (this.owner.audioService.isStreaming()) {
                                        this.owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    playlistChanged = true;
                                } else if (this.owner.audioService.isPaused()) {
                                    this.owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    playlistChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the file checks run.
                    int size = this.owner.playlist.size();
                    for (int index = 0; index < size; index++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = this.owner.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            if (this.owner.audioCacheService.isReady(uri)) {
                                CacheItem cacheItem = this.owner.audioCacheService.getCacheItem(uri);
                                boolean isPinned = cacheItem.pinned;
                                boolean isDownloaded = (cacheItem.state == CacheItem.CacheState.DOWNLOADED);

                                if (isPinned) {
                                    boolean fileExists = false;
                                    if (this.owner.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String filePath = this.owner.audioCacheService.getFilePath(cacheItem.fileName);
                                        File file = new File(filePath);
                                        fileExists = file.exists();
                                    }
                                    if (!fileExists) {
                                        this.owner.audioCacheService.setItemPinned(uri, false);
                                        playlistChanged = true;
                                    }
                                } else {
                                    if (isDownloaded) {
                                        boolean fileExists = false;
                                        if (this.owner.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            String filePath = this.owner.audioCacheService.getFilePath(cacheItem.fileName);
                                            File file = new File(filePath);
                                            fileExists = file.exists();
                                        }
                                        if (fileExists) {
                                            this.owner.audioCacheService.setItemPinned(uri, true);
                                        } else {
                                            this.owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        playlistChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (this.owner.playlist != null) {
                AudioCacheService service = this.owner.audioCacheService;
            }

            return Boolean.valueOf(playlistChanged);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Results of a cancelled run are dropped; otherwise a change redraws all rows.
            if (!isCancelled()) {
                Boolean playlistChanged = (Boolean)result;
                if (playlistChanged) {
                    if (this.owner.recyclerView != null) {
                        RecyclerView.Adapter adapter = this.owner.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }


    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are ignored unless the service is playing this screen's list.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.elnovan.tokyo.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.elnovan.tokyo.extra.STATE");
                intent.getIntExtra("com.elnovan.tokyo.extra.PLAYER_TYPE", 0);

                // valueOf throws NullPointerException for a missing extra and
                // IllegalArgumentException for an unknown name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the new title and the pause button, stops blinking with the
                    // time visible, and resets the seek bar and time.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayButtons(true);

                        if (blinkHandler != null) {
                            if (currentTimeView != null) {
                                blinkHandler.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        break;

                    // Paused shows the play button and starts the time blinking.
                    case Paused:
                        updatePlayButtons(false);

                        if (blinkHandler != null) {
                            blinkHandler.start();
                        }
                        break;

                    case Playing: {
                        updatePlaybackUi();

                        updatePlayButtons(true);

                        if (blinkHandler != null) {
                            if (currentTimeView != null) {
                                blinkHandler.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        break;
                    }
                    case Stopped: {
                        // The seek bar is looked up again, since onStop nulled it.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        updatePlayButtons(false);

                        if (blinkHandler != null) {
                            if (currentTimeView != null) {
                                blinkHandler.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        // The title is blanked unless it already shows the no_track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                    }
                    break;
                }


                // Every state change redraws the rows, so row indicators follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.elnovan.tokyo.broadcast.POSITION_CHANGED".equals(action)) {
                int position;
                if (seekBar != null) {
                    // The SEEK_POSITION extra defaults to 0.
                    position = intent.getIntExtra("com.elnovan.tokyo.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    position = intent.getIntExtra("com.elnovan.tokyo.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.elnovan.tokyo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.elnovan.tokyo.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track; while the service is stopped a real text is
                // replaced by "" unless no_track is already shown.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    // Clear the text while the service is stopped.

                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.elnovan.tokyo.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.elnovan.tokyo.broadcast.ERROR".equals(action)) {
                // Error messages are shown in the title line.
                String errorMessage = intent.getStringExtra("com.elnovan.tokyo.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // LOADED and EXPANDED adopt the list from the shared slot, NOT_LOADED starts an
            // expansion, and ERROR with ERROR_EXPANDING hides the refresh progress.
            String action = intent.getAction();

            if ("com.elnovan.tokyo.Radio177878.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean isSamePlaylist = true;
                // Computed before the list is replaced: a null service gives false; a service
                // without a list gives true; a service list matching the old list gives true.
                if (audioService == null
                        || (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))) {
                    isSamePlaylist = false;
                }
                // The modes are read before the replacement: repeat from the old list, shuffle
                // from the stored preference.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist sharedPlaylist = Radio177878_PlaylistManager.getSharedPlaylist();
                if (sharedPlaylist != null) {
                    playlist = sharedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Lets the service keep its current track within the new list before the rows
                    // are redrawn.
                    mergeServicePlaylist(playlist);
                    refreshList();
                    // The loaded list is written back at once through the shared slot.
                    savePlaylist();

                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkHandler != null) {
                                blinkHandler.start();
                            }
                        }
                    }
                }
            } else if ("com.elnovan.tokyo.Radio177878.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or too old saved file leads to a full expansion.
                expandPlaylist();
            } else if ("com.elnovan.tokyo.Radio177878.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isSamePlaylist = true;
                if (audioService == null
                        || (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))) {
                    isSamePlaylist = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist sharedPlaylist = Radio177878_PlaylistManager.getSharedPlaylist();
                if (sharedPlaylist != null) {
                    playlist = sharedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergeServicePlaylist(playlist);
                    refreshList();

                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Progress is hidden even when the shared slot was empty.
                hideRefreshMenu();
            } else if ("com.elnovan.tokyo.Radio177878.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.elnovan.tokyo.Radio177878.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusMessage = intent.getStringExtra("com.elnovan.tokyo.PlaylistManager.extra.STATUS");
                if (statusMessage != null) {
                    // valueOf throws IllegalArgumentException for a status that is not a
                    // PlaylistStatus name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusMessage);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshMenu();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    private void refreshList() {
        // Creates the adapter on the first call and otherwise swaps its list, scrolls back to the
        // saved row, then runs the same one-time auto-play as onServiceConnected if the service is
        // already bound.
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio177878));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            // Same rules as onServiceConnected: play only when the service is stopped or paused on
            // another list, then clear both flags.
            if (autoPlayTrack >= 0) {
                boolean playingThisPlaylist = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean playingThisPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    private void savePlaylist() {
        // The list travels through the shared slot, set just before the save request starts.
        Intent intent = new Intent("com.elnovan.tokyo.Radio177878.PlaylistManager.action.SAVE",
                null,
                this,
                Radio177878_PlaylistManager.class);
        intent.putExtra("com.elnovan.tokyo.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        Radio177878_PlaylistManager.setSharedPlaylist(this.playlist);
        startService(intent);
    }
}
