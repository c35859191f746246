/*
 * Shows one radio playlist in a RecyclerView and plays it through a bound AudioService, keeping
 * the list, the controls and the title and time text in step with that service. The playlist is
 * either built in place from resource arrays or loaded, expanded and saved by the
 * Radio177877_PlaylistManager service. The manager hands its result back through a static current
 * playlist and a local broadcast, and the activity then syncs that playlist onto the audio
 * service. Row context menus offer track info, sharing, cache actions and setting a track as
 * ringtone, notification or alarm sound, the last behind write-settings and storage permission
 * steps. onStart binds the service and registers the receivers, onStop undoes both and saves the
 * playlist, and shuffle and repeat modes persist in shared preferences.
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

import com.elnovan.tokyo.Playlist.AdvanceReason;
import com.elnovan.tokyo.Playlist.RepeatMode;
import com.elnovan.tokyo.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as click listener for the control buttons and, through PlaylistAdapter's two listener
 * interfaces, receives row taps and builds each row's context menu.
 */
public class Radio177877 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The activity's own playlist. It is replaced by the service's playlist when the two match on
	 * connect, and by the manager's current playlist whenever a load or expand finishes.
	 */
	private Playlist playlist;

	/**
	 * Last text passed to setTitleText. It is saved across recreation and compared with the
	 * no_track string to decide whether a stopped state clears the title.
	 */
	private String statusText;

	private SeekBar progressBar;
	private TextView timeCurrentView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * The three receivers are non-null only while registered: onStart creates and registers each
	 * when null, and onStop unregisters it and sets it back to null.
	 */
	private PlaylistManagerReceiver playlistReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;

	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Set in onServiceConnected and cleared in onDestroy; most actions check it for null and do
	 * nothing when no service is attached.
	 */
	private AudioService audioService;
	private boolean serviceBound = false;
	/**
	 * Set before bindService so that onStart does not start a second bind while one is in flight;
	 * onStop clears it together with serviceBound.
	 */
	private boolean serviceBinding = false;

	private AudioCacheService audioCacheService;
	private boolean cacheBound;

	private CacheLoader trackInfoTask;
	/**
	 * Cancelled and dropped in onStop so a sync cannot outlive the visible activity.
	 */
	private CacheSyncTask refreshTask;

	/**
	 * Kept only when the options menu keeps the refresh item; showRefreshAction and
	 * hideRefreshAction expand or collapse its action view.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * Records a request to show refresh progress made before the menu item existed;
	 * onCreateOptionsMenu acts on it once the item is found, and the flag survives recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps or removes the refresh item; it is true when the
	 * playlist is expandable.
	 */
	private boolean needRefreshAction;

	boolean showingTrackInfo;

	/**
	 * Both hold -1 when no ringtone request is pending. pendingRingtoneType is filled with the
	 * list position passed from onContextItemSelected, and setRingtone later reads it back as a
	 * position.
	 */
	private int pendingRequestCode = -1;
	private int pendingRingtoneType = -1;

	/**
	 * Read from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Feature switches for the row context menu; each entry is added only when its switch is on,
	 * and onContextItemSelected checks the same switch again.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareVisible = true;

	private static String getEventName()
	{
		// Evaluates to "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	public void onItemClick(int position)
	{
		// Negative positions come from rows that no longer have an adapter position and are
		// ignored.
		if (position < 0)
			return;

		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry's group id names the action and its item id carries the row position, which is
	 * how onContextItemSelected finds both from the chosen MenuItem.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if (playlist == null || !playlist.isValidIndex(position))
			return;

		AudioItem item = playlist.getItem(position);
		// A row with no item gets a generic header and no track info entry (group 6), but the
		// other entries are still added.
		if (item != null)
		{
			menu.setHeaderTitle(item.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}
		else
			menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (ringtoneEnabled)
		{
			// The ringtone entry is hidden on devices without a phone radio, since a ringtone
			// cannot be used there.
			if (hasTelephony())
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}

		if (notificationSoundEnabled)
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

		if (alarmSoundEnabled)
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

		if (shareEnabled)
			menu.add(4, position, 0, R.string.audio_context_menu_share);
	}

	/**
	 * Reacts to the audio service's local broadcasts by updating the seek bar, time text, title
	 * and buttons.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Every action is ignored unless the service is playing this activity's playlist, so
			// broadcasts about another playlist never touch this screen.
			if (!isPlayingThisPlaylist())
				return;

			if ("com.elnovan.tokyo.broadcast.STATE_CHANGED".equals(action))
			{
				String result = intent.getStringExtra("com.elnovan.tokyo.extra.STATE");
				int type = intent.getIntExtra("com.elnovan.tokyo.extra.PLAYER_TYPE", 0);

				// Enum.valueOf throws when the STATE extra is missing or names no PlaybackState
				// constant.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(result);

				switch (state)
				{
					case Stopped:

						// Stopped
						if (progressBar == null)
							progressBar = (SeekBar) findViewById(R.id.seekbar);
						if (progressBar != null)
							progressBar.setProgress(0);

						setTimeText("0:00");
						updateControls(false);
						stopProgressBlink();

						// A title still showing no_track is kept; any other title is cleared when
						// playback stops.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTitleText(""); // want to retain no track title
						break;

					case Preparing:

						// Preparing
						if (audioService != null)
							setTitleText(audioService.getNowPlayingText());
						updateControls(true);
						stopProgressBlink();

						if (progressBar != null)
							progressBar.setProgress(0);
						setTimeText("0:00");
						break;

					case Playing:
						// Playing refreshes the title and time from the service and starts the
						// repeating progress updater through updatePlaybackUi.
						updatePlaybackUi();
						updateControls(true);
						stopProgressBlink();
						break;

					case Paused:
						// Paused
						updateControls(false);
						// Paused keeps the position text but makes it blink through
						// progressBlinker until another state calls stopProgressBlink.
						if (progressBlinker != null)
							progressBlinker.start();
						break;

					default:
						break;
				}

				// Update adapter when play state changes so the list refreshes to show
				// what is playing. We can't just refresh the currently playing item
				// because the List View may have scrolled since the list was created,
				// causing the currently playing item to be incorrect.

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.elnovan.tokyo.broadcast.POSITION_CHANGED".equals(action))
			{
				// Update time

				int position;
				// Both branches format the same SEEK_POSITION extra for the time text; only the
				// first also moves the seek bar.
				if (progressBar != null)
				{
					position = intent.getIntExtra("com.elnovan.tokyo.extra.SEEK_POSITION", 0);
					progressBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				}
				else
				{
					position = intent.getIntExtra("com.elnovan.tokyo.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.elnovan.tokyo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra("com.elnovan.tokyo.extra.NOW_PLAYING_TEXT");
				// Null or empty text is replaced with no_track, so the title never goes blank from
				// this broadcast.
				if (nowPlayingText == null || nowPlayingText.length() == 0)
					nowPlayingText = getString(R.string.no_track);
				else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
				{
					// Special check for when audio service has stopped and the status text
					// was manually set to something other than "No track".

					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						nowPlayingText = "";
				}

				setTitleText(nowPlayingText);
			}
			else if ("com.elnovan.tokyo.broadcast.TRACK_CHANGED".equals(action))
			{
				// Nothing to do
			}
			else if ("com.elnovan.tokyo.broadcast.ERROR".equals(action))
			{
				// Error
				String errorMessage = intent.getStringExtra("com.elnovan.tokyo.extra.ERROR_MESSAGE");
				if (errorMessage != null)
					setTitleText(errorMessage);
			}
		}
	}

	/**
	 * Registered nowhere in this activity and handles no actions.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Registered in onStart for the two ringtone service results; neither branch changes the
	 * screen.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.elnovan.tokyo.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				// Ringtone set
			}
			else if ("com.elnovan.tokyo.SetRingtoneService.ERROR".equals(action))
			{
				// Error setting ringtone
			}
		}
	}

	/**
	 * Handles the playlist manager's results: takes a loaded or expanded playlist into the
	 * activity and service, triggers expansion when loading fails, and ends the refresh progress
	 * on expand errors.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.elnovan.tokyo.Radio177877.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Playlist load complete

				// The current playlist may be stopped, paused or playing

				// If the audioService is null here then the activity couldn't possibly be playing.
				// Otherwise we need to check if the current playlist that came from playlist manager
				// matches who is playing.

				boolean playlistChanged = (audioService != null
					&& (audioService.getPlaylist() == null
					|| audioService.getPlaylist().matches(playlist)));

				// Repeat is kept and shuffle is taken from getPlaylistMode whenever a
				// playlist arrives, overriding whatever the loaded file held.
				RepeatMode mode = playlist != null ? playlist.repeatMode : RepeatMode.OFF;
				ShuffleMode shuffleMode = getPlaylistMode();

				// Static playlist shared with the manager service, set by that service before it
				// sends this broadcast.
				Playlist current = Radio177877_PlaylistManager.getCurrentPlaylist();
				if (current != null)
				{
					playlist = current;
					playlist.repeatMode = mode;
					playlist.shuffleMode = shuffleMode;

					// Copies the service's current track and playback state onto the new playlist
					// and hands it to the service, so the highlighted row stays right after a
					// reload.
					syncWithService(playlist);

					// Update list
					refreshList();

					// Save the playlist to ensure mode changes, etc. are persisted
					savePlaylist();

					if (playlistChanged)
					{
						// Connect audio service
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updatePlaybackUi();

					// A service that is paused on this playlist gets the blinking time text back,
					// as onServiceConnected does.
					if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
					{
						// State should already be paused.
						if (progressBlinker != null)
							progressBlinker.start();
					}
				}
			}
			else if ("com.elnovan.tokyo.Radio177877.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Expand playlist
				expandPlaylist();
			}
			else if ("com.elnovan.tokyo.Radio177877.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// May or may not be playing, need to check

				// If the audioService is null here then the activity couldn't possibly be playing.
				// Otherwise we need to check if the current playlist that came from playlist manager
				// matches who is playing.

				boolean playlistChanged = (audioService != null
					&& (audioService.getPlaylist() == null
					|| audioService.getPlaylist().matches(playlist)));

				RepeatMode mode = playlist != null ? playlist.repeatMode : RepeatMode.OFF;
				ShuffleMode shuffleMode = getPlaylistMode();

				Playlist current = Radio177877_PlaylistManager.getCurrentPlaylist();
				if (current != null)
				{
					playlist = current;
					playlist.repeatMode = mode;
					playlist.shuffleMode = shuffleMode;

					syncWithService(playlist);

					// Update list
					refreshList();

					if (playlistChanged)
					{
						// Connect audio service
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				hideRefreshAction();
			}
			else if ("com.elnovan.tokyo.Radio177877.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				// Nothing to do
			}
			else if ("com.elnovan.tokyo.Radio177877.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// Only ERROR_EXPANDING changes anything. PlaylistStatus.valueOf throws if the
				// STATUS extra names an unknown constant.
				String statusString = intent.getStringExtra("com.elnovan.tokyo.PlaylistManager.extra.STATUS");

				if (statusString != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);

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

	/**
	 * Background pass that reconciles each playlist item's cache entry with the files on disk and
	 * with what the service is playing. It returns a Boolean that is true when any entry changed,
	 * and onPostExecute uses it to redraw the list.
	 */
	class CacheSyncTask extends AsyncTask
	{
		@Override
		protected Object doInBackground(Object[] params)
		{
			// Returns false instead of throwing when no playlist or cache service is there, so
			// onPostExecute simply skips the refresh.
			if (playlist == null || audioCacheService == null)
				return false;

			// Check for network connectivity
			boolean isWifi = NetworkState.isWifi(Radio177877.this);

			// The current playlist may be stopped, paused or playing

			// If the audioService is null here then the activity couldn't possibly be playing.
			// Otherwise we need to check if the current playlist that came from playlist manager
			// matches who is playing.

			boolean playlistChanged = false;

			// With a service attached, the loop also rewrites play states; without one, the else
			// branch only checks that files exist.
			if (audioService != null)
			{
				// The current item only counts when the service plays this playlist. Otherwise
				// AudioItem.empty() is used, so no row matches as current.
				boolean thisPlaylistIsPlaying = (playlist.matches(audioService.getPlaylist()));
				AudioItem currentAudioItem = (thisPlaylistIsPlaying) ? audioService.getCurrentItem() : AudioItem.empty();

				// Sync cache items
				String strFailedURL;
				for (int x = 0, size = playlist.size(); x < size; ++x)
				{
					// Cancellation is checked per item, so a cancelled task stops part way and
					// still returns whatever change flag it has collected.
					if (isCancelled())
						break;

					AudioItem item = playlist.getItem(x);
					if (item == null)
						continue;

					// Holds the item's uri, which is the key for every cache service call below.
					strFailedURL = item.uri;
					boolean currentItem = item.isSameAs(currentAudioItem);

					// Items the cache service is not ready for skip the file checks but can still
					// get a play state set below.
					if (audioCacheService.isReady(strFailedURL))
					{
						CacheItem cacheItem = audioCacheService.getCacheItem(strFailedURL);

						// Cached files that are cached in memory and offline may be null if cache
						// has been deleted
						if (cacheItem.pinned)
						{
							// Check if cached file is available
							boolean isFileAvailable = (cacheItem.fileName != null && cacheItem.fileName.length() > 0 && audioCacheService != null && new File(audioCacheService.getFilePath(cacheItem.fileName)).exists());
							if (!isFileAvailable)
							{
								// Remove entry from cache
								audioCacheService.setItemPinned(strFailedURL, false);
								playlistChanged = true;
							}
						}
						else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
						{
							// Check if cached file is available

							boolean isFileAvailable = (cacheItem.fileName != null && cacheItem.fileName.length() > 0 && audioCacheService != null && new File(audioCacheService.getFilePath(cacheItem.fileName)).exists());
							if (isFileAvailable)
							{
								// Mark as offline
								audioCacheService.setItemPinned(strFailedURL, true);
							}
							else
							{
								// Mark as NONE state
								audioCacheService.setItemStatus(strFailedURL, CacheItem.CacheState.NONE);
							}

							playlistChanged = true;
						}

						// The state is read from the cacheItem fetched above, after any
						// setItemPinned or setItemStatus calls made on its uri.
						CacheItem.CacheState state = cacheItem.state;

						if (isWifi && state == CacheItem.CacheState.QUEUED)
						{
							// Can start download
							if (item.isDownloadable() && !item.type.isLiveStream())
								audioCacheService.downloadFile(item.uri);
						}
						else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
						{
							// A PLAYING or STREAMING mark left on an item that is not the
							// service's current one is set to STOPPED.
							if (!thisPlaylistIsPlaying || !currentItem)
							{
								audioCacheService.setItemStatus(strFailedURL, CacheItem.CacheState.STOPPED);
								playlistChanged = true;
							}
						}
					}

					// The current item gets STREAMING, PLAYING or PAUSED from the service's state;
					// a stopped service leaves its status as it is.
					if (thisPlaylistIsPlaying && currentItem)
					{
						// Current item in playlist
						if (audioService.isPlaying())
						{
							if (audioService.isStreaming())
								audioCacheService.setItemStatus(strFailedURL, CacheItem.CacheState.STREAMING);
							else
								audioCacheService.setItemStatus(strFailedURL, CacheItem.CacheState.PLAYING);
							playlistChanged = true;
						}
						else if (audioService.isPaused())
						{
							audioCacheService.setItemStatus(strFailedURL, CacheItem.CacheState.PAUSED);
							playlistChanged = true;
						}
					}
				}
			}
			else
			{
				// Sync cache items
				String strFailedURL;
				// Same file checks as the branch above, without any play state updates, because no
				// service means nothing is playing.
				for (int x = 0, size = playlist.size(); x < size; ++x)
				{
					if (isCancelled())
						break;

					AudioItem item = playlist.getItem(x);
					if (item == null)
						continue;

					strFailedURL = item.uri;

					if (audioCacheService.isReady(strFailedURL))
					{
						CacheItem cacheItem = audioCacheService.getCacheItem(strFailedURL);

						// Cached files that are cached in memory and offline may be null if cache
						// has been deleted
						if (cacheItem.pinned)
						{
							// Check if cached file is available
							boolean isFileAvailable = (cacheItem.fileName != null && cacheItem.fileName.length() > 0 && audioCacheService != null && new File(audioCacheService.getFilePath(cacheItem.fileName)).exists());
							if (!isFileAvailable)
							{
								// Remove entry from cache
								audioCacheService.setItemPinned(strFailedURL, false);
								playlistChanged = true;
							}
						}
						else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
						{
							// Check if cached file is available

							boolean isFileAvailable = (cacheItem.fileName != null && cacheItem.fileName.length() > 0 && audioCacheService != null && new File(audioCacheService.getFilePath(cacheItem.fileName)).exists());
							if (isFileAvailable)
							{
								// Mark as offline
								audioCacheService.setItemPinned(strFailedURL, true);
							}
							else
							{
								// Mark as NONE state
								audioCacheService.setItemStatus(strFailedURL, CacheItem.CacheState.NONE);
							}

							playlistChanged = true;
						}
					}
				}
			}

			return playlistChanged;
		}

		@Override
		protected void onPostExecute(Object result)
		{
			// Only refresh list if sync changed cache
			Boolean changed = (Boolean) result;
			if (this.isCancelled())
				return;
			// The whole list is redrawn because several rows can change in one pass.
			if (changed && recyclerView != null)
			{
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected void onCancelled()
		{

		}
	}

	/**
	 * -1 until onCreate fills it from AppUtils; used to name the station when a share has no other
	 * text.
	 */
	int stationId = -1;

	/**
	 * Row index to start playing once the service connects, or -1 for none; only read from the
	 * launching intent on a fresh create.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Single reused toast, so quick successive messages replace each other.
	 */
	private Toast toast = null;

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onClick(View view)
	{
		if (view == null)
			return;

		int id = view.getId();

		// Play hands the activity's playlist to the service and starts it at the playlist's
		// current index, or at 0 when there is no playlist.
		if (id == R.id.play)
		{
			if (audioService != null)
			{
				// Hand the playlist to the service
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;

				int trackIndex = 0;
				if (playlist != null)
					trackIndex = playlist.getCurrentIndex();

				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playIntent.putExtra("com.elnovan.tokyo.extra.TRACK_INDEX", trackIndex);
				playIntent.putExtra("com.elnovan.tokyo.extra.PLAYER_TYPE", 3);

				startService(playIntent);

				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(pauseIntent);
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
		}
		else if (id == R.id.prev)
		{
			// While this playlist is playing, the service moves to the previous track. Otherwise
			// only the local index moves and the rows are redrawn to show it.
			if (isPlayingThisPlaylist())
			{
				Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(prevIntent);
			}
			else
			{
				if (playlist != null)
				{
					playlist.previous();

					// Update list
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next)
		{
			if (isPlayingThisPlaylist())
			{
				Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(nextIntent);
			}
			else
			{
				if (playlist != null)
				{
					// MANUAL is the advance reason used for a user's next press when the service
					// is not playing this playlist.
					playlist.advance(AdvanceReason.MANUAL);

					// Update list
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			ShuffleMode mode = getPlaylistMode();
			// Toggles between the two modes; any mode other than SEQUENTIAL becomes SEQUENTIAL.
			if (mode == ShuffleMode.SEQUENTIAL)
				setPlaylistMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setPlaylistMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}
		else if (id == R.id.indicator_repeat)
		{
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. With no playlist the mode
			// counts as OFF, so the next one is ONE_TRACK.
			RepeatMode mode = playlist != null ? playlist.repeatMode : RepeatMode.OFF;

			switch (mode)
			{
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
			}
		}
	}

	/**
	 * Reads the row position from the item id set in onCreateItemContextMenu and dispatches on the
	 * group id. Every handled group returns true, even when its feature switch is off or nothing
	 * is done.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int position = item.getItemId();
		if (position == -1)
			return super.onContextItemSelected(item);

		switch (item.getGroupId())
		{
			case 1:
				if (ringtoneEnabled)
				{
					// When system settings can be written, the storage permission step runs now;
					// otherwise the user is first sent to the write-settings screen. The group id
					// doubles as the request code and the position is passed as the second
					// argument.
					if (canWriteSettings())
						setRingtoneWithPermission(1, position);
					else
						requestWriteSettings(1, position);
				}
				break;

			case 2:
				if (notificationSoundEnabled)
				{
					if (canWriteSettings())
						setRingtoneWithPermission(2, position);
					else
						requestWriteSettings(2, position);
				}
				break;

			case 3:
			{
				if (alarmSoundEnabled)
				{
					if (canWriteSettings())
						setRingtoneWithPermission(3, position);
					else
						requestWriteSettings(3, position);
				}
				break;
			}

			case 4:
			{
				if (shareEnabled)
				{
					// Share option
					Intent intent = null;

					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null)
						{
							String shareStr = describeItem(audioItem);
							// Falls back to naming the station when describeItem gives an empty
							// string.
							if (shareStr.length() == 0)
							{
								String stationName = AppUtils.getAppName(this, stationId);
								shareStr = getString(R.string.listening_to, stationName);
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareStr);
						}
						else
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

					if (intent != null)
						startActivity(intent);
				}
				break;
			}

			case 6:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null)
					{
						// Stores the item and shows the progress dialog; onPrepareDialog for id 3
						// then starts the fetch that ends in dialog 2.
						trackInfoItem = audioItem;
						showDialog(3);
					}
				}
				break;

			case 11:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null)
					{
						// Builds a PLAY intent for this row and wraps it in a PendingIntent that
						// the cache service fires once the file is ready. Fresh request codes from
						// IdGenerator keep it from being matched with an earlier PendingIntent.
						if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
						{
							// Play cached version
							int intentId = IdGenerator.next();
							Playlist currentPlaylist = playlist;
							String title = audioItem.title;
							Intent playIntent = new Intent("com.elnovan.tokyo.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.elnovan.tokyo.extra.TRACK_INDEX", position);
							playIntent.putExtra("com.elnovan.tokyo.extra.PLAYER_TYPE", 3);

							if (currentPlaylist != null)
							{
								playIntent.putExtra("com.elnovan.tokyo.extra.PLAYLIST_ID", currentPlaylist.id);
							}

							playIntent.putExtra("com.elnovan.tokyo.extra.PLAYLIST_MANAGER_PREFIX", Radio177877_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty())
								playIntent.putExtra("com.elnovan.tokyo.extra.TITLE", title);

							// Also passes a pending LOAD of the saved playlist file, so the
							// service can load the playlist as well.
							Intent playlistIntent = Radio177877_PlaylistManager.newLoadIntent(this, "Radio177877_playlist.json");
							PendingIntent pendingPlaylistIntent = PendingIntent.getService(this, IdGenerator.next(), playlistIntent, 0);

							playIntent.putExtra("com.elnovan.tokyo.extra.PLAYLIST_LOAD_INTENT", pendingPlaylistIntent);

							PendingIntent playPendingIntent = PendingIntent.getService(this, intentId, playIntent, 0);

							// Try to start playing
							if (playPendingIntent != null)
							{
								// With the cache service bound, the download is requested
								// directly; otherwise a DOWNLOAD intent starts the service with
								// the same uri and autoplay intent.
								if (audioCacheService != null)
									audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
								else
								{
									Intent cacheIntent = new Intent("com.elnovan.tokyo.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									cacheIntent.putExtra("com.elnovan.tokyo.extra.FROM_URI", audioItem.uri);
									cacheIntent.putExtra("com.elnovan.tokyo.extra.AUTOPLAY", true);
									cacheIntent.putExtra("com.elnovan.tokyo.extra.AUTOPLAY_INTENT", playPendingIntent);

									startService(cacheIntent);
								}

								getEventName();
								getActivityTitleForAnalytics();
							}
							else
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;

			case 12:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null)
					{
						// Downloads the file without playing it, again only for downloadable items
						// that are not live streams.
						if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
						{
							Intent cacheIntent;

							if (audioCacheService != null)
								audioCacheService.downloadFile(audioItem.uri);
							else
							{
								cacheIntent = new Intent("com.elnovan.tokyo.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.elnovan.tokyo.extra.FROM_URI", audioItem.uri);
								cacheIntent.putExtra("com.elnovan.tokyo.extra.AUTOPLAY", false);

								startService(cacheIntent);
							}
						}
					}
				}
				break;

			case 13:
				// Cancelling needs the bound cache service; with no binding this does nothing.
				if (playlist != null && audioCacheService != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null)
						audioCacheService.cancelDownload(audioItem.uri);
				}
				break;

			case 14:
			case 15:
				// Play
				playTrack(position);

				getEventName();
				getActivityTitleForAnalytics();
				break;

			case 16:
				// Pause
				if (audioService != null && playlist != null)
				{
					// Check if selected item is in current playlist
					boolean isPlaylistAndTrackSame = (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position));

					if (isPlaylistAndTrackSame)
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
					}
				}
				break;

			case 17:
				// Stop
				if (audioService != null && playlist != null)
				{
					// Check if selected item is in current playlist
					boolean isPlaylistAndTrackSame = (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position));

					if (isPlaylistAndTrackSame)
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						// Service will set playing state to stopped which triggers seek bar, etc. updates
						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}
				}
				break;

			// Sets the row's cached progress back to 0. When the row is the service's current
			// track, the service is reset first; either way the list is redrawn.
			case 18:
			{
				boolean itemQueued = false;
				if (audioService != null && playlist != null)
				{
					// Check if selected item is in current playlist
					boolean isPlaylistAndTrackSame = (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position));

					if (isPlaylistAndTrackSame)
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						audioService.reset();

						if (audioCacheService != null)
							audioCacheService.setItemProgress(playlist.getUri(position), 0);

						itemQueued = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setItemProgress(playlist.getUri(position), 0);

						itemQueued = true;
					}

					if (itemQueued)
					{
						// Update list
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;
			}

			case 19:
				// Delete cached item
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null)
					{
						Intent cacheIntent;

						// Deletes the cached file directly when bound, or through a DELETE intent
						// that starts the cache service.
						if (audioCacheService != null)
							audioCacheService.deleteCachedFile(audioItem.uri);
						else
						{
							cacheIntent = new Intent("com.elnovan.tokyo.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.elnovan.tokyo.extra.FROM_URI", audioItem.uri);

							startService(cacheIntent);
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio177877_activity_title);

		// Inflates the radio controls into the stub. Passing View.NO_ID lets the inflated root
		// keep its own id, and a failed inflate hides the stub.
		ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlStub != null)
		{
			controlStub.setLayoutResource(R.layout.radio_controls);
			controlStub.setInflatedId(-1);
			View inflatedContent = controlStub.inflate();
			if (inflatedContent == null)
				controlStub.setVisibility(View.GONE);
		}

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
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

		// The layout must contain R.id.recycler, because the next line uses it without a null
		// check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (stationId == -1)
			stationId = AppUtils.getStationId(this);

		// True when the restored state shows track info was on screen or being fetched; it forces
		// an immediate playlist reload below.
		boolean gettingTrackInfo = false;

		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			gettingTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null)
				gettingTrackInfo = true;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTitleText(statusText);

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent startingIntent = getIntent();

		// Auto start if from notification
		boolean startFromNotification = false;
		if (startingIntent != null)
		{
			// Read only on a fresh create, so recreating the activity, for example after rotation,
			// does not start the track again.
			autoPlayTrack = savedInstanceState == null ? startingIntent.getIntExtra("AutoPlayTrack", -1) : -1;
			startFromNotification = startingIntent.getBooleanExtra("fromNotification", false);
		}

		// A fresh launch auto-plays; a launch from the notification or a restore does not.
		if (savedInstanceState != null || startFromNotification)
			autoPlayOnStart = false;
		else
			autoPlayOnStart = true;

		// While the manager is already loading or expanding, no new load starts; the broadcast
		// from the running job will supply the playlist.
		if (!Radio177877_PlaylistManager.isLoadingOrExpanding(this))
		{
			// Check whether the playlist is expandable
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio177877_track_types, R.array.Radio177877_track_files);

			if (playlistExpandable)
			{
				needRefreshAction = true;

				// Load playlist. Force a reload while track info is being shown or fetched.
				long refreshLimit;
				// A saved playlist younger than 86400000 ms (24 hours) is reused. A limit of 0
				// makes any saved copy too old and forces a reload.
				if (!showingTrackInfo && !gettingTrackInfo)
					refreshLimit = 86400000L;
				else
					refreshLimit = 0L;

				loadPlaylist(refreshLimit);
			}
			else
			{
				// Playlist is small enough to use without being saved and loaded separately.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio177877/radio_playlist_630050_504518_177877";
				Playlist.PlaylistExpander withTracks = expander.withTracks(this, R.array.Radio177877_track_files, R.array.Radio177877_track_titles, R.array.Radio177877_track_descriptions, R.array.Radio177877_track_types);
				withTracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
				withTracks.shuffleMode = getPlaylistMode();
				withTracks.repeatMode = RepeatMode.OFF;
				withTracks.playlistId = getClass().getName();
				playlist = withTracks.build();

				refreshList();

			}
		}
		else
		{
			// On a fresh create the expandable flag is worked out again, since there is no saved
			// state to restore it from.
			if (savedInstanceState == null)
			{
				// Check whether the playlist is expandable
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio177877_track_types, R.array.Radio177877_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio177877_PlaylistManager.isExpanding(this))
				showRefreshAction();
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();

		// Records the display rotation.
		if (display != null)
			displayRotation = display.getRotation();

		// -1 makes applyThemeColor take the colour from the toolbar theme.
		applyThemeColor(-1);
	}

	@Override
	public void onDestroy()
	{
		// Cancels any running track info fetch so its callbacks do not post dialogs for a
		// destroyed activity.
		if (pendingInfoTask != null)
		{
			pendingInfoTask.cancel(true);
			pendingInfoTask = null;
		}

		trackInfoItem = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// Saves the visible row before the activity leaves the foreground, so refreshList can
		// scroll back to it.
		saveScrollPosition();

		nonConfigRetained = false;
	}

	private boolean nonConfigRetained;

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Set when the activity is being recreated for a configuration change; onPause clears it
		// again.
		nonConfigRetained = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// The keys written here must match those read in onCreate.
		if (trackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", trackInfoItem);

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is saved only while the info dialog is showing, so it can be restored
		// when the dialog is shown again.
		if (showingTrackInfo && trackInfoView != null)
		{
			View sv = trackInfoView.findViewById(R.id.scrollview);
			if (sv != null)
			{
				trackInfoScrollY = sv.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		// Save start progress when ready flag
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		// Status text
		outState.putString("StatusText", statusText);
	}

	/**
	 * Connection to AudioService. On connect it adopts or hands over the playlist, restores the
	 * paused blink and decides whether to auto-play.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			// The reference obtained from the binder can be null, which the checks below allow
			// for.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();

			serviceBound = true;

			updatePlaybackUi();

			// Check if service is already paused and current track is playing. If so then
			// set title, etc. so that interacting with player can work properly.

			if (audioService != null && isPlayingThisPlaylist())
			{
				if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
				{
					if (progressBlinker != null)
						progressBlinker.start();
				}
			}

			// If running playlists are not same then copy from service, auto play track, etc.
			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();

				// A service that already holds a non-empty matching playlist wins, and the adapter
				// is pointed at the service's copy. An empty or missing service playlist is
				// replaced with ours.
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					// Check if playlists match

					if (playlist.matches(servicePlaylist))
					{
						playlist = servicePlaylist;

						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						// Refresh track list with new playlist
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				}
				else
				{
					// Set playlist with service - may be null
					audioService.setPlaylist(playlist);

					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}

				boolean isPlaylistSame = playlist.matches(audioService.getPlaylist());
				// Auto-play is allowed when the service is stopped, or paused on another playlist.
				// For example, paused on this same playlist gives false, so a paused track is not
				// restarted from the start.
				boolean mayAutoPlay = audioService.isStopped() || (audioService.isPaused() && !isPlaylistSame);
				// An explicit track from the launching intent takes precedence and also cancels
				// start-up auto-play, so at most one play request is made.
				if (autoPlayTrack >= 0)
				{
					if (mayAutoPlay)
						playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayOnStart = false; // want to override this too
				}
				else if (autoPlayOnStart)
				{
					if (mayAutoPlay)
						playTrack(0);
					autoPlayOnStart = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();

			cacheBound = true;

			// Load cache items
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Radio177877_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;

			// Dropped together with the cache binding.
			trackInfoTask = null;
		}
	};

	/**
	 * Each tick flips the current-time text between visible and invisible; stopProgressBlink stops
	 * it and leaves the text visible.
	 */
	private BlinkTimer progressBlinker = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (timeCurrentView != null)
			{
				if (progressTextVisible)
					timeCurrentView.setVisibility(View.VISIBLE);
				else
					timeCurrentView.setVisibility(View.INVISIBLE);
				progressTextVisible = !progressTextVisible;
			}
		}
	});

	/**
	 * Shows the service position and reposts itself every 1000 ms while the service is playing, so
	 * the loop ends when playback stops or pauses. A position of -1 is shown as 0:00.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService == null)
				return;

			if (progressBar != null)
			{
				// Progress bar is present
				int position = audioService.getPosition();
				if (position != -1)
				{
					progressBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				}
				else
				{
					progressBar.setProgress(position);
					setTimeText("0:00");
				}

				// Check if should repeat
				if (audioService.isPlaying())
				{
					final int DELAY = 1000; // send position update every so many milliseconds
					progressBar.postDelayed(progressUpdater, DELAY);
				}
			}
			else
			{
				// Progress bar is absent
				int position = audioService.getPosition();
				if (position != -1)
				{
					setTimeText(TimeFormatter.format(position));
				}
				else
				{
					setTimeText("0:00");
				}

				// Check if should repeat
				if (audioService.isPlaying())
				{
					final int DELAY = 1000; // send position update every so many milliseconds
					timeCurrentView.postDelayed(progressUpdater, DELAY);
				}
			}
		}
	};


	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only expandable playlists reload here. An EXPANDED status runs a new expansion and a
		// SAVED status reloads the file if it is under 24 hours old.
		if (playlistExpandable)
		{
			AdManager.refresh();

			// Check status and expand if necessary
			PlaylistStatus status = Radio177877_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
			{
				// Reload the saved playlist
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// Get player type preference
		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to the audio service
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			Intent intent = new Intent("com.elnovan.tokyo.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.elnovan.tokyo.extra.PLAYER_TYPE", 3);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null)
		{
			// All five audio service actions go to one receiver, which switches on the action.
			IntentFilter playerFilter = new IntentFilter("com.elnovan.tokyo.broadcast.STATE_CHANGED");
			playerFilter.addAction("com.elnovan.tokyo.broadcast.NOW_PLAYING_TEXT_CHANGED");
			playerFilter.addAction("com.elnovan.tokyo.broadcast.POSITION_CHANGED");
			playerFilter.addAction("com.elnovan.tokyo.broadcast.TRACK_CHANGED");
			playerFilter.addAction("com.elnovan.tokyo.broadcast.ERROR");
			playerFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, playerFilter);
			}
		}


		if (ringtoneReceiver == null)
		{
			IntentFilter ringtoneFilter = new IntentFilter("com.elnovan.tokyo.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.elnovan.tokyo.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
		}


		if (playlistReceiver == null)
		{
			IntentFilter playlistFilter = new IntentFilter("com.elnovan.tokyo.Radio177877.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.elnovan.tokyo.Radio177877.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.elnovan.tokyo.Radio177877.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.elnovan.tokyo.Radio177877.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.elnovan.tokyo.Radio177877.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
		}

		// Updates the controls at once if the service is already attached from an earlier binding.
		updatePlaybackUi();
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
	public void onStop()
	{
		super.onStop();

		// The playlist is saved on stop unless the manager is already saving or expanding it.
		if (playlistExpandable)
		{
			if (!Radio177877_PlaylistManager.isSavingOrExpanding(this))
				savePlaylist();
		}

		if (refreshTask != null)
		{
			refreshTask.cancel(true);
			refreshTask = null;
		}

		// Unbinding also covers a bind still in flight; both flags are cleared so the next onStart
		// binds again.
		if (serviceBound || serviceBinding)
		{
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		stopProgressBlink();

		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Dropping the cached views makes setTitleText and the Stopped handler look them up again.
		titleView = null;
		progressBar = null;

		hideRefreshAction();
	}

	/**
	 * When this equals a stream's uri, onPrepareDialog shows empty stats instead of fetching them
	 * again. It is set from the track info task's callbacks and kept across recreation.
	 */
	volatile String lastBadHtml;

	/**
	 * True only for non-null text that differs from lastBadHtml.
	 */
	private boolean isNewHtml(String html)
	{
		return (html != null && !html.equals(lastBadHtml));
	}

	private View trackInfoView;

	/**
	 * Text shown by the info dialog (id 2). It is filled before showDialog(2) and saved across
	 * recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem trackInfoItem;
	/**
	 * Running track info task, cancelled on destroy or when the progress dialog is cancelled.
	 */
	TrackInfoTask pendingInfoTask;

	/**
	 * Builds the managed dialogs: id 2 is the track info view and id 3 is an indeterminate
	 * progress dialog shown while info is fetched.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;

		switch (id)
		{
			case 2:
			{
				final LayoutInflater inflater = LayoutInflater.from(this);
				final View v = inflater.inflate(R.layout.audio_track_info, null);
				// Kept so onPrepareDialog can fill it and onSaveInstanceState can read its scroll
				// offset.
				trackInfoView = v;

				dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
					.setView(v)
					.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int id)
						{
							// Clearing the flag on OK or cancel keeps a later recreation from
							// showing the dialog again.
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

			case 3:
			{
				ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);

				progress.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						if (pendingInfoTask != null)
						{
							pendingInfoTask.cancel(true);
							pendingInfoTask = null;
							trackInfoItem = null;

							// Removing instead of dismissing makes the next showDialog(3) build a
							// fresh dialog and run onPrepareDialog again.
							removeDialog(3);
						}
					}
				});

				break;
			}

			default:
				return super.onCreateDialog(id);
		}

		return dialog;
	}

	/**
	 * Runs on every showDialog. For id 2 it fills the sections from the trackInfo fields, and for
	 * id 3 it starts the fetch, whose result later shows id 2.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (id == 2)
		{
			// Nothing is filled unless the info dialog is meant to be showing and its view exists.
			if (!showingTrackInfo || trackInfoView == null)
				return;

			TextView textView;

			// Title

			textView = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (textView != null)
			{
				String titleText;

				// A missing or empty title shows the track_has_no_title text.
				if (trackInfoTitle == null || trackInfoTitle.length() == 0)
					titleText = getString(R.string.track_has_no_title);
				else
					titleText = trackInfoTitle;

				textView.setText(titleText);
			}

			// Artist

			View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
			View artistLine = trackInfoView.findViewById(R.id.artist_line);

			textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
			// Each optional section shows its heading, rule and text only when it has text;
			// otherwise all three are hidden.
			if (trackInfoArtist != null && trackInfoArtist.length() > 0)
			{
				if (artistHeading != null)
					artistHeading.setVisibility(View.VISIBLE);
				if (artistLine != null)
					artistLine.setVisibility(View.VISIBLE);
				if (textView != null)
				{
					textView.setText(trackInfoArtist);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (artistHeading != null)
					artistHeading.setVisibility(View.GONE);
				if (artistLine != null)
					artistLine.setVisibility(View.GONE);
				if (textView != null)
					textView.setVisibility(View.GONE);
			}

			// Album

			View albumHeading = trackInfoView.findViewById(R.id.album_heading);
			View albumLine = trackInfoView.findViewById(R.id.album_line);

			textView = (TextView) trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
			{
				if (albumHeading != null)
					albumHeading.setVisibility(View.VISIBLE);
				if (albumLine != null)
					albumLine.setVisibility(View.VISIBLE);
				if (textView != null)
				{
					textView.setText(trackInfoAlbum);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (albumHeading != null)
					albumHeading.setVisibility(View.GONE);
				if (albumLine != null)
					albumLine.setVisibility(View.GONE);
				if (textView != null)
					textView.setVisibility(View.GONE);
			}

			// Year

			View yearHeading = trackInfoView.findViewById(R.id.year_heading);
			View yearLine = trackInfoView.findViewById(R.id.year_line);

			textView = (TextView) trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0)
			{
				if (yearHeading != null)
					yearHeading.setVisibility(View.VISIBLE);
				if (yearLine != null)
					yearLine.setVisibility(View.VISIBLE);
				if (textView != null)
				{
					textView.setText(trackInfoYear);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (yearHeading != null)
					yearHeading.setVisibility(View.GONE);
				if (yearLine != null)
					yearLine.setVisibility(View.GONE);
				if (textView != null)
					textView.setVisibility(View.GONE);
			}

			// Shoutcast

			View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);

			textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
			{
				if (shoutcastHeading != null)
					shoutcastHeading.setVisibility(View.VISIBLE);
				if (shoutcastLine != null)
					shoutcastLine.setVisibility(View.VISIBLE);
				if (textView != null)
				{
					textView.setText(trackInfoShoutcast);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (shoutcastHeading != null)
					shoutcastHeading.setVisibility(View.GONE);
				if (shoutcastLine != null)
					shoutcastLine.setVisibility(View.GONE);
				if (textView != null)
					textView.setVisibility(View.GONE);
			}

			// Description

			View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
			View descriptionLine = trackInfoView.findViewById(R.id.description_line);

			textView = (TextView) trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0)
			{
				if (descriptionHeading != null)
					descriptionHeading.setVisibility(View.VISIBLE);
				if (descriptionLine != null)
					descriptionLine.setVisibility(View.VISIBLE);
				if (textView != null)
				{
					textView.setText(trackInfoDescription);
					textView.setVisibility(View.VISIBLE);

					// Ensure views are valid before scrolling

					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null)
					{
						scrollView.post(new Runnable()
						{
							@Override
							public void run()
							{
								// Scroll to last position

								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			}
			else
			{
				if (descriptionHeading != null)
					descriptionHeading.setVisibility(View.GONE);
				if (descriptionLine != null)
					descriptionLine.setVisibility(View.GONE);
				if (textView != null)
					textView.setVisibility(View.GONE);
			}

		}
		else if (id == 3)
		{
			final AudioItem item = trackInfoItem;
			// With no item, for example after a restore without one, the progress dialog is
			// removed at once through the handler.
			if (item == null)
			{
				if (handler != null)
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog(3);
						}
					});

				return;
			}

			if (item.type.isLiveStream())
			{
				// Fetch stream info unless the last attempt for this address failed
				if (isNewHtml(item.uri))
				{
					trackInfoItem = item;
					RemoteTrackInfoTask.ResultListener listener = new RemoteTrackInfoTask.ResultListener()
					{
						@Override
						public void onResult(StreamStats stats)
						{
							// A null result records the uri, so the next request for it skips the
							// remote fetch.
							if (stats == null)
								lastBadHtml = item.uri;

							showTrackInfo(item, stats);
						}

						@Override
						public void onError(String html, int code)
						{
							// Only codes -3 and -1 keep the page, so that stream is not asked again.
							if (code == -3 || code == -1)
								lastBadHtml = html;
						}
					};

					RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
					pendingInfoTask = task;
					task.execute(item.uri);
				}
				else
				{
					showTrackInfo(item, StreamStats.empty());
				}
			}
			else
			{
				// Track is local

				trackInfoItem = item;
				final TrackInfoCallback listener = new TrackInfoCallback()
				{
					@Override
					public void onTrackInfo(final TrackInfo trackInfo)
					{
						// Track info scraping is complete

						pendingInfoTask = null;
						trackInfoItem = null;

						if (handler != null)
							handler.post(new Runnable()
							{
								@Override
								public void run()
								{
									removeDialog(3);

									trackInfoTitle = item.title;
									trackInfoShoutcast = "";
									trackInfoArtist = trackInfo != null ? trackInfo.artist : "";
									trackInfoAlbum = trackInfo != null ? trackInfo.album : "";
									trackInfoYear = trackInfo != null ? trackInfo.year : "";
									trackInfoDescription = item.description;
									trackInfoScrollY = 0;

									showingTrackInfo = true;
									showDialog(2);
								}
							});
					}
				};

				if (item.isAsset())
				{
					AssetInfoTask task = new AssetInfoTask(listener);
					pendingInfoTask = task;

					try
					{
						String source = item.uri;
						// Assets in a playlist folder are opened under it; for example folder
						// "radio" and uri "a.mp3" open "radio/a.mp3".
						String contentPath = playlist.folder;
						if (contentPath != null && !"".equals(contentPath))
							source = contentPath + "/" + source;

						task.execute(getAssets().openFd(source));
					}
					catch (IOException ioe)
					{
						ioe.printStackTrace();

						pendingInfoTask = null;
						trackInfoItem = null;

						if (handler != null)
							handler.post(new Runnable()
							{
								@Override
								public void run()
								{
									removeDialog(3);

									// Unable to read file

									trackInfoTitle = item.title;
									trackInfoShoutcast = "";
									trackInfoArtist = "";
									trackInfoAlbum = "";
									trackInfoYear = "";
									trackInfoDescription = "";
									trackInfoScrollY = 0;

									showingTrackInfo = true;
									showDialog(2);
								}
							});

						return;
					}
				}
				else
				{
					StreamInfoTask task = new StreamInfoTask(listener);
					pendingInfoTask = task;
					task.execute(item.uri);
				}
			}
		}
	}

	/**
	 * Turns stream stats into dialog text and shows dialog 2 on the main thread. Null or empty
	 * stats give just the item's title.
	 */
	void showTrackInfo(final AudioItem item, final StreamStats trackInfo)
	{
		pendingInfoTask = null;
		trackInfoItem = null;

		if (handler != null)
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// Remove getting track info progress screen
					removeDialog(3);

					String description = "";

					// Empty stats are recognised by identity with StreamStats.empty(), the value
					// passed when a fetch was skipped.
					if (trackInfo != null && trackInfo != StreamStats.empty())
					{
						String title = item.title;
						String endOfLine = System.getProperty("line.separator");

						String songTitle = trackInfo.getSongTitle();
						// A song title is added after a blank line, so "Station" and "Song" become
						// Station, an empty line, then Song.
						if (songTitle.length() > 0)
							title = item.title + endOfLine + endOfLine + songTitle;

						trackInfoTitle = title;

						int currentListeners = trackInfo.currentListeners;
						int streamStatus = trackInfo.online;
						int peakListeners = trackInfo.peakListeners;
						int maxListeners = trackInfo.maxListeners;
						int uniqueListeners = trackInfo.uniqueListeners;
						String str;

						// Any nonzero online value counts as online.
						if (streamStatus != 0)
							str = getString(R.string.metadata_status_online);
						else
							str = getString(R.string.metadata_status_offline);

						// The stats go into the Shoutcast section, while the description section
						// keeps the item's own description.
						description += str + endOfLine;
						description += getString(R.string.metadata_current_listeners, currentListeners, uniqueListeners) + endOfLine;
						description += getString(R.string.metadata_peak_listeners, peakListeners) + endOfLine;
						description += getString(R.string.metadata_max_listeners, maxListeners) + endOfLine;
						description += getString(R.string.metadata_bitrate, trackInfo.bitrate);
					}
					else
						trackInfoTitle = item.title;

					trackInfoShoutcast = description;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;

					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);

					isNewHtml(item.uri);
				}
			});
	}

	/**
	 * Builds share text from an item. Title "Song", album "A", no artist, year "1999" and uri "u"
	 * give "Song (A, 1999) u", wrapped in listening_to. Without a title the uri alone is used, and
	 * a null item gives listening_to with an empty string.
	 */
	private String describeItem(AudioItem item)
	{
		String description = "";
		if (item != null)
		{
			String title = item.title;

			if (title != null && title.length() > 0)
			{
				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				boolean isAlbumPresent = (album != null && album.length() > 0);
				boolean isArtistPresent = (artist != null && artist.length() > 0);
				boolean isYearPresent = (year != null && year.length() > 0);

				if (isAlbumPresent || isArtistPresent || isYearPresent)
				{
					title += " (";

					if (isAlbumPresent)
					{
						title += album;
						if (isArtistPresent)
							title += ", " + artist;
						if (isYearPresent)
							title += ", " + year;
					}
					else
					{
						if (isArtistPresent)
						{
							title += artist;
							if (isYearPresent)
								title += ", " + year;
						}
						else if (isYearPresent)
							title += year;
					}
					title += ")";
				}

				if (item.hasUri())
				{
					if (title.length() > 0)
						title += " ";
					title += item.uri;
				}

				description = title;
			}
			else if (item.uri != null && item.uri.length() > 0)
			{
				description = item.uri;
			}
		}

		String nowListeningTo = getString(R.string.listening_to, description);

		return nowListeningTo;
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// Share is forced to an always-visible action with its own icon when shareVisible is set;
		// otherwise it is removed from the menu.
		if (shareVisible)
		{
			// Show item as an action

			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
		{
			// Remove item
			menu.removeItem(R.id.share);
		}

		// Refresh always visible or invisible on overflow menu
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (startProgressWhenReady)
				showRefreshAction();
		}
		else
		{
			// Remove item
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		ShuffleMode mode;

		// Stays true for handled items; repeat items with no playlist and unknown ids pass to the
		// superclass.
		boolean found = true;

		switch (item.getItemId())
		{
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				found = true;
				break;

			case R.id.shuffle_mode_off:
				found = true;
				mode = ShuffleMode.SEQUENTIAL;

				setPlaylistMode(mode, null);
				break;

			case R.id.shuffle_mode_on:
				found = true;
				mode = ShuffleMode.SHUFFLE;

				setPlaylistMode(mode, null);
				break;

			case R.id.share:
			{
				found = true;

				// Share option
				String shareStrNowPlaying = "";

				// Prefers the service's now-playing text plus the current item's uri, then the
				// playlist's current item, then the station name, so the share text is never
				// empty.
				if (audioService != null && audioService.hasTrack())
				{
					String songTitle = audioService.getNowPlayingText();
					if (songTitle != null && songTitle.length() > 0 && !songTitle.equals(getString(R.string.no_track)))
						shareStrNowPlaying = getString(R.string.listening_to, songTitle);

					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.hasUri())
					{
						if (shareStrNowPlaying.length() > 0)
							shareStrNowPlaying += " ";
						shareStrNowPlaying += audioItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					AudioItem audioItem = playlist.getCurrentItem();
					shareStrNowPlaying = describeItem(audioItem);
				}

				if (shareStrNowPlaying.length() == 0)
				{
					String stationName = AppUtils.getAppName(this, stationId);
					shareStrNowPlaying = getString(R.string.listening_to, stationName);
				}

				Intent share = new Intent(Intent.ACTION_SEND);
				share.setType("text/plain");
				share.putExtra(Intent.EXTRA_TEXT, shareStrNowPlaying);
				startActivity(share);
				break;
			}

			case R.id.repeat_mode_off:
				found = true;
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.OFF, null);
				}
				else
					found = false;
				break;

			case R.id.repeat_mode_all:
				found = true;
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
				}
				else
					found = false;
				break;

			case R.id.repeat_mode_single:
				found = true;
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.ONE_TRACK, null);
				}
				else
					found = false;
				break;

			case R.id.refresh:
				// Saves the visible row first, so refreshList can scroll back once the expanded
				// playlist arrives.
				saveScrollPosition();

				found = true;
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();
				break;

			case R.id.stop:
				found = true;

				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				break;

			default:
				found = false;
				break;
		}

		return (found) ? true : super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * A toolbar colour of -1 leaves the controls' background unchanged, and a contrasting colour
	 * of -1 makes applyThemeColor derive its colour from the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int contrastingColor)
	{
		if (toolbarColor != -1)
		{
			this.toolbarColor = toolbarColor;
			LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlLayout != null)
				controlLayout.setBackgroundColor(this.toolbarColor);
		}

		applyThemeColor(contrastingColor);
	}

	/**
	 * Picks the tint for the play, pause and stop buttons and the title and time text: the
	 * contrasting colour if one is given, otherwise the toolbar theme's colour. With neither,
	 * themeColor keeps its previous value.
	 */
	private void applyThemeColor(int contrastingColor)
	{
		if (contrastingColor == -1)
		{
			int theme = 0;

			int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
				theme = toolbarTheme;

			if (theme != 0)
			{
				// Derive the color from the toolbar theme
				themeColor = ThemeUtils.getToolbarColor(ThemeUtils.getThemedContext(this, theme));
			}
		}
		else
		{
			// Use tool bar contrasting color
			themeColor = contrastingColor;
		}

		themeColorAccent = themeColor;

		int theme = 0;

		// The accent colour is derived from the same toolbar theme with themeColor as fallback; it
		// is stored but none of the views below use it.
		int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
		{
			theme = toolbarTheme;
			themeColorAccent = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, theme), themeColor);
		}

		ImageView iv;

		iv = (ImageView) findViewById(R.id.play);
		if (iv != null)
			iv.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

		iv = (ImageView) findViewById(R.id.pause);
		if (iv != null)
			iv.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

		TextView tv = (TextView) findViewById(R.id.track_title);
		if (tv != null)
			tv.setTextColor(themeColor);

		tv = (TextView) findViewById(R.id.time_current);
		if (tv != null)
			tv.setTextColor(themeColor);

		iv = (ImageView) findViewById(R.id.stop);
		if (iv != null)
			iv.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}


	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Request codes 1 to 3 are the context menu group ids and map to ringtone, notification
		// and alarm types. pendingRingtoneType holds the list position here, and both pending
		// values are cleared whatever the outcome.
		switch (requestCode)
		{
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// 50 is the code used by requestWriteSettings. If settings are now writable, the stored
		// request moves on to the storage permission step; otherwise it is dropped.
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (pendingRequestCode != -1 && pendingRingtoneType != -1)
					setRingtoneWithPermission(pendingRequestCode, pendingRingtoneType);
			}
			else
			{
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Stores the request, then asks for storage permission if needed, showing the rationale first
	 * when the system says to. The request code goes with the permission request so
	 * onRequestPermissionsResult can pick the ringtone type.
	 */
	private void setRingtoneWithPermission(int requestCode, int ringtoneType)
	{
		pendingRequestCode = requestCode;
		pendingRingtoneType = ringtoneType;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				String messageText = getString(R.string.file_save_permission_request);

				showConfirmDialog(messageText, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialogInterface, int optionSelected)
					{
						switch (optionSelected)
						{
							case Dialog.BUTTON_POSITIVE:
								// Positive (OK) response chosen. Request permission.
								ActivityCompat.requestPermissions(Radio177877.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;

							case Dialog.BUTTON_NEGATIVE:
							default:
								// Negative (Cancel) or other response chosen.
								pendingRequestCode = -1;
								pendingRingtoneType = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
					}
				});
			}
			else
			{
				// Request permission. A callback in the activity will handle the result.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		}
		else
		{
			// Permission already granted. Go ahead and complete the action.
			switch (requestCode)
			{
				case 1:
					setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
					break;
			}

			pendingRequestCode = -1;
			pendingRingtoneType = -1;
		}
	}

	/**
	 * OK and Cancel share one click listener, which tells them apart by the button value it is
	 * given.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener dialogListener, DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(R.string.ok_button, dialogListener)
			.setNegativeButton(R.string.cancel_button, dialogListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio177877_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	private void saveScrollPosition()
	{
		if (layoutManager != null)
		{
			// Saves the first fully visible row, or 0 when none is, together with the playlist's
			// playback state and current track; only the row index is read back in
			// restoreScrollPosition.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION)
				index = 0;

			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", index);

					if (playlist != null)
					{
						String stateName = playlist.playbackState.name();
						editor.putString("playerState", stateName);
						int currentTrack = playlist.getCurrentIndex();
						editor.putInt("currentTrack", currentTrack);
					}

					editor.commit();
				}
			}
		}
	}

	private void restoreScrollPosition()
	{
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null)
		{
			// Defaults to the top of the list when nothing was saved.
			int index = preferences.getInt("listIndex", 0);

			if (layoutManager != null)
				layoutManager.scrollToPosition(index);
		}
	}

	private void savePlaylist()
	{
		// Start playlist loader service
		Intent loaderIntent = new Intent("com.elnovan.tokyo.Radio177877.PlaylistManager.action.SAVE", null, this, Radio177877_PlaylistManager.class);
		loaderIntent.putExtra("com.elnovan.tokyo.PlaylistManager.extra.FILENAME", "Radio177877_playlist.json");
		// The static current playlist must be set before the service starts, since SAVE writes
		// that playlist.
		Radio177877_PlaylistManager.setCurrentPlaylist(playlist);
		startService(loaderIntent);
	}

	/**
	 * Seeds the manager with a playlist built without withTracks, then has it expand the resource
	 * arrays into it and save the result. The refresh progress shows until PLAYLIST_EXPANDED or
	 * ERROR_EXPANDING.
	 */
	private void expandPlaylist()
	{
		// Expand playlist using track array resource constants
		Context context = getApplicationContext();

		// Start playlist loader service
		Intent loaderIntent = new Intent("com.elnovan.tokyo.Radio177877.PlaylistManager.action.EXPAND", null, context, Radio177877_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio177877/radio_playlist_630050_504518_177877";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = RepeatMode.OFF;
		expander.playlistId = getClass().getName();

		Radio177877_PlaylistManager.setCurrentPlaylist(expander.build());

		loaderIntent.putExtra("com.elnovan.tokyo.PlaylistManager.extra.FILES_RES_ID", R.array.Radio177877_track_files);
		loaderIntent.putExtra("com.elnovan.tokyo.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio177877_track_titles);
		loaderIntent.putExtra("com.elnovan.tokyo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio177877_track_descriptions);
		loaderIntent.putExtra("com.elnovan.tokyo.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio177877_track_types);
		loaderIntent.putExtra("com.elnovan.tokyo.PlaylistManager.extra.FILENAME", "Radio177877_playlist.json");
		loaderIntent.putExtra("com.elnovan.tokyo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(loaderIntent);

		showRefreshAction();
	}

	private void loadPlaylist(long refreshLimit)
	{
		// Start playlist loader service
		Intent loaderIntent = new Intent("com.elnovan.tokyo.Radio177877.PlaylistManager.action.LOAD", null, this, Radio177877_PlaylistManager.class);
		loaderIntent.putExtra("com.elnovan.tokyo.PlaylistManager.extra.FILENAME", "Radio177877_playlist.json");
		// The manager treats an older saved file as stale; 0 rejects every saved copy.
		loaderIntent.putExtra("com.elnovan.tokyo.PlaylistManager.extra.MAX_AGE_MILLISECS", refreshLimit);
		startService(loaderIntent);
	}

	/**
	 * Carries the service's current track and playback state over to a newly loaded playlist, then
	 * hands that playlist to the service. It does nothing without a service or a new playlist.
	 */
	private void syncWithService(Playlist newPlaylist)
	{
		if (audioService == null || newPlaylist == null)
			return;

		Playlist servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null)
		{
			Playlist.validate();

			if (!servicePlaylist.isSame(playlist))
			{
				// A service playing some other playlist is left alone; this returns before the
				// service's playlist is replaced.
				if (!servicePlaylist.matches(newPlaylist))
					return;

				// Carry the service's current track over to the new playlist
				int index = servicePlaylist.getCurrentIndex();
				// The service's index is trusted only if the item there is still the service's
				// current item. Otherwise the item is searched for by equality, then by uri; for
				// example an item moved from 4 to 2 ends up at index 2.
				if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
				{
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null)
					{
						index = newPlaylist.indexOf(currentItem);
						if (index == -1)
							index = newPlaylist.indexOfUri(currentItem.uri);
					}
					else
						index = -1;
				}

				// An index of -1 or out of range leaves the new playlist's own current index
				// unchanged.
				if (newPlaylist.isValidIndex(index))
					newPlaylist.setCurrentIndex(index);
			}

			newPlaylist.playbackState = audioService.getPlaybackState();
		}

		audioService.setPlaylist(newPlaylist);
		audioService.playerType = 3;
	}

	/**
	 * Creates the adapter on first use, otherwise gives it the new playlist, restores the scroll
	 * position and carries out any pending auto-play once both a playlist and a service exist.
	 */
	private void refreshList()
	{
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null)
		{
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio177877);
			recyclerView.setAdapter(adapter);
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		// Scroll to last position
		restoreScrollPosition();

		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				// Auto play requested by notification

				boolean isPlaylistSame = playlist.matches(audioService.getPlaylist());

				// Uses the same rule as onServiceConnected: play when stopped, or when paused on
				// another playlist.
				if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistSame))
					playTrack(autoPlayTrack);

				autoPlayTrack = -1;
			}
			else
			{
				if (!autoPlayOnStart)
					return;

				// Auto play on startup

				boolean isPlaylistSame = playlist.matches(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistSame))
					playTrack(0);
			}

			autoPlayOnStart = false;
		}
	}

	/**
	 * Marks the row current and, when the adapter has an item there and a service is attached,
	 * starts playback through the service. Rows without an item are ignored.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
			playlist.setCurrentIndex(index);

		AudioItem item = null;

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null)
			item = adapter.getItem(index);

		if (item != null)
		{
			if (audioService != null)
			{
				// Start playing

				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);

				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playIntent.putExtra("com.elnovan.tokyo.extra.TRACK_INDEX", index);

				startService(playIntent);

				// Clearing titleView makes updatePlaybackUi set the title again from the service's
				// now-playing text.
				titleView = null;

				// When not yet bound, it binds with the same play intent; onServiceConnected then
				// refreshes the screen.
				if (!serviceBound)
				{
					// Bind to service. Wait for connection before calling prepare and play
					serviceBinding = true;
					bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
				}
				else
				{
					updatePlaybackUi();
				}
			}
		}
	}

	private SharedPreferences getAudioPreferences()
	{
		// A preferences file shared under a fixed name, so the stored modes are not tied to this
		// activity's own preferences.
		return getSharedPreferences("com.elnovan.tokyo.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Applies the shuffle mode to the activity's playlist and to the service's playlist, then
	 * stores it so getPlaylistMode finds it next time.
	 */
	private void setPlaylistMode(ShuffleMode mode, String toastMessage)
	{
		if (playlist != null)
			playlist.shuffleMode = mode;

		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
			servicePlaylist.shuffleMode = mode;

		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}

	/**
	 * Sets the repeat mode through the service and on the activity's playlist, then stores it
	 * under REPEAT_MODE.
	 */
	private void setRepeatMode(RepeatMode mode, String toastMessage)
	{
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;

		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}

	/**
	 * The stored preference wins, then the activity's playlist, then the service, then SEQUENTIAL.
	 * ShuffleMode.valueOf throws if the stored name matches no constant.
	 */
	private ShuffleMode getPlaylistMode()
	{
		ShuffleMode mode = null;
		SharedPreferences prefs = getAudioPreferences();
		String storedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
		if (storedMode != null)
			mode = ShuffleMode.valueOf(storedMode);

		if (mode == null)
		{
			if (playlist != null)
				mode = playlist.shuffleMode;
			else if (audioService != null)
				mode = audioService.getShuffleMode();
			else
				mode = ShuffleMode.SEQUENTIAL;
		}

		return mode;
	}

	private void showRefreshAction()
	{
		// Expands the refresh item's action view if the menu exists; otherwise the request is
		// stored for onCreateOptionsMenu.
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else
			startProgressWhenReady = true;
	}

	private void hideRefreshAction()
	{
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		// Always clears the stored request, so a later menu creation does not show progress again.
		startProgressWhenReady = false;
	}

	private void setTitleText(String text)
	{
		// The text is kept even when no title view exists, so it can be saved and compared later.
		statusText = text;

		if (titleView == null)
			titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setText(text);
	}

	private void setTimeText(String text)
	{
		if (timeCurrentView == null)
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		if (timeCurrentView != null)
			timeCurrentView.setText(text);
	}

	/**
	 * The time text is made visible afterwards because the blink may have stopped while it was
	 * hidden.
	 */
	private void stopProgressBlink()
	{
		if (progressBlinker != null && timeCurrentView != null)
		{
			progressBlinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	private void showToast(String message)
	{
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

	/**
	 * Shows pause only when playing and the service holds this playlist; in every other case play
	 * is shown and pause hidden.
	 */
	private void updateControls(boolean isPlaying)
	{
		boolean showPauseButton;
		boolean isPlayingThisPlaylist = isPlayingThisPlaylist();

		showPauseButton = (isPlaying && isPlayingThisPlaylist);

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
		{
			if (showPauseButton)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (showPauseButton)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Refreshes the title, time and buttons from the service, but only while the service is
	 * playing this playlist. The title is set only when no title view is cached, and the progress
	 * updater is scheduled while playing.
	 */
	private void updatePlaybackUi()
	{
		if (audioService == null || !isPlayingThisPlaylist())
			return;

		if (audioService.hasTrack())
		{
			if (titleView == null)
				setTitleText(audioService.getNowPlayingText());

			// Update progress
			int position = audioService.getPosition();
			if (position != -1)
			{
				setTimeText(TimeFormatter.format(position));
			}
			else
				setTimeText("0:00");

			// Check if should repeat
			if (audioService.isPlaying() && timeCurrentView != null)
			{
				final int DELAY = 1000; // send position update every so many milliseconds
				timeCurrentView.postDelayed(progressUpdater, DELAY);
			}
		}
		else
			setTimeText("0:00");

		updateControls(audioService.isPlaying());
	}

	/**
	 * Names a RingtoneManager type for messages and throws for any other value.
	 */
	private String getRingtoneTypeName(int type)
	{
		final int resId;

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
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(resId);
	}

	/**
	 * Checks storage, playlist, index, stream type and telephony in turn, showing a toast for the
	 * first that fails. Otherwise it asks SetRingtoneService to set the item, which replies with a
	 * local broadcast.
	 */
	private void setRingtone(int position, int ringtoneType)
	{
		if (isExternalStorageMounted())
		{
			if (playlist != null)
			{
				AudioItem audioItem = null;

				if (playlist.isValidIndex(position))
					audioItem = playlist.getItem(position);
				if (audioItem != null)
				{
					if (audioItem.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}

					// Set ringtone if telephony is available or type is notification
					if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					// Start set ringtone service
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.elnovan.tokyo.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("com.elnovan.tokyo.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.elnovan.tokyo.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				}
				else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	private static boolean isExternalStorageMounted()
	{
		boolean mounted = false;

		// Check to see if external storage exists. If not return false and don't try.
		String state = Environment.getExternalStorageState();
		mounted = Environment.MEDIA_MOUNTED.equals(state);

		return mounted;
	}

	private boolean hasTelephony()
	{
		// A missing TelephonyManager is treated as having telephony.
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager == null)
			return true; // if unknown, assume yes
		else
			return (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			// Marshmallow and later require special Write Settings permission.
			return Settings.System.canWrite(this);
		}
		else
		{
			// Pre-Marshmallow always can write settings.
			return true;
		}
	}

	/**
	 * Stores the request and, after confirmation, opens the system write-settings screen for this
	 * package with code 50. onActivityResult then continues the request, and cancelling clears it.
	 */
	private void requestWriteSettings(int requestCode, int ringtoneType)
	{
		pendingRequestCode = requestCode;
		pendingRingtoneType = ringtoneType;

		String messageText = getString(R.string.write_settings_permission_request);

		showConfirmDialog(messageText, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialogInterface, int optionSelected)
			{
				switch (optionSelected)
				{
					case Dialog.BUTTON_POSITIVE:
						// Positive (OK) response chosen. Request permission.

						Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						i.setData(Uri.parse("package:com.elnovan.tokyo"));

						startActivityForResult(i, 50);
						break;

					case Dialog.BUTTON_NEGATIVE:
					default:
						// Negative (Cancel) or other response chosen.
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialogInterface)
				{
					pendingRequestCode = -1;
					pendingRingtoneType = -1;
				}
			});
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	private boolean isPlayingThisPlaylist()
	{
		// Returns true if the current playlist matches the service playlist and the service
		// playlist isn't null.

		if (audioService == null)
			return false;

		// A missing service playlist reaches matches as null, and the result decides the outcome.
		return (playlist != null) && (playlist.matches(audioService.getPlaylist()));
	}

	/**
	 * Created when the activity is constructed, so the Runnables it posts run on the main thread.
	 */
	private final Handler handler = new Handler();

	private static boolean defaultEnabled = true;
	private boolean autoPlayOnStart;
	private boolean playlistExpandable;

	private int toolbarColor;

	/**
	 * Toggled by progressBlinker to alternate the time text's visibility.
	 */
	private boolean progressTextVisible = false;

	/**
	 * Shared by all instances; used to decide whether the parent screen can be reached.
	 */
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

	private int displayRotation = -1;
	/**
	 * Starting colours, replaced by applyThemeColor when a theme or contrasting colour is found.
	 */
	private int themeColor = -536870913;
	private int themeColorAccent = -536870913;

	@Override
	public String[] getParentClassNamesArray()
	{
		// The parent activity classes come from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return activityHelper.isParentReachable(this, "material");
	}

	@Override
	public void onDelayedAdLoad()
	{
		// Loads the ad into the same container that onCreate uses.
		super.onDelayedAdLoad();

		AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
}
