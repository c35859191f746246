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

/**
 * An helper IntentService that handles playlist-related tasks (loading,
 * saving, expanding) on a background thread.
 * The Intents supported by this service are:
 * 	- LOAD: loads a playlist from a given file
 * 	- EXPAND: expands the current playlist in memory with the tracks given
 *    as string-array resources; optionally the expanded playlist can be
 *    also saved.
 * 	- SAVE: saves the current playlist to a given file
 * 	- CANCEL: stops all operations involving playlists
 */
public class Radio177875_PlaylistManager extends IntentService {

	// Playlist-related Intent actions and extras
	private static final String ACTION_PREFIX = "com.elnovan.tokyo.Radio177875.PlaylistManager.";
	private static final String ACTION_LOAD   = ACTION_PREFIX                      + "action.LOAD";
	private static final String ACTION_SAVE   = ACTION_PREFIX                      + "action.SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX                      + "action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX                      + "action.CANCEL";

	/**
	 * The action prefix without its trailing dot, giving
	 * "com.elnovan.tokyo.Radio177875.PlaylistManager".
	 */
	static final String SHARED_PREFS = ACTION_PREFIX.substring(0, ACTION_PREFIX.length()-1);

	private static final String ACTION_PLAYLIST_LOADED     = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED   = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED      = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR               = ACTION_PREFIX + "broadcast.ERROR";

	// Extras use a prefix of their own, without the "Radio177875" part
	private static final String EXTRA_PREFIX = "com.elnovan.tokyo.PlaylistManager.";

	private static final String EXTRA_FILENAME                  = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID              = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID             = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID       = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID        = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID               = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS                    = EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING      = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS         = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	

	// Default value for expired playlist files (24 hours)
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24L * 60L * 60L * 1000L;

