package com.elnovan.tokyo;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService runs each intent on one worker thread, one at a time. CANCEL is acted on in
 * onStartCommand on the main thread, so it can reach a job that is still running. Status is
 * persisted so the static getters can read it without a service instance.
 */
public class Radio177861_PlaylistManager extends IntentService {
	// an action that allows caller to load a playlist
  private static final String ACTION_LOAD = "com.elnovan.tokyo.Radio177861.PlaylistManager.action.LOAD";

  /**
   * Volatile because onStartCommand and onDestroy read and change these on the main thread while
   * onHandleIntent uses them on the worker thread.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so the playlist outlives this service instance and later SAVE and EXPAND intents act
	 * on it.
	 */
	private static Playlist loadedPlaylist;
	private volatile boolean cancelled;
	/**
	 * Loading status of the playlist held by this activity.
	 * Manipulate this object only in setStatus() method.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Radio177861_PlaylistManager() {
		super("Radio177861_PlaylistManager");
	}

	/**
	 * Creates an intent to request that the play list manager load a playlist in the background.
	 * @param callerContext context of caller
	 * @param playlistName The base, unqualified filename of the playlist to load (e.g. "myplaylist.m3u")
	 */
	static Intent createLoadIntent(Context callerContext, String playlistName) {
		// Zero turns the staleness check in loadPlaylist off, so intents built here never yield
		// STALE. A LOAD intent without this extra gets the one-day default instead.
		final long defaultMaxAgeIfStale = 0L;
		Intent i = new Intent(ACTION_LOAD, null, callerContext, Radio177861_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, playlistName);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, defaultMaxAgeIfStale);
		return i;
	}



	/**
	 * Loads playlist from file.
	 * @param name The base, unqualified filename of the playlist to load (e.g. "myplaylist.m3u")
	 * @return the loaded playlist, or null if none was loaded
	 */
	private Playlist loadPlaylist(String name, long maxAgeMillis) {
  	Playlist pl = null;
  	loader = new Playlist.PlaylistLoader();
  	if (loader != null) {
			try {
				//Mark timestamp just before loading file
		  	long before = System.currentTimeMillis();
		  	loader.load(this, name);
	  		// Status is left unchanged here. onHandleIntent reports a stopped loader as
	  		// CANCELLED_LOADING.
	  		if (loader.isCancelled() || loader.hasFailed()) return pl;
		  	// A negative age (file timestamp later than now) is also treated as stale. Example:
		  	// max 86,400,000 and a file written two days ago give an age of 172,800,000, so the
		  	// result is STALE.
		  	long age = before - loader.timestamp;
		  	//Check to see if file is too stale to base a playlist on
		  	if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
		  		setStatus(PlaylistStatus.STALE);
		  		return pl;//give up if too stale
		  	}
		  	//Apply file contents to playlist
		  	pl = loader.getPlaylist(this);
		  	setStatus(PlaylistStatus.FRESH);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
  	return pl;
	}

	/**
	 * Reads the persisted status, so it works from any context even when the service is not
	 * running. Returns UNKNOWN if nothing was saved. valueOf throws if a saved name no longer
	 * matches a constant, so renaming constants breaks old saved values.
	 */
	static PlaylistStatus getStatus(android.content.ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Must match PREFS_NAME in saveStatus, or status reads and writes go to different files.
		final String PREFS_NAME = "com.elnovan.tokyo.Radio177861.PlaylistManager";
		SharedPreferences sharedPrefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPrefs != null && sharedPrefs.contains("STATUS")) {
			//Retrieve previously saved status
			String statusName = sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}

	/**
	 * Broadcast actions are this prefix plus "broadcast." plus a name, e.g.
	 * "...PlaylistManager.broadcast.ERROR". Request actions use "action." instead.
	 */
	public static String getActionPrefix() {
		final String ACTION_PREFIX = "com.elnovan.tokyo.Radio177861.PlaylistManager.";
		return ACTION_PREFIX;
	}

	/**
	 * Sets temporary cache of the currently loaded playlist.
	 */
	static void setLoadedPlaylist(Playlist loadedPlaylist) {
		Radio177861_PlaylistManager.loadedPlaylist = loadedPlaylist;
	}

	/** 
	 * Saves the specified playlist to a file.
	 * @param pl The Playlist object to save
	 * @param name A filename (e.g., "myplaylist.m3u") to save the playlist under
	 */
	private void savePlaylist(Playlist pl, String name) {
  	// The ERROR broadcast carries no filename extra when name is null.
  	if (pl == null || name == null || "".equals(name)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendError(name, null);
			return;
  	}

  	setStatus(PlaylistStatus.SAVING);

  	loader = new Playlist.PlaylistLoader(pl);
  	if (loader == null) return;
		try {
			loader.save(this, name);
			setStatus(PlaylistStatus.SAVED);
			sendPlaylistSaved(name);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendError(name, null);
		}
	}

	/**
	 * The only place status should change. It persists synchronously, so a getStatus call made
	 * afterwards sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void sendPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast." + "PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		//filename of the playlist that saved (not all loads are associated with a file)
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(String statusKey, PlaylistStatus status) {
		final String PREFS_NAME = "com.elnovan.tokyo.Radio177861.PlaylistManager";
		SharedPreferences sharedPrefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor ed = sharedPrefs.edit();
			if (ed != null) {
				ed.putString(statusKey, status.name());
				// commit() writes synchronously, unlike apply(), so the new status is on disk
				// before the next step runs.
				ed.commit();
			}
		}
	}

	/**
	 * Sends a broadcast to interested callers that an error event (load/save) happened.
	 * @param filename name of file involved in the load/save (optional)
	 * @param playlistId internal ID of playlist (optional)
	 */
	private void sendError(String filename, String playlistId) {
		// The STATUS extra reads the current field, so callers must call setStatus before
		// sendError.
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast." + "ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		//status enum constant name
		intent.putExtra(EXTRA_STATUS, status.name());
		//optional filename and playlist ID
		if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static boolean isExpanding(android.content.ContextWrapper ctx) {
		return getStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here.
	 */
	static boolean isLoading(android.content.ContextWrapper ctx) {
		PlaylistStatus s = getStatus(ctx);
		return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
	}

	/**
	 * LOADING is not counted as busy.
	 */
	static boolean isBusy(android.content.ContextWrapper ctx) {
		PlaylistStatus s = getStatus(ctx);
		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast path uses this, so nothing can broadcast before onCreate.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		//Cancel a load still in progress unless saving
  	if (status != PlaylistStatus.SAVING && loader != null) {
	  	if (loader.isRunning() || loader.isPending()) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	  }
		//Stop an expansion still in progress
	  if (expander != null && (expander.isRunning() || expander.isPending()))
	  	expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
	    if (ACTION_LOAD.equals(action)) {
	    	String playlistName;
	    	// LOADING is set before the name is checked, so an empty name moves straight from
	    	// LOADING to ERROR_LOADING.
	    	setStatus(PlaylistStatus.LOADING);
	      playlistName = intent.getStringExtra(EXTRA_FILENAME);
	      long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
	      Playlist playlist;
	      if (playlistName != null && !"".equals(playlistName)) {
            playlist = loadPlaylist(playlistName, maxAgeMillis);
	      } else {
	      	setStatus(PlaylistStatus.ERROR_LOADING);
	      	sendError(playlistName, null);
	      	return;
	      }
        // Checked after loading even when a playlist was built. A cancel that arrives mid-load
        // overrides success.
        if (cancelled
        		 || (loader != null && loader.isCancelled())
        		 || (this.expander != null && this.expander.isCancelled())
        		 ) {
        	setStatus(PlaylistStatus.CANCELLED_LOADING);
		  		sendError(playlistName, null);
		  		return;
        }
        // The STATUS extra carries whatever loadPlaylist set, e.g. STALE, NOT_FOUND or
        // ERROR_LOADING.
        if (playlist == null) {
            Intent notLoadedIntent = new Intent();
    				notLoadedIntent.setAction(getActionPrefix() + "broadcast." + "PLAYLIST_NOT_LOADED");
    				notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
    				//status enum constant name
    				notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
    				notLoadedIntent.putExtra(EXTRA_FILENAME, playlistName);
    				broadcastManager.sendBroadcast(notLoadedIntent);
        } else if (playlist != null) {
            //Tell interested parties
          Intent loadedIntent = new Intent();
  				loadedIntent.setAction(getActionPrefix() + "broadcast." + "PLAYLIST_LOADED");
  				loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
  				// Cached before the broadcast, so receivers calling getLoadedPlaylist already see
  				// it.
  				loadedPlaylist = playlist;
  				AudioService.onPlaylistLoaded(playlist);
  				//filename of the playlist that was loaded (not all loads are associated with a file)
  				loadedIntent.putExtra(EXTRA_FILENAME, playlistName);
  				loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
  				broadcastManager.sendBroadcast(loadedIntent);
  			}
      } else if (EXPAND.equals(action)) {
    		setStatus(PlaylistStatus.EXPANDING);
      	Playlist playlist = loadedPlaylist;
      	if (playlist == null) {
      		setStatus(PlaylistStatus.ERROR_EXPANDING);
      		sendError(null, null);
      		return;
      	}
      	String playlistId = playlist.id;
      	Playlist newPlaylist = null;

      	//Get list of internal resource IDs
      	int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
      	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
      	int descrsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
      	int ttypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
      	//Get file name if caller requested save of expanded playlist
      	String filename = intent.getStringExtra(EXTRA_FILENAME);
      	boolean choseToSave = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
      	// A null filename still counts as asked when saving was chosen. savePlaylist then rejects
      	// it with ERROR_SAVING.
      	boolean askedToSave = !"".equals(filename) && choseToSave;

      	if (cancelled) {//if cancellation already happened, skip the following block
      		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
      		sendError(null, playlist.id);
      		return;
      	} else if (playlist != null) {
      		Resources res = getResources();
      		if (res != null) {
	        	this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
	        	if (this.expander != null) {
            	//Load up relevant resources
            	String[] files = res.getStringArray(filesResId);
            	String[] titles = res.getStringArray(titlesResId);
            	String[] descs = res.getStringArray(descrsResId);
            	String[] ttypes = res.getStringArray(ttypesResId);
            	// The expander starts from the current playlist's lists and modes. The resource
            	// arrays are passed to expand.
            	expander.files = playlist.files;
            	expander.titles = playlist.titles;
            	expander.descriptions = playlist.descriptions;
            	expander.trackTypes = playlist.trackTypes;
            	expander.shuffleMode = playlist.shuffleMode;
            	expander.repeatMode = playlist.repeatMode;
            	//Do the expansion
              newPlaylist = expander.expand(files, titles, descs, ttypes).build();
            }
          }
      	}
        // A stopped expander overrides any result.
        if(this.expander != null && this.expander.isCancelled()) {
        	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        	sendError(null, playlistId);
        	return;
        } else if (newPlaylist != null) {
          setStatus(PlaylistStatus.EXPANDED);
          //Cache the expanded playlist
          AudioService.onPlaylistExpanded(newPlaylist);
          if (newPlaylist != null) {
              Intent expandedIntent = new Intent();
  						expandedIntent.setAction(getActionPrefix() + "broadcast." + "PLAYLIST_EXPANDED");
  						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
  						// Replaces the cache, so later SAVE and EXPAND intents act on the expanded
  						// version.
  						loadedPlaylist = newPlaylist;
  						expandedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
  						broadcastManager.sendBroadcast(expandedIntent);
  					}
          // Saving happens after the EXPANDED broadcast, so the status then moves on to SAVING and
          // SAVED or ERROR_SAVING.
          if (askedToSave) {//requested to save this version of the playlist?
          	savePlaylist(newPlaylist, filename);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          sendError(null, playlistId);
        }
      } else if (SAVE.equals(action)) {
      	setStatus(PlaylistStatus.SAVING);
      	// Saves whatever the static cache holds. A missing filename ends with ERROR_SAVING.
      	savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
      } else if (CANCEL.equals(action)) {
      	//Cancellation is handled in onStartCommand
      }
		}
	}



	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		//check to see if it's a cancel command
		if (intent != null && CANCEL.equals(intent.getAction())) {
			// Runs on the main thread before the intent is queued, so a running job can see it.
			// The CANCEL intent itself still reaches onHandleIntent, where it does nothing.
			cancelled = true;
      if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      if (expander != null) expander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/** Time in msec that a playlist may be older than before it is considered stale */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 1 * 24 * 60 * 60 * 1000L; //1 day

	/** When used with Intent or Broadcast,
	 * holds a string indicating the name of one of the
	 * PlaylistStatus enumeration constants describing the playlist's status */
	public static final String EXTRA_STATUS = "com.elnovan.tokyo.PlaylistManager.extra.STATUS";

	/** When used with an Intent or Broadcast, holds base filename of the playlist */
	public static final String EXTRA_FILENAME = "com.elnovan.tokyo.PlaylistManager.extra.FILENAME";

	/** When used with an Intent or Broadcast, holds internal String key name to use for building playlist */
	public static final String EXTRA_PLAYLIST_ID = "com.elnovan.tokyo.PlaylistManager.extra.PLAYLIST_ID";

	/** When used with an Intent or Broadcast,
	 * holds long reflecting max age in milliseconds a file may be without
	 * being deemed stale, or "old"*/
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.elnovan.tokyo.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/** When used with an Intent or Broadcast, holds res id for playlist expansion files */
	public static final String EXTRA_FILES_RES_ID = "com.elnovan.tokyo.PlaylistManager.extra.FILES_RES_ID";

	/** Instructs the playlist manager to cancel whatever operation it's performing */
	private static final String CANCEL = "com.elnovan.tokyo.Radio177861.PlaylistManager.action.CANCEL";
	/** When used with an Intent or Broadcast, holds res id for playlist expansion titles */
	public static final String EXTRA_TITLES_RES_ID = "com.elnovan.tokyo.PlaylistManager.extra.TITLES_RES_ID";
	/** When used with an Intent or Broadcast, holds res id for playlist expansion descriptions */
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.elnovan.tokyo.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	/** When used with an Intent or Broadcast, holds res id for playlist expansion track types */
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.elnovan.tokyo.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/** Boolean indicating whether playlist should be saved after expanding */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.elnovan.tokyo.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/** an intent that allows caller to save playlist */
	//It needs a filename from the intent to save under
	private static final String SAVE = "com.elnovan.tokyo.Radio177861.PlaylistManager.action.SAVE";
	/** an intent that allows caller to expand a playlist */
	private static final String EXPAND = "com.elnovan.tokyo.Radio177861.PlaylistManager.action.EXPAND";
	
}
