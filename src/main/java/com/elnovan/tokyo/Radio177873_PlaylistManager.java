/*
 * An IntentService that loads, expands and saves playlists on its worker thread, one request
 * intent at a time, and reports each outcome through local broadcasts. Every step records a
 * PlaylistStatus in a volatile field and in shared preferences, so other components can poll it
 * through the static isLoading, isSaving and isExpanding helpers. The loaded or expanded playlist
 * is kept in a static field shared with callers, and expand and save work on whatever that field
 * holds, so a load or setCurrentPlaylist must come first. A cancel intent is handled in
 * onStartCommand, which sets flags that the worker checks after a load or expand finishes.
 */
package com.elnovan.tokyo;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio177873_PlaylistManager extends IntentService {
	// extras
	public static final String EXTRA_PLAYLIST_ID = "com.elnovan.tokyo.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.elnovan.tokyo.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILENAME = "com.elnovan.tokyo.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.elnovan.tokyo.PlaylistManager.extra.MAX_AGE_MILLISECS";
	// intent actions
	public static final String ACTION_EXPAND = "com.elnovan.tokyo.Radio177873.PlaylistManager.action.EXPAND";
	public static final String ACTION_LOAD = "com.elnovan.tokyo.Radio177873.PlaylistManager.action.LOAD";
	public static final String ACTION_CANCEL = "com.elnovan.tokyo.Radio177873.PlaylistManager.action.CANCEL";
	// broadcast actions
	public static final String BROADCAST_PLAYLIST_LOADED = "com.elnovan.tokyo.Radio177873.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.elnovan.tokyo.Radio177873.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.elnovan.tokyo.Radio177873.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.elnovan.tokyo.Radio177873.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = "com.elnovan.tokyo.Radio177873.PlaylistManager.broadcast.ERROR";
	// intent action
	public static final String ACTION_SAVE = "com.elnovan.tokyo.Radio177873.PlaylistManager.action.SAVE";
	// expand intent extras
	public static final String EXTRA_FILES_RES_ID = "com.elnovan.tokyo.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.elnovan.tokyo.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.elnovan.tokyo.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.elnovan.tokyo.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.elnovan.tokyo.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Written in onStartCommand and read by the worker thread, hence volatile. Nothing in this
	 * class resets it, so after one cancel every later load or expand handled by the same instance
	 * also reports as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Replaced on each load or save and kept in a field so onStartCommand and onDestroy can mark
	 * it cancelled while the worker is using it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so it outlives a single service instance and is shared with getCurrentPlaylist and
	 * setCurrentPlaylist callers.
	 */
	private static Playlist currentPlaylist;
	/**
	 * broadcastError copies this value into EXTRA_STATUS, so setStatus must be called before each
	 * error broadcast.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	private static final String PREFERENCES_ID = "com.elnovan.tokyo.Radio177873.PlaylistManager";
	private static final String PREF_KEY_STATUS = "STATUS";

	public Radio177873_PlaylistManager() {
		super("Radio177873_PlaylistManager");
	}

	public static String getActionPrefix() {
		return "com.elnovan.tokyo.Radio177873.PlaylistManager.";
	}

	/**
	 * These helpers read the persisted status rather than the field, so a caller needs only a
	 * context. EXPANDING counts as both loading and saving.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus playlistStatus = readStatus(context);
		return (playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus playlistStatus = readStatus(context);
		return (playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING);
	}

	/**
	 * A max age of 0 makes loadPlaylist accept the file whatever its age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, context,
				Radio177873_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A missing key gives UNKNOWN. A stored string that is not an enum name makes valueOf throw
	 * IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences pref = context.getSharedPreferences(PREFERENCES_ID,
				0);
		if (pref != null && pref.contains(PREF_KEY_STATUS)) {
			playlistStatus = PlaylistStatus.valueOf(pref.getString(
					PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return playlistStatus;
	}
	/**
	 * A null playlist, or a null or empty filename, goes straight to ERROR_SAVING and an error
	 * broadcast, as does an IOException from save. Only success returns early with SAVED. While
	 * status is SAVING, onDestroy leaves the loader alone, so an interrupted save is not
	 * cancelled.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Keeps the field and the preference in step, so both readStatus callers and broadcastError
	 * see the same value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		writeStatus(PREF_KEY_STATUS, newStatus);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent saveIntent = new Intent();
		saveIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
		saveIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(saveIntent);
	}

	/**
	 * commit writes synchronously, so the new status is readable as soon as setStatus returns.
	 */
	private void writeStatus(String key, PlaylistStatus playlistStatus) {
		SharedPreferences pref = this.getSharedPreferences(
               							PREFERENCES_ID,
               							0);
		if (pref != null) {
    		// We need an editor object to make preference changes.
    		SharedPreferences.Editor editor = pref.edit();
    		if (editor != null) {
        		editor.putString(key, playlistStatus.name());
        		editor.commit();
    	   	}
		}
	}

	/**
	 * Null filename or id is left out of the intent rather than sent as a null extra.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(i);
	}

	/**
	 * Returns null for a cancelled or failed load without touching status, which then stays
	 * LOADING. The file's timestamp decides freshness. For example, with maxAge 86400000 and a
	 * timestamp 90000000 ms before now, fileAge exceeds maxAge, so the status is STALE and null is
	 * returned.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before the load so the time the load takes is not counted in the file's
				// age. A timestamp later than this gives a negative age, which is stale unless
				// maxAge is 0 or less.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if ( loader.isCancelled() || loader.hasFailed()) {
					return playlist;
				}
				long fileAge = now - loader.timestamp;
				if (maxAge <= 0 || (fileAge >= 0L && fileAge <= maxAge)) {
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				} else {
					setStatus(PlaylistStatus.STALE);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioexception) {
				ioexception.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// Set here, before any intent is handled, because every broadcast method uses it.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// A running save also uses the loader field, so the loader is cancelled only when the
		// status is not SAVING.
		if (this.status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			Playlist playlist;
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent
						.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				playlist = loadPlaylist(filename, maxAgeMillisecs);
				// The cancel check comes before the result, so a playlist loaded just before a
				// cancel is thrown away. A cancelled expander left over from an earlier expand
				// also counts here.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// currentPlaylist and AudioService are updated before the broadcast, so receivers
				// can read the new playlist at once.
				if (playlist != null) {
					Intent br = new Intent();
					br.setAction(BROADCAST_PLAYLIST_LOADED);
					br.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					AudioService.onPlaylistLoaded(playlist);
					br.putExtra(EXTRA_FILENAME, filename);
					br.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(br);
				} else {
					// EXTRA_STATUS explains the miss. It is STALE, NOT_FOUND or ERROR_LOADING, or
					// still LOADING when the loader failed or was cancelled.
					Intent br = new Intent();
					br.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					br.addCategory(Intent.CATEGORY_DEFAULT);
					br.putExtra(EXTRA_STATUS, status.name());
					br.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(br);
            	}
        	} else if (ACTION_EXPAND.equals(action)) {
    			setStatus(PlaylistStatus.EXPANDING);
    			boolean save = false;
    			playlist = null;
    			Playlist plsToExpand = currentPlaylist;
    			if (plsToExpand != null) {
        			final String plsId = plsToExpand.id;
        			// Each of the four array ids must name a string-array resource. getStringArray
        			// throws Resources.NotFoundException otherwise, including for the default 0.
        			final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        			final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 
                                                                                0);
        			int descId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        			final int tracTyIds = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 
                                                								 0);
        			final String filename = intent.getStringExtra(EXTRA_FILENAME);
        			// A null filename passes this test, so save can be true. savePlaylist then
        			// rejects the null name with ERROR_SAVING.
        			if (!"".equals(filename)) {
            			save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, 
            			                              false);
        			}
        			if (cancelled) {
        				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        				broadcastError(null, plsToExpand.id);
        			} else if (plsToExpand != null) {
        				final Resources r = getResources();
        				if (r != null) {
        					expander = new Playlist.PlaylistExpander(plsToExpand.id, plsToExpand.folder);
        					if (expander != null) {
        						final String[] files = r.getStringArray(filesId);
        						final String[] titles = r.getStringArray(titlesId);
        						final String[] descs = r.getStringArray(descId);
        						final String[] trackTypes = r.getStringArray(tracTyIds);
        						// The expander starts from the current playlist's tracks, modes
        						// and folder before expand receives the resource arrays.
        						expander.files = plsToExpand.files;
        						expander.titles = plsToExpand.titles;
        						expander.descriptions = plsToExpand.descriptions;
        						expander.trackTypes = plsToExpand.trackTypes;
        						expander.shuffleMode = plsToExpand.shuffleMode;
        						expander.repeatMode = plsToExpand.repeatMode;
        						playlist = expander.expand(files, titles, descs, trackTypes).build();
        					}
        				}
 	       			}
        			// Only the cancelled branch above sets CANCELLED_EXPANDING within this
        			// request, so this avoids a second error broadcast.
        			if (status == PlaylistStatus.CANCELLED_EXPANDING) {
        				// The cancel was already reported above.
        			} else if (expander != null && expander.isCancelled()) {
        				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        				broadcastError(null, plsId);
    				} else {
        				if (playlist == null) {
        					setStatus(PlaylistStatus.ERROR_EXPANDING);
        					broadcastError(null, plsId);
        				} else {
        					setStatus(PlaylistStatus.EXPANDED);
        	   				// AudioService receives the expanded playlist, which then also
        	   				// becomes currentPlaylist.
        	   				AudioService.onPlaylistExpanded(playlist);
        					Intent br = new Intent();
        					br.setAction(BROADCAST_PLAYLIST_EXPANDED);
        					br.addCategory(Intent.CATEGORY_DEFAULT);
        					currentPlaylist = playlist;
        					br.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        					broadcastManager.sendBroadcast(br);
        					// The save runs after the EXPANDED broadcast, so listeners see
        					// EXPANDED and then either SAVED or an error.
        					if (save) {
        						savePlaylist(playlist, filename);
        					}
        				}
    				}
        		} else {
        			// Without a current playlist there is no id to report, so the error carries
        			// only the status.
        			setStatus(PlaylistStatus.ERROR_EXPANDING);
        			broadcastError(null, null);
        		}
            } else if (ACTION_SAVE.equals(action)) {
            	// savePlaylist sets SAVING again itself. A null currentPlaylist or filename ends
            	// in ERROR_SAVING.
            	setStatus(PlaylistStatus.SAVING);
            	savePlaylist(currentPlaylist, 
								intent.getStringExtra(EXTRA_FILENAME));
        	} else if (ACTION_CANCEL.equals(action)) {
            	// nothing to do, cancelling is handled in onStartCommand()
        	}
    	}
    }

	/* (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
    	// This runs on the main thread as soon as the intent arrives, so it can reach a load or
    	// expand already running on the worker. The intent is still passed to super and queued,
    	// and onHandleIntent ignores it. stopSelf leads to onDestroy, which cancels anything still
    	// pending.
    	if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
        	cancelled = true;
        	if (loader != null) {
            	loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        	}
        	if (expander != null) {
            	expander.cancel();
        	}
        	stopSelf();
    	}
		return super.onStartCommand(intent, flags, startId);
	}

}
