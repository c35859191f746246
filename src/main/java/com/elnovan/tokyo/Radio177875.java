/*
 * Shows one radio playlist in a list and drives a bound AudioService through intents for play,
 * pause, stop, previous and next. In onCreate the playlist is either built at once from resource
 * arrays or loaded and expanded by Radio177875_PlaylistManager, whose answers come back as local
 * broadcasts to PlaylistManagerReceiver. onStart binds the audio service and registers the
 * receivers, and onStop saves, unbinds and unregisters them. When the service connects, its
 * playlist is reconciled with the activity's and any pending autoplay runs. State broadcasts
 * update the buttons, the title text and an elapsed time that blinks while paused, and
 * context-menu actions cover track info dialogs, sharing, caching and setting system sounds once
 * permissions are granted.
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
import android.content.res.Resources;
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

/**
 * Acts as its own click listener for the control buttons and as the adapter's row-click and row
 * context-menu listener, so PlaylistAdapter calls back into onItemClick and
 * onCreateItemContextMenu.
 */
public class Radio177875 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * File names handed to AudioCacheService when it connects: the first becomes the service's
     * current file, and the second is merged into it and then deleted.
     */
    private static final String CACHE_FILE = "audio_cache.dat";
    private static final String CACHE_ROOT_FILE = "Radio177875_cache.dat";
    /**
     * Playlist file name sent with every load, save and expand request to the playlist manager,
     * and used to build the reload intent for play-when-cached.
     */
    private static final String PLAYLIST_FILE = "Radio177875_playlist.json";
    /**
     * Path given to each PlaylistExpander this activity builds, both for the direct build in
     * onCreate and for the template in expandPlaylist.
     */
    private static final String EXPAND_ID = "Radio177875/radio_playlist_630050_504518_177875";
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate; AUDIO_ITEM_KEY holds
     * the item whose track info was still being fetched.
     */
    private static final String AUDIO_ITEM_KEY = "GettingTrackInfo";
    private static final String BAD_HTML_KEY = "LastBad7Html";
    private static final String SHOW_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESC_KEY = "TrackInfoDescription";
    private static final String START_PROGRESS_WHEN_READY_KEY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String PLAYLIST_EXPANDABLE_KEY = "PlaylistIsExpandable";
    private static final String STATUS_TEXT_KEY = "StatusText";
    /**
     * progressUpdater reposts itself at this interval, so the elapsed time refreshes once a second
     * for as long as the service reports that it is playing.
     */
    private static final int PROGRESS_UPDATE_MILLISECS = 1000;
    /**
     * Ids for the managed dialogs, passed to showDialog and switched on in onCreateDialog and
     * onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Context-menu group ids pick the action, while the menu item id carries the row position. The
     * ringtone, notification and alarm groups also serve as pendingRingtoneType values and as
     * permission request codes, which onRequestPermissionsResult maps back to RingtoneManager
     * types.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_PLAY_WHEN_CACHED = 11;
    private static final int MENU_GROUP_CACHE = 12;
    private static final int MENU_GROUP_REMOVE_FROM_CACHE = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_RESUME = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_CLEAR = 18;
    private static final int MENU_GROUP_DELETE = 19;
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; the maximum playlist age sent to the manager
     * on a normal start and on restart.
     */
    private final static int PLAYLIST_CHECK_TIMEOUT_MILLISECS = 24 * 60 * 60 * 1000;

    private static boolean enabled = true;
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    /**
     * -1 until onCreate asks AppUtils for it; used to look up the station name for share text when
     * nothing better is available.
     */
    int stationId = -1;
    private int swatchColor;
    /**
     * Remember which sound (as a menu group) and which track the user asked for while a permission
     * dialog or the system settings screen is open; -1 in either means nothing is pending.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Last text passed to setTrackTitle, kept even when the view is absent so it can be saved and
     * restored and compared with the no_track string.
     */
    private String statusText;
    private PlayerType streamMode = PlayerType.STREAM;
    /**
     * One Toast reused by toast(), so a new message replaces the visible one instead of queuing
     * behind it.
     */
    private Toast toast = null;

    /**
     * Starting values only; applyThemeColor overwrites defaultColor from the theme or the toolbar
     * swatch, and accentColor from the theme.
     */
    private int defaultColor = -536870913;
    private int accentColor = -536870913;

    /**
     * The activity's list; it may be swapped for the service's matching instance on connect or for
     * the manager's list after a load or expansion.
     */
    private Playlist playlist;
    /**
     * serviceBinding is set when bindService is called and serviceBound once the connection
     * arrives; onStop clears both after unbinding, so onStart binds only once per start.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioService audioService;
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder holds a reference to the service; get() may yield null, which is why the
            // calls below check audioService first.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // Refresh the controls first so they show the state the service already had before any
            // autoplay below changes it.
            updatePlaybackUi();
            // A service already paused on this same playlist gets the blinking time straight away,
            // just as a Paused broadcast would start it.
            if (audioService != null && isPlaylistActive())
            {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused &&
                        progressBlinker != null)
                {
                    progressBlinker.start();
                }
            }
            if (playlist != null && audioService != null)
            {
                Playlist svcPlaylist = audioService.getPlaylist();
                // A non-empty service list that matches ours is adopted as is, so the activity and
                // the service share one instance with one current index and state; a non-empty
                // list that does not match is left alone.
                if (svcPlaylist != null && svcPlaylist.size() != 0)
                {
                    if (playlist.matches(svcPlaylist))
                    {
                        playlist = svcPlaylist;

                        // Each time the activity hands a list to the service it sets playerType to
                        // 3 and turns autoplay off in the service.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (playlistAdapter != null)
                        {
                            playlistAdapter.setPlaylist(svcPlaylist);
                        }
                    }
                }
                else
                {
                    // The service has no list or an empty one, so it is given the activity's list.
                    audioService.setPlaylist(playlist);

                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // canPlay is true when the service is stopped, or paused on some other playlist.
                // Example: paused on this same playlist gives active = true and canPlay = false,
                // so autoplay does not restart a paused track.
                boolean active = playlist.matches(audioService.getPlaylist());
                boolean canPlay = audioService.isStopped() || (audioService.isPaused() && !active);
                // A track index from the launch intent wins over the plain autoplay flag, which
                // starts track 0. Both are cleared whether or not playback started, so autoplay is
                // tried once per launch.
                if (autoPlayTrack >= 0)
                {
                    if (canPlay)
                    {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    if (canPlay)
                    {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {

            serviceBound = false;
        }
    };

    private boolean cacheBound = false;
    private AudioCacheService audioCacheService;
    private CacheLoader cacheHandle;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * On connect the cache service is stored and told which cache file to use and which older file
     * to merge; on disconnect the cache handle is dropped with it.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            audioCacheService =
                    (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            audioCacheService.setCurrentFile(CACHE_FILE);
            audioCacheService.mergeAndDelete(CACHE_ROOT_FILE);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {

            cacheBound = false;
            cacheHandle = null;
        }
    };

    /**
     * Local-only broadcasts; the three receivers below are registered in onStart and unregistered
     * and nulled in onStop.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    /**
     * True while the track info dialog is open; saved so the dialog and its contents come back
     * after recreation, and it makes onCreate load the playlist at once.
     */
    boolean showingTrackInfo;
    /**
     * Decided in onCreate from the track type and file arrays; when true the playlist goes through
     * the manager (load, expand, save), otherwise it is built directly in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * Set only on a fresh launch not opened from the notification; cleared once autoplay has been
     * tried.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;
    /**
     * Set true when the activity retains state for a configuration change and reset in onPause.
     */
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item; null before the menu is built or when needRefresh removed it, in
     * which case showRefreshAction only records a pending request.
     */
    private MenuItem refreshItem;
    /**
     * Records that the refresh indicator should show once the menu exists; onCreateOptionsMenu
     * replays it, and it is saved across recreation.
     */
    private boolean progressStartPending;
    private boolean needRefresh;
    private View trackInfoView;
    /**
     * Contents and scroll offset of the track info dialog, kept as fields so onPrepareDialog can
     * fill the dialog and onSaveInstanceState can save them.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;
    /**
     * pendingItem is the item whose info is being fetched and pendingTask the background task
     * fetching it; cancelling the progress dialog cancels the task and clears both.
     */
    AudioItem pendingItem;
    TrackInfoTask pendingTask;
    /**
     * URL of the live stream whose statistics page last failed, so isNewHtml skips fetching it
     * again; volatile because the task listener writes it.
     */
    volatile String lastBadHtml;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask expandTask;
    private boolean progressBlinkOn = false;
    /**
     * Each tick flips the elapsed-time view between visible and invisible. progressBlinkOn starts
     * false, so the first tick hides the text and the next shows it again.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(
                        progressBlinkOn ? View.VISIBLE : View.INVISIBLE);
                progressBlinkOn = !progressBlinkOn;
            }
        }
    });
    /**
     * Created with the activity on the main thread; task callbacks post dialog and toast work
     * through it so that work runs on that thread.
     */
    private final Handler mainHandler = new Handler();
    private int displayRotation = -1;
    /**
     * Reads the service position and shows it, reposting itself only while playing, so the loop
     * ends by itself when playback stops. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setTimeText(TimeFormatter.format(progress));
                    }
                    else {
                        seekBar.setProgress(progress);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, PROGRESS_UPDATE_MILLISECS);
                    }
                }
                else {
                    // Without a seek bar only the time text is updated; setTimeText has just
                    // looked the time view up, and that view posts the next tick.
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        setTimeText(TimeFormatter.format(progress));
                    }
                    else
                        setTimeText("0:00");
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, PROGRESS_UPDATE_MILLISECS);
                    }
                }
            }
        }
    };

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio177875_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    /**
     * Names of the parent activity classes, read from a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        Resources rsrc = getResources();
        return rsrc.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        super.setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The shared static helper decides whether the parent screen can be reached, given the
        // "material" argument.
        return activityHelper.isParentReachable(this, "material");
    }

    @Override
    protected void onToolbarSwatchReady(int darkColor, int lightColor) {

        // -1 means no dark swatch; otherwise it becomes the background of the control bar. The
        // light swatch goes to applyThemeColor, where -1 falls back to the theme's toolbar color.
        if (darkColor != -1)
        {
            swatchColor = darkColor;
            LinearLayout musicControlsView =
                    (LinearLayout)findViewById(R.id.music_controls);
            if (musicControlsView != null) {
                musicControlsView.setBackgroundColor(swatchColor);
            }
        }

        applyThemeColor(lightColor);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio177875_activity_title);

        // The control bar starts as a ViewStub and is replaced by the radio_controls layout. With
        // NO_ID as the inflated id, the inflated root keeps the id from its own layout.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons are found once and kept; updatePlayPauseButtons uses the same lazy lookup
        // because onCreate may run before they exist.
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

        // The list view is used without a null check, so audio_main must contain the recycler id.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);     // Improves performance

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationId == -1)
            stationId = AppUtils.getStationId(this);

        boolean getPlaylistInBackground = false;
        // Restores everything onSaveInstanceState wrote. A saved pendingItem means a track info
        // fetch was running, so the playlist is loaded at once instead of waiting for a stale
        // check.
        if (savedInstanceState != null) {
            showingTrackInfo =
                    savedInstanceState.getBoolean(SHOW_TRACK_INFO_KEY);
            lastBadHtml =
                    savedInstanceState.getString(BAD_HTML_KEY);
            pendingItem =
                    (AudioItem) savedInstanceState.getParcelable(AUDIO_ITEM_KEY);
            if (pendingItem != null) {
                getPlaylistInBackground = true;
            }
            trackInfoTitle =
                    savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum =
                    savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist =
                    savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear =
                    savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast =
                    savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription =
                    savedInstanceState.getString(TRACK_INFO_DESC_KEY);
            trackInfoScrollY =
                    savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
            statusText =
                    savedInstanceState.getString(STATUS_TEXT_KEY);
            // A restored status line is shown immediately, before the service reconnects and
            // possibly replaces it.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressStartPending =
                    savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY_KEY);
            needRefresh =
                    savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
            playlistExpandable =
                    savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE_KEY);
        }

        boolean notificationPackage = false;
        Intent intent = getIntent();
        if (intent != null)
        {
            // The track index from the launch intent counts only on a fresh start, so a rotation
            // does not start the track again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            notificationPackage = intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = (savedInstanceState == null && !notificationPackage);

        // When the manager is idle, an expandable playlist is loaded through it; otherwise the
        // list is built right here from the resource arrays and shown.
        if (!Radio177875_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this,
                    R.array.Radio177875_track_types,
                    R.array.Radio177875_track_files);
            if (playlistExpandable) {

                needRefresh = true;

                // Stale period example: with the track info dialog open or a fetch pending it is
                // 0, so the saved playlist is reloaded now; otherwise it is one day (86,400,000
                // ms).
                long stalePeriod =
                        showingTrackInfo || getPlaylistInBackground ?
                                0 : PLAYLIST_CHECK_TIMEOUT_MILLISECS;
                loadPlaylistIfStale(stalePeriod);
            }
            else {
                // Builds the playlist synchronously from the file, title, description and type
                // arrays, with shuffle mode from preferences and repeat always off.
                Playlist.PlaylistExpander expander =
                        new Playlist.PlaylistExpander(this);
                expander.path = EXPAND_ID;
                expander = expander.withTracks(this,
                        R.array.Radio177875_track_files,
                        R.array.Radio177875_track_titles,
                        R.array.Radio177875_track_descriptions,
                        R.array.Radio177875_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                // The class name is used as the playlist id, which ties the list to this screen.
                expander.playlistId = getClass().getName();
                playlist = expander.build();

                refreshList();
            }
        }
        else {

            // The manager is already busy. On a fresh start the expandable flag is computed again;
            // after recreation the restored value stands. The result arrives later through
            // PlaylistManagerReceiver.
            if (savedInstanceState == null) {

                playlistExpandable =
                        Playlist.isExpandable(this,
                        R.array.Radio177875_track_types,
                        R.array.Radio177875_track_files);
                needRefresh = playlistExpandable;
            }

            if (Radio177875_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Makes the volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadInto(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager windowManager =
                (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Colors come from the theme first, so the controls are tinted before any toolbar swatch
        // arrives.
        applyThemeColor(-1);
    }

    @Override
    public void onDelayedAdLoad() {

        super.onDelayedAdLoad();
        AdManager.loadInto(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    private void applyThemeColor(int lightSwatchColor) {

        // -1 asks for the theme's toolbar color. If the theme has no toolbar theme attribute,
        // defaultColor keeps its previous value.
        if (lightSwatchColor == -1)
        {
            int contrastTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (contrastTheme != 0) {
                lightSwatchColor = ThemeUtils.getToolbarColor(
                        ThemeUtils.getThemedContext(this, contrastTheme));
                defaultColor = lightSwatchColor;
            }
        }
        else {

            defaultColor = lightSwatchColor;
        }

        // accentColor falls back to defaultColor and is replaced by the theme's accent color when
        // a toolbar theme exists.
        accentColor = defaultColor;
        int contrastTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (contrastTheme != 0) {
            accentColor =
                    ThemeUtils.getAccentColor(
                            ThemeUtils.getThemedContext(this, contrastTheme), defaultColor);
        }

        ImageView playIcon = (ImageView)findViewById(R.id.play);
        if (playIcon != null) {
            // SRC_IN keeps only the icon's shape (its alpha) and paints it in the given color.
            playIcon.setColorFilter(defaultColor,
                    PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(defaultColor,
                    PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(defaultColor);
        }

        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(defaultColor);
        }
        ImageView stopIcon = (ImageView)findViewById(R.id.stop);
        if (stopIcon != null) {
            stopIcon.setColorFilter(defaultColor,
                    PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public void onResume() {

        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set just before state is retained for a configuration change; onPause resets it.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onDestroy() {
        // Stops any running track-info task and clears the references the dialogs and task
        // listeners read.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog;
        switch (id) {

            // The track info view is inflated once per dialog and kept in trackInfoView;
            // onPrepareDialog fills it every time the dialog is shown.
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater =
                        LayoutInflater.from(Radio177875.this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(Radio177875.this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(R.string.ok_button,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        // Both OK and cancel clear the flag, so a closed dialog is
                                        // not brought back after recreation.
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialogInterface) {

                                        showingTrackInfo = false;
                                    }
                                })
                        .create();
                break;
            // Indeterminate progress while track info is fetched; its onPrepareDialog starts the
            // fetch.
            case DIALOG_GETTING_TRACK_INFO:
                dialog = new ProgressDialog(this);
                ((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog)dialog).setIndeterminate(true);
                dialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {

                                // Cancelling aborts the task and removes the dialog instead of
                                // just hiding it, so the next showDialog builds and prepares it
                                // again and starts a fresh fetch.
                                if (pendingTask == null) {
                                    return;
                                }

                                pendingTask.cancel(true);
                                pendingTask = null;
                                pendingItem = null;
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });

                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // Nothing is filled unless the dialog is meant to be showing and its view exists.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }

            TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                // An empty or null title shows the track_has_no_title text instead.
                titleText.setText(
                        trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
            }

            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            TextView infoText = (TextView)trackInfoView.findViewById(R.id.artist_text);
            // Each optional section (artist, album, year, stream stats, description) shows its
            // heading, rule and text only when the value is non-empty and hides all three
            // otherwise.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (heading != null)
                    heading.setVisibility(View.VISIBLE);
                if (line != null)
                    line.setVisibility(View.VISIBLE);
                if (infoText != null) {
                    infoText.setText(trackInfoArtist);
                    infoText.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (heading != null)
                    heading.setVisibility(View.GONE);
                if (line != null)
                    line.setVisibility(View.GONE);
                if (infoText != null)
                    infoText.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            infoText = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (heading != null)
                    heading.setVisibility(View.VISIBLE);
                if (line != null)
                    line.setVisibility(View.VISIBLE);
                if (infoText != null) {
                    infoText.setText(trackInfoAlbum);
                    infoText.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (heading != null)
                    heading.setVisibility(View.GONE);
                if (line != null)
                    line.setVisibility(View.GONE);
                if (infoText != null)
                    infoText.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            infoText = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (heading != null)
                    heading.setVisibility(View.VISIBLE);
                if (line != null)
                    line.setVisibility(View.VISIBLE);
                if (infoText != null) {
                    infoText.setText(trackInfoYear);
                    infoText.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (heading != null)
                    heading.setVisibility(View.GONE);
                if (line != null)
                    line.setVisibility(View.GONE);
                if (infoText != null)
                    infoText.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            infoText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (heading != null)
                    heading.setVisibility(View.VISIBLE);
                if (line != null)
                    line.setVisibility(View.VISIBLE);
                if (infoText != null) {
                    infoText.setText(trackInfoShoutcast);
                    infoText.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (heading != null)
                    heading.setVisibility(View.GONE);
                if (line != null)
                    line.setVisibility(View.GONE);
                if (infoText != null)
                    infoText.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            infoText = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (heading != null)
                    heading.setVisibility(View.VISIBLE);
                if (line != null)
                    line.setVisibility(View.VISIBLE);
                if (infoText != null) {
                    infoText.setText(trackInfoDescription);
                    infoText.setVisibility(View.VISIBLE);

                    // Scrolling is posted so it runs after the dialog has been laid out, restoring
                    // the offset saved in onSaveInstanceState or 0 for a new dialog.
                    final ScrollView scrollView =
                            (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null)
                        scrollView.post(new Runnable() {
                            @Override
                            public void run(){
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                }
            }
            else {
                if (heading != null)
                    heading.setVisibility(View.GONE);
                if (line != null)
                    line.setVisibility(View.GONE);
                if (infoText != null)
                    infoText.setVisibility(View.GONE);
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO) {
            // No item to look up: the progress dialog is removed and an error toast shown, posted
            // so it runs after prepare returns.
            if (pendingItem == null) {
                if (mainHandler == null) {
                    return;
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {

                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                        toast(getString(R.string.error_could_not_get_selected_item));
                    }
                });
            }
            else {
                final AudioItem item = pendingItem;
                // Live streams get server statistics, unless their URL is the one whose page last
                // failed, in which case the item's own text is shown with empty stats.
                if (item.type.isLiveStream()) {
                    if (!isNewHtml(item.uri)) {
                        // No need to try again
                        showTrackInfo(item, StreamStats.empty());
                    }
                    else {
                        pendingItem = item;
                        final RemoteTrackInfoTask.ResultListener trackInfoListener =
                                new RemoteTrackInfoTask.ResultListener() {
                                    @Override
                                    public void onResult(StreamStats streamStats) {
                                        showTrackInfo(item, streamStats);
                                    }

                                    @Override
                                    public void onError(String html, int code) {
                                        // A page without statistics (-1) or an error status (-3)
                                        // is not asked for again.
                                        if (code == -3 || code == -1) {
                                            lastBadHtml = html;
                                        }
                                    }};
                        // The task is stored so cancelling the progress dialog or destroying the
                        // activity can cancel it.
                        RemoteTrackInfoTask remoteTask =
                                new RemoteTrackInfoTask(trackInfoListener);
                        pendingTask = remoteTask;
                        remoteTask.execute(item.uri);
                    }
                }
                else {
                    pendingItem = item;
                    final TrackInfoCallback trackInfoListener =
                            new TrackInfoCallback() {
                                @Override
                                public void onTrackInfo(TrackInfo info) {
                                    // The file's tags are shown with the item's own title and
                                    // description; without tags they stay empty.
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    pendingTask = null;
                                    trackInfoTitle = item.title;
                                    trackInfoArtist = info != null ? info.artist : "";
                                    trackInfoAlbum = info != null ? info.album : "";
                                    trackInfoYear = info != null ? info.year : "";
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    pendingItem = null;
                                    showDialog(DIALOG_TRACK_INFO);
                                }};
                    // Asset tracks are opened with openFd relative to the playlist folder.
                    // Example: folder "music" and uri "a.mp3" give "music/a.mp3"; a null or empty
                    // folder uses the uri alone.
                    if (item.isAsset()) {
                        AssetInfoTask assetTask =
                                new AssetInfoTask(trackInfoListener);
                        pendingTask = assetTask;
                        try {
                            String itemUrl;
                            String relUrl = item.uri;
                            if (playlist.folder == null ||
                                    "".equals(playlist.folder)) {
                                itemUrl = relUrl;
                            }
                            else {
                                itemUrl = playlist.folder;
                                itemUrl += "/";
                                itemUrl += relUrl;
                            }
                            assetTask.execute(getAssets().openFd(itemUrl));
                        }
                        catch (IOException e) {
                            // The asset could not be opened, so the pending state is cleared and
                            // the progress dialog swapped for an error toast.
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (mainHandler == null) {
                                return;
                            }
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    toast(getString(R.string.error_could_not_get_selected_item));
                                }
                            });
                        }
                    }
                    else {
                        // Non-asset, non-live items are read from their uri by StreamInfoTask.
                        StreamInfoTask streamTask =
                                new StreamInfoTask(trackInfoListener);
                        pendingTask = streamTask;
                        streamTask.execute(item.uri);
                    }
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Share is pinned to the action bar with its icon when shareVisible is set, and removed
        // otherwise.
        if (shareVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item stays only when needRefresh is set. If showRefreshAction ran before the
        // menu existed, the pending request is replayed now that refreshItem is known.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressStartPending) {
                showRefreshAction();
            }
        }
        else {
            refreshItem = null;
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

        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before the manager rebuilds the list, so
                // refreshList can restore it afterwards.
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                // A null message means the mode changes without a toast.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = true;
                break;
            case R.id.repeat_mode_off:
                // Repeat choices need a playlist; without one handled stays false and the item
                // goes to the superclass.
                if (playlist != null) {

                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {

                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {

                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                // Stop is sent as an intent to the service class; with no bound service nothing
                // happens, though the item still counts as handled.
                if (audioService != null) {
                    Intent svcIntent =
                            new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                    startService(svcIntent);
                }

                handled = true;
                break;
            case R.id.share:
                // Share text prefers the service's now-playing text (unless it is the no_track
                // string) followed by the current item's URI, then the playlist's current item,
                // and finally the station name. Example: title "Song" with a URI gives
                // listening_to("Song") plus a space and the URI.
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to,
                                title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasUri()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += audioItem.uri;
                    }
                }
                else if (playlist != null &&
                        playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    String stationName = AppUtils.getAppName(this, stationId);
                    text = getString(R.string.listening_to,
                            stationName);
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);

                handled = true;
                break;
        }

        // If we didn't handle it, let our superclass handle it
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable(AUDIO_ITEM_KEY, pendingItem);
        }
        outState.putString(BAD_HTML_KEY, lastBadHtml);
        outState.putBoolean(SHOW_TRACK_INFO_KEY, showingTrackInfo);
        // The dialog's scroll offset is read live only while it is showing; otherwise the last
        // stored value is not written.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESC_KEY, trackInfoDescription);

        outState.putBoolean(START_PROGRESS_WHEN_READY_KEY, progressStartPending);
        outState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefresh);
        outState.putBoolean(PLAYLIST_EXPANDABLE_KEY, playlistExpandable);
        outState.putString(STATUS_TEXT_KEY, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }

    @Override
    public void onStart() {
        super.onStart();

        // Player type preference is read again on every start.
        streamMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            // Binding uses the START action and player type 3; BIND_AUTO_CREATE creates the
            // service if needed, and serviceBinding stops a second bind before the connection
            // arrives.
            Intent svcIntent =
                    new Intent("com.elnovan.tokyo.audio.action.START", null, this, AudioService.class);
            svcIntent.putExtra("com.elnovan.tokyo.extra.PLAYER_TYPE", 3);
            bindService(svcIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when null; onStop unregisters it and nulls
        // it, so every start registers it exactly once.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.elnovan.tokyo.broadcast.STATE_CHANGED");
            filter.addAction("com.elnovan.tokyo.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.elnovan.tokyo.broadcast.POSITION_CHANGED");
            filter.addAction("com.elnovan.tokyo.broadcast.TRACK_CHANGED");
            filter.addAction("com.elnovan.tokyo.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {

                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.elnovan.tokyo.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.elnovan.tokyo.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {

                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.elnovan.tokyo.Radio177875.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.elnovan.tokyo.Radio177875.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.elnovan.tokyo.Radio177875.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.elnovan.tokyo.Radio177875.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.elnovan.tokyo.Radio177875.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {

                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // The service may not be connected yet; the connection callback calls this again once it
        // is.
        updatePlaybackUi();
    }

    private void updatePlaybackUi() {

        // Only acts when the service is working on this activity's playlist. The title is written
        // only when the cached view is null, which is the case after onStop or playTrack cleared
        // it.
        if (audioService != null && isPlaylistActive()) {

            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int progress = audioService.getPosition();
                setTimeText(progress != -1 ?
                        TimeFormatter.format(progress) : "0:00");

                // Starts the once-a-second progress loop when the service is already playing.
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, PROGRESS_UPDATE_MILLISECS);
                }
            }
            else {
                setTimeText("0:00");
            }

            boolean playing = audioService.isPlaying();
            updatePlayPauseButtons(playing);
        }
    }

    private boolean isPlaylistActive() {

        // True only when a service is bound, a playlist exists and the service's playlist matches
        // it.
        return audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist());
    }

    private boolean isNewHtml(String url) {

        // False for a null URL or for the URL whose statistics page last failed.
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Builds share text from an item. subTitle holds the album, genres the artist and moods the
     * year. Example: title "A", album "B", no artist, year "1999" gives "A (B, 1999)", then a
     * space and the URI when the item has one. With no title, the URI alone is used.
     */
    private String buildNowPlayingText(AudioItem audioItem) {

        String playText;
        String title;
        String subTitle;
        String genres;
        String moods;

        final String SEPARATOR = ", ";

        playText = "";
        if (audioItem != null) {

            title = audioItem.title;
            if (title != null && title.length() > 0) {
                subTitle = audioItem.album;
                genres = audioItem.artist;
                moods = audioItem.year;
                boolean hasSubTitle =
                        subTitle != null && subTitle.length() > 0;
                boolean hasGenres =
                        genres != null && genres.length() > 0;
                boolean hasMoods =
                        moods != null && moods.length() > 0;
                if (hasSubTitle || hasGenres || hasMoods) {

                    String trackProps = title + " (";

                    if (hasSubTitle) {
                        trackProps += subTitle;
                        if (hasGenres) {
                            trackProps += SEPARATOR + genres;
                            if (hasMoods)
                                trackProps += SEPARATOR + moods;
                        }
                        else if (hasMoods) {
                            trackProps += SEPARATOR + moods;
                        }
                    }
                    else {
                        if (hasGenres) {
                            trackProps += genres;
                            if (hasMoods)
                                trackProps += SEPARATOR + moods;
                        }
                        else if (hasMoods) {
                            trackProps += moods;
                        }
                    }

                    trackProps += ")";
                    title = trackProps;
                }

                if (audioItem.hasUri()) {
                    if (title.length() > 0)
                        title += " ";
                    title += audioItem.uri;
                }
                playText = title;
            }
            else {
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {

                    playText = audioItem.uri;
                }
            }
        }

        // The result is always wrapped in the listening_to format, even when playText stays empty.
        return getString(R.string.listening_to, playText);
    }

    private void setTimeText(String text) {

        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTrackTitle(String statusText) {

        // Stored before the view lookup, so the text is kept for saving and comparison even when
        // the view is missing.
        this.statusText = statusText;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(statusText);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding, which would write the same file.
        if (playlistExpandable) {
            if (!Radio177875_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (expandTask != null) {
            expandTask.cancel(true);
            expandTask = null;
        }

        // Unbinds whether the connection finished or is still pending, then clears both flags so
        // onStart binds again.
        if (serviceBound || serviceBinding) {

            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // The blinker is stopped and the time left visible, so it is not frozen in its hidden
        // phase.
        if (progressBlinker != null) {
            progressBlinker.stop();
            if (currentTimeView != null) {
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }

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

        // Cached views are dropped so the next update looks them up again and rewrites the title.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saves the scroll position and the current track every time the screen loses focus.
        saveListPosition();
        configChanging = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // After a restart, an expanded playlist is expanded again and a saved one is reloaded if
        // it is older than one day.
        if (playlistExpandable) {

            AdManager.refresh();
            PlaylistStatus status = Radio177875_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(PLAYLIST_CHECK_TIMEOUT_MILLISECS);
            }
        }
    }

    @Override
    public void onClick(View view) {

        if (view == null) {
            return;
        }

        int id = view.getId();
        if (id == R.id.play) {
            // Play hands the service this playlist and starts at its current index, or at 0 when
            // there is no playlist.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent svcIntent =
                        new Intent(audioService.getPlayAction(),
                                null, this, audioService.getClass());
                svcIntent.putExtra("com.elnovan.tokyo.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                svcIntent.putExtra("com.elnovan.tokyo.extra.PLAYER_TYPE", 3);
                startService(svcIntent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.prev) {
            // Previous and next go through the service when it is on this playlist; otherwise only
            // the local playlist's index moves and the rows are redrawn.
            if (isPlaylistActive()) {
                startService(new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass()));
            }
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            if (isPlaylistActive()) {
                startService(new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass()));
            }
            else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Toggles between sequential and shuffle, showing a toast with the new state.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; with no playlist the cycle starts
            // from OFF.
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
                default:
                    break;
            }
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int pos) {

        // Invalid positions get no menu. Every entry uses the row position as its item id, which
        // onContextItemSelected reads back.
        if (playlist == null || !playlist.isValidIndex(pos)) {
            return;
        }

        AudioItem audioItem = playlist.getItem(pos);
        if (audioItem != null) {

            menu.setHeaderTitle(audioItem.title);
            menu.add(MENU_GROUP_TRACK_INFO, pos, 0, R.string.audio_context_menu_track_info);
        }
        else {

            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Ringtone is offered only on devices with a phone radio.
        if (ringtoneAllowed && hasTelephony()) {
            menu.add(MENU_GROUP_RINGTONE, pos, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(MENU_GROUP_NOTIFICATION, pos, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(MENU_GROUP_ALARM, pos, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(MENU_GROUP_SHARE, pos, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public final void onItemClick(int position) {
        int itemIndex = position;
        // Negative positions are ignored.
        if (itemIndex < 0)
            return;

        playTrack(itemIndex);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // The item id is the row position set in onCreateItemContextMenu; -1 means the item did
        // not come from this menu.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        boolean playing = false;
        Intent intent;
        switch (item.getGroupId()) {
            case MENU_GROUP_RINGTONE:
                // Each sound action is rechecked against its allowed flag. With write-settings
                // access it goes on to the storage permission step; without it the user is first
                // asked to open the system settings screen.
                if (!ringtoneAllowed)
                    return true;

                if (canWriteSettings()) {
                    setSoundWithPermission(MENU_GROUP_RINGTONE, position);
                }
                else {
                    requestWriteSettings(MENU_GROUP_RINGTONE, position);
                }

                break;
            case MENU_GROUP_NOTIFICATION:
                if (!notificationAllowed)
                    return true;

                if (canWriteSettings()) {
                    setSoundWithPermission(MENU_GROUP_NOTIFICATION, position);
                }
                else {
                    requestWriteSettings(MENU_GROUP_NOTIFICATION, position);
                }

                break;
            case MENU_GROUP_ALARM:
                if (!alarmAllowed)
                    return true;

                if (canWriteSettings()) {
                    setSoundWithPermission(MENU_GROUP_ALARM, position);
                }
                else {
                    requestWriteSettings(MENU_GROUP_ALARM, position);
                }

                break;
            // Shares the chosen row, not the playing track; missing playlist or item gives a toast
            // instead.
            case MENU_GROUP_SHARE:
                if (!shareAllowed)
                    return true;

                Intent shareIntent;
                if (playlist != null) {

                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {

                        String audioItemText = buildNowPlayingText(audioItem);
                        if (audioItemText.length() == 0)
                        {
                            String stationName = AppUtils.getAppName(this, stationId);
                            audioItemText = getString(R.string.listening_to,
                                    stationName);
                        }

                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, audioItemText);
                    }
                    else {
                        shareIntent = null;
                        Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    shareIntent = null;
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if (shareIntent != null) {
                    startActivity(shareIntent);
                }

                break;
            case MENU_GROUP_TRACK_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // The item is stored first because preparing the progress dialog reads it
                        // to start the fetch.
                        pendingItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }

                break;
            // Downloads a track and plays it when the download finishes. The PLAY intent carries
            // the index, playlist id, manager prefix, title and a pending reload intent. Fresh
            // request codes from IdGenerator keep each PendingIntent separate, so one request does
            // not replace another.
            case MENU_GROUP_PLAY_WHEN_CACHED:
                if (playlist != null) {

                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {

                        int requestCode = IdGenerator.next();
                        Playlist audioPlaylist = playlist;
                        String audioTitle = audioItem.title;

                        // Create intent to restart playing audio
                        Intent audioIntent =
                                new Intent("com.elnovan.tokyo.audio.action.PLAY",
                                        null, this, AudioService.class);
                        audioIntent.putExtra("com.elnovan.tokyo.extra.TRACK_INDEX", position);
                        audioIntent.putExtra("com.elnovan.tokyo.extra.PLAYER_TYPE", 3);
                        if (audioPlaylist != null) {
                            audioIntent.putExtra("com.elnovan.tokyo.extra.PLAYLIST_ID", audioPlaylist.id);
                        }
                        audioIntent.putExtra("com.elnovan.tokyo.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio177875_PlaylistManager.getActionPrefix());
                        if (audioTitle != null && !audioTitle.isEmpty()) {
                            audioIntent.putExtra("com.elnovan.tokyo.extra.TITLE", audioTitle);
                        }

                        intent = Radio177875_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
                        audioIntent.putExtra("com.elnovan.tokyo.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), intent, 0));
                        PendingIntent pendingIntent =
                                PendingIntent.getService(this, requestCode, audioIntent, 0);
                        if (pendingIntent != null) {

                            // With the cache service bound the request is passed directly;
                            // otherwise the same request goes through a DOWNLOAD intent with
                            // autoplay extras.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                            }
                            else {
                                Intent downloadIntent =
                                        new Intent("com.elnovan.tokyo.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.elnovan.tokyo.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.elnovan.tokyo.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.elnovan.tokyo.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }

                break;
            case MENU_GROUP_PLAY:
            case MENU_GROUP_RESUME:
                playTrack(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                break;
            // Queues a download with no autoplay; live streams and non-downloadable items are
            // skipped.
            case MENU_GROUP_CACHE:
                if (playlist != null) {

                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {

                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.uri);
                        }
                        else {
                            intent = new Intent("com.elnovan.tokyo.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.elnovan.tokyo.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.elnovan.tokyo.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }

                break;
            case MENU_GROUP_PAUSE:
            case MENU_GROUP_STOP:
                // Pause and stop act only when the row is the current track of the service's
                // playlist, which must match this one.
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()))
                    playing = playlist.isCurrentIndex(position);

                if (playing) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    if (item.getGroupId() == MENU_GROUP_PAUSE) {
                        intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                    }
                    else {
                        intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                    }

                    startService(intent);
                }

                break;
            case MENU_GROUP_REMOVE_FROM_CACHE:
                // Cancelling a download needs the bound cache service; without it nothing happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }

                break;
            case MENU_GROUP_DELETE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Deletes the cached file directly or through a DELETE intent when the
                        // cache service is not bound.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        }
                        else {
                            intent = new Intent("com.elnovan.tokyo.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.elnovan.tokyo.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }

                break;
            case MENU_GROUP_CLEAR:
                // Clear resets the stored progress for the row to 0. If the row is playing, the
                // service is reset too; the list is redrawn only when something changed.
                if (audioService == null || playlist == null)
                    break;

                if (playlist.matches(audioService.getPlaylist()))
                    playing = playlist.isCurrentIndex(position);

                if (playing) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                boolean refresh = false;
                if (playing) {
                    audioService.reset();
                    if (audioCacheService != null) {

                        audioCacheService.setItemProgress(playlist.getUri(position), 0);
                    }
                    refresh = true;
                }
                else if (audioCacheService != null) {
                    audioCacheService.setItemProgress(playlist.getUri(position), 0);
                    refresh = true;
                }

                if (refresh) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {

                        adapter.notifyDataSetChanged();
                    }
                }

                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    private static String getAnalyticsEventName() {
        // Always returns "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    private void expandPlaylist() {

        // Builds a playlist with only the path and modes and leaves it with the manager; the
        // manager fills it from the resource arrays passed as extras and saves it afterwards. The
        // refresh indicator stays until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
        Intent intent = new Intent("com.elnovan.tokyo.Radio177875.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio177875_PlaylistManager.class);
        Playlist.PlaylistExpander expander =
                new Playlist.PlaylistExpander(this);
        expander.path = EXPAND_ID;
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.playlistId = getClass().getName();
        Radio177875_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.elnovan.tokyo.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio177875_track_files);
        intent.putExtra("com.elnovan.tokyo.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio177875_track_titles);
        intent.putExtra("com.elnovan.tokyo.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio177875_track_descriptions);
        intent.putExtra("com.elnovan.tokyo.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio177875_track_types);
        intent.putExtra("com.elnovan.tokyo.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILE);
        intent.putExtra("com.elnovan.tokyo.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        showRefreshAction();
    }

    private void savePlaylist() {

        Intent intent =
                new Intent("com.elnovan.tokyo.Radio177875.PlaylistManager.action.SAVE",
                        null, this, Radio177875_PlaylistManager.class);
        intent.putExtra("com.elnovan.tokyo.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        // The manager saves its static current playlist, so it must be set before the SAVE intent
        // is started.
        Radio177875_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void loadPlaylistIfStale(long timeout) {
        // Asks the manager to load the saved file, passing the maximum age as an extra. The reply
        // comes to PlaylistManagerReceiver, where PLAYLIST_NOT_LOADED leads to a full expansion.
        Intent intent = new Intent("com.elnovan.tokyo.Radio177875.PlaylistManager.action.LOAD",
                null, this, Radio177875_PlaylistManager.class);
        intent.putExtra("com.elnovan.tokyo.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILE);
        intent.putExtra("com.elnovan.tokyo.PlaylistManager.extra.MAX_AGE_MILLISECS", timeout);
        startService(intent);
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Playing counts only when the service is on this playlist; the play and pause buttons
        // then swap visibility.
        playing = playing && isPlaylistActive();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void playTrack(int position) {
        int trackIndex = position;
        if (playlist != null) {
            // The index is set before the service is told to play, so the list shows the right
            // current row.
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // The item comes from the adapter; with no adapter or no item at that position nothing is
        // played.
        AudioItem audioItem =
                adapter != null ? adapter.getItem(position) : null;
        if (audioItem != null) {

            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                Intent svcIntent =
                        new Intent(audioService.getPlayAction(),
                                null, this, audioService.getClass());
                svcIntent.putExtra("com.elnovan.tokyo.extra.TRACK_INDEX", trackIndex);
                startService(svcIntent);

                // Clearing the cached title view makes updatePlaybackUi write the new track's
                // title. When not bound, the play intent also binds, and the connection callback
                // refreshes the controls.
                trackTitleView = null;
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(svcIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    updatePlaybackUi();
                }
            }
        }
    }

    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs == null) {
            return;
        }

        // Key "listIndex", default 0 when nothing was saved.
        int scrollIndex = prefs.getInt("listIndex", 0);
        if (layoutManager != null) {

            layoutManager.scrollToPosition(scrollIndex);
        }
    }

    private void saveListPosition() {

        if (layoutManager == null) {
            return;
        }

        // The first fully visible row is saved; NO_POSITION (no such row) is stored as 0.
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == RecyclerView.NO_POSITION) {
            listIndex = 0;
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs == null) {
            return;
        }

        SharedPreferences.Editor prefsEditor = prefs.edit();
        if (prefsEditor == null) {
            return;
        }

        prefsEditor.putInt("listIndex", listIndex);
        if (playlist != null) {
            prefsEditor.putString("playerState", playlist.playbackState.name());
            prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
        }

        // commit writes synchronously, so the values are on disk before onPause continues.
        prefsEditor.commit();
    }

    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        // The adapter is created on the first call and given the new playlist on later calls.
        if (adapter == null) {
            adapter =
                    new PlaylistAdapter(this, this, this, playlist,
                            R.layout.audio_list_row_radio177875);
            recyclerView.setAdapter(adapter);
        }
        else {

            PlaylistAdapter playlistAdapter = (PlaylistAdapter)adapter;
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        // Pending autoplay follows the same rule as the service connection: only when the service
        // is stopped or paused on another list. With no service yet, it waits for the connection.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean active = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !active)) {

                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoPlayPending) {
                boolean active = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !active)) {

                    playTrack(0);
                }
            }
            else
                return;

            autoPlayPending = false;
        }
    }

    private SharedPreferences getAudioPreferences() {
        // Preferences file that holds PLAYLIST_MODE and REPEAT_MODE.
        SharedPreferences prefs =
                getSharedPreferences("com.elnovan.tokyo.AudioActivity",
                        MODE_PRIVATE);

        return prefs;
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getAudioPreferences();
        String storedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        // A stored mode wins; valueOf throws for a name that is not a ShuffleMode constant.
        if (storedMode != null)
            mode = Playlist.ShuffleMode.valueOf(storedMode);
        // Without a stored mode: the playlist's mode, then the service's, then SEQUENTIAL.
        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String resultStr) {

        // The mode goes to both the local and the service playlist, then is persisted, so
        // getPlaylistMode returns it on the next build.
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist audioServicePlaylist;
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }
        else {
            audioServicePlaylist = null;
        }
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {

            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {

                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (resultStr != null && resultStr.length() > 0) {
            toast(resultStr);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String resultStr) {
        // Repeat goes through the service's setter, then onto the local list, then into
        // preferences as REPEAT_MODE.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {

            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {

                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (resultStr != null && resultStr.length() > 0) {
            toast(resultStr);
        }
    }

    // Applies the service's playback position and state to a newly loaded playlist
    private void syncServicePlaylist(Playlist newPlaylist) {

        if (audioService == null || newPlaylist == null) {
            return;
        }

        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.validate();
            // Playlist.validate() runs first, and then the comparison is made. When the
            // service's list does not match the current playlist but is the same list as the new
            // one, the current position is carried over. It is matched by index first, then by
            // item, then by URI. When the service's list is unrelated to the new one, the method
            // returns without changing the service.
            if (!servicePlaylist.isSame(playlist)) {
                if (!servicePlaylist.matches(newPlaylist)) {
                    return;
                }

                int index = servicePlaylist.getCurrentIndex();
                if (index == -1 ||
                        !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        index = newPlaylist.indexOf(currentItem);
                        if (index == -1) {
                            index = newPlaylist.indexOfUri(currentItem.uri);
                        }
                    }
                    else {
                        index = -1;
                    }
                }
                if (newPlaylist.isValidIndex(index)) {
                    newPlaylist.setCurrentIndex(index);
                }
            }
            // Whenever the service had a list, its playback state is copied onto the new list.
            newPlaylist.playbackState = audioService.getPlaybackState();
        }

        // The service is switched to the new list unless the early return above found the lists
        // unrelated.
        audioService.setPlaylist(newPlaylist);
        audioService.playerType = 3;
    }

    private boolean hasTelephony() {

        TelephonyManager tm =
                (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager is treated as a phone device.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private String getSoundTypeName(int type) {
        String name;

        // Maps RingtoneManager types to display names; any other type throws
        // IllegalArgumentException.
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + Integer.toString(type));
        }

        return name;
    }

    private void requestWriteSettings(int msgType, int trackId) {

        // The request is remembered so onActivityResult can resume it after the settings screen.
        pendingRingtoneType = msgType;
        pendingTrackIndex = trackId;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Opens the system screen for this package's write-settings
                                // access; request code 50 is matched in onActivityResult.
                                Intent intent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.elnovan.tokyo"));
                                startActivityForResult(intent, 50);

                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Any other button and a cancel both clear the pending request.
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;

                                break;
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;

                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {

                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private void showConfirmDialog(String msg,
                                   DialogInterface.OnClickListener posNegListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(R.string.ok_button, posNegListener)
                .setNegativeButton(R.string.cancel_button, posNegListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private static boolean isStorageMounted() {

        // True only when the external storage state equals MEDIA_MOUNTED.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void startSetRingtone(int trackIndex, int ringtoneType) {
        AudioItem audioItem;

        // Checks run in order: storage, playlist, valid index, item, live stream, and ringtone on
        // a device with no phone; the first failure shows a toast and stops.
        if (!isStorageMounted())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        audioItem = null;
        if (playlist.isValidIndex(trackIndex)) {
            audioItem = playlist.getItem(trackIndex);
        }

        if (audioItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        // We can't change the Ringtone when streaming from the Internet
        if (audioItem.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                    getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        // We can only change the Ringtone on telephony devices
        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // The work is done by SetRingtoneService, which gets the item, the playlist folder and the
        // sound type; its results come back to SetRingtoneReceiver.
        Intent svcIntent = new Intent(this, SetRingtoneService.class);
        svcIntent.putExtra("com.elnovan.tokyo.SetRingtoneService.AUDIO_ITEM", audioItem);
        svcIntent.putExtra("com.elnovan.tokyo.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        svcIntent.putExtra("com.elnovan.tokyo.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(svcIntent);
    }

    private void toast(String msg) {

        // Null or empty messages are ignored.
        if (msg == null || msg.length() <= 0) {
            return;
        }

        if (toast == null) {
            toast = Toast.makeText(Radio177875.this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(msg);
            toast.show();
        }
    }

    private void showRefreshAction() {
        // The flag stays true when the menu is not built yet, so onCreateOptionsMenu can expand
        // the item later.
        progressStartPending = true;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressStartPending = false;
        }
    }

    private void hideRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        // Cleared even without a menu item, so a pending request is not replayed later.
        progressStartPending = false;
    }

    void showTrackInfo(final AudioItem item, final StreamStats streamStats) {
        // Clears the fetch state right away, then posts the dialog work to the main handler's
        // thread.
        pendingTask = null;
        pendingItem = null;
        if (mainHandler == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(DIALOG_GETTING_TRACK_INFO);

                String title;
                String artist;
                String album;
                String year;
                String shoutcast;
                String description;
                // A null result or the shared empty stats object shows only the item's title and
                // description.
                if (streamStats == null || streamStats == StreamStats.empty()) {
                    title = item.title;
                    artist = "";
                    album = "";
                    year = "";
                    shoutcast = "";
                    description = item.description;
                }
                else {
                    final String newLine = System.getProperty("line.separator");
                    // With stats, the song title is added after a blank line; stream status,
                    // listeners, peak and max listeners and bitrate fill the stats section one per
                    // line.
                    title =
                            streamStats.getSongTitle().length() > 0 ?
                                    item.title + newLine + newLine + streamStats.getSongTitle() :
                                    item.title;
                    artist = "";
                    album = "";
                    year = "";
                    shoutcast =
                            getString(streamStats.online != 0 ?
                                    R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
                                    getString(R.string.metadata_current_listeners,
                                            streamStats.currentListeners, streamStats.uniqueListeners) + newLine +
                                    getString(R.string.metadata_peak_listeners, streamStats.peakListeners) + newLine +
                                    getString(R.string.metadata_max_listeners, streamStats.maxListeners) + newLine +
                                    getString(R.string.metadata_bitrate, streamStats.bitrate);
                    description = item.description;
                }

                trackInfoTitle = title;
                trackInfoArtist = artist;
                trackInfoAlbum = album;
                trackInfoYear = year;
                trackInfoDescription = description;
                trackInfoShoutcast = shoutcast;
                trackInfoScrollY = 0;
                showingTrackInfo = true;

                showDialog(DIALOG_TRACK_INFO);

                isNewHtml(item.uri);
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Granted only when at least one result came back and the first is PERMISSION_GRANTED.
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        // The request code is the menu group passed to requestPermissions and is mapped back to a
        // RingtoneManager type here.
        switch (requestCode) {
            case MENU_GROUP_RINGTONE:
                if (granted) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case MENU_GROUP_NOTIFICATION:
                if (granted) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case MENU_GROUP_ALARM:
                if (granted) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared whatever the outcome.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {

            case 50:
                // Returning from the settings screen: if access is now allowed and a request is
                // pending it continues to the storage permission step, otherwise the request is
                // dropped.
                if (canWriteSettings()) {
                    if (pendingRingtoneType != -1 && pendingTrackIndex != -1)
                        setSoundWithPermission(pendingRingtoneType, pendingTrackIndex);
                }
                else {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }

                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean canWriteSettings() {

        // Before Android M no runtime write-settings access is needed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return true;

        return Settings.System.canWrite(this);
    }

    private void setSoundWithPermission(int msgType, int trackId) {

        pendingRingtoneType = msgType;
        pendingTrackIndex = trackId;
        // With storage permission the sound is set at once and the pending fields are cleared;
        // otherwise they stay set while permission is asked for.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                        PackageManager.PERMISSION_GRANTED) {
            switch (msgType) {
                case MENU_GROUP_RINGTONE:
                    startSetRingtone(trackId, RingtoneManager.TYPE_RINGTONE);

                    break;
                case MENU_GROUP_NOTIFICATION:
                    startSetRingtone(trackId, RingtoneManager.TYPE_NOTIFICATION);

                    break;
                case MENU_GROUP_ALARM:
                    startSetRingtone(trackId, RingtoneManager.TYPE_ALARM);

                    break;
                default:
                    break;
            }

            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
        else {

            // When Android asks for a rationale, a confirm dialog comes first and OK requests the
            // permission with the menu group as request code; otherwise the request is made
            // directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio177875.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingRingtoneType);

                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;

                                        break;
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;

                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {

                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else {

                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        msgType);
            }
        }
    }

    /**
     * Playback broadcasts from the service; all are ignored unless the service is on this
     * activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent broadcastIntent) {

            String action = broadcastIntent.getAction();

            if (!isPlaylistActive()) {
                return;
            }

            if ("com.elnovan.tokyo.broadcast.STATE_CHANGED".equals(action)) {

                String playerState =
                        broadcastIntent.getStringExtra("com.elnovan.tokyo.extra.STATE");
                broadcastIntent.getIntExtra("com.elnovan.tokyo.extra.PLAYER_TYPE", 0);
                // The state name is parsed with valueOf, so a missing or unknown state string
                // throws.
                switch (AudioService.PlaybackState.valueOf(playerState)) {
                    // Preparing shows the new title and the pause button and resets the time to
                    // 0:00 with the blinker stopped.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        if (progressBlinker != null && currentTimeView != null) {
                            progressBlinker.stop();

                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");

                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");

                        updatePlayPauseButtons(false);

                        if (progressBlinker != null && currentTimeView != null) {
                            progressBlinker.stop();

                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // On stop, a title or error line is cleared, while the no_track text is
                        // kept.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;
                    case Playing:
                    {
                        // Playing restarts the progress loop through updatePlaybackUi and stops
                        // any blinking.
                        updatePlaybackUi();

                        updatePlayPauseButtons(true);

                        if (progressBlinker != null && currentTimeView != null) {
                            progressBlinker.stop();

                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                    }

                        break;
                    case Paused:
                        // Paused shows the play button and starts blinking the time.
                        updatePlayPauseButtons(false);

                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }

                        break;
                    default:
                        break;
                }

                // Every state change redraws the rows so they show the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.elnovan.tokyo.broadcast.POSITION_CHANGED".equals(action)) {

                if (seekBar != null) {

                    // Missing SEEK_POSITION counts as 0.
                    int position = broadcastIntent.getIntExtra("com.elnovan.tokyo.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else {

                    int position = broadcastIntent.getIntExtra("com.elnovan.tokyo.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.elnovan.tokyo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackTitle = "";
                String nowPlayingText = broadcastIntent.getStringExtra("com.elnovan.tokyo.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. While the service is stopped and a non-no_track
                // status is showing, the title is blanked instead.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    trackTitle = getString(R.string.no_track);
                }
                else {
                    trackTitle = nowPlayingText;
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        trackTitle = "";
                    }
                }

                setTrackTitle(trackTitle);
            }
            else if ("com.elnovan.tokyo.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.elnovan.tokyo.broadcast.ERROR".equals(action)) {
                String errorMsg =
                        broadcastIntent.getStringExtra("com.elnovan.tokyo.extra.ERROR_MESSAGE");
                if (errorMsg != null) {

                    // The error message replaces the title; a broadcast without one changes
                    // nothing.
                    setTrackTitle(errorMsg);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent broadcastIntent) {
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent broadcastIntent) {

            String action = broadcastIntent.getAction();

            if ("com.elnovan.tokyo.Radio177875.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the list is replaced: the service follows the new list only if it
                // had none or was on the old one.
                boolean updateAudioServiceList =
                        audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().matches(playlist));
                // The old list's repeat mode and the preferred shuffle mode are carried onto the
                // loaded list.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist temporaryList = Radio177875_PlaylistManager.getCurrentPlaylist();
                if (temporaryList != null) {
                    playlist = temporaryList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    // The loaded list is written back through the manager after it has been synced
                    // and shown.
                    savePlaylist();
                    if (updateAudioServiceList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlaylistActive() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused &&
                            progressBlinker != null) {
                        progressBlinker.start();
                    }
                }
            }
            else if ("com.elnovan.tokyo.Radio177875.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list, so it is rebuilt from the resource arrays.
                expandPlaylist();
            }
            else if ("com.elnovan.tokyo.Radio177875.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as a load, except there is no save here because expandPlaylist asks the
                // manager to save after expanding, and the refresh indicator is hidden.
                boolean updateAudioServiceList =
                        audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist temporaryList = Radio177875_PlaylistManager.getCurrentPlaylist();
                if (temporaryList != null) {
                    playlist = temporaryList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (updateAudioServiceList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshAction();
            }
            else if ("com.elnovan.tokyo.Radio177875.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.elnovan.tokyo.Radio177875.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status name is parsed with valueOf; only ERROR_EXPANDING has an effect,
                // hiding the refresh indicator.
                String errorData = broadcastIntent.getStringExtra("com.elnovan.tokyo.PlaylistManager.extra.STATUS");
                if (errorData != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(errorData);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:

                            hideRefreshAction();

                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent broadcastIntent) {

            String action = broadcastIntent.getAction();

            if ("com.elnovan.tokyo.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.elnovan.tokyo.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Walks the playlist in the background to reconcile cache records with files on disk and with
     * playback. It returns whether any record changed, and onPostExecute redraws the list only
     * when the task was not cancelled.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        Radio177875 activity;

        @Override
        protected Object doInBackground(Object...params) {
            boolean itemChanged = false;
            if (activity.playlist != null &&
                    activity.audioCacheService != null) {

                // With external storage unmounted, cacheEnabled is false and every cached file
                // counts as missing.
                boolean cacheEnabled =
                        isStorageMounted();
                boolean autoDownload =
                        NetworkState.isAvailable();
                if (activity.audioService != null) {
                    boolean isPlaylistActive =
                            activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service is on another list, each item is compared with
                    // AudioItem.empty() instead of the service's current item.
                    AudioItem currentItem =
                            isPlaylistActive ?
                                    activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount; i++) {

                        // Checked on each track so a cancel from onStop ends the walk early.
                        if (isCancelled())
                            break;

                        AudioItem audioItem =
                                activity.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }

                        String audioKey = audioItem.uri;
                        boolean isCurrentTrack =
                                audioItem.isSameAs(currentItem);
                        if (activity.audioCacheService.isReady(audioKey)) {
                            CacheItem cacheItem =
                                    activity.audioCacheService.getCacheItem(audioKey);

                            // Pinned entries lose the pin when their file is gone; downloaded
                            // entries are pinned when the file exists and reset to NONE when it
                            // does not.
                            if (cacheItem.pinned) {
                                boolean fileExists =
                                        cacheEnabled &&
                                                activity.audioCacheService != null &&
                                                cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0 &&
                                                (new File(activity.audioCacheService.getFilePath(cacheItem.fileName))).exists();
                                if (!fileExists) {
                                    activity.audioCacheService.setItemPinned(audioKey,
                                            false);
                                    itemChanged = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                                boolean fileExists =
                                        cacheEnabled &&
                                                activity.audioCacheService != null &&
                                                cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0 &&
                                                (new File(activity.audioCacheService.getFilePath(cacheItem.fileName))).exists();
                                if (fileExists) {
                                    activity.audioCacheService.setItemPinned(audioKey,
                                            true);
                                }
                                else {
                                    activity.audioCacheService.setItemStatus(audioKey,
                                            CacheItem.CacheState.NONE);
                                }
                                itemChanged = true;
                            }

                            CacheItem.CacheState cacheState = cacheItem.state;
                            // Queued entries start downloading only when the network is available;
                            // entries still marked PLAYING or STREAMING that are no longer the
                            // current track become STOPPED.
                            if (autoDownload &&
                                    cacheState == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    activity.audioCacheService.downloadFile(audioItem.uri);
                                }
                            }
                            else if (cacheState == CacheItem.CacheState.PLAYING ||
                                    cacheState == CacheItem.CacheState.STREAMING) {

                                if (!isPlaylistActive || !isCurrentTrack) {
                                    activity.audioCacheService.setItemStatus(audioKey,
                                            CacheItem.CacheState.STOPPED);
                                    itemChanged = true;
                                }
                            }
                        }

                        // The current track's record follows the player: STREAMING or PLAYING
                        // while playing, PAUSED while paused, and no change in any other state.
                        if (isPlaylistActive && isCurrentTrack) {
                            AudioCacheService audioCacheService;
                            CacheItem.CacheState cacheState;
                            if (activity.audioService.isPlaying()) {
                                audioCacheService = activity.audioCacheService;
                                cacheState = activity.audioService.isStreaming() ?
                                        CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                            }
                            else if (activity.audioService.isPaused()) {
                                audioCacheService = activity.audioCacheService;
                                cacheState = CacheItem.CacheState.PAUSED;
                            }
                            else
                                continue;

                            audioCacheService.setItemStatus(audioKey, cacheState);
                            itemChanged = true;
                        }
                    }
                }
                else {
                    // Without an audio service only the file checks run; a pinned entry whose file
                    // exists is skipped without being counted as a change.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount; i++) {

                        if (isCancelled())
                            break;

                        AudioItem audioItem =
                                activity.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }

                        String audioKey = audioItem.uri;
                        if (activity.audioCacheService.isReady(audioKey)) {
                            CacheItem cacheItem =
                                    activity.audioCacheService.getCacheItem(audioKey);

                            if (cacheItem.pinned) {
                                boolean fileExists =
                                        cacheEnabled &&
                                                activity.audioCacheService != null &&
                                                cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0 &&
                                                (new File(activity.audioCacheService.getFilePath(cacheItem.fileName))).exists();
                                if (!fileExists) {
                                    activity.audioCacheService.setItemPinned(audioKey,
                                            false);
                                }
                                else {
                                    continue;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileExists =
                                        cacheEnabled &&
                                                activity.audioCacheService != null &&
                                                cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0 &&
                                                (new File(activity.audioCacheService.getFilePath(cacheItem.fileName))).exists();
                                if (fileExists) {
                                    activity.audioCacheService.setItemPinned(audioKey,
                                            true);
                                }
                                else {
                                    activity.audioCacheService.setItemStatus(audioKey,
                                            CacheItem.CacheState.NONE);
                                }
                            }
                            else
                                continue;

                            itemChanged = true;
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }

            return itemChanged;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // doInBackground always returns a Boolean, so the cast holds.
            Boolean itemChanged = (Boolean)result;
            if (!isCancelled() && itemChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
