/*
 * Runs a radio playlist screen that lists tracks in a RecyclerView and plays them through a bound
 * AudioService. The playlist is either built directly from four parallel array resources or handed
 * to the playlist manager service, which loads, expands and saves it and answers with local
 * broadcasts. The playlist field, audioService and the permission request pair are shared state
 * that most callbacks read and replace. onCreate picks the playlist source, and onStart binds the
 * audio service and registers the receivers, which onStop undoes. The service connection and the
 * playlist broadcasts both try to adopt playlists and start pending autoplay, whichever finds
 * service and playlist ready. Long-pressing a row opens a context menu whose group ids pick
 * ringtone, share, track-info, cache and playback actions.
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
 * The activity is its own click listener for the control buttons, and it is passed three times to
 * PlaylistAdapter as item-click listener, context-menu listener and context.
 */
public class Radio177862
    extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Stays -1 until onCreate replaces it with AppUtils.getStationId; it is then passed to
     * AppUtils.getAppName to build the fallback share text.
     */
    int themeColor = -1;
    private static boolean enabled = true;

    /**
     * Shared by every instance of the activity; only isParentReachable uses it.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Together with permissionRequestTrack this holds one pending ringtone request across
     * permission prompts and the settings screen: code 1 ringtone, 2 notification, 3 alarm, plus
     * the row position; -1 in both means nothing pending, and every outcome path resets both.
     */
    private int permissionRequestCode = -1;
    private int permissionRequestTrack = -1;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * True when the track arrays must be expanded by the playlist manager; it gates the reload in
     * onRestart and the save in onStop, and it survives recreation through the saved instance
     * state.
     */
    private boolean playlistExpandable;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null again when that item is
     * removed, so the refresh indicator methods check it first.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when the refresh indicator was requested before the menu existed; onCreateOptionsMenu
     * starts the indicator once the item is available.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    /**
     * Track index from the launch intent's AutoPlayTrack extra; -1 means none, and it is consumed
     * once by setupPlaylistView or by the audio service connection, whichever finds both the
     * playlist and the service first.
     */
    private int autoPlayTrack = -1;
    /**
     * Asks for track 0 to be played once the playlist and the service are both ready; set only on
     * a fresh launch that did not come from the notification.
     */
    private boolean autoPlayPending;
    /**
     * Filled only by cacheConnection; every cache action falls back to an explicit intent to
     * AudioCacheService while it is null.
     */
    private AudioCacheService audioCacheService;
    private String statusText;
    private CacheSyncTask cacheSyncTask;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * The activity's playlist; it can be replaced by the service's matching instance in
     * onServiceConnected or by a playlist loaded or expanded by the manager.
     */
    private Playlist playlist;

    private AudioService audioService;
    /**
     * audioServiceBound turns true in onServiceConnected, and audioServiceBinding is set when
     * bindService is called; onStart and playTrack check them to avoid a second bind, and onStop
     * unbinds when either is set.
     */
    private boolean audioServiceBound;
    private boolean audioServiceBinding;

    /**
     * The ringtone, notification and alarm flags start false, so onCreateItemContextMenu adds none
     * of those entries; sharing starts enabled and the share action starts visible in the toolbar.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean shareMenuVisible = true;

    /**
     * Read from PodcastPreferences in onStart; the intents sent to the audio service carry the
     * fixed player type 3 instead.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * True while the track-info dialog is displayed; its OK button and cancel clear it, and
     * onCreate uses a restored true to load the saved playlist with a zero maximum age.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * These strings are filled by the showTrackInfoDialog overloads and read by onPrepareDialog; a
     * null or empty value hides that section of the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * The item whose info is being fetched; set before the loading dialog is shown and cleared
     * when a result arrives, on cancel, on an asset error and in onDestroy.
     */
    AudioItem trackInfoItem;
    /**
     * The running info task, or null when none runs; the listeners' isCancelled checks treat null
     * as cancelled, so nulling it stops a task from reporting.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Holds the string passed to the remote task's error callback for codes -3 and -1;
     * differsFromLastBadHtml compares each live stream uri against it to decide whether to query
     * again.
     */
    volatile String lastBadHtml;

    /**
     * True only when the service is bound, a playlist exists and it matches the service's
     * playlist; the receivers and UI updates use it to ignore playback that belongs to another
     * playlist.
     */
    private boolean isPlaylistActive() {
        return audioService != null
               && playlist != null
               && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Before API 23 (M) the answer is always true; from M on it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? Settings.System.canWrite(this) : true);
    }

    /**
     * Records the pending request, then explains why write-settings access is needed; OK opens the
     * system screen for this app with request code 50, and onActivityResult picks the request up
     * from there.
     */
    private void requestWriteSettings(int requestCode, int track) {
        permissionRequestCode = requestCode;
        permissionRequestTrack = track;

        showPermissionDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.elnovan.tokyo"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        permissionRequestCode = -1;
                        permissionRequestTrack = -1;
                        break;

                    // Any other button id also drops the pending request, so a dismissed dialog
                    // never leaves a stale request behind.
                    default:
                        permissionRequestCode = -1;
                        permissionRequestTrack = -1;
                        break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override public void onCancel(DialogInterface dialog) {
                    permissionRequestCode = -1;
                    permissionRequestTrack = -1;
                }
            });
    }

    /**
     * Applies the shuffle mode to the activity's playlist and to the service's playlist (which may
     * be the same object), then persists it under PLAYLIST_MODE so getCurrentPlaylistMode returns
     * it when the next playlist is built; a null or empty message shows no toast, as the menu
     * items pass null.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist svcList = null;
        if (audioService != null) {
            svcList = audioService.getPlaylist();
        }

        if (svcList != null) {
            svcList.shuffleMode = mode;
        }

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so a read in getCurrentPlaylistMode right after
                // this call sees the new value.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same pattern as setPlaylistMode, but the service gets the mode through setRepeatMode rather
     * than a field write; the value is persisted under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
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
     * One private preferences file holds the shuffle and repeat modes; list position and track
     * state go to the activity's own getPreferences file instead.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.elnovan.tokyo.AudioActivity", MODE_PRIVATE);
    }

    /**
     * A stored preference wins; otherwise the mode comes from the playlist, then the service, then
     * SEQUENTIAL. For example a stored "SHUFFLE" gives SHUFFLE even if the playlist is sequential.
     * valueOf throws IllegalArgumentException if the stored name is no longer an enum constant.
     */
    private Playlist.ShuffleMode getCurrentPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getAudioPreferences();
        String storedMode = (prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null);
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
     * The playlist is handed over through the manager's static setCurrentPlaylist rather than
     * intent extras, so that call must come before startService; the PLAYLIST_SAVED broadcast is
     * received but ignored.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.elnovan.tokyo.Radio177862.PlaylistManager.action.SAVE", null,
                                   this, Radio177862_PlaylistManager.class);
        intent.putExtra("com.elnovan.tokyo.PlaylistManager.extra.FILENAME", "Radio177862_playlist.json");
        Radio177862_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * fileAge is the maximum age in milliseconds of the saved file to accept;
     * PlaylistManagerReceiver handles the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED answers, and the
     * latter falls back to expandPlaylist.
     */
    private void loadPlaylist(long fileAge) {
        Intent intent = new Intent("com.elnovan.tokyo.Radio177862.PlaylistManager.action.LOAD", null,
                                   this, Radio177862_PlaylistManager.class);
        intent.putExtra("com.elnovan.tokyo.PlaylistManager.extra.FILENAME", "Radio177862_playlist.json");
        intent.putExtra("com.elnovan.tokyo.PlaylistManager.extra.MAX_AGE_MILLISECS", fileAge);
        startService(intent);
    }

    /**
     * Builds an empty playlist shell carrying path, modes and id, stores it statically for the
     * manager, and passes the resource ids of the four parallel track arrays; the manager expands
     * and, through SAVE_AFTER_EXPANDING, saves it, and PLAYLIST_EXPANDED makes the receiver adopt
     * it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.elnovan.tokyo.Radio177862.PlaylistManager.action.EXPAND", null,
                                   getApplicationContext(), Radio177862_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio177862/radio_playlist_630050_504518_177862";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getCurrentPlaylistMode();
        // Repeat starts OFF here; on PLAYLIST_EXPANDED the receiver overwrites it with the
        // previous playlist's repeat mode.
        builder.repeatMode = Playlist.RepeatMode.OFF;
        // The id is the activity's class name, the same id the direct build in onCreate uses.
        builder.playlistId = getClass().getName();

        Radio177862_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra(
            "com.elnovan.tokyo.PlaylistManager.extra.FILES_RES_ID",
            R.array.Radio177862_track_files);

        intent.putExtra(
            "com.elnovan.tokyo.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Radio177862_track_titles);

        intent.putExtra(
            "com.elnovan.tokyo.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Radio177862_track_descriptions);

        intent.putExtra(
            "com.elnovan.tokyo.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Radio177862_track_types);

        intent.putExtra("com.elnovan.tokyo.PlaylistManager.extra.FILENAME", "Radio177862_playlist.json");
        intent.putExtra("com.elnovan.tokyo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        // The indicator runs until PLAYLIST_EXPANDED, an ERROR_EXPANDING status, or onStop stops
        // it.
        startRefreshIndicator();
    }

    /**
     * One Toast object is created lazily and reused, with only its text replaced for each message.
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
     * Creates the adapter on first use and only swaps the playlist afterwards, then restores the
     * scroll position. With a bound service it tries the pending autoplay: a requested track
     * first, otherwise track 0. Playback starts only if the service is stopped, or paused on a
     * different playlist, so it never interrupts this playlist's paused track. Without a service
     * nothing is cleared, so onServiceConnected can still act on the pending flags.
     */
    private void setupPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
            new PlaylistAdapter(
            this, this, this, playlist, R.layout.audio_list_row_radio177862));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null) {
            if (audioService != null) {
                if (autoPlayTrack >= 0) {
                    Playlist svcList = audioService.getPlaylist();
                    boolean isSame = playlist.matches(svcList);
                    // Example: the service is paused on this same playlist, so isSame is true and
                    // nothing restarts; paused on another playlist it plays autoPlayTrack.
                    if (audioService.isStopped() || (audioService.isPaused() &&!isSame)) {
                        playTrack(autoPlayTrack);
                    }

                    autoPlayTrack = -1;
                } else if (autoPlayPending) {
                    Playlist svcList = (audioService != null ?  audioService.getPlaylist()
                                                             : null);
                    boolean isSame = playlist.matches(svcList);
                    if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                        playTrack(0);
                    }
                } else {
                    // No autoplay is pending here, so returning early leaves autoPlayPending
                    // untouched because it is already false.
                    return;
                }

                autoPlayPending = false;
            }
        }
    }

    /**
     * Keeps the share action in the toolbar with its icon when shareMenuVisible, otherwise removes
     * it; the refresh item is kept only when needRefreshAction, and its reference is captured so a
     * deferred refresh indicator can start now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuVisible) {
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
            if (startProgressWhenReady) {
                startRefreshIndicator();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Shuffle entries are always handled; repeat entries count as handled only with a playlist, so
     * without one they fall through to the base class. Refresh saves the scroll position and
     * re-expands the playlist. Stop goes to the service through its stop action.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        int itemId = item.getItemId();
        switch (itemId) {
        case R.id.shuffle_mode_on:
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = true;
            break;

        case R.id.shuffle_mode_off:
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = true;
            break;

        case R.id.repeat_mode_off:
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

        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;

        case R.id.refresh:
            // Saving first lets setupPlaylistView's restoreListPosition return the list to the
            // same row once the expanded playlist arrives.
            saveListPosition();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;

        case R.id.stop:
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null,
                                        this, audioService.getClass()));
            }

            handled = true;
            break;

        // With a playing track the text is listening_to around the service's now-playing title,
        // unless that title is the no_track string, followed by a space and the current item's
        // uri. Without a track the playlist's current item is used through getNowPlayingText, and
        // the app name is the last fallback.
        case R.id.share:
            String shareString = "";

            if (audioService != null && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0
                     && !title.equals(getString(R.string.no_track))) {
                    shareString = getString(R.string.listening_to, title);
                }

                AudioItem currentItem;
                currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.hasUri()) {
                    if (shareString.length() > 0) {
                        shareString += " ";
                    }
                    shareString += currentItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                shareString = getNowPlayingText(playlist.getCurrentItem());
            }

            // Empty only when neither the service nor the playlist produced any text.
            if (shareString.length() == 0) {
                shareString = getString(R.string.listening_to,
                                        AppUtils.getAppName(this, themeColor));
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, shareString);
            startActivity(intent);

            handled = true;
            break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return (false);
    }

    /**
     * Delegates to the shared helper with the "material" style name.
     */
    @Override
    protected boolean isParentReachable() {
        return (activityHelper.isParentReachable(this, "material"));
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return (super.onPrepareOptionsMenu(menu));
    }

    @Override
    protected boolean isToolbarEnabled() {
        return (true);
    }

    /**
     * Ids for the managed dialogs used by showDialog, onCreateDialog and onPrepareDialog.
     */
    static final int TRACK_INFO_DIALOG = 2;
    static final int LOADING_TRACK_INFO_DIALOG = 3;

    /**
     * Maps a RingtoneManager type to its display label; any other value throws
     * IllegalArgumentException, and the callers here pass only the three constants.
     */
    private String getRingtoneTypeName(int type) {
        int typeStrId;

        switch (type) {
        default:
            throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));

        case RingtoneManager.TYPE_RINGTONE:
            typeStrId = R.string.ringtone;
            break;

        case RingtoneManager.TYPE_NOTIFICATION:
            typeStrId = R.string.notification_sound;
            break;

        case RingtoneManager.TYPE_ALARM:
            typeStrId = R.string.alarm_sound;
            break;
        }

        return (getString(typeStrId));
    }

    /**
     * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE returns
     * false, which hides the ringtone entry and blocks setting a ringtone.
     */
    private boolean hasPhoneService() {
        TelephonyManager telman = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return (telman == null || telman.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Only MEDIA_MOUNTED counts; a read-only mount reports a different state and is treated as
     * unmounted.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return (Environment.MEDIA_MOUNTED.equals(state));
    }

    /**
     * Checks run in order: external storage, playlist, a valid index, live stream, and phone
     * service for the ringtone type only; each failure shows a long toast and stops. On success
     * SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void setRingtoneFromItem(int position, int type) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(
                this,
                getString(
                    R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem item = null;

            // An invalid position leaves item null, which ends in the could-not-get-selected-item
            // toast.
            if (playlist.isValidIndex(position)) {
                item = playlist.getItem(position);
            }

            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(
                        this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                        Toast.LENGTH_LONG).show();
                    return;
                }

                if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.elnovan.tokyo.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.elnovan.tokyo.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.elnovan.tokyo.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    @Override protected String getActivityTypeForAnalytics() {
        return ("Radio");
    }

    /**
     * Negative positions such as RecyclerView.NO_POSITION (-1) are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id names the action and its item id carries the row position, so
     * onContextItemSelected can decode both from the MenuItem. Track info is offered only for a
     * non-null item, and the ringtone entry also needs phone service.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null) {
            return;
        }

        if (playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && hasPhoneService()) {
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

    /**
     * The position comes back from the item id, and -1 is passed to the base class. Groups 1 to 3
     * check write-settings access first and storage permission second; 4 shares, 6 shows track
     * info, and 11 to 19 drive downloads, playback and the cache. Every handled group returns
     * true, even when its feature flag blocked the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();

        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        Intent intent = null;

        switch (item.getGroupId()) {
        case 1:
            if (ringtoneMenuEnabled) {
                // Example on API 23 or later without write access: requestWriteSettings(1,
                // position) opens the settings screen, onActivityResult with code 50 then calls
                // setRingtoneWithPermission(1, position), which asks for storage permission if
                // needed.
                if (canWriteSettings()) {
                    setRingtoneWithPermission(1, position);
                } else {
                    requestWriteSettings(1, position);
                }
            }
            break;

        case 2:
            if (notificationMenuEnabled) {
                if (canWriteSettings()) {
                    setRingtoneWithPermission(2, position);
                } else {
                    requestWriteSettings(2, position);
                }
            }
            break;

        case 3:
            if (alarmMenuEnabled) {
                if (canWriteSettings()) {
                    setRingtoneWithPermission(3, position);
                } else {
                    requestWriteSettings(3, position);
                }
            }
            break;

        case 4:
            if (shareMenuEnabled) {
                if (playlist != null) {
                    // getItem is called without isValidIndex here; a null result shows the
                    // could-not-get-selected-item toast.
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        String textToSend = getNowPlayingText(audioItem);
                        if (textToSend.length() == 0) {
                            textToSend = getString(
                                R.string.listening_to,
                                AppUtils.getAppName(this, themeColor));
                        }

                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, textToSend);
                    } else {
                        Toast.makeText(
                            this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if (intent != null) {
                    startActivity(intent);
                }
            }
            break;

        case 6:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    trackInfoItem = audioItem;
                    // showDialog leads to onPrepareDialog, and that is where the info task for
                    // trackInfoItem is started.
                    showDialog(LOADING_TRACK_INFO_DIALOG);
                }
            }
            break;

        // Downloads the item and then plays it: a PLAY intent for AudioService carries the track
        // index, playlist id, manager action prefix, title and a PendingIntent that reloads the
        // saved playlist. It is wrapped in a PendingIntent and given to the bound cache service,
        // or to an explicit DOWNLOAD intent with AUTOPLAY set.
        case 11:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                    // PendingIntent.getService reuses an existing PendingIntent whose request code
                    // and intent match, ignoring extras, so a fresh id per download keeps each
                    // download's play intent with its own extras.
                    int requestId = IdGenerator.next();

                    Intent downloadIntent;
                    Intent playIntent = new Intent("com.elnovan.tokyo.audio.action.PLAY", null,
                                                   this, AudioService.class);
                    playIntent.putExtra("com.elnovan.tokyo.extra.TRACK_INDEX", position);
                    playIntent.putExtra("com.elnovan.tokyo.extra.PLAYER_TYPE", 3);

                    if (playlist != null) {
                        playIntent.putExtra(
                            "com.elnovan.tokyo.extra.PLAYLIST_ID",
                            playlist.id);
                    }

                    playIntent.putExtra(
                        "com.elnovan.tokyo.extra.PLAYLIST_MANAGER_PREFIX",
                        Radio177862_PlaylistManager.getActionPrefix());

                    String title = audioItem.title;
                    if (title != null && !title.isEmpty()) {
                        playIntent.putExtra("com.elnovan.tokyo.extra.TITLE", title);
                    }

                    Intent loadIntent = Radio177862_PlaylistManager.createLoadIntent(
                                            this, "Radio177862_playlist.json");

                    playIntent.putExtra(
                        "com.elnovan.tokyo.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                    PendingIntent requestIntent = PendingIntent.getService(
                                                      this, requestId, playIntent, 0);

                    if (requestIntent != null) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false, true, requestIntent);
                        } else {
                            downloadIntent = new Intent(
                                "com.elnovan.tokyo.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.elnovan.tokyo.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.elnovan.tokyo.extra.AUTOPLAY", true);
                            downloadIntent.putExtra(
                                "com.elnovan.tokyo.extra.AUTOPLAY_INTENT",
                                requestIntent);

                            startService(downloadIntent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                    } else {
                        Toast.makeText(
                            this, R.string.error_unable_to_start_audio_service,
                            Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;

        // Download only: the same path as group 11 but without autoplay, and the fallback intent
        // sets AUTOPLAY false.
        case 12:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                    if (audioCacheService != null) {
                        audioCacheService.downloadFile(audioItem.uri);
                    } else {
                        intent = new Intent(
                            "com.elnovan.tokyo.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.elnovan.tokyo.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.elnovan.tokyo.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
            }
            break;

        // Cancelling needs the bound cache service; without it the action does nothing.
        case 13:
            if (playlist != null && audioCacheService != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    audioCacheService.cancelDownload(audioItem.uri);
                }
            }
            break;

        case 14:
        case 15:
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
            break;

        // Pause and stop (group 17) act only when the row is the current track of the playlist the
        // service is playing.
        case 16:
            if (audioService != null && playlist != null) {
                boolean playable;

                playable = (playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position));

                if (playable) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getPauseAction(), null,
                                        this, audioService.getClass());
                    startService(intent);
                }
            }
            break;

        case 17:
            if (audioService != null && playlist != null) {
                boolean playable;

                playable = (playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position));

                if (playable) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getStopAction(), null,
                                        this, audioService.getClass());
                    startService(intent);
                }
            }
            break;

        // For the current track the service is reset and the stored progress set to 0; for any
        // other row only the stored progress is cleared, and only with a bound cache service.
        // Either change redraws the list.
        case 18:
            if (audioService != null && playlist != null) {
                boolean playable;
                boolean refreshNeeded = false;

                playable = (playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position));

                if (playable) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    audioService.reset();
                    if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(position), 0);
                    }
                    refreshNeeded = true;
                } else if (audioCacheService != null) {
                    audioCacheService.setItemProgress(playlist.getUri(position), 0);
                    refreshNeeded = true;
                }

                if (refreshNeeded) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;

        // Deletes the cached file through the bound service, or through an explicit DELETE intent
        // when it is not bound.
        case 19:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    if (audioCacheService != null) {
                        audioCacheService.deleteCachedFile(audioItem.uri);
                    } else {
                        intent = new Intent(
                            "com.elnovan.tokyo.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.elnovan.tokyo.extra.FROM_URI", audioItem.uri);
                        startService(intent);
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
     * Moves the playlist's current index first, so it changes even when nothing plays. Playback
     * starts only when the adapter has an item there and the service is bound: the playlist is
     * handed over and a PLAY intent carries the track index. trackTitleView is nulled so
     * updatePlaybackUi sets the title again. An unbound service is bound with the same intent; a
     * bound one updates the UI at once.
     */
    private void playTrack(int track) {
        if (playlist != null) {
            playlist.setCurrentIndex(track);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null ? adapter.getItem(track) : null);

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                Intent svcIntent = new Intent(
                    audioService.getPlayAction(), null, this, audioService.getClass());

                svcIntent.putExtra("com.elnovan.tokyo.extra.TRACK_INDEX", track);
                startService(svcIntent);

                trackTitleView = null;

                if (!audioServiceBound) {
                    audioServiceBinding = true;
                    // audioServiceBinding keeps onStart from binding a second time before
                    // onServiceConnected sets audioServiceBound.
                    bindService(svcIntent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; cancel has a
     * separate listener.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(R.string.ok_button, clickListener)
            .setNegativeButton(R.string.cancel_button, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Records the pending pair and, when storage write permission is missing, requests it with the
     * type as request code, either directly or after the rationale dialog, since
     * permissionRequestCode holds the same value. onRequestPermissionsResult maps the code back.
     * With the permission already granted the ringtone is set now and the pair is cleared.
     */
    private void setRingtoneWithPermission(int type, int position) {
        permissionRequestCode = type;
        permissionRequestTrack = position;

        if (ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(
                                    Radio177862.this,
                                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                    permissionRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                permissionRequestTrack = -1;
                                break;

                            default:
                                permissionRequestCode = -1;
                                permissionRequestTrack = -1;
                                break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            permissionRequestCode = -1;
                            permissionRequestTrack = -1;
                        }
                    });
            } else {
                ActivityCompat.requestPermissions(
                    this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    type);
            }
        } else {
            // Codes 1, 2 and 3 map to TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM, the same
            // mapping onRequestPermissionsResult uses.
            switch (type) {
            case 1:
                setRingtoneFromItem(position, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setRingtoneFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setRingtoneFromItem(position, RingtoneManager.TYPE_ALARM);
                break;
            }

            permissionRequestCode = -1;
            permissionRequestTrack = -1;
        }
    }

    /**
     * The result carries no row, so the track comes from permissionRequestTrack; only the first
     * grant result is checked because one permission is requested. A denial shows nothing, and the
     * pending pair is cleared on every path, including codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
        case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtoneFromItem(permissionRequestTrack, RingtoneManager.TYPE_RINGTONE);
            }
            break;

        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtoneFromItem(permissionRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtoneFromItem(permissionRequestTrack, RingtoneManager.TYPE_ALARM);
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        permissionRequestCode = -1;
        permissionRequestTrack = -1;
    }

    /**
     * The settings screen reports no answer, so access is checked again; with access and a pending
     * request the flow continues to the storage permission step, otherwise the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionRequestTrack != -1) {
                    setRingtoneWithPermission(permissionRequestCode, permissionRequestTrack);
                }
            } else {
                permissionRequestCode = -1;
                permissionRequestTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Order matters: inflate the controls and wire the buttons, set up the list, restore saved
     * state, read the launch extras, then choose the playlist source. When the manager is idle, an
     * expandable playlist is loaded from its saved file; otherwise it is built directly from the
     * arrays and shown. When the manager is busy, its result broadcast reaches the receiver
     * registered in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent;

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio177862_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // The inflated controls keep the id from their own layout.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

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

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // The adapter's changes never resize the RecyclerView itself, which lets it skip those
        // layout passes.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = AppUtils.getStationId(this);
        }

        boolean restoredDetailState = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // These keys must match the ones written in onSaveInstanceState, including
            // "LastBad7Html" and "GettingTrackInfo".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                restoredDetailState = true;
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
        }

        boolean fromNotification = false;

        intent = getIntent();

        if (intent != null) {
            // Only a fresh creation reads the extra, so a rotation does not replay the requested
            // track.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // A launch from the notification or a recreation never autoplays track 0.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        if (!Radio177862_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(
                                     this,
                                     R.array.Radio177862_track_types,
                                     R.array.Radio177862_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // 1 * 24 * 60 * 60 * 1000 is 86,400,000 ms, one day; a zero maximum age is passed
                // when the track-info dialog was showing or an info request was pending.
                long duration = (showingTrackInfo || restoredDetailState ? 0 : 1 * 24 * 60 * 60 * 1000);
                loadPlaylist(duration);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio177862/radio_playlist_630050_504518_177862";

                // withTracks fills the items from the four parallel arrays, so a non-expandable
                // playlist needs no trip through the manager.
                Playlist.PlaylistExpander tracks = builder.withTracks(
                                this,
                                R.array.Radio177862_track_files,
                                R.array.Radio177862_track_titles,
                                R.array.Radio177862_track_descriptions,
                                R.array.Radio177862_track_types);
                tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracks.shuffleMode = getCurrentPlaylistMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.playlistId = getClass().getName();

                playlist = tracks.build();

                // audioService is still null in a new instance, so any autoplay waits for
                // onServiceConnected.
                setupPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                // On a fresh start both flags are recomputed; after recreation the restored values
                // stand.
                needRefreshAction = playlistExpandable =
                                        Playlist.isExpandable(
                                            this,
                                            R.array.Radio177862_track_types,
                                            R.array.Radio177862_track_files);
            }

            if (Radio177862_PlaylistManager.isExpanding(this)) {
                startRefreshIndicator();
            }
        }

        // Hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadInto(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display;
        display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyToolbarColor take the text color from the toolbar theme.
        applyToolbarColor(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadInto(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancelling and nulling the task makes the listeners' isCancelled checks report true, so no
     * result reaches this destroyed instance; the service binding itself is released in onStop.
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
     * The scroll position and current track are written on every pause, so restoreListPosition
     * finds them after recreation.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();
        configChanging = false;
    }

    /**
     * Only an expandable playlist is refreshed: status EXPANDED expands again, SAVED reloads with
     * a one-day maximum age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio177862_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(1 * 24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    private boolean configChanging;

    /**
     * Flags a configuration change in progress; onPause clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        Object retained = null;
        configChanging = true;

        retained = super.onRetainCustomNonConfigurationInstance();
        return retained;
    }

    /**
     * The keys mirror the reads in onCreate. The scroll offset is written only while the dialog is
     * showing with a view, so otherwise onCreate falls back to its default of 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Yields "radio_event".
     */
    private static String getEventName() {
        return ("Radio".toLowerCase() + "_event");
    }

    /**
     * Reads listIndex from the activity's own preferences file; with no saved value it scrolls to
     * position 0.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the first fully visible row, using 0 when none is fully visible or the list is empty,
     * plus the playlist's playback state name and current index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);

                    if (playlist != null) {
                        editor.putString(
                            "playerState", playlist.playbackState.name());

                        editor.putInt(
                            "currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return (getString(R.string.Radio177862_activity_title));
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean isDetailActivity() {
        return (false);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return (getResources().getStringArray(R.array.activity_000_classes));
    }

    /**
     * A backColor of -1 leaves the controls background alone; any other color becomes toolbarColor
     * and the controls background.
     */
    @Override
    protected void onToolbarSwatchReady(int backColor, int textColor) {
        if (backColor != -1) {
            toolbarColor = backColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(textColor);
    }

    /**
     * A textColor of -1 is taken from the toolbar theme; if the theme attribute resolves to 0 the
     * previous textColor stays. accentColor is derived from the same theme with textColor as
     * fallback. The play, pause and stop icons are tinted with SRC_IN, and the title and time
     * texts get the same color.
     */
    private void applyToolbarColor(int textColor) {
        if (textColor == -1) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                textColor = ThemeUtils.getToolbarColor(ThemeUtils.getThemedContext(this, themeId));
                this.textColor = textColor;
            }
        } else {
            this.textColor = textColor;
        }

        accentColor = this.textColor;

        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), this.textColor);
        }

        ImageView img;

        img = (ImageView)findViewById(R.id.play);
        if (img != null) {
            img.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        img = (ImageView)findViewById(R.id.pause);
        if (img != null) {
            img.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView txt;

        txt = (TextView)findViewById(R.id.track_title);
        if (txt != null) {
            txt.setTextColor(this.textColor);
        }

        txt = (TextView)findViewById(R.id.time_current);
        if (txt != null) {
            txt.setTextColor(this.textColor);
        }

        img = (ImageView)findViewById(R.id.stop);
        if (img != null) {
            img.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The platform calls this once per id and keeps the dialog until removeDialog. The track-info
     * view is kept in trackInfoView so onPrepareDialog can fill it and onSaveInstanceState can
     * read its scroll offset.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
        case TRACK_INFO_DIALOG:
            trackInfoView = LayoutInflater.from(this).inflate(
                                R.layout.audio_track_info, null);

            dialog = new android.support.v7.app.AlertDialog.Builder(this)
                         .setCancelable(true)
                         .setView(trackInfoView)
                         .setPositiveButton(R.string.ok_button,
                             new DialogInterface.OnClickListener() {
                                 @Override
                                 public void onClick(DialogInterface dialog, int which) {
                                     showingTrackInfo = false;
                                 }
                             })
                         .setOnCancelListener(
                             new DialogInterface.OnCancelListener() {
                                 @Override
                                 public void onCancel(DialogInterface dialog) {
                                     showingTrackInfo = false;
                                 }
                             })
                         .create();
            break;

        case LOADING_TRACK_INFO_DIALOG:
            ProgressDialog pDialog = new ProgressDialog(this);

            pDialog.setMessage(getString(R.string.getting_track_info));
            pDialog.setIndeterminate(true);

            pDialog.setOnCancelListener(
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancel does nothing when no task runs; otherwise it stops the task,
                        // forgets the item and drops the cached loading dialog.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;

                            trackInfoItem = null;
                            removeDialog(LOADING_TRACK_INFO_DIALOG);
                        }
                    }
                });

            dialog = pDialog;
            break;

        default:
            dialog = super.onCreateDialog(id);
            break;
        }

        return (dialog);
    }

    /**
     * Runs before each display of a managed dialog. For track info every optional section shows or
     * hides its heading, divider and text together, depending on whether its string is non-empty;
     * a missing title shows the track_has_no_title text.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
        case TRACK_INFO_DIALOG:
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView txt;

                    View heading;
                    View divider;

                    txt = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (txt != null) {
                        if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
                            txt.setText(getString(R.string.track_has_no_title));
                        } else {
                            txt.setText(trackInfoTitle);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    divider = trackInfoView.findViewById(R.id.artist_line);
                    txt = (TextView)trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }

                        if (txt != null) {
                            txt.setText(trackInfoArtist);
                            txt.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }

                        if (txt != null) {
                            txt.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    divider = trackInfoView.findViewById(R.id.album_line);
                    txt = (TextView)trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }

                        if (txt != null) {
                            txt.setText(trackInfoAlbum);
                            txt.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }

                        if (txt != null) {
                            txt.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    divider = trackInfoView.findViewById(R.id.year_line);
                    txt = (TextView)trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }

                        if (txt != null) {
                            txt.setText(trackInfoYear);
                            txt.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }

                        if (txt != null) {
                            txt.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    divider = trackInfoView.findViewById(R.id.shoutcast_line);
                    txt = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }

                        if (txt != null) {
                            txt.setText(trackInfoShoutcast);
                            txt.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }

                        if (txt != null) {
                            txt.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    divider = trackInfoView.findViewById(R.id.description_line);
                    txt = (TextView)trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }

                        if (txt != null) {
                            txt.setText(trackInfoDescription);
                            txt.setVisibility(View.VISIBLE);

                            final ScrollView scrollView =(ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posting the scroll waits until the description has been laid
                                // out, so scrollTo has content to reach the restored offset.
                                scrollView.post(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }

                        if (txt != null) {
                            txt.setVisibility(View.GONE);
                        }
                    }
                }
            }
            break;

        // The info fetch starts here, in one of three ways. A live stream gets a remote metadata
        // query unless its uri equals lastBadHtml, in which case empty stats are shown at once. An
        // asset file is read through AssetInfoTask, and anything else through StreamInfoTask on
        // its uri. Without an item the loading dialog is removed in a post that runs after this
        // call returns.
        case LOADING_TRACK_INFO_DIALOG:
            final AudioItem audioItem = trackInfoItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    if (differsFromLastBadHtml(audioItem.uri)) {
                        trackInfoItem = audioItem;

                        RemoteTrackInfoTask.ResultListener listener = new RemoteTrackInfoTask.ResultListener() {
                            public void onResult(StreamStats trackInfo) {
                                showTrackInfoDialog(audioItem, trackInfo);
                            }

                            // Only codes -3 and -1 mark the stream, so it is not queried again.
                            public void onError(String html, int code) {
                                if (code == -3 || code == -1) {
                                    lastBadHtml = html;
                                }
                            }

                            public boolean isCancelled() {
                                return (trackInfoTask == null || trackInfoTask.isCancelled());
                            }
                        };

                        trackInfoTask = new RemoteTrackInfoTask(listener);
                        ((RemoteTrackInfoTask)trackInfoTask).execute(audioItem.uri);
                    } else {
                        showTrackInfoDialog(audioItem, StreamStats.empty());
                    }
                } else {
                    trackInfoItem = audioItem;

                    TrackInfoCallback listener = new TrackInfoCallback() {
                        public void onTrackInfo(TrackInfo trackInfo) {
                            showTrackInfoDialog(audioItem, trackInfo);
                        }

                        public boolean isCancelled() {
                            return (trackInfoTask == null || trackInfoTask.isCancelled());
                        }
                    };

                    if (audioItem.isAsset()) {
                        trackInfoTask = new AssetInfoTask(listener);
                        try {
                            String fileUri;
                            String filePath;

                            fileUri = audioItem.uri;
                            // Example: folder "music" and uri "a.mp3" open "music/a.mp3"; a null
                            // or empty folder opens the uri as given.
                            if (playlist.folder != null && !"".equals(playlist.folder)) {
                                filePath = playlist.folder + "/" + fileUri;
                            } else {
                                filePath = fileUri;
                            }

                            ((AssetInfoTask)trackInfoTask).execute(getAssets().openFd(filePath));
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;

                            if (handler != null) {
                                handler.post(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfoDialog(audioItem, StreamStats.empty());
                                        }
                                    });
                            }
                        }
                    } else {
                        trackInfoTask = new StreamInfoTask(listener);
                        ((StreamInfoTask)trackInfoTask).execute(audioItem.uri);
                    }
                }
            } else {
                if (handler != null) {
                    handler.post(
                        new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(LOADING_TRACK_INFO_DIALOG);
                            }
                        });
                }
            }
            break;
        }
    }

    /**
     * Clears the task and item on the calling thread, then posts all UI work to the main-thread
     * handler. With real stats the title becomes the item title, a blank line and the song title
     * when that is non-empty, and the stats block lists status, current and unique listeners,
     * peak, maximum and bitrate, one per line. Artist, album and year are blanked.
     */
    void showTrackInfoDialog(AudioItem audioItem, StreamStats trackInfo) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            final AudioItem theAudioItem = audioItem;
            final StreamStats theTrackInfo = trackInfo;

            handler.post(
                new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(LOADING_TRACK_INFO_DIALOG);

                        StringBuilder shoutcastInfo = new StringBuilder();

                        // StreamStats.empty() is compared by reference and means "no metadata".
                        // Only the item's own title and description are shown in that case.
                        if (theTrackInfo != null && theTrackInfo !=  StreamStats.empty()) {
                            String lineSep = System.getProperty("line.separator");
                            trackInfoTitle =
                                (theTrackInfo.getSongTitle().length() > 0
                                 ? theAudioItem.title + lineSep + lineSep +
                                 theTrackInfo.getSongTitle() : theAudioItem.title);

                            shoutcastInfo.append(
                                getString(
                                    theTrackInfo.online == 0
                                    ? R.string.metadata_status_offline
                                    : R.string.metadata_status_online));

                            shoutcastInfo.append(lineSep);

                            shoutcastInfo.append(
                                getString(
                                    R.string.metadata_current_listeners,
                                    theTrackInfo.currentListeners,
                                    theTrackInfo.uniqueListeners));

                            shoutcastInfo.append(lineSep);

                            shoutcastInfo.append(
                                getString(
                                    R.string.metadata_peak_listeners,
                                    theTrackInfo.peakListeners));

                            shoutcastInfo.append(lineSep);

                            shoutcastInfo.append(
                                getString(
                                    R.string.metadata_max_listeners,
                                    theTrackInfo.maxListeners));

                            shoutcastInfo.append(lineSep);

                            shoutcastInfo.append(
                                getString(
                                    R.string.metadata_bitrate,
                                    theTrackInfo.bitrate));
                        } else {
                            trackInfoTitle = theAudioItem.title;
                        }

                        trackInfoShoutcast = shoutcastInfo.toString();
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription = theAudioItem.description;
                        trackInfoScrollY = 0;

                        showingTrackInfo = true;
                        showDialog(TRACK_INFO_DIALOG);
                        differsFromLastBadHtml(theAudioItem.uri);
                    }
                });
        }
    }

    /**
     * The tags read from a file, or null when they could not be read: the item's own title and
     * description with the file's artist, album and year.
     */
    private void showTrackInfoDialog(final AudioItem audioItem, final TrackInfo trackInfo) {
        // Unlike the stream overload, this fills artist, album and year and leaves the stream
        // statistics section empty.
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(
                new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(LOADING_TRACK_INFO_DIALOG);

                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                        trackInfoArtist = (trackInfo != null ? trackInfo.artist : "");
                        trackInfoAlbum = (trackInfo != null ? trackInfo.album : "");
                        trackInfoYear = (trackInfo != null ? trackInfo.year : "");
                        trackInfoDescription = audioItem.description;
                        trackInfoScrollY = 0;

                        showingTrackInfo = true;
                        showDialog(TRACK_INFO_DIALOG);
                    }
                });
        }
    }

    /**
     * False for a null value; otherwise true unless it equals the last failed string. Example:
     * with lastBadHtml still null any non-null uri gives true.
     */
    private boolean differsFromLastBadHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Uses the item's title, or its uri when the title is empty. After a title, the present album,
     * artist and year are appended in that order inside parentheses joined by ", ", then a space
     * and the uri when the item has one. Example: title "Song", no album, artist "Band", year
     * "1999" gives "Song (Band, 1999)" plus the uri, all wrapped in the listening_to format.
     */
    private String getNowPlayingText(AudioItem item) {
        String text = "";

        if (item != null) {
            text = item.title;

            if (text == null || text.length() <= 0) {
                text = item.uri;
                if (text != null && text.length() > 0) {
                    text = item.uri;
                } else {
                    text = "";
                }
            } else {
                String album;
                String artist;
                String year;

                boolean hasAlbum;
                boolean hasArtist;
                boolean hasYear;

                album = item.album;
                artist = item.artist;
                year = item.year;

                hasAlbum = (album != null && album.length() > 0);
                hasArtist = (artist != null && artist.length() > 0);
                hasYear = (year != null && year.length() > 0);

                if (hasAlbum || hasArtist || hasYear) {
                    text += " (";
                    if (hasAlbum) {
                        text += album;

                        if (hasArtist) {
                            text += ", " + artist;
                        }

                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasArtist) {
                        text += artist;

                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }

                    text += ")";
                }

                if (item.hasUri()) {
                    if (text.length() > 0) {
                        text += " ";
                    }

                    text += item.uri;
                }
            }
        }

        text = getString(R.string.listening_to, text);
        return (text);
    }

    // Adopts the freshly loaded playlist into the audio service, keeping the service's current track.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist svc = audioService.getPlaylist();
            if (svc != null) {
                Playlist.validate();
                // The callers assign the new playlist to the field before calling, so this tests
                // whether the service already holds that very object.
                if (!svc.isSame(playlist)) {
                    if (!svc.matches(newPlaylist)) {
                        return;
                    }

                    int svcIndex = svc.getCurrentIndex();
                    if (svcIndex == -1
                        || !AudioItem.areSame(svc.getItem(svcIndex), audioService.getCurrentItem())) {
                        AudioItem thisItem = audioService.getCurrentItem();
                        if (thisItem != null) {
                            svcIndex = newPlaylist.indexOf(thisItem);
                            if (svcIndex == -1) {
                                svcIndex = newPlaylist.indexOfUri(thisItem.uri);
                            }
                        } else {
                            svcIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(svcIndex)) {
                        newPlaylist.setCurrentIndex(svcIndex);
                    }
                }

                // The playback state is copied even when the service already holds this playlist
                // object.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * True only with a bound cache service, a non-empty name, and a file that exists at the path
     * the service resolves.
     */
    private boolean isCachedFile(String path) {
        return audioCacheService != null && path != null && path.length() > 0
               && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * Does nothing unless this playlist is active. The title is set only while trackTitleView is
     * null, which playTrack and onStop arrange. A position of -1 shows "0:00", and while playing a
     * progressUpdater tick is scheduled one second later.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlaylistActive()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void setTimeText(String timeText) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }

    /**
     * statusText keeps the title even when the view is missing, so onSaveInstanceState can save it
     * and onCreate restore it.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Without a menu item the request is remembered in startProgressWhenReady and carried out by
     * onCreateOptionsMenu.
     */
    private void startRefreshIndicator() {
        boolean delay = true;

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            delay = false;
        }

        startProgressWhenReady = delay;
    }

    private void stopRefreshIndicator() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Pause shows only while playing and this playlist is active; in every other case, including
     * playback of another playlist, play shows.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isPlaylistActive = (playing && isPlaylistActive());

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isPlaylistActive) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isPlaylistActive) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Toggles the elapsed time on and off while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (timeBlinkOn) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }

                timeBlinkOn = !timeBlinkOn;
            }
        }
    });
    /**
     * Starts false, so the first blink tick hides the elapsed time and each later tick flips it.
     */
    private boolean timeBlinkOn = false;

    /**
     * Created without a looper argument, it posts to the thread that builds the activity, the main
     * thread, so task callbacks can hand dialog work to it.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Binds the audio service with the START action unless a bind is already done or in progress,
     * and registers the three local receivers only when not already registered; onStop undoes each
     * step.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!audioServiceBound && !audioServiceBinding) {
            audioServiceBinding = true;

            Intent svcIntent = new Intent("com.elnovan.tokyo.audio.action.START", null,
                                          this, AudioService.class);

            svcIntent.putExtra("com.elnovan.tokyo.extra.PLAYER_TYPE", 3);
            bindService(svcIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter =
                new IntentFilter("com.elnovan.tokyo.broadcast.STATE_CHANGED");

            intentFilter.addAction("com.elnovan.tokyo.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.elnovan.tokyo.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.elnovan.tokyo.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.elnovan.tokyo.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter receiverFilter =
                new IntentFilter("com.elnovan.tokyo.SetRingtoneService.RINGTONE_SET");

            receiverFilter.addAction("com.elnovan.tokyo.SetRingtoneService.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, receiverFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter receiverFilter =
                new IntentFilter("com.elnovan.tokyo.Radio177862.PlaylistManager.broadcast.PLAYLIST_LOADED");

            receiverFilter.addAction("com.elnovan.tokyo.Radio177862.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            receiverFilter.addAction("com.elnovan.tokyo.Radio177862.PlaylistManager.broadcast.PLAYLIST_SAVED");
            receiverFilter.addAction("com.elnovan.tokyo.Radio177862.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            receiverFilter.addAction("com.elnovan.tokyo.Radio177862.PlaylistManager.broadcast.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, receiverFilter);
            }
        }

        updatePlaybackUi();
    }

    private CacheLoader cacheBinder;
    /**
     * On connection the cache service is switched to the shared cache file and the per-activity
     * cache file is merged into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            audioCacheService = (AudioCacheService)((ServiceBinder)rawBinder).serviceReference.get();
            cacheServiceBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio177862_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            cacheBinder = null;
        }
    };

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding it, and
     * cancels the cache sync. It unbinds when bound or still binding, because bindService
     * registered the connection either way. Receivers are unregistered and nulled so onStart
     * registers them again, and cached views are dropped so they are looked up again.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Radio177862_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (audioServiceBound || audioServiceBinding) {
            unbindService(audioConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
        }

        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        stopRefreshIndicator();
    }

    private boolean cacheServiceBound;

    /**
     * Gets the service from the binder, refreshes the UI and starts the blink when this playlist
     * is paused. An empty service list receives the activity's playlist; a matching one replaces
     * it, so both share one object; any other playlist is left playing untouched. The pending
     * autoplay then starts only when the service is stopped or paused on another playlist, and
     * both autoplay flags are cleared.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            audioService =(AudioService)((ServiceBinder)rawBinder).serviceReference.get();
            audioServiceBound = true;

            updatePlaybackUi();

            if (audioService != null) {
                if (isPlaylistActive()) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist svc = audioService.getPlaylist();
                if (svc == null || svc.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.matches(svc)) {
                    // From here on, index and mode changes made by the activity act directly on
                    // the service's playlist.
                    playlist = svc;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(svc);
                    }
                }

                boolean isSame = playlist.matches(audioService.getPlaylist());
                boolean mayPlay = audioService.isStopped() || (audioService.isPaused() && !isSame);
                if (autoPlayTrack >= 0) {
                    if (mayPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (mayPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        // Only the bound flag is cleared; the audioService reference stays until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            audioServiceBound = false;
        }
    };

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.elnovan.tokyo.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.elnovan.tokyo.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * On LOADED or EXPANDED the manager's static playlist is adopted, keeping the old repeat mode
     * and the stored shuffle mode, synced into the service and shown. A loaded playlist is also
     * saved back, while an expanded one was already saved by the manager. NOT_LOADED falls back to
     * expanding, and only an ERROR_EXPANDING status stops the refresh indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean startTrack = false;

            String action = intent.getAction();

            if ("com.elnovan.tokyo.Radio177862.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (audioService != null) {
                    Playlist svc = audioService.getPlaylist();
                    // Decided against the old playlist before it is replaced: the service gets the
                    // new list if it has none or was playing the old one.
                    startTrack = (svc == null || svc.matches(playlist));
                }

                Playlist.RepeatMode repeat = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getCurrentPlaylistMode();

                Playlist loaded = Radio177862_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    // Repeat and shuffle keep the current modes.
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    syncServicePlaylist(playlist);

                    setupPlaylistView();

                    savePlaylist();

                    if (startTrack) {
                        // startTrack can only be true when audioService was non-null, since it is
                        // set only inside that check.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    if (audioService != null) {
                        if (isPlaylistActive()) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                                if (blinkTimer != null) {
                                    blinkTimer.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.elnovan.tokyo.Radio177862.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.elnovan.tokyo.Radio177862.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService != null) {
                    Playlist svc = audioService.getPlaylist();
                    startTrack = (svc == null || svc.matches(playlist));
                }

                Playlist.RepeatMode repeat = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getCurrentPlaylistMode();

                Playlist expanded = Radio177862_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    syncServicePlaylist(playlist);

                    setupPlaylistView();

                    if (startTrack) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The indicator stops even when the manager had no playlist to hand over.
                stopRefreshIndicator();
            } else if ("com.elnovan.tokyo.Radio177862.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.elnovan.tokyo.Radio177862.PlaylistManager.broadcast.ERROR".equals(action)) {
                String extra = intent.getStringExtra("com.elnovan.tokyo.PlaylistManager.extra.STATUS");
                if (extra != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(extra);
                    switch (status) {
                    case ERROR_EXPANDING:
                        stopRefreshIndicator();
                        break;

                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * Ignores every broadcast while this playlist is not the service's, so another playlist's
     * playback never changes these controls. Stopped resets the seek bar, time and buttons and
     * blanks the title unless it already shows no_track. Preparing shows the new title, Playing
     * restarts the progress ticks, Paused starts the blink, and then every row is redrawn.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            boolean thisPlaylistActive = isPlaylistActive();
            if (!thisPlaylistActive) {
                return;
            }

            if ("com.elnovan.tokyo.broadcast.STATE_CHANGED".equals(action)) {
                String extra = intent.getStringExtra("com.elnovan.tokyo.extra.STATE");
                intent.getIntExtra("com.elnovan.tokyo.extra.PLAYER_TYPE", 0);
                // valueOf throws on a null or unknown state string.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(extra);
                switch (playbackState) {
                case Stopped:
                    if (seekBar == null) {
                        seekBar = (SeekBar)findViewById(R.id.seekbar);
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

                    if (statusText != null
                        && !statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle("");
                    }
                    break;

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

                case Playing:
                    updatePlaybackUi();
                    updatePlayPauseButtons(true);

                    if (blinkTimer != null && timeCurrentView != null) {
                        blinkTimer.stop();
                        timeCurrentView.setVisibility(View.VISIBLE);
                    }
                    break;

                case Paused:
                    updatePlayPauseButtons(false);

                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                    break;

                default:
                    break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.elnovan.tokyo.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int timeCurrent = intent.getIntExtra("com.elnovan.tokyo.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(timeCurrent);
                    setTimeText(TimeFormatter.format(timeCurrent));
                } else {
                    int timeCurrent = intent.getIntExtra("com.elnovan.tokyo.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(timeCurrent));
                }
            } else if ("com.elnovan.tokyo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.elnovan.tokyo.extra.NOW_PLAYING_TEXT");
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (audioService != null) {
                        if (audioService.getPlaybackState() ==  AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                nowPlaying = "";
                            }
                        }
                    }
                } else {
                    nowPlaying = getString(R.string.no_track);
                }

                setTrackTitle(nowPlaying);
            } else if ("com.elnovan.tokyo.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.elnovan.tokyo.broadcast.ERROR".equals(action)) {
                // An error message, when present, replaces the track title.
                String extra = intent.getStringExtra("com.elnovan.tokyo.extra.ERROR_MESSAGE");
                if (extra != null) {
                    setTrackTitle(extra);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reconciles each playlist item's cache state off the main thread and returns whether any row
     * changed; onPostExecute redraws the list only when not cancelled and something changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio177862 activity;

        @Override
        protected void onPostExecute(Object object) {
            Boolean notify = (Boolean)object;
            if (!isCancelled() && notify && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected Object doInBackground(Object[] arguments) {
            boolean notify = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                // Cached files count only while external storage is mounted, so an unmounted card
                // unpins every pinned item.
                boolean autoCacheStreaming = isExternalStorageMounted();
                // Queued downloads are started only when the network is Wi-Fi.
                boolean wifiOnly = NetworkState.isWifi(Radio177862.this);

                if (activity.audioService != null) {
                    boolean thisPlaylist;

                    AudioItem svcItem;
                    AudioItem thisItem;

                    thisPlaylist = activity.playlist.matches(
                                       activity.audioService.getPlaylist());

                    // With another playlist playing, AudioItem.empty() stands in so no item of
                    // this list counts as current.
                    svcItem = (thisPlaylist
                                ? activity.audioService.getCurrentItem() : AudioItem.empty());

                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        thisItem = activity.playlist.getItem(i);

                        if (thisItem == null) {
                            continue;
                        }

                        final String uri = thisItem.uri;
                        boolean thisCurrent = thisItem.isSameAs(svcItem);

                        if (activity.audioCacheService.isReady(uri)) {
                            final CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            // A pinned item whose file is missing is unpinned; a DOWNLOADED item
                            // is pinned when its file exists and reset to NONE otherwise, and both
                            // cases mark the list for a redraw.
                            if (cacheItem.pinned) {
                                boolean isCached;

                                isCached = autoCacheStreaming
                                           && activity.isCachedFile(cacheItem.fileName);

                                if (!isCached) {
                                    activity.audioCacheService.setItemPinned(uri, false);
                                    notify = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean isCached;

                                isCached = autoCacheStreaming
                                           && activity.isCachedFile(cacheItem.fileName);

                                if (isCached) {
                                    activity.audioCacheService.setItemPinned(uri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }

                                notify = true;
                            }

                            CacheItem.CacheState cacheState = cacheItem.state;

                            if (wifiOnly && cacheState ==  CacheItem.CacheState.QUEUED) {
                                if (thisItem.isDownloadable() && !thisItem.type.isLiveStream()) {
                                    activity.audioCacheService.downloadFile(thisItem.uri);
                                }
                            } else if (cacheState ==  CacheItem.CacheState.PLAYING
                                       || cacheState ==  CacheItem.CacheState.STREAMING)
                            {
                                // A PLAYING or STREAMING mark on an item that is not the service's
                                // current track is reset to STOPPED.
                                if (!thisPlaylist || !thisCurrent) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    notify = true;
                                }
                            }
                        }

                        // The current track's mark follows the service: STREAMING or PLAYING while
                        // it plays, PAUSED while paused.
                        if (thisPlaylist && thisCurrent) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                }

                                notify = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                notify = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the pin and downloaded-file checks run; play states
                    // are left as stored.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem thisItem = activity.playlist.getItem(i);
                        if (thisItem == null) {
                            continue;
                        }

                        String uri = thisItem.uri;

                        if (activity.audioCacheService.isReady(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

                            if (cacheItem.pinned) {
                                boolean isCached;

                                isCached = autoCacheStreaming
                                           && activity.isCachedFile(cacheItem.fileName);

                                if (!isCached) {
                                    activity.audioCacheService.setItemPinned(uri, false);
                                    notify = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean isCached;

                                isCached = autoCacheStreaming
                                           && activity.isCachedFile(cacheItem.fileName);

                                if (isCached) {
                                    activity.audioCacheService.setItemPinned(uri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }

                                notify = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return (Boolean.valueOf(notify));
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Updates the seek bar and time once a second and reschedules itself only while playing, so
     * the chain ends on pause or stop until updatePlaybackUi starts it again. A position of -1
     * shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int timeCurrent = audioService.getPosition();

                    if (timeCurrent != -1) {
                        seekBar.setProgress(timeCurrent);
                        setTimeText(TimeFormatter.format(timeCurrent));
                    } else {
                        seekBar.setProgress(timeCurrent);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int timeCurrent = audioService.getPosition();

                    if (timeCurrent != -1) {
                        setTimeText(TimeFormatter.format(timeCurrent));
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Starting text and accent colors, kept until applyToolbarColor replaces them.
     */
    private int textColor = -536870913;
    private int accentColor = -536870913;

    private TextView trackTitleView;
    private TextView timeCurrentView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton stopButton;
    private ImageButton pauseButton;
    private Toast toast = null;
    private int toolbarColor;

    /**
     * Play hands the playlist to the service and plays its current index, or 0 without a playlist.
     * Previous and next go through the service while this playlist is active; otherwise they only
     * move the local index. Shuffle toggles with a toast, and repeat cycles OFF, ONE_TRACK,
     * ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        boolean updatePlaylist = false;

        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent intent = new Intent(audioService.getPlayAction(), null,
                                           this, audioService.getClass());

                intent.putExtra("com.elnovan.tokyo.extra.TRACK_INDEX", (playlist != null
                                                                  ? playlist.getCurrentIndex() : 0));
                intent.putExtra("com.elnovan.tokyo.extra.PLAYER_TYPE", 3);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null,
                                           this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null,
                                           this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            if (isPlaylistActive()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null,
                                           this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                updatePlaylist = true;
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlaylistActive()) {
                Intent intent = new Intent(audioService.getNextAction(), null,
                                           this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                updatePlaylist = true;
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode currentMode = getCurrentPlaylistMode();
            if (currentMode ==  Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(
                    Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(
                    Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode currentMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (currentMode) {
            case OFF:
                setRepeatMode(
                    Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                break;

            case ONE_TRACK:
                setRepeatMode(
                    Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                break;

            case ALL_TRACKS:
                setRepeatMode(
                    Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                break;

            default:
                break;
            }
        }

        // Only the local index moves need a manual redraw; service-driven changes redraw through
        // the STATE_CHANGED broadcast.
        if (updatePlaylist) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
}
