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
 * {@link IntentService} that loads, expands and saves playlists on a worker
 * thread. It reports its progress through local broadcasts and a status that
 * is persisted in the shared preferences.
 */
public class Radio177878_PlaylistManager extends IntentService {
    public static final String ACTION_PREFIX = "com.elnovan.tokyo.Radio177878.PlaylistManager.";
    /**
     * The store name is the action prefix minus its trailing dot,
     * "com.elnovan.tokyo.Radio177878.PlaylistManager". getStatus and saveStatus both use it, so
     * they share one preference file.
     */
    public static final String PREF_STORE_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);

    /**
     * Passes a max age of 0, which turns off the age check in loadPlaylist. An intent without this
     * extra falls back to the one-day default in onHandleIntent instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio177878_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Action to load a playlist from a file. You must provide the file path
     * in {@link #EXTRA_FILENAME} and (optionally) the maximum allowable age (in
     * milliseconds) of the loaded file in {@link #EXTRA_MAX_AGE_MILLISECS}.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    /**
     * Action to expand the shared playlist using the string-array resources
     * whose IDs are given in the files, titles, descriptions and track types
     * extras. If {@link #EXTRA_SAVE_AFTER_EXPANDING} is set, the result is
     * saved to the path given in {@link #EXTRA_FILENAME}.
     */
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    /**
     * Action to save the shared playlist to a file. You must provide the file
     * path in the {@link #EXTRA_FILENAME} extra.
     */
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    /**
     * Action to cancel any in-progress operation.
     */
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    /**
     * Extra containing a file path - used for input on {@link #ACTION_LOAD} and
     * {@link #ACTION_SAVE}.
     */
    private static final String EXTRA_FILENAME =
            "com.elnovan.tokyo.PlaylistManager.extra.FILENAME";
    /**
     * Extra for indicating the maximum allowable age in milliseconds to load
     * a playlist from the file store. If the file is older than this amount of
     * time, it is discarded, akin to not being able to find the file.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.elnovan.tokyo.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Extra used to carry the resource ID of the array of raw (unprocessed)
     * entries that will serve as the basis of an "expanded" playlist. Used
     * during {@link #ACTION_EXPAND}.
     */
    private static final String EXTRA_FILES_RES_ID =
            "com.elnovan.tokyo.PlaylistManager.extra.FILES_RES_ID";
    /**
     * Extra used to carry the resource ID of the array of titles to be applied
     * to the playlist tracks defined in the {@link #EXTRA_FILES_RES_ID}
     * resource.
     */
    private static final String EXTRA_TITLES_RES_ID =
            "com.elnovan.tokyo.PlaylistManager.extra.TITLES_RES_ID";
    /**
     * Extra used to carry the resource ID of the array of descriptions to be
     * applied to the playlist tracks defined in the {@link #EXTRA_FILES_RES_ID}
     * resource.
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.elnovan.tokyo.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    /**
     * Extra used to carry the resource ID of the array of track types to be
     * applied to the playlist tracks defined in the {@link #EXTRA_FILES_RES_ID}
     * resource.
     */
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.elnovan.tokyo.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Extra indicating whether to save the playlist immediately after expanding
     * it. The playlist will be saved to the file path specified in
     * {@link #EXTRA_FILENAME}.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.elnovan.tokyo.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String PREF_STATUS = "STATUS";

    /**
     * Extra for providing the status of the Playlist Manager.
     * val == the name of a {@link PlaylistStatus}
     */
    public static final String EXTRA_STATUS =
            "com.elnovan.tokyo.PlaylistManager.extra.STATUS";

    /**
     * Extra used to carry the ID of the playlist concerned.
     * val == String
     */
    private static final String EXTRA_PLAYLIST_ID = "com.elnovan.tokyo.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * This is the deeply scoped action prefix for broadcasts delivered by the
     * playlist manager.
     */
    public static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";
    /**
     * This action will result in a {@link #EXTRA_FILENAME} indicating the file
     * path of a successfully loaded playlist.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
    /**
     * This action will indicate that a playlist was not loaded. Think if it as
     * the complement of {@link #BROADCAST_PLAYLIST_LOADED}. The
     * {@link #EXTRA_FILENAME} extra will allow you to filter for a specific
     * action on a specific file.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
    /**
     * This action will occur when a playlist has been successfully expanded
     * from a previously [successfully] loaded playlist.
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
    /**
     * This action will occur when a playlist has been successfully saved.
     */
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";

    /**
     * This action indicates that the play list manager encountered a problem
     * attempting to process a request.
     */
    public static final String BROADCAST_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     * setStatus keeps the persisted copy in step with it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The most recently loaded/expanded playlist is stored here. You can
     * retrieve it via the {@link #getSharedPlaylist()} method.
     */
    private static Playlist sharedPlaylist;

    /**
     * Keep a reference to the utility object responsible for loading any
     * playlist updates.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * Responsible for expanding the most recently loaded playlist.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    /** Indicates whether the current operation (if any) was cancelled. */
    private volatile boolean cancelled;

    /**
     * Local broadcasts only reach components within the same process as this
     * service.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * IntentService uses this name for its worker thread.
     */
    public Radio177878_PlaylistManager() {
        super("Radio177878_PlaylistManager");
    }

    /**
     * Helper method to load a playlist. If an error occurs, null is returned
     * and {@link #status} is updated accordingly.
     * See {@link #BROADCAST_PLAYLIST_LOADED} to get notified when the playlist
     * load is successful.
     *
     * @param filename The path to the file from which a
     * {@link Playlist.PlaylistLoader} should be
     *   able to read data to populate a playlist.
     * @param maxAgeMillis The maximum age of the loaded file. If the loaded file is
     *   a [valid] playlist file that is also below this age level, no error is
     *   recorded, and {@link #status} is set to {@link PlaylistStatus#FRESH};
     *   otherwise it is set to {@link PlaylistStatus#STALE}. Use 0 to disable
     *   this check.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader == null) return playlist;
        try {
            // The time is taken before the load, so time spent reading the file does not add to
            // the age. Example: with maxAgeMillis 86400000 and a file modified 25 hours earlier,
            // the age is 90000000, which is STALE.
            long now = System.currentTimeMillis();
            playlistLoader.load(this, filename);
            // If the loader ends cancelled or failed without throwing, status is left unchanged
            // and null is returned.
            if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                long lastModified = playlistLoader.timestamp;
                long age = now - lastModified;
                // A negative age means the modification time lies in the future, and that also
                // counts as stale. A stale file is not built, so the caller gets null.
                if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                }
                else {
                    playlist = playlistLoader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                }
            }
        }
        catch (FileNotFoundException ignored) {
            // FileNotFoundException extends IOException, so its handler must stay ahead of the
            // general IOException handler or this status is never reached.
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Convenient method of fetching the status this manager stores in the
     * persistent preferences.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PREF_STORE_NAME,
                Context.MODE_PRIVATE);
        // With no stored value, or no preferences, the result is UNKNOWN.
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            String val = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException for a name that is not a constant. Renaming
            // a PlaylistStatus constant therefore breaks reading a status that was persisted
            // earlier.
            status = PlaylistStatus.valueOf(val);
        }

        return status;
    }

    public static String getActionPrefix() { return ACTION_PREFIX; }

    /**
     * Convenience setter for the sharedPlaylist. Keep in mind that multiple
     * broadcasts will trigger the code to set this value. If you need to react
     * to one in particular, try listening for them out;
     * e.g., see {@link #BROADCAST_PLAYLIST_EXPANDED}.
     */
    static void setSharedPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null or empty filename is rejected before any I/O. The error broadcast then carries no
        // filename extra when it is null.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // Once status is SAVING, onDestroy leaves playlistLoader alone, so a save under way is not
        // flagged cancelled.
        setStatus(PlaylistStatus.SAVING);
        // This replaces the field, so a cancel or onDestroy now acts on the saving loader rather
        // than on any earlier loading one.
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader == null) return;
        try {
            playlistLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        }
        catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Centralizes our setting of the {@link #status} instance var and persists
     * the status.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // The status is persisted before the caller broadcasts, so receivers that call getStatus
        // see the new value.
        saveStatus(PREF_STATUS, status);
    }

    /**
     * This manager can broadcast a message indicating that a playlist has been
     * saved to the file store.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        // An intent category must also appear in a receiver's IntentFilter, so receivers have to
        // register with CATEGORY_DEFAULT. The same applies to every broadcast here.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Store raw string representation of the last {@link #status}. Use
     * {@link #getStatus(ContextWrapper)} to retrieve the last value for the
     * manager.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREF_STORE_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, status.name());
                // commit writes synchronously. setStatus is only reached from onHandleIntent,
                // which runs on the worker thread.
                prefsEditor.commit();
            }
        }
    }

    /**
     * This manager can broadcast a message to indicate an error occurred.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // This reports the current status, so every caller sets the failure status before calling
        // here.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcast.putExtra(EXTRA_FILENAME, filename);
        if (playlistID != null)
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistID);

        broadcastManager.sendBroadcast(broadcast);
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    /**
     * These checks read the persisted status, so they report the last value written even when no
     * service instance is running.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        // EXPANDING counts as loading here, and also as saving in isSaving.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // onHandleIntent broadcasts through this, which relies on onCreate having run before any
        // intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Called by the system to notify a Service that it is no longer used and is
     * being removed.  The service should clean up any resources it holds (threads,
     * registered receivers, etc) at this point.
     */
    @Override
    public void onDestroy() {
        // An in-progress save is not flagged cancelled. A load is cancelled only while the loader
        // reports loading or saving.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null) {
                if (playlistLoader.isRunning() || playlistLoader.isPending())
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (playlistExpander != null) {
            if (playlistExpander.isRunning() || playlistExpander.isPending())
                playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the filename is checked, so even a rejected request
                // passes through LOADING first.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default of 86400000 ms (24 hours) applies only when the extra is absent.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000l);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked before the result, so a cancel discards even a
                    // successfully loaded playlist.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
                            || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist == null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);

                        broadcastManager.sendBroadcast(broadcast);
                    }
                    else if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // sharedPlaylist is set before the broadcast, so receivers calling
                        // getSharedPlaylist get this playlist.
                        sharedPlaylist = playlist;
                        AudioService.onPlaylistLoaded(playlist);
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // This expands whichever playlist was stored last, whether it was loaded or
                // expanded.
                Playlist playlist = sharedPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = playlist.id;
                // The resource IDs default to 0, which is not a valid resource ID. getStringArray
                // then throws Resources.NotFoundException, so all four extras are required.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test. savePlaylist then rejects it with
                // ERROR_SAVING.
                final boolean saveToFile = !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist expanded = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                }
                else if (playlist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        playlistExpander = new Playlist.PlaylistExpander(playlist.id,
                                playlist.folder);

                        if (playlistExpander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descs = res.getStringArray(descsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            // These copy the source playlist's lists and modes, so the expanded
                            // playlist keeps its entries, shuffle mode and repeat mode.
                            playlistExpander.files = playlist.files;
                            playlistExpander.titles = playlist.titles;
                            playlistExpander.descriptions = playlist.descriptions;
                            playlistExpander.trackTypes = playlist.trackTypes;
                            playlistExpander.shuffleMode = playlist.shuffleMode;
                            playlistExpander.repeatMode = playlist.repeatMode;
                            expanded = playlistExpander.expand(files, titles, descs, trackTypes)
                                    .build();
                        }
                    }
                }

                // Cancellation takes precedence over any result the expander produced.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else if (expanded == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else if (expanded != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expanded);

                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // This replaces the shared playlist before broadcasting, so a later EXPAND or
                    // SAVE works on the expanded one.
                    sharedPlaylist = expanded;
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);

                    broadcastManager.sendBroadcast(broadcast);

                    // The save runs after the EXPANDED broadcast, so the persisted status moves on
                    // to SAVING and then SAVED or ERROR_SAVING.
                    if (saveToFile) {
                        savePlaylist(expanded, filename);
                    }
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // With no shared playlist, savePlaylist records ERROR_SAVING and broadcasts an
                // error.
                savePlaylist(sharedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Do nothing here; the override of onStartCommand handles
                // canceling.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued. A cancel therefore
        // takes effect at once instead of waiting behind queued work. The intent is still queued,
        // and onHandleIntent ignores it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if (playlistLoader != null) {
                // loadPlaylist checks isCancelled after load returns, so setting the state here
                // makes it discard the result.
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }

            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
