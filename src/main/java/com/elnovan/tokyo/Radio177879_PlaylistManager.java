/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts whose action names are built from getPrefix().
 * Each step records its PlaylistStatus both in a field and in a private SharedPreferences file, so
 * the static helpers can read progress from any ContextWrapper. The loaded or expanded playlist is
 * held in a static field that every instance shares and that callers reach through
 * getCurrentPlaylist and setCurrentPlaylist. Expanding works on whatever playlist that field
 * holds, so a load or an explicit set must come first. Cancel requests arrive through
 * onStartCommand on the main thread and mark the worker-side loader and expander cancelled.
 */
package com.elnovan.tokyo;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio177879_PlaylistManager extends IntentService {

	/**
	 * Shared by all instances; written by the LOAD and EXPAND handlers on the worker thread and
	 * read by static callers.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because onDestroy reads it on the main thread while the worker thread changes it;
	 * error and not-loaded broadcasts send its current name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced on each load or save and kept so that onStartCommand and onDestroy can cancel it
	 * from the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Set only while expanding, and cancelled from the main thread in the same way as the loader.
	 */
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a CANCEL intent in onStartCommand and checked by the LOAD and EXPAND handlers.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	public Radio177879_PlaylistManager() {
		super("Radio177879_PlaylistManager");
	}

	/**
	 * Builds a LOAD request. The max age of 0 makes loadPlaylist accept a saved file of any age,
	 * while a LOAD intent without this extra is limited to one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {

		Intent intent = new Intent(String.format("%saction.LOAD", getPrefix()), null, context, Radio177879_PlaylistManager.class);
		intent.putExtra("com.elnovan.tokyo.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.elnovan.tokyo.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

		return intent;
	}

	/**
	 * Reads the file through a new PlaylistLoader and returns the playlist only when loading was
	 * neither cancelled nor failed and the file is young enough; in every other case it returns
	 * null. FileNotFoundException maps to NOT_FOUND and any other IOException to ERROR_LOADING. A
	 * loader that fails or is cancelled without throwing leaves the status as LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

		Playlist newPlaylist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {

			try {

				// Taken before loading, so the age is measured from the moment the request
				// started.
				long start = System.currentTimeMillis();

				loader.load(this, filename);
				if ((!loader.isCancelled()) && (!loader.hasFailed())) {

					long age = start - loader.timestamp; // NB: May be -ve if the time has been changed since the file was last saved.
					// A max age of zero or less turns the check off. Example: start 10,000 and
					// timestamp 4,000 give an age of 6,000, which is FRESH under a one-day limit;
					// a timestamp of 12,000 after a clock change gives -2,000, which is STALE.
					if ((maxAgeMillisecs <= 0) || ((age >= 0) && (age <= maxAgeMillisecs))) {

						newPlaylist = loader.getPlaylist(this);

						setStatus(PlaylistStatus.FRESH);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return newPlaylist;
	}

	/**
	 * Reads the status last written by any instance and returns UNKNOWN if none has been stored.
	 * The value was written with name(), so valueOf finds a matching constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {

		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		// The preferences file is the prefix without its trailing dot,
		// "com.elnovan.tokyo.Radio177879.PlaylistManager". It must match the name used in
		// saveStatus.
		SharedPreferences settings = context.getSharedPreferences(getPrefix().substring(0, getPrefix().length() - 1), MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains("STATUS")) {
				status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}

		return status;
	}

	public static String getPrefix() {
		return "com.elnovan.tokyo.Radio177879.PlaylistManager.";
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Rejects a null playlist or a null or empty filename with ERROR_SAVING and an error
	 * broadcast. Otherwise it writes the playlist through a new loader and broadcasts
	 * PLAYLIST_SAVED on success.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {

			// Set before the loader is replaced, so onDestroy sees SAVING and leaves this save
			// running.
			setStatus(PlaylistStatus.SAVING);

			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {

				try {

					loader.save(this, filename);

					setStatus(PlaylistStatus.SAVED);

					broadcastPlaylistSaved(filename);
				}
				catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * Every status change goes to both the field and the preferences file, so in-process readers
	 * and the static query helpers agree.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void saveStatus(String prefKey, PlaylistStatus status) {

		SharedPreferences settings = getSharedPreferences(getPrefix().substring(0, getPrefix().length() - 1), MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(prefKey, status.name());
				// commit writes synchronously, so the new status is stored before the worker
				// thread moves on.
				editor.commit();
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast helper uses this manager, so it must be set before any request is
		// handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {

		if (status != PlaylistStatus.SAVING) { // A running save is left to finish.
			if ((loader != null) && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		// Unlike the loader, the expander is cancelled even while a save is running.
		if ((expander != null) && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	private void broadcastPlaylistSaved(String filename) {

		Intent broadcast = new Intent();

		broadcast.setAction(String.format("%sbroadcast.PLAYLIST_SAVED", getPrefix()));
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.elnovan.tokyo.PlaylistManager.extra.FILENAME", filename);

		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Callers set the error status first, because the broadcast carries whatever status is current
	 * when it is sent. The filename and playlist id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {

		Intent broadcast = new Intent();

		broadcast.setAction(String.format("%sbroadcast.ERROR", getPrefix()));
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.elnovan.tokyo.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcast.putExtra("com.elnovan.tokyo.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcast.putExtra("com.elnovan.tokyo.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}

		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Runs on the main thread as soon as a request arrives, before super queues the intent for
	 * onHandleIntent. This lets CANCEL reach work already running on the worker thread. The CANCEL
	 * intent itself is still queued and later ignored there.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			String action = intent.getAction();
			if (String.format("%saction.CANCEL", getPrefix()).equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Asks the service to stop, which leads to onDestroy repeating the cancellation of
				// any loader or expander that is still running or pending.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Handles one queued request at a time on the worker thread, dispatching on the action suffix
	 * that follows getPrefix().
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {

			final String action = intent.getAction();

			if (String.format("%saction.LOAD", getPrefix()).equals(action)) {

				setStatus(PlaylistStatus.LOADING);

				// Unpack the playlist properties.
				final String filename = intent.getStringExtra("com.elnovan.tokyo.PlaylistManager.extra.FILENAME");
				// Defaults to one day when the extra is absent; createLoadIntent always supplies
				// 0.
				final long maxAgeMilliseconds = intent.getLongExtra("com.elnovan.tokyo.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {

					Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
					// A cancel from any source takes priority over the load result, even when a
					// playlist was read.
					if ((cancelled) || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {

						// NB: Set the current playlist static property after the playlist has been created.

						// Notify that this has been done.
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(String.format("%sbroadcast.PLAYLIST_LOADED", getPrefix()));
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The static field is set before AudioService is told and before the
							// broadcast goes out, so receivers calling getCurrentPlaylist see the
							// new playlist.
							currentPlaylist = playlist;
							AudioService.onPlaylistLoaded(playlist);
							broadcast.putExtra("com.elnovan.tokyo.PlaylistManager.extra.FILENAME", filename);
							broadcast.putExtra("com.elnovan.tokyo.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					}
					else {

						Intent broadcast = new Intent();

						// Covers a stale file, a missing or unreadable file, and a loader that
						// failed without throwing; the STATUS extra tells receivers which case
						// applied.
						broadcast.setAction(String.format("%sbroadcast.PLAYLIST_NOT_LOADED", getPrefix()));
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra("com.elnovan.tokyo.PlaylistManager.extra.STATUS", status.name());
						broadcast.putExtra("com.elnovan.tokyo.PlaylistManager.extra.FILENAME", filename);

						broadcastManager.sendBroadcast(broadcast);
					}
				}
			}
			else if (String.format("%saction.EXPAND", getPrefix()).equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

				// Expanding always starts from the playlist in the static field. If that field is
				// empty, the handler ends at ERROR_EXPANDING with no ids in the error broadcast.
				Playlist playlist = Radio177879_PlaylistManager.currentPlaylist;
				if (playlist != null) {

					final String playlistId = playlist.id;

					// Each extra is a string-array resource id that defaults to 0. The four arrays
					// are read and passed to expand in this order.
					int filesId = intent.getIntExtra("com.elnovan.tokyo.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesId = intent.getIntExtra("com.elnovan.tokyo.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsId = intent.getIntExtra("com.elnovan.tokyo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int startIndicesId = intent.getIntExtra("com.elnovan.tokyo.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.elnovan.tokyo.PlaylistManager.extra.FILENAME");
					// Example: a null filename with the flag set still gives save true, and
					// savePlaylist then reports ERROR_SAVING; an empty filename always gives
					// false.
					boolean save = (!"".equals(filename)) && (intent.getBooleanExtra("com.elnovan.tokyo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

					Playlist expandedPlaylist = null;

					// A cancel received before expansion starts ends the request here, without
					// creating an expander.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null) {
						Resources res = getResources();
						if (res != null) {

							expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
							if (expander != null) {

								String[] filenames = res.getStringArray(filesId);
								String[] titles = res.getStringArray(titlesId);
								String[] descriptions = res.getStringArray(descriptionsId);
								String[] trackTypes = res.getStringArray(startIndicesId);

								// Copying these over makes the expanded playlist keep the source
								// playlist's entries, shuffle mode and repeat mode.
								expander.files = playlist.files;
								expander.titles = playlist.titles;
								expander.descriptions = playlist.descriptions;
								expander.trackTypes = playlist.trackTypes;
								expander.shuffleMode = playlist.shuffleMode;
								expander.repeatMode = playlist.repeatMode;

								expandedPlaylist = expander.expand(filenames, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Checked after expand returns, because a cancel may arrive from the main
					// thread while it runs.
					if ((expander != null) && (expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else {

						if (expandedPlaylist != null) {

							setStatus(PlaylistStatus.EXPANDED);

							// Tell the audio service about the playlist that has just been expanded.
							AudioService.onPlaylistExpanded(expandedPlaylist);

							// Notify that this has been done.
							if (expandedPlaylist != null) {
								Intent broadcast = new Intent();
								broadcast.setAction(String.format("%sbroadcast.PLAYLIST_EXPANDED", getPrefix()));
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// Unlike the load path, AudioService is told before the static
								// field changes; the broadcast carries the expanded playlist's id.
								currentPlaylist = expandedPlaylist;
								broadcast.putExtra("com.elnovan.tokyo.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
								broadcastManager.sendBroadcast(broadcast);
							}

							// The save runs within this same request, after PLAYLIST_EXPANDED has
							// been sent, so the stored status moves from EXPANDED to SAVING.
							if (save) {
								savePlaylist(expandedPlaylist, filename);
							}
						}
						else {

							setStatus(PlaylistStatus.ERROR_EXPANDING);

							broadcastError(null, playlistId);
						}
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (String.format("%saction.SAVE", getPrefix()).equals(action)) {

				setStatus(PlaylistStatus.SAVING);

				// Unpack the playlist properties.
				Playlist playlist = currentPlaylist;
				// A save always writes the static current playlist; savePlaylist reports a null
				// playlist or a missing filename.
				String filename = intent.getStringExtra("com.elnovan.tokyo.PlaylistManager.extra.FILENAME");

				savePlaylist(playlist, filename);
			}
			else if (String.format("%saction.CANCEL", getPrefix()).equals(action)) {
				// Do nothing here.
			}
		}
	}
}
