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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio177874_PlaylistManager extends IntentService {

    // The status of the Playlist Manager.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // The playlist that is currently loaded.
    private static Playlist currentPlaylist = null;

    // The key prefix of this playlist manager's actions and broadcasts.
    private static final String KEY_PREFIX = "com.elnovan.tokyo.Radio177874.PlaylistManager.";

    // The name of the SharedPreferences file that holds the status.
    private static final String PREFS_NAME = "com.elnovan.tokyo.Radio177874.PlaylistManager";

    // The playlist loader that is used for the current load operation.
    private volatile PlaylistLoader loader;

    // The playlist expander that is used for the current expand operation.
    private volatile PlaylistExpander expander;

    // The LocalBroadcastManager for sending broadcasts to local receivers.
    private LocalBroadcastManager broadcastManager;

    // Whether the playlist manager has been cancelled.
    // Once cancelled, it will not load or expand anything.
    private volatile boolean cancelled;

    /**
     * Creates an IntentService.  Invoked by your subclass's constructor.
     */
    public Radio177874_PlaylistManager() {
        // The name is given to the IntentService worker thread; each intent in onHandleIntent runs
        // there one at a time.
        super("Radio177874_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Create a LocalBroadcastManager for sending broadcasts locally.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel any ongoing load operations.
        if (status != PlaylistStatus.SAVING) {
            // While saving, the loader field holds the save loader (savePlaylist reuses it), so it
            // is left running to let the save finish.
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // Cancel any ongoing expand operations.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        // IntentService quits its worker looper here, so intents still queued are not handled.
        super.onDestroy();
    }

    /**
     * This runs on the main thread, so a cancel takes effect while a load or expand is still
     * running on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel if a cancel intent is received.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Do not start any more playlist loads or expands.
                cancelled = true;

                // Stop the loader.
                if (loader != null) {
                    loader.state = PlaylistLoader.LoaderState.CANCELLED;
                }

                // Stop the expander.
                if (expander != null) {
                    expander.cancel();
                }

                // Stop this service.
                stopSelf();
            }
        }

        // Every intent, the cancel intent included, is still queued to onHandleIntent; a cancel
        // matches no action there and does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Load the specified M3U playlist.

                // Set the status of the Playlist Manager.
                setStatus(PlaylistStatus.LOADING);

                // Get loading parameters from the intent.
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the limit is 24 hours (24 × 60 × 60 × 1000 = 86400000 ms).
                // createLoadIntent sends 0, which turns the age check off.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                if (filename != null && !"".equals(filename)) {
                    // The load runs synchronously. Its result is discarded if the manager, the
                    // loader or an expander still held in the field has been cancelled.
                    final Playlist playlist = loadPlaylist(filename, maxAge);

                    // Set the current playlist if it has been loaded successfully.
                    // Do not set the current playlist if this load operation has been cancelled.
                    if (!cancelled && (loader == null || !loader.isCancelled()) &&
                            (expander == null || !expander.isCancelled())) {
                        // A null playlist is reported with the status loadPlaylist left: STALE,
                        // NOT_FOUND or ERROR_LOADING, or still LOADING when the loader reported a
                        // failure.
                        if (playlist != null) {
                            // The playlist has been loaded successfully.
                            // Remember the loaded playlist so that it can be restored.
                            AudioService.onPlaylistLoaded(playlist);
                            this.broadcastPlaylistLoaded(filename, playlist);
                        }
                        else {
                            // The playlist was not loaded successfully.
                            this.broadcastPlaylistNotLoaded(filename);
                        }
                    }
                    else {
                        // The operation has been cancelled.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        // broadcastError reads the status field, so setStatus must come before it.
                        this.broadcastError(filename, null);
                    }
                }
                else {
                    // No filename was given.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                }

            }
            else if (ACTION_EXPAND.equals(action)) {
                // Expand the current playlist.

                // Set the status of the Playlist Manager.
                setStatus(PlaylistStatus.EXPANDING);

                // Get the playlist to expand.
                final Playlist originalPlaylist = currentPlaylist;
                // currentPlaylist is read once, so a later setCurrentPlaylist call cannot change
                // the playlist being expanded.
                String originalPlaylistId = null;
                Playlist expandedPlaylist = null;
                if (originalPlaylist != null) {
                    originalPlaylistId = originalPlaylist.id;
                }
                else {
                    // An error occurred.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                    return;
                }

                // Get expansion parameters from the intent.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing (null) filename passes this test, but savePlaylist then rejects it and
                // reports ERROR_SAVING.
                final boolean repeat = (!"".equals(filename)) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // Set up the expander.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, originalPlaylist.id);
                    return;
                }
                else if (originalPlaylist != null) {
                    final Resources res = this.getResources();
                    if (res != null) {
                        // Create a new expander.
                        expander = new PlaylistExpander(originalPlaylist.id, originalPlaylist.folder);
                        if (expander != null) {
                            final String[] files = res.getStringArray(filesResId);
                            final String[] titles = res.getStringArray(titlesResId);
                            final String[] descriptions = res.getStringArray(descResId);
                            final String[] trackTypes = res.getStringArray(trackTypesResId);

                            // Set up the new playlist parameters.
                            expander.files = originalPlaylist.files;
                            expander.titles = originalPlaylist.titles;
                            expander.descriptions = originalPlaylist.descriptions;
                            expander.trackTypes = originalPlaylist.trackTypes;
                            expander.shuffleMode = originalPlaylist.shuffleMode;
                            expander.repeatMode = originalPlaylist.repeatMode;

                            // Expand the playlist.
                            expandedPlaylist = expander.expand(files,
                                    titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // Cancel the operation if the playlist expansion has been cancelled.
                // Do not allow any playlist to be set if this expansion operation has been cancelled.
                if (expander != null && expander.isCancelled()) {
                    // A cancel that arrives during expand() discards the result and leaves
                    // currentPlaylist unchanged.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, originalPlaylistId);
                    return;
                }

                // Set the current playlist if it has been expanded successfully.

                if (expandedPlaylist != null) {
                    // The playlist has been expanded without errors.
                    setStatus(PlaylistStatus.EXPANDED);

                    // Remember the expanded playlist so that it can be restored.
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    // Broadcast the event.
                    this.broadcastPlaylistExpanded(
                        originalPlaylist, originalPlaylistId, expandedPlaylist
                    );

                    // Optionally save the playlist.
                    if (repeat) {
                        // The save runs after the broadcast, so currentPlaylist is already the
                        // expanded playlist. The save then replaces EXPANDED with SAVED or
                        // ERROR_SAVING.
                        savePlaylist(expandedPlaylist, filename);
                    }
                }
                else {
                    // An error occurred.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, originalPlaylistId);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Save the current playlist.

                // Set the status of the Playlist Manager.
                setStatus(PlaylistStatus.SAVING);

                // Get the parameters from the intent.
                final Playlist currentPlaylist = getCurrentPlaylist();
                // A null current playlist or a null or empty filename ends in ERROR_SAVING and an
                // error broadcast.
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Save the playlist.
                savePlaylist(currentPlaylist, filename);
            }
        }
    }

    /**
     * Attempts to load the specified M3U playlist.
     * @param filename The name of the M3U playlist file.
     * @param maxAgeMillis The maximum age (in milliseconds) of the playlist file, or 0 for no limit.
     * @return The playlist, or null if unsuccessful.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist;

        // Load the playlist.
        loader = new PlaylistLoader();
        if (loader != null) {
            try {
                // Age is measured from the start of the request. For example, with a start of
                // 1000000000, lastModified 900000000 and a limit of 86400000, the age is
                // 100000000, so the file is STALE.
                final long timeStartMillis = System.currentTimeMillis();
                loader.load(this, filename);
                // On a cancel or failure the status stays as the caller set it (LOADING).
                if (loader.isCancelled() || loader.hasFailed()) {
                    // The loader has been cancelled, or an error has occurred.
                    playlist = null;
                }
                else {
                    // Check the age of the file.
                    final long lastModifiedMillis = loader.timestamp;
                    final long ageInMillis = timeStartMillis - lastModifiedMillis;
                    // A limit of 0 or less disables the check. A negative age means the file's
                    // modification time is later than the start time, and that is also treated as
                    // stale.
                    if (maxAgeMillis > 0L && (ageInMillis < 0L || ageInMillis > maxAgeMillis)) {
                        // The file is too old.
                        playlist = null;
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        // The file is not old, so extract the playlist.
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            }
            catch (FileNotFoundException e) {
                // The file was not found.
                playlist = null;
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // or this branch is never reached.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                playlist = null;
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        else {
            // An error occurred.
            playlist = null;
        }

        return playlist;
    }

    /**
     * Saves the specified M3U playlist.
     * @param playlist The Playlist.
     * @param filename The name of the M3U playlist file.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        // Save the playlist.
        if (playlist != null && filename != null && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // Saving reuses the loader field. onDestroy checks for SAVING so that it does not
            // cancel this loader.
            loader = new PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    this.broadcastPlaylistSaved(filename);
                    // Only a completed save returns here. Null or empty input and an IOException
                    // fall through to ERROR_SAVING.
                    return;
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }

    /**
     * The status is also persisted so that the static readers can see it from any context without
     * a reference to the service.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writePrefString(STATUS, status);
    }

    private void writePrefString(String key, PlaylistStatus value) {
        // Get a SharedPreferences editor.
        SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The status is stored by constant name and read back with valueOf. Renaming a
                // constant makes a stored value fail to parse.
                editor.putString(key, value.name());
                // commit() writes synchronously. Every setStatus call runs on the worker thread,
                // not the main thread.
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            // currentPlaylist is set before sending, so receivers that call getCurrentPlaylist see
            // the new playlist.
            currentPlaylist = playlist;

            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            this.broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status tells receivers why the load failed, for example STALE or NOT_FOUND.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist originalPlaylist,
                                           String originalPlaylistId, Playlist expandedPlaylist) {
        if (expandedPlaylist != null) {
            final Intent intent = new Intent();
            intent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            // The expanded playlist becomes current before receivers are notified.
            currentPlaylist = expandedPlaylist;

            intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

            this.broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is read when the broadcast is sent, so callers set it first.
        intent.putExtra(EXTRA_STATUS, status.name());
        // A null filename or id is left out, so receivers get null from getStringExtra.
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Creates an intent for loading the specified playlist, regardless of its age.
     * @param context The context.
     * @param filename The name of the M3U playlist file.
     * @return The intent.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context,
                Radio177874_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // The cast matters: getLongExtra returns its default (24 hours) for an int extra, so a
        // plain 0 would not disable the age check.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
        return intent;
    }

    /**
     * Returns UNKNOWN if no status has ever been written. A stored name that is not a constant
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * These helpers report the last persisted status. It stays set after the service stops, until
     * the next setStatus call.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * The static field is shared by every service instance in the process and is not persisted.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    public static String getKeyPrefix() {
        return KEY_PREFIX;
    }

    // Broadcast actions sent through the LocalBroadcastManager.
    private static final String ACTION_BROADCAST_PLAYLIST_LOADED =
            KEY_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED =
            KEY_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED =
            KEY_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED =
            KEY_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_BROADCAST_ERROR =
            KEY_PREFIX + "broadcast.ERROR";

    // Key for SharedPreferences.
    private static final String STATUS = "STATUS";

    // Actions handled by this service.
    // The intent should specify the extras specified in the EXTRA_* constants.
    private static final String ACTION_LOAD =
            KEY_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND =
            KEY_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE =
            KEY_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL =
            KEY_PREFIX + "action.CANCEL";

    // Extras for intents.
    private static final String EXTRA_STATUS = "com.elnovan.tokyo.PlaylistManager.extra.STATUS";
    /**
     * Extra keys use their own prefix, not KEY_PREFIX. Senders and receivers must use these exact
     * strings.
     */
    private static final String EXTRA_FILENAME = "com.elnovan.tokyo.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.elnovan.tokyo.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.elnovan.tokyo.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.elnovan.tokyo.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.elnovan.tokyo.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.elnovan.tokyo.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.elnovan.tokyo.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
        "com.elnovan.tokyo.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
}
