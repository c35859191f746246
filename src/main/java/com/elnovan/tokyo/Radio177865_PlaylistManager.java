package com.elnovan.tokyo;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.elnovan.tokyo.Playlist.PlaylistExpander;
import com.elnovan.tokyo.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs LOAD, EXPAND and SAVE one at a time on the IntentService worker thread. CANCEL is acted on
 * in onStartCommand so it takes effect while an earlier request is still running.
 */
public class Radio177865_PlaylistManager extends IntentService {

	// String constants describing intent action strings
	private static final String ACTION_PREFIX = getActionPrefix();
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	// String constants describing extra strings in intents sent to
	// this service
	public static final String EXTRA_PREFIX = "com.elnovan.tokyo.PlaylistManager.";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

	// String constants describing broadcast strings sent from this
	// service
	private static final String BROADCAST_PREFIX = getActionPrefix();
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "broadcast.ERROR";
	
	// String constants describing strings used for the one shared
	// preference used by this service
	private static final String PREFS_NAME = "com.elnovan.tokyo.Radio177865.PlaylistManager";
	/**
	 * Status is persisted so that other components can query it through readStatus without binding
	 * to the service.
	 */
	private static final String PREFS_STATUS = "STATUS";

	// Loader and expander currently in use, and the current playlist
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because these are written on the worker thread and read from onStartCommand and
	 * onDestroy on the main thread.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;

	// Set once a CANCEL action has been received
	private volatile boolean cancelled;

	// Local broadcast manager
	private LocalBroadcastManager broadcastManager;

	// Current status of this service
	private volatile PlaylistStatus status;

	public Radio177865_PlaylistManager() {
		super("Radio177865_PlaylistManager");

		status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so any readable file is
	 * accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Radio177865_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		return intent;
	}

