/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Progress is tracked in a status value held both
 * in a volatile field and in private shared preferences, so other components can poll it through
 * the static helpers. A load reads a named playlist, rejects it when older than a maximum age, and
 * publishes it into the static current playlist. Expand and save later act on that current
 * playlist. Cancel requests are handled on the main thread in onStartCommand, which sets a flag,
 * cancels the active loader or expander and stops the service; the worker checks those markers
 * after each step before publishing anything.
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

public class Radio177863_PlaylistManager extends IntentService {

	/**
	 * Shared by every instance and caller of the static accessors; replaced after a successful,
	 * uncancelled load or expand, and read as the source for expand and save.
	 */
	private static Playlist currentPlaylist; // useful but a queasy global state

	// Need to acquire Loader reference to sig call to cancellation and for
	// progress messages
	// Must guarantee visibility to cancelling thread in onDestroy()...
	private volatile Playlist.PlaylistLoader loader; // remember current loader,
													 // in case cancellation
	// Must guarantee visibility to cancelling thread in onDestroy()
	private volatile Playlist.PlaylistExpander expander; // remember current
															// expander, in case
															// cancellation

	// Must guarantee visibility to loading thread in onStartCommand()...
	private volatile boolean cancelled;

	// Sends the results as local broadcasts
	private LocalBroadcastManager broadcastManager; 

