/*
 * Runs a radio station screen: a list of stations or tracks backed by a Playlist, with transport
 * buttons, a seek bar and a track info dialog, while playback itself runs in a bound AudioService
 * that the activity steers with intents. The list is either built straight from resource arrays or
 * loaded, expanded and saved through Radio177880_PlaylistManager, which answers with local
 * broadcasts that the inner receivers turn into view and service updates. onStart binds the
 * service and registers the receivers, and onStop saves, unbinds and unregisters them. Long-press
 * menus lead to ringtone setting (through a settings grant, then a storage permission), sharing,
 * track info lookups and cache actions on AudioCacheService.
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
 * Serves as its own click listener for the control buttons and as the row click and context menu
 * listener of the PlaylistAdapter created in refreshPlaylistView, so taps and long presses on rows
 * come back into onItemClick and onCreateItemContextMenu.
 */
public class Radio177880 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    private static boolean ready = true;

    /**
     * Cached status text shown in the track title view.
     */
    private String statusText;
    /**
     * Handler for posting UI work from background callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * Resource of the name used in share texts when nothing is playing.
     */
    int fallbackNameRes = -1;

    /**
     * Both start from the same literal and are replaced in applyToolbarColor; when no toolbar
     * theme is found there, primaryColor keeps whatever value it had before.
     */
    private int primaryColor = -536870913,
                accentColor = -536870913;
    /**
     * The first four flags decide which long-press entries onCreateItemContextMenu adds, and
     * onContextItemSelected checks them again before acting. shouldAutoPlay and playlistExpandable
     * are decided in onCreate, and startProgressWhenReady parks a refresh spinner request made
     * before the menu existed.
     */
    private boolean ringtoneMenuEnabled = false,
                notificationMenuEnabled = false,
                alarmMenuEnabled = false,
                shareMenuEnabled = true,
                shareActionVisible = true,
                shouldAutoPlay,
                playlistExpandable,
                startProgressWhenReady;
    /**
     * True while the track info dialog is meant to be visible; it is saved with the instance
     * state, gates the filling of the dialog in onPrepareDialog, and is reset by the dialog's OK
     * button and its cancel listener.
     */
    boolean showingTrackInfo;
    /**
     * Static and so shared by every instance of this screen; here it only answers
     * isParentReachable.
     */
    private static AndromoActivity.ActivityHelper navigationHelper = new AndromoActivity.ActivityHelper();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The activity's current list. It may be swapped for the service's list object in
     * onServiceConnected or for the manager's list in PlaylistManagerReceiver, so code must reread
     * this field rather than keep an older reference.
     */
    private Playlist playlist;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, before onServiceConnected may have run; together with
     * serviceBound it keeps onStart from binding twice and lets onStop unbind a connection that is
     * still pending.
     */
    private boolean serviceStartRequested = false;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Ids of the managed dialogs: preparing GET_INFO_DIALOG (a progress dialog) starts the info
     * lookup, and TRACK_INFO_DIALOG shows its result.
     */
    private static final int GET_INFO_DIALOG = 3;
    private static final int TRACK_INFO_DIALOG = 2;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private boolean retainingInstance;
    /**
     * -1 means none; otherwise the row from the launching intent's AutoPlayTrack extra, played
     * once both the list and the service are present and then reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Kept from onCreateOptionsMenu so the spinner can be expanded and collapsed later; null when
     * the menu has no refresh item.
     */
    private MenuItem refreshMenuItem;
    /**
     * Whether the toolbar keeps its refresh item; it is set for expandable lists and saved across
     * recreation.
     */
    private boolean needRefreshAction;
    /**
     * The visibility the blink runnable applies on its next tick; the runnable flips it after each
     * tick.
     */
    private boolean titleBlinkVisible = false;
    private CacheStatusTask cacheTask;
    private View trackInfoView;
    /**
     * Values for the track info dialog, held in fields rather than only in the dialog so
     * onSaveInstanceState can store them and onCreate restore them; trackInfoScrollY is the
     * description's scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is set before GET_INFO_DIALOG is shown, read by
     * onPrepareDialog, and cleared when the result arrives, when the lookup fails or when it is
     * cancelled.
     */
    AudioItem pendingItem;
    /**
     * The running lookup task, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    TrackInfoTask pendingTask;
    /**
     * Last control bar background received in onToolbarSwatchReady.
     */
    private int swatchColor;
    private int displayRotation = -1;

    /**
     * Timer for blinking the time indicator
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick shows or hides the elapsed time and then flips the flag, so the clock
            // alternates between visible and invisible while paused; stopBlinking leaves it
            // visible.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });
    /**
     * Ringtone type waiting on a permission answer, 1 for ringtone, 2 for notification and 3 for
     * alarm, paired with pendingTrackIndex; -1 in either means nothing is pending.
     */
    private int pendingPermissionType = -1;
    /**
     * Obtained in onCreate and used in onStart and onStop to register and unregister the
     * receivers, so it must be set before onStart runs.
     */
    private LocalBroadcastManager localBroadcastManager;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Generates a short description string for the specified audio item.
     */
    private String describeItem(AudioItem item) {
        // Builds the text as the title, then album, artist and year in parentheses, then the uri;
        // parts that are null or empty are left out together with their commas. For example title
        // Song, no album, artist Ann, year 1999 and uri song.mp3 give Song (Ann, 1999) song.mp3.
        // The result is always passed through the listening_to format, with an empty string when
        // there is no item or nothing usable.
        String currentlyPlayingText = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Print title (album, artist, year)
                if (hasAlbum || hasArtist || hasYear) {
                    // The parenthesis opens only when at least one of album, artist or year
                    // exists, so a bare title gets no empty pair.
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }

                // Print url
                if (item.hasUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }

                currentlyPlayingText = title;
            } else {
                // Without a title only the uri is used, and album, artist and year are ignored
                // even when they are set.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    currentlyPlayingText = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, currentlyPlayingText);
    }

    /**
     * Sets the ringtone on the specified item once storage permission is granted
     */
    private void setRingtoneWithPermission(int type, int trackIndex) {
        // The request is remembered first because the permission answer arrives later in
        // onRequestPermissionsResult, which reads these fields and then clears them. The type
        // doubles as the request code, so types 1, 2 and 3 land in the matching cases there.
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system asks for a rationale a confirm dialog comes first: OK requests the
            // permission with the pending type as the request code, while Cancel, any other button
            // or dismissing the dialog drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio177880.this,
                                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                //fall-through
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        listener, cancelListener);
            } else {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // permission has been granted, continue as usual
            switch (type) {
                // The permission is already held, so the type maps straight to a RingtoneManager
                // type; any type other than 1, 2 or 3 does nothing.
                case 1:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            // Cleared here because no permission callback follows in this branch.
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks for permission to modify system settings, needed to set ringtones.
     */
    private void requestWriteSettings(int type, int trackIndex) {
        // Step one of the ringtone chain when system settings may not be written: the type and row
        // are kept so onActivityResult can resume with setRingtoneWithPermission after the user
        // comes back from the settings screen.
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Opens the system screen for this app's write-settings grant; request
                        // code 50 is the value onActivityResult checks for.
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.elnovan.tokyo"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        //fall-through
                    default:
                        // Cancel or any other button drops the pending request, so a later
                        // onActivityResult finds nothing to resume.
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                listener, cancelListener);
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument; the cancel
     * listener covers the back key and touches outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.ok_button, listener).setNegativeButton(R.string.cancel_button, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The reference to the podcast's cache loader
     */
    private CacheLoader audioCacheConnection;
    /**
     * The instance of the audio cache service
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Connection to AudioCacheService; the cast through ServiceBinder relies on the service
     * returning that binder type from onBind.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio177880_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            audioCacheConnection = null;
        }
    };

    /**
     * The implementation of the service connection interface
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Once the binder arrives the controls are synced first, then the blink is resumed if
            // this list is paused, and only after that are the two playlists reconciled.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            syncWithService();

            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    startBlinking();
                }
            }

            // Sync the playlist with the audio service.
            if (playlist != null && audioService != null) {
                // A service with no list takes this activity's list; a service already holding an
                // equal list wins, and the activity and adapter adopt the service's object so both
                // work on one shared state. A service busy with some other list is left alone
                // here.
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList == null || serviceList.size() == 0) {
                    // The service has no playlist yet, so give it this one
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.matches(serviceList)) {
                    // The service is already playing this playlist, so take over its state
                    playlist = serviceList;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }

                // Autoplay is allowed when the service is stopped, or paused on a different list.
                // Example: returning to this screen while it is paused on this same list does not
                // restart it, but a pause on another station lets the launch request take over.
                boolean playingSameList = playlist.matches(audioService.getPlaylist());
                boolean mayAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playingSameList);
                // An explicit track from the intent wins over the general autoplay flag; both are
                // consumed on the first pass even when playback is not allowed, so a later
                // reconnect does not start playback again.
                if (autoPlayTrack >= 0) {
                    if (mayAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    shouldAutoPlay = false;
                } else if (shouldAutoPlay) {
                    if (mayAutoPlay) {
                        playTrack(0);
                    }
                    shouldAutoPlay = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Updates the playback state of the controls.
     */
    private void updatePlayPauseButtons(boolean bottomBarPlaying) {
        // Exactly one of play and pause is visible: pause appears only when the caller reports
        // playing and the service holds this list, so playback of another list still shows play
        // here. The buttons are looked up on demand if they were not found earlier.
        boolean haveWork = bottomBarPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(haveWork ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(haveWork ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Closes the progress dialog and shows the track info dialog for the item.
     *
     * @param item - the item to show
     * @param stats - stream statistics, may be empty
     */
    void showTrackInfo(final AudioItem item, final StreamStats stats) {
        // The pending lookup is cleared at once, and the dialog swap is posted through the handler
        // so it runs on the thread that created it, since callers are lookup callbacks. The
        // progress dialog is removed before the info dialog is shown, and its description starts
        // scrolled to the top.
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GET_INFO_DIALOG);
                    setTrackInfo(item, stats);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewFailedUrl(item.uri);
                }
            });
        }
    }

    /**
     * Fills the track info fields from the item and the stream statistics.
     */
    private void setTrackInfo(AudioItem item, StreamStats stats) {
        String shoutcast;
        // A stream has no tags, so artist, album and year are blanked and the stats go into the
        // shoutcast text instead. With item title Station and a stats song title Tune, the title
        // becomes Station, two line breaks, then Tune. The stats are compared by reference with
        // StreamStats.empty(), and null or that instance give the plain title and no stats text.
        if (stats != null && stats != StreamStats.empty()) {
            String newline = System.getProperty("line.separator");
            trackInfoTitle = stats.getSongTitle().length() > 0
                    ? item.title + newline + newline + stats.getSongTitle()
                    : item.title;
            // One line each for online or offline status, current and unique listeners, peak,
            // maximum and bitrate, joined with the platform line separator.
            shoutcast = new StringBuilder()
                    .append(getString(stats.online != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(newline)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(stats.currentListeners), Integer.valueOf(stats.uniqueListeners)))
                    .append(newline)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(stats.peakListeners)))
                    .append(newline)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(stats.maxListeners)))
                    .append(newline)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(stats.bitrate)))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * The last url whose track info could not be fetched.
     */
    volatile String lastFailedUrl;

    private boolean isNewFailedUrl(String url) {
        // True for any non-null url other than the remembered failure; a null url counts as not
        // new, so a live item without a uri gets empty stats instead of a remote lookup.
        return url != null && !url.equals(lastFailedUrl);
    }

    private boolean isCachedFileAvailable(String path) {
        // False while the cache service is not connected or the path is empty; otherwise the
        // service turns the cache file name into a full path and the file's presence on disk
        // decides.
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    private void setPlaylistMode(Playlist.ShuffleMode mode, String desc) {
        // Both the activity's list and the service's list are updated, which may be one object, so
        // the change applies at once to whichever list is playing.
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
        }

        // Stored under PLAYLIST_MODE in the shared prefs file; getPlaylistMode reads it before
        // anything else, and commit writes it before returning.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", mode.name());
                ed.commit();
            }
        }

        // Menu items pass null and stay silent, while the shuffle button passes a message that is
        // shown as a toast.
        if (desc != null && desc.length() > 0) {
            showToast(desc);
        }
    }

    /**
     * Sets repeat mode for the player and displays a notification to the user
     * @param mode - the repeat mode
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String desc) {
        // Unlike shuffle, repeat reaches the service through its setter rather than through its
        // list, and it is stored under REPEAT_MODE.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }

        if (desc != null && desc.length() > 0) {
            showToast(desc);
        }
    }

    /**
     * Gives the audio service the new playlist, keeping the current track of the service.
     */
    private void syncPlaylistWithService(Playlist newList) {
        // Hands a freshly loaded list to the service while keeping the service's place.
        // Playlist.validate() runs before the checks. If the service's list is the activity's own
        // object no index work is needed; if it does not match the new list the service plays
        // something else and nothing changes.
        if (audioService != null && newList != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.validate();
                if (!serviceList.isSame(playlist)) {
                    if (!serviceList.matches(newList)) {
                        return;
                    }
                    // The service list's index is trusted only when the item there is the
                    // service's current item; otherwise the current item is looked up in the new
                    // list, first as an item and then by uri. Example: if the reload moved the
                    // playing station from row 2 to row 5, indexOf finds row 5 and the new list is
                    // pointed there.
                    int index = serviceList.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(serviceList.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newList.indexOf(currentItem);
                            if (index == -1) {
                                index = newList.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the new list's own current index
                    // untouched.
                    if (newList.isValidIndex(index)) {
                        newList.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state before it replaces the
                // service's list.
                newList.playbackState = audioService.getPlaybackState();
            }
            // Also reached when the service had no list at all, so an empty service simply
            // receives the new one.
            audioService.setPlaylist(newList);
            audioService.playerType = 3;
        }
    }

    /**
     * Receives broadcasts from AudioService
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every broadcast is ignored unless the service is on this screen's list, so playback
            // started elsewhere never moves these controls.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.elnovan.tokyo.broadcast.STATE_CHANGED".equals(action)) {
                String playbackStateStr = intent.getStringExtra("com.elnovan.tokyo.extra.STATE");
                intent.getIntExtra("com.elnovan.tokyo.extra.PLAYER_TYPE", 0);
                // The state extra carries an enum constant name, and valueOf turns it back into a
                // PlaybackState.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(playbackStateStr);

                switch (state) {
                    // Preparing shows the new title from the service, switches to the pause
                    // button, ends any blink and restarts the clock from zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // Stopped resets the progress and clears the title unless it already shows
                        // the no-track text.
                        resetProgress();

                        // Update the play/pause button to reflect the new state correctly
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // Playing pulls title and position from the service, which also starts the
                        // once-a-second progress updates.
                        syncWithService();

                        // Show the proper play/pause button states
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        // Show the proper play/pause button states
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                    }

                // Reflect changes in the audio model
                RecyclerView.Adapter audioListViewAdapter = recyclerView.getAdapter();
                // Each state change redraws every row so the rows can reflect the new state.
                if (audioListViewAdapter != null) {
                    audioListViewAdapter.notifyDataSetChanged();
                }
            } else if ("com.elnovan.tokyo.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A position update moves the seek bar when it exists; the time text is
                    // updated either way.
                    int pos = intent.getIntExtra("com.elnovan.tokyo.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                } else {
                    int pos = intent.getIntExtra("com.elnovan.tokyo.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            } else if ("com.elnovan.tokyo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String newTitle = intent.getStringExtra("com.elnovan.tokyo.extra.NOW_PLAYING_TEXT");

                // An empty title becomes the no-track text. A non-empty title arriving while
                // stopped is blanked instead, unless the no-track text is what is shown now.
                if (newTitle == null || newTitle.length() == 0) {
                    newTitle = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    newTitle = "";
                }

                setTrackTitle(newTitle);
            } else if (!"com.elnovan.tokyo.broadcast.TRACK_CHANGED".equals(action)
                    && "com.elnovan.tokyo.broadcast.ERROR".equals(action)) {
                // Only ERROR reaches here; TRACK_CHANGED is registered in onStart but has no
                // branch. An error message replaces the title, and a missing one leaves the title
                // as it is.
                String error = intent.getStringExtra("com.elnovan.tokyo.extra.ERROR_MESSAGE");

                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Receives broadcasts from AudioCacheService
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives broadcasts from SetRingtoneService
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
     * Receives broadcasts from Radio177880_PlaylistManager
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.elnovan.tokyo.Radio177880.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Only hand the new list to the service if it is playing this list
                boolean playingSameList = !(audioService == null ||
                        audioService.getPlaylist() != null &&
                                !audioService.getPlaylist().matches(playlist));

                // Repeat is kept on every load, and shuffle is taken from getPlaylistMode,
                // not from the loaded file.
                Playlist.RepeatMode beforeRepeat = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode beforeShuffle = getPlaylistMode();

                // The manager hands the loaded list over through a static holder; a null result
                // leaves the current list and view unchanged.
                Playlist serviceList = Radio177880_PlaylistManager.getCurrentPlaylist();
                if (serviceList != null) {
                    playlist = serviceList;
                    playlist.repeatMode = beforeRepeat;
                    playlist.shuffleMode = beforeShuffle;

                    // The service is synced first so it keeps its place in the new list, then the
                    // rows are redrawn and the list is saved back through the manager before the
                    // service may get it outright.
                    syncPlaylistWithService(playlist);
                    refreshPlaylistView();
                    savePlaylist();

                    if (playingSameList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    syncWithService();

                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            startBlinking();
                        }
                    }
                }
            } else if ("com.elnovan.tokyo.Radio177880.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The saved list could not be used, so the list is rebuilt from the resources by
                // expanding it again.
                expandPlaylist();
            } else if ("com.elnovan.tokyo.Radio177880.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Only hand the new list to the service if it is playing this list
                boolean playingSameList = !(audioService == null ||
                        audioService.getPlaylist() != null &&
                                !audioService.getPlaylist().matches(playlist));

                // Same steps as a load but without a save, since expandPlaylist already asked the
                // manager to save after expanding.
                Playlist.RepeatMode beforeRepeat = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode beforeShuffle = getPlaylistMode();

                Playlist serviceList = Radio177880_PlaylistManager.getCurrentPlaylist();
                if (serviceList != null) {
                    playlist = serviceList;
                    playlist.repeatMode = beforeRepeat;
                    playlist.shuffleMode = beforeShuffle;

                    syncPlaylistWithService(playlist);
                    refreshPlaylistView();

                    if (playingSameList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The spinner stops after an expansion whether or not a list came back.
                stopRefreshAnimation();
            } else if (!"com.elnovan.tokyo.Radio177880.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.elnovan.tokyo.Radio177880.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The ERROR broadcast carries a PlaylistStatus constant name; only ERROR_EXPANDING
                // is acted on, by stopping the spinner that expandPlaylist started.
                String str = intent.getStringExtra("com.elnovan.tokyo.PlaylistManager.extra.STATUS");
                if (str != null) {
                    PlaylistStatus ps = PlaylistStatus.valueOf(str);

                    switch (ps) {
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

    private void setCurrentTimeText(String text) {
        // The view is looked up lazily, and nothing happens when the layout lacks it.
        if(currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void playTrack(int index) {
        // The activity's list moves to the row first, so the list handed to the service already
        // points at it. The item is read from the adapter, and nothing is sent when the adapter
        // has no item there or the service is not connected.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(index) : null;
        if (audioItem != null && audioService != null) {
            // The player gets the current playlist of the activity
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            // Playback starts through an intent to the service's play action carrying the row
            // index, rather than through a direct call on the binder.
            Intent audioIntent = new Intent(audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            audioIntent.putExtra("com.elnovan.tokyo.extra.TRACK_INDEX", index);
            startService(audioIntent);

            // Clearing the cached title view makes the next syncWithService write the service's
            // now-playing text.
            trackTitleView = null;

            // If the service is not bound it is bound now with the same intent, and
            // onServiceConnected syncs later; otherwise the controls are synced at once.
            if (!serviceBound) {
                serviceStartRequested = true;
                bindService(audioIntent, audioServiceConnection,
                        Context.BIND_AUTO_CREATE);
            } else {
                syncWithService();
            }
        }
    }

    private void setTrackTitle(String text) {
        // statusText is kept even when the view is missing, so onSaveInstanceState and the
        // receivers still know which text is shown.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Starts the service that sets the item as ringtone, notification or alarm sound.
     */
    private void setRingtone(int trackIndex, int type) {
        // Checks run in order: storage mounted, a playlist, a valid row, not a live stream, and
        // for the ringtone type a phone radio. Each failure shows its own toast and stops; only
        // then is SetRingtoneService started with the item, the list's folder and the
        // RingtoneManager type.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.elnovan.tokyo.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.elnovan.tokyo.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.elnovan.tokyo.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
    }

    private String getRingtoneTypeName(int type) {
        String typeName;

        // Any value other than the three RingtoneManager types throws IllegalArgumentException, so
        // callers must pass one of them.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return typeName;
    }

    private static String getEventName() {
        // Lower-cases Radio and appends _event, giving radio_event.
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    public void onItemClick(int trackIndex) {
        // Negative positions are ignored so playTrack only sees real rows.
        if (trackIndex < 0) {
            return;
        }

        playTrack(trackIndex);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Gets called by the list when the user long-clicks an item
     * @param menu - the context menu to add menu items to
     * @param position - the position of the requesting item
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {

        // Each entry uses its action as the group id and the row as the item id, which
        // onContextItemSelected decodes. Track info is offered only when the row has an item,
        // ringtone also needs a phone radio, and the other entries follow their flags.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem selectedItem = playlist.getItem(position);
            if (selectedItem != null) {
                menu.setHeaderTitle(selectedItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    private void expandPlaylist() {
        // Seeds the manager with a list built from the path and modes, then starts the manager's
        // EXPAND action with the resource array ids, the playlist file name and a
        // save-after-expanding flag. PlaylistManagerReceiver handles the expanded or error
        // broadcast, and the spinner runs until then.
        Intent intent = new Intent("com.elnovan.tokyo.Radio177880.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio177880_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);

        playlistExpander.path = "Radio177880/radio_playlist_630050_504518_177880";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        // Shuffle comes from the stored preference; repeat starts OFF here, and the receiver puts
        // the previous repeat mode back after the expansion.
        playlistExpander.shuffleMode = getPlaylistMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        // The class name is the playlist id, the same id the list built in onCreate gets.
        playlistExpander.playlistId = getClass().getName();

        Radio177880_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

        intent.putExtra("com.elnovan.tokyo.PlaylistManager.extra.FILES_RES_ID",
                 R.array.Radio177880_track_files);
        intent.putExtra("com.elnovan.tokyo.PlaylistManager.extra.TITLES_RES_ID",
                 R.array.Radio177880_track_titles);
        intent.putExtra("com.elnovan.tokyo.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                 R.array.Radio177880_track_descriptions);
        intent.putExtra("com.elnovan.tokyo.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                 R.array.Radio177880_track_types);
        intent.putExtra("com.elnovan.tokyo.PlaylistManager.extra.FILENAME",
                "Radio177880_playlist.json");
        intent.putExtra("com.elnovan.tokyo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshAnimation();
    }

    private void refreshPlaylistView() {
        // The adapter is created once and afterwards only given the new list, so the RecyclerView
        // keeps one adapter with this activity as its listener.
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_radio177880);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // The stored scroll row is restored after every refresh.
        restoreListPosition();
        // Same autoplay rule as onServiceConnected; whichever of the two first sees both the list
        // and the service consumes autoPlayTrack or shouldAutoPlay.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist serviceList = audioService.getPlaylist();
                boolean playingSameList = playlist.matches(serviceList);
                if (audioService.isStopped() || (audioService.isPaused() && !playingSameList)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                shouldAutoPlay = false;
            } else if (shouldAutoPlay) {
                Playlist serviceList = audioService.getPlaylist();
                boolean playingSameList = playlist.matches(serviceList);
                if (audioService.isStopped() || (audioService.isPaused() && !playingSameList)) {
                    playTrack(0);
                }
                shouldAutoPlay = false;
            }
        }
    }

    /**
     * Gets the shared prefs
     */
    private SharedPreferences getPrefs() {
        // A named preferences file shared with any screen that opens the same name, unlike the
        // getPreferences file used for the list position, which belongs to this activity class
        // alone.
        return this.getSharedPreferences("com.elnovan.tokyo.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Gets the playback mode
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        // The stored preference wins; without it the mode comes from the activity's list, then
        // from the service, then SEQUENTIAL. A stored name that matches no ShuffleMode constant
        // makes valueOf throw IllegalArgumentException.
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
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

    private void restoreListPosition() {
        SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
        if (pref != null) {
            // Row 0 is used when nothing was saved yet.
            int pos = pref.getInt("listIndex", 0);
            if(layoutManager != null) {
                layoutManager.scrollToPosition(pos);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // Saves the first fully visible row. When no row is fully visible, for example a
            // single row taller than the list, NO_POSITION comes back and 0 is stored.
            int scrollPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(scrollPosition == RecyclerView.NO_POSITION)
                scrollPosition = 0;  //if it isn't visible, it is at the top
            SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor ed = pref.edit();
                if (ed != null) {
                    ed.putInt("listIndex", scrollPosition);

                    // The list's playback state name and current index are stored next to the row
                    // under playerState and currentTrack.
                    if (playlist != null) {
                        // Save the state of the playlist
                        String stateStr = playlist.playbackState.name();
                        ed.putString("playerState", stateStr);

                        // Save the last index
                        int idx = playlist.getCurrentIndex();
                        ed.putInt("currentTrack", idx);
                    }

                    ed.commit();

                }
            }
        }
    }

    private void stopBlinking() {
        // The timer is stopped only when the time view exists, and the view is then forced visible
        // so a blink never leaves it hidden.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void resetProgress() {
        // The seek bar is looked up on demand; the clock text is reset even when no seek bar
        // exists.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private boolean isPlayingThisPlaylist() {
        // The test used by the receivers and the controls. It is true only when the service and
        // the list both exist and Playlist.matches accepts the service's list, so an equal list
        // held by the service counts, not only the same object.
        return audioService != null && playlist != null &&
            playlist.matches(audioService.getPlaylist());
    }

    /**
     * Returns true if the app may modify system settings.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;

        // Before API level 23 the grant comes with installation, so true is returned.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * Returns true if this device has telephony, false if it doesn't
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE reports a
        // device without one.
        boolean hasPhone = tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

        return hasPhone;
    }

    /**
     * Checks if external storage is mounted.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Starts the refresh indicator, or remembers to start it once the menu item exists.
     */
    private void startRefreshAnimation() {
        // Expanding the refresh item's action view shows the spinner; before onCreateOptionsMenu
        // has found the item, the request is parked in startProgressWhenReady and replayed there.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Stops the refresh indicator.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Also drops a parked request, so the next menu build does not restart the spinner.
        startProgressWhenReady = false;
    }

    /**
     * Updates the controls from the state of the audio service.
     */
    private void syncWithService() {
        // Title, position and playing state are pulled from the service only when it holds this
        // list.
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                // The title is taken from the service only after the view reference was cleared,
                // as playTrack and onStop do, so a title set by a broadcast is not overwritten on
                // every sync.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int pos = audioService.getPosition();

                String posStr;
                // A position of -1 means the service reports none, and 0:00 is shown.
                if(pos != -1) {
                    posStr = TimeFormatter.format(pos);
                } else {
                    posStr = "0:00";
                }
                setCurrentTimeText(posStr);
                if (audioService.isPlaying() && currentTimeView != null) {
                    // Starts the one-second progress loop while playing; the loop reschedules
                    // itself for as long as playback continues.
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Asks the playlist manager to save the current playlist.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.elnovan.tokyo.Radio177880.PlaylistManager.action.SAVE", null,
                this, Radio177880_PlaylistManager.class);
        intent.putExtra("com.elnovan.tokyo.PlaylistManager.extra.FILENAME",
                "Radio177880_playlist.json");
        // The list travels through the manager's static holder rather than inside the intent, so
        // it is set just before the service is started.
        Radio177880_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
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
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio177880_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isParentReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code of requestWriteSettings. With the grant in place the ringtone
        // request resumes at the storage permission step; without it the pending request is
        // dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Keeps the seek bar and time text up to date while playing.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            // Polls the service once a second while it reports playing, posting itself on the seek
            // bar when present and otherwise on the time view, and stops rescheduling once
            // playback ends.
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();

                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            Intent audioIntent = null;
            // Play hands this list to the service and starts the play action at the list's current
            // row, or at row 0 without a list.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioIntent = new Intent(audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());

                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    audioIntent.putExtra("com.elnovan.tokyo.extra.TRACK_INDEX", index);
                    audioIntent.putExtra("com.elnovan.tokyo.extra.PLAYER_TYPE", 3);
                    startService(audioIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    audioIntent = new Intent(audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(audioIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    audioIntent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(audioIntent);
                }
            } else if (id == R.id.prev) {
                // Previous and next go to the service only when it plays this list; otherwise only
                // the highlighted row moves in the activity's list and the rows are redrawn, with
                // nothing played.
                if (isPlayingThisPlaylist()) {
                    audioIntent = new Intent(audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(audioIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter audioListViewAdapter = recyclerView.getAdapter();
                        if (audioListViewAdapter != null) {
                            audioListViewAdapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    audioIntent = new Intent(audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(audioIntent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter audioListViewAdapter = recyclerView.getAdapter();
                        if (audioListViewAdapter != null) {
                            audioListViewAdapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the stored mode, not on
                // the list's own field.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from OFF when
                // there is no list.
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

    // Called when an item of a list row's context menu is selected
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id holds the row number of the list item
        int position = item.getItemId();

        // An id of -1 is not a row index, so such an item is passed to the superclass.
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        AudioItem audioItem;

        Intent contextIntent;
        RecyclerView.Adapter audioListViewAdapter;
        boolean changeData = false;
        boolean trackEvent = false;

        // The group id picks the action. Groups 1 to 3 first need the write-settings grant,
        // through requestWriteSettings, and then the storage permission, through
        // setRingtoneWithPermission.
        switch (item.getGroupId()) {
            case 1: // if they want to set a ringtone
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, position);
                    } else {
                        requestWriteSettings(1, position);
                    }
                }
                break;

            case 2: // if they want to set a notification sound
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, position);
                    } else {
                        requestWriteSettings(2, position);
                    }
                }
                break;

            case 3: // if they want to set an alarm sound
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, position);
                    } else {
                        requestWriteSettings(3, position);
                    }
                }
                break;

            case 4: // if they want to share the item
                if (shareMenuEnabled) {
                    Intent shareIntent = null;
                    String itemString = null;

                    if (playlist == null) {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    } else {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            itemString = describeItem(audioItem);

                            // When the built text is empty, the app name found through
                            // fallbackNameRes is put into the same listening_to format instead.
                            if (itemString.length() == 0) {
                                itemString = getString(
                                        R.string.listening_to,
                                        AppUtils.getAppName(this, fallbackNameRes));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, itemString);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            case 6:
                // Get track info
                if (playlist != null) {
                    // Showing GET_INFO_DIALOG starts the lookup, because onPrepareDialog begins
                    // the task for pendingItem.
                    audioItem = playlist.getItem(position);

                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(GET_INFO_DIALOG);
                    }
                }

                break;

            case 11:
                // Download the file to the cache and play it once it is there
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null &&
                            track.isDownloadable() &&
                            !track.type.isLiveStream()) {
                        // Downloads into the cache and plays afterwards: a PendingIntent for the
                        // service's play action, carrying the row, playlist id, manager prefix,
                        // title and a nested PendingIntent that loads the saved playlist file,
                        // goes to the cache. Each PendingIntent gets its own request code from
                        // IdGenerator so the system keeps them apart.
                        int requestCode = IdGenerator.next();

                        Playlist p = playlist;
                        String title = track.title;
                        Intent playIntent = new Intent("com.elnovan.tokyo.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);
                        playIntent.putExtra("com.elnovan.tokyo.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.elnovan.tokyo.extra.PLAYER_TYPE", 3);
                        if (p != null) {
                            playIntent.putExtra("com.elnovan.tokyo.extra.PLAYLIST_ID", p.id);
                        }
                        playIntent.putExtra("com.elnovan.tokyo.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio177880_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.elnovan.tokyo.extra.TITLE",
                                    title);
                        }

                        Intent loadIntent = Radio177880_PlaylistManager.createLoadIntent(this,
                                "Radio177880_playlist.json");
                        playIntent.putExtra("com.elnovan.tokyo.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this,
                                        IdGenerator.next(),
                                        loadIntent,
                                        0));

                        PendingIntent pendingIntent = PendingIntent.getService(this,
                                requestCode,
                                playIntent,
                                0);

                        if (pendingIntent != null) {
                            // A connected cache service gets a direct call; otherwise the same
                            // request is sent as a DOWNLOAD intent with AUTOPLAY set and the
                            // pending play intent attached.
                            if (audioCacheService != null) {
                                audioCacheService.download(track.uri, false, true, pendingIntent);
                            } else {
                                // Start playing once the file is cached
                                contextIntent = new Intent("com.elnovan.tokyo.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                contextIntent.putExtra("com.elnovan.tokyo.extra.FROM_URI", track.uri);
                                contextIntent.putExtra("com.elnovan.tokyo.extra.AUTOPLAY", true);
                                contextIntent.putExtra("com.elnovan.tokyo.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                startService(contextIntent);
                            }
                            trackEvent = true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                // add the file to the cache (download it to local storage)
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null &&
                            track.isDownloadable() &&
                            !track.type.isLiveStream()) {
                        // Same download path as group 11 but without autoplay, so the file is only
                        // stored.
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(track.uri);
                        } else {
                            contextIntent = new Intent("com.elnovan.tokyo.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            contextIntent.putExtra("com.elnovan.tokyo.extra.FROM_URI",
                                    track.uri);
                            contextIntent.putExtra("com.elnovan.tokyo.extra.AUTOPLAY", false);
                            startService(contextIntent);
                        }
                    }
                }
                break;

            case 13:
                // cancel the download of the file
                if (playlist != null && audioCacheService != null) {
                    AudioItem currentItem = playlist.getItem(position);

                    if (currentItem != null) {
                        audioCacheService.cancelDownload(currentItem.uri);
                    }
                }

                break;

            case 14:
            case 15:
                // Both groups start playback of the row through playTrack.
                playTrack(position);
                trackEvent = true;
                break;

            // Pause and stop are sent only when the service is playing this list and the playlist
            // is on this row.
            case 16:
                // The service's player type and autoplay flag are set the way playTrack sets them
                // before the pause action is sent.
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    contextIntent = new Intent(audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(contextIntent);
                }
                break;

            case 17:
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    contextIntent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());

                    startService(contextIntent);
                }
                break;

            case 18: // if they want to set place to 0
                // For the current row of the playing list the service is reset and the cached
                // progress zeroed; for any other row only the cached progress is zeroed, and only
                // with a connected cache service. The rows are redrawn only when something
                // changed.
                if (audioService != null && playlist != null) {
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        audioService.reset();

                        if (audioCacheService != null) {
                            // Set the cache's position
                            audioCacheService.setItemProgress(
                                    playlist.getUri(position),
                                    0);
                        }

                        changeData = true;
                    } else if (audioCacheService != null) {
                        // Set the cache's position
                        audioCacheService.setItemProgress(
                                playlist.getUri(position),
                                0);

                        changeData = true;
                    }

                    if (changeData) {
                        audioListViewAdapter = recyclerView.getAdapter();
                        if (audioListViewAdapter != null) {
                            audioListViewAdapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19:
                // remove the file from the cache (remove it from local storage)
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        // The cached copy is deleted directly, or through a DELETE intent when the
                        // cache service is not connected.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(selectedItem.uri);
                        } else {
                            contextIntent = new Intent("com.elnovan.tokyo.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            contextIntent.putExtra("com.elnovan.tokyo.extra.FROM_URI", selectedItem.uri);
                            startService(contextIntent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        if (trackEvent) {
            getEventName();
            getActivityTitleForAnalytics();
        }

        return true;
    }

    @Override
    public void onDestroy() {
        // Cancels a running info lookup so its result is not delivered to an activity that is
        // going away.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnVal = false;

        switch(item.getItemId()) {
            case R.id.share:
                String currentlyPlayingText = "";

                // Share text is the service's now-playing text, unless it is the no-track text,
                // followed by the item uri; without a service track it is the described current
                // item of this list; with neither, listening_to with the app name.
                if (audioService != null && audioService.hasTrack()) {
                    String playbackText = audioService.getNowPlayingText();

                    if (playbackText != null && playbackText.length() > 0 &&
                            !playbackText.equals(getString(R.string.no_track))) {
                        currentlyPlayingText = getString(R.string.listening_to, playbackText);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.hasUri()) {
                            if (currentlyPlayingText.length() > 0) {
                                currentlyPlayingText += " ";
                            }
                            currentlyPlayingText += currentItem.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    currentlyPlayingText = describeItem(currentItem);
                }

                if (currentlyPlayingText.length() == 0) {
                    currentlyPlayingText = getString(R.string.listening_to,
                            AppUtils.getAppName(this, fallbackNameRes));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, currentlyPlayingText);

                startActivity(shareIntent);

                returnVal =  true;
                break;

            case R.id.stop:
                Intent audioIntent = null;

                if (audioService != null) {
                    audioIntent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(audioIntent);
                }

                returnVal =  true;
                break;

            case R.id.refresh:
                saveListPosition();
                // Refresh saves the scroll position first, then re-expands the list from the
                // resources; the spinner runs until the expanded or expand-error broadcast.
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                returnVal =  true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                returnVal =  true;
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                returnVal =  true;
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                returnVal =  true;
                break;

            case R.id.repeat_mode_off:
                // Repeat menu items are handled only when a list exists; without one returnVal
                // stays false and the superclass sees the item.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    returnVal =  true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    returnVal =  true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    returnVal =  true;
                }
                break;

            default:
                // The item selected was not our item.  Propagate as normal.
                returnVal = false;
                break;
        }

        // The superclass only sees items that were not handled here.
        return returnVal || super.onOptionsItemSelected(item);
    }

    private void showToast(final String message) {
        if (message != null && message.length() > 0) {
            // One Toast is reused, so quick successive messages replace each other on screen
            // instead of queueing.
            if (toast == null) {
                toast = Toast.makeText(Radio177880.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private Toast toast = null;

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Request codes equal the ringtone types passed by setRingtoneWithPermission. A denial, or
        // an empty result as when the request is interrupted, does nothing, and the pending fields
        // are cleared after every result, including codes handled by the superclass.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position is stored on each pause so restoreListPosition can return to it.
        saveListPosition();

        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case TRACK_INFO_DIALOG:
                // Runs each time a managed dialog is shown. For the info dialog each optional
                // section, with its heading, divider and text, is visible only when its value is
                // non-empty, so a stream hides artist, album and year and a file hides the stats.
                if (showingTrackInfo && trackInfoView != null) {
                    // Set the dialog field values
                    TextView tv;
                    View v;

                    tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        tv.setText(trackInfoTitle != null &&
                                trackInfoTitle.length() > 0 ?
                                trackInfoTitle :
                                getString(R.string.track_has_no_title));
                    }

                    v = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (v != null) {
                            v.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    v = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (v != null) {
                            v.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    v = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (v != null) {
                            v.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    v = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (v != null) {
                            v.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    v = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (v != null) {
                            v.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the new text is laid out;
                            // before layout the scroll view has no content height to scroll
                            // within.
                            ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (sv != null) {
                                final ScrollView scrollView = sv;
                                sv.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case GET_INFO_DIALOG:
                // Live items fetch stream statistics unless their url is the last one that failed,
                // which gets empty stats right away. Assets are read from the package, and
                // everything else goes through StreamInfoTask. A stream without stats shows empty
                // stats, and a file's tags fill the dialog.
                if (pendingItem != null) {
                    final AudioItem currentItem = pendingItem;
                    if (currentItem.type.isLiveStream()) {
                        if (isNewFailedUrl(currentItem.uri)) {
                            this.pendingItem = currentItem;
                            // Fetch the stream statistics from the server
                            RemoteTrackInfoTask.ResultListener listener = new RemoteTrackInfoTask.ResultListener() {
                                @Override
                                public void onResult(StreamStats result) {
                                    StreamStats stats;
                                    // result is declared StreamStats, so instanceof only filters
                                    // out null, which becomes the empty stats.
                                    if (result instanceof StreamStats) {
                                        stats = result;
                                    } else {
                                        stats = StreamStats.empty();
                                    }
                                    showTrackInfo(currentItem, stats);
                                }

                                @Override
                                public void onError(String html, int code) {
                                    // A page without stats (-1) or an error status (-3) is not asked again.
                                    if ((code == -3) || (code == -1)) {
                                        // The string stored is the one the task passes back, and
                                        // isNewFailedUrl compares it with the item's uri on the
                                        // next request.
                                        lastFailedUrl = html;
                                    }
                                }
                            };
                            RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                            pendingTask = task;
                            task.execute(new String[]{currentItem.uri});
                        } else {
                            showTrackInfo(currentItem, StreamStats.empty());
                        }
                    } else {
                        this.pendingItem = currentItem;
                        // The tag result fills the info fields, and a null result leaves artist,
                        // album and year empty. The progress dialog is removed and the pending
                        // state cleared before the info dialog opens.
                        TrackInfoCallback listener = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(TrackInfo result) {
                                removeDialog(GET_INFO_DIALOG);
                                pendingTask = null;
                                pendingItem = null;
                                trackInfoTitle = currentItem.title;
                                trackInfoArtist = result != null ? result.artist : "";
                                trackInfoAlbum = result != null ? result.album : "";
                                trackInfoYear = result != null ? result.year : "";
                                trackInfoShoutcast = "";
                                trackInfoDescription = currentItem.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(TRACK_INFO_DIALOG);
                            }
                        };

                        if (currentItem.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            pendingTask = task;
                            try {
                                String url = currentItem.uri;
                                String folder = playlist.folder;
                                // The asset path is the list's folder plus the uri, so folder
                                // radio and uri a.mp3 give radio/a.mp3; a null or empty folder
                                // uses the uri alone.
                                String fileName = folder != null && !"".equals(folder)
                                        ? folder + "/" + url : url;
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
                            } catch (IOException ioe) {
                                ioe.printStackTrace();

                                // When openFd fails, for example for a missing or compressed
                                // asset, the lookup is abandoned and the progress dialog is
                                // replaced by an error toast through the handler.
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(GET_INFO_DIALOG);
                                            showToast(getString(R.string.error_could_not_get_selected_item));
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamInfoTask task = new StreamInfoTask(listener);
                            pendingTask = task;
                            task.execute(new String[]{currentItem.uri});
                        }
                    }
                } else {
                    // A dialog prepared again with no pending item has nothing to fetch, so it
                    // closes itself with an error toast.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(GET_INFO_DIALOG);
                                showToast(getString(R.string.error_could_not_get_selected_item));
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Reload or re-expand the playlist when coming back to the activity
        if (playlistExpandable) {
            AdManager.refresh();

            // The manager's last status decides: an expanded list is expanded again, and a saved
            // one is loaded if it is no older than 86400000 ms, one day.
            PlaylistStatus status = Radio177880_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    private void loadPlaylist(long maxAgeMilliseconds) {
        // Starts the manager's LOAD action with the playlist file name and the maximum age as
        // extras; PlaylistManagerReceiver handles the loaded and not-loaded broadcasts.
        Intent intent = new Intent("com.elnovan.tokyo.Radio177880.PlaylistManager.action.LOAD", null,
                this, Radio177880_PlaylistManager.class);
        intent.putExtra("com.elnovan.tokyo.PlaylistManager.extra.FILENAME",
                "Radio177880_playlist.json");
        intent.putExtra("com.elnovan.tokyo.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliseconds);
        startService(intent);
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
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // A lookup in progress is saved as its item, so the recreated activity still has it when
        // the restored progress dialog is prepared again.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog just before saving, so the stored value
        // matches what the user sees.
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Binds to the audio service and registers the broadcast receivers.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Binds with BIND_AUTO_CREATE, which creates the service when needed without starting it;
        // playTrack starts it with startService, so it stays alive after this screen unbinds.
        if (!serviceBound && !serviceStartRequested) {
            serviceStartRequested = true;

            Intent audioIntent = new Intent("com.elnovan.tokyo.audio.action.START", null,
                    this, AudioService.class);
            audioIntent.putExtra("com.elnovan.tokyo.extra.PLAYER_TYPE", 3);
            bindService(audioIntent, audioServiceConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // Setup intent filter for receiving messages broadcast by AudioService
        if (audioServiceReceiver == null) {
            // Receivers are created only when absent, since onStop unregisters and nulls them;
            // this keeps one registration per start.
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

        // Setup intent filter for receiving messages broadcast by SetRingtoneService
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elnovan.tokyo.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.elnovan.tokyo.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Setup intent filter for receiving messages broadcast by Radio177880_PlaylistManager
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elnovan.tokyo.Radio177880.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.elnovan.tokyo.Radio177880.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.elnovan.tokyo.Radio177880.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.elnovan.tokyo.Radio177880.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.elnovan.tokyo.Radio177880.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // audioService may still hold the instance from before onStop, so the controls are
        // refreshed before the new connection arrives.
        syncWithService();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Sets the menu options on the toolbar
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share item is pinned to the toolbar with its icon, or removed when
        // shareActionVisible is off.
        if (shareActionVisible) {
            // Set the share action
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Refresh exists only when needRefreshAction is set; its item is kept for the spinner, and
        // a spinner requested earlier starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStop() {
        super.onStop();

        // Save the playlist unless the manager is already saving it
        if (playlistExpandable && !Radio177880_PlaylistManager.isBusySaving(this)) {
            savePlaylist();
        }

        // Stopping cancels the cache scan, whose loop checks isCancelled between rows.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds even when only a bind request is pending, and resets both flags so the next
        // onStart binds again.
        if (serviceBound || serviceStartRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceStartRequested = false;
        }
        stopBlinking();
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

        // Cached views are dropped so the next syncWithService rereads the title from the service.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int colorId, int swatchId) {

        // colorId paints the control bar background, and swatchId, which may be -1, picks the tint
        // through applyToolbarColor.
        if (colorId != -1) {
            swatchColor = colorId;
            LinearLayout audioPlaybackHoverBar = (LinearLayout) findViewById(R.id.music_controls);
            if (audioPlaybackHoverBar != null) {
                audioPlaybackHoverBar.setBackgroundColor(swatchColor);
            }
        }
        applyToolbarColor(swatchId);
    }

    /**
     * Colors the playback controls; -1 takes the color from the toolbar theme.
     */
    private void applyToolbarColor(int colorId) {
        // With -1 the toolbar theme's color is used when a theme is set; otherwise primaryColor
        // keeps its old value. The accent is derived from the primary color within the toolbar
        // theme, and the play, pause and stop icons are tinted with SRC_IN while the title and
        // time texts are recolored.
        if (colorId == -1) {
            // Use theme colors instead
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                colorId = ThemeUtils.getToolbarColor(ThemeUtils.getThemedContext(this, themeId));
                primaryColor = colorId;
            }
        } else {
            primaryColor = colorId;
        }

        accentColor = primaryColor;
        int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarThemeId), primaryColor);
        }

        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }

        iv = (ImageView) findViewById(R.id.stop);
        if (iv != null) {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            default:
                dialog = super.onCreateDialog(id);
                break;

            // The info view is inflated once and kept in trackInfoView, which onPrepareDialog
            // fills and onSaveInstanceState reads the scroll offset from.
            case TRACK_INFO_DIALOG:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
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
                        })
                        .create();
                break;

            case GET_INFO_DIALOG:
                // Cancelling the progress dialog cancels the lookup and removes the dialog so the
                // next request builds a fresh one; with no task running, cancel only closes it.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;

                            pendingItem = null;

                            removeDialog(GET_INFO_DIALOG);
                        }
                    }
                });
                break;
        }

        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set before anything else, because onStart registers the receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio177880_activity_title);

        // The control bar stub is filled with the radio controls; with NO_ID the inflated view
        // keeps the id from its own layout, and a failed inflate hides the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons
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

        // Hookup the list
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once per instance from AppUtils and used as the app name fallback in share
        // texts.
        if (fallbackNameRes == -1) {
            fallbackNameRes = AppUtils.getStationId(this);
        }

        boolean desireTrackInfo;

        // Restores the info dialog state; a pending lookup also counts as wanting track info,
        // which changes the load age below.
        if (savedInstanceState != null) {
            desireTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = desireTrackInfo;
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                desireTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            desireTrackInfo = false;
        }

        boolean fromNotification;
        // Was this screen launched from an intent that says to play something right away?
        Intent i = getIntent();
        if (i != null) {
            // The intent's AutoPlayTrack is honoured only on a fresh start, so recreation after
            // rotation does not play it again.
            autoPlayTrack = savedInstanceState == null ? i.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = i.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        // General autoplay applies only to a fresh start that was not opened with the
        // fromNotification extra.
        shouldAutoPlay = savedInstanceState == null && !fromNotification;

        // If the manager is not loading, an expandable list is loaded from file, with an age limit
        // of 86400000 ms, or 0 when a track info dialog is shown or wanted, and a plain list is
        // built straight from the resources. During a load its broadcast will bring the list.
        if (!Radio177880_PlaylistManager.isBusyLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio177880_track_types,
                    R.array.Radio177880_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !desireTrackInfo ? 86400000L : 0L);
            } else {
                // Build the playlist straight from the resources
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.path = "Radio177880/radio_playlist_630050_504518_177880";
                Playlist.PlaylistExpander resourceExpander = playlistExpander.withTracks(this,
                        R.array.Radio177880_track_files,
                        R.array.Radio177880_track_titles,
                        R.array.Radio177880_track_descriptions,
                        R.array.Radio177880_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.playlistId = getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistView();
            }
        } else {
            // During a load the expandable flag is computed only on a fresh start; after
            // recreation it came from the saved state.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio177880_track_types,
                        R.array.Radio177880_track_files);
            }

            // A running expansion gets its spinner back after recreation.
            if (Radio177880_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        setVolumeControlStream(3);

        // Display an ad banner
        AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Tints the controls with the theme color until onToolbarSwatchReady supplies a swatch.
        applyToolbarColor(-1);
    }

    /**
     * Brings the cache state of the playlist items in line with the files and the player.
     */
    final class CacheStatusTask extends AsyncTask {
        /**
         * Set by whoever creates the task; doInBackground reaches the activity's list and both
         * services through it.
         */
        Radio177880 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Walks the playlist off the main thread, reconciling each cached entry with the files
            // on disk and with the player. It stops early when cancelled and returns whether
            // anything changed, which onPostExecute uses.
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                // Caching counts as enabled only while external storage is mounted, and queued
                // downloads restart only when the network is available.
                boolean cachingEnabled = isExternalStorageMounted();
                boolean autoDownload = NetworkState.isAvailable();
                if (activity.audioService != null) {
                    boolean playingThisList = activity.playlist.matches(activity.audioService.getPlaylist());
                    // For another list the current item is AudioItem.empty(), so no row counts as
                    // current.
                    AudioItem currentItem = playingThisList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String url = track.uri;
                            boolean isCurrent = track.isSameAs(currentItem);
                            if (activity.audioCacheService.isCached(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                // A pinned entry is unpinned when its file is gone or storage is
                                // not mounted.
                                if (cacheItem.pinned) {
                                    if (!(cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemPinned(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemPinned(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloadable, non-live items start downloading when the
                                // network is up; a playing or streaming mark on any row that is
                                // not the current one becomes STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(track.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && (!playingThisList || !isCurrent)) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row gets STREAMING or PLAYING while playing and PAUSED
                            // when paused; a stopped player leaves it alone.
                            if (playingThisList && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setItemStatus(url, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a player only the pin reconciliation runs; the continue statements
                    // skip rows that need no change, so changed is set only for rows actually
                    // touched.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String url = track.uri;
                            if (activity.audioCacheService.isCached(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.pinned) {
                                    if (cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemPinned(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemPinned(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The rows are redrawn only after a finished, uncancelled scan that changed something,
            // on the main thread.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
