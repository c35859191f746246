/*
 * Runs a radio playlist screen. It builds or loads a Playlist, shows it in a RecyclerView through
 * PlaylistAdapter, and turns taps into action intents for a bound AudioService. Loading, expanding
 * and saving the list go through Radio177871_PlaylistManager service intents, and their results
 * come back as local broadcasts that replace the playlist field and resync the service. The
 * service's own state broadcasts drive the play/pause buttons, the title, the elapsed time and its
 * blinking while paused. Receivers and the service binding are set up in onStart and removed in
 * onStop, so broadcasts reach this screen only between those calls.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

public class Radio177871 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    
    static private boolean defaultEnabled = true;
    /**
     * A single static helper is shared by every instance of this activity; isParentReachable is
     * its only use here.
     */
    static private AndromoActivity.ActivityHelper sharedActivityHelper = new AndromoActivity.ActivityHelper();
    
    /**
     * Lower-cases the fixed word and appends the suffix, so the result is always "radio_event";
     * the callers below ignore the returned value.
     */
    static private String getEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }
    
    /**
     * Obtained in onCreate and used by onStart and onStop to register and unregister the three
     * in-process receivers.
     */
    private LocalBroadcastManager localBroadcastManager;
    
    // Properties
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    
    // Controls
    private ImageButton playButton, pauseButton, stopButton;
    private TextView timeCurrentView, trackTitleView;
    private SeekBar seekBar;
    
    /**
     * Tint for the transport icons and for the title and time text; it starts at this literal and
     * is replaced by applyThemeColors whenever a color can be found.
     */
    private int ringtoneColor = 0xdfffffff;
    /**
     * Set in applyThemeColors to the toolbar theme's accent color, computed against ringtoneColor.
     */
    private int toolbarColorValue = 0xdfffffff;
    private int toolbarTintColor;
    /**
     * Stays -1 until onCreate fills it from AppUtils.getStationId; it is then passed to
     * AppUtils.getAppName when share text falls back to the app name.
     */
    int defaultColor = -1;
    
    /**
     * Replaced in every onStart by the player type stored in PodcastPreferences.
     */
    private PlayerType streamType = PlayerType.STREAM;
    
    // Members
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    
    // Blinks the elapsed time while paused
    private BlinkTimer blinkHandler = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            // Visibility follows timeToggle before it flips. From the initial false, the first
            // tick hides the time and the next shows it. Whoever stops the timer must therefore
            // set the view VISIBLE again, as onStop and the Playing, Preparing and Stopped
            // branches of the receiver do.
            if (timeCurrentView != null)
            {
                if (timeToggle)
                    timeCurrentView.setVisibility(View.VISIBLE);
                else
                    timeCurrentView.setVisibility(View.INVISIBLE);
                timeToggle = !timeToggle;
            }
        }
    });
    
    // Updates the seek bar and elapsed time once a second while playing
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            // Without a service reference nothing is updated and nothing is reposted, so polling
            // ends until updateNowPlayingUi posts this runnable again.
            if (audioService == null)
                return;
            
            // When a seek bar is held, the bar and the label are both updated and the repost goes
            // through the bar. Otherwise only the label changes and the repost goes through the
            // time view. seekBar is only filled in by the Stopped branch of AudioServiceReceiver
            // and is cleared in onStop.
            if (seekBar != null)
            {
                int position = audioService.getPosition();
                // A position of -1 means the service has none. The bar is then set to -1 as well
                // and the label reads 0:00 instead of a formatted time.
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else
                {
                    seekBar.setProgress(position);
                    setTimeText("0:00");
                }
                // Reposting only while the service reports playing makes the one-second polling
                // stop by itself after a pause or stop.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
                return;
            }
            
            int position = audioService.getPosition();
            if (position != -1)
                setTimeText(TimeFormatter.format(position));
            else
                setTimeText("0:00");
            if (audioService.isPlaying())
                timeCurrentView.postDelayed(progressUpdater, 1000);
        }
    };

    /**
     * Non-null exactly while registered: onStart creates and registers it, and onStop unregisters
     * it and sets it back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    
    /**
     * Becomes true in onServiceConnected and false in onServiceDisconnected or onStop.
     */
    private boolean audioServiceBound = false;
    private boolean cacheServiceBound;
    /**
     * Taken from the binder in onServiceConnected; only onDestroy sets it back to null, and nearly
     * every handler checks it before use.
     */
    private AudioService audioService;
    /**
     * Filled in only by cacheServiceConnection. The download, cancel and delete handlers call it
     * directly when it is set, and otherwise start AudioCacheService with an intent.
     */
    private AudioCacheService audioCacheService;
    /**
     * Mirrors the text last put in the title label by setTrackTitle. It is saved across recreation
     * and compared with the no_track string to decide when to blank the title.
     */
    private String statusText;
    /**
     * Covers the gap between bindService and onServiceConnected, so onStart does not bind a second
     * time. onStop clears it together with audioServiceBound after unbinding.
     */
    private boolean bindRequested = false;
    private boolean retainingInstance;
    /**
     * The ringtone, notification and alarm entries start hidden and share starts shown. These
     * flags are checked both when the context menu is built and again when an entry is chosen.
     */
    private boolean showRingtoneMenu = false;
    private boolean showNotificationMenu = false;
    private boolean showAlarmMenu = false;
    private boolean showShareMenu = true;
    /**
     * Decides in onCreateOptionsMenu whether the share item is pinned to the toolbar with an icon
     * or removed from the menu.
     */
    private boolean showShareAction = true;
    
    /**
     * Says whether the track arrays describe a list the manager must expand. It is saved across
     * recreation and decides which load path onCreate and onRestart take.
     */
    private boolean playlistExpandable;
    /**
     * Keeps the refresh item in the options menu; without it onCreateOptionsMenu removes the item
     * and forgets refreshMenuItem.
     */
    private boolean needRefreshAction;
    /**
     * Remembers that showRefreshAction ran before the menu existed, so onCreateOptionsMenu can
     * expand the refresh item once it is inflated.
     */
    private boolean startProgressWhenReady;
    private MenuItem refreshMenuItem;
    /**
     * Each of these two auto-play values is consumed once, either by the service connection or by
     * refreshPlaylistAdapter, whichever can act first; autoPlayTrackIndex uses -1 for none.
     */
    private boolean autoPlayOnStart;
    private int autoPlayTrackIndex = -1;
    
    /**
     * Filled in from the default display's rotation at the end of onCreate.
     */
    private int lastRotation = -1;
    
    private Toast toast = null;
    private CacheLoader cacheConnectionTask;
    /**
     * Both values survive the permission dialogs: the first holds one of the
     * REQUEST_WRITE_EXTERNAL_STORAGE codes, which picks the sound type, and the second holds the
     * list position. A value of -1 means nothing is pending.
     */
    private int pendingPermissionRequestCode = -1;
    private int pendingPermissionType = -1;
    private CacheSyncTask playlistSyncTask;
    /**
     * Flipped on every blink tick; see the blink runnable above.
     */
    private boolean timeToggle = false;
    
    // Extras and bundle keys
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
    private static final String STATUS_TEXT_KEY = "StatusText";
    /**
     * Created when the activity instance is built, which happens on the main thread, so the task
     * callbacks below run their dialog work on the UI thread by posting through it.
     */
    private final Handler handler = new Handler();
    
    // Dialog ids
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Ids passed to showDialog and removeDialog; onCreateDialog builds the matching dialog and
     * onPrepareDialog fills or drives it.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    
    // Request codes
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE = 1;
    /**
     * The three storage codes are sent as permission request codes and come back in
     * onRequestPermissionsResult, where they pick ringtone, notification or alarm. Code 50 is the
     * startActivityForResult code for the system write-settings screen.
     */
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION = 2;
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM = 3;
    private static final int REQUEST_WRITE_SETTINGS_FROM_ACTIVITY = 50;
    
    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }
    
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }
    
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio177871_activity_title);
    }
    
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected boolean isParentReachable()
    {
        return sharedActivityHelper.isParentReachable(this, "material");
    }
    
    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }
    
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }
    
    /**
     * A value of -1 means there is no toolbar swatch, and the controls bar background is left as
     * it is. The second color is always passed on to applyThemeColors, where -1 means read it from
     * the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int value, int ringToneColor)
    {
        if (value != -1)
        {
            toolbarTintColor = value;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(toolbarTintColor);
        }
        
        applyThemeColors(ringToneColor);
    }
    
    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }
    
    /**
     * Resolves one tint color and applies it to the transport controls. The tint is the passed
     * color, or the theme's toolbar color for -1, or the previous ringtoneColor if the theme has
     * no toolbar style. Every view lookup is null-checked because the controls stub in onCreate
     * may not have inflated.
     */
    private void applyThemeColors(int toneColor)
    {
        // If no color passed (-1), load default
        if (toneColor == -1)
        {
            // Only the -1 case reads the theme. With no toolbar theme attribute (resource id 0),
            // ringtoneColor keeps its previous value, at first the field's initial literal.
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                toneColor = ThemeUtils.getToolbarColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                ringtoneColor = toneColor;
            }
        }
        else
            ringtoneColor = toneColor;
        
        // toolbarColorValue starts as the tint and, when a toolbar theme exists, is replaced by
        // that theme's accent color derived from the tint.
        toolbarColorValue = ringtoneColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
            toolbarColorValue = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), ringtoneColor);
        
        // SRC_IN keeps each icon's shape and replaces its color, so play, pause and stop take the
        // tint exactly where they are opaque.
        ImageView icon = (ImageView)findViewById(R.id.play);
        if (icon != null)
            icon.setColorFilter(ringtoneColor, PorterDuff.Mode.SRC_IN);
        
        icon = (ImageView)findViewById(R.id.pause);
        if (icon != null)
            icon.setColorFilter(ringtoneColor, PorterDuff.Mode.SRC_IN);
        
        TextView text = (TextView)findViewById(R.id.track_title);
        if (text != null)
            text.setTextColor(ringtoneColor);
        
        text = (TextView)findViewById(R.id.time_current);
        if (text != null)
            text.setTextColor(ringtoneColor);
        
        icon = (ImageView)findViewById(R.id.stop);
        if (icon != null)
            icon.setColorFilter(ringtoneColor, PorterDuff.Mode.SRC_IN);
    }
    
    /**
     * Checks run in a fixed order and stop at the first failure with a toast: storage mounted,
     * playlist present, valid index, not a live stream, and a phone radio for TYPE_RINGTONE only.
     * type must be one of the three RingtoneManager types because getRingtoneTypeName throws for
     * any other value. The work is done by SetRingtoneService, whose outcome arrives at
     * SetRingtoneReceiver as a local broadcast.
     */
    private void setAsRingtone(int position, int type)
    {
        // Make sure external storage is available
        if (!isExternalStorageMounted())
        {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        
        if (playlist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        
        // Get the AudioItem at the selected position
        AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
        if (item == null)
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        
        if (item.type.isLiveStream())
        {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_live_stream,
                    getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        
        // Make sure we have a phone before setting as ringtone
        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
        {
            Toast.makeText(this,
                    R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
            return;
        }
        
        // The playlist folder travels with the item because item URIs are relative to it for
        // bundled assets, as the asset path built in onPrepareDialog shows.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.elnovan.tokyo.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.elnovan.tokyo.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.elnovan.tokyo.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }
    
    /**
     * Looks the label up the first time it is needed and silently does nothing if the layout has
     * none.
     */
    private void setTimeText(String text)
    {
        if (timeCurrentView == null)
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        
        if (timeCurrentView != null)
            timeCurrentView.setText(text);
    }
    
    /**
     * Negative positions such as RecyclerView.NO_POSITION (-1) are ignored; any other position
     * goes to playTrack, which expects the adapter to return an item for it.
     */
    @Override
    public final void onItemClick(int position)
    {
        if (position < 0)
            return;
        
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }
    
    @Override
    public void onClick(View v)
    {
        if (v == null)
            return;
        
        switch (v.getId())
        {
            case R.id.play:
            {
                // Before the service connects a tap on Play does nothing. The service is handed
                // this playlist first so that the index in the intent refers to it; with no
                // playlist the index sent is 0.
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.elnovan.tokyo.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.elnovan.tokyo.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            }
                
            case R.id.pause:
                if (audioService != null)
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                break;
                
            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                break;
                
            // Previous and next go to the service only while it is playing this list. Otherwise
            // they only move the local current index and redraw the rows, so the next Play starts
            // from the newly chosen track.
            case R.id.prev:
                if (isPlayingCurrentPlaylist())
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                else
                {
                    if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
                
            case R.id.next:
                if (isPlayingCurrentPlaylist())
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                else
                {
                    if (playlist != null)
                    {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
                
            case R.id.indicator_shuffle:
            {
                // Reads the persisted mode rather than the playlist field, so the toggle follows
                // what was last stored: SEQUENTIAL becomes SHUFFLE, and any other mode becomes
                // SEQUENTIAL.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                break;
            }
            
            case R.id.indicator_repeat:
            {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. With no playlist the
                // current mode counts as OFF, so the first tap selects ONE_TRACK, which still
                // reaches the service and the preferences.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode)
                {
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
            
            default:
                break;
        }
    }
    
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        // Both buttons share one listener that branches on which button was pressed. Back or an
        // outside tap goes to the cancel listener instead, so callers reset their pending state in
        // both places.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(R.string.ok_button, listener)
                .setNegativeButton(R.string.cancel_button, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }
    
    private void showToast(String message)
    {
        // Null or empty messages are ignored. One Toast is reused, so a rapid second message
        // replaces the text of the first instead of queuing behind it.
        if (message != null && message.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu from XML
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        
        // Get menu items and init
        if (showShareAction)
        {
            // The share item is forced into the toolbar with its own icon; removing it instead
            // keeps it out of the overflow menu entirely.
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else // Hide menu item
        {
            menu.removeItem(R.id.share);
        }
        
        // refreshMenuItem is kept only when a refresh action is wanted. A showRefreshAction call
        // that arrived while the menu did not yet exist is replayed here through
        // startProgressWhenReady.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                showRefreshAction();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        
        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // handled short-circuits the call to super at the end, so only ids not matched here, or
        // matched but skipped, reach the base class.
        int id = item.getItemId();
        boolean handled = false;
        switch (id)
        {
            case R.id.repeat_mode_off:
                // Without a playlist the repeat items are not handled and fall through to super,
                // unlike the shuffle items, which always run.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
                
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
                
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
                
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = true;
                break;
                
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = true;
                break;
                
            case R.id.goto_current_track:
            {
                // This item always answers with the no-current-track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            case R.id.stop:
            {
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                handled = true;
                break;
            }
    
            case R.id.refresh:
            {
                // The scroll index is saved before expanding so the list position can be restored
                // when the rebuilt list is bound through refreshPlaylistAdapter.
                saveListIndex();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            case R.id.share:
            {
                String text = "";
                // With a track in the service, the text is the listening_to string built from the
                // now-playing text, unless that text is empty or equals the no_track string. The
                // item's URI is then appended, after a space when text precedes it.
                if (audioService != null && audioService.hasTrack())
                {
                    String trackName = audioService.getNowPlayingText();
                    if (trackName != null &&
                            trackName.length() > 0 &&
                            !trackName.equals(getString(R.string.no_track)))
                        text = getString(R.string.listening_to, trackName);
                    else
                        text = "";

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUri())
                    {
                        if (text.length() > 0)
                            text += " ";

                        text += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                    text = buildListeningToText(playlist.getCurrentItem());

                // Last resort: the listening_to string built around the app name looked up with
                // defaultColor.
                if (text.length() == 0)
                    text = getString(R.string.listening_to, AppUtils.getAppName(this, defaultColor));

                // A plain-text ACTION_SEND intent lets the system offer every app that accepts
                // shared text.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);

                handled = true;
                break;
            }

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }
    
    /**
     * Builds "title (album, artist, year) uri" and wraps it in the listening_to string. For
     * example, title "Song", album "A", empty artist and year "1999" give "Song (A, 1999)"
     * followed by a space and the URI when there is one. With no title only the URI is used; with
     * neither, the string is built around an empty value.
     */
    private String buildListeningToText(AudioItem item)
    {
        String nowPlayingText = "";
        if (item != null)
        {
            nowPlayingText = item.title;
            if (nowPlayingText != null && nowPlayingText.length() > 0)
            {
                String album = item.album;
                String artist = item.artist;
                // The variable named shoutcast holds the item's year field.
                String shoutcast = item.year;
    
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasShoutCast = shoutcast != null && shoutcast.length() > 0;
                // The parenthesis is added only when at least one of the three parts is non-empty,
                // and commas go only between parts that are present.
                if (hasAlbum || hasArtist || hasShoutCast)
                {
                    nowPlayingText += " (";
                    if (hasAlbum)
                    {
                        nowPlayingText += album;
                        if (hasArtist)
                            nowPlayingText += ", " + artist;
                        if (hasShoutCast)
                            nowPlayingText += ", " + shoutcast;
                    }
                    else if (hasArtist)
                    {
                        nowPlayingText += artist;
                        if (hasShoutCast)
                            nowPlayingText += ", " + shoutcast;
                    }
                    else if (hasShoutCast)
                        nowPlayingText += shoutcast;
        
                    nowPlayingText += ")";
                }
    
                if (item.hasUri())
                {
                    if (nowPlayingText.length() > 0)
                        nowPlayingText += " ";
                    nowPlayingText += item.uri;
                }
            }
            else
            {
                String StreamUrl = item.uri;
                if (StreamUrl != null && StreamUrl.length() > 0)
                    nowPlayingText = item.uri;
            }
        }
        
        return getString(R.string.listening_to, nowPlayingText);
    }
    
    /**
     * Sets up the controls and the list, restores dialog and refresh state from the bundle, and
     * then picks how the playlist arrives: a manager load for expandable lists, a local build from
     * resource arrays otherwise, or nothing when the manager is already loading. The theme tint is
     * applied last, ahead of any toolbar swatch callback.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // Get local broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        
        // Set activity title
        setToolbarTitle(R.string.Radio177871_activity_title);
        
        // Inflate radio controls
        ViewStub controls = (ViewStub)findViewById(R.id.music_controls);
        if (controls != null)
        {
            // With NO_ID as the inflated id, the inflated root keeps the id from its own layout
            // instead of taking one from the stub. The stub is hidden if inflation yields no view.
            controls.setLayoutResource(R.layout.radio_controls);
            controls.setInflatedId(View.NO_ID);
            View view = controls.inflate();
            if (view == null)
                controls.setVisibility(View.GONE);
        }
    
        // Get control buttons
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        // Buttons are looked up only after the stub inflates, since they live in the inflated
        // controls layout.
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        if (stopButton == null)
            stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);
        
        // Init recycler view
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // recyclerView is used without null checks here and in many handlers, so the layout must
        // contain R.id.recycler. Fixed size tells RecyclerView its own size does not depend on the
        // adapter contents.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
        // Filled in once per instance; the -1 check keeps an existing value.
        if (defaultColor == -1)
            defaultColor = AppUtils.getStationId(this);
        
        // Restore saved state
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            // gettingTrackInfo becomes true if the info dialog was showing or a lookup was
            // pending. It lowers the playlist reload's max age below.
            gettingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML_KEY);
            
            pendingTrackItem = (AudioItem)savedInstanceState.getParcelable(PENDING_TRACK_ITEM_KEY);
            if (pendingTrackItem != null)
                gettingTrackInfo = true;
            
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLLY_KEY, 0);
            
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            // Restores the title label from the saved status text; a null value leaves the label
            // as the layout defines it.
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY_KEY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
        }
        
        // Get intent options and extras
        boolean startedFromNotification = false;
        Intent intent = getIntent();
        if (intent != null)
        {
            // The auto-play index is read only on a fresh creation, so a rotation does not start
            // the requested track again.
            autoPlayTrackIndex = savedInstanceState == null ? intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1) : -1;
            startedFromNotification = intent.getBooleanExtra(EXTRA_ACTIVITY_FROM_NOTIFICATION_CLICK, false);
        }
        
        // For example, a fresh launch gives true, a launch from the notification gives false, and
        // any recreation gives false.
        autoPlayOnStart = savedInstanceState == null && !startedFromNotification;
        
        // Check whether the playlist manager already has a playlist
        if (!Radio177871_PlaylistManager.isLoading(this))
        {
            // Create the playlist and refresh here
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio177871_track_types,
                    R.array.Radio177871_track_files);
            if (playlistExpandable)
            {
                // Get a refreshed list if necessary
                needRefreshAction = true;
                // The manager is asked for a list no older than a day, or with a max age of 0 when
                // an info dialog was showing or being fetched before recreation.
                boolean refesh = !showingTrackInfo && !gettingTrackInfo;
                requestPlaylistLoad(refesh ? DateUtils.DAY_IN_MILLIS : 0);
            }
            else
            {
                // Create the playlist from the local resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Path, modes and id mirror expandPlaylist, so lists built here and lists built by
                // the manager carry the same settings.
                expander.path = "Radio177871/radio_playlist_630050_504518_177871";
                expander = expander.withTracks(this,
                        R.array.Radio177871_track_files,
                        R.array.Radio177871_track_titles,
                        R.array.Radio177871_track_descriptions,
                        R.array.Radio177871_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                // The class name becomes the playlist id, the same value expandPlaylist uses.
                expander.playlistId = getClass().getName();
                playlist = expander.build();
                // Binds the list now; if the service is already connected, this call may also
                // start auto-play.
                refreshPlaylistAdapter();
            }
        }
        else
        {
            // While the manager is already loading, the list arrives later through
            // PLAYLIST_LOADED. On a fresh start only the refresh flags are computed here; on
            // recreation they came from the bundle.
            if (savedInstanceState == null)
            {
                // Check to see whether the playlist manager needs to have a refresh action
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio177871_track_types, R.array.Radio177871_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio177871_PlaylistManager.isExpanding(this))
                showRefreshAction();
        }
        
        // Volume keys adjust music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        // Init ads
        AdManager.loadInto(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        
        // Init last rotation
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        // The rotation is kept only when a default display is available; otherwise lastRotation
        // stays -1.
        if (display != null)
            lastRotation = display.getRotation();

        // Create theme colors and apply them
        applyThemeColors(-1);
    }
    
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // The ad layout is filled again when the base class reports a delayed load.
        AdManager.loadInto(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }
    
    @Override
    public void onDestroy()
    {
        // Cancelling the lookup keeps its callback from posting dialog work to an activity that is
        // going away; the service binding itself already ended in onStop.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }
    
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Each entry stores the row position as its item id and its action as its group id: 6 for
     * info, 1 for ringtone, 2 for notification, 3 for alarm and 4 for share. onContextItemSelected
     * decodes both. An invalid position leaves the menu empty, and the ringtone entry also needs a
     * phone radio.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            
            if (showRingtoneMenu && hasTelephony())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (showNotificationMenu)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (showAlarmMenu)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (showShareMenu)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Reads the row position from the item id and dispatches on the group id. Groups 1 to 6 match
     * the entries built by onCreateItemContextMenu; groups 11 to 19 act on cache and playback for
     * the track whose index is the item id; any other group goes to super.
     */
    @Override
    @SuppressWarnings("ConstantConditions")
    public boolean onContextItemSelected(MenuItem item)
    {
        int position = item.getItemId();
        // RecyclerView.NO_POSITION (-1) cannot name a row, so such items are left to the base
        // class.
        if (position == RecyclerView.NO_POSITION)
            return super.onContextItemSelected(item);
        
        boolean needUpdate = false;
        switch (item.getGroupId())
        {
            // Sound entries check write-settings access first. If settings are writable the
            // storage permission step runs next; otherwise the system settings screen is
            // requested, and onActivityResult resumes the chain with the same saved values.
            case 1:
                if (showRingtoneMenu)
                {
                    if (canWriteSettings())
                        requestStoragePermission(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE, position);
                    else
                        requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE, position);
                }
                break;
                
            case 2:
                if (showNotificationMenu)
                {
                    if (canWriteSettings())
                        requestStoragePermission(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION, position);
                    else
                        requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION, position);
                }
                break;
                
            case 3:
                if (showAlarmMenu)
                {
                    if (canWriteSettings())
                        requestStoragePermission(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM, position);
                    else
                        requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM, position);
                }
                break;
                
            case 6:
                // Only records the item and opens the progress dialog; the lookup itself starts in
                // onPrepareDialog, which reads pendingTrackItem.
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        pendingTrackItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            
            case 4:
                // Uses the same buildListeningToText text as the toolbar share and reports a
                // missing playlist or item with a toast instead of sharing.
                if (showShareMenu)
                {
                    Intent sendIntent = null;
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            String text = buildListeningToText(audioItem);
                            if (text.length() == 0)
                                text = getString(R.string.listening_to, AppUtils.getAppName(this, defaultColor));

                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
    
                    if (sendIntent != null)
                    {
                        startActivity(sendIntent);
                    }
                }
                break;
                
            default:
                // Past this point the item id is used as a track index into the local playlist.
                int itemId = item.getItemId();
                switch (item.getGroupId())
                {
                    case 11:
                    {
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(itemId);
                            // Live streams and items that are not downloadable are skipped without
                            // any message.
                            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                            {
                                // A fresh request code from IdGenerator keeps this PendingIntent
                                // from matching one made earlier for another track. PendingIntent
                                // matching ignores extras, so with flags 0 an earlier intent's
                                // track index would otherwise be reused.
                                int requestCode = IdGenerator.next();

                                // Add autoplay parameters to a pending intent
                                Playlist theCurrentList = playlist;
                                String title = audioItem.title;
                                // The play request carries the track index, the playlist id, the
                                // manager's action prefix and the title, so the service can start
                                // the right track after the download without this activity.
                                Intent pendingIntent = new Intent("com.elnovan.tokyo.audio.action.PLAY",
                                                                    null,
                                                                    this,
                                                                    AudioService.class);
                                pendingIntent.putExtra("com.elnovan.tokyo.extra.TRACK_INDEX", itemId);
                                pendingIntent.putExtra("com.elnovan.tokyo.extra.PLAYER_TYPE", 3);
                                if (theCurrentList != null)
                                    pendingIntent.putExtra("com.elnovan.tokyo.extra.PLAYLIST_ID", theCurrentList.id);
                                pendingIntent.putExtra("com.elnovan.tokyo.extra.PLAYLIST_MANAGER_PREFIX", Radio177871_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty())
                                    pendingIntent.putExtra("com.elnovan.tokyo.extra.TITLE", title);

                                // Don't forget to add playlist load intent for the target list
                                Intent playlistLoadIntent = Radio177871_PlaylistManager.createLoadIntent(this,
                                    "Radio177871_playlist.json");
                                // A second PendingIntent, with its own request code, tells the
                                // manager to load the saved playlist JSON, so the service can have
                                // the list loaded again before playing.
                                pendingIntent.putExtra("com.elnovan.tokyo.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this,
                                            IdGenerator.next(),
                                            playlistLoadIntent,
                                            0));
                                
                                PendingIntent autoplayIntent = PendingIntent.getService(this,
                                                                                requestCode,
                                                                                pendingIntent,
                                                                                0);
                                if (autoplayIntent != null)
                                {
                                    // A held cache service gets the download call directly;
                                    // otherwise AudioCacheService is started with the same URI,
                                    // auto-play flag and PendingIntent as extras.
                                    if (audioCacheService != null)
                                    {
                                        audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
                                    }
                                    else
                                    {
                                        Intent intent = new Intent("com.elnovan.tokyo.AudioCache.action.DOWNLOAD",
                                                                    null,
                                                                    getApplicationContext(),
                                                                    AudioCacheService.class);
                                        intent.putExtra("com.elnovan.tokyo.extra.FROM_URI", audioItem.uri);
                                        intent.putExtra("com.elnovan.tokyo.extra.AUTOPLAY", true);
                                        intent.putExtra("com.elnovan.tokyo.extra.AUTOPLAY_INTENT", autoplayIntent);
                                        startService(intent);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                }
                                else
                                {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;
                    }
                
                    case 12:
                    {
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(itemId);
                            // Same filter as group 11 but without auto-play: the direct call is
                            // used when the cache service is held, and otherwise a DOWNLOAD intent
                            // with AUTOPLAY false.
                            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                            {
                                Intent intent;
                                if (audioCacheService != null)
                                    intent = null;
                                else
                                {
                                    intent = new Intent("com.elnovan.tokyo.AudioCache.action.DOWNLOAD",
                                                        null,
                                                        getApplicationContext(),
                                                        AudioCacheService.class);
                                    intent.putExtra("com.elnovan.tokyo.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.elnovan.tokyo.extra.AUTOPLAY", false);
                                }
                            
                                if (audioCacheService != null)
                                    audioCacheService.downloadFile(audioItem.uri);
                                else if (intent != null)
                                    startService(intent);
                            }
                        }
                        break;
                    }
                
                    case 13:
                    {
                        // Cancelling needs a held cache service; without one the choice does
                        // nothing.
                        if (playlist != null && audioCacheService != null)
                        {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null)
                                audioCacheService.cancelDownload(audioItem.uri);
                        }
                        break;
                    }
                
                    case 19:
                    {
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(itemId);
                            // Deletes the cached file through the held service, or otherwise by
                            // starting AudioCacheService with a DELETE intent.
                            if (audioItem != null)
                            {
                                Intent intent;
                                if (audioCacheService != null)
                                    intent = null;
                                else
                                {
                                    intent = new Intent("com.elnovan.tokyo.AudioCache.action.DELETE",
                                                        null,
                                                        getApplicationContext(),
                                                        AudioCacheService.class);
                                    intent.putExtra("com.elnovan.tokyo.extra.FROM_URI", audioItem.uri);
                                }
                            
                                if (audioCacheService != null)
                                    audioCacheService.deleteCachedFile(audioItem.uri);
                                else if (intent != null)
                                    startService(intent);
                            }
                        }
                        break;
                    }
                
                    case 14:
                    case 15:
                    {
                        // Both groups simply play the indexed track.
                        playTrack(itemId);
                        getEventName();
                        getActivityTitleForAnalytics();
                        break;
                    }
                
                    case 16:
                    {
                        // Acts only when the service is on this list and the index is its current
                        // track. Auto-play is turned off before pausing.
                        if (audioService != null && playlist != null)
                        {
                            boolean isCurrentList = playlist.matches(audioService.getPlaylist());
                            if (isCurrentList && playlist.isCurrentIndex(itemId))
                            {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                            }
                        }
                        break;
                    }
                
                    case 17:
                    {
                        // Same guard as pause, but sends the stop action.
                        if (audioService != null && playlist != null)
                        {
                            boolean isCurrentList = playlist.matches(audioService.getPlaylist());
                            if (isCurrentList && playlist.isCurrentIndex(itemId))
                            {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                            }
                        }
                        break;
                    }
                
                    case 18:
                    {
                        // On the current track of this list the player is reset and its saved
                        // progress set to 0. For any other track only the progress is cleared, and
                        // only when the cache service is held. Rows are redrawn when either change
                        // happened.
                        if (audioService != null && playlist != null)
                        {
                            boolean isCurrentList = playlist.matches(audioService.getPlaylist());
                            if (isCurrentList && playlist.isCurrentIndex(itemId))
                            {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                audioService.reset();
                                if (audioCacheService != null)
                                    audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                                needUpdate = true;
                            }
                            else if (audioCacheService != null)
                            {
                                audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                                needUpdate = true;
                            }
                            if (needUpdate)
                            {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null)
                                    adapter.notifyDataSetChanged();
                            }
                        }
                        break;
                    }
                
                    default:
                        return super.onContextItemSelected(item);
                }
        }
        
        // Groups 1 to 6 report handled even when their flag was off and nothing happened.
        return true;
    }
    
    /**
     * The type parameter is stored as the request code and position as the pending row. Without
     * the permission, either an explanation dialog or the system prompt follows, and
     * onRequestPermissionsResult finishes the work. With the permission the work runs immediately.
     */
    private void requestStoragePermission(int type, int position)
    {
        pendingPermissionRequestCode = type;
        pendingPermissionType = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Show an explanation to the user; request the permission once it has been accepted
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Only the positive button goes on to the system prompt; the
                                // negative button, or any other value, clears the pending request
                                // so a later grant cannot act on stale values.
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Prompt the user once explanation has been shown
                                        ActivityCompat.requestPermissions(Radio177871.this,
                                                                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                                        pendingPermissionRequestCode);
                                        break;
                    
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionRequestCode = -1;
                                        pendingPermissionType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialogInterface)
                            {
                                // Dismissing the explanation clears the pending request just like
                                // the negative button does.
                                pendingPermissionRequestCode = -1;
                                pendingPermissionType = -1;
                            }
                        });
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                                                new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingPermissionRequestCode);
            }
        }
        else
        {
            // Got permission
            switch (pendingPermissionRequestCode)
            {
                // The permission is already granted: the saved code picks the sound type, the
                // saved position picks the row, and both are then cleared.
                case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE:
                    setAsRingtone(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
                    break;
                
                case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION:
                    setAsRingtone(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                
                case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM:
                    setAsRingtone(pendingPermissionType, RingtoneManager.TYPE_ALARM);
                    break;
                
                default:
                    break;
            }
            
            pendingPermissionRequestCode = -1;
            pendingPermissionType = -1;
        }
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // Called after the system write-settings screen. If writing is now allowed, the saved code
        // and position continue into the storage step; if not, the pending request is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS_FROM_ACTIVITY)
        {
            if (canWriteSettings())
            {
                if (pendingPermissionRequestCode != -1 && pendingPermissionType != -1)
                    requestStoragePermission(pendingPermissionRequestCode, pendingPermissionType);
            }
            else
            {
                pendingPermissionRequestCode = -1;
                pendingPermissionType = -1;
            }
        }
        
        super.onActivityResult(requestCode, resultCode, intent);
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults)
    {

        // The request code chooses the sound type, and the position comes from the saved field. An
        // empty grantResults array means the prompt was cancelled, so nothing is set.
        switch(requestCode)
        {
            case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Permission was granted
                    setAsRingtone(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            
            case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Permission was granted
                    setAsRingtone(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            
            case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Permission was granted
                    setAsRingtone(pendingPermissionType, RingtoneManager.TYPE_ALARM);
                }
                break;
            
            default:
                // Unknown request codes go to the base class, but the pending fields below are
                // still cleared.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        
        // The pending request is cleared after every result, granted or not.
        pendingPermissionRequestCode = -1;
        pendingPermissionType = -1;
    }
    
    /**
     * Saves the code and position, then asks the user before opening the system screen; the result
     * arrives in onActivityResult with REQUEST_WRITE_SETTINGS_FROM_ACTIVITY.
     */
    private void requestWriteSettingsPermission(int type, int position)
    {
        // Store the request options
        pendingPermissionRequestCode = type;
        pendingPermissionType = position;
        
        // Notify the user
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the write-settings page for this app
                                // rather than the general list.
                                intent.setData(Uri.parse("package:com.elnovan.tokyo"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS_FROM_ACTIVITY);
                                break;
                            }
                            
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequestCode = -1;
                                pendingPermissionType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        pendingPermissionRequestCode = -1;
                        pendingPermissionType = -1;
                    }
                });
    }
    
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                LayoutInflater factory = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Clearing the flag on OK or cancel stops onSaveInstanceState from
                            // recording the dialog as open.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            }
            
            case DIALOG_GETTING_TRACK_INFO:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                // Indeterminate, because the lookup reports only completion, not progress.
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling stops the running lookup and removes the dialog, so the next
                        // request builds a fresh one. With no task running, a cancel leaves the
                        // dialog registered.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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
     * For the info dialog, fills the view from the trackInfo fields. For the progress dialog,
     * starts the lookup for pendingTrackItem: a remote statistics fetch for live streams, asset
     * metadata for bundled files, or stream metadata otherwise. Every result path ends by removing
     * the progress dialog and showing the info dialog.
     */
    @Override
    @SuppressWarnings("ConstantConditions")
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        
        if (id == DIALOG_TRACK_INFO)
        {
            // Each section below is shown with its heading and divider only when its text is
            // non-empty. GONE rather than INVISIBLE lets empty sections take no space.
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle: getString(R.string.track_has_no_title));

                View headingView;
                View lineView;
                headingView = trackInfoView.findViewById(R.id.artist_heading);
                lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView!= null)
                        lineView.setVisibility(View.VISIBLE);

                    if (textView != null)
                    {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Scrolling is posted until after layout, because before the text is
                            // measured the scroll view has no content height to scroll to.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
            }
            
            // The info dialog needs nothing else; the rest of the method drives the progress
            // dialog.
            return;
        }
        
        if (id != DIALOG_GETTING_TRACK_INFO)
            return;
        
        final AudioItem item = pendingTrackItem;
        // With nothing to look up the dialog is removed on the next message loop pass rather than
        // from inside this prepare call.
        if (item == null)
        {
            if (handler != null)
            {
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Radio177871.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
            return;
        }
        
        if (item.type.isLiveStream())
        {
            // A URI that failed last time skips the remote fetch and shows the item's own details
            // with empty statistics.
            if (isNewTrackInfo(item.uri))
            {
                pendingTrackItem = item;
    
                RemoteTrackInfoTask.ResultListener listener = new RemoteTrackInfoTask.ResultListener()
                {
                    @Override
                    public void onResult(StreamStats result)
                    {
                        // The task reference is cleared first, so a later cancel of the progress
                        // dialog does not act on a finished task.
                        trackInfoTask = null;
                        
                        StreamStats stats = null;
                        if (result != null)
                        {
                            try
                            {
                                stats = result;
                            }
                            catch (Exception ex)
                            {
                                lastBadHtml = item.uri;
                                stats = StreamStats.empty();
                            }
                        }
                        else
                            stats = StreamStats.empty();

                        showTrackInfo(item, stats);
                    }
    
                    @Override
                    public void onError(String html, int code)
                    {
                        // Records the URI, so isNewTrackInfo makes the next request for this
                        // stream skip the remote fetch.
                        lastBadHtml = item.uri;
                    }
                };
                
                RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(listener);
                // The task is stored before it starts, so the dialog's cancel listener and
                // onDestroy can stop it.
                trackInfoTask = remoteTask;
                remoteTask.execute(new String[]{ item.uri });
            }
            else
            {
                showTrackInfo(item, StreamStats.empty());
            }
        }
        else
        {
            pendingTrackItem = item;
    
            TrackInfoCallback listener = new TrackInfoCallback()
            {
                @Override
                public void onTrackInfo(final TrackInfo trackInfo)
                {
                    // Clears the task and pending item before posting, so a save during the post
                    // does not record a lookup as still pending.
                    trackInfoTask = null;
                    pendingTrackItem = null;
                    
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                Radio177871.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                                
                                // Title and description come from the playlist item; artist, album
                                // and year come from the metadata, or are empty when none was
                                // returned.
                                trackInfoTitle = item.title;
                                trackInfoArtist = trackInfo != null ? trackInfo.artist : "";
                                trackInfoAlbum = trackInfo != null ? trackInfo.album : "";
                                trackInfoYear = trackInfo != null ? trackInfo.year : "";
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(DIALOG_TRACK_INFO);
                            }
                        });
                    }
                }
            };
            
            if (item.isAsset())
            {
                AssetInfoTask assetTask = new AssetInfoTask(listener);
                trackInfoTask = assetTask;
                try
                {
                    String fileName = item.uri;
                    String folderName = playlist.folder;
                    // Bundled files live under the playlist folder: for example folder "F" and
                    // file "a.mp3" give "F/a.mp3", while a null or empty folder leaves just
                    // "a.mp3".
                    String assetPath = folderName != null && !"".equals(folderName) ? folderName + "/" + fileName : fileName;
                    AssetFileDescriptor afd = getAssets().openFd(assetPath);
                    assetTask.execute(new AssetFileDescriptor[]{ afd });
                }
                catch (final IOException ex)
                {
                    // On an open failure the lookup is abandoned and, on the UI thread, the
                    // progress dialog is replaced by a message with the title and the exception
                    // text.
                    ex.printStackTrace();
                    trackInfoTask = null;
                    pendingTrackItem = null;
                    
                    if (handler != null)
                    {
                        handler.post( new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                Radio177871.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
    
                                new AlertDialog.Builder(Radio177871.this)
                                    .setCancelable(true)
                                    .setMessage(getString(R.string.cant_get_track_info,
                                            item.title,
                                            ex.getLocalizedMessage()))
                                            .setOnCancelListener(new DialogInterface.OnCancelListener()
                                            {
                                                @Override
                                                public void onCancel(DialogInterface fragement)
                                                {
                                                    // Nothing else to do here
                                                }
                                            })
                                    .create()
                                    .show();
                            }
                        });
                    }
                }
            }
            else
            {
                // Everything that is neither a live stream nor an asset is read as a stream from
                // its URI.
                StreamInfoTask streamTask = new StreamInfoTask(listener);
                trackInfoTask = streamTask;
                streamTask.execute(new String[]{ item.uri });
            }
        }
    }
    
    /**
     * False for a null URL or for the URL that last failed; for example, after "u" fails, "u"
     * gives false and any other URL true.
     */
    private boolean isNewTrackInfo(String url)
    {
        return url != null && !url.equals(lastBadHtml);
    }
    
    /**
     * Clears the pending lookup, then on the UI thread swaps the progress dialog for the info
     * dialog. Artist, album and year are cleared because live streams carry only the statistics
     * text.
     */
    void showTrackInfo(final AudioItem item, final StreamStats stats)
    {
        trackInfoTask = null;
        pendingTrackItem = null;
        
        if (handler == null)
            return;
        
        handler.post( new Runnable()
        {
            @Override
            public void run()
            {
                Radio177871.this.removeDialog(DIALOG_GETTING_TRACK_INFO);

                // Show station info
                String shoutcast = "";
                // Statistics count only when present and not the same object that
                // StreamStats.empty() returns; otherwise just the item title is shown.
                if (stats != null && stats != StreamStats.empty())
                {
                    String lineSeparator = System.getProperty("line.separator");
                    // For example, item "Station" playing "Tune" gives "Station", two line
                    // separators, then "Tune"; an empty song title leaves just "Station".
                    trackInfoTitle = stats.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + stats.getSongTitle(): item.title;
                    // Five lines: online or offline, current and unique listeners, peak listeners,
                    // maximum listeners, and bitrate.
                    shoutcast = getString(stats.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
                            getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + lineSeparator +
                            getString(R.string.metadata_peak_listeners, stats.peakListeners) + lineSeparator +
                            getString(R.string.metadata_max_listeners, stats.maxListeners) + lineSeparator +
                            getString(R.string.metadata_bitrate, stats.bitrate);

                }
                else
                {
                    trackInfoTitle = item.title;
                }
                
                trackInfoShoutcast = shoutcast;
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);
                
                isNewTrackInfo(item.uri);
            }
        });
    }
    
    /**
     * The item whose info is being fetched; it is saved in the bundle so a recreated activity
     * reopens the progress dialog.
     */
    AudioItem pendingTrackItem;
    /**
     * The running lookup; onDestroy and the progress dialog's cancel listener stop it through this
     * field.
     */
    TrackInfoTask trackInfoTask;
    private View trackInfoView;
    /**
     * True while the info dialog is open; saved so recreation knows the dialog was showing.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the description, captured in onSaveInstanceState and reapplied after
     * layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The URI whose remote fetch last failed. It is volatile so a write from any thread is visible
     * to later reads on the UI thread.
     */
    volatile String lastBadHtml;
    
    @Override
    public void onPause()
    {
        super.onPause();
        // Saving on every pause keeps the scroll index and player state current even if the
        // process is killed while in the background.
        saveListIndex();
        retainingInstance = false;
    }
    
    @Override
    protected void onRestart()
    {
        super.onRestart();
        
        // Only expandable lists are refreshed: an EXPANDED status expands again and a SAVED status
        // asks the manager for a load no older than a day.
        if (playlistExpandable)
        {
            AdManager.refresh();
            
            // Request a reload, in case it is out of date
            PlaylistStatus status = Radio177871_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);
        }
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
    }
    
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Set here during a configuration change; onPause sets it back to false.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate.
     */
    private static final String START_PROGRESS_WHEN_READY_KEY = "StartProgressWhenActionReady";
    private static final String PENDING_TRACK_ITEM_KEY = "GettingTrackInfo";
    private static final String LAST_BAD_7_HTML_KEY = "LastBad7Html";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLLY_KEY = "TrackInfoScrollY";

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Only a pending lookup is stored; onCreate treats a restored item as a lookup still in
        // progress.
        if (pendingTrackItem != null)
            outState.putParcelable(PENDING_TRACK_ITEM_KEY, pendingTrackItem);
        outState.putString(LAST_BAD_7_HTML_KEY, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is open; otherwise the key
        // is not written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLLY_KEY, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_READY_KEY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);
        outState.putString(STATUS_TEXT_KEY, statusText);
    }
    
    @Override
    public void onStart()
    {
        super.onStart();
        
        // Get streaming preferences
        streamType = PodcastPreferences.getPlayerType(this);
        
        // Start the audio service if necessary
        if (!audioServiceBound && !bindRequested)
        {
            // Binding with the START action creates the service if needed; bindRequested blocks a
            // second bind until the connection arrives or onStop clears it.
            bindRequested = true;
            Intent intent = new Intent("com.elnovan.tokyo.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.elnovan.tokyo.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        
        // Set up broadcast receiver for events from service
        if (audioServiceReceiver == null)
        {
            // Playback state, position, now-playing text, track change and error broadcasts from
            // the service all go to AudioServiceReceiver.
            IntentFilter intentFilter = new IntentFilter("com.elnovan.tokyo.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.elnovan.tokyo.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.elnovan.tokyo.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.elnovan.tokyo.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.elnovan.tokyo.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }
        
        if (setRingtoneReceiver == null)
        {
            // Outcome broadcasts of SetRingtoneService.
            IntentFilter intentFilter = new IntentFilter("com.elnovan.tokyo.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.elnovan.tokyo.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
        }
        
        if (playlistManagerReceiver == null)
        {
            // Load, not-loaded, save, expand and error broadcasts from this screen's playlist
            // manager.
            IntentFilter intentFilter = new IntentFilter("com.elnovan.tokyo.Radio177871.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.elnovan.tokyo.Radio177871.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.elnovan.tokyo.Radio177871.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.elnovan.tokyo.Radio177871.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.elnovan.tokyo.Radio177871.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        }

        // Refreshes the controls from whatever service reference is held at this point.
        updateNowPlayingUi();
    }
    
    /**
     * Saves an expandable list the manager has not saved yet, then cancels the sync task. The
     * service is unbound whenever a bind was requested or connected, and both flags are reset so
     * the next onStart binds again.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        // Save the playlist if it has not been saved yet
        if (playlistExpandable && !Radio177871_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        // Cancel pending operations
        if (playlistSyncTask != null)
        {
            playlistSyncTask.cancel(true);
            playlistSyncTask = null;
        }

        if (audioServiceBound || bindRequested)
        {
            // Unbind the audio service
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            bindRequested = false;
        }

        // Unregister broadcast receivers
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The cached views are dropped so the next lookups find them again.
        trackTitleView = null;
        seekBar = null;
        if (blinkHandler != null)
        {
            // The blink is stopped and the time made visible, so the label is not left hidden
            // after a stop that landed on an invisible tick.
            blinkHandler.stop();
            if (timeCurrentView != null)
                timeCurrentView.setVisibility(View.VISIBLE);
        }
        // Collapses the refresh action view and clears any remembered request for it.
        hideRefreshAction();
    }
    
    @Override
    protected void onUserLeaveHint()
    {

    }

    /**
     * Expands the refresh item's action view when the item exists; otherwise it sets
     * startProgressWhenReady so onCreateOptionsMenu expands it once the menu is built.
     */
    private void showRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else
            startProgressWhenReady = true;
    }
    
    /**
     * Collapses the item when present and always clears the remembered request.
     */
    private void hideRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }
    
    public class AudioServiceReceiver extends BroadcastReceiver
    {
            
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service is playing this screen's list, so another
            // list's playback cannot change these controls.
            if (!isPlayingCurrentPlaylist())
                return;
            
            if ("com.elnovan.tokyo.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.elnovan.tokyo.extra.STATE");
                intent.getIntExtra("com.elnovan.tokyo.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; Enum.valueOf throws for any
                // other name and for null.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state)
                {
                    // Paused shows the play button and starts the time blinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkHandler != null)
                            blinkHandler.start();
                        break;
                        
                    case Playing:
                        // Playing refreshes the title and time, restarts the one-second progress
                        // polling, and stops the blink.
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        if (blinkHandler != null && timeCurrentView != null)
                        {
                            blinkHandler.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                        
                    // Preparing takes the new title from the service, shows pause, and resets the
                    // bar and time to zero.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        if (blinkHandler != null && timeCurrentView != null)
                        {
                            blinkHandler.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;
                        
                    case Stopped:
                        // Stopped looks up the seek bar if needed, resets it and the time, and
                        // blanks the title unless it currently shows the no_track text.
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkHandler != null && timeCurrentView != null)
                        {
                            blinkHandler.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                        
                    default:
                        break;
                }
                
                // Rows are redrawn after every state change so their playing indicators follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.elnovan.tokyo.broadcast.POSITION_CHANGED".equals(action))
            {
                // The seek position defaults to 0 when the extra is missing; the bar is updated
                // only when one is held.
                if (seekBar != null)
                {
                    int seekPosition = intent.getIntExtra("com.elnovan.tokyo.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
                else
                {
                    int seekPosition = intent.getIntExtra("com.elnovan.tokyo.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.elnovan.tokyo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.elnovan.tokyo.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string. While the service is stopped and the
                // title shows something else, the title is blanked instead.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                    nowPlayingText = getString(R.string.no_track);
                else if (audioService != null &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null &&
                        !statusText.equals(getString(R.string.no_track)))
                    nowPlayingText = "";
                setTrackTitle(nowPlayingText);
            }
            else if ("com.elnovan.tokyo.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.elnovan.tokyo.broadcast.ERROR".equals(action))
            {
                // The error message takes the title's place; a null message leaves the title
                // unchanged.
                String errorMessage = intent.getStringExtra("com.elnovan.tokyo.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    
    }
    
    /**
     * statusText follows every title change, so the title survives recreation and the no_track
     * comparisons see the current value.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }
    
    private void updatePlayPauseButtons(boolean playing)
    {
        // Pause is shown only while playing this list; otherwise Play is shown. Exactly one of the
        // two is visible whenever both views exist.
        boolean usePause = playing && isPlayingCurrentPlaylist();
        
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
            if (usePause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (usePause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }
    
    /**
     * The local list and the service's list may be separate objects, so both are set. The mode is
     * stored with commit, which writes synchronously, in the com.elnovan.tokyo.AudioActivity file.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toast)
    {
        // Note that the mode will not immediately be applied if not currently playing
        if (playlist != null)
            playlist.shuffleMode = shuffleMode;
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
            servicePlaylist.shuffleMode = shuffleMode;
        
        // Store the shuffle mode preference
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEdit = prefs.edit();
            if (prefsEdit != null)
            {
                prefsEdit.putString(PLAYLIST_MODE_KEY, shuffleMode.name());
                prefsEdit.commit();
            }
        }
        
        // Notify user
        if (toast != null && toast.length() > 0)
            showToast(toast);
    }
    
    /**
     * The service takes the mode through its setter and the local list through its field. The mode
     * is persisted under REPEAT_MODE with a synchronous commit, and a null or empty toast keeps
     * the change silent, as the options-menu path wants.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast)
    {
        
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        
        // Store the repeat mode preference
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEdit = prefs.edit();
            if (prefsEdit != null)
            {
                prefsEdit.putString(REPEAT_MODE_KEY, mode.name());
                prefsEdit.commit();
            }
        }
        
        // Notify user
        if (toast != null && toast.length() > 0)
            showToast(toast);
    }
    
    /**
     * "Current" means matches, not object identity, so a reloaded copy of the list still counts.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }
    
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
    
        @Override
        public void onServiceConnected(ComponentName component, IBinder binder)
        {
            // The binder's serviceReference yields the service object; the cast assumes the binder
            // came from AudioCacheService.
            audioCacheService = (AudioCacheService)(((ServiceBinder)binder).serviceReference.get());
            cacheServiceBound = true;
            // Switches the cache to the shared data file and folds this screen's own cache file
            // into it.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio177871_cache.dat");
        }
    
        @Override
        public void onServiceDisconnected(ComponentName component)
        {
            // Only the flag and the connection task are cleared; the audioCacheService reference
            // is kept.
            cacheServiceBound = false;
            cacheConnectionTask = null;
        }
    
    };
    
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.elnovan.tokyo.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                
            }
            else if ("com.elnovan.tokyo.SetRingtoneService.ERROR".equals(action))
            {
                
            }
        }
    }
    
    /**
     * LOADED and EXPANDED both replace the list with the manager's copy. They keep the repeat mode,
     * apply the shuffle mode and sync the service. NOT_LOADED falls back to expanding from the
     * resource arrays.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.elnovan.tokyo.Radio177871.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Measured before the list is replaced: true when the service has no list, or when
                // its list matches the old local one.
                boolean wasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode oldRepeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                // The repeat mode carries over from the old list; the shuffle mode comes from the
                // stored preference.
                Playlist.ShuffleMode oldShuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio177871_PlaylistManager.getCurrentPlaylist();
                
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    
                    syncServicePlaylist(playlist);
                    
                    refreshPlaylistAdapter();
                    // A freshly loaded list is handed back to the manager for saving.
                    savePlaylist();
                    
                    if (wasPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    
                    updateNowPlayingUi();
                    
                    // A paused playback of this list restarts the blink, since the title and
                    // buttons were just refreshed.
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinkHandler != null)
                            blinkHandler.start();
                    }
                }
            }
            else if ("com.elnovan.tokyo.Radio177871.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // When the manager has no stored list, the list is built again from the resource
                // arrays.
                expandPlaylist();
            }
            else if ("com.elnovan.tokyo.Radio177871.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                
            }
            else if ("com.elnovan.tokyo.Radio177871.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean wasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode oldRepeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode oldShuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio177871_PlaylistManager.getCurrentPlaylist();
                
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    
                    syncServicePlaylist(playlist);
                    
                    refreshPlaylistAdapter();
                    
                    if (wasPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                
                // The refresh action view is collapsed whether or not a new list arrived.
                hideRefreshAction();
            }
            else if ("com.elnovan.tokyo.Radio177871.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusName = intent.getStringExtra("com.elnovan.tokyo.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    // The STATUS extra must name a PlaylistStatus constant. Only ERROR_EXPANDING
                    // has an effect: it collapses the refresh action.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status)
                    {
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
    
    // Hands a newly loaded playlist to the audio service, keeping the current track where possible
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Works only with both a service and a new list. Callers assign the new list to the
        // playlist field first, so the isSame check below compares the service's list with the new
        // one.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.validate();
                // When the service already holds this very object, no index search is needed; only
                // the playback state is copied.
                if (!servicePlaylist.isSame(playlist))
                {
                    // A service list that does not match the new one belongs to other playback, so
                    // the service is left as it is.
                    if (!servicePlaylist.matches(newPlaylist))
                        return;
                    
                    int currentTrack = servicePlaylist.getCurrentIndex();
                    // The service's index is kept when the item at that index is what the service
                    // is playing. Otherwise the playing item is searched for in the new list,
                    // first as an item and then by URI, with -1 when it is absent.
                    if (currentTrack == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentTrack), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            currentTrack = newPlaylist.indexOf(currentItem);
                            if (currentTrack == -1)
                                currentTrack = newPlaylist.indexOfUri(currentItem.uri);
                        }
                        else
                            currentTrack = -1;
                    }
                    
                    // Invalid indexes, -1 included, leave the new list's current index as it was.
                    if (newPlaylist.isValidIndex(currentTrack))
                        newPlaylist.setCurrentIndex(currentTrack);
                }

                // Copies the service's playback state onto the new list, so rows and saved state
                // reflect actual playback.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // Reached when the service had no list or the lists matched; the service then plays
            // from the new list.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }
    
    /**
     * Reconciles each playlist item's cache record with the files on disk and with playback. Pins
     * are cleared when files are missing or caching is off, downloaded files are pinned, queued
     * items download when a network exists, and the playing track's status follows the service.
     * doInBackground returns a Boolean that tells onPostExecute whether rows must be redrawn.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio177871 activity;
        
        // Constructor to use when creating task
        CacheSyncTask(Radio177871 context)
        {
            activity = context;
        }
    
        @Override
        protected final Object doInBackground(Object[] params)
        {
            // Without a playlist or a held cache service the task reports no change.
            if (activity.playlist != null && activity.audioCacheService != null)
            {
                // Get flags that allow caching and downloading
                boolean cachingEnabled = isExternalStorageMounted();
                // Caching needs mounted external storage and downloading needs a network, each
                // checked once for the whole pass.
                boolean downloadingEnabled = NetworkState.isAvailable();
                
                if (activity.audioService != null)
                {
                    boolean isCurrentList = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When this list is not the service's, an empty item stands in so that no row
                    // counts as the current track.
                    AudioItem currentItem = isCurrentList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    boolean needRefresh = false;
                    int count = activity.playlist.size();
                    int i = 0;
                    
                    // The loop checks for cancellation between items, so cancel(true) in onStop
                    // ends it at the next item.
                    while (i < count && !isCancelled())
                    {
                        // Determine what to do with the cached files based on the currently playing song and
                        // the settings
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null)
                        {
                            String uri = playlistItem.uri;
                            boolean isCurrentTrack = playlistItem.isSameAs(currentItem);
                            if (activity.audioCacheService.isReady(uri))
                            {
                                CacheItem item = activity.audioCacheService.getCacheItem(uri);
                                // A pinned item stays pinned only while caching is enabled and its
                                // file exists. For example, with storage unmounted every pinned
                                // item is unpinned.
                                if (item.pinned)
                                {
                                    // Unpin item unless caching is enabled and its file exists
                                    boolean exists = activity.audioCacheService != null &&
                                            item.fileName != null &&
                                            item.fileName.length() > 0 &&
                                            (new File(activity.audioCacheService.getFilePath(item.fileName))).exists();
                                    if (!(cachingEnabled && exists))
                                    {
                                        activity.audioCacheService.setItemPinned(uri, false);
                                        needRefresh = true;
                                    }
                                }
                                else
                                {
                                    // A downloaded, unpinned item is pinned when its file exists
                                    // and caching is on; otherwise its state returns to NONE.
                                    if (item.state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        boolean exists = activity.audioCacheService != null &&
                                                item.fileName != null &&
                                                item.fileName.length() > 0 &&
                                                (new File(activity.audioCacheService.getFilePath(item.fileName))).exists();
                                        if (exists && cachingEnabled)
                                            activity.audioCacheService.setItemPinned(uri, true);
                                        else
                                            activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        needRefresh = true;
                                    }
                                }
                                
                                // Switches on the state read before the pin changes above.
                                switch (item.state)
                                {
                                    case QUEUED:
                                        // Queued items start downloading only with a network, and
                                        // only when downloadable and not a live stream.
                                        if (downloadingEnabled)
                                        {
                                            if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream())
                                            {
                                                activity.audioCacheService.downloadFile(playlistItem.uri);
                                            }
                                        }
                                        break;
                                    
                                    case PLAYING:
                                    case STREAMING:
                                        // Set item stopped if it's the wrong one
                                        if (!isCurrentList || !isCurrentTrack)
                                        {
                                            activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                            needRefresh = true;
                                        }
                                        break;
                                    
                                    default:
                                        break;
                                }
                            }
                            
                            // Set playing, paused or stopped the correct one
                            if (isCurrentList && isCurrentTrack)
                            {
                                // The current track is marked STREAMING or PLAYING according to
                                // the service, or PAUSED when paused.
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    else
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    needRefresh = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    needRefresh = true;
                                }
                            }
                        }
                        
                        i++;
                    }
                    
                    return needRefresh;
                }
                else
                {
                    // Without a service only the pin and downloaded checks run; the playback
                    // statuses are left as they are.
                    int count = activity.playlist.size();
                    boolean needRefresh = false;
                    int i = 0;
                    
                    while (i < count && !isCancelled())
                    {
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null)
                        {
                            String uri = playlistItem.uri;
                            if (activity.audioCacheService.isReady(uri))
                            {
                                CacheItem item = activity.audioCacheService.getCacheItem(uri);
                                if (item.pinned)
                                {
                                    boolean exists = activity.audioCacheService != null &&
                                            item.fileName != null &&
                                            item.fileName.length() > 0 &&
                                            (new File(activity.audioCacheService.getFilePath(item.fileName))).exists();
                                    if (!(cachingEnabled && exists))
                                    {
                                        activity.audioCacheService.setItemPinned(uri, false);
                                        needRefresh = true;
                                    }
                                }
                                else if (item.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean exists = activity.audioCacheService != null &&
                                            item.fileName != null &&
                                            item.fileName.length() > 0 &&
                                            (new File(activity.audioCacheService.getFilePath(item.fileName))).exists();
                                    if (exists && cachingEnabled)
                                        activity.audioCacheService.setItemPinned(uri, true);
                                    else
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    needRefresh = true;
                                }
                            }
                        }
                        
                        i++;
                    }

                    return needRefresh;
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.audioCacheService;
            }

            return false;
        }
        
        @Override
        protected final void onPostExecute(Object result)
        {
            // doInBackground returns a Boolean on every path, so the cast holds; a cancelled task
            // redraws nothing.
            boolean needRefresh = (Boolean)result;
            if (!isCancelled() && needRefresh)
            {
                if (activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    
        @Override
        protected final void onCancelled()
        {
        
        }
    
    }
    
    /**
     * The stored preference wins. Without one, the mode comes from the local list, then the
     * service, and finally SEQUENTIAL. A stored name that is not a ShuffleMode constant makes
     * valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getAudioPreferences();
        String storedMode = prefs != null ? prefs.getString(PLAYLIST_MODE_KEY, null) : null;
        if (storedMode != null)
            mode = Playlist.ShuffleMode.valueOf(storedMode);
        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }
    
    /**
     * Maps the three RingtoneManager types to display strings used in error toasts; any other type
     * throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type)
    {
        int resId = 0;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        
        return getString(resId);
    }
    
    private boolean hasTelephony()
    {
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports
        // false.
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    
    private boolean canWriteSettings()
    {
        boolean canWrite = true;
        // Before API 23 no runtime write-settings grant exists, so access is assumed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            canWrite = Settings.System.canWrite(this);
        
        return canWrite;
    }
    
    private static boolean isExternalStorageMounted()
    {
        // Only the MEDIA_MOUNTED state counts; read-only mounts and every other state give false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
    
    private void refreshPlaylistAdapter()
    {
        // Bail, if we have no recycler view instance
        if (recyclerView == null)
            return;
        
        // The first call creates the adapter with this activity as click, item-click and
        // context-menu listener; later calls only swap in the new list.
        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio177871));
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
    
        // Scrolls to the index saved by saveListIndex before any auto-play starts.
        restoreListIndex();
        
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrackIndex >= 0)
            {
                boolean isCurrentList = playlist.matches(audioService.getPlaylist());
                // && binds tighter than ||, so playback starts when the service is stopped, or
                // when it is paused on another list. A pause on this same list is left alone.
                if (audioService.isStopped() || audioService.isPaused() && !isCurrentList)
                    playTrack(autoPlayTrackIndex);
                // The requested index is consumed whether or not it was played, so it fires at
                // most once.
                autoPlayTrackIndex = -1;
            }
            else
            {
                // Without a requested index, track 0 plays only on a fresh launch; the early
                // return keeps autoPlayOnStart untouched when it is already false.
                if (!autoPlayOnStart)
                    return;
                boolean isCurrentList = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isCurrentList)
                    playTrack(0);
            }
            autoPlayOnStart = false;
        }
    }
    
    /**
     * The manager reads the playlist JSON file and takes the max age in milliseconds, the day or 0
     * chosen by the callers.
     */
    private void requestPlaylistLoad(long maxAgeIntMillis)
    {
        Intent intent = new Intent("com.elnovan.tokyo.Radio177871.PlaylistManager.action.LOAD", null, this, Radio177871_PlaylistManager.class);
        intent.putExtra("com.elnovan.tokyo.PlaylistManager.extra.FILENAME", "Radio177871_playlist.json");
        intent.putExtra("com.elnovan.tokyo.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeIntMillis);
        startService(intent);
    }
    
    /**
     * Publishes an empty list shell with this screen's path, modes and id as the manager's current
     * list, then asks the manager to fill it from the four resource arrays and save it afterwards.
     * The refresh action view stays expanded until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
     * collapses it.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.elnovan.tokyo.Radio177871.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio177871_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio177871/radio_playlist_630050_504518_177871";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.playlistId = getClass().getName();
    
        // The shell is set before the intent is sent, so the manager finds it when the EXPAND
        // action runs.
        Radio177871_PlaylistManager.setCurrentPlaylist(expander.build());
        
        intent.putExtra("com.elnovan.tokyo.PlaylistManager.extra.FILES_RES_ID", R.array.Radio177871_track_files);
        intent.putExtra("com.elnovan.tokyo.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio177871_track_titles);
        intent.putExtra("com.elnovan.tokyo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio177871_track_descriptions);
        intent.putExtra("com.elnovan.tokyo.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio177871_track_types);
        intent.putExtra("com.elnovan.tokyo.PlaylistManager.extra.FILENAME", "Radio177871_playlist.json");
        intent.putExtra("com.elnovan.tokyo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }
    
    /**
     * The current list is published to the manager before the SAVE intent, so the manager saves
     * this exact object to the playlist JSON file.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.elnovan.tokyo.Radio177871.PlaylistManager.action.SAVE", null, this, Radio177871_PlaylistManager.class);
        intent.putExtra("com.elnovan.tokyo.PlaylistManager.extra.FILENAME", "Radio177871_playlist.json");

        Radio177871_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    /**
     * Keys in the shared audio preferences file used for the shuffle and repeat modes.
     */
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    /**
     * Keys in the activity's own preferences used for scroll position and player state.
     */
    private static final String LIST_INDEX_KEY = "listIndex";
    private static final String PLAYER_STATE_KEY = "playerState";
    private static final String CURRENT_TRACK_KEY = "currentTrack";
    private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
    /**
     * Intent extras: a track index to auto-play on a fresh launch, and a flag that marks a launch
     * from the notification.
     */
    private static final String EXTRA_ACTIVITY_FROM_NOTIFICATION_CLICK = "fromNotification";
    
    private SharedPreferences getAudioPreferences()
    {
        // A named, app-private file, so the modes stored here are shared by every activity that
        // opens the same name.
        return getSharedPreferences("com.elnovan.tokyo.AudioActivity", Context.MODE_PRIVATE);
    }
    
    /**
     * getPreferences uses the activity's private file, which is separate from the
     * com.elnovan.tokyo.AudioActivity file that holds the modes. The index defaults to 0.
     */
    private void restoreListIndex()
    {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int index = prefs.getInt(LIST_INDEX_KEY, 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }
    }
    
    private void saveListIndex()
    {
        // Save scroll position and player state
        if (layoutManager == null)
            return;
        int listIndex = 0;
        // The first fully visible row is stored. When none is fully visible, NO_POSITION (-1)
        // becomes 0, so restoring scrolls to the top.
        listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == RecyclerView.NO_POSITION)
            listIndex = 0;
        
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEd = prefs.edit();
            if (prefsEd != null)
            {
                prefsEd.putInt(LIST_INDEX_KEY, listIndex);
                if (playlist != null)
                {
                    // Alongside the index, the list's playback state name and current index are
                    // saved; playbackState must not be null here, or name() throws.
                    prefsEd.putString(PLAYER_STATE_KEY, playlist.playbackState.name());
                    prefsEd.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                }
                prefsEd.commit();
            }
        }
    }
    
    /**
     * Moves the local current index first, then sends the service a play request for that
     * position, provided the adapter returns an item and a service reference is held. Without a
     * binding, the same intent is also used to bind. Otherwise the controls are refreshed at once.
     */
    private void playTrack(int position)
    {
        if (playlist != null)
            playlist.setCurrentIndex(position);
        // The adapter cast assumes the adapter set in refreshPlaylistAdapter; with no adapter yet,
        // nothing plays.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.elnovan.tokyo.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the title view makes updateNowPlayingUi write the new track's title, since
            // it sets the title only when this view is null.
            trackTitleView = null;
            if (!audioServiceBound)
            {
                // The bind uses the play intent and marks the request so onStart does not bind
                // again before the connection arrives.
                bindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateNowPlayingUi();
            }
        }
    }
    
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        
        @Override
        public void onServiceConnected(ComponentName component, IBinder binder)
        {
            // Takes the service from the binder's serviceReference and refreshes the controls
            // before reconciling playlists.
            audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
            audioServiceBound = true;
            updateNowPlayingUi();
            
            // Playback left paused on this list makes the time blink again after reconnecting.
            if (audioService != null && isPlayingCurrentPlaylist() &&
                    audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                if (blinkHandler != null)
                    blinkHandler.start();
            }
    
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service holding a non-empty list keeps it. When that list matches this one,
                // the activity adopts the service's object, so both share one instance and one
                // current index.
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (playlist.matches(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                else
                {
                    // A service with no list, or an empty one, receives this screen's list.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                
                // Like refreshPlaylistAdapter, this path starts the requested track only when the
                // service is stopped or paused on another list. It clears both auto-play flags, so
                // refreshPlaylistAdapter will not start playback a second time.
                boolean isCurrentList = playlist.matches(audioService.getPlaylist());
                boolean mayPlay = audioService.isStopped() || audioService.isPaused() && !isCurrentList;
                if (autoPlayTrackIndex >= 0)
                {
                    if (mayPlay)
                        playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayOnStart = false;
                }
                else if (autoPlayOnStart)
                {
                    if (mayPlay)
                        playTrack(0);
                    autoPlayOnStart = false;
                }
            }
        }
        
        @Override
        public void onServiceDisconnected(ComponentName component)
        {
            // Only the flag is cleared; the service reference stays until onDestroy.
            audioServiceBound = false;
        }
        
    };
    
    /**
     * Acts only while the service plays this list. It sets the title when no title view is cached
     * yet, shows the position or 0:00, starts the one-second progress polling if playing, and sets
     * the play/pause buttons.
     */
    private void updateNowPlayingUi()
    {
        if (audioService != null && isPlayingCurrentPlaylist())
        {
            // Make sure we show the correct text
            if (audioService.hasTrack())
            {
                // A cached title view is taken to show the right text already; playTrack and
                // onStop clear it to force a fresh title.
                if (trackTitleView == null)
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                
                // Show correct time
                int position = audioService.getPosition();
                if (position != -1)
                {
                    String time = TimeFormatter.format(position);
                    setTimeText(time);
                }
                else
                    setTimeText("0:00");
                // Each call posts another update one second later; progressUpdater keeps reposting
                // only while playback continues.
                if (audioService.isPlaying() && timeCurrentView != null)
                    timeCurrentView.postDelayed(progressUpdater, 1000); // Launch progress update task
            }
            else
                setTimeText("0:00");
            
            // Show correct play/pause button state
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }
    
}
