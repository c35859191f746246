/*
 * Shows a radio station's track list with play, pause and stop controls and drives playback
 * through a bound AudioService. Downloads and cache changes go to an AudioCacheService, as direct
 * calls when a reference to it is held and as start intents otherwise. The playlist is built
 * straight from resource arrays, or, when expandable, loaded or expanded by
 * Radio177865_PlaylistManager, whose results come back as local broadcasts to
 * PlaylistManagerReceiver; each new playlist is reconciled with the one the service already holds.
 * Player state, position and now-playing text come back as local broadcasts to
 * AudioServiceReceiver, which updates the title, time label, buttons and list rows. The audio
 * binding and all three receivers are set up in onStart and torn down in onStop, so those updates
 * only arrive between the two calls.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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

public class Radio177865 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean firstInstance = true;
    /**
     * Static, so one helper is shared by every instance of this activity; isParentReachable asks
     * it whether the parent screen can be reached in the material style.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    private int toolbarColor;
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy, so it can still be
     * non-null after onServiceDisconnected; most controls check it for null and do nothing when it
     * is absent.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    /**
     * Where this is null, the download, delete and cancel actions fall back to start intents aimed
     * at AudioCacheService, or do nothing in the cancel case.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Content of the track-info dialog (id 2) plus its scroll offset; onSaveInstanceState writes
     * these and onCreate reads them back, so the dialog keeps its text across recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched behind the progress dialog (id 3); non-null means a fetch
     * is pending, and it is saved as GettingTrackInfo so onCreate counts the dialog as being
     * restored.
     */
    AudioItem trackInfoItem;
    /**
     * Running info fetch; the progress dialog's cancel listener and onDestroy cancel it, and each
     * result path sets it back to null before showing the info dialog.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream whose stats came back null or empty; canFetchInfo refuses that
     * URI so the next request shows the item's own fields at once, and the value survives
     * recreation through the bundle.
     */
    volatile String lastHtml;
    /**
     * True when the resource arrays describe a playlist that must go through the playlist manager;
     * it decides whether onStop saves the playlist and whether onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh start that was not opened from a notification; whichever of refreshList
     * and onServiceConnected first sees both a playlist and the service acts on it and clears it,
     * so autoplay happens at most once.
     */
    private boolean autoPlayOnStart;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Set when the refresh progress was requested before the options menu existed;
     * onCreateOptionsMenu replays it once the refresh item is found.
     */
    private boolean startProgressPending;
    /**
     * Keeps the refresh item in the options menu; only set for an expandable playlist.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is up; both dialog buttons and cancel clear it, and it is
     * carried through the bundle so a recreated activity reopens with the same content.
     */
    boolean showingTrackInfo;
    /**
     * The playlist this screen shows; after onServiceConnected finds a matching service playlist,
     * this field points at that same object, so index changes made by the service show up here
     * too.
     */
    private Playlist playlist;
    private CacheLoader cacheInfo;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 means not yet set; onCreate fills it from AppUtils.getStationId only while it is still
     * -1, and the share paths pass it to AppUtils.getAppName.
     */
    int defaultColor = -1;
    /**
     * The request code (1 ringtone, 2 notification, 3 alarm) and the playlist index of the item
     * being set as a sound, kept across the permission dialog, the system settings screen and the
     * permission result; -1 in both means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingPermissionCode = -1;
    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType preferenceMode = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * These starting values stay until applyToolbarTheme replaces them with a given or
     * theme-derived color.
     */
    int textColor = -536870913;
    int toolbarAccentColor = -536870913;
    /**
     * bindRequested is set as soon as bindService is called and serviceBound only once the
     * connection arrives; onStop unbinds when either is set, so a bind still in flight is also
     * undone, and onStart binds only when both are false.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Feature switches for the context menu: each one gates both adding the entry in
     * onCreateItemContextMenu and acting on it in onContextItemSelected.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean showShareAction = true;
    private boolean timeLabelVisible = false;
    /**
     * Created with the activity, so posted work runs on the thread that built it; info-fetch
     * results are posted here before they touch dialogs.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index to autoplay, read from the AutoPlayTrack extra only on a fresh start; -1 means
     * none, and it takes precedence over autoPlayOnStart.
     */
    private int autoPlayTrack = -1;
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The service object is taken from the binder's serviceReference, which is why the
            // checks below still guard against a null service.
            Radio177865.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            Radio177865.this.serviceBound = true;
            Radio177865.this.syncPlaybackUi();
            // A Paused broadcast sent while this activity was stopped was not received, so a
            // paused track of this playlist starts the time label blinking here.
            if (Radio177865.this.audioService != null && Radio177865.this.isPlaybackActive()
                    && Radio177865.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                Radio177865.this.startBlinking();
            }
            // When the service holds a non-empty playlist with the same content, this activity
            // adopts the service's object and hands it to the adapter, so both sides share one
            // current index; a non-empty playlist that does not match is left alone and ours is
            // not pushed.
            if (Radio177865.this.playlist != null && Radio177865.this.audioService != null) {
                Playlist audioServicePlaylist = Radio177865.this.audioService.getPlaylist();
                if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
                    if (Radio177865.this.playlist.matches(audioServicePlaylist)) {
                        Radio177865.this.playlist = audioServicePlaylist;
                        Radio177865.this.audioService.playerType = 3;
                        Radio177865.this.audioService.setAutoPlay(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) Radio177865.this.recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                } else {
                    // The service holds no tracks, so this activity's playlist becomes the
                    // service's, with autoplay switched off.
                    Radio177865.this.audioService.setPlaylist(Radio177865.this.playlist);
                    Radio177865.this.audioService.playerType = 3;
                    Radio177865.this.audioService.setAutoPlay(false);
                }
                // Autoplay may only start when the service is stopped, or paused on a different
                // playlist; for example, paused on this same playlist gives sameAsService true and
                // mayAutoPlay false, so a user's pause is not overridden.
                boolean sameAsService = Radio177865.this.playlist.matches(Radio177865.this.audioService.getPlaylist());
                boolean mayAutoPlay = Radio177865.this.audioService.isStopped()
                        || Radio177865.this.audioService.isPaused() && !sameAsService;
                // A requested track wins over plain autoplay; both flags are cleared whether or
                // not playback starts, so reconnecting later does not retry.
                if (Radio177865.this.autoPlayTrack >= 0) {
                    if (mayAutoPlay) {
                        Radio177865.this.playTrack(Radio177865.this.autoPlayTrack);
                    }
                    Radio177865.this.autoPlayTrack = -1;
                    Radio177865.this.autoPlayOnStart = false;
                    return;
                }
                if (Radio177865.this.autoPlayOnStart) {
                    if (mayAutoPlay) {
                        Radio177865.this.playTrack(0);
                    }
                    Radio177865.this.autoPlayOnStart = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            Radio177865.this.serviceBound = false;
        }
    };
    /**
     * Binding state for the cache service; on connect it points the service at the shared cache
     * file and hands it the activity-specific file name through mergeAndDelete.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Radio177865.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            Radio177865.this.cacheServiceBound = true;
            Radio177865.this.audioCacheService.setCurrentFile("audio_cache.dat");
            Radio177865.this.audioCacheService.mergeAndDelete("Radio177865_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Radio177865.this.cacheServiceBound = false;
            // cacheInfo is dropped together with the connection so nothing keeps reading a stale
            // cache view.
            Radio177865.this.cacheInfo = null;
        }
    };
    // Toggles the current time label on and off while playback is paused
    private BlinkTimer blinkHandler = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Radio177865.this.timeCurrentView != null) {
                int visibility;
                // The label's visibility is set from the flag before the flag flips, so successive
                // ticks alternate visible and invisible; stopBlinking forces it visible afterwards
                // so it never stays hidden.
                if (Radio177865.this.timeLabelVisible) {
                    visibility = View.VISIBLE;
                } else {
                    visibility = View.INVISIBLE;
                }
                Radio177865.this.timeCurrentView.setVisibility(visibility);
                Radio177865.this.timeLabelVisible = !Radio177865.this.timeLabelVisible;
            }
        }
    });
    /**
     * Polls the service once a second while it plays: each run reads the position, shows it, and
     * reposts itself only while isPlaying holds, so the chain ends on its own once playback pauses
     * or stops.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (Radio177865.this.audioService != null) {
                if (Radio177865.this.seekBar != null) {
                    int position = Radio177865.this.audioService.getPosition();
                    // getPosition returns -1 when there is no position, which is shown as 0:00.
                    if (position != -1) {
                        Radio177865.this.seekBar.setProgress(position);
                        Radio177865.this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        Radio177865.this.seekBar.setProgress(position);
                        Radio177865.this.setCurrentTimeText("0:00");
                    }
                    if (Radio177865.this.audioService.isPlaying()) {
                        Radio177865.this.seekBar.postDelayed(Radio177865.this.progressRunnable, 1000L);
                    }
                    return;
                }
                // Without a seek bar the label alone is updated, and the repost goes through the
                // label's own view queue instead.
                int position = Radio177865.this.audioService.getPosition();
                if (position != -1) {
                    Radio177865.this.setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    Radio177865.this.setCurrentTimeText("0:00");
                }
                if (Radio177865.this.audioService.isPlaying()) {
                    Radio177865.this.timeCurrentView.postDelayed(Radio177865.this.progressRunnable, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share line for an item: its title with artist, album and year in brackets when
     * any are present, followed by its URI, or just the URI when there is no title; the result is
     * wrapped in the listening_to string, with empty text when the item is null or has neither
     * title nor URI.
     */
    private String getListeningToText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Example: title Song, artist A, no album, year 1999 gives Song (A, 1999); title
                // Song, no artist, album B, year 2001 gives Song (B, 2001); title Song with only
                // year 2001 gives Song (2001).
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // The title is non-empty here, so a space always separates it from the URI; for
                // title Song (A) and URI u the text is Song (A) u.
                text = item.hasUri() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Second step of setting a sound, after the write-settings check: it records the pending codes
     * first because the dialog callbacks and onRequestPermissionsResult need them later, then
     * either asks for storage permission or, when already granted, sets the sound at once.
     */
    private void handleSavePermission(int requestCode, int index) {
        this.pendingRequestCode = requestCode;
        this.pendingPermissionCode = index;
        // A result other than 0 (PERMISSION_GRANTED) means storage permission is missing.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // -1 is DialogInterface.BUTTON_POSITIVE; the request result arrives in
                            // onRequestPermissionsResult with the same request code, where the
                            // pending index is used.
                            case -1:
                                ActivityCompat.requestPermissions(Radio177865.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        Radio177865.this.pendingRequestCode);
                                return;
                            default:
                                Radio177865.this.pendingRequestCode = -1;
                                Radio177865.this.pendingPermissionCode = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio177865.this.pendingRequestCode = -1;
                        Radio177865.this.pendingPermissionCode = -1;
                    }
                });
                return;
            }
            // No explanation is needed, so permission is requested straight away; the pending
            // codes stay set until the result handler clears them.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        // Request codes map to ringtone types 1, 2 and 4, the three values getSoundLabel accepts;
        // for example request code 3 (alarm) becomes type 4.
        switch (requestCode) {
            case 1:
                setAsSound(index, 1);
                break;
            case 2:
                setAsSound(index, 2);
                break;
            case 3:
                setAsSound(index, 4);
                break;
            default:
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingPermissionCode = -1;
    }

    /**
     * Asks the playlist manager service to load the playlist JSON file, passing how old the saved
     * copy may be; the outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.elnovan.tokyo.Radio177865.PlaylistManager.action.LOAD", null, this,
                Radio177865_PlaylistManager.class);
        intent.putExtra("com.elnovan.tokyo.PlaylistManager.extra.FILENAME", "Radio177865_playlist.json");
        intent.putExtra("com.elnovan.tokyo.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Ends an info fetch and shows its result: it clears the task and pending item first, so a
     * save from now on no longer records a fetch as under way, then does the dialog work on the
     * handler's thread.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamStats streamStats) {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed rather than dismissed, so the next
                    // showDialog(3) builds it again and onPrepareDialog starts a fresh fetch.
                    Radio177865.this.removeDialog(3);
                    Radio177865.this.fillTrackInfo(audioItem, streamStats);
                    Radio177865.this.trackInfoScrollY = 0;
                    Radio177865.this.showingTrackInfo = true;
                    Radio177865.this.showDialog(2);
                    Radio177865.this.canFetchInfo(audioItem.uri);
                }
            });
        }
    }

    /**
     * Applies the shuffle mode to both the local and the service playlist and stores its name
     * under PLAYLIST_MODE, which getPlaylistMode reads before anything else; a null or empty
     * message, as the menu paths pass, skips the toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        // commit writes synchronously, so getPlaylistMode sees the new mode straight after this
        // call.
        SharedPreferences sharedPreferences = getAudioPreferences();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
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
     * Same pattern as setShuffleMode, except the service is told through setRepeatMode and the
     * local playlist's field is set directly; the mode name is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        SharedPreferences sharedPreferences = getAudioPreferences();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Fills the dialog fields for a live stream or an item without tags; artist, album and year
     * are always cleared so onPrepareDialog hides those sections, and only the title, stats block
     * and description can show.
     */
    private void fillTrackInfo(AudioItem audioItem, StreamStats streamStats) {
        String shoutcastText;
        // StreamStats.empty() is a shared instance compared by identity, so a stats object built
        // from a fetch is never mistaken for it.
        if (streamStats != null && streamStats != StreamStats.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // With song title Hello, the dialog title reads the item title, a blank line, then
            // Hello; an empty song title leaves just the item title.
            this.trackInfoTitle = streamStats.getSongTitle().length() > 0
                    ? audioItem.title + lineSeparator + lineSeparator + streamStats.getSongTitle() : audioItem.title;
            shoutcastText = new StringBuilder()
                    .append(getString(streamStats.online != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(streamStats.currentListeners), Integer.valueOf(streamStats.uniqueListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(streamStats.peakListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(streamStats.maxListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(streamStats.bitrate)))
                    .toString();
        } else {
            this.trackInfoTitle = audioItem.title;
            shoutcastText = "";
        }
        this.trackInfoShoutcast = shoutcastText;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = audioItem.description;
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument; back or
     * an outside touch goes to the cancel listener instead, so the caller must clear its state in
     * both.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.ok_button, onClickListener).setNegativeButton(R.string.cancel_button, onClickListener).setOnCancelListener(onCancelListener).create()
                .show();
    }

    /**
     * Shows pause only when the caller says it is playing and the service holds this playlist;
     * otherwise play is shown, so a service busy with another playlist never shows pause here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlaybackActive();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            this.pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * False without a cache service or for a null or empty file name; otherwise it checks for the
     * file at the path the cache service builds from the name.
     */
    private boolean isCached(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(this.audioCacheService.getFilePath(fileName)).exists();
    }

    // Stream info is not fetched again for a URL that previously failed
    private boolean canFetchInfo(String uri) {
        return uri != null && !uri.equals(this.lastHtml);
    }

    /**
     * Used when the app cannot write system settings yet: after confirmation it opens the system
     * screen for this package with request code 50, and onActivityResult resumes the set-sound
     * flow with the pending codes.
     */
    private void requestWriteSettings(int requestCode, int index) {
        this.pendingRequestCode = requestCode;
        this.pendingPermissionCode = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -1:
                        {
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(Uri.parse("package:com.elnovan.tokyo"));
                            Radio177865.this.startActivityForResult(intent, 50);
                            return;
                        }
                    default:
                        Radio177865.this.pendingRequestCode = -1;
                        Radio177865.this.pendingPermissionCode = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Radio177865.this.pendingRequestCode = -1;
                Radio177865.this.pendingPermissionCode = -1;
            }
        });
    }

    /**
     * Hands a freshly loaded playlist to the service while keeping its place: when the service
     * holds a different object with matching content, the current index is carried over and the
     * playback state copied, so the list shows the same playing track.
     */
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            // A service with no playlist simply receives the new one below.
            if (servicePlaylist != null) {
                Playlist.validate();
                // The same object needs no index transfer; a non-matching playlist means the
                // service is busy with other content, so nothing is changed.
                if (!servicePlaylist.isSame(this.playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only when its item at that index is the
                    // service's current item; otherwise the current item is searched in the new
                    // list, first as an item and then by URI. Example: index -1 with a current
                    // item whose URI sits at position 2 of the new list gives index 2.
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
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Reached for the same object as well as for a matching one, so the playback state
                // is kept in step either way.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * One Toast is reused so quick successive messages replace the text instead of queueing; it is
     * created on first use with empty text and LENGTH_SHORT (0).
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", 0);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Recolors the control-bar icons and text: -1 means no given color, so it is taken from the
     * toolbar_theme attribute, and when that attribute is missing textColor keeps its previous
     * value.
     */
    private void applyToolbarTheme(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getToolbarColor(ThemeUtils.getThemedContext(this, themeResId));
                this.textColor = color;
            }
        } else {
            this.textColor = color;
        }
        // The accent starts equal to the text color and is replaced from the themed context only
        // when a toolbar theme exists, with the text color as the fallback.
        this.toolbarAccentColor = this.textColor;
        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            this.toolbarAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId), this.textColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.textColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(this.textColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Final step of setting a sound: it checks, in order, mounted storage, a playlist, a valid
     * index, a non-live item and, for a ringtone, a phone radio, and shows a long toast for the
     * first check that fails.
     */
    private void setAsSound(int index, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem;
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    // A live stream has no fixed file, so it cannot become a ringtone,
                    // notification or alarm sound.
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundLabel(ringtoneType)), 1).show();
                        return;
                    }
                    // Type 1 is the ringtone, which needs telephony; notification and alarm sounds
                    // are allowed on devices without a phone radio.
                    if (!hasTelephony() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
                        return;
                    }
                    // The actual work is left to SetRingtoneService, which gets the item, the
                    // playlist folder and the type; its result comes back as a broadcast to
                    // SetRingtoneReceiver.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.elnovan.tokyo.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.elnovan.tokyo.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.elnovan.tokyo.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, 1).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundLabel(ringtoneType)), 1).show();
    }

    private void setCurrentTimeText(String text) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(text);
        }
    }

    /**
     * Plays one track: the local current index moves first, and the service is only told when the
     * adapter has an item at that index and a service reference exists.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.elnovan.tokyo.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes the next syncPlaybackUi look it up again and
            // set the title from the service's now-playing text.
            this.trackTitleView = null;
            // Without a live connection the play intent is also used to bind; onServiceConnected
            // then performs the UI sync instead.
            if (!this.serviceBound) {
                this.bindRequested = true;
                bindService(intent, this.audioConnection, 1);
                return;
            }
            syncPlaybackUi();
        }
    }

    /**
     * The text is kept in statusText as well, so it can be saved in the bundle and compared with
     * the no_track string by the broadcast handlers.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * Accepts only the ringtone types 1, 2 and 4; any other value, such as 3, throws
     * IllegalArgumentException.
     */
    private String getSoundLabel(int ringtoneType) {
        int resId;
        if (ringtoneType != 4) {
            switch (ringtoneType) {
                case 1:
                    resId = R.string.ringtone;
                    break;
                case 2:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    /**
     * Returns radio_event, the lowercase activity type plus a suffix.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays and save it
     * afterwards; the outcome arrives as a PLAYLIST_EXPANDED broadcast, or an ERROR broadcast with
     * status ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.elnovan.tokyo.Radio177865.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio177865_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Radio177865/radio_playlist_630050_504518_177865";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = getPlaylistMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.playlistId = getClass().getName();
        // The built playlist is placed in the manager's static slot before the start intent is
        // sent, carrying shuffle from the stored preference, repeat OFF and this class's name as
        // its id.
        Radio177865_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.elnovan.tokyo.PlaylistManager.extra.FILES_RES_ID", R.array.Radio177865_track_files);
        intent.putExtra("com.elnovan.tokyo.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio177865_track_titles);
        intent.putExtra("com.elnovan.tokyo.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio177865_track_descriptions);
        intent.putExtra("com.elnovan.tokyo.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio177865_track_types);
        intent.putExtra("com.elnovan.tokyo.PlaylistManager.extra.FILENAME", "Radio177865_playlist.json");
        intent.putExtra("com.elnovan.tokyo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The refresh action stays expanded until the expanded or error broadcast hides it.
        showRefreshAction();
    }

    /**
     * Puts the current playlist into the list, creating the adapter on the first call with this
     * activity as click and context-menu listener, then restores the saved scroll position and
     * runs pending autoplay.
     */
    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist,
                    R.layout.audio_list_row_radio177865));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        restoreListIndex();
        // Autoplay needs both a playlist and a service; if the service is not connected yet, the
        // flags survive for onServiceConnected. The rule matches onServiceConnected: only a
        // stopped service, or one paused on another playlist, is started.
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean sameAsService = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !sameAsService) {
                    playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                if (!this.autoPlayOnStart) {
                    return;
                }
                boolean sameAsService = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !sameAsService) {
                    playTrack(0);
                }
            }
            this.autoPlayOnStart = false;
        }
    }

    /**
     * This shared file holds the shuffle and repeat modes. The list position uses
     * getPreferences(MODE_PRIVATE), which is private to this activity.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.elnovan.tokyo.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Picks the shuffle mode in order: stored preference, local playlist, service, then
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences sharedPreferences = getAudioPreferences();
        String storedMode = sharedPreferences != null ? sharedPreferences.getString("PLAYLIST_MODE", null) : null;
        if (storedMode != null) {
            // valueOf throws IllegalArgumentException for a stored name that is no longer a
            // ShuffleMode constant.
            shuffleMode = Playlist.ShuffleMode.valueOf(storedMode);
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the position saved by saveListState, or to the top (0) when nothing was saved.
     */
    private void restoreListIndex() {
        SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
        if (sharedPreferences != null) {
            int index = sharedPreferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the list's first fully visible row, plus the local playlist's playback state and
     * current index, in this activity's private preferences; it runs on every onPause and before a
     * refresh.
     */
    private void saveListState() {
        if (this.layoutManager != null) {
            int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example in an empty list, so the top is stored
            // instead.
            if (position == -1) {
                position = 0;
            }
            SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Forces the label visible after stopping, so a blink that ended on the hidden phase does not
     * leave the time hidden.
     */
    private void stopBlinking() {
        if (this.blinkHandler != null && this.timeCurrentView != null) {
            this.blinkHandler.stop();
            this.timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True only when the service's playlist has the same content as this activity's; it gates the
     * broadcast handler, the pause button and the prev/next routing.
     */
    boolean isPlaybackActive() {
        return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
    }

    /**
     * From API 23 writing system settings needs the special grant checked by
     * Settings.System.canWrite; older versions are treated as allowed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * A missing TelephonyManager counts as telephony; only a phone type of 0 (PHONE_TYPE_NONE)
     * means no phone radio.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise it only records the
     * request, which onCreateOptionsMenu replays once the item is found.
     */
    private void showRefreshAction() {
        boolean pending;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }
        this.startProgressPending = pending;
    }

    private void hideRefreshAction() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressPending = false;
    }

    private void startBlinking() {
        if (this.blinkHandler != null) {
            this.blinkHandler.start();
        }
    }

    /**
     * Brings title, time and buttons in line with the service, but only when the service holds
     * this playlist; nothing changes otherwise.
     */
    private void syncPlaybackUi() {
        if (this.audioService != null && isPlaybackActive()) {
            if (this.audioService.hasTrack()) {
                // The title is only taken from the service while no title view is cached, which is
                // why playTrack and onStop drop that reference.
                if (this.trackTitleView == null) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                int position = this.audioService.getPosition();
                setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                // One progress tick is scheduled after 1000 ms; progressRunnable keeps reposting
                // itself from then on while playback continues.
                if (this.audioService.isPlaying() && this.timeCurrentView != null) {
                    this.timeCurrentView.postDelayed(this.progressRunnable, 1000L);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * Places the current playlist in the manager's static slot and asks the manager to write it to
     * the playlist JSON file; the manager answers with a PLAYLIST_SAVED broadcast.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.elnovan.tokyo.Radio177865.PlaylistManager.action.SAVE", null, this,
                Radio177865_PlaylistManager.class);
        intent.putExtra("com.elnovan.tokyo.PlaylistManager.extra.FILENAME", "Radio177865_playlist.json");
        Radio177865_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * A negative index, such as RecyclerView.NO_POSITION (-1) for a row being removed, is ignored.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row; the group id names the action and the item id
     * carries the playlist index, which onContextItemSelected reads back as the target.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem audioItem = this.playlist.getItem(index);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // Group 6 is track info; it is offered only when the item exists, while the other
                // entries depend on the feature switches.
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // A ringtone needs telephony, so that entry is hidden on devices without a phone
            // radio.
            if (this.ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationMenuEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmMenuEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareMenuEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio177865_activity_title);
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
        return activityHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * 50 is the request code used by requestWriteSettings; the result code is ignored and the
     * grant is checked again, because the settings screen does not report it.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // With the grant in place the flow moves on to the storage permission step using
                // the saved codes.
                if (this.pendingRequestCode != -1 && this.pendingPermissionCode != -1) {
                    handleSavePermission(this.pendingRequestCode, this.pendingPermissionCode);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingPermissionCode = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control bar and the mode indicators; for prev and next the service is used when
     * it is playing this playlist, otherwise only the local index moves and the list is redrawn.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // The service gets this playlist before the play intent, which starts the current
                // index, or 0 when there is no playlist.
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.elnovan.tokyo.extra.TRACK_INDEX",
                            this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.elnovan.tokyo.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return;
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    return;
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    return;
                }
            } else {
                if (id == R.id.prev) {
                    if (isPlaybackActive()) {
                        startService(new Intent(this.audioService.getPreviousAction(), null, this,
                                this.audioService.getClass()));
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
                    Toast.makeText(this, R.string.error_no_playlist, 1).show();
                    return;
                }
                if (id == R.id.next) {
                    if (isPlaybackActive()) {
                        startService(new Intent(this.audioService.getNextAction(), null, this,
                                this.audioService.getClass()));
                        return;
                    }
                    if (this.playlist != null) {
                        this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, 1).show();
                    return;
                }
                // Shuffle toggles against the stored preference rather than the playlist field, so
                // the indicator follows what getPlaylistMode reports.
                if (id == R.id.indicator_shuffle) {
                    if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        return;
                    }
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    return;
                }
                if (id == R.id.indicator_repeat) {
                    // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF; with no playlist
                    // the cycle starts from OFF.
                    Playlist.RepeatMode repeatMode = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            return;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the playlist index from onCreateItemContextMenu. -1 marks an item that carries
        // no index.
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        // Group 6 (track info) is handled first: showDialog(3) opens the progress dialog, and its
        // onPrepareDialog starts the fetch for trackInfoItem.
        int groupId = item.getGroupId();
        if (groupId == 6) {
            if (this.playlist != null) {
                AudioItem audioItem = this.playlist.getItem(itemId);
                if (audioItem != null) {
                    this.trackInfoItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        // Groups 1 to 3 first make sure the app can write system settings, then go through the
        // storage permission step; the request code stays 1, 2 or 3 throughout and becomes
        // ringtone type 1, 2 or 4 only at the end.
        switch (groupId) {
            case 1:
                if (this.ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        handleSavePermission(1, itemId);
                    } else {
                        requestWriteSettings(1, itemId);
                    }
                }
                break;
            case 2:
                if (this.notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        handleSavePermission(2, itemId);
                    } else {
                        requestWriteSettings(2, itemId);
                    }
                }
                break;
            case 3:
                if (this.alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        handleSavePermission(3, itemId);
                    } else {
                        requestWriteSettings(3, itemId);
                    }
                }
                break;
            // Shares the item's listening-to text as plain text; when that text is empty, the app
            // name is used instead.
            case 4:
                if (this.shareMenuEnabled) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            String text = getListeningToText(audioItem);
                            String shareText = text.length() == 0
                                    ? getString(R.string.listening_to, AppUtils.getAppName(this, this.defaultColor)) : text;
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, 1).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Downloads the item and then plays it. The service receives a PendingIntent for the
            // play action, plus a second PendingIntent for the manager's load intent so the
            // playlist can be reloaded. Each PendingIntent gets its own IdGenerator.next() value,
            // so they stay separate instances.
            case 11:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.elnovan.tokyo.audio.action.PLAY", null, this,
                                AudioService.class);
                        playIntent.putExtra("com.elnovan.tokyo.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.elnovan.tokyo.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.elnovan.tokyo.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.elnovan.tokyo.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio177865_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.elnovan.tokyo.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio177865_PlaylistManager.createLoadIntent(this, "Radio177865_playlist.json");
                        playIntent.putExtra("com.elnovan.tokyo.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (service != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(audioItem.uri, false, true, service);
                            } else {
                                Intent downloadIntent = new Intent("com.elnovan.tokyo.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.elnovan.tokyo.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.elnovan.tokyo.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.elnovan.tokyo.extra.AUTOPLAY_INTENT", service);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, 1).show();
                        }
                    }
                }
                break;
            // Queues a download without autoplay, through the cache service when held and through
            // a DOWNLOAD start intent otherwise.
            case 12:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (this.audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.elnovan.tokyo.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.elnovan.tokyo.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.elnovan.tokyo.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            this.audioCacheService.downloadFile(audioItem.uri);
                        }
                    }
                }
                break;
            // Cancelling needs a cache service reference; without one nothing happens.
            case 13:
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        this.audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Both group ids simply play the chosen track.
            case 14:
            case 15:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only on the current track of a playlist the service is playing;
            // for any other row nothing is sent.
            case 16:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            // Resetting progress: for the current track the service is reset and the saved
            // progress set to 0; for another track only the saved progress is cleared, which needs
            // the cache service; the list redraws only when something changed.
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        this.audioService.reset();
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setItemProgress(this.playlist.getUri(itemId), 0);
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
            // Deletes the cached file for the item, through the cache service when held and
            // through a DELETE start intent otherwise.
            case 19:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (this.audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.elnovan.tokyo.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.elnovan.tokyo.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        } else {
                            this.audioCacheService.deleteCachedFile(audioItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Builds the screen, restores saved dialog and refresh state, decides on autoplay, and starts
     * getting the playlist; binding and broadcast receivers wait for onStart.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio177865_activity_title);
        // The controls are inflated into the stub from radio_controls; if inflation yields no view
        // the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // The inflated controls keep the id set in their layout.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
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
        // The layout must contain the recycler view; refreshList, playTrack and the broadcast
        // handlers use it without a null check.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.defaultColor == -1) {
            this.defaultColor = AppUtils.getStationId(this);
        }
        boolean restoringTrackInfo;
        // A saved bundle means recreation: the track-info texts, status title and refresh flags
        // come back from the keys that onSaveInstanceState wrote.
        if (bundle != null) {
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastHtml = bundle.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            // A saved pending item means the progress dialog was up, so this counts as restoring
            // track info as well.
            if (this.trackInfoItem != null) {
                restoringTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.startProgressPending = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null) {
            // AutoPlayTrack is honored only on a fresh start, so a rotation does not play the
            // track again.
            this.autoPlayTrack = bundle == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        // A launch from a notification does not autoplay, and neither does a recreation.
        this.autoPlayOnStart = bundle == null && !fromNotification;
        // Unless the manager is loading already, an expandable playlist is loaded through it. The
        // result arrives as a broadcast. Any other playlist is built synchronously from the
        // resource arrays.
        if (!Radio177865_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio177865_track_types,
                    R.array.Radio177865_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // The saved copy may be up to 86400000 ms (24 × 60 × 60 × 1000, one day) old;
                // while track info is showing or being restored, 0 is passed instead.
                loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // A playlist that needs no expanding is built directly from the four resource
                // arrays and shown at once.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.path = "Radio177865/radio_playlist_630050_504518_177865";
                Playlist.PlaylistExpander loadedExpander = playlistExpander.withTracks(this,
                        R.array.Radio177865_track_files, R.array.Radio177865_track_titles,
                        R.array.Radio177865_track_descriptions, R.array.Radio177865_track_types);
                loadedExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loadedExpander.shuffleMode = getPlaylistMode();
                loadedExpander.repeatMode = Playlist.RepeatMode.OFF;
                loadedExpander.playlistId = getClass().getName();
                this.playlist = loadedExpander.build();
                refreshList();
            }
        } else {
            // The manager is loading already. Here the flags are only recomputed on a fresh start,
            // and an expansion in progress is shown.
            if (bundle == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio177865_track_types, R.array.Radio177865_track_files);
            }
            if (Radio177865_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // 3 is AudioManager.STREAM_MUSIC, so the volume keys control media volume on this screen.
        setVolumeControlStream(3);
        AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // -1 means no explicit color, so the control bar takes its text color from the toolbar
        // theme.
        applyToolbarTheme(-1);
    }

    /**
     * Dialog 2 shows track info and dialog 3 shows fetch progress; the system calls this once per
     * id until removeDialog discards the instance.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // The view is kept so onPrepareDialog can fill it and onSaveInstanceState can read
                // its scroll offset.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView)
                        .setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Radio177865.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Radio177865.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            // An indeterminate spinner; cancelling it stops the running fetch and removes the
            // dialog so the next request builds a new one.
            case 3:
                {
                    ProgressDialog progressDialog = new ProgressDialog(this);
                    dialog = progressDialog;
                    progressDialog.setMessage(getString(R.string.getting_track_info));
                    progressDialog.setIndeterminate(true);
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialogInterface) {
                            if (Radio177865.this.trackInfoTask != null) {
                                Radio177865.this.trackInfoTask.cancel(true);
                                Radio177865.this.trackInfoTask = null;
                                Radio177865.this.trackInfoItem = null;
                                Radio177865.this.removeDialog(3);
                            }
                        }
                    });
                    break;
                }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Builds the options menu: share is pinned as an action (2 is SHOW_AS_ACTION_ALWAYS) or
     * removed, and refresh is kept only when the playlist needs refreshing.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(2);
                if (shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // A refresh requested before the menu existed is shown now that the item can be found.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressPending) {
                showRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running info fetch and drops the pending item and the service reference before
     * the activity goes away.
     */
    @Override
    public void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.trackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu; repeat options need a playlist and otherwise fall through to the
     * superclass, and any unhandled id goes there as well.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // This screen has no current-track jump, so the item only shows a toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, 1).show();
                handled = true;
                break;
            case R.id.refresh:
                {
                    // The scroll position is saved before expanding, so refreshList can return to
                    // it when the new list arrives.
                    saveListState();
                    expandPlaylist();
                    getEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;
                }
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            // Prefers the service's now-playing text plus its current URI, with the no_track text
            // treated as empty; without a track it falls back to the local current item, and
            // finally to the app name.
            case R.id.share:
                {
                    String text = "";
                    if (this.audioService != null && this.audioService.hasTrack()) {
                        String nowPlaying = this.audioService.getNowPlayingText();
                        if (nowPlaying != null && nowPlaying.length() > 0
                                && !nowPlaying.equals(getString(R.string.no_track))) {
                            text = getString(R.string.listening_to, nowPlaying);
                        }
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null && currentItem.hasUri()) {
                            if (text.length() > 0) {
                                text = text + " ";
                            }
                            text = text + currentItem.uri;
                        }
                    } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                        text = getListeningToText(this.playlist.getCurrentItem());
                    }
                    String shareText = text.length() == 0
                            ? getString(R.string.listening_to, AppUtils.getAppName(this, this.defaultColor)) : text;
                    Intent intent = new Intent("android.intent.action.SEND");
                    intent.setType("text/plain");
                    intent.putExtra("android.intent.extra.TEXT", shareText);
                    startActivity(intent);
                    handled = true;
                    break;
                }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = true;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position on every pause; retainingInstance is reset here after
     * onRetainCustomNonConfigurationInstance set it.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        this.retainingInstance = false;
    }

    /**
     * Dialog 2 is filled from the stored fields, hiding each section's heading, line and text when
     * its value is empty; dialog 3 starts the fetch for the pending item each time it is shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                // Artist, album and year are only non-empty for items whose tags were read; live
                // streams and untagged items leave them empty, hiding those sections.
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Scrolling is posted so it runs after the dialog lays out its text;
                            // it only happens when a description is shown.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Radio177865.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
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
                return;
            }
        } else if (id == 3) {
            // Live streams query the stream server for stats, unless the URI is the last one that
            // failed, in which case the dialog opens at once with the item's fields.
            final AudioItem audioItem = this.trackInfoItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    if (canFetchInfo(audioItem.uri)) {
                        this.trackInfoItem = audioItem;
                        RemoteTrackInfoTask streamInfoTask = new RemoteTrackInfoTask(new RemoteTrackInfoTask.ResultListener() {
                            @Override
                            public void onError(String html, int code) {
                                // onResult follows with StreamStats.empty(), which records the URI
                            }

                            @Override
                            public void onResult(StreamStats streamStats) {
                                // A null or empty result records the URI in lastHtml, so the next
                                // request for this stream does not fetch again.
                                if (streamStats == null || streamStats == StreamStats.empty()) {
                                    Radio177865.this.lastHtml = audioItem.uri;
                                }
                                Radio177865.this.showTrackInfo(audioItem, streamStats);
                            }
                        });
                        this.trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    showTrackInfo(audioItem, StreamStats.empty());
                    return;
                }
                // Items with fixed media have their tags read: bundled assets through a file
                // descriptor, anything else by URI, both reporting to the same listener.
                this.trackInfoItem = audioItem;
                TrackInfoCallback listener = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(TrackInfo trackInfo) {
                        // The tags hold no title, so the item's own is shown; unreadable tags show none.
                        TrackInfo tags = trackInfo != null ? trackInfo : new TrackInfo();
                        onTrackInfo(null, tags.album, tags.artist, tags.year);
                    }

                    public void onTrackInfo(final String title, final String album, final String artist,
                            final String year) {
                        Radio177865.this.trackInfoTask = null;
                        Radio177865.this.trackInfoItem = null;
                        Radio177865.this.handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                Radio177865.this.removeDialog(3);
                                Radio177865.this.trackInfoTitle = title != null && title.length() > 0
                                        ? title : audioItem.title;
                                Radio177865.this.trackInfoAlbum = album;
                                Radio177865.this.trackInfoArtist = artist;
                                Radio177865.this.trackInfoYear = year;
                                Radio177865.this.trackInfoShoutcast = "";
                                Radio177865.this.trackInfoDescription = audioItem.description;
                                Radio177865.this.trackInfoScrollY = 0;
                                Radio177865.this.showingTrackInfo = true;
                                Radio177865.this.showDialog(2);
                            }
                        });
                    }
                };
                if (audioItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    this.trackInfoTask = assetTask;
                    try {
                        String uri = audioItem.uri;
                        String folder = this.playlist.folder;
                        // The asset path joins the playlist folder and the item URI, for example
                        // folder f and URI a.mp3 give f/a.mp3; a null or empty folder leaves just
                        // a.mp3.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.trackInfoItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Radio177865.this.removeDialog(3);
                                    Radio177865.this.fillTrackInfo(audioItem, null);
                                    Radio177865.this.trackInfoScrollY = 0;
                                    Radio177865.this.showingTrackInfo = true;
                                    Radio177865.this.showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }
                StreamInfoTask remoteTask = new StreamInfoTask(listener);
                this.trackInfoTask = remoteTask;
                remoteTask.execute(new String[]{audioItem.uri});
                return;
            }
            // No pending item, such as after recreation with nothing left to fetch, so the
            // progress dialog is just removed.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Radio177865.this.removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * A grant result of 0 is PERMISSION_GRANTED; request codes 1, 2 and 3 become ringtone types 1,
     * 2 and 4 as in handleSavePermission, and the pending codes are cleared whether permission was
     * granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsSound(this.pendingPermissionCode, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsSound(this.pendingPermissionCode, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsSound(this.pendingPermissionCode, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingPermissionCode = -1;
    }

    /**
     * On return from the background, an expandable playlist is re-expanded if the manager's status
     * reads EXPANDED, or reloaded with a one-day maximum age if it reads SAVED; any other status
     * leaves it alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio177865_PlaylistManager.readStatus(this);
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
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back; the scroll offset is taken from the live dialog
     * view only while it is showing, and otherwise not written, so onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.trackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        bundle.putString("LastBad7Html", this.lastHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressPending);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Reconnects the screen each time it becomes visible: it binds to the audio service, registers
     * three local receivers, then syncs the UI with whatever the service is doing.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.preferenceMode = PodcastPreferences.getPlayerType(this);
        // Binding uses the START action and BIND_AUTO_CREATE (1), so the service is created if
        // needed; onServiceConnected does the rest.
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent intent = new Intent("com.elnovan.tokyo.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.elnovan.tokyo.extra.PLAYER_TYPE", 3);
            bindService(intent, this.audioConnection, 1);
        }
        // Each receiver is registered only while its field is null, and onStop unregisters it and
        // nulls the field, so every start pairs with exactly one registration.
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elnovan.tokyo.broadcast.STATE_CHANGED");
            filter.addAction("com.elnovan.tokyo.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.elnovan.tokyo.broadcast.POSITION_CHANGED");
            filter.addAction("com.elnovan.tokyo.broadcast.TRACK_CHANGED");
            filter.addAction("com.elnovan.tokyo.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elnovan.tokyo.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.elnovan.tokyo.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elnovan.tokyo.Radio177865.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.elnovan.tokyo.Radio177865.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.elnovan.tokyo.Radio177865.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.elnovan.tokyo.Radio177865.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.elnovan.tokyo.Radio177865.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }
        syncPlaybackUi();
    }

    /**
     * Undoes onStart: saves an expandable playlist, stops the cache task, unbinds, stops the blink
     * and unregisters every receiver, so no broadcast reaches a hidden screen.
     */
    @Override
    public void onStop() {
        super.onStop();
        // Skipped while the manager is already saving or expanding, so two writes of the playlist
        // file do not overlap.
        if (this.playlistExpandable && !Radio177865_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.serviceBound || this.bindRequested) {
            unbindService(this.audioConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        stopBlinking();
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // The cached views are dropped so onStart's sync looks them up again and resets the title
        // from the service.
        this.trackTitleView = null;
        this.seekBar = null;
        hideRefreshAction();
    }

    /**
     * A background of -1 means no swatch color, so the control bar keeps its background; the text
     * color goes to applyToolbarTheme, where -1 again means derive it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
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
     * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.elnovan.tokyo.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.elnovan.tokyo.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives the playlist manager's outcomes: a loaded or expanded playlist replaces the local
     * one while keeping its repeat and shuffle modes, and a failed load falls back to expanding.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.elnovan.tokyo.Radio177865.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether to hand the new list to the service is decided against the old playlist,
                // before it is replaced: yes when the service holds none or a matching one, no
                // when no service is connected.
                boolean attachToService = true;
                if (Radio177865.this.audioService == null
                        || Radio177865.this.audioService.getPlaylist() != null
                        && !Radio177865.this.audioService.getPlaylist().matches(Radio177865.this.playlist)) {
                    attachToService = false;
                }
                // Modes are read before the swap, so the user's repeat and shuffle choices survive
                // the reload.
                Playlist.RepeatMode repeatMode = Radio177865.this.playlist != null ? Radio177865.this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio177865.this.getPlaylistMode();
                Playlist loadedPlaylist = Radio177865_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Radio177865.this.playlist = loadedPlaylist;
                    Radio177865.this.playlist.repeatMode = repeatMode;
                    Radio177865.this.playlist.shuffleMode = shuffleMode;
                    // The order matters: the service index is carried over first, then the list is
                    // redrawn, the playlist saved, and the service and UI updated.
                    Radio177865.this.syncWithServicePlaylist(Radio177865.this.playlist);
                    Radio177865.this.refreshList();
                    Radio177865.this.savePlaylist();
                    if (attachToService) {
                        Radio177865.this.audioService.setPlaylist(Radio177865.this.playlist);
                        Radio177865.this.audioService.playerType = 3;
                    }
                    Radio177865.this.syncPlaybackUi();
                    if (Radio177865.this.audioService != null && Radio177865.this.isPlaybackActive()
                            && Radio177865.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        Radio177865.this.startBlinking();
                    }
                }
                return;
            }
            // No usable saved copy, so the playlist is built again from the resource arrays.
            if ("com.elnovan.tokyo.Radio177865.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Radio177865.this.expandPlaylist();
                return;
            }
            // Same as a load except the playlist is not saved again, since the expand request
            // already asked for a save, and the UI is not re-synced here.
            if ("com.elnovan.tokyo.Radio177865.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean attachToService = true;
                if (Radio177865.this.audioService == null
                        || Radio177865.this.audioService.getPlaylist() != null
                        && !Radio177865.this.audioService.getPlaylist().matches(Radio177865.this.playlist)) {
                    attachToService = false;
                }
                Playlist.RepeatMode repeatMode = Radio177865.this.playlist != null ? Radio177865.this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio177865.this.getPlaylistMode();
                Playlist expandedPlaylist = Radio177865_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    Radio177865.this.playlist = expandedPlaylist;
                    Radio177865.this.playlist.repeatMode = repeatMode;
                    Radio177865.this.playlist.shuffleMode = shuffleMode;
                    Radio177865.this.syncWithServicePlaylist(Radio177865.this.playlist);
                    Radio177865.this.refreshList();
                    if (attachToService) {
                        Radio177865.this.audioService.setPlaylist(Radio177865.this.playlist);
                        Radio177865.this.audioService.playerType = 3;
                    }
                }
                // Runs even when no playlist came back, so the refresh action never stays
                // expanded.
                Radio177865.this.hideRefreshAction();
                return;
            }
            // Only an ERROR broadcast with status ERROR_EXPANDING has an effect; PLAYLIST_SAVED
            // needs nothing.
            if (!"com.elnovan.tokyo.Radio177865.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.elnovan.tokyo.Radio177865.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.elnovan.tokyo.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            Radio177865.this.hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {}
    }

    /**
     * Updates the UI from the service's broadcasts; everything is ignored while the service plays
     * another playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Radio177865.this.isPlaybackActive()) {
                return;
            }
            if ("com.elnovan.tokyo.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.elnovan.tokyo.extra.STATE");
                intent.getIntExtra("com.elnovan.tokyo.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing shows the new track's title and a pause button and resets the time
                    // to 0:00 before the position is known.
                    case Preparing:
                        if (Radio177865.this.audioService != null) {
                            Radio177865.this.setTrackTitle(Radio177865.this.audioService.getNowPlayingText());
                        }
                        Radio177865.this.updatePlayPauseButtons(true);
                        Radio177865.this.stopBlinking();
                        if (Radio177865.this.seekBar != null) {
                            Radio177865.this.seekBar.setProgress(0);
                        }
                        Radio177865.this.setCurrentTimeText("0:00");
                        break;
                    // On stop the title is cleared unless it is already the no_track text, and
                    // progress returns to zero.
                    case Stopped:
                        Radio177865.this.resetProgress();
                        Radio177865.this.updatePlayPauseButtons(false);
                        Radio177865.this.stopBlinking();
                        if (Radio177865.this.statusText != null
                                && !Radio177865.this.statusText.equals(Radio177865.this.getString(R.string.no_track))) {
                            Radio177865.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        Radio177865.this.syncPlaybackUi();
                        Radio177865.this.updatePlayPauseButtons(true);
                        Radio177865.this.stopBlinking();
                        break;
                    case Paused:
                        Radio177865.this.updatePlayPauseButtons(false);
                        Radio177865.this.startBlinking();
                        break;
                    default:
                        break;
                }
                // After any state change the rows are redrawn so each can show its track's playing
                // or paused state.
                RecyclerView.Adapter adapter = Radio177865.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // A position change sets the seek bar and the label together when both exist.
            if ("com.elnovan.tokyo.broadcast.POSITION_CHANGED".equals(action)) {
                if (Radio177865.this.seekBar != null) {
                    int position = intent.getIntExtra("com.elnovan.tokyo.extra.SEEK_POSITION", 0);
                    Radio177865.this.seekBar.setProgress(position);
                    Radio177865.this.setCurrentTimeText(TimeFormatter.format(position));
                    return;
                }
                int position = intent.getIntExtra("com.elnovan.tokyo.extra.SEEK_POSITION", 0);
                Radio177865.this.setCurrentTimeText(TimeFormatter.format(position));
                return;
            }
            // An empty text becomes the no_track string; a non-empty text that arrives while
            // stopped is blanked, unless the title already reads no_track, so a stopped player
            // shows no stale title.
            if ("com.elnovan.tokyo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.elnovan.tokyo.extra.NOW_PLAYING_TEXT");
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (Radio177865.this.audioService != null
                            && Radio177865.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && Radio177865.this.statusText != null
                            && !Radio177865.this.statusText.equals(Radio177865.this.getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = Radio177865.this.getString(R.string.no_track);
                }
                Radio177865.this.setTrackTitle(nowPlaying);
                return;
            }
            // TRACK_CHANGED needs nothing here; an ERROR shows its message in the title when one
            // is given.
            if (!"com.elnovan.tokyo.broadcast.TRACK_CHANGED".equals(action)
                    && "com.elnovan.tokyo.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.elnovan.tokyo.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Radio177865.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache states of the playlist items in line with the files on disk and the player state
    final class CacheSyncTask extends AsyncTask {
        /**
         * The activity whose playlist and services are read; it must be set before execute.
         */
        Radio177865 owner;

        /**
         * Walks every playlist item off the main thread and returns whether any cache state
         * changed; the loop checks isCancelled each step, so a cancel in onStop ends it early.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist ownerPlaylist = owner.playlist;
            boolean changed = false;
            if (ownerPlaylist != null && owner.audioCacheService != null) {
                boolean storageReady = isExternalStorageMounted();
                boolean canDownload = NetworkState.isAvailable();
                if (owner.audioService != null) {
                    boolean sameAsService = owner.playlist.matches(owner.audioService.getPlaylist());
                    // AudioItem.empty() stands in when the service plays another playlist, so no
                    // item counts as current.
                    AudioItem current = sameAsService ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = owner.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(current);
                            if (owner.audioCacheService.isReady(uri)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
                                // A pinned item whose file is gone, or whose storage is unmounted,
                                // is unpinned; a downloaded item that is not yet pinned is pinned
                                // if its file exists, and otherwise reset to NONE.
                                if (cacheItem.pinned) {
                                    if (!(storageReady && owner.isCached(cacheItem.fileName))) {
                                        owner.audioCacheService.setItemPinned(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReady && owner.isCached(cacheItem.fileName)) {
                                        owner.audioCacheService.setItemPinned(uri, true);
                                    } else {
                                        owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items are downloaded only while the network is available.
                                if (canDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        owner.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!sameAsService || !isCurrent)) {
                                    // A PLAYING or STREAMING mark on any item other than the
                                    // service's current one is reset to STOPPED.
                                    owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's state is then set from the service: STREAMING or
                            // PLAYING while it plays, PAUSED while paused; a stopped player leaves
                            // it as is.
                            if (sameAsService && isCurrent) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    int count = owner.playlist.size();
                    changed = false;
                    // Without a service only the pin reconciliation runs; items already in order
                    // are skipped with continue, so only real changes set the flag.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (owner.audioCacheService.isReady(uri)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
                                if (cacheItem.pinned) {
                                    if (storageReady && owner.isCached(cacheItem.fileName)) {
                                        continue;
                                    }
                                    owner.audioCacheService.setItemPinned(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReady && owner.isCached(cacheItem.fileName)) {
                                        owner.audioCacheService.setItemPinned(uri, true);
                                    } else {
                                        owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService cacheService = owner.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {}

        /**
         * The list is redrawn only when the task finished uncancelled and reported a change.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
