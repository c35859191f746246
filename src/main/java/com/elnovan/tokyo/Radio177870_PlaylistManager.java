/*
 * Runs playlist jobs (load, expand, save) one intent at a time on a background worker, and reports
 * each outcome through in-app broadcasts. Every step records a PlaylistStatus both in a field and
 * in shared preferences, so other components can query progress through the static helpers without
 * holding a service instance. A successful load or expansion replaces the shared static current
 * playlist and notifies AudioService before the broadcast goes out; save and expand then work on
 * that stored playlist. Cancellation arrives through onStartCommand on the main thread, while a
 * job may still be running, and is seen through volatile flags and the loader's and expander's own
 * cancelled state.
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

/**
 * As an IntentService, queued intents reach onHandleIntent one after another on a single worker
 * thread, so loads, expansions and saves never overlap within one instance.
 */
public class Radio177870_PlaylistManager extends IntentService {

    /**
     * These actions are package-visible so other classes can build intents for this service;
     * EXPAND is private and can only be named from inside this class.
     */
    static final String ACTION_LOAD = "com.elnovan.tokyo.Radio177870.PlaylistManager.action.LOAD";

    static final String ACTION_SAVE = "com.elnovan.tokyo.Radio177870.PlaylistManager.action.SAVE";

    static final String ACTION_CANCEL = "com.elnovan.tokyo.Radio177870.PlaylistManager.action.CANCEL";

    private static final String ACTION_EXPAND = "com.elnovan.tokyo.Radio177870.PlaylistManager.action.EXPAND";

    private static final String EXTRA_FILENAME =
    	"com.elnovan.tokyo.PlaylistManager.extra.FILENAME";
    
    /**
     * Carries PlaylistStatus.name() in error and not-loaded broadcasts, so receivers can map it
     * back with valueOf.
     */
    private static final String EXTRA_STATUS = 
    	"com.elnovan.tokyo.PlaylistManager.extra.STATUS";

    private static final String EXTRA_MAX_AGE_MILLISECS =
    	"com.elnovan.tokyo.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * These four extras hold ids of string-array resources that the expander merges into the
     * current playlist; any that are absent read as 0.
     */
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

    static final String BROADCAST_PLAYLIST_LOADED =
        "com.elnovan.tokyo.Radio177870.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_SAVED =
        "com.elnovan.tokyo.Radio177870.PlaylistManager.broadcast.PLAYLIST_SAVED";

    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
        "com.elnovan.tokyo.Radio177870.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    
    private static final String BROADCAST_PLAYLIST_EXPANDED =
        "com.elnovan.tokyo.Radio177870.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    
    /**
     * Sent with loaded and expanded broadcasts, and with error broadcasts when a playlist is
     * involved.
     */
    static final String EXTRA_PLAYLIST_ID =
        "com.elnovan.tokyo.PlaylistManager.extra.PLAYLIST_ID";

    private static final String BROADCAST_ERROR =
    	"com.elnovan.tokyo.Radio177870.PlaylistManager.broadcast.ERROR";

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; the product stays within int range before it
     * widens to long.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

    // States
    private volatile boolean cancelled;
    /**
     * Replaced for every load and every save; volatile because onStartCommand and onDestroy read
     * and cancel it on the main thread while the worker uses it.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * In-memory copy of the last status; setStatus keeps it in step with the persisted value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Assigned in onCreate, which runs before any intent is handled, so every broadcast path can
     * use it.
     */
    private android.support.v4.content.LocalBroadcastManager localBroadcastManager;

