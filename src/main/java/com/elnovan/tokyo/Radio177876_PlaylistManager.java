/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. A load reads a playlist file and accepts it only
 * if it is young enough, then stores it as the static current playlist and tells AudioService. An
 * expand merges string-array resources into the current playlist, replaces it and can save the
 * result; a save writes the current playlist to a file. Every state change goes through setStatus,
 * which keeps the status in a field and in shared preferences so the static queries can read it
 * without a service instance. A cancel is acted on in onStartCommand on the main thread, flagging
 * the running loader or expander, which is why those fields are volatile.
 */
package com.elnovan.tokyo;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio177876_PlaylistManager extends IntentService
{
	private static final String prefix = "com.elnovan.tokyo.Radio177876.PlaylistManager.";
	private static final String prefsName = "com.elnovan.tokyo.Radio177876.PlaylistManager";
	/**
	 * Extra keys use this separate prefix, unlike actions and broadcasts, so senders and receivers
	 * must build keys from it exactly as written here.
	 */
	private static final String extraPrefix = "com.elnovan.tokyo.PlaylistManager.extra.";
	private static final String actionLoad = prefix + "action.LOAD";
	private static final String actionExpand = prefix + "action.EXPAND";
	private static final String actionSave = prefix + "action.SAVE";
	private static final String actionCancel = prefix + "action.CANCEL";
	private static final String loadedBroadcast = prefix + "broadcast.PLAYLIST_LOADED";
	private static final String notLoadedBroadcast = prefix + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String expandedBroadcast = prefix + "broadcast.PLAYLIST_EXPANDED";
	private static final String saveBroadcast = prefix + "broadcast.PLAYLIST_SAVED";
	private static final String errorBroadcast = prefix + "broadcast.ERROR";
	private static final String statusPreference = "STATUS";
	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000; used as the maximum age when a load intent has no age
	 * extra.
	 */
	private static final long numMilliSecondsIn24Hours = 86400000L;

	/**
	 * Written on the worker thread and read on the main thread in onDestroy, hence volatile; each
	 * value is also mirrored to shared preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	/**
	 * Kept in a field while a load or save runs so that onStartCommand and onDestroy can mark it
	 * cancelled from the main thread.
	 */
	private volatile Playlist.PlaylistLoader fileTask;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so the playlist outlives the service instance between requests and can be read or
	 * replaced through the static accessors.
	 */
	private static Playlist currentPlaylist;

	static Intent buildLoadIntent(Context context, String filename)
	{
		Intent result = new Intent(actionLoad, null, context, Radio177876_PlaylistManager.class);
		result.putExtra(extraPrefix + "FILENAME", filename);
		// A zero maximum age makes loadPlaylist accept the file whatever its age, overriding the
		// 24-hour default.
		result.putExtra(extraPrefix + "MAX_AGE_MILLISECS", 0L);

		return result;
	}

	/**
	 * Returns the playlist only when the loader neither failed nor was cancelled and the file's
	 * age fits maxAgeMillis; otherwise returns null with the status set to STALE, NOT_FOUND or
	 * ERROR_LOADING, or left as the caller set it when the loader reports cancellation or failure
	 * without throwing.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;

		fileTask = new Playlist.PlaylistLoader();

		if (fileTask != null)
		{
			try
			{
				// Age is measured from when the request started, before the file is read.
				long startTime = System.currentTimeMillis();
				fileTask.load(this, filename);

				if (!fileTask.isCancelled() && !fileTask.hasFailed())
				{
					// Example: with the 24-hour default and a file stamped 3,600,000 ms before
					// startTime, ageMillis is 3,600,000 and the playlist is FRESH; a timestamp
					// later than startTime gives a negative age, which only a non-positive maximum
					// accepts.
					long ageMillis = startTime - fileTask.timestamp;

					// A non-positive maximum age accepts a playlist of any age
					if ((maxAgeMillis <= 0L) || ((ageMillis >= 0L) && (ageMillis <= maxAgeMillis)))
					{
						playlist = fileTask.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else
						setStatus(PlaylistStatus.STALE);
				}
			}
			catch (FileNotFoundException fnfe)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		// Static so other components can query the state without a running service; it reads the
		// copy written by saveStatus.
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(prefsName, Context.MODE_PRIVATE);

		if ((sharedPreferences != null) && sharedPreferences.contains(statusPreference))
			result = PlaylistStatus.valueOf(sharedPreferences.getString(statusPreference, PlaylistStatus.UNKNOWN.name()));

		return result;
	}

	public Radio177876_PlaylistManager()
	{
		super("Radio177876_PlaylistManager");
	}

	public static String getPrefix()
	{
		return prefix;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * Rejects a null playlist or a null or empty filename with ERROR_SAVING and an error
	 * broadcast; otherwise writes through a loader wrapping the playlist and broadcasts either the
	 * saved filename or the error.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if ((playlist == null) || (filename == null) || ("".equals(filename)))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			// Stored in fileTask like a load, but onDestroy leaves it alone while the status is
			// SAVING so the write can finish.
			fileTask = new Playlist.PlaylistLoader(playlist);

			if (fileTask == null)
				return;

			try
			{
				fileTask.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				sendSavedBroadcast(filename);
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				sendErrorBroadcast(filename, null);
			}
		}
	}

	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		saveStatus(statusPreference, status);
	}

	private void sendSavedBroadcast(String filename)
	{
		// Broadcast the fact that a new audio playlist has been saved

		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(saveBroadcast);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(extraPrefix + "FILENAME", filename);

		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void saveStatus(String key, PlaylistStatus value)
	{
		SharedPreferences sharedPreferences = getSharedPreferences(prefsName, Context.MODE_PRIVATE);

		if (sharedPreferences != null)
		{
			SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();

			if (sharedPreferencesEditor != null)
			{
				sharedPreferencesEditor.putString(key, value.name());
				// commit writes synchronously, so the static status checks see the new value as
				// soon as this returns.
				sharedPreferencesEditor.commit();
			}
		}
	}

	private void sendErrorBroadcast(String filename, String playlistID)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(errorBroadcast);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status tells receivers which failure occurred, for example CANCELLED_LOADING
		// or ERROR_SAVING.
		broadcastIntent.putExtra(extraPrefix + "STATUS", status.name());

		if (filename != null)
			broadcastIntent.putExtra(extraPrefix + "FILENAME", filename);

		if (playlistID != null)
			broadcastIntent.putExtra(extraPrefix + "PLAYLIST_ID", playlistID);

		broadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		boolean result = false;

		if (getStatus(contextWrapper) == PlaylistStatus.EXPANDING)
			result = true;

		return result;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		boolean result = false;

		PlaylistStatus status = getStatus(contextWrapper);

		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING)
			result = true;

		return result;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		boolean result = false;

		PlaylistStatus status = getStatus(contextWrapper);

		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING)
			result = true;

		return result;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A save in progress is left to finish; a pending or running load is flagged cancelled by
		// setting its state directly.
		if (status != PlaylistStatus.SAVING && fileTask != null)
			if (fileTask.isRunning() || fileTask.isPending())
				fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

		if (expander != null)
			if ((expander.isRunning()) || (expander.isPending()))
				expander.cancel();

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if ((actionLoad.equals(action)))
			{
				// LOADING is persisted before the filename is checked, so isLoadingOrExpanding
				// reports true for the whole request.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(extraPrefix + "FILENAME");
				// Falls back to 24 hours when the intent has no age extra; buildLoadIntent always
				// supplies zero.
				long maxAgeMillis = intent.getLongExtra(extraPrefix + "MAX_AGE_MILLISECS", numMilliSecondsIn24Hours);

				if ((filename == null) || ("".equals(filename)))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
					return;
				}

				Playlist playlist = loadPlaylist(filename, maxAgeMillis);

				// Cancellation wins over any loaded result: a playlist read just before the flag
				// was set is discarded and CANCELLED_LOADING is broadcast instead.
				if (cancelled || (fileTask != null && fileTask.isCancelled()) || (expander != null && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					sendErrorBroadcast(filename, null);
				}
				else if (playlist == null)
				{
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(notLoadedBroadcast);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status extra carries the reason left by loadPlaylist, such as STALE,
					// NOT_FOUND or ERROR_LOADING.
					broadcastIntent.putExtra(extraPrefix + "STATUS", status.name());
					broadcastIntent.putExtra(extraPrefix + "FILENAME", filename);

					broadcastManager.sendBroadcast(broadcastIntent);
				}
				else if (playlist != null)
				{
					// Broadcast the fact that a new audio playlist has been loaded

					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(loadedBroadcast);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The static playlist and AudioService are updated before the broadcast is
					// sent, so receivers calling getCurrentPlaylist see the new one.
					currentPlaylist = playlist;
					AudioService.onPlaylistLoaded(playlist);
					broadcastIntent.putExtra(extraPrefix + "FILENAME", filename);
					broadcastIntent.putExtra(extraPrefix + "PLAYLIST_ID", playlist.id);

					broadcastManager.sendBroadcast(broadcastIntent);
				}
			}
			else if (actionExpand.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				String playlistID = null;

				if (playlist != null)
				{
					playlistID = playlist.id;
					// Each resource ID defaults to 0 when absent; the four arrays fetched by these
					// IDs are passed to the expander together.
					int filesResID = intent.getIntExtra(extraPrefix + "FILES_RES_ID", 0);
					int titlesResID = intent.getIntExtra(extraPrefix + "TITLES_RES_ID", 0);
					int descriptionsResID = intent.getIntExtra(extraPrefix + "DESCRIPTIONS_RES_ID", 0);
					int trackTypesResID = intent.getIntExtra(extraPrefix + "TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra(extraPrefix + "FILENAME");
					// An empty filename turns off saving after expanding; a null filename does
					// not, and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = ("".equals(filename) ? false : intent.getBooleanExtra(extraPrefix + "SAVE_AFTER_EXPANDING", false));
					Playlist expandedPlaylist = null;

					// A cancel flagged in onStartCommand before expansion starts ends the request
					// here with CANCELLED_EXPANDING.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, playlist.id);
						return;
					}
					else if (playlist != null)
					{
						Resources resources = getResources();

						if (resources != null)
						{
							// The expander starts from the current playlist's id, folder, track
							// lists and modes; expand merges the resource arrays into them and
							// build yields a new Playlist.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);

							if (expander != null)
							{
								String[] filesArray = resources.getStringArray(filesResID);
								String[] titlesArray = resources.getStringArray(titlesResID);
								String[] descriptionsArray = resources.getStringArray(descriptionsResID);
								String[] trackTypesArray = resources.getStringArray(trackTypesResID);
								expander.files = playlist.files;
								expander.titles = playlist.titles;
								expander.descriptions = playlist.descriptions;
								expander.trackTypes = playlist.trackTypes;
								expander.shuffleMode = playlist.shuffleMode;
								expander.repeatMode = playlist.repeatMode;
								expandedPlaylist = expander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
							}
						}
					}

					// Checked after expand returns, since onStartCommand may cancel the expander
					// while it runs; a cancelled result is dropped.
					if (expander != null && expander.isCancelled()) // Cancelled?
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, playlistID);
						return;
					}

					if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);

						if (expandedPlaylist != null)
						{
							// Broadcast the fact that a new audio playlist has been expanded

							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(expandedBroadcast);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the static current playlist only on
							// success, after AudioService has been told.
							currentPlaylist = expandedPlaylist;

							broadcastIntent.putExtra(extraPrefix + "PLAYLIST_ID", expandedPlaylist.id);

							broadcastManager.sendBroadcast(broadcastIntent);
						}

						// Saving comes after the expanded broadcast and sends its own saved or
						// error broadcast.
						if (saveAfterExpanding)
							savePlaylist(expandedPlaylist, filename);
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendErrorBroadcast(null, playlistID);
					}
				}
				else
				{
					// Reached when there is no current playlist to expand; the playlist ID extra
					// is then absent from the error broadcast.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, playlistID);
				}
			}
			else if (actionSave.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current when this intent is handled, which may be the
				// result of an earlier load or expand.
				savePlaylist(currentPlaylist, intent.getStringExtra(extraPrefix + "FILENAME"));
			}
			else if (actionCancel.equals(action))
			{
				// Cancellation is handled in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread as soon as the intent arrives, unlike onHandleIntent, which
		// handles queued intents one by one on the worker; this lets a cancel reach a load or
		// expansion already in progress.
		if (intent != null && actionCancel.equals(intent.getAction()))
		{
			cancelled = true;

			if (fileTask != null)
				fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

			if (expander != null)
				expander.cancel();

			stopSelf();
		}

		// The cancel intent is still passed on and queued, and onHandleIntent does nothing with
		// it.
		return super.onStartCommand(intent, flags, startId);
	}
}
