/*
 * Runs playlist work as a queued background service with three jobs: loading a saved playlist
 * file, expanding the current playlist with entries from string-array resources, and saving the
 * current playlist to a file. onHandleIntent handles one intent at a time on a worker thread and
 * sends each result as a local broadcast. Every status change goes through setStatus, which keeps
 * it in a volatile field and also writes it to shared preferences, so the static query helpers can
 * read it without a service instance. The static currentPlaylist carries the result of a load or
 * expand to later expand and save requests, and onStartCommand acts on cancel requests on the
 * calling thread before they are queued.
 */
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
 * Background service to:
 *  Load a pre-defined playlist
 *  Expand a file playlist to a Playlist object
 *  Save a Playlist object to a playlist file for later use
 */
public class Radio177869_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX = "com.elnovan.tokyo.Radio177869.PlaylistManager.";
    /**
     * Name of the shared-preferences file that holds the persisted status, under the key "STATUS".
     */
    private static final String PREFERENCES_NAME = "com.elnovan.tokyo.Radio177869.PlaylistManager";
    private static final String EXTRA_PREFIX = "com.elnovan.tokyo.PlaylistManager.extra.";

    // Incoming Intent actions
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    // Outgoing Intent broadcast actions
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    // Incoming Intent extra names
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    // Outgoing Intent extra names
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    /**
     * Created in onCreate and used by every broadcast helper, so it is set before any intent is
     * handled.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Status, loader, expander and cancelled are volatile because onHandleIntent writes them on
     * the worker thread while onStartCommand and onDestroy read or change them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;
    private volatile boolean cancelled;

    /**
     * Builds a load request with a maximum age of 0, which turns off the staleness check in
     * loadPlaylist, so any readable file is accepted however old it is.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(Radio177869_PlaylistManager.ACTION_LOAD, null, context, Radio177869_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    /**
     * This returns null when the loader was cancelled or failed, when the file is stale or
     * missing, or on an IO error. In the cancelled or failed case the status is left as the caller
     * set it.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist playlist = null;

        loader = new PlaylistLoader();

        if (loader != null) {
            PlaylistStatus loaderStatus = PlaylistStatus.UNKNOWN;
            try {
                long nowMillis = System.currentTimeMillis();
                loader.load(this, fileName);
                if (loader.isCancelled() || loader.hasFailed()) {
                    return playlist; // playlist is null in this case
                }
                // Age is measured from a clock reading taken before the load started. For example,
                // with now at 1000, a timestamp of 400 and a maximum age of 500, the age is 600,
                // which exceeds 500, so the result is STALE.
                long possibleExpiredAgeMillis = nowMillis - loader.timestamp;
                // A maximum age of 0 or less skips the check. A negative age, meaning the file's
                // timestamp is later than now, also counts as stale.
                if (maxAgeMillis > 0l &&
                        (possibleExpiredAgeMillis < 0l ||
                                possibleExpiredAgeMillis > maxAgeMillis)) {
                    loaderStatus = PlaylistStatus.STALE;
                    setStatus(loaderStatus);
                    return playlist;
                }
                playlist = loader.getPlaylist(this);
                loaderStatus = PlaylistStatus.FRESH;
                setStatus(loaderStatus);
                // The caller hands the playlist to the audio service and sets currentPlaylist.
                return playlist;
            } catch (FileNotFoundException nfe) {
                // This catch must stay before the IOException one, because FileNotFoundException
                // is a subclass and would otherwise be caught as a general read error.
                loaderStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException ioe) {
                ioe.printStackTrace();
                loaderStatus = PlaylistStatus.ERROR_LOADING;
            }
            // Reached only from the two catch blocks, because every path through the try block
            // returns.
            setStatus(loaderStatus);
        }

        return playlist;
    }

    static PlaylistStatus getStatus(ContextWrapper context) {
        SharedPreferences preferences;
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        preferences = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            // setStatus stores only enum names, so valueOf maps the stored string back to a
            // constant; the name of UNKNOWN is just the fallback argument.
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Shared across all callers: LOAD and EXPAND replace it, EXPAND and SAVE read it, and other
     * code reaches it through the static getter and setter.
     */
    private static Playlist currentPlaylist;

    private void savePlaylist(Playlist playlist, String fileName) {
        // An empty or null target, or no playlist, is reported as ERROR_SAVING with a null
        // playlist id in the error broadcast.
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The loader field is replaced by one that wraps the playlist being saved. While
            // status is SAVING, onDestroy leaves this loader alone, although a cancel request in
            // onStartCommand still marks it cancelled.
            loader = new PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(fileName);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(fileName, null);
            }
        }
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // The status is persisted on every change, so the static helpers and other components see
        // the same value as this instance.
        saveStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String name, PlaylistStatus status) {
        SharedPreferences sharedPreferences;
        SharedPreferences.Editor editor;

        sharedPreferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (sharedPreferences != null) {
            editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(name, status.name());
                // commit writes synchronously, so the new status is stored before the worker goes
                // on to the next step or broadcast.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The error broadcast reports the current status field, so callers must call setStatus
        // before broadcastError for the receiver to get the right reason.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status rather than the instance field, so they work from
     * any component that has a context.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public Radio177869_PlaylistManager() {
        super("Radio177869_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Running or pending work is cancelled on shutdown, except that a loader is left alone
        // while the status is SAVING.
        if (status != PlaylistStatus.SAVING &&
                loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String intentAction;
        String fileName;

        if (intent != null) {
            intentAction = intent.getAction();
            if (ACTION_LOAD.equals(intentAction)) { // response BROADCAST_PLAYLIST_LOADED
                // LOADING is persisted before any checks, so it is what remains if the loader
                // fails without throwing.
                setStatus(PlaylistStatus.LOADING);
                fileName = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is missing, a 24-hour limit applies; requests built by
                // createLoadIntent pass 0 instead.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); // 24 hours
                if (fileName != null && !"".equals(fileName)) {
                    Playlist loadedPlaylist = loadPlaylist(fileName, maxAgeMillis);
                    // A cancellation is reported as CANCELLED_LOADING through the error broadcast,
                    // not as not-loaded, even when loadPlaylist returned null because the loader
                    // stopped early.
                    if (cancelled || ((loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (loadedPlaylist != null) {
                        if (loadedPlaylist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before the audio service is told and
                            // before the broadcast goes out, so a later EXPAND or SAVE works on
                            // this playlist.
                            currentPlaylist = loadedPlaylist;
                            AudioService.onPlaylistLoaded(loadedPlaylist);
                            loadedIntent.putExtra(EXTRA_FILENAME, fileName);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                            broadcastManager.sendBroadcast(loadedIntent);
                        }
                    } else {
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status carries the reason, such as STALE, NOT_FOUND or
                        // ERROR_LOADING. It stays LOADING when the loader failed.
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
                        broadcastManager.sendBroadcast(notLoadedIntent);
                    }
                } else {
                    // A null or empty file name is reported as ERROR_LOADING without touching the
                    // loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if (ACTION_EXPAND.equals(intentAction)) { // response BROADCAST_PLAYLIST_EXPANDED
                Playlist preExpandedPlaylist;
                Playlist expandedPlaylist = null;
                String preExpandedPlaylistId;
                Resources resources;
                String[] files;
                String[] titles;
                String[] descriptions;
                String[] trackTypes;
                boolean saveAfterExpanding;
                int filesResId;
                int titlesResId;
                int descriptionsResId;
                int trackTypesResId;

                setStatus(PlaylistStatus.EXPANDING);

                // Expansion always starts from currentPlaylist, so a successful LOAD or a call to
                // setCurrentPlaylist must come first; otherwise the result is ERROR_EXPANDING.
                preExpandedPlaylist = currentPlaylist;
                if (preExpandedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    preExpandedPlaylistId = preExpandedPlaylist.id;

                    // The four resource ids default to 0, which is never a valid resource id, so
                    // callers must supply all four for getStringArray to succeed.
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A null file name passes this check, but savePlaylist then rejects it and
                    // reports ERROR_SAVING.
                    saveAfterExpanding = (!"".equals(fileName) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    // This branch already persists CANCELLED_EXPANDING and broadcasts the error,
                    // and the guard before the final error branch keeps that from being reported a
                    // second time.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, preExpandedPlaylistId);
                    } else if (preExpandedPlaylist == null) {
                        expandedPlaylist = null;
                    } else {
                        resources = getResources();
                        if (resources == null) {
                            expandedPlaylist = null;
                        } else {
                            // Stored in the field so that a cancel request handled on the main
                            // thread can reach the expander while expand is running.
                            expander = new PlaylistExpander(preExpandedPlaylist.id, preExpandedPlaylist.folder);
                            if (expander == null) {
                                expandedPlaylist = null;
                            } else {
                                files = resources.getStringArray(filesResId);
                                titles = resources.getStringArray(titlesResId);
                                descriptions = resources.getStringArray(descriptionsResId);
                                trackTypes = resources.getStringArray(trackTypesResId);

                                // These source fields are copied so the built playlist keeps the
                                // entries and modes of the unexpanded one.
                                expander.files = preExpandedPlaylist.files;
                                expander.titles = preExpandedPlaylist.titles;
                                expander.descriptions = preExpandedPlaylist.descriptions;
                                expander.trackTypes = preExpandedPlaylist.trackTypes;
                                expander.shuffleMode = preExpandedPlaylist.shuffleMode;
                                expander.repeatMode = preExpandedPlaylist.repeatMode;

                                // expand works on the resource arrays together with the copied
                                // source fields, and build produces a new Playlist object.
                                expandedPlaylist = expander
                                        .expand(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }


                    // A cancel that arrives during expansion is checked after expand returns, and
                    // it takes precedence over any result that was produced.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, preExpandedPlaylistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replacing currentPlaylist means a later SAVE request writes the
                            // expanded playlist.
                            currentPlaylist = expandedPlaylist;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }
                        // The save runs after the expanded broadcast, so receivers may see
                        // PLAYLIST_EXPANDED before PLAYLIST_SAVED or the save error.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, fileName);
                        }

                    } else if (status != PlaylistStatus.CANCELLED_EXPANDING) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, preExpandedPlaylistId);
                    }

                }

            } else if (ACTION_SAVE.equals(intentAction)) { // response BROADCAST_PLAYLIST_SAVED
                Playlist playlist;
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds at the time; a null value leads to
                // ERROR_SAVING in savePlaylist.
                playlist = currentPlaylist;
                fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, fileName);

            } else if (ACTION_CANCEL.equals(intentAction)) { // handled in onStartCommand
                // The worker has nothing left to do here, because onStartCommand acted on the
                // cancel before queueing it.
                ;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent may be null, for example when the system restarts the service, so the action
        // is read defensively.
        String intentAction = intent != null ? intent.getAction() : null;

        // Cancelling here takes effect at once instead of waiting behind the request the worker is
        // currently handling. It sets the shared flag and marks the live loader and expander so
        // that the checks in onHandleIntent see the cancellation.
        if (intentAction != null && ACTION_CANCEL.equals(intentAction)) {
            cancelled = true;
            if (loader != null) {
                loader.state = PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }

        // The superclass still queues every intent, including the cancel request, for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
