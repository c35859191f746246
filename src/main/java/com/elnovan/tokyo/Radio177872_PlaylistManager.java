/*
 * Loads a Playlist from an index file, expands the current playlist with string-array resources,
 * and saves it back to a file. LOAD, EXPAND and SAVE intents run one at a time on the
 * IntentService worker thread, while CANCEL is acted on at once in onStartCommand by flagging the
 * shared loader and expander. Each step records a PlaylistStatus both in a field and in
 * SharedPreferences, so other components can query progress through the static getStatus helpers
 * without a service instance. Results go out as local broadcasts carrying the filename, playlist
 * id or status name, and a loaded or expanded playlist is kept in a static field and handed to
 * AudioService.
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

public class Radio177872_PlaylistManager extends IntentService {

    /*
     * CLASS MEMBERS
     */

    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status;
    /**
     * Holds the loader of the latest load or save; the main thread sets its state to CANCELLED on
     * CANCEL or destruction to stop its work.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only ever set to true, by a CANCEL intent. Later LOAD and EXPAND requests handled by the
     * same service instance then report cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives a single service instance. LOAD and EXPAND replace it, EXPAND and
     * SAVE read it, and callers reach it through getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    
    
    /*
     * CONSTANTS
     */

    // Prefix of the actions and broadcasts of the Radio177872_PlaylistManager service.
    private static final String ACTION_PREFIX = "com.elnovan.tokyo.Radio177872.PlaylistManager.";

    // Actions handled by the service.
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    // Broadcasts sent by the service.
    private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    /**
     * Carries the status name, so a receiver can tell a stale index from a missing file or a read
     * error.
     */
    private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    /**
     * Sent for failures and cancellations of every action, with the status name plus the filename
     * or playlist id when known.
     */
    private static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    
    // Keys for extra data of the intents received and broadcast by the Radio177872_PlaylistManager service.
    private static final String EXTRA_FILENAME = "com.elnovan.tokyo.PlaylistManager.extra.FILENAME";
    /**
     * These keys use the prefix "com.elnovan.tokyo.PlaylistManager.extra." rather than
     * ACTION_PREFIX, so senders and receivers must use these exact strings.
     */
    private static final String EXTRA_STATUS = "com.elnovan.tokyo.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.elnovan.tokyo.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.elnovan.tokyo.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.elnovan.tokyo.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.elnovan.tokyo.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.elnovan.tokyo.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * A value of 0 turns off the staleness check in loadPlaylist. When the extra is missing,
     * onHandleIntent falls back to 86400000 ms, which is one day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.elnovan.tokyo.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Only honoured when the filename extra is not the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.elnovan.tokyo.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    // SharedPreferences file name
    private static final String PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);

    // SharedPreferences keys
    private static final String STATUS = "STATUS";    
    
    
    /*
     * CONSTRUCTOR
     */
    
    public Radio177872_PlaylistManager() {
        // The string names the worker thread that IntentService creates.
        super("Radio177872_PlaylistManager");
        
        // An in-memory starting value only; it is not written to the preferences until setStatus
        // runs.
        status = PlaylistStatus.UNKNOWN;
    }  

    /*
     * METHODS
     */

    /**
     * Builds an Intent to start the Radio177872_PlaylistManager service with the load action.
     */
    static Intent newLoadIntent(Context context, String filename) {
        // The explicit component makes the intent start this service class.
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio177872_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // With a maximum age of 0, any index that loads without failing is accepted, whatever its
        // timestamp.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    /**
     * Loads a Playlist from an index file.
     * @return  the Playlist or null if not loaded
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {

        // Stays null unless the index loads and passes the age check. The caller treats null as
        // "not loaded".
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {

            try {
                // The time is taken before loading, so the age is measured from when the request
                // started.
                long now = System.currentTimeMillis();

                loader.load(this, filename);
                // On cancel or failure the status is left as LOADING and null is returned. The
                // caller then decides what to broadcast.
                if (!(loader.isCancelled() || loader.hasFailed())) {

                    // index has been loaded successfully.
                    long ageMilliSecs = now - loader.timestamp;

                    // An index that is invalid or older than a defined age is stale and will not be used.
                    if (maxAgeMilliSecs > 0 && (ageMilliSecs < 0 || ageMilliSecs > maxAgeMilliSecs)) {
                        // For example, with a maximum of 86400000 ms and an index written 90000000
                        // ms ago, the age exceeds the maximum, so the index is stale. A negative
                        // age, meaning a timestamp in the future, is stale too.
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                // This catch must come before the IOException catch because FileNotFoundException
                // is a subclass, so a missing file gets its own status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }
    
    /**
     * Saves a playlist in an file.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        
        // Stays true unless the write completes. A null playlist, a null or empty filename and an
        // IOException all end in ERROR_SAVING plus an error broadcast.
        boolean oops = true;
        
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            
            // This replaces the shared loader with one built from the playlist. onDestroy leaves
            // it unflagged while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {                    

                try {
                    loader.save(this, filename);

                    setStatus(PlaylistStatus.SAVED);
                    // The SAVED status is persisted before receivers hear of it, so a receiver
                    // calling getStatus sees SAVED.
                    broadcastPlaylistSaved(filename);
                    oops = false;

                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        
        if (oops) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Broadcasts that the playlist was successfully saved in a file.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * Broadcasts that there was an error while loading, expanding or saving the playlist.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reads the status field at send time, so every caller sets the status before calling
        // this.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * Sets the status and saves it in the shared preferences.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        // Persisting every change lets getStatus and the isXxx helpers see progress from outside
        // the service.
        saveStatus(STATUS, status);        
    }    

    /**
     * Returns the shared status.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus st = PlaylistStatus.UNKNOWN;

        // Static and keyed only by PREFS_NAME, so any context of the app reads the same value this
        // service writes.
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(STATUS)) {
            String st_str = sharedPreferences.getString(STATUS, PlaylistStatus.UNKNOWN.name());
            // The stored string always comes from saveStatus, which writes a constant's name(), so
            // valueOf maps it back to that constant.
            st = PlaylistStatus.valueOf(st_str);
        }

        return st;
    }

    /**
     * Save the status in the shared preferences.
     */
    private void saveStatus(String key, PlaylistStatus st) {

        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor ed = sharedPreferences.edit();
            if (ed != null) {
                ed.putString(key, st.name());
                // commit writes synchronously before returning, so the new status is visible to
                // getStatus as soon as setStatus returns.
                ed.commit();
            }
        }
    }
    
    // Returns the current playlist.
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    // Sets the current playlist.
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    // Checks if we are expanding a Playlist.
    static boolean isExpanding(ContextWrapper context) {
        // Based on the persisted status, which may have been written by an earlier service
        // instance.
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    // Checks if we are loading or expanding a Playlist.
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }
    
    // Checks if we are saving or expanding a Playlist.
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Returns the prefix of the actions and broadcasts.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
    
    
    /*
     * LIFE CYCLE
     */
    
    @Override
    public void onCreate() {
        super.onCreate();
        
        // Must be set before any broadcast. onCreate runs before onHandleIntent, so the worker
        // thread always finds it assigned.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // While saving, the loader is not flagged, so the write it is doing is not signalled to
        // stop.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {

                // The service is being destroyed while an index is being loaded.
                // Signal the loader so it stops I/O.
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // The expander is cancelled whatever the status, if it is still running or pending.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Handled here on the main thread because onHandleIntent processes intents in order. A
            // queued CANCEL would only run after the current load or expand had finished.
            if (ACTION_CANCEL.equals(action)) {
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
        
        // The CANCEL intent is still queued by super. When it reaches onHandleIntent it does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Intents from newLoadIntent always carry 0. The one-day default applies only to
                // intents built without this extra.
                final long maxIndexAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // The error broadcast passes the filename as is, so a null filename gets no
                // filename extra while an empty one is included.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    
                } else {

                    // Loads the playlist.
                    Playlist playlist = loadPlaylist(filename, maxIndexAgeMillisecs);
                    
                    // Cancellation wins even when a playlist was loaded. The expander check also
                    // sees an expander cancelled during an earlier EXPAND on this instance.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        
                    } else if (playlist != null) {

                        // Notifies the application that the playlist has been loaded.
                        if (playlist != null) {
                            Intent bc_intent = new Intent();
                            bc_intent.setAction(ACTION_PLAYLIST_LOADED);
                            bc_intent.addCategory(Intent.CATEGORY_DEFAULT);

                            // The static field is set before AudioService and receivers are told,
                            // so getCurrentPlaylist already returns the new playlist when they
                            // react.
                            Radio177872_PlaylistManager.currentPlaylist = playlist;
                            AudioService.onPlaylistLoaded(playlist);
                            bc_intent.putExtra(EXTRA_FILENAME, filename);
                            bc_intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(bc_intent);
                        } 

                    // If we could not load an index then broadcast an error.
                    } else {
                        Intent bc_intent = new Intent();
                        bc_intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        bc_intent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Here the status is STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist,
                        // or still LOADING when the loader reported failure.
                        bc_intent.putExtra(EXTRA_STATUS, status.name());
                        bc_intent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(bc_intent);
                    }
                }
            } else if (action != null && ACTION_EXPAND.equals(action)) {
                // Expands the current playlist.

                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                
                // Expands the current playlist if there is any.
                Playlist currentPlaylist = getCurrentPlaylist();
                // The id is captured before expanding so error broadcasts can name the playlist
                // that failed.
                final String playlistId = (currentPlaylist != null) ? currentPlaylist.id : null;
                // A missing resource id defaults to 0, and that 0 is passed on to getStringArray.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // "".equals(null) is false, so a null filename with the flag set still asks for a
                // save. savePlaylist then rejects it with ERROR_SAVING.
                final boolean saveAfterExpanding = (!"".equals(filename) 
                          && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                // A cancel from an earlier request ends this one before any resources are read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, (currentPlaylist != null) ? currentPlaylist.id : null);
                    return;
                } else {
            
                    if (currentPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The new expander becomes the shared field, so a CANCEL arriving from
                            // now on can reach it.
                            expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.folder);
                            if (expander != null) {
                                
                                // Read all the expander data pointed by the resource IDs.
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                
                                // The expander starts from the current playlist's lists and modes,
                                // and the resource arrays are passed to expand afterwards.
                                expander.files = currentPlaylist.files;
                                expander.titles = currentPlaylist.titles;
                                expander.descriptions = currentPlaylist.descriptions;
                                expander.trackTypes = currentPlaylist.trackTypes;
                                expander.shuffleMode = currentPlaylist.shuffleMode;
                                expander.repeatMode = currentPlaylist.repeatMode;
                                playlist = expander
                                        .expand(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                }
                
                // A cancel during expand wins over any built playlist.
                if (currentPlaylist != null && expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // Set the index to the service.
                    AudioService.onPlaylistExpanded(playlist);

                    // Notifies the application that the index has been expanded.
                    if (playlist != null) {
                        Intent bc_intent = new Intent();
                        bc_intent.setAction(ACTION_PLAYLIST_EXPANDED);
                        bc_intent.addCategory(Intent.CATEGORY_DEFAULT);

                        // The expanded playlist replaces the current one only after AudioService
                        // has been given it.
                        Radio177872_PlaylistManager.currentPlaylist = playlist;
                        bc_intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(bc_intent);
                    }

                    // The save runs after the EXPANDED broadcast, so receivers get EXPANDED first
                    // and then SAVED or an error.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    // Could not expand index.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // This also covers the case where there was no current playlist, or
                    // getResources returned null.
                    broadcastError(null, playlistId);
                }
                
            } else if (action != null && ACTION_SAVE.equals(action)) {
                
                // savePlaylist sets SAVING again, or ERROR_SAVING when there is no current
                // playlist or no usable filename.
                setStatus(PlaylistStatus.SAVING);
                
                // Get the filename to save to.
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                
                // Save the current Playlist.
                savePlaylist(getCurrentPlaylist(), filename);
            } else if (action != null && ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand().
            }
        }
    }
}