	/**
	 * Mirrors the last setStatus call; volatile because onDestroy reads it on the main thread
	 * while the worker thread writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Radio177863_PlaylistManager() {

		super("Radio177863_PlaylistManager");
	}

	/**
	 * The max age of 0 disables the age check, because loadPlaylist applies it only when
	 * maxAgeMillis > 0; without this extra onHandleIntent would use its 24 hour default.
	 */
	static Intent buildLoadIntent(Context context, String playlistName) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Radio177863_PlaylistManager.class);
		intent.putExtra(
				Radio177863_PlaylistManager.EXTRA_PLAYLIST_FILENAME,
				playlistName);
		intent.putExtra(
				Radio177863_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null on cancellation, loader failure, stale data, a missing file or an I/O error.
	 * Each of the last three sets its own status, while cancellation and failure leave the LOADING
	 * status set by the caller. The loader is stored in the field before load() so onStartCommand
	 * and onDestroy can cancel it mid-load.
	 */
	private Playlist loadPlaylist(String playlistFileName, long maxAgeMillis) {
		
		// Only called by the IntentService thread

		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();

		if (loader != null) {

			try {

				long startTime = System.currentTimeMillis();

				loader.load(this, playlistFileName);

				if (loader.isCancelled() || loader.hasFailed()) {

					// Loader was cancelled or failed, fall through...

				} else { // loaded ok

					// Age is measured from startTime, taken before the load. For example, data downloaded
					// 90000 ms before startTime has age 90000, which passes a 86400000 ms limit.
					long lastUpdateAgo = startTime - loader.timestamp; // age of the loaded data

					// With maxAgeMillis of 0, as buildLoadIntent sends, this block is skipped and
					// data of any age, even with a future timestamp, is accepted as FRESH.
					if (maxAgeMillis > 0) { // max age limit specified

						// A negative age, meaning the download time is after startTime, is treated as
						// stale just like an age over the limit.
						if (lastUpdateAgo < 0 || lastUpdateAgo > maxAgeMillis) { // invalid

							setStatus(PlaylistStatus.STALE);

							return playlist;
						}
					}

					playlist = loader.getPlaylist(this);

					setStatus(PlaylistStatus.FRESH);
				}
			} catch (FileNotFoundException ex) {

				// Caught before IOException, of which it is a subclass, so a missing file reports
				// NOT_FOUND instead of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);

			} catch (IOException e) {

				e.printStackTrace();

				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Reads the persisted status, so it works from any component whether or not the service is
	 * running. Returns UNKNOWN when nothing was stored yet; valueOf throws
	 * IllegalArgumentException for a stored name matching no constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctxt) {

		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences pm_prefs = ctxt.getSharedPreferences(
				Radio177863_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);

		if (pm_prefs != null) {
			if (pm_prefs.contains(STATUS_PREF_NAME)) {
				String statusName = pm_prefs.getString(STATUS_PREF_NAME,
						PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusName);
			}
		}
		return status;
	}

	// Stored locally:
	public static final String PREFS_NAME = "com.elnovan.tokyo.Radio177863.PlaylistManager";
	
	public static String getActionPrefix() {
		return "com.elnovan.tokyo.Radio177863.PlaylistManager.";
	}
	
	// Locally used:
	private static final String STATUS_PREF_NAME = "STATUS";

	// IN: PLAYLIST_FILENAME, MAX_AGE
	// OUT: PLAYLIST_FILENAME, PLAYLIST_ID
	public static final String ACTION_LOAD = "com.elnovan.tokyo.Radio177863.PlaylistManager.action.LOAD";

	/**
	 * IN: the four resource array ids, PLAYLIST_FILENAME and SAVE_AFTER_EXPANDING; OUT:
	 * PLAYLIST_ID of the expanded playlist.
	 */
	public static final String ACTION_EXPAND = "com.elnovan.tokyo.Radio177863.PlaylistManager.action.EXPAND";

	// IN: PLAYLIST_FILENAME
	// previously loaded playlist
	public static final String ACTION_SAVE = "com.elnovan.tokyo.Radio177863.PlaylistManager.action.SAVE";

	/**
	 * Acted on only in onStartCommand; the queued copy reaching onHandleIntent does nothing.
	 */
	public static final String ACTION_CANCEL = "com.elnovan.tokyo.Radio177863.PlaylistManager.action.CANCEL";

	public static final String ACTION_PLAYLIST_LOADED = "com.elnovan.tokyo.Radio177863.PlaylistManager.broadcast.PLAYLIST_LOADED";
	/**
	 * Carries the failure status name and the filename, unlike the loaded broadcast, which carries
	 * filename and id.
	 */
	public static final String ACTION_PLAYLIST_NOT_LOADED = "com.elnovan.tokyo.Radio177863.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	public static final String EXTRA_MAX_AGE_MILLISECS = "com.elnovan.tokyo.PlaylistManager.extra.MAX_AGE_MILLISECS";

	public static final String EXTRA_PLAYLIST_FILENAME = "com.elnovan.tokyo.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.elnovan.tokyo.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.elnovan.tokyo.PlaylistManager.extra.STATUS";

	public static final String ACTION_PLAYLIST_EXPANDED = "com.elnovan.tokyo.Radio177863.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String EXTRA_PLAYLIST_FILES_ARRAY_RESID = "com.elnovan.tokyo.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_PLAYLIST_TITLES_ARRAY_RESID = "com.elnovan.tokyo.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_PLAYLIST_DESCRIPTIONS_ARRAY_RESID = "com.elnovan.tokyo.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_PLAYLIST_TRACK_TYPES_ARRAY_RESID = "com.elnovan.tokyo.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_EXPANDED_PLAYLIST = "com.elnovan.tokyo.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public static final String ACTION_PLAYLIST_SAVED = "com.elnovan.tokyo.Radio177863.PlaylistManager.broadcast.PLAYLIST_SAVED";
	/**
	 * Carries the status name plus the filename or the playlist id when sendError is given one.
	 */
	public static final String ACTION_PLAYLIST_ERROR = "com.elnovan.tokyo.Radio177863.PlaylistManager.broadcast.ERROR";

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These helpers read the persisted status rather than the field, so they see the latest value
	 * written by whichever instance ran.
	 */
	static boolean isExpanding(ContextWrapper ctxt) {
		PlaylistStatus playlistStatus = Radio177863_PlaylistManager
				.getStatus(ctxt);

		return playlistStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctxt) {
		PlaylistStatus playlistStatus = Radio177863_PlaylistManager
				.getStatus(ctxt);

		return playlistStatus == PlaylistStatus.LOADING
				|| playlistStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper ctxt) {
		PlaylistStatus playlistStatus = Radio177863_PlaylistManager
				.getStatus(ctxt);

		return playlistStatus == PlaylistStatus.SAVING
				|| playlistStatus == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Must exist before any intent is handled, since every broadcast method uses it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {

		// savePlaylist reuses the loader field for saving, so a save in progress is not marked
		// cancelled when the service is torn down; the expander is cancelled in any state.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				// Sets the state directly, which makes loader.isCancelled() true for the check in
				// onHandleIntent.
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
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
		// Runs in the IntentService thread

		if (intent != null) { 

			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {

				setStatus(PlaylistStatus.LOADING);

				final String playlistFileName = intent
						.getStringExtra(EXTRA_PLAYLIST_FILENAME);

				// Defaults to 24 hours when the extra is absent; callers using buildLoadIntent
				// pass 0, turning the age check off.
				final long maxAgeMillis = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 86400000); // 24hrs

				if (playlistFileName == null || "".equals(playlistFileName)) {

					setStatus(PlaylistStatus.ERROR_LOADING);

					// A null filename adds no filename extra, so the error broadcast then carries
					// only the status.
					sendError(playlistFileName, null);

				} else {

					Playlist playlist = loadPlaylist(playlistFileName,
							maxAgeMillis);

					// && binds tighter than ||, so each null check guards its own call. An
					// expander left cancelled by an earlier expand also counts, and a cancel
					// reported here suppresses publishing even if the load itself succeeded.
					if (cancelled||loader!=null&&loader.isCancelled() || expander!=null&&expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING); 
						sendError(playlistFileName, null);
					}

					else {

						if (playlist != null) {

							if (playlist != null) {

								Intent broadcast = new Intent();

								broadcast
										.setAction(ACTION_PLAYLIST_LOADED);
								broadcast
										.addCategory(Intent.CATEGORY_DEFAULT);

								// Save the playlist in the Singleton.
								currentPlaylist = playlist;
								// Runs before the broadcast, so receivers of PLAYLIST_LOADED find
								// the audio side already notified; status stays FRESH from
								// loadPlaylist.
								AudioService.onPlaylistLoaded(playlist);

								broadcast.putExtra(
										EXTRA_PLAYLIST_FILENAME,
										playlistFileName);

								broadcast.putExtra(EXTRA_PLAYLIST_ID,
										playlist.id);

								broadcastManager.sendBroadcast(broadcast);
							}
						} else { // playlist==null

							Intent broadcast = new Intent();

							broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The status explains why: STALE, NOT_FOUND or ERROR_LOADING from
							// loadPlaylist, or still LOADING when the loader failed without an
							// exception.
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_PLAYLIST_FILENAME,
									playlistFileName);

							broadcastManager.sendBroadcast(broadcast);
						}
					}
				}

			} else if (ACTION_EXPAND.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

				boolean save = false;

				Playlist playlist = null;

				// Snapshot of the static field, shadowing it, so the source stays the same for the
				// whole expansion even if setCurrentPlaylist is called meanwhile.
				Playlist currentPlaylist = getCurrentPlaylist();

				if (currentPlaylist != null) {

					final String playlistId = currentPlaylist.id; // need a copy, in case we error
																	// and need to return it to the caller.

					int filesArrayRes = intent.getIntExtra(
							EXTRA_PLAYLIST_FILES_ARRAY_RESID, 0);
					int titlesArrayRes = intent.getIntExtra(
							EXTRA_PLAYLIST_TITLES_ARRAY_RESID, 0);
					int descArrayRes = intent.getIntExtra(
							EXTRA_PLAYLIST_DESCRIPTIONS_ARRAY_RESID, 0);
					int typesArrayRes = intent.getIntExtra(
							EXTRA_PLAYLIST_TRACK_TYPES_ARRAY_RESID, 0);

					String filename = intent
							.getStringExtra(EXTRA_PLAYLIST_FILENAME);
					// A null filename passes this check; savePlaylist then reports ERROR_SAVING
					// for it after the expanded broadcast.
					if (!"".equals(filename)) {
						save = intent.getBooleanExtra(
								EXTRA_SAVE_EXPANDED_PLAYLIST, false);
					}

					// A cancel that arrived before expansion started ends the request here, before
					// any expander is created.
					if (cancelled==true) {

						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendError(null, currentPlaylist.id);
						return;

					} else {

						if (currentPlaylist != null) {
							Resources resources = getResources();
							if (resources != null) {
								// Stored in the field before expansion so a cancel from
								// onStartCommand or onDestroy can reach it while expand runs.
								this.expander = new Playlist.PlaylistExpander(
										currentPlaylist.id,
										currentPlaylist.folder);
								if (this.expander != null) {
									String[] files = resources
											.getStringArray(filesArrayRes);
									String[] titles = resources
											.getStringArray(titlesArrayRes);
									String[] descs = resources
											.getStringArray(descArrayRes);
									String[] types = resources
											.getStringArray(typesArrayRes);

									// Copies these fields so the expanded playlist keeps the
									// source playlist's entries, shuffle mode and repeat mode.
									this.expander.files = currentPlaylist.files;
									this.expander.titles = currentPlaylist.titles;
									this.expander.descriptions = currentPlaylist.descriptions;
									this.expander.trackTypes = currentPlaylist.trackTypes;
									this.expander.shuffleMode = currentPlaylist.shuffleMode;
									this.expander.repeatMode = currentPlaylist.repeatMode;

									playlist = this.expander.expand(files, titles, descs, types).build();
								}
							}
						}
					}

					// Checked after expansion so a cancel arriving during expand keeps the result
					// from being published.
					if (this.expander != null && this.expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendError(null, currentPlaylist.id);

					} else {
						if (playlist != null) {

							// Order: status EXPANDED, audio side notified, current playlist
							// replaced, broadcast sent, then the optional save, which moves status
							// on to SAVED or ERROR_SAVING.
							setStatus(PlaylistStatus.EXPANDED);

							AudioService
									.onPlaylistExpanded(playlist);

							if (playlist != null) {

								Intent broadcast = new Intent();

								broadcast
										.setAction(ACTION_PLAYLIST_EXPANDED);
								broadcast
										.addCategory(Intent.CATEGORY_DEFAULT);

								// Save the playlist in the Singleton.
								Radio177863_PlaylistManager.currentPlaylist = playlist;

								broadcast.putExtra(EXTRA_PLAYLIST_ID,
										playlist.id);

								broadcastManager.sendBroadcast(broadcast);
							}
							if (save) {
								savePlaylist(playlist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);

							sendError(null, playlistId);
						}
					}
				} else {
					// Nothing loaded yet, so the error broadcast carries neither filename nor id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);

					sendError(null, null);
				}

			} else if (ACTION_SAVE.equals(action)) {

				setStatus(PlaylistStatus.SAVING);

				String playlistFileName = intent
						.getStringExtra(EXTRA_PLAYLIST_FILENAME);

				// Saves whatever the last load or expand published; a null current playlist yields
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, playlistFileName);

			} else if (ACTION_CANCEL.equals(action)) {
				; // processed in onStartCommand
			}
		}
	}

	/**
	 * Runs before the intent is queued, so a cancel acts at once instead of waiting behind queued
	 * work. The super call still queues the intent, and stopSelf leads to onDestroy.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Handles a Cancel request, cancels any pending and cancellable action
		// and
		// terminates service.

		// runs in main thread.

		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_CANCEL.equals(action)) { 

				// Never reset, so any load or expand this instance handles afterwards reports
				// cancellation.
				cancelled = true;

				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}

				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * A null playlist or a null or empty filename gives ERROR_SAVING. Otherwise a new loader
	 * wrapping the playlist replaces the loader field, and the SAVING status keeps onDestroy from
	 * cancelling it.
	 */
	private void savePlaylist(Playlist playlist, String playlistFileName) {

		if (playlist == null || playlistFileName == null
				|| "".equals(playlistFileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendError(playlistFileName, null);
		} else {

			setStatus(PlaylistStatus.SAVING);

			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				boolean success = false;
				try {
					loader.save(this, playlistFileName);
					setStatus(PlaylistStatus.SAVED);
					// Only reached when save() did not throw, so success is true only after the
					// SAVED broadcast went out.
					sendPlaylistSaved(playlistFileName);
					success = true;
				} catch (IOException e) {
					e.printStackTrace();
				}

				if (success == true) {
					;
				} else {
					setStatus(PlaylistStatus.ERROR_SAVING);
					sendError(playlistFileName, null);
				}
			}
		}
	}

	/**
	 * Both copies are needed: the field feeds the broadcasts and onDestroy, the preferences feed
	 * the static status helpers.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS_PREF_NAME, status);
	}

	private void sendPlaylistSaved(String fileName) {
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_PLAYLIST_FILENAME, fileName);
		broadcastManager.sendBroadcast(broadcast);
	}

	private void saveStatus(final String name, PlaylistStatus status) {

		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if (prefs != null) {

			SharedPreferences.Editor edit = prefs.edit();

			if (edit != null) {
				edit.putString(name, status.name());
				// commit writes synchronously, so getStatus sees the new value as soon as
				// setStatus returns on the worker thread.
				edit.commit();
			}
		}
	}

	private void sendError(/* IN: filename and id are mutually exclusive */
	String filename, String playlistId) {

		Intent broadcast = new Intent();

		broadcast.setAction(ACTION_PLAYLIST_ERROR);

		broadcast.addCategory(Intent.CATEGORY_DEFAULT);

		// Uses the status already set by the caller, letting receivers tell which stage failed,
		// for example ERROR_SAVING or CANCELLED_EXPANDING.
		broadcast.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) { // mutually exclusive
			broadcast.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
		}

		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(broadcast);
	}
}
