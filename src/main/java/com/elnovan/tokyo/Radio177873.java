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
 * Serves as the click listener for the player buttons and as both callbacks of PlaylistAdapter:
 * row taps arrive in onItemClick and long-press menus in onCreateItemContextMenu, and both pass a
 * playlist index.
 */
public class Radio177873 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean logEnabled = true;
    /**
     * Static, so one helper is shared by every instance of this activity; it is used only by
     * isParentReachable.
     */
    private static AndromoActivity.ActivityHelper parentHelper = new AndromoActivity.ActivityHelper();

    /**
     * Last text given to setTrackTitle. It is saved across recreation, and the Stopped and
     * now-playing handlers compare it with the no_track string to decide whether to blank the
     * title.
     */
    private String statusText;
    private TextView trackTitleView;

    private LocalBroadcastManager broadcastManager;
    private AudioService audioService;
    /**
     * serviceBinding is true from bindService until onStop, and serviceBound becomes true only in
     * onServiceConnected. onStart checks both so it never binds twice, and onStop unbinds when
     * either is set, including a bind that has not connected yet.
     */
    private boolean serviceBinding = false;
    private boolean serviceBound = false;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private ImageButton pauseButton;
    private ImageButton playButton;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    private CacheLoader cacheData;
    /**
     * Holds a ringtone request code (1 to 3, not a RingtoneManager type) while a permission dialog
     * or the settings screen is open; -1 means nothing is pending.
     */
    private int pendingRingtoneType = -1;
    /**
     * Track index for the pending ringtone request. Every path that ends the request (grant,
     * refusal, cancel, completion) resets it to -1 together with pendingRingtoneType.
     */
    private int pendingTrackIndex = -1;
    private CacheSyncTask syncTask;
    /**
     * Resolved once in onCreate through AppUtils.getStationId; used only to name the app in the
     * generic share message.
     */
    int stationId = -1;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private ImageButton stopButton;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private boolean autoPlay;
    /**
     * Index taken from the launching intent on a fresh creation. Whichever of onServiceConnected
     * or refreshList first finds both the playlist and the service available consumes it and
     * resets it to -1, so it plays at most once.
     */
    private int autoPlayTrackIndex = -1;
    private int toolbarColor;
    private int themeColor = -536870913;
    private int accentColor = -536870913;
    private boolean configChanging;
    private boolean playlistExpandable;
    /**
     * Set by showRefreshAction when the refresh menu item does not exist yet, so that
     * onCreateOptionsMenu can expand it once the menu is built; saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * True only for an expandable playlist; onCreateOptionsMenu keeps the refresh item when this
     * is set and removes it otherwise.
     */
    private boolean refreshNeeded;
    private MenuItem refreshItem;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * True while the track info dialog is shown. The dialog's button and cancel listeners clear
     * it, and onPrepareDialog fills the dialog only when it is set.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose details are being fetched. Non-null means the progress dialog is pending; it is
     * saved as a parcelable so a recreated activity can restart the lookup.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * URI of a live stream whose remote lookup failed with one of the recorded error codes. It is
     * written from the lookup callback, and isNewHtml returns false for that URI so the lookup is
     * skipped next time.
     */
    volatile String lastBadHtml;
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so posted runnables run on the main thread; it is used to move
     * dialog work off background callbacks.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation captured at the end of onCreate; -1 until then.
     */
    private int lastRotation = -1;

    // Toggles the visibility of the current time while playback is paused
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick applies the current flag and then flips it, so the time text alternates
            // between visible and invisible. The null check is needed because currentTimeView is
            // looked up lazily.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE :
                        View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Receives the bound AudioService. When it connects it reconciles the service's playlist with
     * this activity's playlist and performs any auto-play requested at creation.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the service through a reference whose get() can yield null, which
            // is why the steps below check audioService before using it.
            audioService = (AudioService) (((ServiceBinder) service).serviceReference
                    .get());
            serviceBound = true;

            if (audioService != null) {
                updateNowPlaying();
            }

            // A service that is already paused on this playlist when the activity connects gets
            // the blinking time display straight away.
            if (audioService != null && isPlayingThisPlaylist() &&
                    audioService.getPlaybackState() == AudioService.PlaybackState
                            .Paused) {
                startBlink();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // An idle service with no tracks simply takes this playlist. When the service
                // already holds a matching playlist, the activity adopts the service's instance
                // instead, so both share one object with its current index and playback state, and
                // the adapter is pointed at it.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;

                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // Auto-play happens only when it will not interrupt something: the service is
                // stopped, or it is paused on a different playlist. For example, a service paused
                // on this same playlist is left paused.
                boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                boolean canPlay = audioService.isStopped() ||
                        (audioService.isPaused() && !isSamePlaylist);
                // An explicit auto-play index takes precedence over plain auto-play, which starts
                // at track 0. Both flags are cleared even when nothing played, so reconnecting
                // later cannot start playback again.
                if (autoPlayTrackIndex >= 0) {
                    if (canPlay) {
                        playTrack(autoPlayTrackIndex);
                    }

                    autoPlayTrackIndex = -1;
                    autoPlay = false;
                } else if (autoPlay) {
                    if (canPlay) {
                        playTrack(0);
                    }

                    autoPlay = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is reset; audioService keeps its last reference until onDestroy
            // clears it.
            serviceBound = false;
        }
    };

    /**
     * Connection for AudioCacheService. Once connected it points the service at the shared cache
     * file and folds this activity's own cache file into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) (((ServiceBinder) service).serviceReference
                    .get());
            cacheServiceBound = true;

            // The current file must be set before mergeAndDelete, which merges the named
            // per-activity file into that current file.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Radio177873_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // cacheService is left as is; only the bound flag and cacheData are reset.
            cacheServiceBound = false;
            cacheData = null;
        }
    };

    /**
     * Builds the listening_to message for a track. A titled track with metadata gives "title
     * (album, artist, year)", leaving out empty parts; for example title "Song", no album, artist
     * "Band" and year "1999" give "Song (Band, 1999)". If the track has a URI it is appended after
     * a space. An untitled track uses its URI alone, and a null track gives an empty description;
     * the result is still wrapped in the format string.
     */
    private String describeTrack(AudioItem track) {
        String description = "";

        if (track != null) {
            String title = track.title;
            if (title != null && title.length() > 0) {
                String album = track.album;
                String artist = track.artist;
                String year = track.year;

                boolean haveAlbum = false;
                boolean haveArtist = false;
                boolean haveYear = false;

                if (album != null && album.length() > 0) {
                    haveAlbum = true;
                }
                if (artist != null && artist.length() > 0) {
                    haveArtist = true;
                }
                if (year != null && year.length() > 0) {
                    haveYear = true;
                }

                // The details are added only when at least one of album, artist or year is
                // present, so a bare title gets no empty parentheses.
                if (haveAlbum || haveArtist || haveYear) {
                    String details = title + " (";

                    // Commas separate only the parts that are present, in the fixed order album,
                    // artist, year.
                    if (haveAlbum) {
                        details += album;

                        if (haveArtist) {
                            details += (", " + artist);
                        }

                        if (haveYear) {
                            details += (", " + year);
                        }
                    } else if (haveArtist) {
                        details += artist;

                        if (haveYear) {
                            details += (", " + year);
                        }
                    } else if (haveYear) {
                        details += year;
                    }

                    title = details + ")";
                }

                if (track.hasUri()) {
                    description = (title.length() > 0 ? title + " " : title) + track.uri;
                } else {
                    description = title;
                }
            } else {
                // With no title, the URI becomes the whole description when it is non-empty;
                // otherwise the description stays empty.
                title = track.uri;
                if (title != null && title.length() > 0) {
                    description = track.uri;
                }
            }
        }

        // The description is always passed through the listening_to format string, even when it is
        // empty.
        return getString(R.string.listening_to, new Object[]{description});
    }

    /**
     * The request code is the ringtone request code that setRingtoneWithPermission passed to
     * requestPermissions, so it tells which kind of sound to set. Only the first grant result is
     * checked, because a single permission was requested.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case NOTIFICATION_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case ALARM_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared for every request code, including ones handled by the superclass, so a stale
        // ringtone request cannot run later.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Second step of setting a sound, after write-settings access. If external storage write
     * permission is missing it either explains first through a dialog or requests it directly,
     * using the ringtone request code as the permission request code so onRequestPermissionsResult
     * can resume. With the permission already granted, the request code is mapped to a
     * RingtoneManager type and the sound is set at once.
     */
    private void setRingtoneWithPermission(int ringtoneType, int trackIndex) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest
                .permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog is shown only when the platform says an explanation is due;
            // otherwise the request goes straight to the system prompt.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest
                    .permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener listener = new DialogInterface
                        .OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                // The listener runs after this method has returned, so it reads
                                // the pending field instead of the parameter; both hold the same
                                // request code.
                                ActivityCompat.requestPermissions(Radio177873.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRingtoneType);
                                break;

                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                // The negative button and any other button both drop the pending
                                // request.
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface
                        .OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showConfirmDialog(message, listener, cancelListener);
            } else {
                // The ringtone request code doubles as the permission request code.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            // Request codes 1, 2 and 3 map to ringtone, notification and alarm; any other value
            // sets nothing but still clears the pending fields.
            switch (ringtoneType) {
                case RINGTONE_REQUEST_CODE:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case NOTIFICATION_REQUEST_CODE:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case ALARM_REQUEST_CODE:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Below Android M, changing system sounds needs no separate user grant, so the answer is true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        // Not really a permission, but special access granted from the user in Settings
        return Settings.System.canWrite(this);
    }

    /**
     * Sounds are copied to external storage by SetRingtoneService, so setRingtone refuses to start
     * when the storage state is not MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * First step of setting a sound on devices that need write-settings access. It stores the
     * request, asks the user to confirm, and on confirmation opens the system screen for this
     * app's package; onActivityResult picks the request up again under RESULT_WRITE_SETTINGS.
     */
    private void requestWriteSettingsPermission(int ringtoneType, final int trackIndex) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;

        String message = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_POSITIVE: {
                        // The package URI makes the system screen show the toggle for this app
                        // only.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.elnovan.tokyo"));
                        startActivityForResult(intent, RESULT_WRITE_SETTINGS);
                    }
                    break;

                    case Dialog.BUTTON_NEGATIVE:
                    default:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(message, listener, cancelListener);
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; cancelling
     * through back or an outside touch goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(R.string.ok_button, listener)
                .setNegativeButton(R.string.cancel_button, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Evaluates to "radio_event".
     */
    private static String getAnalyticsEvent() {
        return "Radio".toLowerCase() + "_event";
    }


    /**
     * On return from the write-settings screen the grant is checked again, because the result code
     * does not say whether access was given. If it was, the stored request continues to the
     * storage permission step; if not, it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case RESULT_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                        setRingtoneWithPermission(pendingRingtoneType, pendingTrackIndex);
                    }
                } else {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }

        // The superclass sees every result, including RESULT_WRITE_SETTINGS.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the player controls and the shuffle and repeat indicators by view id. Play, pause
     * and stop do nothing until the service is bound.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int id = v.getId();
        if (id == R.id.play) {
            if (audioService == null) {
                return;
            }

            // The playlist is handed to the service before the play intent, so the service plays
            // this list. The track index is the playlist's current index, or 0 when there is no
            // playlist.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;

            Intent intent = new Intent(audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            int trackIndex = 0;
            if (playlist != null) {
                trackIndex = playlist.getCurrentIndex();
            }
            intent.putExtra("com.elnovan.tokyo.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.elnovan.tokyo.extra.PLAYER_TYPE", 3);
            startService(intent);

            String event = getAnalyticsEvent();
            String activityTitle = getActivityTitleForAnalytics();

        } else if (id == R.id.pause) {
            // Pause and stop need only the action string and the service class; the service
            // applies them to whatever it is playing.
            if (audioService == null) {
                return;
            }

            Intent intent = new Intent(audioService.getPauseAction(),
                    null,
                    this,
                    audioService.getClass());
            startService(intent);
        } else if (id == R.id.stop) {
            if (audioService == null) {
                return;
            }

            Intent intent = new Intent(audioService.getStopAction(),
                    null,
                    this,
                    audioService.getClass());
            startService(intent);
        } else if (id == R.id.prev) {
            // When the service is playing this playlist, the service moves the track. Otherwise
            // only the local playlist cursor moves and the list is redrawn, with no playback
            // started.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();

                    // Tell the adapter to update the display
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
        } else if (id == R.id.next) {
            // Same split as previous: the service advances the track when it owns this playlist;
            // otherwise the local cursor advances with the MANUAL reason.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    // Tell the adapter to update the display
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
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between the two modes: sequential becomes shuffle, and any other mode
            // becomes sequential.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. A missing playlist counts as OFF,
            // so the first tap selects ONE_TRACK.
            Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (mode) {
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
    public final void onItemClick(int trackIndex) {
        if (trackIndex < 0) {
            return;
        }

        playTrack(trackIndex);

        String event = getAnalyticsEvent();
        String activityTitle = getActivityTitleForAnalytics();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio177873_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Class names of parent activities come from a string-array resource.
     */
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
        // Delegates to the shared static helper with the "material" key.
        return parentHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {
        // Nothing is added for an index the playlist does not hold, so the platform shows no menu
        // for that row.
        if (playlist == null || !playlist.isValidIndex(itemIndex)) {
            return;
        }

        // Look up song
        AudioItem track = playlist.getItem(itemIndex);
        // Each entry uses the row index as its item id and an action as its group id, which is how
        // onContextItemSelected recovers both. The info entry is offered only when the track can
        // be looked up.
        if (track != null) {
            menu.setHeaderTitle(track.title);
            menu.add(TRACK_INFO_MENU_GROUP_ID, itemIndex, 0,
                    R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also requires phone service, because a ringtone needs telephony;
        // notification and alarm sounds do not.
        if (ringtoneEnabled && hasPhoneService()) {
            menu.add(RINGTONE_MENU_GROUP_ID, itemIndex, 0,
                    R.string.audio_context_menu_ringtone);
        }

        if (notificationEnabled) {
            menu.add(NOTIFICATION_MENU_GROUP_ID, itemIndex, 0,
                    R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled) {
            menu.add(ALARM_MENU_GROUP_ID, itemIndex, 0,
                    R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            menu.add(SHARE_MENU_GROUP_ID, itemIndex, 0,
                    R.string.audio_context_menu_share);
        }
    }

    /**
     * Reports whether the device can take calls. A missing TelephonyManager counts as having phone
     * service; only PHONE_TYPE_NONE gives false.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyMgr =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return telephonyMgr == null ||
                telephonyMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * The item id carries the track index set in onCreateItemContextMenu and the group id carries
     * the action. Items with id -1 and unknown groups go to the superclass; every recognised group
     * returns true even when its checks stop it from doing anything.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemIndex = menuItem.getItemId();
        if (itemIndex == -1) {
            return super.onContextItemSelected(menuItem);
        }

        switch (menuItem.getGroupId()) {
            case TRACK_INFO_MENU_GROUP_ID:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemIndex);
                    if (track != null) {
                        // Only the track is stored here. Showing the progress dialog triggers
                        // onPrepareDialog, which starts the actual lookup.
                        trackInfoItem = track;
                        showDialog(GETTING_TRACK_INFO_DIALOG);
                    }
                }
                break;

            case RINGTONE_MENU_GROUP_ID:
                if (ringtoneEnabled) {
                    // Write-settings access is checked first; only after it is granted does the
                    // flow continue to the storage permission inside setRingtoneWithPermission.
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(RINGTONE_REQUEST_CODE, itemIndex);
                    } else {
                        requestWriteSettingsPermission(RINGTONE_REQUEST_CODE, itemIndex);
                    }
                }
                break;

            case NOTIFICATION_MENU_GROUP_ID:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(NOTIFICATION_REQUEST_CODE, itemIndex);
                    } else {
                        requestWriteSettingsPermission(NOTIFICATION_REQUEST_CODE, itemIndex);
                    }
                }
                break;

            case ALARM_MENU_GROUP_ID:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(ALARM_REQUEST_CODE, itemIndex);
                    } else {
                        requestWriteSettingsPermission(ALARM_REQUEST_CODE, itemIndex);
                    }
                }
                break;

            case SHARE_MENU_GROUP_ID:
                if (shareEnabled) {
                    Intent intent = null;
                    int res = 0;

                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemIndex);
                        if (track != null) {
                            String description = describeTrack(track);

                            // Falls back to a generic station message when no description could be
                            // built.
                            if (description.length() == 0) {
                                // Create a generic message for the station
                                description = getString(R.string.listening_to,
                                        AppUtils.getAppName(this, stationId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, description);

                        } else {
                            res = R.string.error_could_not_get_selected_item;
                            Toast.makeText(this, res, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        res = R.string.error_no_playlist;
                        Toast.makeText(this, res, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            case DETAIL_PLAY_MENU_GROUP_ID:
            case TRACK_PLAY_MENU_GROUP_ID: {
                // Both play groups start the chosen row, exactly like a row tap.
                playTrack(itemIndex);

                String event = getAnalyticsEvent();
                String activityTitle = getActivityTitleForAnalytics();
            }
            break;

            case DETAIL_PAUSE_MENU_GROUP_ID:
                // Pause and stop act only when the service holds this playlist and the chosen row
                // is its current track, so pausing another row does nothing.
                if (audioService != null && playlist != null) {
                    boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                    if (isSamePlaylist && playlist.isCurrentIndex(itemIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case DETAIL_STOP_MENU_GROUP_ID:
                if (audioService != null && playlist != null) {
                    boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                    if (isSamePlaylist && playlist.isCurrentIndex(itemIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case DETAIL_RESET_MENU_GROUP_ID: {
                if (audioService != null && playlist != null) {
                    // Reset on the current track also resets the service; any other row only has
                    // its stored progress set to 0. The list is redrawn only when a progress value
                    // was written.
                    boolean canUpdateProgress = false;

                    // With no cache service bound and the row not current, nothing changes.
                    if (playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrentIndex(itemIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.reset();

                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(itemIndex), 0);
                        }
                        canUpdateProgress = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(itemIndex), 0);
                        canUpdateProgress = true;
                    }

                    if (canUpdateProgress) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            break;

            case TRACK_START_DOWNLOAD_MENU_GROUP_ID: {
                // Live streams and tracks that are not downloadable are never queued.
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemIndex);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        // Without a bound cache service the request is sent as a start-service
                        // intent; otherwise the service is called directly.
                        if (cacheService == null) {
                            Intent intent = new Intent("com.elnovan.tokyo.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.elnovan.tokyo.extra.FROM_URI", track.uri);
                            intent.putExtra("com.elnovan.tokyo.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            cacheService.downloadFile(track.uri);
                        }
                    }
                }
            }
            break;

            case TRACK_CANCEL_DOWNLOAD_MENU_GROUP_ID: {
                if (playlist != null && cacheService != null) {
                    AudioItem track = playlist.getItem(itemIndex);
                    if (track != null) {
                        cacheService.cancelDownload(track.uri);
                    }
                }
            }
            break;

            case TRACK_DELETE_DOWNLOAD_MENU_GROUP_ID: {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemIndex);
                    if (track != null) {
                        if (cacheService == null) {
                            Intent intent = new Intent("com.elnovan.tokyo.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.elnovan.tokyo.extra.FROM_URI", track.uri);
                            startService(intent);
                        } else {
                            cacheService.deleteCachedFile(track.uri);
                        }
                    }
                }
            }
            break;

            case TRACK_PLAY_WHEN_DOWNLOADED_MENU_GROUP_ID: {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemIndex);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        // Builds an intent that starts AudioService on this row once the download
                        // finishes, then asks the cache service to download with that intent as
                        // the autoplay action.
                        int notificationId = IdGenerator.next();

                        Playlist currentPlaylist = playlist;
                        String trackTitle = track.title;

                        // The play intent carries the track index, playlist id, playlist manager
                        // prefix and, when present, the track title, so the service can identify
                        // the playlist without this activity.
                        Intent startIntent = new Intent("com.elnovan.tokyo.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);
                        startIntent.putExtra("com.elnovan.tokyo.extra.TRACK_INDEX", itemIndex);
                        startIntent.putExtra("com.elnovan.tokyo.extra.PLAYER_TYPE", 3);

                        if (currentPlaylist != null) {
                            startIntent.putExtra("com.elnovan.tokyo.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }

                        startIntent.putExtra("com.elnovan.tokyo.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio177873_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            startIntent.putExtra("com.elnovan.tokyo.extra.TITLE", trackTitle);
                        }

                        // A nested PendingIntent lets the service ask the playlist manager to load
                        // the saved playlist file before it plays.
                        Intent intent = Radio177873_PlaylistManager.createLoadIntent(this,
                                "Radio177873_playlist.json");
                        // Each PendingIntent gets its own request code from IdGenerator.next();
                        // PendingIntents with equal intents and equal request codes would
                        // otherwise be treated as the same one.
                        PendingIntent loadIntent = PendingIntent.getService(this, IdGenerator.next(),
                                intent, 0);

                        startIntent.putExtra("com.elnovan.tokyo.extra.PLAYLIST_LOAD_INTENT", loadIntent);

                        PendingIntent startPendingIntent = PendingIntent.getService(this,
                                notificationId,
                                startIntent,
                                0);

                        // If the PendingIntent could not be created, the user gets an error toast
                        // and no download starts.
                        if (startPendingIntent != null) {
                            // With a bound cache service the download call gets the autoplay
                            // intent; otherwise the same data goes in a start-service intent with
                            // AUTOPLAY set to true.
                            if (cacheService != null) {
                                cacheService.download(track.uri, false, true, startPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "com.elnovan.tokyo.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra("com.elnovan.tokyo.extra.FROM_URI", track.uri);
                                downloadIntent.putExtra("com.elnovan.tokyo.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.elnovan.tokyo.extra.AUTOPLAY_INTENT",
                                        startPendingIntent);
                                startService(downloadIntent);
                            }

                            String event = getAnalyticsEvent();
                            String activityTitle = getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            break;

            default:
                return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    /**
     * Builds the player controls and list, restores saved state, decides how the playlist is
     * obtained, then loads ads and applies the toolbar colour. The service is not bound here;
     * onStart does that.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Local broadcasts stay inside this app's process; onStart registers the receivers through
        // this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio177873_activity_title);

        // Set up player controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The controls layout is inflated into the stub; if inflation gives no view, the stub is
        // hidden.
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);

            View inflatedView = stub.inflate();

            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only if not already set; every one is null-checked because the
        // layout may not contain it.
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // Layout manager is similar to a list view
        recyclerView.setHasFixedSize(true);
        // A linear layout manager gives a vertical list, and saveListPosition and
        // restoreListPosition read and scroll it.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The station id is resolved only once per instance.
        if (stationId == -1) {
            stationId = AppUtils.getStationId(this);
        }

        boolean restoreProgressIndicator = false;

        // Restores the track info dialog state, the refresh item flags and the status text from a
        // previous instance.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(LAST_BAD7_HTML);
            trackInfoItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);

            // A saved pending item means a lookup was in progress, which later makes onCreate skip
            // the one-day maximum age when loading.
            if (trackInfoItem != null) {
                restoreProgressIndicator = true;
            }

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);

            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

            // The saved title is shown right away, before the service reconnects.
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            refreshNeeded = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        boolean notificationRedirect = false;

        if (intent != null) {
            // An auto-play index from the launching intent is honoured only on a fresh creation,
            // never after recreation.
            autoPlayTrackIndex = savedInstanceState == null ?
                    intent.getIntExtra(AUTO_PLAY_TRACK, -1) : -1;
            notificationRedirect = intent.getBooleanExtra("fromNotification", false);
        }

        // Plain auto-play needs both a fresh creation and a launch that did not come from a
        // notification, so opening the activity from the player notification does not restart
        // playback.
        boolean freshStart = (savedInstanceState == null) && !notificationRedirect;

        autoPlay = freshStart;

        // If the playlist manager is already loading, no second load is started; its broadcast
        // will deliver the playlist. Expandability is computed only when there is no saved state,
        // since otherwise it was restored above.
        if (Radio177873_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio177873_track_types,
                        R.array.Radio177873_track_files);
                refreshNeeded = playlistExpandable;
            }

            // An expansion already in progress shows the refresh action view at once.
            if (Radio177873_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        } else {
            // An expandable playlist is loaded from its saved file by the playlist manager;
            // otherwise the playlist is built here synchronously.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio177873_track_types,
                    R.array.Radio177873_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;

                // A maximum age of one day is used (24 * 60 * 60 * 1000 = 86,400,000 ms), but a
                // restored info dialog or pending lookup passes 0 instead.
                long maxAgeMillis = 0;

                if (!showingTrackInfo && !restoreProgressIndicator) {
                    maxAgeMillis = 24 * 60 * 60 * 1000;
                }

                loadPlaylist(maxAgeMillis);
            } else {
                // A non-expandable playlist is built in memory from the track resource arrays,
                // with shuffle mode from preferences, repeat off, and the class name as the
                // playlist id.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.path = "Radio177873/radio_playlist_630050_504518_177873";

                expander = expander.withTracks(this,
                        R.array.Radio177873_track_files,
                        R.array.Radio177873_track_titles,
                        R.array.Radio177873_track_descriptions,
                        R.array.Radio177873_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.playlistId = getClass().getName();

                playlist = expander.build();

                refreshList();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadInto(this, adLayout);

        // The display can be null, in which case lastRotation stays -1.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();

        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 tells applyToolbarColor to take the colour from the toolbar theme.
        applyToolbarColor(-1);
    }

    /**
     * Creates the two managed dialogs. Their content is filled in onPrepareDialog, which runs on
     * every showDialog, while this method runs only when the dialog is first created or after
     * removeDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case TRACK_INFO_DIALOG:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // its fields and scroll view.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both ways of closing the dialog clear the flag, so a recreated
                                // activity does not show it again.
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

            // Indeterminate progress while a track lookup runs. Cancelling it stops the task and
            // removes the dialog, so the next showDialog builds a fresh one and starts a new
            // lookup.
            case GETTING_TRACK_INFO_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // The cancel only does anything while a task is running; removeDialog then
                        // drops the cached dialog instance.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });

                return progressDialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Inflates the radio options menu and adjusts it: the share item is shown as an action with
     * its icon, or removed, and the refresh item is kept only when refreshNeeded is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // A request to show the refresh action that arrived before the menu existed is carried out
        // now that refreshItem is available.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Delegates to the superclass overload that takes the inflater and an extra flag.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadInto(this, adLayout);
    }

    /**
     * Cancels any running lookup and drops the service and item references, so a callback arriving
     * later finds no track to fetch.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu. Each recognised item sets consumed, and only unhandled items reach
     * the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean consumed = false;

        switch (menuItem.getItemId()) {
            case R.id.refresh: {
                // The list position is saved before expanding, so the refreshed list can scroll
                // back to it.
                saveListPosition();
                expandPlaylist();

                String event = getAnalyticsEvent();
                String activityTitle = getActivityTitleForAnalytics();
                consumed = true;
                break;
            }

            // Builds share text from the service's now-playing text and current item URI. If the
            // service has no track it uses the playlist's current item, and if both give nothing
            // it uses a generic station message.
            case R.id.share: {
                String description = "";

                // The now-playing text is skipped when it equals the no_track string, but the item
                // URI can still be appended after it.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 &&
                            !nowPlaying.equals(getString(R.string.no_track))) {
                        description = getString(R.string.listening_to, nowPlaying);
                    }

                    // Append the url
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null && item.hasUri()) {
                        if (description.length() > 0) {
                            description += " ";
                        }

                        description += item.uri;
                    }
                } else if (playlist != null) {
                    // -1 as the current index means no track is selected, so describeTrack is not
                    // called.
                    if (playlist.getCurrentIndex() != -1) {
                        description = describeTrack(playlist.getCurrentItem());
                    }
                }

                if (description.length() == 0) {
                    // Create a generic message for the station
                    description = getString(R.string.listening_to, AppUtils.getAppName(this,
                            stationId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, description);

                startActivity(intent);
                consumed = true;
                break;
            }

            // Always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                consumed = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                consumed = true;
                break;

            case R.id.repeat_mode_off:
                // Repeat changes from the menu need a playlist; shuffle changes work without one
                // because they are also stored in preferences.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;

            // Consumed even when the service is not bound.
            case R.id.stop:
                consumed = true;

                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                break;

            default:
                break;
        }

        if (consumed) {
            return true;
        }

        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Saves the list position each time the activity leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();

        // Cleared here; onRetainCustomNonConfigurationInstance sets it again when the activity is
        // being recreated for a configuration change.
        configChanging = false;
    }

    /**
     * For the info dialog, copies the trackInfo fields into its view. For the progress dialog,
     * starts the lookup that fits the track source.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Filling happens only while showingTrackInfo is set and the view has been inflated.
        if (id == TRACK_INFO_DIALOG) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle :
                            getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                // Each section has a heading, a separator line and a text view; all three are
                // shown when its text is non-empty and set to GONE otherwise. The album, year,
                // stream and description sections below follow the same rule.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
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

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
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

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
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

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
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

                // The description section also restores the saved scroll offset.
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
                        // Restore the scroll position once the layout completes
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R
                                .id.scrollview);
                        // Scrolling is posted so it runs after layout; scrolling before the text
                        // is measured would have nothing to scroll.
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
        } else if (id == GETTING_TRACK_INFO_DIALOG) {
            // The field is copied into a final local so the callbacks below keep the track even
            // after the field is cleared.
            final AudioItem track = trackInfoItem;

            if (track != null) {
                // The loader depends on the source. Live streams use RemoteTrackInfoTask, assets
                // use AssetInfoTask, and anything else uses StreamInfoTask. Stream statistics are
                // reported through showTrackInfo, tags through the track info callback.
                if (track.type.isLiveStream()) {
                    // For a live stream the URI is what gets looked up. If it equals the last
                    // failed URI the network is skipped and only the track's own details are
                    // shown.
                    String matcher = track.uri;
                    if (!isNewHtml(matcher)) {
                        showTrackInfo(track, StreamStats.empty());
                    } else {
                        trackInfoItem = track;
                        RemoteTrackInfoTask.ResultListener listener = new
                                RemoteTrackInfoTask
                                        .ResultListener() {
                            public void onResult(StreamStats stats) {
                                showTrackInfo(track, stats);
                            }

                            public void onError(String html, int code) {
                                // Only codes -3 and -1 keep the stream's URI, so it is not asked
                                // again.
                                if (code == -3 || code == -1) {
                                    lastBadHtml = html;
                                }
                            }
                        };

                        // The task is stored so cancelling the progress dialog or destroying the
                        // activity can stop it.
                        RemoteTrackInfoTask remoteTrackInfoTask = new RemoteTrackInfoTask
                                (listener);
                        trackInfoTask = remoteTrackInfoTask;
                        remoteTrackInfoTask.execute(new String[]{matcher});
                    }
                } else {
                    trackInfoItem = track;

                    // Shared by the asset and stream loaders; on success it closes the progress
                    // dialog and shows the tag values with an empty stream section.
                    TrackInfoCallback loaderListener = new
                            TrackInfoCallback() {
                                public void onTrackInfo(TrackInfo info) {
                                    // Tags that could not be read show what the item has.
                                    if (info == null) {
                                        showTrackInfo(track, StreamStats.empty());
                                        return;
                                    }
                                    // Clearing the task and item before showing the result stops
                                    // onSaveInstanceState from recording a lookup that has already
                                    // finished.
                                    trackInfoTask = null;
                                    trackInfoItem = null;
                                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                                    trackInfoTitle = track.title;
                                    trackInfoArtist = info.artist;
                                    trackInfoAlbum = info.album;
                                    trackInfoYear = info.year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = track.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(TRACK_INFO_DIALOG);
                                }
                            };

                    // Packaged assets are read through a file descriptor, everything else through
                    // the URI. On an IOException the basic details are shown, posted to the
                    // handler so they appear after the current dialog preparation.
                    if (track.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(loaderListener);
                        trackInfoTask = assetInfoTask;

                        try {
                            // With a playlist folder "audio" and a URI "song.mp3", the asset path
                            // becomes "audio/song.mp3"; an empty or null folder leaves the URI
                            // unchanged.
                            String fromUri = track.uri;

                            // If there's an audio folder defined, prepend it
                            String audioFolder = playlist.folder;
                            if (audioFolder != null && !"".equals(audioFolder)) {
                                fromUri = audioFolder + "/" + fromUri;
                            }

                            AssetFileDescriptor afd = getAssets().openFd(fromUri);
                            assetInfoTask.execute(afd);
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            // The task and item are cleared before falling back, so a saved state
                            // does not restart a lookup that already failed.
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(track, StreamStats.empty());
                                    }
                                });
                            }
                        }

                    } else {
                        // Non-asset, non-live tracks are read by StreamInfoTask from their URI.
                        StreamInfoTask shoutcastInfoLoader = new StreamInfoTask
                                (loaderListener);
                        trackInfoTask = shoutcastInfoLoader;
                        shoutcastInfoLoader.execute(new String[]{track.uri});
                    }
                }
            } else if (handler != null) {
                // With no track to look up, removal is posted rather than done here, so it runs
                // after the framework finishes preparing and showing the dialog.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(GETTING_TRACK_INFO_DIALOG);
                    }
                });
            }
        }
    }

    /**
     * Returns false for null and for the URI recorded in lastBadHtml, true for any other URI.
     */
    private boolean isNewHtml(String sourceHtml) {
        return sourceHtml != null && !sourceHtml.equals(lastBadHtml);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * When an expandable playlist comes back into view, the manager's stored status decides what
     * happens: EXPANDED expands again and SAVED reloads the saved file with a one-day maximum age;
     * any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus playlistStatus =
                    Radio177873_PlaylistManager.readStatus(this);

            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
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

    /**
     * Marks that the activity is being recreated for a configuration change; onPause clears the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Bundle keys for the state that onSaveInstanceState writes and onCreate reads back.
     */
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String LAST_BAD7_HTML = "LastBad7Html";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATUS_TEXT = "StatusText";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String AUTO_PLAY_TRACK = "AutoPlayTrack";

    /**
     * Request code for the write-settings screen, matched in onActivityResult.
     */
    public final static int RESULT_WRITE_SETTINGS = 50;

    /**
     * Context menu group ids; the item id of each entry is the track index, so these say only
     * which action was chosen.
     */
    private static final int RINGTONE_MENU_GROUP_ID = 1;
    private static final int NOTIFICATION_MENU_GROUP_ID = 2;
    private static final int ALARM_MENU_GROUP_ID = 3;
    private static final int SHARE_MENU_GROUP_ID = 4;
    private static final int TRACK_INFO_MENU_GROUP_ID = 6;

    /**
     * Group ids for per-row playback and download actions handled in onContextItemSelected.
     */
    private static final int TRACK_PLAY_WHEN_DOWNLOADED_MENU_GROUP_ID = 11;
    private static final int TRACK_START_DOWNLOAD_MENU_GROUP_ID = 12;
    private static final int TRACK_CANCEL_DOWNLOAD_MENU_GROUP_ID = 13;
    private static final int DETAIL_PLAY_MENU_GROUP_ID = 14;
    private static final int TRACK_PLAY_MENU_GROUP_ID = 15;
    private static final int DETAIL_PAUSE_MENU_GROUP_ID = 16;
    private static final int DETAIL_STOP_MENU_GROUP_ID = 17;
    private static final int DETAIL_RESET_MENU_GROUP_ID = 18;
    private static final int TRACK_DELETE_DOWNLOAD_MENU_GROUP_ID = 19;

    /**
     * Ids for the two managed dialogs built in onCreateDialog.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GETTING_TRACK_INFO_DIALOG = 3;

    /**
     * Saves the track info state, the refresh flags, expandability and the status text for
     * onCreate to restore.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The pending item is written only while a lookup is running; its presence on restore is
        // what tells onCreate a lookup was interrupted.
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable(GETTING_TRACK_INFO, trackInfoItem);
        }

        savedInstanceState.putString(LAST_BAD7_HTML, lastBadHtml);
        savedInstanceState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);

        // The scroll offset is read from the live dialog view only while it is shown; otherwise
        // the key is left out and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                savedInstanceState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        savedInstanceState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

        // These two flags only track the refresh menu item, not playback.
        savedInstanceState.putBoolean(START_PROGRESS_WHEN_ACTION_READY,
                startProgressWhenReady); // only refers to refresh icon
        savedInstanceState.putBoolean(NEED_REFRESH_ACTION, refreshNeeded); // only refers to refresh icon
        savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        savedInstanceState.putString(STATUS_TEXT, statusText);
    }

    /**
     * Reads the player type, binds the audio service once, registers the three local receivers,
     * then refreshes the now-playing display, which returns early until the service connects.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Guards against binding again while a bind is already in progress or connected.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent serviceIntent = new Intent("com.elnovan.tokyo.audio.action.START",
                    null, this, AudioService.class);
            serviceIntent.putExtra("com.elnovan.tokyo.extra.PLAYER_TYPE", 3);
            // BIND_AUTO_CREATE creates the service if it is not running; the result arrives in
            // audioConnection.
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only if onStop has not left one in place; onStop
        // unregisters each and sets it to null.
        if (audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter(
                    "com.elnovan.tokyo.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.elnovan.tokyo.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.elnovan.tokyo.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.elnovan.tokyo.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.elnovan.tokyo.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
            }
        }

        // Receives the outcome broadcasts of SetRingtoneService.
        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter(
                    "com.elnovan.tokyo.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.elnovan.tokyo.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }

        // Receives load, expand, save and error broadcasts from the playlist manager.
        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter = new IntentFilter(
                    "com.elnovan.tokyo.Radio177873.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction(
                    "com.elnovan.tokyo.Radio177873.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction(
                    "com.elnovan.tokyo.Radio177873.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction(
                    "com.elnovan.tokyo.Radio177873.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction(
                    "com.elnovan.tokyo.Radio177873.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver,
                        playlistManagerFilter);
            }
        }

        // Brings the title and time up to date for an already connected service.
        updateNowPlaying();
    }

    /**
     * Saves an expandable playlist, cancels any cache sync, unbinds without stopping the service,
     * stops the blink, unregisters all receivers, and drops view references so they are looked up
     * again later.
     */
    @Override
    public void onStop() {
        super.onStop();

        // No save is started while the manager is already saving.
        if (playlistExpandable && !Radio177873_PlaylistManager.isSaving(this)) {
            savePlaylistFile();
        }

        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // Unbind, but don't stop. We only stop when asked.
        if (serviceBound || serviceBinding) {
            // Unbinding leaves the service running so playback continues in the background; both
            // flags are reset so onStart binds again.
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Stopping the blink also makes the time visible again.
        stopBlink();

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Release the references

        trackTitleView = null;
        // Clearing trackTitleView also lets updateNowPlaying rewrite the title after the next
        // onStart.
        seekBar = null;

        // The refresh action view is collapsed; the menu shows it again if a refresh is still
        // needed.
        hideRefreshAction();
    }

    /**
     * A palette colour other than -1 becomes the control bar background; the swatch is passed on,
     * where -1 again means the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int plt, int swatch) {
        if (plt != -1) {
            toolbarColor = plt;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(swatch);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Chooses the colour for the player controls and tints play, pause, stop, the title and the
     * time with it. A swatch of -1 reads the toolbar colour from the toolbar_theme attribute; if
     * that attribute is missing, the current themeColor is kept.
     */
    private void applyToolbarColor(int swatch) {
        if (swatch == -1) {
            int resourceId = ThemeUtils.getThemeResId(this, R.attr
                    .toolbar_theme);
            if (resourceId != 0) {
                swatch = ThemeUtils.getToolbarColor(ThemeUtils.getThemedContext(this, resourceId));
                themeColor = swatch;
            }
        } else {
            themeColor = swatch;
        }

        // The accent starts equal to the theme colour, which also serves as the fallback passed to
        // getAccentColor.
        accentColor = themeColor;

        int themeAttrId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeAttrId != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeAttrId),
                    themeColor);
        }

        // The tint uses SRC_IN so only the icon shape takes the colour.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(themeColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(themeColor);
        }

        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Named preferences file shared with other activities that use the same name; it holds
     * PLAYLIST_MODE and REPEAT_MODE.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.elnovan.tokyo.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Activity.getPreferences uses a file private to this activity class; it holds the list
     * position, the playback state name and the current track.
     */
    private SharedPreferences getPreferences() {
        return getPreferences(MODE_PRIVATE);
    }

    /**
     * Asks the playlist manager to load the saved playlist file, no older than maxAgeMillis. The
     * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.elnovan.tokyo.Radio177873.PlaylistManager.action.LOAD", null,
                Radio177873.this, Radio177873_PlaylistManager.class);
        intent.putExtra("com.elnovan.tokyo.PlaylistManager.extra.FILENAME",
                "Radio177873_playlist.json");
        intent.putExtra("com.elnovan.tokyo.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    /**
     * True only when the service is bound, a playlist exists, and the service's playlist matches
     * it.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService
                .getPlaylist());
    }

    /**
     * Starts a full expansion by the playlist manager and shows the refresh action view until
     * PLAYLIST_EXPANDED or an expansion error arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.elnovan.tokyo.Radio177873.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio177873_PlaylistManager.class);

        // A template playlist with the path, modes and id is handed to the manager through a
        // static setter, and it must be set before the intent is started. The track resource
        // arrays travel as resource ids in the intent.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

        builder.path = "Radio177873/radio_playlist_630050_504518_177873";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.playlistId = getClass().getName();

        Playlist currentPlaylist = builder.build();

        Radio177873_PlaylistManager.setCurrentPlaylist(currentPlaylist);

        intent.putExtra("com.elnovan.tokyo.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio177873_track_files);
        intent.putExtra("com.elnovan.tokyo.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio177873_track_titles);
        intent.putExtra("com.elnovan.tokyo.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio177873_track_descriptions);
        intent.putExtra("com.elnovan.tokyo.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio177873_track_types);
        intent.putExtra("com.elnovan.tokyo.PlaylistManager.extra.FILENAME",
                "Radio177873_playlist.json");
        // Asks the manager to write the expanded playlist to the same file that loadPlaylist
        // reads.
        intent.putExtra("com.elnovan.tokyo.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);

        showRefreshAction();
    }

    /**
     * Creates the adapter the first time and swaps the playlist into it after that, restores the
     * saved scroll position, then performs any pending auto-play under the same rules as
     * onServiceConnected.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        // The adapter receives this activity as its context and as both listeners.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            adapter = new PlaylistAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_radio177873);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        // Auto-play is left for onServiceConnected when the service is not bound yet.
        if (playlist != null && (audioService != null)) {

            if (autoPlayTrackIndex >= 0) {
                boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrackIndex);
                }

                autoPlayTrackIndex = -1;
                autoPlay = false;
            } else if (autoPlay) {
                boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }

                autoPlay = false;
            }
        }
    }

    /**
     * Scrolls to the row saved by saveListPosition, or to the top when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences();
        if (preferences != null) {
            int firstVisibleToUserPosition = preferences.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisibleToUserPosition);
            }
        }
    }

    /**
     * Looked up on first use and cached; null-checked because the layout may not have a time view.
     */
    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) Radio177873.this.findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Hands a track to SetRingtoneService after checking, in order, that storage is mounted, a
     * playlist exists, the index is valid, the track is not a live stream, and a ringtone goes
     * only to a device with phone service. Each failed check shows its own toast.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        // getRingtoneTypeName throws for an unknown type, but callers pass only the three
        // RingtoneManager types.
        if (!isExternalStorageMounted()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem track = null;
        if (playlist != null) {
            if (playlist.isValidIndex(trackIndex)) {
                track = playlist.getItem(trackIndex);
            }
            if (track != null) {
                // Live streams have no file to copy, so they cannot become a sound.
                if (track.type.isLiveStream()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                                    getRingtoneTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                    return;
                }

                // Notification and alarm sounds are allowed without phone service; only ringtones
                // need it.
                if (hasPhoneService() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                    // The track and the playlist's asset folder are passed so the service can
                    // locate the file; it reports back through the broadcasts SetRingtoneReceiver
                    // listens for.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.elnovan.tokyo.SetRingtoneService.AUDIO_ITEM", track);
                    intent.putExtra("com.elnovan.tokyo.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("com.elnovan.tokyo.SetRingtoneService.RINGTONE_TYPE",
                            ringtoneType);
                    startService(intent);
                } else {
                    Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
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
    }

    /**
     * Stores the first fully visible row, the playlist's playback state name and its current index
     * in the activity preferences.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, and it is stored as 0.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }

            SharedPreferences preferences = getPreferences();
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the value is stored before onPause returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, which may be the same
     * object, then stores its name for getPlaylistMode. A null or empty description shows no
     * toast, which is how the menu items call it.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String descriptionOrNull) {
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

        // The mode is stored even when neither playlist exists, so it applies to the next playlist
        // that is built.
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (descriptionOrNull != null && descriptionOrNull.length() > 0) {
            showToast(descriptionOrNull);
        }
    }

    /**
     * One Toast is kept and reused, so quick toggles replace its text instead of queueing several
     * toasts.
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
     * Sets the mode on the service first, then on the local playlist, and stores its name; the
     * local playlist's mode is what the repeat indicator cycles from.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String descriptionOrNull) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (descriptionOrNull != null && descriptionOrNull.length() > 0) {
            showToast(descriptionOrNull);
        }
    }

    /**
     * Asks the playlist manager to write the current playlist to the playlist file.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.elnovan.tokyo.Radio177873.PlaylistManager.action.SAVE", null,
                Radio177873.this, Radio177873_PlaylistManager.class);
        intent.putExtra("com.elnovan.tokyo.PlaylistManager.extra.FILENAME",
                "Radio177873_playlist.json");

        // The playlist is passed through the manager's static field, so it has to be set before
        // the service is started.
        Radio177873_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * A stored mode name wins. Without one, the mode comes from the local playlist, then from the
     * service, then defaults to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getAppPreferences();
        String storedMode = preferences != null ? preferences.getString("PLAYLIST_MODE", null) : null;
        // Enum.valueOf throws if the stored string is not one of the mode names.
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
     * Maps a RingtoneManager type to its display name for the error toasts in setRingtone.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int res = 0;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                res = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                res = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                res = R.string.alarm_sound;
                break;
            default:
                // Only the ringtone, notification and alarm types are accepted.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(res);
    }

    // Carries the player state and current track of the service's playlist over to a new one
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist. A service without a playlist simply
        // receives the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.validate();
                // When the service still holds the playlist this activity is about to replace, the
                // index is not remapped here; only the state is copied below.
                if (!servicePlaylist.isSame(playlist)) {
                    // A service playing an unrelated playlist is left alone, and the method
                    // returns without handing over the new list.
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }

                    // The service's index is kept if the item at that index is still its current
                    // item. Otherwise the current item is looked up in the new playlist, first as
                    // an item and then by its URI.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex),
                            audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            currentIndex = newPlaylist.indexOf(currentTrack);
                            // Try alternate URI
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentTrack.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    // An index the new playlist does not hold leaves its current index unchanged.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new playlist takes the service's playback state, so the list shows the right
                // play or pause state for the carried-over track.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // Reached when the service had no playlist or the new list matched; the service then
            // works on the new instance.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Expands the refresh item's action view, or, if the menu is not built yet, records the
     * request for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the action view if present and always clears the deferred request.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        startProgressWhenReady = false; // only refers to refresh icon
    }

    /**
     * The blink runs while playback of this playlist is paused and is stopped by every other
     * state.
     */
    private void startBlink() {
        if (progressBlinker != null) {
            progressBlinker.start();
        }
    }

    /**
     * The time is forced visible after stopping, so a blink that ended on its hidden phase does
     * not leave the time hidden. Nothing happens until the time view has been looked up.
     */
    private void stopBlink() {
        if (progressBlinker != null && currentTimeView != null) {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Zeroes the seek bar and shows 0:00; the seek bar is looked up here on first use.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Polls the service position once a second while it plays and shows it. It reschedules itself
     * on the seek bar or the time view, and stops rescheduling as soon as the service is no longer
     * playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int position = audioService.getPosition();
                // A position of -1 means no position is available, and it is shown as 0:00.
                if (position != -1) {

                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                // Rescheduling only while playing means a pause or stop ends the polling after one
                // more tick.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Refreshes the title, the time and the play and pause buttons, but only when the service is
     * playing this playlist.
     */
    private void updateNowPlaying() {
        if (audioService == null) {
            return;
        }

        if (isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                // The title is taken from the service only when no title view is cached, which is
                // after playTrack or onStop has cleared it.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));

                } else {
                    setCurrentTimeText("0:00");
                }

                // Starts one-second polling while playing.
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setCurrentTimeText("0:00");
            }

            // updatePlayButtons checks the playlist again, so buttons for another playlist's
            // playback stay in their idle state.
            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * Shows exactly one of play and pause. The pause button appears only when the service is
     * playing this playlist.
     */
    private void updatePlayButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Records the text in statusText even when the title view is missing, so it is saved and
     * restored.
     */
    private void setTrackTitle(String titleText) {
        statusText = titleText;

        if (trackTitleView == null) {
            trackTitleView = (TextView) Radio177873.this.findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(titleText);
        }
    }

    /**
     * Makes the index current, gives the service this playlist and sends a play intent for that
     * index. Nothing is sent unless the adapter has an item there and the service is bound.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            // The cursor moves even if the service is not bound, so the list shows the selection.
            playlist.setCurrentIndex(trackIndex);
        }

        // recyclerView must exist before this is called, which onCreate ensures.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem trackOrNull = null;
        if (adapter != null) {
            trackOrNull = adapter.getItem(trackIndex);
        }

        if (trackOrNull != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                intent.putExtra("com.elnovan.tokyo.extra.TRACK_INDEX", trackIndex);
                startService(intent);

                // Clearing the cached view makes updateNowPlaying set the title from the service
                // again.
                trackTitleView = null;

                // After onStop reset the flags, the play intent is also used to bind again;
                // otherwise the display is refreshed at once.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, audioConnection,
                            Context.BIND_AUTO_CREATE);
                } else {
                    updateNowPlaying();
                }
            }
        }
    }

    /**
     * Called from lookup callbacks and error paths. It clears the pending lookup right away and
     * builds the info dialog contents on the main thread through the handler.
     */
    void showTrackInfo(final AudioItem trackOrNull, final StreamStats stats) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG);

                    String shoutcastInfo = "";
                    // StreamStats.empty() is compared by identity and means no stream statistics,
                    // so the stream section stays empty.
                    if (stats != null && stats != StreamStats.empty()) {
                        String eol = System.getProperty("line.separator");

                        // A stream song title is added after a blank line: the title "Radio" with
                        // song "Tune" becomes "Radio", two line separators, then "Tune".
                        trackInfoTitle = stats.getSongTitle().length() > 0 ?
                                trackOrNull.title +
                                        eol +
                                        eol +
                                        stats.getSongTitle() : trackOrNull.title;

                        // Any non-zero online value counts as online. The five lines are joined
                        // with the platform line separator.
                        String status = getString(stats.online != 0 ? R.string
                                        .metadata_status_online :
                                R.string.metadata_status_offline);
                        String currentListeners = getString(R.string.metadata_current_listeners,
                                stats.currentListeners, stats.uniqueListeners);
                        String peakListeners = getString(R.string.metadata_peak_listeners,
                                stats.peakListeners);
                        String maxListeners = getString(R.string.metadata_max_listeners,
                                stats.maxListeners);
                        String bitrate = getString(R.string.metadata_bitrate, stats.bitrate);

                        shoutcastInfo = status + eol +
                                currentListeners + eol +
                                peakListeners + eol +
                                maxListeners + eol +
                                bitrate;
                    } else {
                        trackInfoTitle = trackOrNull.title;
                    }

                    // Remote lookups give no tags, so artist, album and year are cleared and their
                    // sections hidden.
                    trackInfoShoutcast = shoutcastInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = trackOrNull.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(TRACK_INFO_DIALOG);

                    isNewHtml(trackOrNull.uri);
                }
            });
        }
    }


    /**
     * Background pass that reconciles cache entries with the playlist and with playback. The
     * activity field must be set before execute, because the background method reads it, and the
     * result says whether the list needs redrawing.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio177873 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Stays false unless a cache entry was changed.
            boolean needsUpdate = false;

            // Without a playlist or cache service there is nothing to reconcile.
            if (activity.playlist == null || activity.cacheService == null) {
                if (activity.playlist != null) {
                    AudioCacheService cacheService = activity.cacheService;
                }

                return needsUpdate;
            }

            // Queued downloads start only when a network is available and it is Wi-Fi.
            boolean needsDownload = NetworkState.isAvailable();
            boolean newOnly = needsDownload && NetworkState.isWifi(activity);

            if (activity.audioService != null) {
                boolean isPlayingPlaylist = activity.playlist.matches(activity.audioService
                        .getPlaylist());
                // When the service plays another list, an empty item is used so that no track
                // counts as current.
                AudioItem currentTrack = isPlayingPlaylist ? activity.audioService
                        .getCurrentItem() :
                        AudioItem.empty();

                // Each pass checks isCancelled, so onStop can end the loop early.
                for (int i = 0, size = activity.playlist.size(); i < size; i++) {
                    if (isCancelled()) {
                        break;
                    }

                    AudioItem track = activity.playlist.getItem(i);
                    if (track != null) {
                        String uri = track.uri;
                        boolean isCurrent = track.isSameAs(currentTrack);

                        // Only entries the cache service reports as ready are inspected.
                        if (activity.cacheService.isReady(uri)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                            // A pinned entry whose file is gone is unpinned. A DOWNLOADED entry is
                            // pinned when its file exists and reset to NONE when it does not.
                            if (cacheItem.pinned) {
                                boolean fileExists = false;
                                if (activity.cacheService != null && cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0) {
                                    fileExists = new File(activity.cacheService.getFilePath
                                            (cacheItem.fileName)).exists();
                                }

                                // Pinned items are unpinned when the cached file is gone.
                                if (!fileExists) {
                                    activity.cacheService.setItemPinned(uri, false);
                                    needsUpdate = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileExists = false;
                                if (activity.cacheService != null && cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0) {
                                    fileExists = new File(activity.cacheService.getFilePath
                                            (cacheItem.fileName)).exists();
                                }
                                if (fileExists) {
                                    activity.cacheService.setItemPinned(uri, true);
                                } else {
                                    activity.cacheService.setItemStatus(uri,
                                            CacheItem.CacheState.NONE);
                                }

                                needsUpdate = true;
                            }


                            // Uses the state read before the updates above.
                            CacheItem.CacheState cacheState = cacheItem.state;

                            // Queued entries start downloading on Wi-Fi, again skipping live
                            // streams and tracks that cannot be downloaded.
                            if (newOnly && cacheState == CacheItem.CacheState.QUEUED) {
                                if (track.isDownloadable() && !track.type.isLiveStream()) {
                                    activity.cacheService.downloadFile(track.uri);
                                }
                            } else if (cacheState == CacheItem.CacheState.PLAYING ||
                                    cacheState == CacheItem.CacheState.STREAMING) {
                                // An entry still marked as playing or streaming that is not the
                                // service's current track is set to STOPPED.
                                if (!isPlayingPlaylist || !isCurrent) {
                                    activity.cacheService.setItemStatus(uri, CacheItem
                                            .CacheState.STOPPED);
                                    needsUpdate = true;
                                }
                            }
                        }
                        // The current track's entry mirrors the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused. Any other service state leaves the
                        // entry unchanged.
                        if (isPlayingPlaylist && isCurrent) {
                            AudioCacheService cacheService;
                            CacheItem.CacheState cacheState = null;

                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    cacheService = activity.cacheService;
                                    cacheState = CacheItem.CacheState.STREAMING;
                                } else {
                                    cacheService = activity.cacheService;
                                    cacheState = CacheItem.CacheState.PLAYING;
                                }
                            } else if (activity.audioService.isPaused()) {
                                cacheService = activity.cacheService;
                                cacheState = CacheItem.CacheState.PAUSED;
                            } else {
                                cacheService = null;
                            }

                            if (cacheService != null) {
                                cacheService.setItemStatus(uri, cacheState);
                                needsUpdate = true;
                            }
                        }
                    }
                }
            } else {
                // Without a service only the file existence checks run; playback states are not
                // touched.
                for (int i = 0, size = activity.playlist.size(); i < size; i++) {
                    if (isCancelled()) {
                        break;
                    }

                    AudioItem track = activity.playlist.getItem(i);
                    if (track != null) {
                        String uri = track.uri;
                        if (activity.cacheService.isReady(uri)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                            if (cacheItem.pinned) {
                                boolean fileExists = false;
                                if (activity.cacheService != null && cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0) {
                                    fileExists = new File(activity.cacheService.getFilePath
                                            (cacheItem.fileName)).exists();
                                }

                                if (!fileExists) {
                                    activity.cacheService.setItemPinned(uri, false);
                                    needsUpdate = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileExists = false;
                                if (activity.cacheService != null && cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0) {
                                    fileExists = new File(activity.cacheService.getFilePath
                                            (cacheItem.fileName)).exists();
                                }
                                if (fileExists) {
                                    activity.cacheService.setItemPinned(uri, true);
                                } else {
                                    activity.cacheService.setItemStatus(uri,
                                            CacheItem.CacheState.NONE);
                                }

                                needsUpdate = true;
                            }
                        }
                    }
                }
            }

            return needsUpdate;
        }

        /**
         * Redraws the list only when the task was not cancelled, something changed and the list
         * still exists.
         */
        @Override
        protected void onPostExecute(Object object) {
            Boolean needsUpdate = (Boolean) object;

            if (!isCancelled() && needsUpdate && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Ringtone request codes. They are used as permission request codes and as values of
     * pendingRingtoneType, and setRingtoneWithPermission maps them to RingtoneManager types.
     */
    private static final int RINGTONE_REQUEST_CODE = 1;

    private static final int NOTIFICATION_REQUEST_CODE = 2;

    private static final int ALARM_REQUEST_CODE = 3;


    /**
     * Registered in onStart for the set and error broadcasts of SetRingtoneService; neither
     * changes the UI.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.elnovan.tokyo.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do
            } else if ("com.elnovan.tokyo.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do
            }
        }
    }

    /**
     * Applies playlist manager results. PLAYLIST_LOADED and PLAYLIST_EXPANDED replace the
     * playlist, PLAYLIST_NOT_LOADED starts an expansion, and an expansion error hides the refresh
     * action view.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // For a load, whether the service follows the playlist is decided against the old
            // playlist before it is replaced. The old repeat mode and the stored shuffle mode
            // carry over to the new list.
            if ("com.elnovan.tokyo.Radio177873.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Is the audio service playing the new list, or the old list?
                boolean isPlaying = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // The loaded playlist is read from the manager's static field; a null value leaves
                // everything as it was.
                Playlist newPlaylist = Radio177873_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Syncing first copies the service's current index and state into the new list
                    // before the adapter shows it.
                    syncServicePlaylist(playlist);

                    refreshList();
                    // The freshly loaded list is written back to the playlist file.
                    savePlaylistFile();

                    // A service that had no playlist or was on the old one moves to the new
                    // instance.
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlaying();

                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState
                                    .Paused) {
                        startBlink();
                    }
                }
            } else if ("com.elnovan.tokyo.Radio177873.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // When no saved playlist could be loaded, the playlist is built again through
                // expansion.
                expandPlaylist();
            } else if ("com.elnovan.tokyo.Radio177873.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Is the audio service playing the new list, or the old list?
                boolean isPlaying = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist));
                // Same replacement as for a load, without saving, refreshing the now-playing
                // display or starting the blink. The refresh action view is hidden whether or not
                // a playlist arrived.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist newPlaylist = Radio177873_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefreshAction();
            } else if ("com.elnovan.tokyo.Radio177873.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // Ignore this event
            } else if ("com.elnovan.tokyo.Radio177873.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // The status extra is converted with Enum.valueOf, which throws for a name that is
                // not a PlaylistStatus constant; a missing extra is ignored.
                String playlistStatusText = intent.getStringExtra(
                        "com.elnovan.tokyo.PlaylistManager.extra.STATUS");
                if (playlistStatusText != null) {
                    PlaylistStatus playlistStatus =
                            PlaylistStatus.valueOf(playlistStatusText);
                    // Only ERROR_EXPANDING changes the UI.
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Play state broadcasts. Broadcasts are only handled while the service plays this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // The guard drops every broadcast while the service plays another playlist or is not
            // bound.
            final String action = intent.getAction();

            // Immediately ignore all broadcasts that aren't about the active playlist
            if (!isPlayingThisPlaylist()) {
                return;
            }

            // For a state change the buttons, title, time and blink follow the new playback state,
            // and the list is redrawn for each state.
            if ("com.elnovan.tokyo.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.elnovan.tokyo.extra.STATE");
                intent.getIntExtra("com.elnovan.tokyo.extra.PLAYER_TYPE", 0);

                // Enum.valueOf throws if the state extra is missing or is not a PlaybackState
                // name.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState
                        .valueOf(stateName);
                switch (playbackState) {
                    // Preparing already shows the pause button and resets the time to 0:00 before
                    // playback starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // Stop resets progress and shows play. The title is blanked unless it already
                    // shows the no_track text.
                    case Stopped:
                        resetProgress();

                        updatePlayButtons(false);

                        stopBlink();

                        if (statusText != null && !statusText.equals(getString(R.string
                                .no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Playing refreshes title and time, which also restarts the one-second
                    // polling.
                    case Playing:
                        updateNowPlaying();
                        updatePlayButtons(true);
                        stopBlink();
                        break;

                    // Paused shows play and starts blinking the time.
                    case Paused:
                        updatePlayButtons(false);
                        startBlink();
                        break;

                    default:
                        break;
                }

                // Rows are redrawn so the list shows the new state of the current track.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.elnovan.tokyo.broadcast.POSITION_CHANGED".equals(action)) {
                // Show position while playing
                if (seekBar != null) {
                    // A missing position extra counts as 0; the seek bar is updated only when it
                    // has been looked up.
                    int seekPosition = intent.getIntExtra("com.elnovan.tokyo.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.elnovan.tokyo.extra.SEEK_POSITION", 0);

                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else {
                if ("com.elnovan.tokyo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String titleOrNull = intent.getStringExtra(
                            "com.elnovan.tokyo.extra.NOW_PLAYING_TEXT");
                    // An empty now-playing text becomes no_track. While the service is stopped,
                    // any other text is blanked unless the title already shows no_track.
                    if (titleOrNull == null || titleOrNull.length() == 0) {
                        titleOrNull = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getPlaybackState() == AudioService
                            .PlaybackState.Stopped && statusText != null && !statusText.equals
                            (getString(R.string.no_track))) {
                        titleOrNull = "";
                    }

                    setTrackTitle(titleOrNull);
                } else if ("com.elnovan.tokyo.broadcast.TRACK_CHANGED".equals(action)) {

                } else if ("com.elnovan.tokyo.broadcast.ERROR".equals(action)) {
                    // Error messages replace the title; a missing message leaves it unchanged.
                    String description = intent.getStringExtra(
                            "com.elnovan.tokyo.extra.ERROR_MESSAGE");

                    if (description != null) {
                        setTrackTitle(description);
                    }
                }
            }
        }
    }
}
