/*
 * Runs one radio screen: it lists a playlist in a RecyclerView, drives an AudioService through
 * start and bind intents, and mirrors the service's playback state in the play, pause and stop
 * controls, title and time text. The playlist is either built directly from resource arrays or
 * loaded and expanded by Radio177861_PlaylistManager, whose broadcasts hand the result back
 * through a static loaded-playlist slot. After that, syncServicePlaylist and refreshList give the
 * new playlist to the service and to the adapter. Shuffle and repeat modes go to one shared
 * preferences file, and the list scroll position goes to the activity's own preferences. onStart
 * binds the service and registers three local receivers, and onStop undoes both, so each visible
 * period gets its own binding. Row context menus set ringtones after the write-settings and
 * storage permission steps, share tracks, and look up track info using progress dialog 3 followed
 * by info dialog 2.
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

import com.elnovan.tokyo.AudioService.PlaybackState;
import com.elnovan.tokyo.Playlist.AdvanceReason;
import com.elnovan.tokyo.Playlist.ExpandMode;
import com.elnovan.tokyo.Playlist.PlaylistExpander;
import com.elnovan.tokyo.Playlist.RepeatMode;
import com.elnovan.tokyo.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * <p><strong>Radio177861</strong></p>
 * <p>Radio activity.</p>
 */