	/**
	 * Static so the playlist outlives this service instance, which stops after each batch of
	 * requests. Broadcasts carry only the ID, so receivers read the playlist through
	 * getCurrentPlaylist().
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcaster;

	/**
	 * These fields are written on the worker thread and read on the main thread in onStartCommand
	 * and onDestroy, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL intent and never cleared, so it stays true for the rest of this service
	 * instance.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader  playlistFile;
	private volatile Playlist.PlaylistExpander  expander;

	
	/**
	 * A max age of 0 disables the staleness check in loadPlaylist, which only applies when
	 * maxAgeMs > 0.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Radio177875_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		
		// Always load, whatever the age of the file
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}

	/**
	 * Returns null when the file is missing, stale, unreadable, cancelled or failed. Only a fresh
	 * playlist is returned, for the caller to pass to AudioService. On cancellation or failure the
	 * status is left as it was.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMs) {
		// First try to get the data from the file
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null) {
			try {
				// Check how old the file is
				final long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
					// With the default 24 h (86,400,000 ms), a file modified 25 h ago gives ageMs
					// 90,000,000, which is STALE. A negative age means a modification time in the
					// future. A maxAgeMs of 0 or less skips this check.
					final long ageMs = now - playlistFile.timestamp;
					if (maxAgeMs > 0 && (ageMs < 0 || ageMs > maxAgeMs)) {
						// The file is stale (or has an invalid date)
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistFile.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException fileNotFoundEx) {
				// No playlist is returned
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioEx) {
				ioEx.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * @return the status last stored by the manager, or UNKNOWN if none was
	 *      stored yet.
	 */
	static PlaylistStatus getStatus(final ContextWrapper cxt) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = cxt.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * A null or empty filename, or a null playlist, ends in ERROR_SAVING and an error broadcast.
	 * Success returns early after the SAVED broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String fileName) {
		if (fileName != null && !"".equals(fileName) && playlist != null) {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistLoader(playlist);
			if (playlistFile != null) {
				try {
					playlistFile.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(fileName);
					return;
				} catch (IOException ioEx) {
					ioEx.printStackTrace();
				}
			}
		}
		// If we got this far, either there was a problem with the filename or
		// the I/O operation has failed
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	private void broadcastPlaylistSaved(final String fileName) {
		final Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);

		broadcaster.sendBroadcast(intent);
	}

	// Statuses
	
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		putStatus("STATUS", this.status);
	}

	private void putStatus(final String key, final PlaylistStatus value) {
		final SharedPreferences prefs = getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit() writes synchronously, so the status is stored before any following
				// broadcast goes out.
				editor.commit();
			}
		}
	}

	/**
	 * EXTRA_STATUS carries the current field, so setStatus must be called before this.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcaster.sendBroadcast(intent);
	}

	static boolean isExpanding(final ContextWrapper cxt) {
		return getStatus(cxt) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper cxt) {
		final PlaylistStatus status = getStatus(cxt);
		return status == PlaylistStatus.LOADING
			|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper cxt) {
		final PlaylistStatus status = getStatus(cxt);
		return status == PlaylistStatus.SAVING
			|| status == PlaylistStatus.EXPANDING;
	}

	public Radio177875_PlaylistManager() {
		super("Radio177875_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}


	@Override
	public void onDestroy() {
		// A loader that is saving is not cancelled, so a write in progress is not cut short by the
		// service stopping.
		if (status != PlaylistStatus.SAVING && playlistFile != null) {
			if (playlistFile.isPending() || playlistFile.isRunning()) {
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic.
	 * So, if this code takes a long time, it will hold up other requests to
	 * the same IntentService, but it will not hold up anything else.
	 * When all requests have been handled, the IntentService stops itself,
	 * so you should not call {@link #stopSelf}.
	 * 
	 * @param intent  The value passed to
	 * {@link android.content.Context#startService(android.content.Intent)}.
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				// Extract all the data we need from the Intent
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Falls back to 24 h when the extra is absent. Intents from createLoadIntent
				// always pass 0.
				final long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

				// Check the data we received
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAgeMs);

					// Cancellation is checked after loading because CANCEL can arrive from the
					// main thread while the load runs. A cancel wins over a loaded playlist, which
					// is then dropped without becoming current.
					if (cancelled
							|| (playlistFile != null && playlistFile.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					
					if (playlist != null) {
						if (playlist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before broadcasting so receivers reading currentPlaylist on this
							// ID get the new playlist.
							currentPlaylist = playlist;
							AudioService.onPlaylistLoaded(playlist);
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							// Only the playlist ID is sent; the playlist
							// itself stays in currentPlaylist.
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					} else {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Here the status is NOT_FOUND, STALE or ERROR_LOADING, or still LOADING
						// if the loader failed or was cancelled.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(broadcastIntent);
					}
					return;
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				return;
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Snapshot of the static field, so a concurrent setCurrentPlaylist does not change
				// what is being expanded.
				final Playlist playlist = currentPlaylist;
				if (playlist != null) {
					final String playlistId = playlist.id;
					// All four array IDs must be supplied: 0 is not a valid resource ID, and
					// getStringArray throws Resources.NotFoundException for it.
					final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypeIdsId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test; savePlaylist then reports ERROR_SAVING for
					// it.
					final boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					final Playlist expanded;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						expanded = null;
						return;
					} else if (playlist != null) {
						final Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
							if (expander != null) {
								final String[] files        = res.getStringArray(filesId);
								final String[] titles       = res.getStringArray(titlesId);
								final String[] descriptions = res.getStringArray(descriptionsId);
								final String[] trackTypeIds = res.getStringArray(trackTypeIdsId);
								final Playlist.PlaylistExpander playlistExpander = expander;
								// The expander is built from the ID and name only, so the
								// remaining metadata is copied over from the original.
								playlistExpander.files        = playlist.files;
								playlistExpander.titles       = playlist.titles;
								playlistExpander.descriptions = playlist.descriptions;
								playlistExpander.trackTypes   = playlist.trackTypes;
								playlistExpander.shuffleMode  = playlist.shuffleMode;
								playlistExpander.repeatMode   = playlist.repeatMode;
								expanded = playlistExpander.expand(files, titles, descriptions, trackTypeIds).build();
							} else {
								expanded = null;
							}
						} else {
							expanded = null;
						}
					} else {
						expanded = null;
					}

					// Checked after expand() returns: a cancel during expansion discards the
					// result and leaves the original playlist current.
					if ((expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expanded);
						// Now put the expanded playlist in service as current,
						// substituting the original from which it was expanded
						if (expanded != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before broadcasting, so a receiver that looks up the ID finds
							// the expanded playlist, not the original.
							currentPlaylist = expanded;
							// Only the playlist ID is sent; the playlist
							// itself stays in currentPlaylist.
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}

						if (saveAfterExpanding) {
							// The save runs after the EXPANDED broadcast, so receivers learn of
							// the expansion even if the save then fails.
							savePlaylist(expanded, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
					return;
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Status becomes SAVING even before the filename is checked; savePlaylist sets it
				// again once its inputs pass.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));

			} else if (ACTION_CANCEL.equals(action)) {
				// Do nothing: this is handled by onStartCommand()
			}
		}
	}

	/**
	 * Handles the CANCEL action: stopping all operations involving playlists.
	 * @param intent  The value passed to
	 * {@link android.content.Context#startService(android.content.Intent)}.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Runs on the main thread before the intent is queued, so CANCEL takes effect while
		// onHandleIntent is still busy with an earlier request. The queued CANCEL intent later
		// reaches onHandleIntent and does nothing there.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistFile != null) {
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

}
