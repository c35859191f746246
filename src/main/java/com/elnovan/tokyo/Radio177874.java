/*
 * Shows a playlist of audio tracks in a RecyclerView with play, pause, stop, previous, next,
 * shuffle and repeat controls, and sends most playback commands to a bound AudioService by
 * starting it with action intents. The playlist is built directly from string-array resources, or,
 * when those resources need expanding, it comes from Radio177874_PlaylistManager, which loads,
 * expands and saves it in the background and reports back through local broadcasts handled by
 * PlaylistManagerReceiver. AudioServiceReceiver turns the player's state, position and text
 * broadcasts into updates of the controls and title, but only while the service holds a playlist
 * matching this one. onCreate builds the views and starts loading, onStart binds the player and
 * registers the receivers, and onStop saves, unbinds and unregisters. Shuffle and repeat modes go
 * to a named preference file, the scroll position to activity preferences, and the track-info
 * dialog's state to the saved instance Bundle.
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
 * This activity shows the audio playlist of the radio.
 */

public class Radio177874 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Starting value of playerType only; onStart replaces it with the value read from
     * PodcastPreferences.getPlayerType before anything else uses it.
     */
    private static final PlayerType DEFAULT_PLAY_TYPE = PlayerType.STREAM;
    /**
     * Path given to every PlaylistExpander this activity builds, both the placeholder in
     * expandPlaylist and the resource-built playlist in onCreate, so both kinds of playlist carry
     * the same key.
     */
    private static final String PLAYLIST_KEY = "Radio177874/radio_playlist_630050_504518_177874";
    /**
     * Same file name goes to the manager's LOAD, SAVE and EXPAND intents and to createLoadIntent,
     * so a playlist saved after expanding is the one a later load reads back.
     */
    private static final String PLAYLIST_FILENAME = "Radio177874_playlist.json";

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate;
     * STATE_GETTING_TRACK_INFO holds the parcelable infoItem whose info lookup was in progress.
     */
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_LAST_BAD_7_HTML = "LastBad7Html";
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String STATE_STATUS_TEXT = "StatusText";
    private static final String STATE_NEED_REFRESH = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Keys in the activity's own preferences (getPreferences): listIndex is written by
     * saveListPosition and read by restoreListPosition, while the current track and player state
     * are written alongside it.
     */
    private static final String PREF_ITEM_POSITION = "listIndex";
    private static final String PREF_CURRENT_TRACK = "currentTrack";
    private static final String PREF_PLAYER_STATE = "playerState";

    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * pending ringtone, notification or alarm action.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Context-menu group ids: onCreateItemContextMenu adds each entry with its action as the group
     * and the row position as the item id, and onContextItemSelected switches on the group. The
     * three sound actions also serve as permission request codes in requestStorageAndSet, so
     * onRequestPermissionsResult can tell which sound type to set.
     */
    private static final int CONTEXT_TYPE_RINGTONE = 1;
    private static final int CONTEXT_TYPE_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_TYPE_ALARM_SOUND = 3;
    private static final int CONTEXT_TYPE_SHARE = 4;
    private static final int CONTEXT_TYPE_TRACK_INFO = 6;
    private static final int CONTEXT_TYPE_DOWNLOAD = 11;
    private static final int CONTEXT_TYPE_DOWNLOAD_FOR_OFFLINE_ONLY = 12;
    private static final int CONTEXT_TYPE_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_TYPE_PLAY = 14;
    private static final int CONTEXT_TYPE_PLAY_ITEM = 15;
    private static final int CONTEXT_TYPE_PAUSE = 16;
    private static final int CONTEXT_TYPE_STOP = 17;
    private static final int CONTEXT_TYPE_RESET_POSITION = 18;
    private static final int CONTEXT_TYPE_DELETE = 19;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    /**
     * Handles the playlist manager's local broadcasts registered in onStart. LOADED and EXPANDED
     * adopt the manager's current playlist while keeping this screen's repeat and shuffle modes,
     * NOT_LOADED falls back to expanding from resources, and an ERROR carrying ERROR_EXPANDING
     * ends the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean playWhenReady;
            if ("com.elnovan.tokyo.Radio177874.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before playlist is replaced: true when the service has no playlist or
                // still holds one matching the old list. Example: the service plays another
                // screen's list, so this is false and the newly loaded list is not pushed to the
                // player below.
                playWhenReady = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                // A loaded playlist keeps the current repeat mode. The shuffle mode comes from
                // getShuffleMode.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Without a current playlist in the manager the broadcast is ignored: the old
                // list, the adapter and the saved file stay as they were.
                Playlist startPlaylist = Radio177874_PlaylistManager.getCurrentPlaylist();
                if (startPlaylist == null) {
                    return;
                }
                // Order matters here: syncPlaylist first copies the service's current index and
                // playback state into the new list, so updateAdapter draws the right row as
                // current and the file saved next holds that index.
                playlist = startPlaylist;
                playlist.repeatMode = repeatMode;
                playlist.shuffleMode = shuffleMode;
                syncPlaylist(playlist);
                updateAdapter();
                // savePlaylistToFile hands this list to the manager statically and then starts its
                // SAVE action, so the loaded list, with carried-over modes, is written back to
                // PLAYLIST_FILENAME.
                savePlaylistToFile();
                if (playWhenReady) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                }
                // A paused player gets the blinking time display, the same cue the Paused state
                // broadcast gives.
                updateNowPlaying();
                if (audioService != null && isPlaylistActive()
                        && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    stopBlink();
                }
            } else if ("com.elnovan.tokyo.Radio177874.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so the tracks are expanded from the resource
                // arrays instead; expandPlaylist also starts the refresh animation that EXPANDED
                // or an ERROR_EXPANDING status later stops.
                expandPlaylist();
            } else if ("com.elnovan.tokyo.Radio177874.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as for LOADED, except nothing is saved here, because the EXPAND
                // intent already asks the manager to save after expanding, and the refresh
                // animation stops even when no playlist came back.
                playWhenReady = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist startPlaylist = Radio177874_PlaylistManager.getCurrentPlaylist();
                if (startPlaylist != null) {
                    playlist = startPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    updateAdapter();
                    if (playWhenReady) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
            } else if (!"com.elnovan.tokyo.Radio177874.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.elnovan.tokyo.Radio177874.PlaylistManager.broadcast.ERROR".equals(action)) {
                // PlaylistStatus.valueOf expects the extra to be an exact constant name; a name
                // that is not one throws IllegalArgumentException.
                String statusName = intent.getStringExtra("com.elnovan.tokyo.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Turns the player's local broadcasts into UI updates. It returns at once unless the service's
     * playlist matches this one, so playback started from another screen leaves these controls,
     * the title and the seek bar untouched.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistActive()) {
                return;
            }
            if ("com.elnovan.tokyo.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.elnovan.tokyo.extra.STATE");
                intent.getIntExtra("com.elnovan.tokyo.extra.PLAYER_TYPE", 0);
                // The STATE extra must be a PlaybackState constant name, as Enum.valueOf accepts
                // nothing else.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Paused shows the play button and starts the blinking time, per the blink
                    // methods' own notes.
                    case Paused:
                        updatePlayPauseButtons(false);
                        stopBlink();
                        break;
                    // updateNowPlaying also restarts the once-a-second position polling that
                    // stopped while the player was not playing.
                    case Playing:
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        startBlink();
                        break;
                    // While preparing, the seek bar and time are zeroed and the pause button
                    // shown, so a new track never shows the previous one's position.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        startBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        startBlink();
                        // The title is cleared on stop unless it already shows the no-track text,
                        // keeping that message visible.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Redraws all rows after any state change so each row's play state indicator
                // follows the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.elnovan.tokyo.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.elnovan.tokyo.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String time = TimeFormatter.format(position);
                    setTimeText(time);
                } else {
                    int position = intent.getIntExtra("com.elnovan.tokyo.extra.SEEK_POSITION", 0);
                    String time = TimeFormatter.format(position);
                    setTimeText(time);
                }
            } else if ("com.elnovan.tokyo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.elnovan.tokyo.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track string; otherwise, while the player is stopped
                // and the title is not already that string, the text is blanked. Example: stopped
                // with title "Song A" and new text "Song B" gives an empty title.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if (!"com.elnovan.tokyo.broadcast.TRACK_CHANGED".equals(action)
                    && "com.elnovan.tokyo.broadcast.ERROR".equals(action)) {
                // An ERROR broadcast puts its message in the title line; without a message the
                // title stays as it was.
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
            if (!"com.elnovan.tokyo.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.elnovan.tokyo.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Background reconciliation of cache entries with the playlist: for each item known to the
     * cache it fixes pin flags against files on disk, starts queued downloads when the network is
     * up, and mirrors the player's state onto the current item. The radio field must be set before
     * execute, and onPostExecute redraws the list only when something changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio177874 radio;

        @Override
        protected Object doInBackground(Object [] args) {
            // Set whenever a cache entry is modified and returned as the task result, so
            // onPostExecute can skip a redraw when nothing changed.
            boolean changed = false;
            if (radio.playlist != null && radio.audioCacheService != null) {
                // Read once per run: queued items below start downloading only if the network was
                // available when the task began.
                boolean autoDownload = NetworkState.isAvailable();
                if (radio.audioService != null) {
                    // When the service plays some other list, currentItem is the empty item, so no
                    // row here counts as the current one and any PLAYING or STREAMING entry is
                    // marked STOPPED.
                    boolean currentPlaylist = radio.playlist.matches(radio.audioService.getPlaylist());
                    AudioItem currentItem = currentPlaylist ?
                            radio.audioService.getCurrentItem() : AudioItem.empty();
                    int size = radio.playlist.size();
                    for (int i = 0; i < size; i++) {
                        // Checked before each item so cancel(true) from onStop ends the loop
                        // between items rather than after the whole list.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = radio.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String url = item.uri;
                        boolean itemIsCurrent = item.isSameAs(currentItem);
                        // Only items the cache service reports as ready are reconciled; all others
                        // are passed over, apart from the current-item state update further down.
                        if (radio.audioCacheService.isReady(url)) {
                            CacheItem cacheItem = radio.audioCacheService.getCacheItem(url);
                            if (cacheItem.pinned) {
                                // pinned and file no longer exists, so unpin it
                                if (!isCachedFile(radio, cacheItem.fileName)) {
                                    radio.audioCacheService.setItemPinned(url, false);
                                    changed = true;
                                }
                            } else {
                                // not pinned and file exists, so pin it
                                CacheItem.CacheState state = cacheItem.state;
                                // An unpinned entry is acted on only when DOWNLOADED: it becomes
                                // pinned if its file is on disk, otherwise it is reset to NONE so
                                // it no longer counts as downloaded.
                                if (state == CacheItem.CacheState.DOWNLOADED) {
                                    if (isCachedFile(radio, cacheItem.fileName)) {
                                        radio.audioCacheService.setItemPinned(url, true);
                                    } else {
                                        radio.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // Queued items are downloaded only when downloadable and not live
                            // streams, since a live stream has no end to download.
                            if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    radio.audioCacheService.downloadFile(item.uri);
                                }
                            } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                // An entry still marked PLAYING or STREAMING for an item the
                                // player is not on is set to STOPPED so rows do not show two
                                // tracks playing.
                                if (!currentPlaylist || !itemIsCurrent) {
                                    radio.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        // The current item's status follows the player: STREAMING or PLAYING while
                        // playing, PAUSED while paused, and left unchanged in any other state.
                        if (currentPlaylist && itemIsCurrent) {
                            if (radio.audioService.isPlaying()) {
                                if (radio.audioService.isStreaming()) {
                                    radio.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                } else {
                                    radio.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (radio.audioService.isPaused()) {
                                radio.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a bound player only the pin and file checks run; no downloads start
                    // and no playback state is copied.
                    int size = radio.playlist.size();
                    for (int i = 0; i < size; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = radio.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String url = item.uri;
                        if (radio.audioCacheService.isReady(url)) {
                            CacheItem cacheItem = radio.audioCacheService.getCacheItem(url);
                            if (cacheItem.pinned) {
                                // pinned and file no longer exists, so unpin it
                                if (!isCachedFile(radio, cacheItem.fileName)) {
                                    radio.audioCacheService.setItemPinned(url, false);
                                    changed = true;
                                }
                            } else {
                                // not pinned and file exists, so pin it
                                CacheItem.CacheState state = cacheItem.state;
                                if (state == CacheItem.CacheState.DOWNLOADED) {
                                    if (isCachedFile(radio, cacheItem.fileName)) {
                                        radio.audioCacheService.setItemPinned(url, true);
                                    } else {
                                        radio.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (radio.playlist != null) {
                AudioCacheService service = radio.audioCacheService;
            }
            return changed;
        }

        @Override
        protected void onPostExecute(Object result) {
            // The Boolean from doInBackground; the list is redrawn only for true and only if the
            // task was not cancelled meanwhile.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed) {
                if (radio.recyclerView != null) {
                    RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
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

    /**
     * -1 until onCreate resolves it with AppUtils.getStationId; the share actions use it to name
     * the app when there is no track text.
     */
    int stationId = -1;
    /**
     * Set in playbackConnection.onServiceConnected and cleared in onDestroy; null until the bind
     * completes, so nearly every use checks it first.
     */
    private AudioService audioService;
    /**
     * Set when the cache service connects; while it is null, download, offline download and delete
     * actions fall back to starting AudioCacheService with intents.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private CacheLoader cacheLoader;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private CacheSyncTask cacheSyncTask;
    private Playlist playlist;

    /**
     * Context action and row position waiting on a permission or the write-settings screen; -1
     * means nothing is pending, and each outcome (granted, denied, cancelled) puts both back to
     * -1.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;

    private PlayerType playerType = DEFAULT_PLAY_TYPE;

    private Toast toast = null;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private int iconColor = 0xDFFFFFFF;
    private int accentColor = 0xDFFFFFFF;

    /**
     * Row to play once the playlist and service are both ready, taken from the launching intent's
     * AutoPlayTrack extra on a fresh create only; -1 means none. It is cleared after one attempt
     * in updateAdapter or onServiceConnected.
     */
    private int autoPlayTrack = -1;
    /**
     * True only on a fresh create not opened from a notification; then the first track plays once
     * both the playlist and the service are ready, provided the player is stopped or paused on
     * another list.
     */
    private boolean autoPlayOnStart;

    /**
     * serviceBinding is raised before bindService so onStart does not bind twice while a bind is
     * pending; onStop unbinds if either flag is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // options menu items
    private MenuItem refreshItem;

    /**
     * Remembers a refresh animation asked for before the options menu existed; onCreateOptionsMenu
     * starts it once refreshItem is found. It is also kept across recreation in the Bundle.
     */
    private boolean startProgressWhenReady;

    /**
     * playlistExpandable says the resource tracks must go through the playlist manager;
     * needRefreshAction then keeps the refresh item in the options menu. Both are restored from
     * the Bundle on recreation.
     */
    private boolean playlistExpandable;
    private boolean needRefreshAction;

    /**
     * Switches for the row context menu entries; shareMenuEnabled separately controls the share
     * action in the toolbar menu.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Visibility the next blink tick applies to the time text; the timer runnable flips it after
     * each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Bound to the thread that creates the activity, so task callbacks post dialog changes through
     * it onto the main thread.
     */
    private final Handler handler = new Handler();

    private static boolean enabled = true;
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    private int displayRotation = -1;

    /**
     * Validates in a fixed order, with a long toast and return on each failure: external storage
     * mounted, a playlist present, a valid row with an item, not a live stream, and for ringtones
     * a telephony-capable device. Only then does SetRingtoneService get the item, the playlist
     * folder and the RingtoneManager type.
     */
    private void setAsSound(int position, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem audioItem = null;
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist.isValidIndex(position)) {
            audioItem = playlist.getItem(position);
        }
        if (audioItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (audioItem.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                    getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (!hasTelephony()) {
            if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG).show();
                return;
            }
        }
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.elnovan.tokyo.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("com.elnovan.tokyo.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.elnovan.tokyo.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    /**
     * Label used in the failure toasts; only the ringtone, notification and alarm types are
     * accepted, any other throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * The same listener is attached to both buttons and tells them apart by the which argument,
     * while the cancel listener handles back presses and outside taps.
     */
    private void confirmActionWithCallback(String message, DialogInterface.OnClickListener listener,
                                           DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.ok_button, listener).setNegativeButton(R.string.cancel_button, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Stores the pending action before asking, since the answer returns later through
     * onActivityResult. Confirming opens the system write-settings screen for this package;
     * declining or cancelling clears the pending pair so a later result cannot fire a stale
     * action.
     */
    private void requestWriteSettingsAndSet(final int action, final int index) {
        pendingType = action;
        pendingIndex = index;
        confirmActionWithCallback(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.elnovan.tokyo"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
    }

    /**
     * With storage permission granted the sound is set at once and the pending pair cleared.
     * Otherwise the system request uses the action as its request code, after an explanatory
     * dialog when the platform says a rationale should be shown, and onRequestPermissionsResult
     * finishes the job with pendingIndex.
     */
    private void requestStorageAndSet(final int action, final int index) {
        pendingType = action;
        pendingIndex = index;
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                confirmActionWithCallback(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio177874.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingType = -1;
                                        pendingIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        action);
            }
        } else {
            // Maps each context action to its RingtoneManager type; any other action does nothing
            // but still clears the pending pair.
            switch (action) {
                case CONTEXT_TYPE_RINGTONE:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case CONTEXT_TYPE_NOTIFICATION_SOUND:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case CONTEXT_TYPE_ALARM_SOUND:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Starts the manager's LOAD action for PLAYLIST_FILENAME with the given age limit in
     * milliseconds; onCreate passes 0 when a track-info dialog is being restored and DAY_IN_MILLIS
     * (86,400,000) otherwise. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.elnovan.tokyo.Radio177874.PlaylistManager.action.LOAD",
                null, this, Radio177874_PlaylistManager.class);
        intent.putExtra("com.elnovan.tokyo.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.elnovan.tokyo.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Builds "title (artist, album, year) uri", dropping empty parts and the parentheses when all
     * three are empty. Example: title "Song", no artist, album "Best", year "1999", uri "u" gives
     * "Song (Best, 1999) u". Without a title only the uri is used, and a null item gives an empty
     * string. The result is always formatted into the listening_to string.
     */
    private String getNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean validArtist = artist != null && artist.length() > 0;
                boolean validAlbum = album != null && album.length() > 0;
                boolean validYear = year != null && year.length() > 0;
                if (validArtist || validAlbum || validYear) {
                    nowPlaying = title + " (";
                    if (validArtist) {
                        nowPlaying = nowPlaying + artist;
                        if (validAlbum) {
                            nowPlaying = nowPlaying + ", " + album;
                        }
                        if (validYear) {
                            nowPlaying = nowPlaying + ", " + year;
                        }
                    } else {
                        if (validAlbum) {
                            nowPlaying = nowPlaying + album;
                            if (validYear) {
                                nowPlaying = nowPlaying + ", " + year;
                            }
                        } else {
                            if (validYear) {
                                nowPlaying = nowPlaying + year;
                            }
                        }
                    }
                    nowPlaying = nowPlaying + ")";
                } else {
                    nowPlaying = title;
                }
                if (item.hasUri()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying = nowPlaying + " ";
                    }
                    nowPlaying = nowPlaying + item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * The share item becomes a permanent action icon when shareMenuEnabled, otherwise it is
     * removed. The refresh item is kept, and its reference saved for the refresh animation, only
     * when needRefreshAction; an animation requested before the menu existed starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuEnabled) {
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
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Unhandled items, including repeat-mode items chosen while there is no playlist, fall through
     * to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding so the restoreListPosition inside
                // updateAdapter, run when EXPANDED arrives, returns to the same rows.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            // Text is chosen in order: the player's now-playing text plus the current item's uri,
            // then the playlist's current item, then the app name. Example: a player with no track
            // and a playlist whose current index is -1 shares the listening_to text with the app
            // name.
            case R.id.share: {
                String nowPlaying = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackText = audioService.getNowPlayingText();
                    if (trackText != null && trackText.length() > 0 && !trackText.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, trackText);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUri()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying = nowPlaying + " ";
                        }
                        nowPlaying = nowPlaying + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = getNowPlayingText(playlist.getCurrentItem());
                }
                String text = nowPlaying.length() == 0
                        ? getString(R.string.listening_to, AppUtils.getAppName(this, stationId)) : nowPlaying;
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                // Shuffle needs no playlist, as the mode is also written to preferences and read
                // back by getShuffleMode.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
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
     * Handles clicks on the player controls.
     * @param v the view
     */
    @Override
    public void onClick(View v) {
        // Play hands this playlist to the service and starts it at the playlist's current index,
        // or 0 without a playlist. Pause and stop go to the service as intents. Previous and next
        // go to the service only while it plays this list; otherwise they just move the playlist's
        // own current index and redraw, without starting playback.
        if (v == null)
            return;
        switch (v.getId()) {
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent audioIntent = new Intent(
                            audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    int savedTrack = playlist != null ? playlist.getCurrentIndex() : 0;
                    audioIntent.putExtra("com.elnovan.tokyo.extra.TRACK_INDEX", savedTrack);
                    audioIntent.putExtra("com.elnovan.tokyo.extra.PLAYER_TYPE", 3);
                    startService(audioIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    startService(new Intent(
                            audioService.getPauseAction(), null,
                            this, audioService.getClass()));
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(
                            audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
                break;
            case R.id.prev:
                if (isPlaylistActive()) {
                    startService(new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass()));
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
                break;
            case R.id.next:
                if (isPlaylistActive()) {
                    startService(new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass()));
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
                break;
            case R.id.indicator_shuffle:
                // Toggles between the two shuffle modes and shows a toast naming the new one.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF; with no playlist the mode counts as
                // OFF, so the first tap selects ONE_TRACK.
                switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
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
                break;
        }
    }

    /**
     * Event Handler for when the user clicks on a list item.
     * @param position the position of the item in the list
     */
    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1) for a row that is no longer
        // bound, are ignored.
        if (position < 0) return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Adds the entries of the context menu of a playlist item.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Entries are added only for a valid row. Track info needs a non-null item, the ringtone
        // entry also needs telephony, and every entry carries the row position as its item id for
        // onContextItemSelected.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_TYPE_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(CONTEXT_TYPE_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(CONTEXT_TYPE_NOTIFICATION_SOUND, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(CONTEXT_TYPE_ALARM_SOUND, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(CONTEXT_TYPE_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Handles a selected entry of a playlist item's context menu.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id holds the row position set in onCreateItemContextMenu; -1 is passed on to
        // the base class.
        int itemIndex = item.getItemId();
        if (itemIndex == -1) {
            // don't allow the header to respond
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        Intent intent;
        switch (groupId) {
            // infoItem must be set before showDialog, because onPrepareDialog reads it to start
            // the lookup and removes the progress dialog when it is null.
            case CONTEXT_TYPE_TRACK_INFO: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        infoItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            }
            case CONTEXT_TYPE_RINGTONE:
                if (ringtoneEnabled) {
                    // Sound actions need two grants in turn: write-settings first (only checked
                    // from Android M on), then storage, which requestStorageAndSet asks for or
                    // skips when already granted.
                    if (canWriteSettings()) {
                        requestStorageAndSet(CONTEXT_TYPE_RINGTONE, itemIndex);
                    } else {
                        requestWriteSettingsAndSet(CONTEXT_TYPE_RINGTONE, itemIndex);
                    }
                }
                break;
            case CONTEXT_TYPE_NOTIFICATION_SOUND:
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        requestStorageAndSet(CONTEXT_TYPE_NOTIFICATION_SOUND, itemIndex);
                    } else {
                        requestWriteSettingsAndSet(CONTEXT_TYPE_NOTIFICATION_SOUND, itemIndex);
                    }
                }
                break;
            case CONTEXT_TYPE_ALARM_SOUND:
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        requestStorageAndSet(CONTEXT_TYPE_ALARM_SOUND, itemIndex);
                    } else {
                        requestWriteSettingsAndSet(CONTEXT_TYPE_ALARM_SOUND, itemIndex);
                    }
                }
                break;
            // Shares the row's built text; an unreadable item or a missing playlist shows a toast
            // and sends nothing.
            case CONTEXT_TYPE_SHARE: {
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            String nowPlaying = getNowPlayingText(audioItem);
                            String text = nowPlaying.length() == 0
                                    ? getString(R.string.listening_to,
                                    AppUtils.getAppName(this, stationId)) : nowPlaying;
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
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
            }
            // Downloads the row and, once done, plays it: the PendingIntent carries the row index,
            // the playlist id, the manager key prefix, the title and a second PendingIntent that
            // reloads the playlist file. Each PendingIntent gets its own IdGenerator request code,
            // because intents differing only in extras would otherwise match and replace each
            // other.
            case CONTEXT_TYPE_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int requestCode = IdGenerator.next();
                        Playlist audioPlaylist = playlist;
                        String track = audioItem.title;
                        Intent receiverIntent = new Intent("com.elnovan.tokyo.audio.action.PLAY",
                                null, this, AudioService.class);
                        receiverIntent.putExtra("com.elnovan.tokyo.extra.TRACK_INDEX", itemIndex);
                        receiverIntent.putExtra("com.elnovan.tokyo.extra.PLAYER_TYPE", 3);
                        if (audioPlaylist != null) {
                            receiverIntent.putExtra("com.elnovan.tokyo.extra.PLAYLIST_ID", audioPlaylist.id);
                        }
                        receiverIntent.putExtra("com.elnovan.tokyo.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio177874_PlaylistManager.getKeyPrefix());
                        if (track != null && !track.isEmpty()) {
                            receiverIntent.putExtra("com.elnovan.tokyo.extra.TITLE", track);
                        }
                        Intent refreshIntent = Radio177874_PlaylistManager.createLoadIntent(
                                this, PLAYLIST_FILENAME);
                        receiverIntent.putExtra("com.elnovan.tokyo.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), refreshIntent, 0));
                        PendingIntent playIntent = PendingIntent.getService(this, requestCode,
                                receiverIntent, 0);
                        if (playIntent != null) {
                            // A bound cache service takes the request directly; otherwise a
                            // DOWNLOAD intent with AUTOPLAY set starts AudioCacheService with the
                            // same play intent.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, playIntent);
                            } else {
                                intent = new Intent("com.elnovan.tokyo.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.elnovan.tokyo.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.elnovan.tokyo.extra.AUTOPLAY", true);
                                intent.putExtra("com.elnovan.tokyo.extra.AUTOPLAY_INTENT", playIntent);
                                startService(intent);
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
            // Downloads for offline use only: no play intent, and AUTOPLAY is false on the
            // fallback intent.
            case CONTEXT_TYPE_DOWNLOAD_FOR_OFFLINE_ONLY: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.uri);
                        } else {
                            intent = new Intent("com.elnovan.tokyo.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.elnovan.tokyo.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.elnovan.tokyo.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            case CONTEXT_TYPE_CANCEL_DOWNLOAD: {
                // Cancelling needs a bound cache service; without one the selection does nothing.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            // Removes the row's cached file through the bound cache service or, failing that, a
            // DELETE intent.
            case CONTEXT_TYPE_DELETE: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            intent = new Intent("com.elnovan.tokyo.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.elnovan.tokyo.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            case CONTEXT_TYPE_PLAY:
            case CONTEXT_TYPE_PLAY_ITEM:
                playTrack(itemIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case CONTEXT_TYPE_PAUSE: {
                if (audioService != null && playlist != null) {
                    boolean currentPlaylist = playlist.matches(audioService.getPlaylist());
                    // Pause, stop and reset act on the player only when this playlist is the one
                    // loaded in the service and the row is its current track.
                    if (currentPlaylist && playlist.isCurrentIndex(itemIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent audioIntent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(audioIntent);
                    }
                }
                break;
            }
            case CONTEXT_TYPE_STOP: {
                if (audioService != null && playlist != null) {
                    boolean currentPlaylist = playlist.matches(audioService.getPlaylist());
                    if (currentPlaylist && playlist.isCurrentIndex(itemIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent audioIntent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(audioIntent);
                    }
                }
                break;
            }
            // For the service's current row the player is reset and the saved progress zeroed; for
            // any other row only the cached progress is zeroed, which needs the cache service. The
            // list is redrawn only if one of these ran.
            case CONTEXT_TYPE_RESET_POSITION: {
                if (audioService != null && playlist != null) {
                    boolean currentPlaylist = playlist.matches(audioService.getPlaylist());
                    boolean selected = false;
                    if (currentPlaylist && playlist.isCurrentIndex(itemIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.reset();
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(itemIndex), 0);
                        }
                        selected = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(itemIndex), 0);
                        selected = true;
                    }
                    if (selected) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Groups handled above return true even when their checks stopped them from doing
            // anything; only unknown groups go to the base class.
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * A color of -1 means take the icon color from the toolbar theme, otherwise the given color is
     * used; the accent color is then derived from the theme. onCreate passes -1 and
     * onToolbarSwatchReady passes the swatch text color. Play, pause and stop icons plus the title
     * and time texts are tinted.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            int themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                iconColor = ThemeUtils.getToolbarColor(ThemeUtils.getThemedContext(this, themeRes));
            }
        } else {
            iconColor = color;
        }
        accentColor = iconColor;
        int themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeRes), iconColor);
        }
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(iconColor);
        }
        TextView currentPosition = (TextView) findViewById(R.id.time_current);
        if (currentPosition != null) {
            currentPosition.setTextColor(iconColor);
        }
        ImageView stopIcon = (ImageView) findViewById(R.id.stop);
        if (stopIcon != null) {
            stopIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updatePlayPauseButtons(boolean playerActive) {
        // The pause button shows only while the player is active on this playlist; otherwise play
        // shows. Buttons are looked up lazily since the controls come from a ViewStub.
        boolean showPause = playerActive && isPlaylistActive();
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
     * Returns the shuffle mode in force.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // Precedence: the PLAYLIST_MODE preference, then the playlist's mode, then the service's,
        // then SEQUENTIAL. The stored string comes from setShuffleMode's mode.name(), so valueOf
        // gets a valid constant name.
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getAudioPreferences();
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
     * Sets the shuffle mode.
     * @param mode the shuffle mode to set
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // Sets the mode on both this playlist and the service's playlist, which may be one object
        // after onServiceConnected, then commits it synchronously so getShuffleMode reads it back.
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist audioPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = mode;
        }
        // save in preferences
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the repeat mode.
     * @param mode the repeat mode to set
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The service applies repeat through its own setter while the local playlist's field is
        // set directly; the mode is stored under REPEAT_MODE in the same preference file.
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
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Returns the preferences.
     */
    private SharedPreferences getAudioPreferences() {
        // Named, private preference file holding PLAYLIST_MODE and REPEAT_MODE.
        return getSharedPreferences("com.elnovan.tokyo.AudioActivity", MODE_PRIVATE);
    }

    private static boolean isCachedFile(Radio177874 activity, String filePath) {
        // True only with a bound cache service, a non-empty name, and the file the service
        // resolves for it present on disk; static with the activity passed in so CacheSyncTask can
        // call it.
        return activity.audioCacheService != null &&
                filePath != null && filePath.length() > 0 &&
                new File(activity.audioCacheService.getFilePath(filePath)).exists();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
     * scroll position. An auto-play is then attempted once: autoPlayTrack wins over
     * autoPlayOnStart, and playback starts only if the player is stopped or paused on another
     * list. Without a playlist or service it returns early and onServiceConnected makes the same
     * attempt later.
     */
    private void updateAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this,
                    this, this, playlist,
                    R.layout.audio_list_row_radio177874);
            recyclerView.setAdapter(adapter);
        } else{
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist == null || audioService == null) {
            return;
        }
        if (autoPlayTrack >= 0) {
            boolean currentPlaylist = playlist.matches(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !currentPlaylist)) {
                playTrack(autoPlayTrack);
            }
            // Cleared whether or not the track was played, so the launching intent's request is
            // tried only once.
            autoPlayTrack = -1;
        } else if (autoPlayOnStart) {
            boolean currentPlaylist = playlist.matches(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !currentPlaylist)) {
                playTrack(0);
            }
        } else {
            return;
        }
        autoPlayOnStart = false;
    }

    private boolean isNewHtml(String html) {
        // True when the uri is non-null and differs from the last one whose stream stats failed;
        // onPrepareDialog uses it to avoid asking that stream again.
        return html != null && !html.equals(lastBadHtml);
    }

    private void restoreListPosition() {
        // Scrolls to the saved first visible row, defaulting to row 0 when nothing was saved.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(PREF_ITEM_POSITION, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // The first fully visible row is stored, or 0 when none is fully visible; the
            // playlist's current track and playback state are saved too. commit writes
            // synchronously, which matters in onPause.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if  (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREF_ITEM_POSITION, listIndex);
                    if (playlist != null) {
                        editor.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Called while not paused: the blinking stops and the time text is shown at once. stopBlink,
     * called on pause, starts the timer that toggles it.
     */
    private void startBlink() {
        // Needs both the timer and the time view; the view is forced visible because the last
        // blink tick may have hidden it.
        if (blinkTimer != null && timeCurrent != null) {
            blinkTimer.stop();
            timeCurrent.setVisibility(View.VISIBLE);
        }
    }

    private void stopBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Each tick shows or hides the time text and flips blinkVisible, producing the blink while
     * paused.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrent != null) {
                timeCurrent.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private boolean isPlaylistActive() {
        // True only when the service is bound, this activity has a playlist, and the service's
        // playlist matches it; most player-driven UI updates are gated on this.
        return audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Before Android M, apps did not need to ask to write system settings, so it reports true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Looked up lazily on first use; onStop clears seekBar so it is looked up again after the
     * activity restarts.
     */
    private SeekBar seekBar;
    private TextView timeCurrent;

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * Polls the player's position and, while playing, reposts itself one second later, so polling
     * stops by itself on pause or stop. A position of -1 shows 0:00.
     */
    private Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        String time = TimeFormatter.format(position);
                        setTimeText(time);
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(positionUpdater, DateUtils.SECOND_IN_MILLIS);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        String time = TimeFormatter.format(position);
                        setTimeText(time);
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrent.postDelayed(positionUpdater, DateUtils.SECOND_IN_MILLIS);
                    }
                }
            }
        }
    };

    private void setTimeText(String text) {
        if (timeCurrent == null) {
            timeCurrent = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrent != null) {
            timeCurrent.setText(text);
        }
    }

    private void setTrackTitle(String text) {
        // statusText keeps the shown title for the Bundle and for the Stopped and text-changed
        // checks that compare it with the no-track string.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private boolean hasTelephony() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // True when the device has no TelephonyManager or reports any phone type but NONE, so only
        // devices without phone hardware are excluded.
        return (telephony == null || (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    private void playTrack(int position) {

        if (playlist != null) {
            // The index is set even when nothing plays below, so a later play button press starts
            // from this row.
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(position) : null;
        // The item comes from the adapter; without it or without a bound service the method stops
        // after moving the index.
        if (audioItem == null || audioService == null) {
            return;
        }

        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setAutoPlay(false);

        Intent audioIntent = new Intent(
            audioService.getPlayAction(), null,
            this, audioService.getClass());
        audioIntent.putExtra("com.elnovan.tokyo.extra.TRACK_INDEX", position);

        startService(audioIntent);

        // Cleared so updateNowPlaying, which only sets the title while the view is unset, rewrites
        // it with the new track's text.
        trackTitleView = null;

        // When not yet bound, the play intent itself is used to bind, and onServiceConnected then
        // refreshes the display; when bound the display is refreshed at once.
        if (!serviceBound) {
            serviceBinding = true;
            bindService(audioIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateNowPlaying();
        }
    }

    /**
     * When the player connects, the service and this screen settle on one shared playlist: an
     * empty service gets this list, and a matching service list replaces this one, including in
     * the adapter, so index changes by the service show directly. Then any pending auto-play runs.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // get service
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            updateNowPlaying();
            if (audioService != null && isPlaylistActive() &&
                    audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                stopBlink();
            }
            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                // A service with no list, or an empty one, receives this playlist so the controls
                // have something to play.
                if (audioPlaylist == null || audioPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    boolean sameAs = playlist.matches(audioPlaylist);
                    if (sameAs) {
                        // Adopting the service's instance means later changes made by the service,
                        // such as advancing tracks, are seen by the list without copying.
                        playlist = audioPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioPlaylist);
                        }
                    }
                }
                boolean currentPlaylist = playlist.matches(audioService.getPlaylist());
                // Auto-play runs only when the player is stopped, or paused on another list, so
                // reopening the screen never interrupts playback.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !currentPlaylist);
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                    return;
                } else if (autoPlayOnStart) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                }
                autoPlayOnStart = false;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * On connect the cache service switches to the shared cache file and merges in this activity's
     * separate cache file, which mergeAndDelete then removes by its name.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // get service
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio177874_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheLoader = null;
        }
    };

    /**
     * Seeds the manager with an empty placeholder playlist carrying the current shuffle mode and
     * repeat OFF, then asks it to expand the four resource arrays and save the result. The repeat
     * mode actually kept is the one PlaylistManagerReceiver carries over when EXPANDED arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.elnovan.tokyo.Radio177874.PlaylistManager.action.EXPAND",
                null, this.getApplicationContext(), Radio177874_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = PLAYLIST_KEY;
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.playlistId = this.getClass().getName();
        Radio177874_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.elnovan.tokyo.PlaylistManager.extra.FILES_RES_ID", R.array.Radio177874_track_files);
        intent.putExtra("com.elnovan.tokyo.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio177874_track_titles);
        intent.putExtra("com.elnovan.tokyo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio177874_track_descriptions);
        intent.putExtra("com.elnovan.tokyo.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio177874_track_types);
        intent.putExtra("com.elnovan.tokyo.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.elnovan.tokyo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Before the menu exists refreshItem is null, so the request is only remembered and
     * onCreateOptionsMenu starts the animation later.
     */
    private void startRefreshAnimation() {
        boolean readyToStart;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            readyToStart = false;
        } else {
            readyToStart = true;
        }
        startProgressWhenReady = readyToStart;
    }

    /**
     * Also clears any remembered request, so a menu created later does not start a finished
     * animation.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    private TextView trackTitleView;

    /**
     * Acts only while the player is on this list. The title is rewritten only when trackTitleView
     * is unset, meaning after playTrack or onStop cleared it, and polling restarts one second
     * later while playing.
     */
    private void updateNowPlaying() {
        if (audioService != null && isPlaylistActive()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                String time = position != -1 ? TimeFormatter.format(position) : "0:00";
                setTimeText(time);
                if (audioService.isPlaying()) {
                    if (timeCurrent != null) {
                        timeCurrent.postDelayed(positionUpdater, DateUtils.SECOND_IN_MILLIS);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    // progress dialog box action code
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    // dialog showing the track information
    private static final int DIALOG_TRACK_INFO = 2;

    // dialog pane to show live track information
    int trackInfoScrollY;
    /**
     * Inflated in onCreateDialog and filled with the track fields each time onPrepareDialog runs
     * for the info dialog.
     */
    private View trackInfoView;
    /**
     * Text shown in the track info dialog's sections; empty or null hides a section. Saved in and
     * restored from the Bundle.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * The uri whose stream stats last failed, kept across recreation; volatile so a value written
     * on one thread is seen on another.
     */
    volatile String lastBadHtml;
    /**
     * True from the moment the info dialog is shown until OK or cancel; onPrepareDialog fills the
     * view only while it is true.
     */
    boolean showingTrackInfo;
    /**
     * Item whose info is being fetched; non-null means a lookup is in progress and it is saved in
     * the Bundle so onCreate knows a dialog was open.
     */
    AudioItem infoItem;
    TrackInfoTask trackInfoTask;

    private String statusText;

    /**
     * Drops the task and item, then on the main thread removes the progress dialog, fills the
     * fields, resets the scroll and shows the info dialog.
     */
    void showTrackInfo(final AudioItem item, final StreamStats stats) {
        trackInfoTask = null;
        infoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(item, stats);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * With stats, the title gets the stream's song title after a blank line, and a five-line block
     * lists online status, current and unique listeners, peak, maximum and bitrate. Without stats
     * only the title is set. Artist, album and year are blanked; the tag path fills them in
     * afterwards.
     */
    private void setTrackInfo(AudioItem item, StreamStats stats) {
        String shoutcastInfo;
        if (stats != null && stats != StreamStats.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackTitle = stats.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + stats.getSongTitle() : item.title;
            shoutcastInfo = new StringBuilder()
                    .append(getString(stats.online != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(stats.currentListeners), Integer.valueOf(stats.uniqueListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(stats.peakListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(stats.maxListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(stats.bitrate)))
                    .toString();
        } else {
            trackTitle = item.title;
            shoutcastInfo = "";
        }
        trackShoutcast = shoutcastInfo;
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    /**
     * The playlist goes to the manager through its static setter before SAVE starts, since the
     * intent carries only the file name.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.elnovan.tokyo.Radio177874.PlaylistManager.action.SAVE",
                null, this, Radio177874_PlaylistManager.class);
        intent.putExtra("com.elnovan.tokyo.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio177874_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * When the service holds a different instance that matches the new list, the current index is
     * carried over: the service's index if its item is the one playing, otherwise the playing item
     * found by equality and then by uri. Example: service index 4 but the playing item sits at row
     * 2 of the new list, so row 2 becomes current. An invalid index changes nothing.
     */
    private void syncPlaylist(Playlist livePlaylist) {
        if (audioService != null && livePlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.validate();
                if (!serviceList.isSame(playlist)) {
                    if (!serviceList.matches(livePlaylist)) {
                        return;
                    }
                    int newIndex = serviceList.getCurrentIndex();
                    if (newIndex == -1 || !AudioItem.areSame(serviceList.getItem(newIndex), audioService.getCurrentItem())) {
                        AudioItem playingItem = audioService.getCurrentItem();
                        if (playingItem != null) {
                            newIndex = livePlaylist.indexOf(playingItem);
                            if (newIndex == -1) {
                                newIndex = livePlaylist.indexOfUri(playingItem.uri);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }
                    if (livePlaylist.isValidIndex(newIndex)) {
                        livePlaylist.setCurrentIndex(newIndex);
                    }
                }
                // The player's state is copied so rows show the right state before any state
                // broadcast arrives.
                livePlaylist.playbackState = audioService.getPlaybackState();
            }
            // The service ends up with the live list whenever both are present, even when the
            // service had no list before.
            audioService.setPlaylist(livePlaylist);
            audioService.playerType = 3;
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Read on every start so a player type changed elsewhere takes effect when returning.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds once per start with the START action; binding with BIND_AUTO_CREATE creates the
        // service if needed.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent audioIntent = new Intent("com.elnovan.tokyo.audio.action.START",
                    null, this, AudioService.class);
            audioIntent.putExtra("com.elnovan.tokyo.extra.PLAYER_TYPE", 3);
            bindService(audioIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are registered with the local broadcast manager only when not already present;
        // onStop unregisters them and nulls them so the next start registers fresh ones.
        if (audioServiceReceiver == null) {
            final IntentFilter actions = new IntentFilter();
            actions.addAction("com.elnovan.tokyo.broadcast.STATE_CHANGED");
            actions.addAction("com.elnovan.tokyo.broadcast.NOW_PLAYING_TEXT_CHANGED");
            actions.addAction("com.elnovan.tokyo.broadcast.POSITION_CHANGED");
            actions.addAction("com.elnovan.tokyo.broadcast.TRACK_CHANGED");
            actions.addAction("com.elnovan.tokyo.broadcast.ERROR");
            actions.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, actions);
            }
        }
        if (setRingtoneReceiver == null) {
            final IntentFilter actions = new IntentFilter();
            actions.addAction("com.elnovan.tokyo.SetRingtoneService.RINGTONE_SET");
            actions.addAction("com.elnovan.tokyo.SetRingtoneService.ERROR");
            actions.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, actions);
            }
        }
        if (playlistManagerReceiver == null) {
            final IntentFilter actions = new IntentFilter();
            actions.addAction("com.elnovan.tokyo.Radio177874.PlaylistManager.broadcast.PLAYLIST_LOADED");
            actions.addAction("com.elnovan.tokyo.Radio177874.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            actions.addAction("com.elnovan.tokyo.Radio177874.PlaylistManager.broadcast.PLAYLIST_SAVED");
            actions.addAction("com.elnovan.tokyo.Radio177874.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            actions.addAction("com.elnovan.tokyo.Radio177874.PlaylistManager.broadcast.ERROR");
            actions.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, actions);
            }
        }
        updateNowPlaying();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position, current track and player state are saved on every pause so they
        // survive the activity being stopped or killed.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding, so two writes do not overlap.
        if (playlistExpandable && !Radio177874_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding also covers a bind still pending, since serviceBinding is set before
        // bindService returns.
        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // startBlink stops the blinking.
        startBlink();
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
        // Cached views are cleared so they are looked up again after the next start, and the
        // refresh animation is collapsed along with any remembered request.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // A running lookup is cancelled and the service reference dropped so callbacks after
        // destruction find nothing to update.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        infoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change in progress; onPause clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialogs are created once by id and refilled each time in onPrepareDialog; removeDialog
        // forces a fresh creation next time.
        Dialog dialog;
        LayoutInflater factory;
        switch (id) {
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running lookup and clears its item.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            infoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            case DIALOG_TRACK_INFO:
                factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                // Either OK or cancel clears showingTrackInfo, so a later prepare or save does not
                // treat the dialog as open.
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs every time a dialog is shown, so each showing starts a new lookup for infoItem.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_GETTING_TRACK_INFO: {
                final AudioItem audioItem = infoItem;
                // Without an item there is nothing to look up, so the progress dialog is removed
                // on the next main-thread turn.
                if (audioItem == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                    break;
                }
                // Live streams get server stats unless their uri failed before; a remembered
                // failure shows the dialog with empty stats instead of asking again.
                if (audioItem.type.isLiveStream()) {
                    if (isNewHtml(audioItem.uri)) {
                        infoItem = audioItem;
                        RemoteTrackInfoTask streamTask = new RemoteTrackInfoTask(new RemoteTrackInfoTask.ResultListener() {
                            @Override
                            public void onResult(StreamStats stats) {
                                showTrackInfo(audioItem, stats);
                            }

                            @Override
                            public void onError(String html, int code) {
                                // Only codes -3 and -1 keep the stream's URL, so it is not asked
                                // again.
                                if (code == -3 || code == -1) {
                                    lastBadHtml = html;
                                }
                            }
                        });
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{audioItem.uri});
                        break;
                    }
                    showTrackInfo(audioItem, StreamStats.empty());
                    break;
                }
                // Files get tag info: assets through an asset file descriptor, any other uri
                // through StreamInfoTask, both reporting to the same callback.
                infoItem = audioItem;
                TrackInfoCallback listener = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(TrackInfo info) {
                        // Tags that could not be read show what the item has.
                        if (info == null) {
                            showTrackInfo(audioItem, StreamStats.empty());
                            return;
                        }
                        trackInfoTask = null;
                        infoItem = null;
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                        setTrackInfo(audioItem, null);
                        trackArtist = info.artist;
                        trackAlbum = info.album;
                        trackYear = info.year;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(DIALOG_TRACK_INFO);
                    }
                };
                if (audioItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    trackInfoTask = assetTask;
                    try {
                        String url = audioItem.uri;
                        String folder = playlist.folder;
                        // The playlist folder prefixes the asset path. Example: folder "tracks"
                        // and uri "a.mp3" open "tracks/a.mp3"; an empty or null folder uses
                        // "a.mp3" as it is.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        infoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(audioItem, StreamStats.empty());
                                }
                            });
                        }
                    }
                    break;
                }
                StreamInfoTask remoteTask = new StreamInfoTask(listener);
                trackInfoTask = remoteTask;
                remoteTask.execute(new String[]{audioItem.uri});
                break;
            }
            case DIALOG_TRACK_INFO:
                // Filled only while showing and after the view was inflated; each section below is
                // shown with its text or hidden with its heading and divider when empty.
                if (!showingTrackInfo) {
                    break;
                }
                if (trackInfoView == null) {
                    break;
                }

                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    if (trackTitle != null && trackTitle.length() > 0) {
                        titleView.setText(trackTitle);
                    } else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackArtist);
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

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackAlbum);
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

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackYear);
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

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackShoutcast);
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

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the dialog's layout, when the
                        // saved offset can be reached.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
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
                break;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // save the current state in case we're restarting after being destroyed
        super.onSaveInstanceState(savedInstanceState);
        // infoItem is saved only when a lookup is running; onCreate then treats the activity as
        // reopening a dialog.
        if (infoItem != null) {
            savedInstanceState.putParcelable(STATE_GETTING_TRACK_INFO, infoItem);
        }
        savedInstanceState.putString(STATE_LAST_BAD_7_HTML, lastBadHtml);
        savedInstanceState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is captured only while the info dialog shows, since the view may be
        // stale otherwise.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(STATE_TRACK_INFO_TITLE, trackTitle);
        savedInstanceState.putString(STATE_TRACK_INFO_ALBUM, trackAlbum);
        savedInstanceState.putString(STATE_TRACK_INFO_ARTIST, trackArtist);
        savedInstanceState.putString(STATE_TRACK_INFO_YEAR, trackYear);
        savedInstanceState.putString(STATE_TRACK_INFO_SHOUTCAST, trackShoutcast);
        savedInstanceState.putString(STATE_TRACK_INFO_DESCRIPTION, trackDescription);
        savedInstanceState.putBoolean(STATE_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        savedInstanceState.putBoolean(STATE_NEED_REFRESH, needRefreshAction);
        savedInstanceState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(STATE_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up views, reads saved state and launch extras, then loads, expands or builds the
        // playlist depending on whether its resources need expanding and whether the manager is
        // already busy.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio177874_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // NO_ID lets the inflated controls keep the ids from their own layout, which the
            // findViewById calls below rely on.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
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

        // improve performance
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size tells RecyclerView that item changes do not resize the list itself, saving
        // layout passes.
        recyclerView.setHasFixedSize(true); // faster
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationId == -1) {
            stationId = AppUtils.getStationId(this);
        }

        boolean showingDialog = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_7_HTML);
            infoItem = (AudioItem) savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            if (infoItem != null) {
                showingDialog = true;
            }
            trackTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            if (statusText != null) {
                // The restored title is shown at once rather than waiting for the next broadcast
                // from the player.
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // check if we should open directly to a specific track
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayOnStart = (savedInstanceState == null && !fromNotification);

        // With the manager already loading or expanding, no new request is made: on a fresh create
        // only the flags are set, and an expansion in progress just restarts the refresh
        // animation.
        if (Radio177874_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio177874_track_types,
                        R.array.Radio177874_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio177874_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio177874_track_types,
                    R.array.Radio177874_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A maxAge of 0 is passed when a track-info dialog is being restored, otherwise
                // one day.
                loadPlaylist(showingTrackInfo || showingDialog ?
                        0 : DateUtils.DAY_IN_MILLIS);
            } else {
                // Resources that need no expanding are turned into the playlist right here, with
                // the stored shuffle mode and repeat OFF, without involving the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = PLAYLIST_KEY;
                expander = expander.withTracks(this,
                        R.array.Radio177874_track_files,
                        R.array.Radio177874_track_titles,
                        R.array.Radio177874_track_descriptions,
                        R.array.Radio177874_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.playlistId = this.getClass().getName();
                playlist = expander.build();
                updateAdapter();
            }
        }

        // let the hardware volume buttons control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadInto(this, adLayout);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        applyToolbarColor(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadInto(this, adLayout);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return, an expandable list is refreshed from the manager's last status: EXPANDED
        // expands again, SAVED reloads the file with a one-day age limit, and any other status
        // does nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio177874_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // -1 means no swatch color, so the controls keep their background; the icon tint is
        // reapplied with the text color either way.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(textColor);
    }

    private int toolbarColor;

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isParentReachable(this, "material");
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
    protected void onUserLeaveHint() {}

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio177874_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    private static String getEventName() {
        // Produces "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        // The request code is the context action passed in requestStorageAndSet; a first result of
        // granted sets the sound for pendingIndex. The pending pair is cleared in every case.
        switch (requestCode) {
            case CONTEXT_TYPE_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case CONTEXT_TYPE_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case CONTEXT_TYPE_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * Shows a message.
     * @param message the message to show
     */
    private void showToast(String message) {
        // One Toast is reused so a new message replaces the one on screen instead of queuing
        // behind it.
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
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the write-settings screen, canWriteSettings is checked directly instead
        // of resultCode; on success the storage step runs for the pending action, otherwise the
        // pair is cleared.
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingType != -1 && pendingIndex != -1) {
                        requestStorageAndSet(pendingType, pendingIndex);
                    }
                } else {
                    pendingType = -1;
                    pendingIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private static boolean isExternalStorageMounted() {
        // True only for the MEDIA_MOUNTED state; read-only or removed storage counts as not
        // mounted.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        return;
    }
}