public class Radio177861 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    //--------------------------------------------------------------------------
    // Constants and members
    //--------------------------------------------------------------------------

    // Debugging
    private static boolean loggingEnabled = true;

    // General
    private static final ActivityHelper helper = new ActivityHelper();
    /**
     * -1 means the station id has not been looked up yet. onCreate fills it from
     * AppUtils.getStationId, and the share paths pass it to AppUtils.getAppName for the fallback
     * text.
     */
    int nameIndex = -1;
    /**
     * The infoTitle to infoDescription fields hold the text that onPrepareDialog puts into the
     * track-info dialog (id 2). They are filled by showTrackInfo or the asset/stream info callback
     * and written into the saved state, so an open dialog can be redrawn after recreation.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * True while dialog 2 is meant to be on screen. OK and cancel both clear it. When onCreate
     * restores it as true, the playlist is reloaded with a max age of 0.
     */
    boolean showingTrackInfo;
    /**
     * The last text passed to setTrackTitle, kept even when no title view exists. The receiver
     * compares it with the no_track string, and it is saved and restored across recreation.
     */
    private String statusText;
    /**
     * Starting value for both tint fields. applyToolbarColor replaces themeColor when a colour is
     * passed in or found in the toolbar theme; otherwise this value stays.
     */
    private int themeColor = -536870913;
    private int toolbarThemeColor = -536870913;
    private int toolbarColor;
    /**
     * pendingPermissionType and pendingRequestCode form a pair. The type is the menu code 1, 2 or
     * 3 (ringtone, notification, alarm) and the request code is the playlist row. -1 in both means
     * nothing is pending, and every path that finishes or abandons the permission flow resets both
     * together.
     */
    private int pendingPermissionType = -1;
    private int pendingRequestCode = -1;
    /**
     * One Toast reused by showToast, so each new message replaces the text of the same instance.
     */
    private Toast toast = null;
    /**
     * Set only on a fresh launch that did not come from a notification. Whichever of refreshList
     * and onServiceConnected first has both a playlist and a service consumes it and clears it.
     */
    private boolean autoPlayPending;
    private int rotation = -1;
    /**
     * Row index from the "AutoPlayTrack" extra, read only when there is no saved state. -1 means
     * none. When it is set, it takes priority over autoPlayPending.
     */
    private int autoPlayTrack = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playbackSource = PlayerType.STREAM;

    // Alarms and timers
    private final Handler handler = new Handler();

    // Player service
    private AudioService audioService;
    /**
     * Set only by cacheConnection. While it is null, the download and delete actions fall back to
     * start intents for AudioCacheService.
     */
    private AudioCacheService cacheService;
    /**
     * Each receiver field is null while unregistered. onStart creates and registers them, and
     * onStop unregisters them and sets them back to null.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * serviceBound becomes true in onServiceConnected. bindRequested is set before bindService so
     * that onStart does not bind twice while a connection is still on its way. onStop unbinds when
     * either flag is set.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean cacheBound;
    /**
     * Cancelled and dropped in onStop. Its doInBackground loops check isCancelled after each item.
     */
    private CacheSyncTask cacheSyncTask;

    // Dialogs
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog. It is read from the live view in
     * onSaveInstanceState and applied again in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The item whose info lookup is running. It is parcelled into the saved state, and when it
     * comes back non-null, onCreate reloads the playlist with max age 0.
     */
    AudioItem pendingItem;
    /**
     * The running info lookup. The progress dialog's cancel handler cancels it, and so does
     * onDestroy.
     */
    TrackInfoTask infoTask;
    /**
     * Uri of the last live stream whose remote stats query failed, so isNewBadHtml can skip
     * querying it again. It is volatile so that a write from whichever thread runs the error
     * callback is visible to UI-thread reads.
     */
    volatile String lastBadHtml;

    // Playlist state
    private boolean playlistExpandable;
    /**
     * Set to true in onRetainCustomNonConfigurationInstance and reset to false in onPause.
     */
    private boolean configChanging;

    // Option menu
    private MenuItem refreshMenuItem;
    /**
     * Records a request to show the refresh progress made before the options menu existed.
     * onCreateOptionsMenu honours it and it survives recreation through the saved state.
     */
    private boolean startProgressWhenReady;

    // Related to the possibly variable action menu
    private boolean needRefreshAction;
    /**
     * shareAllowed gates the share row in the context menu; shareVisible decides whether the share
     * action stays in the options menu.
     */
    private boolean shareAllowed = true;
    private boolean shareVisible = true;

    // UI
    protected RecyclerView recyclerView;
    /**
     * Used by saveListState and restoreListPosition to read and set the scroll position.
     */
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    private CacheLoader cacheConnectionHandle;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Toggled on each blinkTimer tick to alternate the time view between visible and invisible.
     */
    private boolean timeBlinkVisible = false;

    // Ringtone options
    private boolean ringtoneAllowed = false;
    /**
     * Together with ringtoneAllowed above, these flags gate both adding the matching context-menu
     * rows and acting on them in onContextItemSelected. All three start false.
     */
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;

    //--------------------------------------------------------------------------
    // Inner classes
    //--------------------------------------------------------------------------

    /**
     * Handles receiving broadcasts from the audio cache service.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    /**
     * Handles receiving broadcasts from the audio player service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Reacts to playback broadcasts from the audio service, but only while the service is
         * playing this activity's playlist.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // "Playing this playlist" here means the service's playlist matches ours in any state,
            // so broadcasts about another playlist never touch this screen.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.elnovan.tokyo.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.elnovan.tokyo.extra.STATE");
                intent.getIntExtra("com.elnovan.tokyo.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws when the STATE extra is missing or is not a PlaybackState
                // constant name, so the sender must always include a valid name.
                PlaybackState state = PlaybackState.valueOf(stateName);
                switch (state) {
                    // Stopped resets the seek bar and time to zero, shows the play button and ends
                    // the pause blinking. The seek bar is looked up again here because onStop
                    // cleared it.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // clear the status text if the player does not have a track
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    // Preparing shows the pause button at once, so the controls already read as
                    // active while the stream buffers.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    }
                    case Playing: {
                        // updateNowPlaying also restarts the one-second progressUpdater loop when
                        // the service reports playing.
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    case Paused: {
                        // Paused shows the play button and starts the blink timer. Every other
                        // state calls stopBlinking, which makes the time visible again.
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    }
                    default:
                        break;
                }
                // The adapter is redrawn after every state change so per-row playback markers
                // follow the new state. recyclerView is assumed to have been set in onCreate.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.elnovan.tokyo.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The same SEEK_POSITION value drives both the seek bar progress and the
                    // formatted time, so both use one unit. A missing extra reads as 0.
                    int position = intent.getIntExtra(
                            "com.elnovan.tokyo.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(formatTimeForDisplay(position));
                } else {
                    int position = intent.getIntExtra(
                            "com.elnovan.tokyo.extra.SEEK_POSITION", 0);
                    setTimeText(formatTimeForDisplay(position));
                }
            } else if ("com.elnovan.tokyo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.elnovan.tokyo.extra.NOW_PLAYING_TEXT");
                // A missing or empty text is shown as the no_track string.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    // clear the status text if the player really does not have a track
                    if (audioService != null) {
                        // While the service is stopped and the title shows anything other than
                        // no_track, the incoming text is replaced with an empty title. For
                        // example, stopped with "Station A" showing and "Station B" arriving gives
                        // "".
                        if (audioService.getPlaybackState() == PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.elnovan.tokyo.broadcast.TRACK_CHANGED".equals(action)) {
                // not currently used
            } else if ("com.elnovan.tokyo.broadcast.ERROR".equals(action)) {
                // A null message leaves the current title unchanged.
                String message = intent.getStringExtra("com.elnovan.tokyo.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }

    }

    /**
     * Handles receiving broadcasts from the set ringtone service.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.elnovan.tokyo.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.elnovan.tokyo.SetRingtoneService.ERROR".equals(action)) {
            }
        }

    }

    /**
     * Handles receiving broadcasts from the playlist service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Receives the results of the LOAD, EXPAND and SAVE requests sent to the playlist manager,
         * and turns each loaded playlist into this screen's playlist.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.elnovan.tokyo.Radio177861.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, because it compares against the old
                // playlist. It is also true when the service holds no playlist yet, and false when
                // no service is bound.
                boolean isSamePlaylist =
                        audioService != null
                                && (audioService.getPlaylist() == null
                                || audioService.getPlaylist().matches(playlist));
                // Every reload keeps the repeat mode and takes its shuffle mode from
                // getPlaylistMode, whatever the loaded file held.
                RepeatMode repeatMode = playlist != null ? playlist.repeatMode : RepeatMode.OFF;
                ShuffleMode shuffleMode = getPlaylistMode();
                // The manager returns its result through a static slot that expandPlaylist and
                // savePlaylist also write. A null here means there is nothing to show, and the
                // rest of the branch is skipped.
                Playlist newPlaylist = Radio177861_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service's index and state are carried over first, so the adapter created
                    // or updated by refreshList shows the right current row.
                    syncServicePlaylist(playlist);
                    refreshList();
                    // Writes the reloaded playlist back to the JSON file through the manager.
                    savePlaylist();
                    // When the service was on this playlist or on none, it is pointed at the new
                    // object even if syncServicePlaylist returned without linking it.
                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlaying();
                    if (audioService != null) {
                        // A reload while paused restarts the blink, so the time keeps flashing
                        // after the list is rebuilt.
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getPlaybackState() == PlaybackState.Paused) {
                                if (blinkTimer != null) {
                                    blinkTimer.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.elnovan.tokyo.Radio177861.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so the resource-based playlist is expanded instead.
                // The expanded result comes back as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.elnovan.tokyo.Radio177861.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same takeover as PLAYLIST_LOADED but without a save here, because expandPlaylist
                // asks the manager to save after expanding. The refresh progress is hidden even
                // when no playlist came back.
                boolean isSamePlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist));
                RepeatMode repeatMode = playlist != null ? playlist.repeatMode : RepeatMode.OFF;
                ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio177861_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshMenu();
            } else if ("com.elnovan.tokyo.Radio177861.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do
            } else if ("com.elnovan.tokyo.Radio177861.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra(
                        "com.elnovan.tokyo.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws for a status name that is not a PlaylistStatus constant. Only
                    // ERROR_EXPANDING has an effect, which is to stop the refresh progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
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

    /**
     * Reconciles cache records with the playlist off the UI thread. It drops pins whose file is
     * gone, pins downloaded items whose file exists, starts queued downloads, clears stale playing
     * or streaming marks and records the current item's state. The radio field must be set before
     * execute, because doInBackground reads it without a check.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio177861 radio;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean updated = false;

            Playlist playlist = radio.playlist;
            if (playlist != null && radio.cacheService != null) {
                // Storage and network availability are read once per run and used for every item.
                boolean cacheDirectoryAvailable = isExternalStorageMounted();
                boolean downloadingAllowed = NetworkState.isAvailable();
                if (radio.audioService != null) {
                    // The service's current item counts only when the service holds this same
                    // playlist; otherwise an empty placeholder item is compared.
                    boolean isActive = radio.playlist.matches(radio.audioService.getPlaylist());
                    AudioItem currentItem = isActive ?
                            radio.audioService.getCurrentItem() : AudioItem.empty();
                    int size = radio.playlist.size();
                    // The loop stops early once the task is cancelled, which onStop does.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (radio.cacheService.isReady(url)) {
                                CacheItem cacheItem = radio.cacheService.getCacheItem(url);
                                if (cacheItem.pinned) {
                                    // An item can stay pinned only if external storage is mounted,
                                    // its cache file name is non-empty and that file exists on
                                    // disk. Otherwise the pin is dropped.
                                    boolean pinnable = cacheDirectoryAvailable
                                            && radio.cacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(radio.cacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (!pinnable) {
                                        radio.cacheService.setItemPinned(url, false);
                                        updated = true;
                                    }
                                } else {
                                    // A downloaded but unpinned item is pinned when its file is
                                    // present, or reset to NONE when it is not. Either way the run
                                    // counts as having updated something.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean pinnable = cacheDirectoryAvailable
                                                && radio.cacheService != null
                                                && cacheItem.fileName != null
                                                && cacheItem.fileName.length() > 0
                                                && new File(radio.cacheService.getFilePath(cacheItem.fileName)).exists();
                                        if (pinnable) {
                                            radio.cacheService.setItemPinned(url, true);
                                        } else {
                                            radio.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                        }
                                        updated = true;
                                    }
                                }
                                // The status is taken from the cacheItem fetched above, before any
                                // pin or status changes made in this iteration.
                                CacheItem.CacheState status = cacheItem.state;
                                // Queued downloads start only while the network is available, and
                                // only for downloadable items that are not live streams.
                                if (downloadingAllowed && status == CacheItem.CacheState.QUEUED) {
                                    // start queued downloads
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        radio.cacheService.downloadFile(item.uri);
                                    }
                                } else {
                                    // clear playing or streaming records if item is not current
                                    if (status == CacheItem.CacheState.PLAYING
                                            || status == CacheItem.CacheState.STREAMING) {
                                        // A PLAYING or STREAMING record is set to STOPPED unless
                                        // the item is the service's current item on this playlist.
                                        if (!isActive || !isCurrent) {
                                            radio.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                            updated = true;
                                        }
                                    }
                                }
                            }

                            // update playback status for currently playing item
                            if (isActive && isCurrent) {
                                CacheItem.CacheState status;
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) {
                                        status = CacheItem.CacheState.STREAMING;
                                    } else {
                                        status = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (radio.audioService.isPaused()) {
                                    status = CacheItem.CacheState.PAUSED;
                                } else {
                                    // don't change current state unless the item is playing or paused
                                    continue;
                                }
                                radio.cacheService.setItemStatus(url, status);
                                updated = true;
                            }
                        }
                    }
                } else {
                    // With no service bound, only the pin checks run. Queued downloads and
                    // playback marks are left alone.
                    int size = radio.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (radio.cacheService.isReady(url)) {
                                CacheItem cacheItem = radio.cacheService.getCacheItem(url);
                                if (cacheItem.pinned) {
                                    boolean pinnable = cacheDirectoryAvailable
                                            && radio.cacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(radio.cacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (!pinnable) {
                                        radio.cacheService.setItemPinned(url, false);
                                        updated = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean pinnable = cacheDirectoryAvailable
                                                && radio.cacheService != null
                                                && cacheItem.fileName != null
                                                && cacheItem.fileName.length() > 0
                                                && new File(radio.cacheService.getFilePath(cacheItem.fileName)).exists();
                                        if (pinnable) {
                                            radio.cacheService.setItemPinned(url, true);
                                        } else {
                                            radio.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                        }
                                        updated = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                if (radio.playlist != null) {
                    AudioCacheService cacheService = radio.cacheService;
                }
            }

            // Autoboxed to Boolean; onPostExecute unboxes it to decide whether to redraw.
            return updated;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object o) {
            // Runs on the UI thread. The adapter is refreshed only when the run changed a record
            // and was not cancelled.
            Boolean updated = (Boolean) o;
            if (!isCancelled()) {
                if (updated && radio.recyclerView != null) {
                    RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

    }

    //--------------------------------------------------------------------------
    // Private methods
    //--------------------------------------------------------------------------

    private String buildTrackDescription(AudioItem item) {
        // Builds "title (album, artist, year)" leaving out empty parts, then appends the uri after
        // a space, and wraps the whole thing in the listening_to string. For example, title
        // "Song", artist "Band", year "1999", no album and uri U give "Song (Band, 1999) U". With
        // no title only the uri is used, and a null item gives an empty description inside the
        // format.
        String trackDescription = "";
        if (item != null) {
            String name = item.title;
            if (name != null && name.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parentheses appear only when at least one of album, artist or year is present,
                // with ", " only between present parts. For example, album "A" and year "Y" give
                // "Song (A, Y)".
                if (hasAlbum || hasArtist || hasYear) {
                    String description = name + " (";
                    if (hasAlbum) {
                        description += album;
                        if (hasArtist) {
                            description += ", " + artist;
                        }
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else {
                        if (hasArtist) {
                            description += artist;
                            if (hasYear) {
                                description += ", " + year;
                            }
                        } else if (hasYear) {
                            description += year;
                        }
                    }
                    description += ")";
                    trackDescription = description;
                } else {
                    trackDescription = name;
                }
                if (item.hasUri()) {
                    if (trackDescription.length() > 0) {
                        trackDescription += " ";
                    }
                    trackDescription += item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    trackDescription = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, trackDescription);
    }

    private boolean canWriteSettings() {
        // Before API 23 no special grant exists, so the result is true; from API 23 on,
        // Settings.System.canWrite decides.
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    private void setRingtoneWithPermission(int ringtoneType,
                                           int position) {
        // save these so they can be used later when permission is granted
        pendingPermissionType = ringtoneType;
        pendingRequestCode = position;
        // Second step of setting a ringtone: it needs WRITE_EXTERNAL_STORAGE. The ringtone type 1,
        // 2 or 3 doubles as the permission request code, so onRequestPermissionsResult can tell
        // which kind was asked for. When permission is already granted, the tone is set right away
        // and the pending pair is cleared.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // A rationale comes first when the platform asks for one. OK requests the
                // permission, while Cancel, any other button, or dismissing the dialog abandons
                // the pending request.
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Radio177861.this,
                                                new String[]{Manifest.permission
                                                        .WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                        pendingPermissionType = -1;
                                        pendingRequestCode = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingRequestCode = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
                // The callback method gets the result of the request.
            }
        } else {
            // Maps the menu codes to RingtoneManager types: 1 to TYPE_RINGTONE, 2 to
            // TYPE_NOTIFICATION, 3 to TYPE_ALARM. Any other code sets nothing, but the pending
            // pair is still cleared.
            switch (ringtoneType) {
                case 1: {
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingRequestCode = -1;
        }
    }

    private void loadPlaylist(long maxAgeMilliseconds) {
        // load our JSON playlist
        Intent loadIntent = new Intent(
                "com.elnovan.tokyo.Radio177861.PlaylistManager.action.LOAD",
                null,
                this,
                Radio177861_PlaylistManager.class);
        // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, which
        // PlaylistManagerReceiver handles. A max age of 0 asks for a fresh load, and callers
        // otherwise pass 86400000 ms, which is 24 hours.
        loadIntent.putExtra("com.elnovan.tokyo.PlaylistManager.extra.FILENAME", "Radio177861_playlist.json");
        loadIntent.putExtra("com.elnovan.tokyo.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(loadIntent);
    }

    private void showTrackInfo(final AudioItem item, final StreamStats stats) {
        // Called by the info-lookup callbacks. The task and pending item are cleared first, then
        // the dialog work is posted to the handler so it runs on the main thread.
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog (id 3) is removed rather than dismissed, so the next
                    // lookup creates it again.
                    removeDialog(3);
                    // With stream stats, the title gains a blank line and the current song, and
                    // the stats section lists online status, listeners, peak, max and bitrate, one
                    // per line. A null stats object or the StreamStats.empty() reference leaves
                    // only the item title and an empty stats section.
                    if (stats != null && stats != StreamStats.empty()) {
                        String newLine = System.getProperty("line.separator");
                        infoTitle = stats.getSongTitle().length() > 0 ?
                                item.title + newLine + newLine + stats.getSongTitle() : item.title;
                        infoShoutcast =
                                getString(stats.online != 0 ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline)
                                        + newLine + getString(R.string.metadata_current_listeners,
                                        stats.currentListeners, stats.uniqueListeners)
                                        + newLine + getString(R.string.metadata_peak_listeners,
                                        stats.peakListeners)
                                        + newLine + getString(R.string.metadata_max_listeners,
                                        stats.maxListeners)
                                        + newLine + getString(R.string.metadata_bitrate,
                                        stats.bitrate);
                    } else {
                        infoTitle = item.title;
                        infoShoutcast = "";
                    }
                    infoArtist = "";
                    infoAlbum = "";
                    infoYear = "";
                    infoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog(2) leads to onPrepareDialog, which copies the info fields just
                    // set into the dialog views.
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    private void setPlaylistMode(ShuffleMode mode, String message) {
        // The mode is written to the activity's playlist and to the service's playlist, which may
        // be the same object. It is then stored under PLAYLIST_MODE, where getPlaylistMode reads
        // it first. commit writes synchronously.
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist appPlaylist = audioService != null
                ? audioService.getPlaylist()
                : null;
        if (appPlaylist != null) {
            appPlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setRepeatMode(RepeatMode mode, String message) {
        // Repeat mode goes to the service through setRepeatMode, to the local playlist field, and
        // to the REPEAT_MODE preference. A null or empty message shows no toast.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void showConfirmDialog(String question,
                                   DialogInterface.OnClickListener callback,
                                   DialogInterface.OnCancelListener onCancelListener) {
        // Both buttons share one callback, which tells them apart by the which argument. Back or
        // an outside touch reaches only the cancel listener.
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(question)
                .setPositiveButton(R.string.ok_button, callback)
                .setNegativeButton(R.string.cancel_button, callback)
                .setOnCancelListener(onCancelListener);
        builder.create().show();
    }

    private void updatePlayPauseButtons(boolean playingOrPreparing) {
        // the pause button is only shown while this playlist is playing
        boolean showPause = playingOrPreparing && isPlayingThisPlaylist();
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

    private boolean isNewBadHtml(String url) {
        // True for a non-null uri that differs from the last failed one, and false for null. Only
        // the most recent failure is remembered, so a failure on another stream makes the earlier
        // one queryable again.
        return (url != null && !url.equals(lastBadHtml));
    }

    private static String formatTimeForDisplay(int seconds) {
        // The value is treated as seconds, and the same value is fed to the seek bar.
        return TimeFormatter.format(seconds);
    }

    private void requestWriteSettings(int ringtoneType,
                                      int position) {
        // save these so they can be used later when permission is granted
        pendingPermissionType = ringtoneType;
        // First step for a device that lacks the write-settings grant. On OK the system
        // write-settings screen opens with request code 50, and onActivityResult resumes the flow
        // from there.
        pendingRequestCode = position;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the write-settings page for this app
                                // specifically.
                                intent.setData(Uri.parse("package:com.elnovan.tokyo"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingPermissionType = -1;
                                pendingRequestCode = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingRequestCode = -1;
                    }
                });
    }

    private void showToast(String message) {
        // Empty or null messages are ignored.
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

    private void applyToolbarColor(int foregroundColor) {
        // A foregroundColor of -1 means "take the colour from the toolbar theme". If that theme
        // attribute is missing, themeColor keeps its previous value. toolbarThemeColor then
        // becomes the theme's accent for that colour, or themeColor when there is no theme.
        if (foregroundColor == -1) {
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                foregroundColor = ThemeUtils.getToolbarColor(
                        ThemeUtils.getThemedContext(this, themeResId));
                themeColor = foregroundColor;
            }
        } else {
            themeColor = foregroundColor;
        }
        // by default no adjustment
        toolbarThemeColor = themeColor;
        // now see if there is an adjustment
        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            toolbarThemeColor = ThemeUtils.getAccentColor(
                    ThemeUtils.getThemedContext(this, themeResId), themeColor);
        }
        ImageView playImageView = (ImageView) findViewById(R.id.play);
        if (playImageView != null) {
            // SRC_IN keeps each icon's shape and replaces its colour with the theme colour. The
            // same colour also goes to the title and time text.
            playImageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(themeColor);
        }
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(themeColor);
        }
        ImageView stopImageView = (ImageView) findViewById(R.id.stop);
        if (stopImageView != null) {
            stopImageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setRingtone(int position, int ringtoneType) {
        // Runs these checks in order: mounted storage, a playlist, a valid row, not a live stream,
        // and a phone radio when the type is TYPE_RINGTONE. Each failed check shows its own toast.
        // On success the item, folder and type go to SetRingtoneService, which reports back
        // through SetRingtoneReceiver broadcasts.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position) ?
                        playlist.getItem(position) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(
                                R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!isPhoneAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.elnovan.tokyo.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.elnovan.tokyo.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.elnovan.tokyo.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(
                    R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void setTimeText(String text) {
        // The view is looked up lazily and cached. A null view means the layout has no time view,
        // and the text is then dropped.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void playTrack(int index) {
        // The selection is set locally first. The item is then taken from the adapter, so
        // recyclerView must already exist, and nothing plays without a bound service object.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null) {
            if (audioService != null) {
                // The service receives this playlist with auto-play off, then a play intent
                // carrying TRACK_INDEX is started, so playback keeps running even after the
                // activity unbinds.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                intent.putExtra("com.elnovan.tokyo.extra.TRACK_INDEX", index);
                startService(intent);
                // need null'd so updateNowPlaying doesn't update with old value
                trackTitleView = null;
                // When not bound, the service is bound with the same intent and onServiceConnected
                // refreshes the display. When bound, the display is refreshed at once, and because
                // the title view was just cleared, updateNowPlaying fetches the new title.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, playbackConnection,
                            Context.BIND_AUTO_CREATE);
                } else {
                    updateNowPlaying();
                }
            }
        }
    }

    private void setTrackTitle(String title) {
        // statusText is stored even when no title view exists, so the text survives recreation
        // through onSaveInstanceState.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private String getRingtoneTypeName(int ringtoneType) {
        // Accepts only the RingtoneManager TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM
        // constants and throws IllegalArgumentException for anything else. The 1 to 3 menu codes
        // must be mapped to these constants first, as setRingtoneWithPermission does.
        int id;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                id = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                id = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                id = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return getString(id);
    }

    private static String getAnalyticsEvent() {
        // Evaluates to "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    private void expandPlaylist() {
        // Requests a rebuild of the playlist from the resource arrays. A base playlist with this
        // activity's path, AUTOMATIC expansion, the current shuffle mode, repeat OFF and the class
        // name as id is placed in the manager's slot first. The intent then passes the array ids,
        // the JSON file name and a request to save after expanding, and the refresh progress shows
        // until PLAYLIST_EXPANDED or ERROR hides it.
        Intent loadIntent = new Intent(
                "com.elnovan.tokyo.Radio177861.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio177861_PlaylistManager.class);
        PlaylistExpander expander = new PlaylistExpander(this);
        expander.path =
                "Radio177861/" + "radio_playlist_630050_504518_177861";
        expander.expandMode = ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = RepeatMode.OFF;
        // The class name is also the id onCreate gives the directly built playlist, so both paths
        // produce playlists with the same id.
        expander.playlistId = getClass().getName();
        Radio177861_PlaylistManager.setLoadedPlaylist(expander.build());
        loadIntent.putExtra(
                "com.elnovan.tokyo.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio177861_track_files);
        loadIntent.putExtra(
                "com.elnovan.tokyo.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio177861_track_titles);
        loadIntent.putExtra(
                "com.elnovan.tokyo.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio177861_track_descriptions);
        loadIntent.putExtra(
                "com.elnovan.tokyo.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio177861_track_types);
        loadIntent.putExtra(
                "com.elnovan.tokyo.PlaylistManager.extra.FILENAME",
                "Radio177861_playlist.json");
        loadIntent.putExtra(
                "com.elnovan.tokyo.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(loadIntent);
        showRefreshMenu();
    }

    private void refreshList() {
        // Nothing happens before onCreate has set up the RecyclerView.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // The first call creates the adapter, with this activity as both row-click and
            // context-menu listener. Later calls only swap the playlist, which keeps the adapter
            // instance.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio177861));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // restore list position
        restoreListPosition();

        // Auto-play runs only once both a playlist and a service exist; otherwise the flags wait
        // for onServiceConnected. It never interrupts active playback: it plays only when the
        // service is stopped, or paused on another playlist. For example, a launch with
        // AutoPlayTrack 4 while paused on this same playlist plays nothing and just clears the
        // request.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // A fresh launch with no explicit track starts from row 0 under the same
                // conditions. Both auto-play requests are cleared once examined, whether or not
                // anything played.
                if (!autoPlayPending) {
                    return;
                }
                boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    private SharedPreferences getPrefs() {
        // A named private preferences file holding the shuffle and repeat modes, separate from the
        // activity-scoped getPreferences file that holds the list position.
        return getSharedPreferences("com.elnovan.tokyo.AudioActivity",
                Context.MODE_PRIVATE);
    }

    private ShuffleMode getPlaylistMode() {
        // Resolution order: the saved PLAYLIST_MODE preference, then the playlist field, then the
        // service, then SEQUENTIAL. valueOf throws if the saved string is not a ShuffleMode
        // constant.
        ShuffleMode playlistMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String savedMode = prefs.getString("PLAYLIST_MODE", null);
            if (savedMode != null) {
                playlistMode = ShuffleMode.valueOf(savedMode);
            }
        }
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;
            } else if (audioService != null) {
                playlistMode = audioService.getShuffleMode();
            } else {
                playlistMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    private void restoreListPosition() {
        // Reads listIndex from the activity's own preferences, with 0 as the default, and scrolls
        // there. It does nothing until the layout manager exists.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListState() {
        if (layoutManager != null) {
            // The first fully visible row is saved, and NO_POSITION (for example an empty list) is
            // stored as 0. The playlist's playback state name and current index are written
            // alongside it.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    // save the list position
                    edit.putInt("listIndex", index);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playbackState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // True whenever the service's playlist matches ours, whether it is playing, paused or
        // stopped.
        return audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist());
    }

    private boolean isPhoneAvailable() {
        // Defaults to true when no TelephonyManager is available, and is false only when the phone
        // type is PHONE_TYPE_NONE.
        boolean result = true;
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            result = telephonyManager.getPhoneType()
                    != TelephonyManager.PHONE_TYPE_NONE;
        }
        return result;
    }

    private static boolean isExternalStorageMounted() {
        // Only a read-write mount counts; MEDIA_MOUNTED_READ_ONLY and every other state return
        // false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void showRefreshMenu() {
        // If the refresh item exists, its action view is expanded now; otherwise
        // startProgressWhenReady tells onCreateOptionsMenu to do it once the menu is built.
        boolean startProgress = true;
        if (refreshMenuItem != null) {
            startProgress = false;
            android.support.v4.view.MenuItemCompat
                    .expandActionView(refreshMenuItem);
        }
        startProgressWhenReady = startProgress;
    }

    private void hideRefreshMenu() {
        // Collapses the progress if present and always drops any deferred request.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private void updateNowPlaying() {
        // Does nothing unless the service holds this playlist. The title is fetched only when no
        // title view is cached, which is why callers clear trackTitleView to force a new title. A
        // position of -1 is shown as "0:00".
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                // position
                int position = audioService.getPosition();
                setTimeText(position != -1 ?
                        TimeFormatter.format(position) : "0:00");
                // While playing, progressUpdater is scheduled one second later on the time view
                // and keeps rescheduling itself.
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void savePlaylist() {
        // The current playlist is put in the manager's static slot before the SAVE intent, so that
        // slot holds what gets written to the JSON file. The PLAYLIST_SAVED reply needs no
        // handling.
        Intent saveIntent = new Intent(
                "com.elnovan.tokyo.Radio177861.PlaylistManager.action.SAVE",
                null,
                this,
                Radio177861_PlaylistManager.class);
        saveIntent.putExtra(
                "com.elnovan.tokyo.PlaylistManager.extra.FILENAME",
                "Radio177861_playlist.json");
        Radio177861_PlaylistManager.setLoadedPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Carries the current index and playback state of the service's playlist over to
     * the given playlist and hands it to the service.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Without a service or a new playlist nothing happens. When the service has no playlist,
        // it is simply linked to the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist sourcePlaylist = audioService.getPlaylist();
            if (sourcePlaylist != null) {
                Playlist.validate();
                // The index carry-over is skipped when the service already holds the activity's
                // current playlist object. Otherwise the new playlist must match the service's
                // one, or the method returns without copying state or linking.
                if (!sourcePlaylist.isSame(playlist)) {
                    if (!sourcePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int index = sourcePlaylist.getCurrentIndex();
                    // prefer the item the service is actually using over the stored index
                    if (index == -1
                            || !AudioItem.areSame(sourcePlaylist.getItem(index), audioService.getCurrentItem())) {
                        // If the stored index is -1 or points at a different item, the service's
                        // current item is searched in the new list by identity and then by uri.
                        // For example, index -1 with current uri U at row 2 gives index 2, and an
                        // item found in neither way leaves the index at -1.
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // find this item in the new playlist
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // Only a valid index is applied, so a missing track leaves the new playlist's
                    // own current index in place.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // always set the playback state on the new playlist
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // link to the new playlist
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void stopBlinking() {
        // Both the timer and the view must exist. Visibility is forced back to VISIBLE because a
        // tick may have left the time hidden.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    //--------------------------------------------------------------------------
    // Protected methods
    //--------------------------------------------------------------------------

    @Override
    protected String getActivityTitleForAnalytics() {
        // Title reported for analytics, taken from the activity title string.
        return getString(R.string.Radio177861_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        // false: this screen does not ask the base class to handle a custom window colour.
        return false;
    }

    //--------------------------------------------------------------------------
    // ActivityHelper methods
    //--------------------------------------------------------------------------

    @Override
    public String[] getParentClassNamesArray() {
        // Names of the parent activities, read from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static helper with the "material" style name.
        return helper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int titleColor, int bodyColor) {
        // A titleColor of -1 means no title swatch, so the controls keep their background.
        // bodyColor is passed on even when it is -1, in which case applyToolbarColor falls back to
        // the theme.
        if (titleColor != -1) {

            // save the color
            toolbarColor = titleColor;

            // background color for our controls
            LinearLayout contentControlsView = (LinearLayout) findViewById(R.id.music_controls);
            if (contentControlsView != null) {
                contentControlsView.setBackgroundColor(toolbarColor);
            }

        }

        applyToolbarColor(bodyColor);
    }

    @Override
    protected void setContentView() {
        // All views looked up in this class come from audio_main and the controls inflated into
        // it.
        setContentView(R.layout.audio_main);
    }

    //--------------------------------------------------------------------------
    // Overrides and callbacks
    //--------------------------------------------------------------------------

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the return from the write-settings screen. resultCode is ignored
        // because the grant is checked directly. When granted with a pending request, the flow
        // moves on to the storage permission step; otherwise the pending pair is cleared.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingRequestCode != -1) {
                    setRingtoneWithPermission(pendingPermissionType, pendingRequestCode);
                }
            } else {
                pendingPermissionType = -1;
                pendingRequestCode = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (!(view == null)) {
            // Dispatches by view id. Play, pause and stop need a bound service object and do
            // nothing before one exists.
            final int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // Play hands this playlist to the service and starts playback at the
                    // playlist's current index, or 0 with no playlist, with player type 3.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent =
                            new Intent(
                                    audioService.getPlayAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                    intent.putExtra("com.elnovan.tokyo.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.elnovan.tokyo.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass()));
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
            } else if (viewId == R.id.prev) {
                // When the service is on this playlist, previous and next go to the service.
                // Otherwise only the local selection moves and the rows are redrawn.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        // MANUAL tells the playlist that the user asked for this step.
                        playlist.advance(AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // The toggle reads the effective mode through getPlaylistMode, so a saved
                // preference decides. SEQUENTIAL becomes SHUFFLE and any other mode becomes
                // SEQUENTIAL, each with a toast.
                if (getPlaylistMode() == ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. With no playlist
                // the current mode counts as OFF, so the first tap sets ONE_TRACK on the service
                // and in the preference.
                RepeatMode repeat = playlist != null ? playlist.repeatMode : RepeatMode.OFF;
                switch (repeat) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // The menu item group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm,
        // 4 share) and the item id carries the row position, which onContextItemSelected reads
        // back. Invalid rows get no menu items.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                // show track info
                menu.add(
                        6,
                        position,
                        Menu.NONE,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone row also requires telephony, matching the check setRingtone makes
            // later.
            if (ringtoneAllowed && isPhoneAvailable()) {
                // set ringtone
                menu.add(
                        1,
                        position,
                        Menu.NONE,
                        R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                // set notification sound
                menu.add(
                        2,
                        position,
                        Menu.NONE,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                // set alarm sound
                menu.add(
                        3,
                        position,
                        Menu.NONE,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                // share
                menu.add(
                        4,
                        position,
                        Menu.NONE,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the playlist row and the group id picks the action. An id of -1, or an
        // unknown group, is passed to the superclass.
        boolean consumed = false;
        int index = item.getItemId();
        if (index != -1) {
            consumed = true;
            switch (item.getGroupId()) {
                case 1: {
                    // set ringtone
                    if (ringtoneAllowed) {
                        // Ringtone-type actions first need the write-settings grant, then storage
                        // permission. For example, on API 23 or later without the grant, the flow
                        // is confirm dialog, settings screen, onActivityResult(50),
                        // setRingtoneWithPermission, and then the permission result.
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, index);
                        } else {
                            requestWriteSettings(1, index);
                        }
                    }
                    break;
                }
                case 2: {
                    // set notification sound
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, index);
                        } else {
                            requestWriteSettings(2, index);
                        }
                    }
                    break;
                }
                case 3: {
                    // set alarm sound
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, index);
                        } else {
                            requestWriteSettings(3, index);
                        }
                    }
                    break;
                }
                case 12: {
                    // download
                    if (playlist != null) {
                        // Download uses the bound cache service when there is one, and otherwise
                        // starts AudioCacheService with a DOWNLOAD intent and auto-play off. Live
                        // streams and non-downloadable items are skipped.
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable()
                                && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadFile(audioItem.uri);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "com.elnovan.tokyo.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra(
                                        "com.elnovan.tokyo.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra(
                                        "com.elnovan.tokyo.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                }
                case 11: {
                    // download and play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable()
                                && !audioItem.type.isLiveStream()) {
                            // Each PendingIntent gets its own request code from IdGenerator. This
                            // matters because PendingIntents with equal intents and the same
                            // request code are reused by the platform, so a fixed code could
                            // deliver the wrong play request.
                            int requestId = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent(
                                    "com.elnovan.tokyo.audio.action.PLAY",
                                    null,
                                    this,
                                    AudioService.class);
                            playIntent.putExtra("com.elnovan.tokyo.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.elnovan.tokyo.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.elnovan.tokyo.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            }
                            playIntent.putExtra("com.elnovan.tokyo.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio177861_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.elnovan.tokyo.extra.TITLE", title);
                            }
                            // A load intent for this playlist's JSON file is nested as a
                            // PendingIntent, so the play request carries a way to reload the
                            // playlist.
                            Intent loadIntent = Radio177861_PlaylistManager.createLoadIntent(this,
                                    "Radio177861_playlist.json");
                            playIntent.putExtra("com.elnovan.tokyo.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent autoPlayIntent = PendingIntent.getService(
                                    this, requestId, playIntent, 0);
                            // The play PendingIntent is handed to the cache service, directly or
                            // through the DOWNLOAD intent with AUTOPLAY true, so it fires once the
                            // download completes.
                            if (autoPlayIntent != null) {
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, true, autoPlayIntent);
                                } else {
                                    Intent downloadIntent = new Intent(
                                            "com.elnovan.tokyo.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    downloadIntent.putExtra(
                                            "com.elnovan.tokyo.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra(
                                            "com.elnovan.tokyo.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra(
                                            "com.elnovan.tokyo.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                    startService(downloadIntent);
                                }
                                getAnalyticsEvent();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                case 13: {
                    // cancel download
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }
                case 19: {
                    // delete
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // Delete removes the cached file through the bound service, or through
                            // a DELETE intent when none is bound.
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent deleteIntent = new Intent(
                                        "com.elnovan.tokyo.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                deleteIntent.putExtra(
                                        "com.elnovan.tokyo.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                }
                case 4: {
                    // share
                    if (shareAllowed) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                // The share text is the built description; an empty result falls
                                // back to listening_to with the app name. A missing item or
                                // playlist shows a toast and sends nothing.
                                String trackDescription = buildTrackDescription(audioItem);
                                String shareText = trackDescription.length() == 0 ? getString(
                                        R.string.listening_to, AppUtils.getAppName(this, nameIndex))
                                        : trackDescription;
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }
                case 6: {
                    // track info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // Only the item is stored here. Showing dialog 3 triggers
                            // onPrepareDialog, which starts the actual lookup.
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                }
                case 16: {
                    // pause
                    if (audioService != null && playlist != null) {
                        // Pause and stop apply only when this row is the service's current item on
                        // this same playlist; other rows are ignored.
                        boolean isCurrent = playlist.matches(audioService.getPlaylist())
                                && playlist.isCurrentIndex(index);
                        if (isCurrent) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(
                                    audioService.getPauseAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                case 17: {
                    // stop
                    if (audioService != null && playlist != null) {
                        boolean isCurrent = playlist.matches(audioService.getPlaylist())
                                && playlist.isCurrentIndex(index);
                        if (isCurrent) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(
                                    audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                case 18: {
                    // reset saved progress
                    if (audioService != null && playlist != null) {
                        // For the current row the service is reset and the cached progress is
                        // zeroed. For other rows only the cached progress is zeroed, which needs a
                        // bound cache service. Rows are redrawn only when something changed.
                        boolean updated = false;
                        boolean isCurrent = playlist.matches(audioService.getPlaylist())
                                && playlist.isCurrentIndex(index);
                        if (isCurrent) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.reset();
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUri(index), 0);
                            }
                            updated = true;
                        } else if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(index), 0);
                            updated = true;
                        }

                        if (updated) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case 14:
                // Both play group ids behave like tapping the row.
                case 15: {
                    // play
                    playTrack(index);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    break;
                }
                default: {
                    consumed = super.onContextItemSelected(item);
                    break;
                }
            }
        } else {
            consumed = super.onContextItemSelected(item);
        }

        return consumed;
    }

    @Override
    public void onItemClick(int index) {
        // Negative indexes, such as RecyclerView.NO_POSITION, are ignored.
        if (index < 0) {
            return;
        }

        playTrack(index);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The order matters: views and the recycler are set up before saved state is restored, and
        // state is restored before the playlist is loaded or built, because loading depends on
        // showingTrackInfo and pendingItem.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        // activity and parent names
        setToolbarTitle(R.string.Radio177861_activity_title);

        // Try to inflate a music controls section here.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            // The stub is replaced by the radio controls layout. NO_ID keeps the inflated root
            // from taking a new id, and the stub is hidden if nothing was inflated.
            musicControlsStub.setLayoutResource(R.layout.radio_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            View musicControlsView = musicControlsStub.inflate();
            if (musicControlsView == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // wire up UI buttons for music controls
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

        // wire up the recycler
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (nameIndex == -1) {
            nameIndex = AppUtils.getStationId(this);
        }

        // load saved state
        boolean savedTrackInfoPending = false;
        if (savedInstanceState != null) {
            // Every key read here is written in onSaveInstanceState with the same spelling,
            // including "LastBad7Html". A restored pendingItem marks a lookup that was
            // interrupted.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            savedTrackInfoPending = pendingItem != null;
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the saved title back on screen before any service broadcast arrives.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction =
                    savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable =
                    savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent createIntent = getIntent();
        boolean triggeredByNotification = false;
        if (createIntent != null) {
            // Only a fresh creation reads the auto-play extras, so recreation after rotation never
            // starts playback again.
            autoPlayTrack = savedInstanceState == null ? createIntent.getIntExtra("AutoPlayTrack", -1) : -1;
            triggeredByNotification =
                    createIntent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = savedInstanceState == null && !triggeredByNotification;

        // If the manager is idle, an expandable playlist is loaded from JSON: with max age 0 when
        // track info is showing or pending, otherwise with 86400000 ms, which is 24 hours. A
        // non-expandable playlist is built in place from the resource arrays and shown at once.
        if (!Radio177861_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio177861_track_types, R.array.Radio177861_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // always download again if track info is showing or pending
                long maxAge = showingTrackInfo || savedTrackInfoPending ?
                        0L : 86400000L;
                loadPlaylist(maxAge);
            } else {
                PlaylistExpander expander = new PlaylistExpander(this);
                expander.path =
                        "Radio177861/" + "radio_playlist_630050_504518_177861";
                expander = expander.withTracks(this,
                        R.array.Radio177861_track_files,
                        R.array.Radio177861_track_titles,
                        R.array.Radio177861_track_descriptions,
                        R.array.Radio177861_track_types);
                expander.expandMode = ExpandMode.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = RepeatMode.OFF;
                expander.playlistId = getClass().getName();
                this.playlist = expander.build();
                refreshList();
            }
        } else {
            // While the manager is already loading, expandability is recomputed only on a fresh
            // start. The running result arrives by broadcast once onStart registers the receiver,
            // and a running expansion shows the refresh progress.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio177861_track_types, R.array.Radio177861_track_files);
            }
            if (Radio177861_PlaylistManager.isExpanding(this)) {
                showRefreshMenu();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadInto(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        // get rotation
        Display display =
                ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // The display rotation at creation time is stored in the rotation field.
            rotation = display.getRotation();
        }

        // -1 asks applyToolbarColor to take the colour from the toolbar theme.
        applyToolbarColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 3 is an indeterminate progress dialog for the info lookup, and dialog 2 is the
        // info dialog. Dialog 2's view is inflated once, and its content is set in onPrepareDialog
        // on every show.
        Dialog dialog = null;
        switch (id) {
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the running task and removes the dialog so it is
                        // recreated next time. Nothing happens when no task exists.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            case 2: {
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both OK and cancel mark the info dialog as closed, so it is not
                                // prepared again after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share action is pinned to the action bar when visible and removed otherwise.
        if (shareVisible) {
            MenuItem shareMenuItem;
            if ((shareMenuItem = menu.findItem(R.id.share)) != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable playlists. A progress request deferred by
        // showRefreshMenu is applied here once the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshMenu();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Finishes through the base class's three-argument overload.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the ad into the same content container used in onCreate.
        AdManager.loadInto(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Cancels any running info lookup and drops the references. Unbinding has already happened
        // in onStop.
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
        boolean consumed = false;
        // Options menu actions; unhandled ids go to the superclass.
        switch (item.getItemId()) {
            case R.id.share: {
                String message = "";
                // Share prefers the service's now-playing text, skipping no_track, plus the
                // current item's uri. For example, "Song" and uri U give listening_to("Song")
                // followed by " U". Without a service track it uses the playlist's current item,
                // and with nothing at all it uses the app name.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasUri()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += audioItem.uri;
                    }
                } else if (playlist != null &&
                        playlist.getCurrentIndex() != -1) {
                    message = buildTrackDescription(playlist.getCurrentItem());
                }
                message = message.length() == 0 ? getString(
                        R.string.listening_to, AppUtils.getAppName(this, nameIndex)) : message;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                consumed = true;
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved before re-expanding, so refreshList can restore it
                // when the result arrives.
                saveListState();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                consumed = true;
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                consumed = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                // Menu shuffle choices set the mode without a toast.
                setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
                consumed = true;
                break;
            }
            case R.id.shuffle_mode_on: {
                setPlaylistMode(ShuffleMode.SHUFFLE, null);
                consumed = true;
                break;
            }
            case R.id.repeat_mode_off: {
                // Repeat choices need a playlist; otherwise the item falls through to the
                // superclass.
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    consumed = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
                // Stop is consumed even when no service is bound.
                consumed = true;
                break;
            }
            default:
                break;
        }
        return consumed || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // The list position is stored every time the activity leaves the foreground.
        saveListState();

        configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Fills dialog 2 from the info fields. The title falls back to track_has_no_title, and
        // each of the artist, album, year, stats and description sections is hidden entirely, with
        // heading and divider, when its text is empty.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                // title
                TextView info = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (info != null) {
                    info.setText(infoTitle != null && infoTitle.length() > 0 ?
                            infoTitle : getString(R.string.track_has_no_title));
                }
                // artist
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                info = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (infoArtist != null && infoArtist.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (info != null) {
                        info.setText(infoArtist);
                        info.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (info != null) info.setVisibility(View.GONE);
                }
                // album
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                info = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (infoAlbum != null && infoAlbum.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (info != null) {
                        info.setText(infoAlbum);
                        info.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (info != null) info.setVisibility(View.GONE);
                }
                // year
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                info = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (infoYear != null && infoYear.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (info != null) {
                        info.setText(infoYear);
                        info.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (info != null) info.setVisibility(View.GONE);
                }
                // shoutcast
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                info = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (infoShoutcast != null && infoShoutcast.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (info != null) {
                        info.setText(infoShoutcast);
                        info.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (info != null) info.setVisibility(View.GONE);
                }
                // description
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                info = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (infoDescription != null && infoDescription.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (info != null) {
                        info.setText(infoDescription);
                        info.setVisibility(View.VISIBLE);
                        // restore scroll position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Scrolling is posted so it runs after the dialog view has been laid
                            // out; before layout there is nothing to scroll.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (info != null) info.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // Dialog 3 starts the lookup for pendingItem. A live stream gets a remote stats query
            // unless its uri was the last one to fail. Other items are read from the packaged
            // asset or from their uri. A null item removes the dialog through a post, which runs
            // after onPrepareDialog returns.
            final AudioItem item = pendingItem;
            if (item != null) {
                boolean isStream = item.type.isLiveStream();
                if (isStream) {
                    if (isNewBadHtml(item.uri)) {
                        pendingItem = item;
                        RemoteTrackInfoTask.ResultListener callback = new RemoteTrackInfoTask.ResultListener() {

                            @Override
                            public void onError(String html, int code) {
                                // remember the URL so it isn't queried again
                                lastBadHtml = item.uri;
                                // On error the stream's uri is remembered and the dialog still
                                // opens, but without stats.
                                showTrackInfo(item, StreamStats.empty());
                            }

                            @Override
                            public void onResult(StreamStats stats) {
                                showTrackInfo(item, stats);
                            }
                        };
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
                        this.infoTask = task;
                        task.execute(item.uri);
                    } else {
                        showTrackInfo(item, StreamStats.empty());
                    }
                } else {
                    pendingItem = item;
                    TrackInfoCallback callback = new TrackInfoCallback() {

                        public void onError(Exception exception) {
                            // On error the lookup state is cleared, and dialog removal is posted
                            // to the main thread because callbacks may run elsewhere.
                            infoTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }

                        @Override
                        public void onTrackInfo(final TrackInfo trackInfo) {
                            // A null result is handled like an error. Album, artist and year come
                            // from the lookup, while title and description come from the playlist
                            // item.
                            if (trackInfo != null) {
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            infoTitle = item.title;
                                            infoAlbum = trackInfo.album;
                                            infoArtist = trackInfo.artist;
                                            infoYear = trackInfo.year;
                                            infoShoutcast = "";
                                            infoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                            infoTask = null;
                                            pendingItem = null;
                                        }
                                    });
                                }
                            } else {
                                onError(null);
                            }
                        }

                    };
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        this.infoTask = task;
                        try {
                            String filename = item.uri;
                            String playlistFolder = playlist.folder;
                            // A non-empty playlist folder is prefixed to the asset path. For
                            // example, folder "F" and uri "a.mp3" open "F/a.mp3".
                            if (playlistFolder != null && !("".equals(playlistFolder))) {
                                filename = playlistFolder + "/" + filename;
                            }
                            // openFd throws IOException for missing or compressed assets. The
                            // catch below clears the lookup and removes the progress dialog.
                            AssetFileDescriptor afd = getAssets().openFd(filename);
                            task.execute(afd);
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                    } else {
                        StreamInfoTask task = new StreamInfoTask(callback);
                        this.infoTask = task;
                        task.execute(item.uri);
                    }
                }
            } else {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the ringtone type sent by setRingtoneWithPermission. A grant sets
        // the tone for the stored row, and a denial does nothing. The pending pair is cleared
        // afterwards in every case.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestCode, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestCode, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestCode, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingPermissionType = -1;
        pendingRequestCode = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists refresh here. EXPANDED triggers a new expansion, SAVED
        // triggers a load with a 24-hour max age, and other statuses change nothing.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio177861_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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
        // Marks that the activity is being recreated for a configuration change.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle savedInstanceState) {
        // The pending item is saved only when present. The info dialog's scroll position is read
        // from the live view only while it is showing; otherwise the last known value is not
        // written.
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            // Save position of info scroll view
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", infoTitle);
        savedInstanceState.putString("TrackInfoAlbum", infoAlbum);
        savedInstanceState.putString("TrackInfoArtist", infoArtist);
        savedInstanceState.putString("TrackInfoYear", infoYear);
        savedInstanceState.putString("TrackInfoShoutcast", infoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", infoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player type preference is reread each time the activity becomes visible.
        this.playbackSource = PodcastPreferences.getPlayerType(this);

        // Binding happens at most once per start. The START intent carries player type 3, and
        // BIND_AUTO_CREATE creates the service if it is not running.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent(
                    "com.elnovan.tokyo.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            intent.putExtra("com.elnovan.tokyo.extra.PLAYER_TYPE", 3);
            bindService(intent, playbackConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // All three receivers use LocalBroadcastManager, so only broadcasts sent inside this
        // process reach them.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elnovan.tokyo.broadcast.STATE_CHANGED");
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
                    "com.elnovan.tokyo.Radio177861.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.elnovan.tokyo.Radio177861.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.elnovan.tokyo.Radio177861.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.elnovan.tokyo.Radio177861.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.elnovan.tokyo.Radio177861.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // update UI now that we're visible
        updateNowPlaying();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The playlist is saved only when it is expandable and while the manager does not report
        // itself busy.
        if (playlistExpandable && !Radio177861_PlaylistManager.isBusy(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds whether the connection finished or is still pending. The audioService reference
        // itself is kept until onDestroy.
        if (serviceBound || bindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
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

        // cleanup objects that should be re-initialized before next use
        trackTitleView = null;
        seekBar = null;

        hideRefreshMenu();
    }

    //--------------------------------------------------------------------------
    // Service connections and runnables
    //--------------------------------------------------------------------------

    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The service object is read through the binder's serviceReference, then the display
            // is refreshed and, when paused on this playlist, the time starts blinking.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            updateNowPlaying();

            // blink the time while paused
            if (audioService != null) {
                if (isPlayingThisPlaylist()) {
                    if (audioService.getPlaybackState() == PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }

            // A non-empty matching service playlist replaces ours, so the activity and service
            // share one object. Otherwise our playlist is given to the service. The auto-play
            // rules then match refreshList: for example, a service paused on another station lets
            // autoPlayTrack or row 0 start.
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    if (playlist.matches(serviceList)) {
                        playlist = serviceList;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                boolean mayAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
                if (autoPlayTrack >= 0) {
                    if (mayAutoPlay) {
                        playTrack(Radio177861.this.autoPlayTrack);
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
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; the audioService reference stays.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // On connect the cache service is pointed at the shared cache file, and this
            // activity's older cache file is merged into it.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;

            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Radio177861_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Clears both the flag and cacheConnectionHandle.
            cacheBound = false;
            cacheConnectionHandle = null;
        }

    };

    // used to blink the current time view
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            // Each tick flips the time view between VISIBLE and INVISIBLE. INVISIBLE keeps the
            // view's layout space, so the controls do not shift.
            if (Radio177861.this.currentTimeView != null) {
                Radio177861.this.currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }

    });

    // update progress bar or seconds display
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Refreshes the seek bar and time from the service once a second and reschedules
            // itself only while the service is playing, so the loop ends on pause or stop. A
            // position of -1 shows "0:00".
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(formatTimeForDisplay(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // The next tick is posted on the seek bar when there is one, otherwise on
                        // the time view.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(formatTimeForDisplay(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

}
