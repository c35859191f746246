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
 * An {@link IntentService} subclass that performs basic operations on
 * {@link Playlist} data:
 * <p>
 * <ol>
 * <li> Loads a playlist from a file, using an instance
 * of {@link Playlist.PlaylistLoader} 
 * </li>
 * <li>Saves a playlist to a file, using an instance
 * of {@link Playlist.PlaylistLoader} 
 * </li>
 * <li>Expands a playlist by:
 *   <ol>
 *   <li>Picking up the file references and track metadata from string-array resources</li>
 *   <li>Building a new playlist from them with a {@link Playlist.PlaylistExpander}</li>
 *   </ol>
 * </li>
 * </ol>
 * <p>
 * Each operation is initiated by an Intent; to stop an operation,
 * send an Intent with action {@link #ACTION_CANCEL} to this service.
 * <p>
 * A loaded or expanded {@link Playlist} is kept internally and is available
 * using {@link #getCurrentPlaylist()}.
 * <p>
 * Operations are performed on the service's background worker thread. The
 * status may be polled using {@link #getStatus(ContextWrapper)} and 
 * convenience methods {@link #isSavingOrExpanding(ContextWrapper)} and 
 * {@link #isLoadingOrExpanding(ContextWrapper)}.
 * <p>
 * When an operation completes, "broadcast" Intents are sent by the service
 * through a {@link LocalBroadcastManager}.
 * <p>
 * <b>Action Intents</b>
 * <p>
 * The following action constants are used to specify an action to perform:
 * <pre>
 * 		{@link #ACTION_LOAD}
 * 		{@link #ACTION_SAVE}
 * 		{@link #ACTION_EXPAND}
 * 		{@link #ACTION_CANCEL}
 * </pre>
 * <p>
 * Parameters for the actions are included as extras in the Intent.
 * <p>
 * <b>Broadcast Intents</b>
 * <p>
 * The following broadcast constants are used as actions of the broadcasts:
 * <pre>
 * 	 {@link #BROADCAST_PLAYLIST_LOADED}
 * 	 {@link #BROADCAST_PLAYLIST_SAVED}
 * 	 {@link #BROADCAST_PLAYLIST_EXPANDED}
 * 	 {@link #BROADCAST_PLAYLIST_NOT_LOADED}
 * 	 {@link #BROADCAST_ERROR}
 * </pre>
 * <p>
 * Results are passed in the broadcast Intents as extras.
 * 
 */
public class Radio177867_PlaylistManager extends IntentService 
{
	private static final String ACTION_LOAD = 
    		"com.elnovan.tokyo.Radio177867.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = 
    		"com.elnovan.tokyo.Radio177867.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = 
    		"com.elnovan.tokyo.Radio177867.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
    		"com.elnovan.tokyo.Radio177867.PlaylistManager.action.CANCEL";
    
    private static final String BROADCAST_PLAYLIST_LOADED =
    		"com.elnovan.tokyo.Radio177867.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED =
    		"com.elnovan.tokyo.Radio177867.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
    		"com.elnovan.tokyo.Radio177867.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
    		"com.elnovan.tokyo.Radio177867.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR =
    		"com.elnovan.tokyo.Radio177867.PlaylistManager.broadcast.ERROR";
    
    private static final String EXTRA_FILENAME = 
    		"com.elnovan.tokyo.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = 
    		"com.elnovan.tokyo.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID =
    		"com.elnovan.tokyo.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID =
    		"com.elnovan.tokyo.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
    		"com.elnovan.tokyo.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
    		"com.elnovan.tokyo.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
    		"com.elnovan.tokyo.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
    		"com.elnovan.tokyo.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS =
    		"com.elnovan.tokyo.PlaylistManager.extra.STATUS";

    // Shared preferences file holding the manager status
    private static final String PREFS_NAME = "com.elnovan.tokyo.Radio177867.PlaylistManager";
    private static final String KEY_STATUS = "STATUS"; // result of save or load
    /**
     * Default maximum age, used only when a load Intent has no max-age extra: 24 × 60 × 60 × 1000
     * = 86,400,000 ms.
     */
    private static final int MAX_PLAYLIST_AGE_MILLISECS = 86400000; // 24 hours

    /**
     * Set in onCreate, and every broadcast method uses it, so no broadcast may be sent before
     * onCreate.
     */
    private LocalBroadcastManager mBroadcastManager;
    /**
     * These are volatile because they are shared between the main thread (onStartCommand,
     * onDestroy) and the worker thread (onHandleIntent).
     */
    private volatile Playlist.PlaylistLoader mPlaylistLoader;
    private volatile Playlist.PlaylistExpander mPlaylistExpander;
    private volatile boolean mCancelled;
    // Status of the manager
    private volatile PlaylistStatus mManagerStatus = PlaylistStatus.UNKNOWN;
    
    // The current playlist
    private static Playlist mCurrentPlaylist;
    
    
	/**
     * Creates an Intent that loads a playlist file, without a maximum age.
     *
     * @param context specifies app context.
     * @param filename specifies the file.
     */
	static Intent createLoadIntent(Context context, String filename) {
    	Intent intent = new Intent(
    			ACTION_LOAD, null, context, 
    			Radio177867_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, filename);
    	// Zero turns off the age check in loadPlaylist, so this Intent never reports STALE.
    	// Leaving the extra out would apply MAX_PLAYLIST_AGE_MILLISECS instead.
    	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
    	return intent;
    }

    /**
     * @param filename specifies the file.
     * @param maxPlaylistAge specifies max age for playlist; a playlist
     * 			older than this is reported as stale (0 disables the check).
     * @return the loaded playlist object, or <code>null</code>
     */
	private Playlist loadPlaylist(String filename, long maxPlaylistAge) {
    	Playlist result = null;
    	mPlaylistLoader = new Playlist.PlaylistLoader();
    	if (mPlaylistLoader == null) {
    		return result;
    	}
    	try {
    		// Age is measured from the moment loading began, not from when it finished.
    		long loadStartTime = System.currentTimeMillis();
    		mPlaylistLoader.load(this, filename);
    		// A cancelled or failed load returns null without setting a status here.
    		// onHandleIntent then decides whether to report it as cancelled or as not loaded.
    		if (mPlaylistLoader.isCancelled() || mPlaylistLoader.hasFailed()) {
    			return result;
    		}
    		// For example, a start of 1,000,000 and a file timestamp of 400,000 give 600,000 ms,
    		// which is fresh under a 24-hour limit. A negative age, where the file timestamp is
    		// after the load start, also counts as stale.
    		long elapsedTimeSinceLoading = loadStartTime - mPlaylistLoader.timestamp;
    		if (maxPlaylistAge > 0 && (elapsedTimeSinceLoading < 0 || 
    				elapsedTimeSinceLoading > maxPlaylistAge)) {
    			// Playlist is too old
    			setStatus(PlaylistStatus.STALE);
    			return result;
    		}
    		// successfully loaded playlist
    		result = mPlaylistLoader.getPlaylist(this); 
    		// Only a fresh load sets FRESH. Stale, missing and failed
    		// loads never reach this point.
    		setStatus(PlaylistStatus.FRESH);
    		return result;
    	} catch (FileNotFoundException e) {
    		// This must be caught before IOException, its superclass, so that a missing file maps
    		// to NOT_FOUND rather than ERROR_LOADING.
    		setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		} 
        return result;
    }
    
    
    /**
     * Returns current manager status, stored in shared preferences. 
     * 
     * @param context specifies app context.
     * @return the last manager status, as a {@link PlaylistStatus} value.
     */
	static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(KEY_STATUS)) {
        	// valueOf throws IllegalArgumentException if the stored string is not the name of a
        	// PlaylistStatus constant. An absent key yields UNKNOWN.
        	result = PlaylistStatus.valueOf(prefs.getString(
        			KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }
	
	
	public static String getPrefsKeyPrefix() {
		return "com.elnovan.tokyo.Radio177867.PlaylistManager.";
	}
    
    
	/**
	 * Sets the current playlist explicitly.
	 * 
	 * @param playlist specifies a playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		mCurrentPlaylist = playlist;
	}

    
    /**
     * @param playlist specifies the playlist.
     * @param filename specifies the file.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	// A null or empty filename is rejected before any loader is created. When the filename is
    	// null, the error broadcast carries no filename extra.
    	if (playlist == null || filename == null || "".equals(filename)) {
    		// Error - no playlist or filename
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
    		return;
    	} else {
    		setStatus(PlaylistStatus.SAVING);
    		mPlaylistLoader = new Playlist.PlaylistLoader(playlist);
    		if (mPlaylistLoader == null) {
    			return;
    		} else {
    			try {
					mPlaylistLoader.save(this, filename);
					// Status is stored before the broadcast so receivers that poll getStatus see
					// SAVED.
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
    		}
    	}
    }
    
    
    /**
     * Sets current manager status, stores in shared preferences. 
     * 
     * @param status specifies the last manager status.
     */
    private void setStatus(PlaylistStatus status) {
        mManagerStatus = status;
        // The field is read by broadcastError and onDestroy. The preference is read by the static
        // status queries from any context.
        putStatus(KEY_STATUS, status);
    }


    /**
     * Broadcast to say that a playlist was saved.
     *
     * @param filename specifies the saved playlist file.
     */
    private void broadcastPlaylistSaved(String filename) {
    	Intent broadcast = new Intent();
    	broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
    	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    	broadcast.putExtra(EXTRA_FILENAME, filename);
    	mBroadcastManager.sendBroadcast(broadcast);
    }


    /**
	 * Writes manager status to shared preferences. 
	 * 
	 * @param key specifies the preference key.
	 * @param status specifies the status to store.
	 */
	private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(
        		PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
	        SharedPreferences.Editor editor = prefs.edit();
	        if (editor != null) {
		        editor.putString(key, status.name());
		        // commit writes synchronously. Callers run on the worker thread, so the wait does
		        // not fall on the main thread.
		        editor.commit();
	        }
        }
	}
	
	
    /**
     * Broadcast error during save, load or expand.
     *
     * @param filename specifies the playlist file.
     * @param playlistId specifies the playlist id.
     */
    private void broadcastError(String filename, String playlistId) {
    	Intent broadcast = new Intent();
    	broadcast.setAction(BROADCAST_ERROR);
    	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    	// The current status is reported as it stands, so callers must call setStatus before
    	// calling this.
    	broadcast.putExtra(EXTRA_STATUS, mManagerStatus.name());
    	if (filename != null) {
    		broadcast.putExtra(EXTRA_FILENAME, filename);
    	}
    	if (playlistId != null) {
    		broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    	};
    	mBroadcastManager.sendBroadcast(broadcast);
    }


	/**
	 * Returns current playlist, or <code>null</code> if no current
	 * playlist.
	 * 
	 * @return the current playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return mCurrentPlaylist;
	}

	
	/**
	 * Returns true if an expand request is being processed on the background worker thread.
	 * 
	 * @return boolean result.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status ==  PlaylistStatus.EXPANDING;
	}
	
	
	/**
	 * Returns true if an expand OR load request is being processed on the background worker thread.
	 * 
	 * @return boolean result.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status ==  PlaylistStatus.LOADING || 
				status ==  PlaylistStatus.EXPANDING;
	}


	/**
	 * Returns true if a save OR expand request is being processed on the background worker thread.
	 * 
	 * @return boolean result.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status ==  PlaylistStatus.SAVING || 
				status ==  PlaylistStatus.EXPANDING;
	}



	/**
	 * IntentService uses this name for its worker thread. The system creates the service through
	 * this no-argument constructor.
	 */
	public Radio177867_PlaylistManager() {
		super("Radio177867_PlaylistManager");
	}



    @Override
    public void onCreate() {
        super.onCreate();
		mBroadcastManager = LocalBroadcastManager.getInstance(this);
    }


	@Override
	public void onDestroy() {
		// cleanup the loader and expander if still busy
		if (mManagerStatus != PlaylistStatus.SAVING) {
			// only OK to cancel if NOT saving
			if (mPlaylistLoader != null && 
					(mPlaylistLoader.isPending() || 
					mPlaylistLoader.isRunning())) {
				mPlaylistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		// The expander is cancelled whatever the status, including during a save that follows an
		// expand.
		if (mPlaylistExpander != null && 
				(mPlaylistExpander.isPending() || 
				mPlaylistExpander.isRunning())) {
			mPlaylistExpander.cancel();
		}
		
		super.onDestroy();
	}

	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is set before the filename is validated, so pollers see it as soon as
				// the worker takes the Intent.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default applies only when the extra is absent. An explicit 0 turns the age
				// check off.
				final long maxPlaylistAgeMillisecs = 
						intent.getLongExtra(
								EXTRA_MAX_AGE_MILLISECS, 
								MAX_PLAYLIST_AGE_MILLISECS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Cancellation is checked before the result, so a cancelled load reports
				// CANCELLED_LOADING through the error broadcast instead of PLAYLIST_NOT_LOADED.
				Playlist playlist = loadPlaylist(filename, maxPlaylistAgeMillisecs);
				// check whether the load was cancelled
				if (mCancelled || 
						(mPlaylistLoader != null && mPlaylistLoader.isCancelled()) || 
						(mPlaylistExpander != null && mPlaylistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					AudioService.onPlaylistLoaded(playlist);
					broadcastPlaylistLoaded(playlist, filename);
				} else {
					broadcastPlaylistNotLoaded(filename);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the current playlist, so a load or setCurrentPlaylist must
				// come first. If there is none, the result is ERROR_EXPANDING.
				final Playlist raw = getCurrentPlaylist();
				Playlist expandedPlaylist = null;
				final String rawPlaylistId = 
						raw != null ? raw.id : null;
				final int filesResId = 
						intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = 
						intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = 
						intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = 
						intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving after expanding is skipped for an empty filename. A null filename still
				// passes this check, and savePlaylist then reports ERROR_SAVING.
				final boolean saveAfterExpanding = ("".equals(filename) ? false : 
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				if (raw == null) {
					// Error - no playlist to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, rawPlaylistId);
					return;
				}
				// see if we bailed due to Cancel; no playlist is expanded then
				if (mCancelled) {
					// mCancelled is checked only before expansion starts. A cancel that arrives
					// during expansion is detected through the expander check further down.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, rawPlaylistId);
					return;
				} else {
					// do the expand
					Resources resources = getResources();
					if (resources != null) {
						mPlaylistExpander = 
								new Playlist.PlaylistExpander(raw.id, raw.folder);
						if (mPlaylistExpander == null) {
							// couldn't create expander
						} else {
							// Each resource-id extra must name a string-array resource. A missing
							// extra gives 0, which getStringArray rejects with
							// Resources.NotFoundException.
							String[] files = 
								resources.getStringArray(filesResId);
							String[] titles = 
								resources.getStringArray(titlesResId);
							String[] descriptions = 
								resources.getStringArray(descriptionsResId);
							String[] trackTypes = 
								resources.getStringArray(trackTypesResId);
							mPlaylistExpander.files = raw.files;
							mPlaylistExpander.titles = raw.titles;
							mPlaylistExpander.descriptions = raw.descriptions;
							mPlaylistExpander.trackTypes = raw.trackTypes;
							mPlaylistExpander.shuffleMode = raw.shuffleMode;
							mPlaylistExpander.repeatMode = raw.repeatMode;
							expandedPlaylist = mPlaylistExpander.expand(			
										files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// If the expander was cancelled during expand, the operation is reported as
				// cancelled even if a playlist was built. Such a playlist is never made current,
				// broadcast or saved.
				if (mPlaylistExpander != null &&  mPlaylistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, rawPlaylistId);
					return;
				}
				if (expandedPlaylist != null) {
					// Status is set before the broadcast so receivers that poll getStatus see
					// EXPANDED.
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null) {
						broadcastPlaylistExpanded(expandedPlaylist);
					}
					// The save runs after the expanded broadcast, so the status then moves to
					// SAVING and on to SAVED or ERROR_SAVING. The file receives the expanded
					// playlist.
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					// Error - no expandedPlaylist
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, rawPlaylistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = getCurrentPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand()
			}
		}
	}

    /**
     * Broadcast to say that a playlist was loaded ok, and make it the
     * current playlist.
     *
     * @param playlist specifies the playlist that was loaded.
     * @param filename specifies the source file.
     */
    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
    	Intent broadcast = new Intent();
    	broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
    	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    	// The playlist is made current before sending, so receivers that call getCurrentPlaylist
    	// get this one.
    	setCurrentPlaylist(playlist);
    	broadcast.putExtra(EXTRA_FILENAME, filename);
    	broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    	mBroadcastManager.sendBroadcast(broadcast);
    }


	/**
	 * Broadcast to say that a playlist was NOT loaded.
	 */
	private void broadcastPlaylistNotLoaded(String filename) {
    	Intent broadcast = new Intent();
    	broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
    	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    	broadcast.putExtra(EXTRA_STATUS, mManagerStatus.name());
    	broadcast.putExtra(EXTRA_FILENAME, filename);
    	mBroadcastManager.sendBroadcast(broadcast);
	}

	
    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
    	// onStartCommand runs on the main thread, so a cancel reaches the operation on the worker
    	// at once instead of waiting behind it in the queue.
    	if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
    		// cancel operation
    		mCancelled = true;
    		if (mPlaylistLoader != null) {
    			mPlaylistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    		}
    		if (mPlaylistExpander != null) {
    			mPlaylistExpander.cancel();
    		}
    		// stopSelf with no start id stops the service even with Intents still queued.
    		// onDestroy then cancels a busy expander.
    		stopSelf(); // flag service to stop
    	}
    	// The cancel Intent is still queued, and onHandleIntent ignores it.
    	return super.onStartCommand(intent, flags, startId);
	}


    /**
     * Broadcast to say that playlist was successfully expanded, and make
     * it the current playlist.
     * 
     * @param playlist specifies the expanded playlist object.
     */
    private void broadcastPlaylistExpanded(Playlist playlist) {
    	Intent broadcast = new Intent();
    	broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
    	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    	// The expanded playlist replaces the current one before sending, so receivers that call
    	// getCurrentPlaylist get the expanded version.
    	setCurrentPlaylist(playlist);
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    	mBroadcastManager.sendBroadcast(broadcast);
    }

}