    /**
     * Set only while expanding; onStartCommand and onDestroy cancel it from the main thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    
    /**
     * Creates an intent that loads a playlist from the given file.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Explicit intent naming this class, so only this service receives it.
        Intent intent = new Intent(ACTION_LOAD, null, context,
            Radio177870_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // 0 disables the age check
        return intent;
    }
        
    public Radio177870_PlaylistManager() {
        super("Radio177870_PlaylistManager");
    }

    /**
     * Returns the loaded playlist only when the loader finished without cancellation or failure
     * and the file passes the age check; otherwise it returns null and leaves a status (STALE,
     * NOT_FOUND, ERROR_LOADING) for the caller to report.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    	Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        
        if (loader != null) {
            try {
                // The clock is read before loading, so the age is measured from when the request
                // began rather than from when reading finished.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
    
                // If the loader ends up cancelled or failed, nothing is read and null is
                // returned with the status left as it was.
                if ((!loader.isCancelled()) && (!loader.hasFailed())) {               
                    long age = now - loader.timestamp;
    
                    // A zero or negative limit skips the check. With the default of 86,400,000 ms,
                    // a file stamped 90,000,000 ms ago is STALE, and so is one stamped in the
                    // future, where the age is negative.
                    if ((maxAgeMillis > 0) && ((age < 0 || age > maxAgeMillis))) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    
                    // The playlist is pulled from the loader only after the age check, so a stale
                    // file yields null.
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    
                }
                
            } catch (FileNotFoundException e) {
                // A missing file is an expected case, so it gets its own status and no stack
                // trace.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return playlist;
    }

    /**
     * Reads the persisted status, falling back to UNKNOWN when none has been written yet, so
     * callers without a service instance can see what the last job did.
     */
    static PlaylistStatus getStoredStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Dropping the trailing dot of the prefix gives the preferences name
        // "com.elnovan.tokyo.Radio177870.PlaylistManager", the same file saveStatus writes.
        SharedPreferences prefs = context.getSharedPreferences(
            ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1),
            Context.MODE_PRIVATE);
        
        if (prefs != null) {               
            if (prefs.contains("STATUS")) {
                String statusName = prefs.getString(
                    "STATUS", PlaylistStatus.UNKNOWN.name());          
                // The stored string must be an exact PlaylistStatus constant name; saveStatus
                // writes it with name(), which gives one.
                status = PlaylistStatus.valueOf(statusName);
            }
        }
        
        return status;
    }
    
    /**
     * A compile-time constant, so getStoredStatus can use it above this declaration.
     */
    private static final String ACTION_PREFIX =
        "com.elnovan.tokyo.Radio177870.PlaylistManager.";
    public static String getActionPrefix() {
		return ACTION_PREFIX;
	}


	/**
     * Keep track of which playlist to expand (or save), based on the current
     * playlist.
     */
    private static Playlist currentPlaylist = null;
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
        
    /**
     * Shared by every instance and by outside callers; expand and save act on whatever was stored
     * here last.
     */
    static void setCurrentPlaylist(Playlist playlist) {
		Radio177870_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Rejects a null playlist or a null or empty filename with ERROR_SAVING and an error
	 * broadcast; otherwise writes through a loader and ends in SAVED with a saved broadcast, or
	 * ERROR_SAVING if an IOException is thrown.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) ||
                ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);   
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // The loader field is reused for saving; because status is SAVING at this point, onDestroy
        // leaves this loader running.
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

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Each status change is also persisted, so the static query methods reflect it at once.
     */
    private void setStatus(PlaylistStatus s) {
        status = s;

        saveStatus("STATUS", s);
    }


    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();

        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        localBroadcastManager.sendBroadcast(intent);
    }
    
    /**
     * commit() writes synchronously on the worker thread, so the value is stored before any
     * broadcast that follows.
     */
    private void saveStatus(String name, PlaylistStatus status) {               
        SharedPreferences prefs = getSharedPreferences(
            ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1),
            Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(name, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The broadcast reports the current status field, so callers must call setStatus before this
     * to send the right error.
     */
    private void broadcastError(String filename, String playlistId) {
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

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Based only on the persisted status, so it stays true after the service stops if EXPANDING
     * was the last status written.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (getStoredStatus(context) == PlaylistStatus.EXPANDING);
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStoredStatus(context);
        return ((status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING));
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStoredStatus(context);
        return ((status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        
        // Broadcasts are local to this app's process and are never sent system-wide.
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Saving has to be allowed to complete, if it has started
        if ((status != PlaylistStatus.SAVING) && (loader != null) &&
                (loader.isRunning() || loader.isPending())) {
            // The loader is marked cancelled by setting its state directly; this skips loaders in
            // the middle of a save so the file is finished.
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        
        if ((expander != null) &&
                (expander.isRunning() || expander.isPending())) {
            // An expansion that is running or pending is cancelled outright; unlike loading, no
            // status exempts it.
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            
            if (ACTION_LOAD.equals(action)) {
                // LOADING is recorded before the filename is checked, so a persisted status always
                // shows that a load was attempted.
                setStatus(PlaylistStatus.LOADING);                
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Intents from createLoadIntent pass 0 and skip the age check; intents without
                // this extra get the one-day default.
                final long maxAgeMillis = intent.getLongExtra(
                    EXTRA_MAX_AGE_MILLISECS,
                    DEFAULT_MAX_AGE_MILLISECS);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);                   
                    broadcastError(filename, null);
                } else {                    
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    
                    // Cancellation is checked before the result, so a playlist that finished
                    // loading just as CANCEL arrived is discarded and reported as
                    // CANCELLED_LOADING.
                    if (cancelled || ((loader != null) && loader.isCancelled()) ||
                        ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);                    
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist and AudioService are updated before the
                            // broadcast, so receivers that call getCurrentPlaylist see the new
                            // one.
                            setCurrentPlaylist(playlist);
                            AudioService.onPlaylistLoaded(playlist);
                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(loadedIntent);
                        }
                    } else {
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why nothing loaded: STALE, NOT_FOUND,
                        // ERROR_LOADING, or LOADING when the loader failed without throwing.
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        localBroadcastManager.sendBroadcast(notLoadedIntent);	           
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expansion works on the stored current playlist, so a load (or
                // setCurrentPlaylist) has to happen first.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = getCurrentPlaylist();

                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);                   
                    broadcastError(null, null);
                } else {
                    String playlistId = playlist.id;
                    Playlist expandedPlaylist = null;
                    int filesResId = intent.getIntExtra(
                        EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(
                        EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(
                        EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off whatever the flag says; a null filename
                    // still follows the flag.
                    boolean saveAfterExpansion =
                        (("".equals(filename) ? false :
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                false)));
                    
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);                    
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources res = getResources();

                        if (res != null) {
                            // The expander starts from the current playlist's id and folder and
                            // copies its existing entries and modes, so the resource arrays are
                            // added to that playlist rather than replacing it.
                            this.expander = new Playlist.PlaylistExpander(playlist.id,
                                playlist.folder);
                            
                            if (expander != null) {
                                String[] files = null;
                                String[] titles = null;
                                String[] descriptions = null;
                                String[] trackTypes = null;
                                
                                files = res.getStringArray(filesResId);
                                titles = res.getStringArray(titlesResId);
                                descriptions =
                                    res.getStringArray(descriptionsResId);
                                trackTypes = res.getStringArray(trackTypesResId);
                                
                                expander.files = playlist.files;
                                expander.titles = playlist.titles;
                                expander.descriptions =
                                    playlist.descriptions;
                                expander.trackTypes =
                                    playlist.trackTypes;
                                expander.shuffleMode = playlist.shuffleMode;
                                expander.repeatMode = playlist.repeatMode;
                                // Each of the four resource arrays is read through its id before
                                // expand runs; build produces the new playlist.
                                expandedPlaylist = expander.expand(files, titles,
                                    descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Only the expander's own cancelled state is checked here; a CANCEL seen
                    // before expansion began returned early above.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);                 
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // As with loading, AudioService and the shared playlist are updated before
                        // the expanded broadcast is sent.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        
                        if (expandedPlaylist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(expandedPlaylist);
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            localBroadcastManager.sendBroadcast(expandedIntent);
                        }

                        // Saving runs after the expanded broadcast, so receivers get EXPANDED
                        // first and then SAVED or an error.
                        if (saveAfterExpansion) {
                            /* This will cause a broadcast of the PLAYLIST_SAVED
                               event */
                            savePlaylist(expandedPlaylist, filename);
                        }                        
                        
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);                   
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever the shared current playlist holds to the given file; savePlaylist
                // handles a missing playlist or filename.
                setStatus(PlaylistStatus.SAVING);

                final Playlist playlist = getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);
             } else if (ACTION_CANCEL.equals(action)) {
               // Handled in onStartCommand
             }
             
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            
            // This runs on the main thread as the intent arrives, before the worker reaches it, so
            // it can interrupt a load or expansion already in progress.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                
                if (expander != null) {
                	expander.cancel();
                }

                // stopSelf leads to onDestroy, which cancels again; doing it here as well means
                // the work stops even before the service is torn down.
                stopSelf();
            }
         }

        // The superclass still queues the intent, so CANCEL later reaches onHandleIntent, which
        // does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
        
}
