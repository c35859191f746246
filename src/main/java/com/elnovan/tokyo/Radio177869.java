/*
 * Shows a list of internet radio stations with play, pause and stop controls, and drives playback
 * through a bound AudioService. The list's Playlist is either built directly from resource arrays
 * or, when Playlist.isExpandable says so, loaded from a saved JSON file or expanded by
 * Radio177869_PlaylistManager. The manager's local broadcasts then swap the new Playlist into the
 * activity, the adapter and the service. AudioService broadcasts update the title, time text, seek
 * bar, blinking pause indicator and play/pause buttons, while context menu actions request
 * permissions, hand tracks to SetRingtoneService or AudioCacheService, and open a track info
 * dialog. onStart binds the service and registers the three receivers, and onStop undoes both; an
 * autoplay request is consumed by whichever of setupRecyclerView or onServiceConnected first runs
 * with both a playlist and a connected service.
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

/**
 * Displays internet Radio stations in a list.
 */
public class Radio177869 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /* -------- private static fields -------- */

    private static boolean enabled = true;

    /**
     * Static, so every instance of this activity shares one helper; isParentReachable passes it
     * this activity and the string "material" and returns its answer unchanged.
     */
    private static ActivityHelper activityHelper = new ActivityHelper();

    /* -------- private fields -------- */

    // for detecting configuration change
    private boolean configChanging;             // if device is rotating

    // for detecting original and rotation
    private int displayRotation = -1;           // initial display rotation

    // for starting playback when the activity first starts
    private int autoPlayTrack = -1;             // -1 means don't autoplay
    /**
     * Set in onCreate only for a fresh start that did not come from the notification, and cleared
     * once setupRecyclerView or onServiceConnected has made its autoplay attempt with a connected
     * service.
     */
    private boolean autoPlayPending = false;    // true means autoplay pending

    // for interacting with the player service
    private Playlist playlist;
    /**
     * Values 1, 2 and 3 stand for ringtone, notification and alarm sound, the same numbers used as
     * context menu group ids; this field and pendingTrackIndex go back to -1 whenever a request
     * finishes or the user dismisses it.
     */
    private int pendingRequestType = -1;        // requestCode for onRequestPermissionsResult of storage
    private int pendingTrackIndex = -1;         // trackIndex pending storage permission
    /**
     * serviceBinding and serviceBound together keep onStart and playTrack from calling bindService
     * again while a bind is in flight or done; onStop unbinds when either flag is set and clears
     * both.
     */
    private boolean serviceBinding = false;     // true == waiting for service to bind
    private boolean serviceBound = false;       // true == service is bound to activity
    /**
     * Read from the binder in onServiceConnected and set to null only in onDestroy, not on unbind,
     * which is why the methods below test this field for null rather than serviceBound.
     */
    private AudioService audioService;          // our local binding to the service
    /**
     * Set only by cacheConnection; the download and delete actions fall back to starting
     * AudioCacheService with an intent while it is null.
     */
    private AudioCacheService cacheService;     // our local binding to the cache service
    private boolean cacheBound;                 // true == cache service is bound

    private CacheLoader cacheListener;

    // text shown in the track title view
    private String statusText;

    // for our activity's UI elements
    protected RecyclerView recyclerView;
    /**
     * Kept as a field so saveListScroll can read the first fully visible row and restoreListScroll
     * can scroll back to it.
     */
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    private boolean refreshSpinning;     // true == refresh progress requested, but menu wasn't ready

    /**
     * Starting tint; applyThemeColor replaces it from a swatch color or the toolbar theme and
     * tints the play, pause and stop icons and the title and time text with it.
     */
    private int themeColor = -536870913;
    /**
     * Filled from AppUtils.getStationId in onCreate while still -1, then passed to
     * AppUtils.getAppName when the share text falls back to the app's name.
     */
    private int defaultColor = -1;
    /**
     * Accent color computed by applyThemeColor through ThemeUtils.getAccentColor, starting from
     * themeColor when no toolbar theme resource is found.
     */
    private int resolvedThemeColor = -536870913;
    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * These three flags decide whether the ringtone, notification and alarm entries appear in the
     * item context menu and whether their selections are acted on; the ringtone entry also needs
     * isPhoneDevice to be true.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareItemAllowed = true;    // share entry in the item context menu
    private boolean shareAllowed = true;        // share entry in the options menu

    // true if the refresh menu item should be shown
    private boolean refreshNeeded;

    // For recreating the Track Info dialog
    boolean showingTrackInfo;
    /**
     * Scroll offset of the info dialog's ScrollView; saved across recreation, reapplied in
     * onPrepareDialog, and reset to 0 by showTrackInfo for a newly fetched track.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are filled by showTrackInfo and read by onPrepareDialog; a null or
     * empty value hides that section of the dialog, and an empty title falls back to
     * track_has_no_title.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; it is non-null while the progress dialog's task runs, is
     * saved in onSaveInstanceState, and on restore in onCreate its presence sets stateChanged.
     */
    AudioItem trackInfoItem;
    /**
     * Holds the running RemoteTrackInfoTask, AssetInfoTask or StreamInfoTask; the progress
     * dialog's cancel listener and onDestroy cancel it, and showTrackInfo clears it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Holds the URI of the last live stream whose info request ended with error code -1 or -3;
     * isNewHtml compares URIs against it. Volatile so that a write from the task's error callback
     * is visible to other threads.
     */
    volatile String lastHtml;

    /* -------- private static methods -------- */

    /**
     * Returns Google Analytics event name.
     */
    private static String getAnalyticsEventName() {
        // Lower-cases "Radio" and appends "_event", giving "radio_event".
        StringBuilder builder = new StringBuilder();
        builder.append("Radio".toLowerCase());
        builder.append("_event");
        return (builder.toString());
    }

    /* -------- private fields -------- */

    private boolean blinkOn;

    // toggles the current time view while paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick applies blinkOn and then flips it, so successive ticks alternate VISIBLE
            // and INVISIBLE; nothing happens until currentTimeView has been looked up.
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    // updates the seek bar and the current time once a second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Does nothing once audioService is null. A position of -1 means the service has no
            // position and is shown as 0:00; otherwise TimeFormatter formats it. The runnable
            // reposts itself one second later only while isPlaying is true, so a pause or stop
            // ends the loop after its next tick.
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
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    // Returning here keeps the time-view branch below from posting a second copy
                    // of the loop.
                    return;
                }

                // Without a seek bar only the time text changes; setCurrentTimeText looks up
                // currentTimeView if needed before postDelayed is called on it.
                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * These views are looked up lazily; onStop clears trackTitleView and seekBar so later calls
     * find them again after the activity returns.
     */
    private TextView trackTitleView;        // UI
    private TextView currentTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private Toast toast = null;             // reused for status toasts
    private boolean playlistExpandable;     // true if playlist should be loaded and expanded instead of used directly

    /**
     * Primary swatch color from onToolbarSwatchReady, used as the background of the control bar.
     */
    private int toolbarColor;

    /**
     * Created with the activity, so its runnables run on the thread that built it, the UI thread;
     * track info results and dialog removals are posted through it.
     */
    private final Handler handler = new Handler();

    /**
     * Local broadcasts only; onStart registers the three receivers below through it and onStop
     * unregisters them and nulls the fields.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /* -------- protected methods -------- */

    @Override
    protected String getActivityTypeForAnalytics() {
        return ("Radio");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return (getString(R.string.Radio177869_activity_title));
    }

    @Override
    protected boolean isToolbarEnabled() {
        return (true);
    }

    @Override
    protected void setContentView() {
        // Loads audio_main, whose music_controls ViewStub onCreate then replaces with
        // radio_controls.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return (false);
    }

    @Override
    protected void onToolbarSwatchReady(int swatchPrimaryColor, int swatchSecondaryColor) {
        // -1 means no primary swatch color was found, which leaves the control bar's background as
        // it is.
        if (swatchPrimaryColor != -1) {
            toolbarColor = swatchPrimaryColor;

            LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(toolbarColor);
            }
        }

        // Passed on even when -1, in which case applyThemeColor takes the color from the toolbar
        // theme.
        applyThemeColor(swatchSecondaryColor);
    }

    @Override
    protected boolean isParentReachable() {
        return (activityHelper.isParentReachable(this, "material"));
    }

    @Override
    protected boolean isDetailActivity() {
        return (false);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return (getResources().getStringArray(R.array.activity_000_classes));
    }

    private SharedPreferences getPlayerPreferences() {
        // A named preferences file holding PLAYLIST_MODE and REPEAT_MODE; it is separate from
        // getPreferences, which saveListScroll uses for the list position.
        SharedPreferences prefs = getSharedPreferences("com.elnovan.tokyo.AudioActivity", Context.MODE_PRIVATE);
        return (prefs);
    }

    /**
     * A stored PLAYLIST_MODE wins; without one the mode comes from the activity's playlist, then
     * from the service, then SEQUENTIAL. A stored name that is not a ShuffleMode constant makes
     * valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPlayerPreferences();
        String storedMode = (prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null);
        if (storedMode != null) {
            mode = Playlist.ShuffleMode.valueOf(storedMode);
        }

        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return (mode);
    }

    private void saveListScroll() {
        if (layoutManager != null) {
            // Stores the first fully visible row, or 0 when none is fully visible and the layout
            // manager reports NO_POSITION; called from onPause and before a refresh.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (this.playlist != null) {
                        // The playlist's playback state name and current index are written next to
                        // the scroll row.
                        String playerStateName = this.playlist.playbackState.name();
                        editor.putString("playerState", playerStateName);
                        int currentTrack = this.playlist.getCurrentIndex();
                        editor.putInt("currentTrack", currentTrack);
                    }

                    // commit writes synchronously, so the values are stored before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    private void restoreListScroll() {
        // Reads listIndex, 0 when nothing was saved, and scrolls there; setupRecyclerView calls
        // this right after attaching the playlist so the rows exist to scroll to.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // if we have a TrackInfo task pending, pass its pending item to the next task
        if (trackInfoItem != null) {
            // Saving the item lets onCreate see an unfinished info fetch and set stateChanged.
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        // Stored under the key "LastBad7Html" so isNewHtml keeps comparing against the same stream
        // URI after recreation.
        outState.putString("LastBad7Html", lastHtml);

        // store the showing track info flag and track info text data
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The offset is read from the live dialog view only while it is showing; otherwise the key
        // is not written and onCreate reads the default 0.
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

        // remember the refresh menu state
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        // refreshNeeded decides whether the refresh item stays in the options menu after
        // recreation, and refreshSpinning, saved just above, makes onCreateOptionsMenu restart the
        // progress.
        outState.putBoolean("NeedRefreshAction", refreshNeeded);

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

    /* -------- public methods -------- */

    // Marks that the activity is being recreated for a configuration change.
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.configChanging = true;
        return (super.onRetainCustomNonConfigurationInstance());
    }

    // Sets up the player controls, the list and the playlist.
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fetched before onStart, which registers the receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio177869_activity_title);

        // setup the audio buttons
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // The stub is replaced by radio_controls; with NO_ID the inflated layout keeps its own
            // id, and if inflation yields nothing the stub is hidden.
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only while its field is null and gets this activity as click
        // listener; a button missing from the layout is skipped.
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Adapter updates never resize the RecyclerView itself, so it can skip remeasuring on
        // notifyDataSetChanged.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultColor == -1) {
            defaultColor = AppUtils.getStationId(this);
        }

        // Becomes true when an unfinished track info fetch is restored; together with
        // showingTrackInfo it changes the age limit sent to loadPlaylist to 0.
        boolean stateChanged = false;
        if (savedInstanceState != null) {
            // restore track info settings
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastHtml = savedInstanceState.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.trackInfoItem != null) {
                stateChanged = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                // Restores the title text before the service connects; refreshPlayerUi later
                // rewrites it only while trackTitleView is null, which this lookup has just
                // filled.
                setStatusText(this.statusText);
            }

            // restore menu loading mode
            this.refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        // The AutoPlayTrack extra is read only on a fresh create; after recreation it is forced to
        // -1, so the same launching intent doesn't trigger autoplay a second time.
        if (intent != null) {
            // was this activity created from notification?
            fromNotification = intent.getBooleanExtra("fromNotification", false);

            // if we were called to start an autoplay, remember the track to autoplay
            this.autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
        }

        // auto-play on a fresh start
        if (savedInstanceState == null && !fromNotification) {
            // Example: a plain launch gives true, while a launch from the notification or a
            // recreation gives false.
            this.autoPlayPending = true;
        } else {
            this.autoPlayPending = false;
        }

        // When the manager is already loading or expanding, its result arrives through
        // PlaylistManagerReceiver, so no new request is sent here.
        if (!Radio177869_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandable playlists are fetched asynchronously: loadPlaylist asks the manager for
            // the saved JSON, and a PLAYLIST_NOT_LOADED reply makes the receiver fall back to
            // expandPlaylist.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio177869_track_types, R.array.Radio177869_track_files);
            if (this.playlistExpandable) {
                // update menu
                this.refreshNeeded = true;

                // load a saved playlist no older than a day, or any age if track info is being restored
                long maxAgeMillisecs = 24 * 60 * 60 * 1000;     // 1 day (24 hrs * 60 mins/hr * 60 secs/min * 1000 msecs/sec)
                if (showingTrackInfo || stateChanged) {
                    maxAgeMillisecs = 0;
                }
                loadPlaylist(maxAgeMillisecs);
            } else {
                // build playlist using res arrays
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Non-expandable playlists are built synchronously from the same four resource
                // arrays that expandPlaylist hands to the manager, so the list can be shown at
                // once.
                expander.path = "Radio177869/radio_playlist_630050_504518_177869";
                expander = expander.withTracks(this, R.array.Radio177869_track_files, R.array.Radio177869_track_titles, R.array.Radio177869_track_descriptions, R.array.Radio177869_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                // The class name serves as playlist id here and in expandPlaylist, so both builds
                // carry the same id.
                expander.playlistId = getClass().getName();
                this.playlist = expander.build();

                // Attaches the adapter now; when audioService is still null, the autoplay flags
                // stay set for onServiceConnected.
                setupRecyclerView();
            }
        } else {
            // On a fresh create the expandable flag is recomputed so the refresh item is offered;
            // after recreation the saved values from the bundle are kept.
            if (savedInstanceState == null) {
                // update menu
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio177869_track_types, R.array.Radio177869_track_files);
                this.refreshNeeded = this.playlistExpandable;
            }

            // show refresh progress while expanding
            if (Radio177869_PlaylistManager.isExpanding(this)) {
                // If the menu is not built yet this only sets refreshSpinning, which
                // onCreateOptionsMenu acts on later.
                showRefreshProgress();
            }
        }

        // let the volume buttons control music playback
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // setup ad view
        AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // save display rotation
        Display display = ((WindowManager) this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColor take the toolbar theme's color until a swatch arrives in
        // onToolbarSwatchReady.
        applyThemeColor(-1);
    }

    // Called by system to create Activity menu options.
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // With sharing allowed the share item is pinned to the toolbar with a share icon;
        // otherwise it is removed from the inflated menu.
        if (shareAllowed) {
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

        // refreshItem is kept only when a refresh can be offered; a progress request made before
        // the menu existed is carried out now through showRefreshProgress.
        if (this.refreshNeeded) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.refreshSpinning) {
                showRefreshProgress();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return (super.onCreateOptionsMenu(inflater, menu, false));
    }

    // Called by system to prepare Activity menu options for display.
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        boolean result = super.onPrepareOptionsMenu(menu);
        return (result);
    }

    // Runs when user selects an option menu item.
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        // result starts true; branches set it false when they can't act, and any false result is
        // handed to the superclass so its own items still work.
        boolean result = true;

        int itemId = menuItem.getItemId();
        switch (itemId) {
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = true;
            }
            break;

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = true;
            }
            break;

            case R.id.repeat_mode_off: {
                // Repeat items need a playlist; without one the event falls through to the
                // superclass.
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    result = false;
                }
            }
            break;

            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    result = false;
                }
            }
            break;

            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    result = false;
                }
            }
            break;

            case R.id.goto_current_track: {
                // Shows the no_current_track message without moving the list.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            break;

            case R.id.refresh: {
                // The scroll position is saved first so setupRecyclerView can return to it when
                // the expanded list arrives.
                saveListScroll();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
            break;

            case R.id.stop: {
                if (this.audioService != null) {
                    // Stop is sent as a started-service intent built from the service's own stop
                    // action and class rather than as a direct method call.
                    Intent serviceIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(serviceIntent);
                }
            }
            break;

            case R.id.share: {
                String message = "";
                // With a service track the text is listening_to(now-playing text) unless that text
                // is no_track, followed by a space and the current item's URI; e.g. text "Song"
                // and URI u give listening_to("Song") + " u". Without a service track it comes
                // from buildNowPlayingText for the list's current item.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0) {
                        if (!title.equals(getString(R.string.no_track))) {
                            message = getString(R.string.listening_to, title);
                        }
                    }

                    AudioItem item = this.audioService.getCurrentItem();
                    if (item != null && item.hasUri()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += item.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    AudioItem item = this.playlist.getCurrentItem();
                    message = buildNowPlayingText(item);
                }
                // Empty only when neither source gave text, e.g. no_track with no URI; the app
                // name then fills the listening_to format.
                if (message.length() == 0) {
                    String appName = AppUtils.getAppName(this, this.defaultColor);
                    message = getString(R.string.listening_to, appName);
                }
                // A plain text ACTION_SEND lets the user pick any app that accepts shared text.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
            }
            break;

            default: {
                result = false;
            }
            break;
        }

        if (!result) {
            result = super.onOptionsItemSelected(menuItem);
        }

        return (result);
    }

    // Called by system when user presses back.
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // Called by system as activity is started. Connects the service and registers the receivers.
    @Override
    public void onStart() {
        super.onStart();

        // playerType is refreshed before binding on every start.
        this.playerType = PodcastPreferences.getPlayerType(this);

        // bind to service if it's not yet bound. it doesn't start playback yet
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent startServiceIntent = new Intent("com.elnovan.tokyo.audio.action.START", null, this, AudioService.class);
            startServiceIntent.putExtra("com.elnovan.tokyo.extra.PLAYER_TYPE", 3);
            bindService(startServiceIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }

        // listen for AudioService broadcasts
        if (this.audioReceiver == null) {
            // Each receiver is created and registered only while its field is null, so a repeated
            // onStart doesn't register twice; onStop nulls the fields after unregistering.
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.elnovan.tokyo.broadcast.STATE_CHANGED");
            filter.addAction("com.elnovan.tokyo.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.elnovan.tokyo.broadcast.POSITION_CHANGED");
            filter.addAction("com.elnovan.tokyo.broadcast.TRACK_CHANGED");
            filter.addAction("com.elnovan.tokyo.broadcast.ERROR");
            // Broadcasts with no category or with CATEGORY_DEFAULT match this filter.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                broadcastManager.registerReceiver(this.audioReceiver, filter);
            }
        }

        // listen for ringtone set status
        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.elnovan.tokyo.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.elnovan.tokyo.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        // listen for load/expand status
        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.elnovan.tokyo.Radio177869.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.elnovan.tokyo.Radio177869.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.elnovan.tokyo.Radio177869.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.elnovan.tokyo.Radio177869.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.elnovan.tokyo.Radio177869.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }

        // Updates the controls at once when a service from an earlier bind is still referenced;
        // otherwise onServiceConnected does it.
        refreshPlayerUi();
    }

    // Called by system when user resumes this activity.
    @Override
    public void onResume() {
        super.onResume();
    }

    // Called when a previously stopped activity restarts. Reloads or expands the playlist if needed.
    @Override
    protected void onRestart() {
        super.onRestart();

        // Acts only for expandable playlists: an EXPANDED manager status triggers a new expansion,
        // SAVED triggers a load of a file up to one day old, and any other status leaves the
        // playlist alone.
        if (this.playlistExpandable) {
            // The ad is refreshed on each restart of an expandable playlist.
            AdManager.refresh();

            PlaylistStatus status = Radio177869_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAgeMillisecs = 24 * 60 * 60 * 1000;     // 1 day (24 hrs * 60 mins/hr * 60 secs/min * 1000 msecs/sec)
                loadPlaylist(maxAgeMillisecs);
            }
        }
    }

    // Called by system when user navigates to another activity.
    @Override
    public void onPause() {
        super.onPause();

        // remember list scroll position for when we return
        saveListScroll();

        // clear device rotation flag
        this.configChanging = false;
    }

    // Called by system when leaving activity. Saves the playlist, unbinds the service and unregisters receivers.
    @Override
    public void onStop() {
        super.onStop();

        // save current playlist (for faster loading next time)
        if (this.playlistExpandable && !Radio177869_PlaylistManager.isSavingOrExpanding(this)) {
            // Not sent while the manager reports saving or expanding; the list reaches the manager
            // through setCurrentPlaylist inside savePlaylist.
            savePlaylist();
        }

        // stop cache syncing
        if (this.cacheSyncTask != null) {
            // cancel(true) may interrupt the background thread, and the loops in doInBackground
            // stop at their next isCancelled check.
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // Unbinds whether or not the connection has arrived; audioService itself is kept until
        // onDestroy.
        if (this.serviceBound || this.serviceBinding) {
            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }

        // stop blinking; onServiceConnected() starts it again if still paused
        if (blinker != null) {
            blinker.stop();
        }

        // stop listening for AudioService broadcasts
        if (this.audioReceiver != null) {
            broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }

        // stop listening for ringtone set status
        if (this.ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        // stop listening for load/expand status
        if (this.playlistReceiver != null) {
            broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // Cleared so later updates look the views up again; refreshPlayerUi also rewrites the
        // title because trackTitleView is null.
        this.trackTitleView = null;
        this.seekBar = null;

        // Collapses the refresh progress and drops any pending request for it.
        hideRefreshProgress();
    }

    // Called by system when this activity is destroyed.
    @Override
    public void onDestroy() {
        // cancel any TrackInfo task that's running
        if (this.trackInfoTask != null) {
            // Cancels a running info fetch; the item and the service reference are dropped next.
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.trackInfoItem = null;
        this.audioService = null;

        super.onDestroy();
    }

    /* -------- listeners -------- */

    // Handles the player control buttons.
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.indicator_shuffle) {
                // Shuffle is read through getPlaylistMode, so a stored preference decides which
                // way it toggles; the toast names the new state.
                Playlist.ShuffleMode mode = getPlaylistMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // cycle through repeat modes off -> single -> all
                Playlist.RepeatMode mode = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
                    case OFF: {
                        String message = getString(R.string.repeating_current_song);
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
                    }
                    break;

                    case ONE_TRACK: {
                        String message = getString(R.string.repeating_all_songs);
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
                    }
                    break;

                    case ALL_TRACKS: {
                        String message = getString(R.string.repeat_is_off);
                        setRepeatMode(Playlist.RepeatMode.OFF, message);
                    }
                    break;
                }
            } else if (viewId == R.id.play) {
                // start playing the current track
                if (this.audioService != null) {
                    // Play hands the activity's playlist to the service first, then sends the play
                    // action for the list's current index, or 0 without a playlist.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    Intent serviceIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    serviceIntent.putExtra("com.elnovan.tokyo.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                    serviceIntent.putExtra("com.elnovan.tokyo.extra.PLAYER_TYPE", 3);
                    startService(serviceIntent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (this.audioService != null) {
                    Intent serviceIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (viewId == R.id.stop) {
                if (this.audioService != null) {
                    Intent serviceIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (viewId == R.id.prev) {
                // While the service is on this playlist, prev and next go to the service;
                // otherwise only the list's selection moves and the rows redraw, without starting
                // playback.
                if (isPlayingPlaylist()) {
                    Intent serviceIntent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    startService(serviceIntent);
                } else {
                    // just get the previous track and refresh the UI
                    if (this.playlist != null) {
                        this.playlist.previous();
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        String noPlaylistMessage = getString(R.string.error_no_playlist);
                        Toast.makeText(this, noPlaylistMessage, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent serviceIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    startService(serviceIntent);
                } else {
                    if (this.playlist != null) {
                        this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        String noPlaylistMessage = getString(R.string.error_no_playlist);
                        Toast.makeText(this, noPlaylistMessage, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    // Asks for storage permission if needed, then sets the track as ringtone, notification or alarm sound.
    private void requestStoragePermission(final int requestType, final int trackIndex) {
        // The pending fields outlive the permission dialogs, so onRequestPermissionsResult and
        // onActivityResult know which sound type and row to act on.
        this.pendingRequestType = requestType;
        this.pendingTrackIndex = trackIndex;

        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // shouldShowRequestPermissionRationale is true after an earlier denial; then an
            // explanation comes first and the system request follows only when the user presses
            // OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // explain how to proceed
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener okClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // showConfirmDialog gives this one listener to both buttons, so which
                        // tells OK from Cancel; the request reuses pendingRequestType as its
                        // request code, 1, 2 or 3.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // After the user sees the explanation, try again to request the permission.
                                ActivityCompat.requestPermissions(Radio177869.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestType);
                            }
                            break;

                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                            }
                            break;

                            default: {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                            }
                            break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(message, okClickListener, cancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestType);
                // note: result is returned in onRequestPermissionsResult() callback method.
            }
        } else {
            // permission has been granted, continue as we did in the callback
            switch (requestType) {
                // Permission already held: act at once with the same mapping
                // onRequestPermissionsResult uses, 1 ringtone, 2 notification, 3 alarm, then clear
                // the pending request.
                case 1: {
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

                case 2: {
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

                case 3: {
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

                default: {
                }
                break;
            }
            this.pendingRequestType = -1;
            this.pendingTrackIndex = -1;
        }
    }

    private boolean canWriteSettings() {
        boolean result = false;

        // Before Android 6.0 the right to change system settings is granted at install time, so
        // true is returned without asking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }

        return (result);
    }

    private void requestWriteSettings(final int requestType, final int trackIndex) {
        // The pending fields carry the request through the system settings screen, which answers
        // in onActivityResult with request code 50.
        this.pendingRequestType = requestType;
        this.pendingTrackIndex = trackIndex;

        // explain how to proceed
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener okClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        // the result comes back in onActivityResult(), which checks canWriteSettings()
                        Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: URI opens the settings page for this app's package instead
                        // of the list of all apps.
                        Uri packageUri = Uri.parse("package:com.elnovan.tokyo");
                        settingsIntent.setData(packageUri);
                        startActivityForResult(settingsIntent, 50);
                    }
                    break;

                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                    break;

                    default: {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                    break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialog) {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(message, okClickListener, cancelListener);
    }

    // Called by system when user makes a choice in response to a permission request.
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Codes 1 to 3 are those requestStoragePermission sends; the row comes from
        // pendingTrackIndex, and both pending fields are cleared afterwards for every code,
        // granted or not.
        switch (requestCode) {
            case 1: {
                // if request is cancelled, the result arrays are empty
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;

            case 2: {
                // if request is cancelled, the result arrays are empty
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;

            case 3: {
                // if request is cancelled, the result arrays are empty
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
            }
            break;

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
            break;
        }

        this.pendingRequestType = -1;
        this.pendingTrackIndex = -1;
    }

    // Called by system when Activity called by startActivityForResult() and user returns.
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The outcome is judged by calling canWriteSettings again rather than from resultCode;
        // when the right is now held and a request is pending, the storage permission step follows
        // and may show its own dialog.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // A dismissal of the explanation dialog in between has reset these to -1, in which
                // case nothing continues.
                if (this.pendingRequestType != -1 && this.pendingTrackIndex != -1) {
                    requestStoragePermission(this.pendingRequestType, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestType = -1;
                this.pendingTrackIndex = -1;
            }
        }

        // call through to super to let fragments get the call
        super.onActivityResult(requestCode, resultCode, data);
    }

    // Called by the adapter when user presses and holds an item.
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry carries the row position as item id and the action as group id: 6 info, 1
        // ringtone, 2 notification, 3 alarm, 4 share; onContextItemSelected decodes both.
        if (this.playlist != null) {
            if (this.playlist.isValidIndex(position)) {
                AudioItem item = this.playlist.getItem(position);
                if (item != null) {
                    // The header shows the item's title, or the generic audio_context_menu_title
                    // when the row has no item.
                    menu.setHeaderTitle(item.title);

                    // view Track Info context item
                    menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // The ringtone entry also needs isPhoneDevice, matching setAsRingtone, which
                // refuses TYPE_RINGTONE on devices without a phone.
                if (this.ringtoneAllowed && isPhoneDevice()) {
                    menu.add(1, position, Menu.NONE,
                            // select file as ringtone context item
                            R.string.audio_context_menu_ringtone);
                }
                if (this.notificationAllowed) {
                    menu.add(2, position, Menu.NONE,
                            // select file as notification context item
                            R.string.audio_context_menu_notification_sound);
                }
                if (this.alarmAllowed) {
                    menu.add(3, position, Menu.NONE,
                            // select file as alarm context item
                            R.string.audio_context_menu_alarm_sound);
                }
                if (this.shareItemAllowed) {
                    menu.add(4, position, Menu.NONE,
                            // share context item
                            R.string.audio_context_menu_share);
                }
            }
        }
    }

    // Called by system when user selects a context menu item.
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = false;

        // The item id is the list position set by onCreateItemContextMenu; an id of -1 is passed
        // to the superclass unhandled.
        int listIndex = item.getItemId();
        if (listIndex != -1) {
            // selected item
            result = true;

            int groupId = item.getGroupId();
            switch (groupId) {
                // Info: remember the item and show dialog 3, whose onPrepareDialog starts the
                // fetch.
                case 6: {
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(listIndex);
                        if (audioItem != null) {
                            this.trackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                }
                break;

                // Each sound type first needs the right to change system settings, then storage
                // permission; each step stores the type and row so the next can resume them.
                case 1: {
                    if (this.ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(1, listIndex);
                        } else {
                            requestWriteSettings(1, listIndex);
                        }
                    }
                }
                break;

                case 2: {
                    if (this.notificationAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, listIndex);
                        } else {
                            requestWriteSettings(2, listIndex);
                        }
                    }
                }
                break;

                case 3: {
                    if (this.alarmAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, listIndex);
                        } else {
                            requestWriteSettings(3, listIndex);
                        }
                    }
                }
                break;

                case 11: {
                    // download the track and play it once it is cached
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(listIndex);
                        // Only downloadable items that are not live streams are cached and then
                        // played.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // A fresh IdGenerator value per PendingIntent keeps them apart, since
                            // PendingIntent matching ignores extras and an equal intent with the
                            // same request code would return the earlier one with its old track
                            // index.
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = this.playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.elnovan.tokyo.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.elnovan.tokyo.extra.TRACK_INDEX", listIndex);
                            playIntent.putExtra("com.elnovan.tokyo.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.elnovan.tokyo.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.elnovan.tokyo.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio177869_PlaylistManager.getActionPrefix());
                            // The title extra is added only when the item has a non-empty title.
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.elnovan.tokyo.extra.TITLE", title);
                            }
                            // A PendingIntent that loads Radio177869_playlist.json through the
                            // playlist manager travels with the play intent, with its own request
                            // code.
                            Intent loadIntent = Radio177869_PlaylistManager.createLoadIntent(this, "Radio177869_playlist.json");
                            playIntent.putExtra("com.elnovan.tokyo.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (playPendingIntent != null) {
                                // With the cache service bound the download is requested directly
                                // with the play PendingIntent; otherwise AudioCacheService is
                                // started with FROM_URI, AUTOPLAY and AUTOPLAY_INTENT carrying the
                                // same request.
                                if (this.cacheService != null) {
                                    this.cacheService.download(audioItem.uri, false, true, playPendingIntent);
                                } else {
                                    Intent serviceIntent = new Intent("com.elnovan.tokyo.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.elnovan.tokyo.extra.FROM_URI", audioItem.uri);
                                    serviceIntent.putExtra("com.elnovan.tokyo.extra.AUTOPLAY", true);
                                    serviceIntent.putExtra("com.elnovan.tokyo.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    startService(serviceIntent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;

                case 14:
                case 15: {
                    // Groups 14 and 15 both play the row, the same as a tap on it.
                    playTrack(listIndex);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
                break;

                case 12: {
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(listIndex);
                        // Download without autoplay, through the bound cache service or a DOWNLOAD
                        // intent; live streams are skipped.
                        if (audioItem != null && audioItem.isDownloadable()) {
                            // audio file can be downloaded
                            if (!audioItem.type.isLiveStream()) {
                                if (this.cacheService == null) {
                                    Intent serviceIntent = new Intent("com.elnovan.tokyo.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.elnovan.tokyo.extra.FROM_URI", audioItem.uri);
                                    serviceIntent.putExtra("com.elnovan.tokyo.extra.AUTOPLAY", false);
                                    startService(serviceIntent);
                                } else {
                                    this.cacheService.downloadFile(audioItem.uri);
                                }
                            }
                        }
                    }
                }
                break;

                case 13: {
                    if (this.playlist != null) {
                        // Cancelling needs the bound cache service; without it the selection does
                        // nothing.
                        if (this.cacheService != null) {
                            AudioItem audioItem = this.playlist.getItem(listIndex);
                            if (audioItem != null) {
                                this.cacheService.cancelDownload(audioItem.uri);
                            }
                        }
                    }
                }
                break;

                case 19: {
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(listIndex);
                        // Deleting works bound or unbound, through deleteCachedFile or a DELETE
                        // intent.
                        if (audioItem != null) {
                            if (this.cacheService == null) {
                                Intent serviceIntent = new Intent("com.elnovan.tokyo.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.elnovan.tokyo.extra.FROM_URI", audioItem.uri);
                                startService(serviceIntent);
                            } else {
                                this.cacheService.deleteCachedFile(audioItem.uri);
                            }
                        }
                    }
                }
                break;

                case 4: {
                    // Shares one row with text from buildNowPlayingText; a missing playlist or
                    // item is reported with a toast and nothing is shared.
                    if (this.shareItemAllowed) {
                        Intent intent = null;

                        // get playlist item from selected list item
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(listIndex);
                            if (audioItem != null) {
                                String message = buildNowPlayingText(audioItem);
                                if (message.length() == 0) {
                                    String appName = AppUtils.getAppName(this, this.defaultColor);
                                    message = getString(R.string.listening_to, appName);
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                String errorMessage = getString(R.string.error_could_not_get_selected_item);
                                Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            String errorMessage = getString(R.string.error_no_playlist);
                            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                }
                break;

                case 16: {
                    if (this.audioService != null && this.playlist != null) {
                        // Pause acts only when the service holds a matching playlist and the row
                        // is its current index, so a long press on another row does nothing; stop
                        // below uses the same test.
                        boolean validTrackSelected = this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(listIndex);
                        if (validTrackSelected) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoPlay(false);

                            Intent serviceIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                }
                break;

                case 17: {
                    if (this.audioService != null && this.playlist != null) {
                        boolean validTrackSelected = this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(listIndex);
                        if (validTrackSelected) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoPlay(false);

                            Intent serviceIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                }
                break;

                case 18: {
                    if (this.audioService != null && this.playlist != null) {
                        boolean changed = false;
                        // Restart: for the service's current track the player is reset and the
                        // cached progress set to 0; for another row only the cached progress is
                        // reset, which needs the cache service. Rows redraw when either happened.
                        boolean validTrackSelected = this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(listIndex);
                        if (validTrackSelected) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoPlay(false);
                            this.audioService.reset();

                            if (this.cacheService != null) {
                                this.cacheService.setItemProgress(this.playlist.getUri(listIndex), 0);
                            }
                            changed = true;
                        } else if (this.cacheService != null) {
                            this.cacheService.setItemProgress(this.playlist.getUri(listIndex), 0);
                            changed = true;
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;

                default: {
                    result = super.onContextItemSelected(item);
                }
                break;
            }
        } else {
            // keep event handling up the line
            result = super.onContextItemSelected(item);
        }

        return (result);
    }

    // Called by the adapter when an item is clicked.
    @Override
    public void onItemClick(int trackIndex) {
        // just ignore clicking heading
        if (trackIndex < 0) {
            return;
        }

        // play clicked track
        playTrack(trackIndex);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /* -------- activity-specific items -------- */

    // loads the saved playlist if it is not older than maxAgeMillis
    private void loadPlaylist(long maxAgeMillis) {
        // PlaylistManagerReceiver handles the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED broadcasts
        // for this request; the age limit travels as MAX_AGE_MILLISECS.
        Intent serviceIntent = new Intent("com.elnovan.tokyo.Radio177869.PlaylistManager.action.LOAD", null, this, Radio177869_PlaylistManager.class);
        serviceIntent.putExtra("com.elnovan.tokyo.PlaylistManager.extra.FILENAME", "Radio177869_playlist.json");
        serviceIntent.putExtra("com.elnovan.tokyo.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(serviceIntent);
    }

    // launches the playlist manager to expand the playlist from the resource arrays
    private void expandPlaylist() {
        // Unlike the build in onCreate this expander gets no tracks; the manager gets the four
        // resource array ids instead, plus the file name and SAVE_AFTER_EXPANDING set to true.
        Intent serviceIntent = new Intent("com.elnovan.tokyo.Radio177869.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio177869_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio177869/radio_playlist_630050_504518_177869";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.playlistId = getClass().getName();

        // set the playlist on the manager
        Radio177869_PlaylistManager.setCurrentPlaylist(expander.build());

        // pass the resource arrays to the manager
        serviceIntent.putExtra("com.elnovan.tokyo.PlaylistManager.extra.FILES_RES_ID", R.array.Radio177869_track_files);
        serviceIntent.putExtra("com.elnovan.tokyo.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio177869_track_titles);
        serviceIntent.putExtra("com.elnovan.tokyo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio177869_track_descriptions);
        serviceIntent.putExtra("com.elnovan.tokyo.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio177869_track_types);

        serviceIntent.putExtra("com.elnovan.tokyo.PlaylistManager.extra.FILENAME", "Radio177869_playlist.json");
        serviceIntent.putExtra("com.elnovan.tokyo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(serviceIntent);

        // show refresh progress circle instead of menu until done expanding
        showRefreshProgress();
    }

    // Called by onStop() and PlaylistManagerReceiver.
    private void savePlaylist() {
        // launch service to save the playlist
        Intent serviceIntent = new Intent("com.elnovan.tokyo.Radio177869.PlaylistManager.action.SAVE", null, this, Radio177869_PlaylistManager.class);
        // The playlist goes to the manager through the static setCurrentPlaylist rather than
        // inside the intent.
        serviceIntent.putExtra("com.elnovan.tokyo.PlaylistManager.extra.FILENAME", "Radio177869_playlist.json");

        // set the playlist on the manager
        Radio177869_PlaylistManager.setCurrentPlaylist(this.playlist);

        startService(serviceIntent);
    }

    /**
     * Applies the mode to the service and to the activity's playlist, stores REPEAT_MODE in the
     * player preferences, and toasts only when a message is given; menu items pass null and stay
     * silent.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Updates both the activity's playlist and the service's playlist, which may be different
     * instances, and stores PLAYLIST_MODE, which getPlaylistMode reads first from then on.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }
        Playlist playlist = null;
        if (this.audioService != null) {
            playlist = this.audioService.getPlaylist();
        }
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Returns true if both the service is bound and the playlist matches the current one in the audioService
     */
    private boolean isPlayingPlaylist() {
        // False while audioService is null or the activity has no playlist.
        boolean result = false;

        if (this.audioService != null) {
            Playlist currentPlaylist = this.audioService.getPlaylist();
            if (this.playlist != null && this.playlist.matches(currentPlaylist)) {
                result = true;
            }
        }

        return (result);
    }

    private static boolean isExternalStorageMounted() {
        // MEDIA_MOUNTED means mounted with read and write access, so read-only storage gives
        // false.
        boolean result = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        return result;
    }

    private boolean isPhoneDevice() {
        // Defaults to true when no TelephonyManager is available; only PHONE_TYPE_NONE, as on
        // Wi-Fi-only tablets, gives false.
        boolean phoneDevice = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                phoneDevice = false;
            }
        }

        return (phoneDevice);
    }

    private void playTrack(final int trackIndex) {
        boolean result = true;

        if (result && this.playlist != null) {
            // The index is set first, so the list selection moves even when no item is found or
            // the service isn't connected.
            this.playlist.setCurrentIndex(trackIndex);
        }
        AudioItem audioItem = null;
        if (result) {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                // The item is fetched through the adapter; a null item stops here without
                // contacting the service.
                audioItem = adapter.getItem(trackIndex);
            }
            result = (audioItem != null);
        }
        if (result && this.audioService != null) {
            // pass the playlist instance to the service
            this.audioService.setPlaylist(this.playlist);

            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);

            // start playing and/or bind service
            Intent serviceIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            // Only TRACK_INDEX is sent; the playlist itself was handed over by setPlaylist just
            // above.
            serviceIntent.putExtra("com.elnovan.tokyo.extra.TRACK_INDEX", trackIndex);
            startService(serviceIntent);

            // force the track title to be refreshed
            this.trackTitleView = null;
            // When not bound yet the same play intent is used to bind and onServiceConnected
            // refreshes the controls; otherwise they are refreshed now.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                bindService(serviceIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayerUi();
            }
        }
    }

    private void setAsRingtone(int trackIndex, int ringtoneType) {
        // Checks run in order: storage mounted, playlist present, valid index, not a live stream,
        // and for TYPE_RINGTONE a phone device; each failure toasts and returns. Notification and
        // alarm sounds are allowed on devices without a phone.
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(trackIndex)) {
                    item = this.playlist.getItem(trackIndex);
                }

                if (item != null) {
                    // live streams can't be used as ringtones
                    if (item.type.isLiveStream()) {
                        String typeName = getRingtoneTypeName(ringtoneType);
                        String errorMessage = getString(R.string.unable_to_set_live_stream, typeName);
                        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!isPhoneDevice()) {
                        // ringtones don't work on devices without a phone
                        if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            return;
                        }
                    }

                    // SetRingtoneService gets the item, the playlist folder and the
                    // RingtoneManager type; its outcome comes back as RINGTONE_SET or ERROR to
                    // SetRingtoneReceiver.
                    Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                    serviceIntent.putExtra("com.elnovan.tokyo.SetRingtoneService.AUDIO_ITEM", item);
                    serviceIntent.putExtra("com.elnovan.tokyo.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    serviceIntent.putExtra("com.elnovan.tokyo.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(serviceIntent);
                } else {
                    String errorMessage = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                }
            } else {
                String errorMessage = getString(R.string.error_no_playlist);
                Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = getRingtoneTypeName(ringtoneType);
            String errorMessage = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeName(int ringtoneType) {
        int resId = 0;
        // Any type other than the three RingtoneManager sound types throws
        // IllegalArgumentException, so callers pass only those.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                resId = R.string.ringtone;
            }
            break;

            case RingtoneManager.TYPE_NOTIFICATION: {
                resId = R.string.notification_sound;
            }
            break;

            case RingtoneManager.TYPE_ALARM: {
                resId = R.string.alarm_sound;
            }
            break;

            default: {
                String message = "Invalid type: " + String.valueOf(ringtoneType);
                throw new IllegalArgumentException(message);
            }
        }

        String typeName = getString(resId);

        return (typeName);
    }

    private void showToast(final String message) {
        if (message != null && message.length() > 0) {
            // One Toast is reused, so a new message replaces the text of the last one instead of
            // queuing another toast.
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener okClickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves OK and Cancel, and the cancel listener covers back presses and
        // outside taps; callers clear their pending state in both.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(R.string.ok_button, okClickListener)
                .setNegativeButton(R.string.cancel_button, okClickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void showRefreshProgress() {
        if (this.refreshItem != null) {
            // Expanding the item's action view shows the progress; when the menu doesn't exist yet
            // the request is kept in refreshSpinning for onCreateOptionsMenu.
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            this.refreshSpinning = false;
        } else {
            // menu item not ready yet, so flag it
            this.refreshSpinning = true;
        }
    }

    private void hideRefreshProgress() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.refreshSpinning = false;
    }

    private void setStatusText(final String statusText) {
        // The text is stored even when the view is missing, so onSaveInstanceState still saves it
        // and onCreate can restore it.
        this.statusText = statusText;

        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(statusText);
        }
    }

    private void setCurrentTimeText(String timeString) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(timeString);
        }
    }

    private void refreshPlayerUi() {
        // update UI status unless bound with a different playlist
        if (this.audioService != null && isPlayingPlaylist()) {
            if (this.audioService.hasTrack()) {
                // The title is rewritten only while trackTitleView is null, which is why onStop
                // and playTrack clear it.
                if (this.trackTitleView == null) {
                    setStatusText(this.audioService.getNowPlayingText());
                }

                int currentTime = this.audioService.getPosition();
                String msg;
                if (currentTime != -1) {
                    msg = TimeFormatter.format(currentTime);
                } else {
                    msg = "0:00";
                }
                setCurrentTimeText(msg);

                // start current time counter running again
                if (this.audioService.isPlaying()) {
                    // Restarts the one-second progressUpdater loop while playback runs, for
                    // example after the activity returns from the background.
                    if (this.currentTimeView != null) {
                        this.currentTimeView.postDelayed(this.progressUpdater, 1000);
                    }
                }
            } else {
                setCurrentTimeText("0:00");
            }

            boolean isPlayingMedia = this.audioService.isPlaying();
            updatePlayPauseButtons(isPlayingMedia);
        }
    }

    /**
     * Builds "title (album, artist, year)" from whichever of the three are non-empty, adds the URI
     * after a space, and wraps the result in the listening_to format. Example: title T, empty
     * album, artist A, year Y and URI u give "T (A, Y) u". Without a title only the URI is used,
     * and with neither the format gets an empty string.
     */
    private String buildNowPlayingText(AudioItem playItem) {
        String baseMessage = "";
        if (playItem != null) {
            String name = playItem.title;
            if (name != null && name.length() > 0) {
                String countryName = playItem.album;
                String stateName = playItem.artist;
                String districtName = playItem.year;
                boolean hasCountry = (countryName != null && countryName.length() > 0);
                boolean hasState = (stateName != null && stateName.length() > 0);
                boolean hasDistrict = (districtName != null && districtName.length() > 0);
                if (hasCountry || hasState || hasDistrict) {
                    baseMessage = name + " (";
                    if (hasCountry) {
                        baseMessage += countryName;
                        if (hasState) {
                            baseMessage += ", " + stateName;
                        }
                        if (hasDistrict) {
                            baseMessage += ", " + districtName;
                        }
                    } else if (hasState) {
                        baseMessage += stateName;
                        if (hasDistrict) {
                            baseMessage += ", " + districtName;
                        }
                    } else if (hasDistrict) {
                        baseMessage += districtName;
                    }
                    baseMessage += ")";
                } else {
                    // just use the title
                    baseMessage = name;
                }

                if (playItem.hasUri()) {
                    if (baseMessage.length() > 0) {
                        baseMessage += " ";
                    }
                    baseMessage += playItem.uri;
                }
            } else {
                String filePath = playItem.uri;
                if (filePath != null && filePath.length() > 0) {
                    baseMessage = playItem.uri;
                }
            }
        }

        String finalMessage = getString(R.string.listening_to, baseMessage);

        return (finalMessage);
    }

    private void updatePlayPauseButtons(boolean isPlayerActive) {
        // Pause shows only when the player is active and on this playlist, and play shows in every
        // other case, so exactly one of the two is visible when both exist.
        boolean flag = (isPlayerActive && isPlayingPlaylist());
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (flag) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (flag) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Puts the playlist into the list, then starts a pending autoplay.
    private void setupRecyclerView() {
        if (this.recyclerView == null) {
            return;
        }

        // The first call creates the adapter with this activity as item click and context menu
        // listener; later calls keep the adapter and swap its playlist.
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio177869));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        restoreListScroll();

        // Autoplay needs both a playlist and a connected service; otherwise the flags stay set for
        // onServiceConnected.
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean samePlaylist = this.playlist.matches(this.audioService.getPlaylist());
                // Java precedence reads this as stopped, or paused on a different playlist; a
                // service that is neither stopped nor paused is left alone.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    playTrack(this.autoPlayTrack);
                }
                // The requested track is cleared whether or not it played, so it is tried once.
                this.autoPlayTrack = -1;
            } else {
                if (!this.autoPlayPending) {
                    return;
                }
                boolean samePlaylist = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    // A pending autoplay with no requested track starts row 0.
                    playTrack(0);
                }
            }
            this.autoPlayPending = false;
        }
    }

    // Hands the new playlist to the service, keeping the service's current track selected.
    private void inlineSetPlaylist(Playlist newPlaylist) {
        // Gives newPlaylist the service's current track and playback state before installing it.
        // If the service holds a list that is neither this.playlist by isSame nor newPlaylist by
        // matches, the method returns and the service keeps its list. The index comes from the
        // service's own list when the item there is the service's current item; otherwise
        // newPlaylist is searched for that item, then for its URI. Example: service index -1 with
        // its current item at position 2 of newPlaylist selects 2.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.validate();
                if (!servicePlaylist.isSame(this.playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one outside newPlaylist leaves its current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied whenever the service has a playlist, even when the
                // index step above was skipped.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    // Returns true if the cached file for the given path exists.
    private boolean cacheFileExists(String path) {
        // The && chain keeps getFilePath from being called without a bound cache service or with
        // an empty path.
        return this.cacheService != null && path != null && path.length() > 0
                && new File(this.cacheService.getFilePath(path)).exists();
    }

    /* -------- inner classes -------- */

    // Listens for broadcasts from the SetRingtoneService.
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.elnovan.tokyo.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.elnovan.tokyo.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    // Listens for broadcasts from the playlist manager.
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.elnovan.tokyo.Radio177869.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided against the old list before the swap: true when the service has no
                // playlist or one that matches the activity's current list, so a service on
                // another list is not taken over.
                boolean isPlayingPlaylist = false;
                if (Radio177869.this.audioService != null) {
                    Playlist serviceList = Radio177869.this.audioService.getPlaylist();
                    isPlayingPlaylist = (serviceList == null || serviceList.matches(Radio177869.this.playlist));
                }

                Playlist.RepeatMode repeatMode = Radio177869.this.playlist != null ? Radio177869.this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // The manager hands the loaded list over through its static getCurrentPlaylist; a
                // null result leaves the activity, adapter and service as they were.
                Playlist newList = Radio177869_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    Radio177869.this.playlist = newList;
                    // Repeat is kept from the old list and shuffle is taken from getPlaylistMode()
                    // on every load, overriding whatever modes were saved with the file.
                    Radio177869.this.playlist.repeatMode = repeatMode;
                    Radio177869.this.playlist.shuffleMode = shuffleMode;

                    // set playlist and update display
                    inlineSetPlaylist(Radio177869.this.playlist);
                    // Runs after inlineSetPlaylist, so its autoplay checks see the service already
                    // holding the new list where that was allowed.
                    setupRecyclerView();

                    // immediately start saving the updated playlist (for faster loading next time)
                    savePlaylist();

                    // set player if necessary and refresh display
                    if (isPlayingPlaylist) {
                        // Sets the list on the service again when it was free or on the old list,
                        // independent of the checks inside inlineSetPlaylist.
                        Radio177869.this.audioService.setPlaylist(Radio177869.this.playlist);
                        Radio177869.this.audioService.playerType = 3;
                    }
                    refreshPlayerUi();

                    // A paused service on this list restarts the blinking time so the paused state
                    // stays visible after the swap.
                    if (Radio177869.this.audioService != null && isPlayingPlaylist()
                            && Radio177869.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.elnovan.tokyo.Radio177869.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to a full expansion from the resource arrays.
                expandPlaylist();
            } else if ("com.elnovan.tokyo.Radio177869.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // update playlist from manager
                boolean isPlayingPlaylist = false;
                if (Radio177869.this.audioService != null) {
                    Playlist serviceList = Radio177869.this.audioService.getPlaylist();
                    isPlayingPlaylist = (serviceList == null || serviceList.matches(Radio177869.this.playlist));
                }

                Playlist.RepeatMode repeatMode = Radio177869.this.playlist != null ? Radio177869.this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // Same swap as for a load, but no save is sent here, since the expand request
                // carried SAVE_AFTER_EXPANDING; the refresh progress is hidden afterwards.
                Playlist newList = Radio177869_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    Radio177869.this.playlist = newList;
                    Radio177869.this.playlist.repeatMode = repeatMode;
                    Radio177869.this.playlist.shuffleMode = shuffleMode;

                    // set playlist and update display
                    inlineSetPlaylist(Radio177869.this.playlist);
                    setupRecyclerView();

                    // set player if necessary
                    if (isPlayingPlaylist) {
                        Radio177869.this.audioService.setPlaylist(Radio177869.this.playlist);
                        Radio177869.this.audioService.playerType = 3;
                    }
                }

                hideRefreshProgress();
            } else if ("com.elnovan.tokyo.Radio177869.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.elnovan.tokyo.Radio177869.PlaylistManager.broadcast.ERROR".equals(action)) {
                // retrieve the status of the error
                String statusName = intent.getStringExtra("com.elnovan.tokyo.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a name that isn't a
                    // PlaylistStatus constant; only ERROR_EXPANDING is acted on, by hiding the
                    // refresh progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideRefreshProgress();
                        }
                        break;

                        default: {
                        }
                        break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    // Listens for broadcasts from the AudioService.
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();

            // ignore broadcasts for other playlists
            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.elnovan.tokyo.broadcast.STATE_CHANGED".equals(action)) {
                // set new state on current track
                String stateName = intent.getStringExtra("com.elnovan.tokyo.extra.STATE");
                intent.getIntExtra("com.elnovan.tokyo.extra.PLAYER_TYPE", 0);
                // A missing STATE extra makes valueOf throw NullPointerException, and a name that
                // isn't a PlaybackState constant throws IllegalArgumentException.
                AudioService.PlaybackState status = AudioService.PlaybackState.valueOf(stateName);

                switch (status) {
                    // Preparing: show the title and the pause button, stop blinking and force the
                    // time visible, since the blinker may have left it hidden, then show a
                    // position of zero.
                    case Preparing: {
                        if (Radio177869.this.audioService != null) {
                            setStatusText(Radio177869.this.audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // show initial play position
                        if (Radio177869.this.seekBar != null) {
                            Radio177869.this.seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                    }
                    break;

                    case Playing: {
                        // refreshPlayerUi updates the time text and restarts progressUpdater.
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                    }
                    break;

                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            // Paused: show the play button and blink the time text until playback
                            // resumes, stops, or onStop halts the blinker.
                            blinker.start();
                        }
                    }
                    break;

                    case Stopped: {
                        // Looked up here because onStop clears the seek bar field.
                        if (Radio177869.this.seekBar == null) {
                            Radio177869.this.seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (Radio177869.this.seekBar != null) {
                            Radio177869.this.seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // clear the status text unless it shows no track
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setStatusText("");
                        }
                    }
                    break;

                    default: {
                    }
                    break;
                }

                // update playlist item
                RecyclerView.Adapter adapter = Radio177869.this.recyclerView.getAdapter();
                // Rows are redrawn after every state broadcast so the playing row's look follows
                // the player.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.elnovan.tokyo.broadcast.POSITION_CHANGED".equals(action)) {
                if (Radio177869.this.seekBar != null) {
                    // The position is shown as text with or without a seek bar; 0 is used when the
                    // extra is missing.
                    int seekPosition = intent.getIntExtra("com.elnovan.tokyo.extra.SEEK_POSITION", 0);
                    Radio177869.this.seekBar.setProgress(seekPosition);
                    String timeString = TimeFormatter.format(seekPosition);
                    setCurrentTimeText(timeString);
                } else {
                    int seekPosition = intent.getIntExtra("com.elnovan.tokyo.extra.SEEK_POSITION", 0);
                    String timeString = TimeFormatter.format(seekPosition);
                    setCurrentTimeText(timeString);
                }
            } else if ("com.elnovan.tokyo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String resultString = intent.getStringExtra("com.elnovan.tokyo.extra.NOW_PLAYING_TEXT");

                // Empty text becomes no_track. While stopped, new text is blanked, except when the
                // title currently shows no_track or nothing has been set yet, in which case the
                // new text is shown.
                if (resultString == null || resultString.length() == 0) {
                    resultString = getString(R.string.no_track);
                } else if (Radio177869.this.audioService != null) {
                    AudioService.PlaybackState state = Radio177869.this.audioService.getPlaybackState();
                    if (state == AudioService.PlaybackState.Stopped) {
                        // while stopped, don't show now playing text
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            resultString = "";
                        }
                    }
                }

                setStatusText(resultString);
            } else if ("com.elnovan.tokyo.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.elnovan.tokyo.broadcast.ERROR".equals(action)) {
                // An error message replaces the title text; a broadcast without one leaves it
                // unchanged.
                String errorMessage = intent.getStringExtra("com.elnovan.tokyo.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    // Provides a ServiceConnection to bind this activity to the AudioService.
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is this app's ServiceBinder, whose serviceReference yields the
            // AudioService instance.
            Radio177869.this.audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            Radio177869.this.serviceBound = true;

            refreshPlayerUi();
            if (audioService != null && isPlayingPlaylist()) {
                AudioService.PlaybackState state = audioService.getPlaybackState();
                if (state == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            // Adopts the service's list instance when it is non-empty and matches, so activity,
            // adapter and service share one Playlist and its current index; an empty or missing
            // service list gets the activity's list instead, and a non-matching one is left in
            // place.
            if (Radio177869.this.playlist != null && Radio177869.this.audioService != null) {
                Playlist serviceList = Radio177869.this.audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    // use the service's copy of this playlist
                    if (Radio177869.this.playlist.matches(serviceList)) {
                        Radio177869.this.playlist = serviceList;

                        // playerType 3 and autoplay off are set on the service whenever the
                        // activity takes its list over.
                        Radio177869.this.audioService.playerType = 3;
                        Radio177869.this.audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) Radio177869.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    Radio177869.this.audioService.setPlaylist(Radio177869.this.playlist);
                    Radio177869.this.audioService.playerType = 3;
                    Radio177869.this.audioService.setAutoPlay(false);
                }

                // automatically start playing (first or given) track
                boolean samePlaylist = Radio177869.this.playlist.matches(Radio177869.this.audioService.getPlaylist());
                // Same rule as setupRecyclerView: stopped, or paused on a different list. Both
                // autoplay fields are cleared after one attempt, whether or not a track started.
                boolean canAutoPlay = Radio177869.this.audioService.isStopped()
                        || Radio177869.this.audioService.isPaused() && !samePlaylist;
                if (Radio177869.this.autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(Radio177869.this.autoPlayTrack);
                    }
                    Radio177869.this.autoPlayTrack = -1;
                    Radio177869.this.autoPlayPending = false;
                } else if (Radio177869.this.autoPlayPending) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    Radio177869.this.autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            Radio177869.this.serviceBound = false;
        }
    };

    // Provides a ServiceConnection to bind this activity to the AudioCacheService.
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The shared cache file is selected before this activity's own Radio177869_cache.dat
            // is passed to mergeAndDelete.
            Radio177869.this.cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            Radio177869.this.cacheBound = true;

            // setup current cache file and merge in the activity's cache file
            Radio177869.this.cacheService.setCurrentFile("audio_cache.dat");
            Radio177869.this.cacheService.mergeAndDelete("Radio177869_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            Radio177869.this.cacheBound = false;
            Radio177869.this.cacheListener = null;
        }
    };

    // syncs the cache states with the playlist
    private CacheSyncTask cacheSyncTask;

    /**
     * Reconciles AudioCacheService entries with files on disk and with the player: pinned entries
     * whose file is gone are unpinned, and DOWNLOADED entries are pinned when their file exists or
     * reset to NONE when not. With a connected player, queued downloads start when NetworkState
     * reports a network, PLAYING or STREAMING marks on rows that aren't current become STOPPED,
     * and the current row mirrors the player. The Boolean result tells onPostExecute whether to
     * redraw.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * doInBackground and onPostExecute reach the activity only through this field.
         */
        Radio177869 owner;

        @Override
        protected Object doInBackground(Object[] params) {
            Playlist playlist = owner.playlist;
            boolean result = false;

            if (playlist != null && owner.cacheService != null) {
                boolean isMobileEnabled = NetworkState.isAvailable();
                if (owner.audioService != null) {
                    boolean playingPlaylist = owner.playlist.matches(owner.audioService.getPlaylist());
                    // When the service plays another list, rows are compared with
                    // AudioItem.empty() and the mirroring step below is skipped.
                    AudioItem currentItem = playingPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int length = owner.playlist.size();
                    // isCancelled is checked per item, so a cancel from onStop ends the scan
                    // early.
                    for (int i = 0; i < length && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String audioUri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);

                            if (owner.cacheService.isReady(audioUri)) {
                                CacheItem cacheItem = owner.cacheService.getCacheItem(audioUri);
                                if (cacheItem.pinned) {
                                    // unpin if the file is gone
                                    if (!owner.cacheFileExists(cacheItem.fileName)) {
                                        owner.cacheService.setItemPinned(audioUri, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A downloaded entry is pinned when its file exists.
                                    // Otherwise it falls back to NONE.
                                    if (owner.cacheFileExists(cacheItem.fileName)) {
                                        owner.cacheService.setItemPinned(audioUri, true);
                                    } else {
                                        owner.cacheService.setItemStatus(audioUri, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                // Queued items start downloading only with a network, and only
                                // when downloadable and not a live stream.
                                if (isMobileEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    // start queued downloads
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        owner.cacheService.downloadFile(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!playingPlaylist || !isCurrentItem)) {
                                    // A PLAYING or STREAMING mark left on a row the player is no
                                    // longer on becomes STOPPED.
                                    owner.cacheService.setItemStatus(audioUri, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }

                            // mirror the player state on the current item
                            if (playingPlaylist && isCurrentItem) {
                                // The current row gets STREAMING or PLAYING while playing and
                                // PAUSED while paused; any other player state leaves it as it is.
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.cacheService.setItemStatus(audioUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.cacheService.setItemStatus(audioUri, CacheItem.CacheState.PLAYING);
                                    }
                                    result = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.cacheService.setItemStatus(audioUri, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a connected player only the pin reconciliation runs; continue skips
                    // rows that need no change, so they don't set result.
                    int length = owner.playlist.size();
                    for (int i = 0; i < length && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String audioUri = item.uri;
                            if (owner.cacheService.isReady(audioUri)) {
                                CacheItem cacheItem = owner.cacheService.getCacheItem(audioUri);
                                if (cacheItem.pinned) {
                                    if (owner.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    owner.cacheService.setItemPinned(audioUri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (owner.cacheFileExists(cacheItem.fileName)) {
                                        owner.cacheService.setItemPinned(audioUri, true);
                                    } else {
                                        owner.cacheService.setItemStatus(audioUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                result = true;
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService audioCacheService = owner.cacheService;
            }

            return (result);
        }

        @Override
        protected void onPostExecute(Object resultObject) {
            // Redraws the rows only when doInBackground changed an entry and the task was not
            // cancelled.
            boolean playlistChanged = (Boolean) resultObject;

            if (!isCancelled()) {
                if (playlistChanged) {
                    if (owner.recyclerView != null) {
                        RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    private View trackInfoView;

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // Dialog 3 is the indeterminate progress shown while track info loads and dialog 2 is the
        // info view; both are managed dialogs, so onPrepareDialog runs before every showing.
        switch (id) {
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                String message = getString(R.string.getting_track_info);
                progressDialog.setMessage(message);
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress cancels the fetch and removes the dialog so the
                        // next request builds a fresh one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
            }
            break;

            case 2: {
                // inflate the track info view and build the dialog around it
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach its
                // text views and ScrollView.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setCancelable(true);
                builder.setView(trackInfoView);
                builder.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Closing the dialog clears showingTrackInfo, so it isn't saved as open on
                        // recreation.
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
            }
            break;

            default: {
                dialog = super.onCreateDialog(id);
            }
            break;
        }

        return (dialog);
    }

    // Fills the track info dialog, or starts fetching the track info for the progress dialog.
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        // Dialog 2 is filled from the trackInfo fields only while showingTrackInfo is set; each
        // optional section's heading, line and text are shown or hidden together, depending on
        // whether its value is non-empty.
        if (dialogId == 2) {
            if (this.showingTrackInfo && trackInfoView != null) {
                View view;
                TextView textView;
                String defaultString;

                // title_text
                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        defaultString = this.trackInfoTitle;
                    } else {
                        defaultString = getString(R.string.track_has_no_title);
                    }
                    textView.setText(defaultString);
                }

                // artist_heading, artist_line, artist_text
                view = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // album_heading, album_line, album_text
                view = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // year_heading, year_line, year_text
                view = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // shoutcast_heading, shoutcast_line, shoutcast_text
                view = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // description_heading, description_line, description_text
                view = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // restore scroll position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the dialog's layout pass, when the
                            // description has its height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (dialogId == 3) {
            // Dialog 3 starts the fetch for trackInfoItem by item kind: live streams ask the
            // stream server, assets are read through an AssetFileDescriptor, and other items by
            // URI.
            final AudioItem thisItem = this.trackInfoItem;
            if (thisItem != null) {
                if (thisItem.type.isLiveStream()) {
                    // live streams get their status from the stream server
                    boolean isNewHtml = isNewHtml(thisItem.uri);
                    if (isNewHtml) {
                        this.trackInfoItem = thisItem;
                        RemoteTrackInfoTask.ResultListener trackInfoListener = new RemoteTrackInfoTask.ResultListener() {
                            @Override
                            public void onResult(StreamStats info) {
                                // Success fills the stream section; tags are null for streams, so
                                // artist, album and year are hidden.
                                showTrackInfo(thisItem, info, null);
                            }

                            @Override
                            public void onError(String html, int errorCode) {
                                // Only these error codes keep the stream's address, so it is not asked again
                                if (errorCode == -3 || errorCode == -1) {
                                    lastHtml = html;
                                }
                            }
                        };
                        trackInfoTask = new RemoteTrackInfoTask(trackInfoListener);
                        ((RemoteTrackInfoTask) trackInfoTask).execute(thisItem.uri);
                    } else {
                        // same stream as before, show it without server status
                        showTrackInfo(thisItem, StreamStats.empty(), null);
                    }
                } else {
                    this.trackInfoItem = thisItem;
                    TrackInfoCallback trackInfoListener = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            // Non-stream info is the AudioItem with the file's tags.
                            showTrackInfo(thisItem, null, info);
                        }
                    };

                    if (thisItem.isAsset()) {
                        // read track info from asset manager
                        trackInfoTask = new AssetInfoTask(trackInfoListener);

                        // load the asset fileDescriptor and pass to task
                        try {
                            String fileName = thisItem.uri;

                            // add folder to filename
                            String audioFolder = this.playlist.folder;
                            // A non-empty playlist folder is prefixed: folder f and file x.mp3
                            // open f/x.mp3 from the assets.
                            if (audioFolder != null && !"".equals(audioFolder)) {
                                fileName = audioFolder + "/" + fileName;
                            }

                            AssetFileDescriptor descriptor = getAssets().openFd(fileName);
                            ((AssetInfoTask) trackInfoTask).execute(descriptor);
                        } catch (IOException e) {
                            // When the asset can't be opened the task is dropped and the dialog
                            // still opens, posted through the handler, with title and description
                            // only.
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // show track info anyway
                                        showTrackInfo(thisItem, null, null);
                                    }
                                });
                            }
                        }
                    } else {
                        // read track info from the file
                        this.trackInfoTask = new StreamInfoTask(trackInfoListener);
                        ((StreamInfoTask) this.trackInfoTask).execute(thisItem.uri);
                    }
                }
            } else if (handler != null) {
                // With no item the progress dialog is removed on a later handler turn rather than
                // from inside onPrepareDialog.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Clears the fetch state at once, then on the handler removes the progress dialog, fills the
     * trackInfo fields from the item, the stream stats and the tags, and shows dialog 2. Example:
     * item title S with song title X gives S, two line separators, then X; an empty song title
     * gives just S.
     */
    void showTrackInfo(final AudioItem thisItem, final StreamStats info, final TrackInfo tags) {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // setup scrollable info body
                    if (info != null && info != StreamStats.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = thisItem.title + lineSeparator + lineSeparator + info.getSongTitle();
                        } else {
                            trackInfoTitle = thisItem.title;
                        }
                        // A non-zero online value selects the online status; the lines that follow
                        // hold current and unique listeners, peak, maximum and bitrate, one per
                        // line.
                        int stringId = (info.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline;
                        String statusMessage = getString(stringId) + lineSeparator
                                + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator
                                + getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator
                                + getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator
                                + getString(R.string.metadata_bitrate, info.bitrate);
                        trackInfoShoutcast = statusMessage;
                    } else {
                        trackInfoTitle = thisItem.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year come from a file's tags. Without tags they are
                    // cleared so the dialog hides their sections.
                    trackInfoArtist = tags != null ? tags.artist : "";
                    trackInfoAlbum = tags != null ? tags.album : "";
                    trackInfoYear = tags != null ? tags.year : "";
                    trackInfoDescription = thisItem.description;

                    // reset dialog
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog(2) leads to onPrepareDialog, which reads the fields just set.
                    showDialog(2);
                    isNewHtml(thisItem.uri);
                }
            });
        }
    }

    private boolean isNewHtml(String newHtml) {
        // True for a non-null URI that differs from lastHtml; null gives false, so no request
        // starts for an item without a URI.
        boolean result = (newHtml != null && !newHtml.equals(this.lastHtml));
        return (result);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the ad again into the same content layout onCreate used.
        AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    private void applyThemeColor(int swatchSecondaryColor) {
        // A swatch color other than -1 wins; otherwise the toolbar theme's color is used when the
        // theme attribute resolves, and themeColor keeps its previous value when it doesn't.
        if (swatchSecondaryColor != -1) {
            this.themeColor = swatchSecondaryColor;
        } else {
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                this.themeColor = ThemeUtils.getToolbarColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        }

        this.resolvedThemeColor = this.themeColor;
        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            // The accent is computed by ThemeUtils.getAccentColor from the themed context and
            // themeColor, and stays equal to themeColor when no theme resource is found.
            this.resolvedThemeColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId), this.themeColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            // SRC_IN keeps the icon's shape and replaces its color with the tint.
            imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.themeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.themeColor);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
    }
}
