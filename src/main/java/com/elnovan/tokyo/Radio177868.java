/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls, and drives playback
 * through a bound AudioService. The playlist is either built at once from resource arrays or
 * loaded and expanded by the Radio177868_PlaylistManager service, whose results come back as local
 * broadcasts; the audio service's state, position and now-playing text arrive the same way.
 * onStart binds the service and registers the receivers, and onStop saves the playlist, unbinds
 * and unregisters them, so each visible period gets one fresh set. A per-track context menu leads
 * to sharing, track-info dialogs filled by background tasks, cache downloads, and setting a track
 * as a ringtone, notification or alarm sound through a write-settings and storage permission flow.
 * The playlist field, the audioService reference and the pending permission and track-info fields
 * are the state these paths share.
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
import android.os.Parcelable;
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
 * onClick serves the control buttons, while onItemClick and onCreateItemContextMenu are the
 * callbacks PlaylistAdapter invokes for a tapped row and a long-pressed row; the row position
 * becomes the menu item id that onContextItemSelected reads back.
 */
public class Radio177868 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Ids for the managed dialogs: showDialog creates each through onCreateDialog and fills or
     * starts it in onPrepareDialog, and removeDialog discards the cached instance so the next
     * showDialog builds a new one.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;

    /**
     * Each code names the sound to set and doubles as the permission request code, so
     * onRequestPermissionsResult can tell which RingtoneManager type to apply; context menu groups
     * 1 to 3 use the same numbers.
     */
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_ALARM = 3;

    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsPermission;
     * onActivityResult matches it to resume the pending sound request.
     */
    private static final int ACTIVITY_REQUEST_CODE_SET_RINGTONE_PERMISSION = 50;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private View trackInfoView;
    /**
     * Scroll offset of the track-info dialog, saved across recreation and reapplied when the
     * description is shown; showTrackInfo resets it to 0 for each new lookup.
     */
    int trackInfoScrollY;
    /**
     * Text for the track-info dialog: showTrackInfo fills these on the UI thread,
     * onSaveInstanceState and onCreate carry them across recreation, and onPrepareDialog hides a
     * section whose value is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True from showTrackInfo until the dialog's OK button or cancel; onCreate uses it to decide
     * whether a saved playlist may be reused.
     */
    boolean showingTrackInfo;

    /**
     * -1 until onCreate stores AppUtils.getStationId in it; it is then passed to
     * AppUtils.getAppName whenever a share text falls back to the app name.
     */
    int defaultAccentColor = -1;

    /**
     * -1 means no sound request is pending. setAsTrackSound and requestWriteSettingsPermission
     * record the sound type and track index here, so the answer from a permission dialog or the
     * settings screen, which arrives in a later callback, can finish the job; each finish, refusal
     * or cancel puts both back to -1.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;

    /**
     * Static, so one helper serves all instances; isParentReachable asks it about the parent
     * activity.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    private PlayerType playerType = PlayerType.STREAM;
    private Playlist playlist;
    private CacheLoader cacheLoader;
    private CacheSyncTask cacheSyncTask;
    private Toast toast = null;
    /**
     * Tint for the play, pause and stop buttons and the title and time text; applyThemeColor
     * overwrites both fields, so these starting values last only until onCreate calls it.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private SetRingtoneReceiver setRingtoneReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Each flag gates both the context menu entry and the matching case in onContextItemSelected;
     * with a flag false, neither the menu row is added nor the group's handler acts.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;

    /**
     * Gates the share row of the context menu and group 4 in onContextItemSelected; the toolbar
     * share action is governed by shareMenuShown instead.
     */
    private boolean shareEnabled = true;

    private boolean shareMenuShown = true;
    /**
     * Whether the options menu keeps its refresh action; set true when the playlist can be
     * expanded, and saved across recreation.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    /**
     * Autoplay requests consumed once the service and playlist are both ready: autoPlayTrack comes
     * from the launching intent's AutoPlayTrack extra (-1 for none), and autoPlayOnStart asks for
     * track 0 on a fresh launch not opened from a notification. Whichever of refreshList and
     * onServiceConnected finds both ready clears them.
     */
    private boolean autoPlayOnStart;
    private int autoPlayTrack = -1;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean configChanging;

    /**
     * Visibility the blink runnable applies next to the time view; flipped after each toggle, so
     * successive ticks alternate VISIBLE and INVISIBLE.
     */
    private boolean titleBlinkVisible = false;

    /**
     * Created on the thread that constructs the activity, the main thread, so task callbacks post
     * dialog and toast work through it.
     */
    private final Handler handler = new Handler();
    /**
     * Blinks the elapsed time while playback is paused: the receiver and the service connection
     * start it on Paused, and Playing, Preparing, Stopped and onStop stop it and set the view back
     * to VISIBLE so it is not left hidden.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() { public void run() {
        // Toggle the time display
        if (currentTimeView != null) {
            currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
            titleBlinkVisible = !titleBlinkVisible;
        }
    }});

    /**
     * Records a spinner request made before the options menu exists; onCreateOptionsMenu replays
     * it once refreshMenuItem is found, and it is saved across recreation.
     */
    private boolean showProgressWhenReady;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and also when the menu drops it;
     * showRefreshIcon and hideRefreshIcon check it first.
     */
    private MenuItem refreshMenuItem;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private static boolean enabled = true;
    private int displayRotation = -1;
    private int toolbarColor;
    private String statusText;

    /**
     * Item whose info is being fetched: set before DIALOG_PROGRESS is shown, read by
     * onPrepareDialog, saved as a Parcelable, and cleared when the fetch ends or is cancelled.
     */
    AudioItem pendingItem;
    /**
     * The running info task, kept so the progress dialog's cancel and onDestroy can call
     * cancel(true) on it.
     */
    TrackInfoTask infoTask;
    /**
     * Uri of the last live stream whose remote lookup failed; isNewUrl compares against it to skip
     * a repeat request for that same stream. Being volatile, a write made on one thread is seen by
     * reads on another.
     */
    volatile String lastFailedUrl;

    /**
     * audioServiceBound is true once onServiceConnected has run; audioServiceBinding is true from
     * a bindService call until onStop unbinds.
     */
    private AudioService audioService;
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;
    private AudioServiceReceiver audioServiceReceiver;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio177868_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * The menu item id carries the track position and the group id selects the action, as set up
     * by onCreateItemContextMenu. Handled groups return true; unknown groups and an item id of -1
     * go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        if (itemId != -1) {
            int position = itemId;

            switch (item.getGroupId()) {
                case 1: {
                    if (ringtoneEnabled) {
                        // canWriteSettings covers the right to write system settings; if it is
                        // missing the user is first sent to the settings screen, and
                        // onActivityResult resumes with setAsTrackSound.
                        if (canWriteSettings()) {
                            setAsTrackSound(PERMISSION_REQUEST_RINGTONE, position);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, position);
                        }
                    }
                } break;

                case 2: {
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setAsTrackSound(PERMISSION_REQUEST_NOTIFICATION, position);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION, position);
                        }
                    }
                } break;

                case 3: {
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setAsTrackSound(PERMISSION_REQUEST_ALARM, position);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM, position);
                        }
                    }
                } break;

                case 4: {
                     if (shareEnabled) {
                         // intent stays null when there is no playlist or no item at the position,
                         // in which case only a toast is shown.
                         Intent intent = null;

                         if (playlist != null) {
                             AudioItem currentItem = playlist.getItem(position);

                             if (currentItem != null) {
                                 // describeTrack wraps title, details and uri in the listening_to
                                 // text; an empty result falls back to the app name.
                                 String toSend = describeTrack(currentItem);

                                 if (toSend.length() == 0) {
                                     toSend = getString(R.string.listening_to, AppUtils.getAppName(this, defaultAccentColor));
                                 }

                                 intent = new Intent(Intent.ACTION_SEND);
                                 intent.setType("text/plain");
                                 intent.putExtra(Intent.EXTRA_TEXT, toSend);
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
                } break;

                case 6: {
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(position);

                        if (currentItem != null) {
                            // onPrepareDialog reads pendingItem to start the lookup, so it has to
                            // be set before showDialog.
                            pendingItem = currentItem;
                            showDialog(DIALOG_PROGRESS);
                        }
                    }
                } break;

                case 11: {
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(position);

                        // Only downloadable items that are not live streams can be cached; other
                        // rows do nothing here.
                        if (currentItem != null && currentItem.isDownloadable() && !currentItem.type.isLiveStream()) {
                            // A fresh request code keeps this PendingIntent distinct, since the
                            // platform hands back an existing PendingIntent when the request code
                            // and intent match.
                            int requestCode = IdGenerator.next();

                            // Pending intent that starts playback once the track has been downloaded:
                            Intent useIntent = new Intent("com.elnovan.tokyo.audio.action.PLAY",
                                null, this, AudioService.class);
                            // These extras tell AudioService which track and playlist to play once
                            // the download completes; player type 3 is the same value this
                            // activity gives the service on every other path.
                            useIntent.putExtra("com.elnovan.tokyo.extra.TRACK_INDEX", position);
                            useIntent.putExtra("com.elnovan.tokyo.extra.PLAYER_TYPE", 3);

                            if (playlist != null) {
                                useIntent.putExtra("com.elnovan.tokyo.extra.PLAYLIST_ID", playlist.id);
                            }

                            useIntent.putExtra("com.elnovan.tokyo.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio177868_PlaylistManager.getPreferencesName());

                            String title = currentItem.title;

                            if (title != null && !title.isEmpty()) {
                                useIntent.putExtra("com.elnovan.tokyo.extra.TITLE", title);
                            }

                            // The manager's load intent for the saved playlist file rides along as
                            // its own PendingIntent, under a separate generated request code.
                            Intent loadIntent = Radio177868_PlaylistManager.createLoadIntent(this,
                                "Radio177868_playlist.json");

                            useIntent.putExtra("com.elnovan.tokyo.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                            PendingIntent pendingAudioResult = PendingIntent.getService(this, requestCode,
                                useIntent, 0);

                            // With the cache service bound, its download method is called
                            // directly; otherwise the same request goes out as a DOWNLOAD intent
                            // carrying the uri, the autoplay flag and the PendingIntent to fire
                            // afterwards.
                            if (pendingAudioResult != null) {
                                // Request downloads now:
                                if (audioCacheService != null) {
                                    audioCacheService.download(currentItem.uri, false, true,
                                        pendingAudioResult);
                                } else {
                                    Intent toCacheService = new Intent("com.elnovan.tokyo.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                    toCacheService.putExtra("com.elnovan.tokyo.extra.FROM_URI", currentItem.uri);
                                    toCacheService.putExtra("com.elnovan.tokyo.extra.AUTOPLAY", true);

                                    toCacheService.putExtra("com.elnovan.tokyo.extra.AUTOPLAY_INTENT",
                                        pendingAudioResult);
                                    startService(toCacheService);
                                }

                                getAnalyticsEvent();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                } break;

                case 12: {
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(position);

                        if (currentItem != null && currentItem.isDownloadable() && !currentItem.type.isLiveStream()) {
                            // Same download without autoplay: a direct call when the cache service
                            // is bound, else a DOWNLOAD intent with AUTOPLAY false; intent stays
                            // null on the direct path so nothing is started twice.
                            Intent intent = null;

                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(currentItem.uri);
                            } else {
                                intent = new Intent("com.elnovan.tokyo.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.elnovan.tokyo.extra.FROM_URI", currentItem.uri);
                                intent.putExtra("com.elnovan.tokyo.extra.AUTOPLAY", false);
                            }

                            if (intent != null) {
                                startService(intent);
                            }
                        }
                    }
                } break;

                case 13: {
                    // Cancelling needs the bound cache service; without it nothing happens.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem currentItem = playlist.getItem(position);

                        if (currentItem != null) {
                            audioCacheService.cancelDownload(currentItem.uri);
                        }
                    }
                } break;

                case 14:
                case 15:
                    // Play
                    playTrackAt(position);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    break;

                case 16: {
                    // Pause
                    if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position)) {
                        // Pause acts only when the shown list is the service's playlist and the
                        // row is its current track; otherwise the selection is ignored. Autoplay
                        // is switched off before the pause intent is sent.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                        startService(intent);
                    }
                } break;

                case 17: {
                    // Stop
                    if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position)) {
                        // Same guard as pause: only the service's current track of this same
                        // playlist can be stopped from the menu.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                        startService(intent);
                    }
                } break;

                case 18: {
                    boolean refresh = false;

                    if (audioService != null && playlist != null) {
                        // Resetting the current track also resets the service; any other track
                        // only has its saved cache progress set to 0. refresh stays false, and the
                        // list is not redrawn, when a non-current track has no bound cache
                        // service.
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.reset();
                            refresh = true;

                            if (audioCacheService != null) {
                                String url = playlist.getUri(position);
                                audioCacheService.setItemProgress(url, 0);
                            }
                        } else if (audioCacheService != null) {
                            String url = playlist.getUri(position);
                            audioCacheService.setItemProgress(url, 0);
                            refresh = true;
                        }

                        if (refresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                } break;

                case 19: {
                    // Delete the cached file
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(position);

                        if (currentItem != null) {
                            Intent intent = null;

                            // Deletion goes through the bound cache service when available,
                            // otherwise through a DELETE intent for the same uri.
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(currentItem.uri);
                            } else {
                                intent = new Intent("com.elnovan.tokyo.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.elnovan.tokyo.extra.FROM_URI", currentItem.uri);
                            }

                            if (intent != null) {
                                startService(intent);
                            }
                        }
                    }
                } break;

                // Groups not listed above are left to the superclass.
                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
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
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fetched here because onStart registers every receiver through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio177868_activity_title);

        // The controls layout is inflated into the stub; with NO_ID the inflated view keeps the id
        // from its own layout instead of taking one from the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only if not already set, and each one found routes its clicks to
        // onClick.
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

        // Later code calls recyclerView.getAdapter() without a null check, so this lookup has to
        // succeed.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultAccentColor == -1) {
            defaultAccentColor = AppUtils.getStationId(this);
        }

        boolean currentTrackChanged = false;

        // On recreation the dialog and status fields come back from the bundle written by
        // onSaveInstanceState; a saved pendingItem means a lookup was running, which counts as a
        // changed track below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingItem != null) {
                currentTrackChanged = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            // The restored status text goes straight back into the title view.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            showProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();

        if (intent != null) {
            // The AutoPlayTrack extra is honoured only on a fresh create, so a rotation does not
            // restart the requested track.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Track 0 autoplay is wanted only on a fresh launch that did not come from a notification.
        autoPlayOnStart = savedInstanceState == null && !fromNotification;

        // When the manager is idle, an expandable playlist is requested from it and arrives later
        // through PlaylistManagerReceiver; a fixed one is built here from the resource arrays and
        // shown at once.
        if (!Radio177868_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio177868_track_types,
                R.array.Radio177868_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // Reload right away while track info is being restored; otherwise accept a
                // saved playlist up to a day old.
                long timestamp = !showingTrackInfo && !currentTrackChanged
                    ? 86400000L : 0L;
                loadPlaylist(timestamp);
            } else {
                // The fixed playlist uses the stored shuffle order, repeat OFF and the class name
                // as its id, the same settings expandPlaylist gives its expander.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio177868/radio_playlist_630050_504518_177868";
                expander = expander.withTracks(this, R.array.Radio177868_track_files,
                    R.array.Radio177868_track_titles, R.array.Radio177868_track_descriptions,
                    R.array.Radio177868_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getPlaylistOrder();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.playlistId = getClass().getName();
                playlist = expander.build();

                refreshList();
            }
        } else {
            // While the manager is still loading or expanding, no new request is sent; the flags
            // come from the bundle, or are computed on a fresh start, and the spinner shows while
            // expansion runs.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio177868_track_types,
                    R.array.Radio177868_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Radio177868_PlaylistManager.isExpanding(this)) {
                showRefreshIcon();
            }
        }

        // Allow volume controls
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The rotation at creation time is kept in displayRotation.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColor to read the color from the toolbar theme.
        applyThemeColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_TRACK_INFO: {
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

                // Both OK and cancel clear showingTrackInfo, so a dismissed dialog is not restored
                // after recreation.
                dialog = builder.setCancelable(true).setView(trackInfoView).setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();

            } break;

            case DIALOG_PROGRESS: {
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;

                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);

                // Cancelling the progress dialog cancels the running lookup, clears the fetch
                // state and removes the dialog so the next showDialog builds a new one; with no
                // task set, only the dialog's own cancel happens.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel (DialogInterface dialogInterface) {
                        if (infoTask != null) {
                            // Cancel task
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
            } break;

            default: {
                dialog = super.onCreateDialog(id);
            }
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        // With shareMenuShown the share action is pinned to the toolbar with its icon; otherwise
        // the item is removed.
        if (shareMenuShown) {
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

        // The refresh item is kept only when needed; a spinner requested before the menu existed
        // is shown now that the item can be found.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (showProgressWhenReady) {
                showRefreshIcon();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Stops the running lookup and drops the fetch state before the activity goes away.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
            case R.id.share: {
                // Share text comes from the service when it holds a track: the now-playing text,
                // unless it is the no_track text, plus the current item's uri after a space. For
                // example, now-playing "Song A" and uri "u" give listening_to("Song A") followed
                // by " u". Without a service track the playlist's current item is described, and
                // if both yield nothing the app name is used.
                String toSend = "";

                if (audioService != null && audioService.hasTrack()) {
                    // Get the current track
                    String songTitle = audioService.getNowPlayingText();

                    if (songTitle != null && songTitle.length() > 0 && !songTitle.equals(getString(R.string.no_track))) {
                        toSend = getString(R.string.listening_to, songTitle);
                    }

                    AudioItem current = audioService.getCurrentItem();

                    if (current != null && current.hasUri()) {
                        if (toSend.length() > 0) {
                            toSend += ' ';
                        }

                        toSend += current.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    toSend = describeTrack(playlist.getCurrentItem());
                }

                if (toSend.length() == 0) {
                    // Nothing is playing and no item is selected
                    toSend = getString(R.string.listening_to, AppUtils.getAppName(this, defaultAccentColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, toSend);
                startActivity(intent);

                result = true;
            } break;

            // Shuffle changes are applied without a toast; the repeat changes below need a
            // playlist.
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = true;
            } break;

            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = true;
            } break;

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
            } break;

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
            } break;

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
            } break;

            // Stop is sent whenever the service is bound, whatever playlist it plays, and the item
            // counts as handled even without a service.
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                    startService(intent);
                }
                result = true;
            } break;

            case R.id.refresh: {
                // The scroll position is saved first because the expanded playlist replaces the
                // adapter contents and refreshList then restores that position.
                saveListPosition();
                expandPlaylist();

                getAnalyticsEvent();
                getActivityTitleForAnalytics();

                result = true;
            } break;

            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
            } break;
        }

        // Unhandled ids, and repeat items with no playlist, fall through to the superclass.
        return result || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Scroll position, playback state and current index go to the activity's preferences on
        // every pause.
        saveListPosition();
        configChanging = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // requestCode is the soundType passed to requestPermissions, so each case maps it to its
        // RingtoneManager type; an empty result array means the request was cancelled and nothing
        // is set. The pending fields are cleared afterwards on every path, the default one
        // included.
        switch (requestCode) {
            case PERMISSION_REQUEST_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
            } break;

            case PERMISSION_REQUEST_NOTIFICATION: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            } break;

            case PERMISSION_REQUEST_ALARM: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
            } break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only an expandable playlist is rechecked after a restart: an EXPANDED status triggers a
        // new expansion, and SAVED reloads the saved file if it is at most 86400000 ms old. Other
        // statuses leave the list as it is.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio177868_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change in progress; onPause clears it.
        configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // pendingItem is stored only when set, so otherwise onCreate reads null and does not treat
        // the track as changed.
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }

        savedInstanceState.putString("LastBad7Html", lastFailedUrl);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog only while it shows; otherwise no offset
        // is written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", showProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Player type is reread from preferences each time the activity becomes visible.
        playerType = PodcastPreferences.getPlayerType(this);

        // audioServiceBinding stops a second bindService while the first connection is still
        // pending. Both flags are reset in onStop.
        if (!audioServiceBound && !audioServiceBinding) {
            audioServiceBinding = true;
            Intent intent = new Intent("com.elnovan.tokyo.audio.action.START", null,
                this, AudioService.class);
            intent.putExtra("com.elnovan.tokyo.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null; onStop unregisters
        // and nulls it, so a start/stop cycle registers each one once.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elnovan.tokyo.broadcast.STATE_CHANGED");
            filter.addAction("com.elnovan.tokyo.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.elnovan.tokyo.broadcast.POSITION_CHANGED");
            filter.addAction("com.elnovan.tokyo.broadcast.TRACK_CHANGED");
            filter.addAction("com.elnovan.tokyo.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elnovan.tokyo.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.elnovan.tokyo.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Listen to PlaylistManager broadcasts:
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elnovan.tokyo.Radio177868.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.elnovan.tokyo.Radio177868.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.elnovan.tokyo.Radio177868.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.elnovan.tokyo.Radio177868.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.elnovan.tokyo.Radio177868.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // If no connection has completed yet, updatePlaybackUi does nothing and onServiceConnected
        // repeats the call.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is handed to the manager for saving unless it is already saving
        // or expanding.
        if (playlistExpandable && !Radio177868_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // unbindService is called for a connection that has completed or is still pending.
        if (audioServiceBound || audioServiceBinding) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
        }

        if (blinkTask != null && currentTimeView != null) {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping the cached views makes updatePlaybackUi set the title again on the next start,
        // since it writes the title only when trackTitleView is null.
        trackTitleView = null;
        seekBar = null;

        // The spinner is collapsed and any spinner request not yet shown is forgotten.
        hideRefreshIcon();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int fgColor) {
        // A bgColor of -1 leaves the controls background alone; the foreground color goes to
        // applyThemeColor, where -1 means read the theme instead.
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout container = (LinearLayout) findViewById(R.id.music_controls);

            if (container != null) {
                container.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColor(fgColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public final void onItemClick(int index) {
        // Negative indices from the adapter are ignored.
        if (index >= 0) {
            playTrackAt(index);

            getAnalyticsEvent();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int id) {
        if (playlist != null) {
            // Each entry uses the track index as item id and a group id that onContextItemSelected
            // maps to its action; an invalid index leaves the menu empty. A row without an item
            // still gets a generic header, but no info entry.
            if (playlist.isValidIndex(id)) {
                AudioItem item = playlist.getItem(id);

                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, id, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // The ringtone entry also needs telephony; notification and alarm entries need
                // only their flags.
                if (ringtoneEnabled && hasTelephony()) {
                    menu.add(1, id, 0, R.string.audio_context_menu_ringtone);
                }

                if (notificationEnabled) {
                    menu.add(2, id, 0, R.string.audio_context_menu_notification_sound);
                }

                if (alarmEnabled) {
                    menu.add(3, id, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (shareEnabled) {
                    menu.add(4, id, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int resId = view.getId();

            if (resId == R.id.play) {
                // Play hands this playlist to the service and starts it at the playlist's current
                // index, or at 0 when there is no playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());

                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.elnovan.tokyo.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.elnovan.tokyo.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
            } else if (resId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                    startService(intent);
                }
            } else if (resId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                    startService(intent);
                }
            } else if (resId == R.id.prev) {
                // When the service plays this playlist, previous and next go to it; otherwise only
                // the local selection moves and the list is redrawn.
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (resId == R.id.next) {
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (resId == R.id.indicator_shuffle) {
                // The shuffle indicator flips between sequential and shuffle, starting from the
                // stored order, and toasts the new state.
                Playlist.ShuffleMode currentShuffleMode = getPlaylistOrder();

                if (currentShuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (resId == R.id.indicator_repeat) {
                // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; without
                // a playlist it starts from OFF, so the first tap selects ONE_TRACK.
                Playlist.RepeatMode currentRepeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                switch (currentRepeatMode) {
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
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // Fills the info dialog only while showingTrackInfo holds; an empty or null title
            // falls back to track_has_no_title.
            if (showingTrackInfo && trackInfoView != null) {
                TextView text = (TextView)trackInfoView.findViewById(R.id.title_text);

                if (text != null) {
                    text.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                        ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                // Each section is a heading, a divider line and a text; all three are shown when
                // the value is non-empty and set to GONE otherwise, so empty fields take no space.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView)trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) { heading.setVisibility(View.VISIBLE); }
                    if (line != null) { line.setVisibility(View.VISIBLE); }
                    if (text != null) { text.setText(trackInfoArtist); text.setVisibility(View.VISIBLE); }
                } else {
                    if (heading != null) { heading.setVisibility(View.GONE); }
                    if (line != null) { line.setVisibility(View.GONE); }
                    if (text != null) { text.setVisibility(View.GONE); }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView)trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) { heading.setVisibility(View.VISIBLE); }
                    if (line != null) { line.setVisibility(View.VISIBLE); }
                    if (text != null) { text.setText(trackInfoAlbum); text.setVisibility(View.VISIBLE); }
                } else {
                    if (heading != null) { heading.setVisibility(View.GONE); }
                    if (line != null) { line.setVisibility(View.GONE); }
                    if (text != null) { text.setVisibility(View.GONE); }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView)trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) { heading.setVisibility(View.VISIBLE); }
                    if (line != null) { line.setVisibility(View.VISIBLE); }
                    if (text != null) { text.setText(trackInfoYear); text.setVisibility(View.VISIBLE); }
                } else {
                    if (heading != null) { heading.setVisibility(View.GONE); }
                    if (line != null) { line.setVisibility(View.GONE); }
                    if (text != null) { text.setVisibility(View.GONE); }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) { heading.setVisibility(View.VISIBLE); }
                    if (line != null) { line.setVisibility(View.VISIBLE); }
                    if (text != null) { text.setText(trackInfoShoutcast); text.setVisibility(View.VISIBLE); }
                } else {
                    if (heading != null) { heading.setVisibility(View.GONE); }
                    if (line != null) { line.setVisibility(View.GONE); }
                    if (text != null) { text.setVisibility(View.GONE); }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView)trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) { heading.setVisibility(View.VISIBLE); }
                    if (line != null) { line.setVisibility(View.VISIBLE); }
                    if (text != null) {
                        text.setText(trackInfoDescription); text.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new text has been laid out,
                        // restoring the offset saved before recreation, or 0 for a new lookup.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() { public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }});
                        }
                    }
                } else {
                    if (heading != null) { heading.setVisibility(View.GONE); }
                    if (line != null) { line.setVisibility(View.GONE); }
                    if (text != null) { text.setVisibility(View.GONE); }
                }
            }
        } else if (id == DIALOG_PROGRESS) {
            // Starts the lookup for pendingItem; results return through listeners into
            // showTrackInfo, and each failure path removes the progress dialog and shows a toast
            // through the handler.
            final AudioItem currentItem = pendingItem;

            if (currentItem != null) {
                // For a live stream the remote lookup runs only when the uri differs from
                // lastFailedUrl; for example, after a failure on uri "s", asking about "s" again
                // skips the request and shows the item with empty stats.
                if (currentItem.type.isLiveStream()) {
                    if (isNewUrl(currentItem.uri)) {
                        pendingItem = currentItem;
                        RemoteTrackInfoTask.ResultListener listener = new RemoteTrackInfoTask.ResultListener() { public void onResult(final StreamStats stats) {
                            if (stats != null) {
                                showTrackInfo(currentItem, stats, null);
                            } else {
                                // A null result records the failing uri, so the next request for
                                // it goes straight to showTrackInfo.
                                lastFailedUrl = currentItem.uri;
                                if (handler != null) {
                                    handler.post(new Runnable() { public void run() {
                                        removeDialog(DIALOG_PROGRESS);

                                        Toast.makeText(Radio177868.this,
                                            R.string.error_unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                    }});
                                }
                            }
                        }
                        public void onError(String html, int code) {
                            // onResult follows with StreamStats.empty(), so the info is shown without stats.
                            lastFailedUrl = currentItem.uri;
                        }};

                        // infoTask is set before execute so the progress dialog's cancel can reach
                        // the task.
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                        infoTask = task;
                        task.execute(currentItem.uri);
                    } else {
                        // It is the same stream. Just show the previous values:
                        showTrackInfo(currentItem, StreamStats.empty(), null);
                    }
                } else {
                    pendingItem = currentItem;
                    // Files and assets are read for tags through a TrackInfoCallback; a non-null
                    // result opens the dialog, a null one clears the fetch state and reports the
                    // failure.
                    TrackInfoCallback listener = new TrackInfoCallback() { public void onTrackInfo(TrackInfo result) {
                        // A missing result counts as a failure.
                        if (result != null) {
                            showTrackInfo(currentItem, null, result);
                        } else {
                            infoTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() { public void run() {
                                    removeDialog(DIALOG_PROGRESS);

                                    Toast.makeText(Radio177868.this,
                                        R.string.error_unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                }});
                            }
                        }
                    }};

                    // Assets are opened relative to the playlist folder: folder "music" and uri
                    // "t.mp3" open "music/t.mp3", while a null or empty folder opens "t.mp3". An
                    // IOException from openFd ends the lookup with a file-not-found toast.
                    if (currentItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        infoTask = task;

                        try {
                            String fromFilename = currentItem.uri;
                            String folder = playlist.folder;
                            String intermediateFilename = folder != null && !"".equals(folder)
                                ? folder + "/" + fromFilename : fromFilename;
                            AssetFileDescriptor fd = getAssets().openFd(intermediateFilename);
                            task.execute(fd);
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            infoTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() { public void run() {
                                    removeDialog(DIALOG_PROGRESS);

                                    Toast.makeText(Radio177868.this,
                                        R.string.error_podcast_file_not_found, Toast.LENGTH_LONG).show();
                                }});
                            }
                        }
                    } else {
                        // Other files are read from their uri by StreamInfoTask.
                        StreamInfoTask task = new StreamInfoTask(listener);
                        infoTask = task;
                        task.execute(currentItem.uri);
                    }
                }
            } else {
                // No pending item means nothing to look up, so the dialog is removed with an error
                // toast.
                if (handler != null) {
                    handler.post(new Runnable() { public void run() {
                        removeDialog(DIALOG_PROGRESS);

                        Toast.makeText(Radio177868.this,
                            R.string.error_unable_to_get_track_info, Toast.LENGTH_LONG).show();
                    }});
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case ACTIVITY_REQUEST_CODE_SET_RINGTONE_PERMISSION: {
                // On return from the settings screen the write-settings right is checked again: if
                // granted and a request is pending, setAsTrackSound continues with its storage
                // permission step; if not, the pending request is dropped.
                if (canWriteSettings()) {
                    if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                        setAsTrackSound(pendingPermissionRequest, pendingTrackIndex);
                    }
                } else {
                    pendingPermissionRequest = -1;
                    pendingTrackIndex = -1;
                }
            } break;
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private boolean canWriteSettings() {
        boolean result = true;

        // Before Android M writing system settings needs no runtime grant, so the result stays
        // true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Ringtone results need no handling here
        }
    }

    /**
     * Builds the share line for an item: the title, then the non-empty parts among album, artist
     * and year in parentheses in that order, then the uri after a space. For title "T", artist
     * "A", year "Y" and uri "u" it gives "T (A, Y) u". An item without a title contributes only
     * its uri, and a null item an empty string; the result goes through listening_to in every
     * case.
     */
    private String describeTrack(AudioItem item) {
        String toSend = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Build title
                toSend = title;

                if (hasAlbum || hasArtist || hasYear) {
                    toSend += " (";

                    if (hasAlbum && hasArtist && hasYear) {
                        toSend += album + ", " + artist + ", " + year;
                    } else if (hasAlbum && hasArtist) {
                        toSend += album + ", " + artist;
                    } else if (hasAlbum && hasYear) {
                        toSend += album + ", " + year;
                    } else if (hasArtist && hasYear) {
                        toSend += artist + ", " + year;
                    } else if (hasAlbum) {
                        toSend += album;
                    } else if (hasArtist) {
                        toSend += artist;
                    } else if (hasYear) {
                        toSend += year;
                    }

                    toSend += ")";
                }

                if (item.hasUri()) {
                    if (toSend.length() > 0) {
                        toSend += " ";
                    }

                    toSend += item.uri;
                }
            } else {
                // Without a title the uri alone is shared, and only if it is non-empty.
                String URL = item.uri;

                if (URL != null && URL.length() > 0) {
                    toSend = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, toSend);
    }

    /**
     * themeColor -1 means look up the toolbar theme's color; if no theme attribute resolves,
     * primaryColor keeps its previous value. secondaryColor starts as primaryColor and becomes the
     * theme's accent when the theme resolves. The icons are tinted with SRC_IN, which keeps each
     * icon's shape and replaces its color.
     */
    private void applyThemeColor(int themeColor) {
        if (themeColor == -1) {
            // Get current theme
            int themeAttrId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

            if (themeAttrId != 0) {
                themeColor = ThemeUtils.getToolbarColor(ThemeUtils.getThemedContext(this, themeAttrId));
                primaryColor = themeColor;
            }
        } else {
            primaryColor = themeColor;
        }

        secondaryColor = primaryColor;
        int backThemeAttrId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

        if (backThemeAttrId != 0) {
            secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, backThemeAttrId), primaryColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);

        if (play != null) {
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);

        if (pause != null) {
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);

        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }

        TextView curTime = (TextView) findViewById(R.id.time_current);

        if (curTime != null) {
            curTime.setTextColor(primaryColor);
        }

        ImageView stop = (ImageView) findViewById(R.id.stop);

        if (stop != null) {
            stop.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private boolean hasTelephony() {
        // A device without a TelephonyManager counts as having telephony; only an explicit
        // PHONE_TYPE_NONE reports false.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * The request is recorded before any dialog so later callbacks can complete it. Without
     * storage permission, either a rationale dialog comes first, whose OK requests the permission
     * with the recorded code, or the permission is requested at once with soundType; the answer
     * lands in onRequestPermissionsResult. With permission already granted the sound is set
     * immediately and the pending fields cleared.
     */
    private void setAsTrackSound(int soundType, final int trackIndex) {
        pendingPermissionRequest = soundType;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain first; the permission is requested when the user confirms.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which){
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Positive button clicked. Retry action:
                                ActivityCompat.requestPermissions(Radio177868.this,
                                    new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                    pendingPermissionRequest);
                            } break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                            } break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() { public void onCancel(DialogInterface dialog) {
                    pendingPermissionRequest = -1;
                    pendingTrackIndex = -1;
                }};

                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            }
            else {
                // No explanation needed, we can request it
                ActivityCompat.requestPermissions(this,
                    new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    soundType);
            }
        } else {
            switch (soundType) {
                case PERMISSION_REQUEST_RINGTONE:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case PERMISSION_REQUEST_NOTIFICATION:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case PERMISSION_REQUEST_ALARM:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index, a non-live item, and
     * telephony when the type is a ringtone; each failure ends with its own toast. On success
     * SetRingtoneService gets the item, the playlist folder and the type; SetRingtoneReceiver is
     * registered for that service's RINGTONE_SET and ERROR broadcasts.
     */
    private void setAsRingtone(int itemIndex, int ringtoneType) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem selectedItem = playlist.isValidIndex(itemIndex)
                    ? playlist.getItem(itemIndex) : null;

                if (selectedItem != null) {
                    if (!selectedItem.type.isLiveStream()) {
                        // A notification or alarm sound can be set without telephony; only the
                        // ringtone type needs it.
                        if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.elnovan.tokyo.SetRingtoneService.AUDIO_ITEM",
                                (Parcelable) selectedItem);
                            intent.putExtra("com.elnovan.tokyo.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.elnovan.tokyo.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // Display a message saying that live streams cannot be set as ringtones:
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // Display a message saying that ringtones cannot be set if no external storage is available:
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only MEDIA_MOUNTED counts; read-only or missing storage returns false.
     */
    private static boolean isStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Stores the pending request, then asks for confirmation; OK opens the system write-settings
     * page for this package and the outcome comes back through onActivityResult, while Cancel or
     * dismissal clears the pending fields.
     */
    private void requestWriteSettingsPermission(int requestCode, int pendingSelection) {
        pendingPermissionRequest = requestCode;
        pendingTrackIndex = pendingSelection;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) {
            switch (which){
                case DialogInterface.BUTTON_POSITIVE: {
                    // Positive button clicked; open the system settings screen for this app
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.elnovan.tokyo"));
                    startActivityForResult(intent, ACTIVITY_REQUEST_CODE_SET_RINGTONE_PERMISSION);
                } break;

                case DialogInterface.BUTTON_NEGATIVE:
                default: {
                    pendingPermissionRequest = -1;
                    pendingTrackIndex = -1;
                } break;
            }
        }};

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() { public void onCancel(DialogInterface dialog) {
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }};

        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * Applies the mode to the bound service and to the local playlist, then stores its name under
     * REPEAT_MODE; commit writes synchronously. A null or empty message skips the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences settings = getAudioPreferences();

        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        // If we are supposed to show a repeat message, show it:
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void savePlaylist() {
        // The playlist object is handed to the manager through its static setter before the SAVE
        // intent is started.
        Intent intent = new Intent("com.elnovan.tokyo.Radio177868.PlaylistManager.action.SAVE", null, this, Radio177868_PlaylistManager.class);
        intent.putExtra("com.elnovan.tokyo.PlaylistManager.extra.FILENAME", "Radio177868_playlist.json");
        Radio177868_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The mode is set on the local playlist and on the service's playlist, which may be the same
     * object, then stored under PLAYLIST_MODE, where getPlaylistOrder reads it back.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist svcPlaylist = audioService != null ? audioService.getPlaylist() : null;

        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences settings = getAudioPreferences();

        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // If we are supposed to show a shuffle message, show it:
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private SharedPreferences getAudioPreferences() {
        // Preferences under a fixed name with MODE_PRIVATE, separate from the activity's own
        // getPreferences file that holds the list position.
        return getSharedPreferences("com.elnovan.tokyo.AudioActivity", MODE_PRIVATE);
    }

    /**
     * A stored PLAYLIST_MODE wins; Enum.valueOf throws IllegalArgumentException if the stored name
     * is not a ShuffleMode constant. Without one, the local playlist's mode is used, then the
     * service's, and SEQUENTIAL last.
     */
    private Playlist.ShuffleMode getPlaylistOrder() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences settings = getAudioPreferences();
        String storedMode = settings != null ? settings.getString("PLAYLIST_MODE", null) : null;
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
     * Can be called from a task callback: the fetch state is cleared at once and the dialog work
     * is posted to the handler. Live-stream stats extend the title with the stream's song title
     * and fill the stats text; StreamStats.empty() is compared by identity and counts as no stats.
     * Tags fill artist, album and year, or empty strings when absent.
     */
    void showTrackInfo(final AudioItem currentItem, final StreamStats stats, final TrackInfo tags) {
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() { public void run() {
                removeDialog(DIALOG_PROGRESS);

                String shoutcast = "";

                if (stats != null && stats != StreamStats.empty()) {
                    String separator = System.getProperty("line.separator");

                    // For a title "Radio" and song "Tune" the dialog title becomes "Radio", two
                    // line separators, then "Tune".
                    if (stats.getSongTitle().length() > 0) {
                        trackInfoTitle = currentItem.title + separator + separator + stats.getSongTitle();
                    } else {
                        trackInfoTitle = currentItem.title;
                    }

                    // A nonzero online value picks the online text; listeners, peak, maximum and
                    // bitrate are formatted into their resource strings, one per line, with no
                    // separator after the last.
                    String status = getString(stats.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                    String currentListeners = getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners);
                    String peakListeners = getString(R.string.metadata_peak_listeners, stats.peakListeners);
                    String maxListeners = getString(R.string.metadata_max_listeners, stats.maxListeners);
                    String bitrate = getString(R.string.metadata_bitrate, stats.bitrate);

                    shoutcast = status + separator;
                    shoutcast += currentListeners + separator;
                    shoutcast += peakListeners + separator;
                    shoutcast += maxListeners + separator;
                    shoutcast += bitrate;
                } else {
                    trackInfoTitle = currentItem.title;
                }

                trackInfoShoutcast = shoutcast;
                // Artist, album and year come from a file's tags; a stream has none.
                trackInfoArtist = tags != null ? tags.artist : "";
                trackInfoAlbum = tags != null ? tags.album : "";
                trackInfoYear = tags != null ? tags.year : "";
                trackInfoDescription = currentItem.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;

                showDialog(DIALOG_TRACK_INFO);
                isNewUrl(currentItem.uri);
            }});
        }
    }

    /**
     * The pause button shows only when started is true and the service plays this playlist; play
     * shows in every other case, so exactly one of the two is visible once both are found.
     */
    private void updatePlayPauseButtons(boolean started) {
        boolean isPlaylistPlaying = started && isPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isPlaylistPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isPlaylistPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A null url is never new; otherwise any url other than lastFailedUrl is.
     */
    private boolean isNewUrl(String url) {
        return url != null && !url.equals(lastFailedUrl);
    }

    /**
     * Does nothing unless the service is bound and holds this playlist. The time text is the
     * service position formatted, or "0:00" for -1 or no track, and while playing progressUpdater
     * is queued 1000 ms later to keep the time moving.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlaylistPlaying()) {
            if (audioService.hasTrack()) {
                // Set the last listened title right away
                if (trackTitleView == null) {
                    String title = audioService.getNowPlayingText();
                    setTrackTitle(title);
                }

                int currentTime = audioService.getPosition();
                String currentTimeString = currentTime != -1
                    ? TimeFormatter.format(currentTime) : "0:00";
                setTimeText(currentTimeString);

                if (audioService.isPlaying() && currentTimeView != null) {
                    // Mark for refresh
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The expander here has no track arrays; the resource ids of the files, titles, descriptions
     * and types travel to the manager as extras, along with the file name and
     * SAVE_AFTER_EXPANDING. The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * broadcast hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.elnovan.tokyo.Radio177868.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio177868_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio177868/radio_playlist_630050_504518_177868";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.playlistId = getClass().getName();

        Radio177868_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.elnovan.tokyo.PlaylistManager.extra.FILES_RES_ID", R.array.Radio177868_track_files);
        intent.putExtra("com.elnovan.tokyo.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio177868_track_titles);
        intent.putExtra("com.elnovan.tokyo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio177868_track_descriptions);
        intent.putExtra("com.elnovan.tokyo.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio177868_track_types);

        intent.putExtra("com.elnovan.tokyo.PlaylistManager.extra.FILENAME", "Radio177868_playlist.json");
        intent.putExtra("com.elnovan.tokyo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshIcon();
    }

    /**
     * Scrolls to the index saved by saveListPosition, or to 0 when none is stored.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // -1, returned when no row is fully visible, is stored as 0. Playback state and
            // current index are saved alongside when a playlist exists.
            int scrollIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (scrollIndex == -1) {
                scrollIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", scrollIndex);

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
     * True when the bound service's playlist matches this one, whether or not it is playing; the
     * receivers and buttons use it to decide if service broadcasts and actions concern this
     * screen.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Refreshes the seek bar and time once and requeues itself 1000 ms later while the service is
     * playing, so it stops by itself once playback ends or pauses. Without a seek bar only the
     * time text is updated and the post goes through currentTimeView.
     */
    private Runnable progressUpdater = new Runnable() { public void run() {
        if (audioService != null) {
            if (seekBar != null) {
                int currentTime = audioService.getPosition();

                if (currentTime != -1) {
                    seekBar.setProgress(currentTime);
                    setTimeText(TimeFormatter.format(currentTime));
                } else {
                    seekBar.setProgress(currentTime);
                    setTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                int currentTime = audioService.getPosition();

                if (currentTime != -1) {
                    setTimeText(TimeFormatter.format(currentTime));
                } else {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    }};

    /**
     * Looks the time view up on first use and does nothing in a layout without one.
     */
    private void setTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText keeps the latest title for onSaveInstanceState, even when no title view is found.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Reconciles cache entries with the files on disk and with the service's playback on a
     * background thread; doInBackground reports whether any entry changed and onPostExecute then
     * redraws the list unless cancelled. activity has to be set before execute, since every step
     * reads through it.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio177868 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // result is the Boolean from doInBackground; the adapter is notified only when
            // something changed and the task was not cancelled.
            boolean mustNotify = (Boolean) result;

            if (!isCancelled() && mustNotify && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] objectArr) {
            boolean changed = false;

            // Nothing is reconciled without both a playlist and a bound cache service, and changed
            // stays false.
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Queued items are requested again only when NetworkState reports a network.
                boolean preCache = NetworkState.isAvailable();

                if (activity.audioService != null) {
                    boolean matchesCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // With a different playlist in the service, rows are compared against
                    // AudioItem.empty(), and matchesCurrentPlaylist being false keeps every row
                    // out of the current-song states below.
                    AudioItem activityCurrentSong = matchesCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int index = 0;
                    int count = activity.playlist.size();

                    // The loop checks isCancelled on each row, so onStop's cancel(true) ends it
                    // between items.
                    while (index < count && !isCancelled()) {
                        AudioItem currentItem = activity.playlist.getItem(index);

                        if (currentItem != null) {
                            String URL = currentItem.uri;
                            boolean newItemIsCurrentSong = currentItem.isSameAs(activityCurrentSong);

                            if (activity.audioCacheService.isReady(URL)) {
                                CacheItem ci = activity.audioCacheService.getCacheItem(URL);

                                if (ci.pinned) {
                                    // Offline items whose file is no longer usable lose their offline flag.
                                    if (!(activity.audioCacheService != null && ci.fileName != null &&
                                            ci.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(ci.fileName)).exists())) {
                                        activity.audioCacheService.setItemPinned(URL, false);
                                        changed = true;
                                    }
                                } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Downloaded items become offline items if their file exists, else are reset.
                                    if (activity.audioCacheService != null && ci.fileName != null &&
                                            ci.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(ci.fileName)).exists()) {

                                        activity.audioCacheService.setItemPinned(URL, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(URL, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = ci.state;

                                if (preCache && state == CacheItem.CacheState.QUEUED) {
                                    // Queued items are requested again.
                                    boolean downloadable = currentItem.isDownloadable() && !currentItem.type.isLiveStream();

                                    if (downloadable) {
                                        activity.audioCacheService.downloadFile(currentItem.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    boolean isCurrentSong = matchesCurrentPlaylist && newItemIsCurrentSong;

                                    if (!isCurrentSong) {
                                        // Only the current song may be marked as playing.
                                        activity.audioCacheService.setItemStatus(URL, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current song's entry mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (matchesCurrentPlaylist && newItemIsCurrentSong) {
                                CacheItem.CacheState nc;

                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        nc = CacheItem.CacheState.STREAMING;
                                    } else {
                                        nc = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    nc = CacheItem.CacheState.PAUSED;
                                } else {
                                    // Neither playing nor paused leaves the entry unchanged; index
                                    // is advanced before continue because the increment at the
                                    // loop's bottom would be skipped, and without it the loop
                                    // would revisit this row.
                                    index++;
                                    continue;
                                }
                                activity.audioCacheService.setItemStatus(URL, nc);
                                changed = true;
                            }
                        }
                        index++;
                    }
                } else {
                    // Without a bound audio service only the file checks run; playback states are
                    // left as they are.
                    int count = activity.playlist.size();
                    int index = 0;

                    while (index < count && !isCancelled()) {
                        AudioItem currentItem = activity.playlist.getItem(index);

                        if (currentItem != null) {
                            String URL = currentItem.uri;

                            if (activity.audioCacheService.isReady(URL)) {
                                CacheItem ci = activity.audioCacheService.getCacheItem(URL);

                                if (ci.pinned) {
                                    // Offline items whose file is no longer usable lose their offline flag.
                                    if (!(activity.audioCacheService != null && ci.fileName != null &&
                                            ci.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(ci.fileName)).exists())) {
                                        activity.audioCacheService.setItemPinned(URL, false);
                                        changed = true;
                                    }
                                } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Downloaded items become offline items if their file exists, else are reset.
                                    if (activity.audioCacheService != null && ci.fileName != null &&
                                            ci.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(ci.fileName)).exists()) {

                                        activity.audioCacheService.setItemPinned(URL, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(URL, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }

                        index++;
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }

            return changed;
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are ignored unless the service holds this playlist, so this screen
            // reflects only playback of its own list.
            if (!isPlaylistPlaying()) {
                return;
            }

            if ("com.elnovan.tokyo.broadcast.STATE_CHANGED".equals(action)) {
                String strState = intent.getStringExtra("com.elnovan.tokyo.extra.STATE");
                intent.getIntExtra("com.elnovan.tokyo.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or not a PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(strState);

                switch (state) {
                    // Paused swaps in the play button and starts blinking the time.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                    } break;

                    case Playing: {
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkTask != null && currentTimeView != null) {
                            blinkTask.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                    } break;

                    case Preparing: {
                        // Set the title to what the service is supposed to play:
                        if (audioService != null) {
                            String title = audioService.getNowPlayingText();
                            setTrackTitle(title);
                        }

                        // Preparing shows the pause button and resets the position to zero ahead
                        // of playback.
                        updatePlayPauseButtons(true);
                        if (blinkTask != null && currentTimeView != null) {
                            blinkTask.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                    } break;

                    case Stopped: {
                        // The seek bar is looked up here if onStop dropped it, then zeroed along
                        // with the time.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");

                        // Update the playButton:
                        updatePlayPauseButtons(false);
                        if (blinkTask != null && currentTimeView != null) {
                            blinkTask.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            // Update the title text to nothing or the default text.
                            setTrackTitle("");
                        }
                    } break;

                    default: break;
                }

                // Every state change redraws the list so the rows are rebound with the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.elnovan.tokyo.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek position from the extra, 0 when absent, updates the bar if one is found
                // and the time text in any case.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.elnovan.tokyo.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.elnovan.tokyo.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.elnovan.tokyo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String songTitle = intent.getStringExtra("com.elnovan.tokyo.extra.NOW_PLAYING_TEXT");

                // An empty or missing text shows no_track. Otherwise, when the service is stopped
                // and the title is not already no_track, an empty title is set, so a stopped
                // player shows a blank title.
                if (songTitle == null || songTitle.length() == 0) {
                    songTitle = getString(R.string.no_track);
                } else {
                    // If the service is currently stopped, suppress messages other than the default:
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {

                        songTitle = "";
                    }
                }

                setTrackTitle(songTitle);
            } else if ("com.elnovan.tokyo.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.elnovan.tokyo.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a broadcast without one changes nothing.
                String errorMessage = intent.getStringExtra("com.elnovan.tokyo.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * The binder carries a reference to the service object. After the UI is updated, the service's
     * playlist is adopted when it matches this one, so both sides share one object; if the service
     * has none, this playlist is pushed to it. A pending autoplay request then runs once, and only
     * if the service is stopped, or paused on a different playlist.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() { public void onServiceConnected(ComponentName className, IBinder binder) {
        audioService = (AudioService)((ServiceBinder) binder).serviceReference.get();
        audioServiceBound = true;

        updatePlaybackUi();

        if (audioService != null && isPlaylistPlaying()) {
            // Blink the time display while paused:
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTask != null) { blinkTask.start(); }
            }
        }

        if (playlist != null) {
            if (audioService != null) {
                Playlist svcPlaylist = audioService.getPlaylist();

                if (svcPlaylist != null && svcPlaylist.size() != 0) {
                    // If the playlist we started with matches the service's playlist, use the service's:
                    if (playlist.matches(svcPlaylist)) {
                        // Adopting the service's object keeps its current index and state, and the
                        // adapter is pointed at it too.
                        playlist = svcPlaylist;

                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(svcPlaylist);
                        }
                    }
                } else {
                    // If the service has no playlist, set the current playlist in the service:
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                boolean matchesCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                // Computed once here; both requests below are cleared whether or not they play, so
                // each fires at most once.
                boolean mayAutoPlay = audioService.isStopped() || audioService.isPaused() && !matchesCurrentPlaylist;
                if (autoPlayTrack >= 0) {
                    if (mayAutoPlay) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    if (mayAutoPlay) {
                        playTrackAt(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }
    }

    // Only the bound flag is cleared; audioService keeps its last reference until onDestroy.
    public void onServiceDisconnected(ComponentName className) {
        audioServiceBound = false;
    }};

    /**
     * On connect the cache service is switched to audio_cache.dat and the entries in
     * Radio177868_cache.dat are merged in, in that order.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() { public void onServiceConnected(ComponentName className, IBinder binder) {
        audioCacheService = (AudioCacheService)((ServiceBinder) binder).serviceReference.get();
        cacheBound = true;

        audioCacheService.setCurrentFile("audio_cache.dat");
        audioCacheService.mergeAndDelete("Radio177868_cache.dat");
    }

    // cacheLoader is dropped with the connection.
    public void onServiceDisconnected(ComponentName className) {
        cacheBound = false;
        cacheLoader = null;
    }};

    /**
     * Hands newPlaylist to the service, keeping the service's current track when it holds a
     * different but matching playlist. The index comes from the service playlist if that item is
     * the service's current item; otherwise the current item is searched in newPlaylist by item,
     * then by uri. For example, with service index 2 on another item and the current item's uri
     * "u" found at 5, newPlaylist's index becomes 5. A non-matching service playlist returns
     * without changes; with none, newPlaylist is simply set.
     */
    private void syncPlaylistWithService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist svcPlaylist = audioService.getPlaylist();

            if (svcPlaylist != null) {
                Playlist.validate();

                // When the service's playlist isSame as the field playlist, the index step is
                // skipped and only the playback state is copied.
                if (!svcPlaylist.isSame(playlist)) {
                    if (!svcPlaylist.matches(newPlaylist)) {
                        return;
                    }

                    // Carry the service's current track over to the new playlist
                    int index = svcPlaylist.getCurrentIndex();

                    if (index == -1 || !AudioItem.areSame(svcPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();

                        if (current != null) {
                            index = newPlaylist.indexOf(current);

                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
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

                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Sets the playlist's current index, then plays the row's item through the service with
     * TRACK_INDEX. Nothing is sent when the adapter has no item there or the service reference is
     * null, though the index change stays. trackTitleView is cleared so the next updatePlaybackUi
     * writes the new title.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem currentItem = adapter != null ? adapter.getItem(index) : null;

        if (currentItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.elnovan.tokyo.extra.TRACK_INDEX", index);
            startService(intent);
            trackTitleView = null;

            // Without a live connection the same play intent is used to bind, and
            // onServiceConnected refreshes the UI; otherwise the UI is refreshed now.
            if (!audioServiceBound) {
                audioServiceBinding = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(resId);
    }

    /**
     * Returns the lower-cased type name plus "_event", that is "radio_event".
     */
    private static String getAnalyticsEvent() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Receives the playlist manager's results while the activity is started.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.elnovan.tokyo.Radio177868.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it tests the old list: true when the
                // service has no playlist or one matching the old list.
                boolean matchesCurrentPlaylist = audioService != null && (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().matches(playlist));

                // Repeat and shuffle modes are captured first and reapplied to the loaded
                // playlist, so a reload keeps the user's choices.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistOrder();

                Playlist newPlaylist = Radio177868_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // After syncing and redrawing, the loaded list is saved back through the
                    // manager, and the service takes it when it matched the old one.
                    syncPlaylistWithService(playlist);
                    refreshList();
                    savePlaylist();

                    if (matchesCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    if (audioService != null && isPlaylistPlaying()) {
                        // Blink the time display while paused:
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkTask != null) { blinkTask.start(); }
                        }
                    }
                }
            } else if ("com.elnovan.tokyo.Radio177868.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand the playlist (load it if necessary also)
                expandPlaylist();
            } else if ("com.elnovan.tokyo.Radio177868.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as PLAYLIST_LOADED except the save, since expandPlaylist already
                // asked for SAVE_AFTER_EXPANDING; the spinner is hidden even when no playlist came
                // back.
                boolean matchesCurrentPlaylist = audioService != null && (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().matches(playlist));

                // Preserve the repeat and shuffle modes:
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistOrder();

                Playlist newPlaylist = Radio177868_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(playlist);
                    refreshList();

                    if (matchesCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefreshIcon();
            } else if ("com.elnovan.tokyo.Radio177868.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.elnovan.tokyo.Radio177868.PlaylistManager.broadcast.ERROR".equals(action)) {
                String strStatus = intent.getStringExtra("com.elnovan.tokyo.PlaylistManager.extra.STATUS");

                if (strStatus != null) {
                    // valueOf throws if STATUS is not a PlaylistStatus name; only ERROR_EXPANDING
                    // changes the UI, by hiding the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(strStatus);

                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshIcon();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Creates the adapter on first use and otherwise swaps its playlist, then restores the saved
     * scroll position. With both playlist and service ready, a pending autoplay request is
     * consumed here; otherwise it waits for onServiceConnected.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio177868));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean matchesCurrentPlaylist = playlist.matches(audioService.getPlaylist());

                // && binds tighter than ||, so this reads isStopped() || (isPaused() &&
                // !matchesCurrentPlaylist). A paused service that holds this same playlist is left
                // alone.
                if (audioService.isStopped() || audioService.isPaused() && !matchesCurrentPlaylist) {
                    playTrackAt(autoPlayTrack);
                }

                autoPlayTrack = -1;
                autoPlayOnStart = false;
            } else if (autoPlayOnStart) {
                boolean matchesCurrentPlaylist = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() || audioService.isPaused() && !matchesCurrentPlaylist) {
                    playTrackAt(0);
                }

                autoPlayOnStart = false;
            }
        }
    }

    /**
     * If the menu is not created yet, showProgressWhenReady stays true and onCreateOptionsMenu
     * expands the action later; once expanded the request is cleared.
     */
    private void showRefreshIcon() {
        showProgressWhenReady = true;

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            showProgressWhenReady = false;
        }
    }

    /**
     * Collapses the action view if present and cancels any spinner request not yet shown.
     */
    private void hideRefreshIcon() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        showProgressWhenReady = false;
    }

    /**
     * maxAgeInMsecs bounds how old the saved file may be; onCreate passes 0 while track info is
     * being restored and 86400000 otherwise, and onRestart passes 86400000.
     */
    private void loadPlaylist(long maxAgeInMsecs) {
        Intent intent = new Intent("com.elnovan.tokyo.Radio177868.PlaylistManager.action.LOAD", null, this, Radio177868_PlaylistManager.class);
        intent.putExtra("com.elnovan.tokyo.PlaylistManager.extra.FILENAME", "Radio177868_playlist.json");
        intent.putExtra("com.elnovan.tokyo.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMsecs);
        startService(intent);
    }

    /**
     * One Toast instance is reused with new text, so quick taps on the indicators update one
     * message instead of creating new toasts. Null or empty messages are ignored.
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

    /**
     * Both buttons share one listener, which tells them apart by its which argument; the cancel
     * listener covers back-button or outside dismissal.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

        builder.setMessage(message)
            .setPositiveButton(R.string.ok_button, listener)
            .setNegativeButton(R.string.cancel_button, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }
}