	/**
	 * Returns null on cancel, load failure, staleness, missing file or IO error. Status is set to
	 * STALE, FRESH, NOT_FOUND or ERROR_LOADING on those paths; otherwise it is left as the caller
	 * set it.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist newPlaylist = null;

		loader = new PlaylistLoader();
		if (loader != null) {

			try {
				// Get current time before loading
				long now = System.currentTimeMillis();

				// Load playlist data from disk
				loader.load(this, filename);

				// Create playlist from loaded data if loading was
				// neither cancelled nor failed
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// The time is taken before loading, so load duration does not count toward the
					// age. For example, now 10,000 and timestamp 4,000 give an age of 6,000 ms.
					long age = now - loader.timestamp;

					// If age is negative throw it out. It likely
					// means that our clock has jumped backwards
					// and is now too skewed

					// If it's too old, return a STALE status
					if (maxAge > 0) {
						// With a one-day maxAge of 86,400,000, an age of 90,000,000 or any
						// negative age is STALE. The caller then broadcasts PLAYLIST_NOT_LOADED
						// carrying that status.
						if (age < 0 || age > maxAge) {
							setStatus(PlaylistStatus.STALE);
							return newPlaylist;
						}
					}

					// Create the playlist from the loaded data
					newPlaylist = loader.getPlaylist(this);

					// Record playlist status
					setStatus(PlaylistStatus.FRESH);
				}

			} catch (FileNotFoundException fnf) {
				setStatus(PlaylistStatus.NOT_FOUND);

			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return newPlaylist;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored. valueOf throws IllegalArgumentException if the
	 * stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences(
				PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREFS_STATUS)) {
				readStatus = PlaylistStatus.valueOf(prefs.getString(
						PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return readStatus;
	}

	public static String getActionPrefix() {
		return
			"com.elnovan.tokyo.Radio177865.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, or a null or empty filename, is reported as ERROR_SAVING. Only a completed
	 * save broadcasts PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		// Do it
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);

		// Create a new loader object for saving which includes the
		// playlist
		loader = new PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}

		try {
			// Save it to disk
			loader.save(this, filename);

			// Record playlist status
			setStatus(PlaylistStatus.SAVED);
			
			// If successful, broadcast a PLAYLIST_SAVED message
			broadcastPlaylistSaved(filename);

			return;

		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
		
		// If still here, an error occurred so broadcast error
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit() writes synchronously, so the stored status is current before any broadcast that
	 * follows.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(PREFS_STATUS, this.status);
	}

	private void broadcastPlaylistSaved(String filename) {
		// Create intent with appropriate fields set
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}

	/**
	 * The broadcast carries the current status field, so callers set the status before calling
	 * this.
	 */
	private void broadcastError(String filename, String playlistId) {
		// Create intent with appropriate fields set
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) { 
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		if (readStatus(context) == PlaylistStatus.EXPANDING) {
			return true;
		}
		return false;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus readStatus = Radio177865_PlaylistManager.readStatus(context);
		if (readStatus == PlaylistStatus.LOADING ||
			readStatus == PlaylistStatus.EXPANDING) {
			return true;
		}
		return false;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus readStatus = readStatus(context);
		if (readStatus == PlaylistStatus.SAVING ||
			readStatus == PlaylistStatus.EXPANDING) {
			return true;
		}
		return false;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While status is SAVING the loader is left alone. Otherwise a loading or saving loader is
		// marked cancelled.
		if (this.status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isRunning() || loader.isPending()) {
					loader.state = PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {

			String action = intent.getAction();

			// LOAD an existing playlist file
			if (ACTION_LOAD.equals(action)) {
				// Set current status to indicate loading process has started
				setStatus(PlaylistStatus.LOADING);

				// Get filename from extras
				String fromFilename = intent.getStringExtra(EXTRA_FILENAME);
				// If the extra is absent, the default is one day: 1000*60*60*24 = 86,400,000 ms.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000*60*60*24);

				if (fromFilename == null || "".equals(fromFilename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fromFilename, null);
					return;
				}

				Playlist loadedPlaylist = loadPlaylist(fromFilename, maxAge);

				// Check if we got cancelled while loading
				if (cancelled || (loader != null && loader.isCancelled()) ||
				    (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fromFilename, null);
					return;
				}

				// Broadcast PLAYLIST_LOADED if a playlist was loaded,
				// otherwise PLAYLIST_NOT_LOADED with the current status
				if (loadedPlaylist != null) {
					if (loadedPlaylist != null) {
						// Create intent with appropriate fields set
						Intent loadedIntent = new Intent();
						loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Updated before the broadcast so that receivers calling
						// getCurrentPlaylist see the new playlist.
						currentPlaylist = loadedPlaylist;
						AudioService.onPlaylistLoaded(loadedPlaylist);
						loadedIntent.putExtra(EXTRA_FILENAME, fromFilename);
						loadedIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
	
						broadcastManager.sendBroadcast(loadedIntent);
					}
					return;
				}

				// Create intent with appropriate fields set
				Intent notLoadedIntent = new Intent();
				notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The status here is whatever loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING,
				// or LOADING after a silent loader failure.
				notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
				notLoadedIntent.putExtra(EXTRA_FILENAME, fromFilename);
	
				broadcastManager.sendBroadcast(notLoadedIntent);
				return;
			}

			// EXPAND the current playlist
			if (ACTION_EXPAND.equals(action)) {
				// Set current status to indicate expanding process has
				// started
				setStatus(PlaylistStatus.EXPANDING);

				// Get current playlist. If it's null, we don't have
				// anything to do
				Playlist playlist = currentPlaylist;
				if (playlist == null) {
					// Set status to ERROR_EXPANDING to indicate
					// expanding didn't work
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// Kept for error broadcasts, since currentPlaylist may be replaced.
				String playlistId = playlist.id;

				// Get canonical track information from extras
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

				String toFilename = intent.getStringExtra(EXTRA_FILENAME);
				boolean toSave =  intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				// An empty name disables saving. A null name with saving requested reaches
				// savePlaylist, which reports ERROR_SAVING.
				if ("".equals(toFilename)) {
					toSave = false;
				}

				// If already cancelled, report it and don't expand
				Playlist expandedPlaylist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else {
					// Look up resources based on provided ids and
					// create a complete default playlist object
					Resources res = getResources();

					// Handle expanding on this thread
					if (playlist != null && res != null) {
						expander = new PlaylistExpander(playlist.id, playlist.folder);
						if (expander != null) {
							// Get canonical track information
							// from resource strings
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							
							// Set playlist defaults for any
							// playlists created by this
							// expander object
							expander.files = playlist.files;
							expander.titles = playlist.titles;
							expander.descriptions = playlist.descriptions;
							expander.trackTypes = playlist.trackTypes;
							expander.shuffleMode = playlist.shuffleMode;
							expander.repeatMode = playlist.repeatMode;
							
							expandedPlaylist = expander
									.expand(files, titles, descriptions,
											trackTypes).build();
						}
					}
				}

				// Handle errors and status conditions
				if (expander != null && expander.isCancelled()) {
					// Cancelled expanding
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				// Playlist expanded, broadcast PLAYLIST_EXPANDED and
				// save it if requested
				if (expandedPlaylist != null) {
					// Set status to EXPANDED
					setStatus(PlaylistStatus.EXPANDED);

					// Notify AudioService with expanded playlist
					AudioService.onPlaylistExpanded(expandedPlaylist);

					// Broadcast expanded playlist to any listeners
					// Create intent with appropriate fields set
					if (expandedPlaylist != null) {
						Intent expandedIntent = new Intent();
						expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced before the broadcast, so a later SAVE writes the expanded
						// playlist.
						currentPlaylist = expandedPlaylist;
						expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
	
						broadcastManager.sendBroadcast(expandedIntent);
					}

					// Save if requested
					if (toSave) {
						// Runs after PLAYLIST_EXPANDED has been sent, so listeners get that
						// broadcast first, then PLAYLIST_SAVED or ERROR.
						savePlaylist(expandedPlaylist, toFilename);
					}
					return;
				}

				// Error expanding
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}

			// SAVE the current playlist to a file
			if (ACTION_SAVE.equals(action)) {
				// Set current status to indicate saving process has
				// started
				setStatus(PlaylistStatus.SAVING);

				Playlist playlist = currentPlaylist;

				String toFilename = intent.getStringExtra(EXTRA_FILENAME);

				// Save it to disk
				savePlaylist(playlist, toFilename);

				return;
			}
			
			// CANCEL is handled in onStartCommand
			if (ACTION_CANCEL.equals(action)) {
				return;
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {

			String action = intent.getAction();

			// CANCEL loading, expanding or saving
			if (ACTION_CANCEL.equals(action)) {

				// Indicate request to cancel
				cancelled = true;

				// Tell the loader and expander to stop right away,
				// without waiting for the queued intent to be handled
				if (loader != null) {
					// Set directly from the main thread so the running load or save can see it
					// without waiting in the queue.
					loader.state = PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}

				// No more requests to process
				stopSelf();
			}
		}
		// Every intent is still queued, CANCEL included, and reaches onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
}
