/*
 * Loads a playlist file, expands the in-memory playlist from string-array resources and saves it,
 * picking the job from the action string on each incoming Intent and running the jobs one at a
 * time on the service's worker thread. Each step records a PlaylistStatus both in a volatile field
 * and in private SharedPreferences, so other components can poll progress through the static
 * readStatus helpers. Results go out as local broadcasts carrying the filename, the playlist id or
 * the status name. The loaded or expanded playlist is kept in a static field shared with callers
 * and handed to AudioService. A CANCEL intent is caught in onStartCommand on the main thread,
 * where it sets flags and cancels the running loader or expander before the worker checks them.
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

/**
 * IntentService queues incoming intents and passes them to onHandleIntent one by one on a single
 * background thread, so LOAD, EXPAND and SAVE never overlap within one instance.
 */
public class Radio177868_PlaylistManager extends IntentService {

    //-------------------------------------------------------------------------
    //                       CONSTRUCTORS
    //-------------------------------------------------------------------------

    public Radio177868_PlaylistManager() {
        // The name given to IntentService becomes the name of its worker thread.
        super("Radio177868_PlaylistManager");
    }

    //-------------------------------------------------------------------------
    //                         CONSTANTS
    //-------------------------------------------------------------------------

    public static final String ACTION_LOAD = "com.elnovan.tokyo.Radio177868.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.elnovan.tokyo.Radio177868.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.elnovan.tokyo.Radio177868.PlaylistManager.action.SAVE";
    /**
     * CANCEL is acted on only in onStartCommand; when it reaches onHandleIntent it does nothing.
     */
    public static final String ACTION_CANCEL = "com.elnovan.tokyo.Radio177868.PlaylistManager.action.CANCEL";

    public static final String EXTRA_FILENAME
            = "com.elnovan.tokyo.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_STATUS
            = "com.elnovan.tokyo.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID
            = "com.elnovan.tokyo.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID
            = "com.elnovan.tokyo.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID
            = "com.elnovan.tokyo.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID
            = "com.elnovan.tokyo.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID
            = "com.elnovan.tokyo.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Honoured only when the filename extra is not the empty string; a missing filename passes
     * that test and is then rejected by savePlaylist, which reports ERROR_SAVING.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING
            = "com.elnovan.tokyo.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * In LOAD the default is one day when the extra is absent; zero or a negative value turns off
     * the age check.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS
            = "com.elnovan.tokyo.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * The value stored under this key is always a PlaylistStatus constant name, so readStatus can
     * turn it back with valueOf.
     */
    private static final String PREF_STATUS = "STATUS";

    public static final String ACTION_PLAYLIST_LOADED
            = "com.elnovan.tokyo.Radio177868.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED
            = "com.elnovan.tokyo.Radio177868.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED
            = "com.elnovan.tokyo.Radio177868.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED
            = "com.elnovan.tokyo.Radio177868.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String ACTION_ERROR
            = "com.elnovan.tokyo.Radio177868.PlaylistManager.broadcast.ERROR";

    private static final String PREFERENCES
            = "com.elnovan.tokyo.Radio177868.PlaylistManager";

    //-------------------------------------------------------------------------
    //                         STATIC VARIABLES
    //-------------------------------------------------------------------------

    private static Playlist currentPlaylist = null;

    //-------------------------------------------------------------------------
    //                        INSTANCE VARIABLES
    //-------------------------------------------------------------------------

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by onStartCommand and read by the worker thread, so it must be
     * volatile. Nothing in this class clears it, so it stays true for the rest of this service
     * instance.
     */
    private volatile boolean cancelled;
    /**
     * Each loadPlaylist and savePlaylist call replaces this loader, so that onStartCommand and
     * onDestroy, which run on the main thread, can reach the current one.
     */
    private volatile Playlist.PlaylistLoader loader;
    // Expander and loader objects are volatile since they can be accessed
    // by different threads
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Assigned in onCreate; every broadcast helper depends on onCreate having run first.
     */
    private LocalBroadcastManager broadcastManager;

    //-------------------------------------------------------------------------
    //                             UTILITIES
    //-------------------------------------------------------------------------

    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // Returns a playlist only when the load finished without being cancelled or failing and
        // the age check passed. Otherwise it returns null and leaves STALE, NOT_FOUND or
        // ERROR_LOADING as the status. If the loader stops without throwing, the status stays as
        // the caller set it.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before parsing, so the time spent loading does not add to the
                // playlist's age.
                long now = System.currentTimeMillis();
                //Parse the file. Needed to be always performed.
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    //Playlist could be correctly loaded. Check age.
                    long age = now - loader.timestamp;
                    //Check and reject playlist only if max age is specified.
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        Playlist playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        return playlist;
                    }
                }
            } catch (FileNotFoundException e) {
                //No file.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                // FileNotFoundException is a subclass of IOException, so its catch has to come
                // first; every other I/O error lands here.
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        // Reached for stale, cancelled or failed loads and for caught exceptions.
        return null;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename ends as ERROR_SAVING; broadcastError leaves
        // out the filename extra when it is null.
        if (playlist == null || filename == null || "".equals(filename))
            //Taking null or even empty filename!
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
            return;
        }
        // Setting SAVING first tells onDestroy to leave this loader alone, so a save in progress
        // is not cancelled when the service is torn down.
        this.setStatus(PlaylistStatus.SAVING);
        // The loader wraps the given playlist for writing. Storing it in the field lets a CANCEL
        // in onStartCommand reach it.
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            this.setStatus(PlaylistStatus.SAVED);
            this.broadcastPlaylistSaved(filename);
            // Success returns early, so only an IOException falls through to the ERROR_SAVING
            // steps below.
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }

    /**
     * The field feeds the STATUS extra of broadcasts from this instance. The persisted copy is
     * what readStatus, isExpanding and the other static checks see from other components.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        this.saveStatus(Radio177868_PlaylistManager.PREF_STATUS, status);
    }

    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = this.getSharedPreferences(Radio177868_PlaylistManager.PREFERENCES,
                MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so the new status is stored before setStatus
                // returns to the worker.
                editor.commit();
            }
        }
    }

    /**
     * Every failure uses the same ERROR action; receivers tell the cases apart by the STATUS
     * extra, for example CANCELLED_LOADING or ERROR_EXPANDING. The filename and id extras appear
     * only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Radio177868_PlaylistManager.ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(Radio177868_PlaylistManager.EXTRA_STATUS, this.status.name());
        if (filename != null) {
            broadcastIntent.putExtra(Radio177868_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(Radio177868_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The filename reaching here has already been checked as non-null and non-empty by
     * savePlaylist.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Radio177868_PlaylistManager.ACTION_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(Radio177868_PlaylistManager.EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(broadcastIntent);
    }

    //-------------------------------------------------------------------------
    //                           INTENT BUILDERS
    //-------------------------------------------------------------------------

    static Intent createLoadIntent(Context context, String filename) {
        // An explicit intent aimed at this service. A max age of 0 turns off the staleness check,
        // so any file that parses without error is accepted.
        Intent intent = new Intent(Radio177868_PlaylistManager.ACTION_LOAD,
                null, context, Radio177868_PlaylistManager.class);
        intent.putExtra(Radio177868_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Radio177868_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    //-------------------------------------------------------------------------
    //                           STATIC ACCESSORS
    //-------------------------------------------------------------------------

    public static String getPreferencesName() {
        // Adds a trailing dot; the status reads and writes in this class use the name without the
        // dot.
        return Radio177868_PlaylistManager.PREFERENCES + ".";
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. Stored strings come from name(), so
     * valueOf gets a valid constant back.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                contextWrapper.getSharedPreferences(Radio177868_PlaylistManager.PREFERENCES,
                        MODE_PRIVATE);
        if (prefs != null && prefs.contains(Radio177868_PlaylistManager.PREF_STATUS)) {
            result = PlaylistStatus.valueOf(prefs.getString(Radio177868_PlaylistManager.PREF_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Read by EXPAND and SAVE and replaced after a successful LOAD or EXPAND; the static field
     * outlives any single service instance.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Lets other code set the playlist that a following EXPAND or SAVE will use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * This and the next two checks read the persisted status, so they need only a context and no
     * running instance of the service.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return Radio177868_PlaylistManager.readStatus(contextWrapper)
                == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = Radio177868_PlaylistManager.readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = Radio177868_PlaylistManager.readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    //-------------------------------------------------------------------------
    //                          SERVICE LIFE CYCLE
    //-------------------------------------------------------------------------

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained here so it is ready before the first intent reaches onHandleIntent.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @SuppressWarnings("null")
    @Override
    public void onDestroy() {
        // A loader is cancelled only when no save is in progress, so a half-written file is not
        // abandoned when the service is destroyed.
        if (this.status != PlaylistStatus.SAVING && this.loader != null &&
                (this.loader.isPending() || this.loader.isRunning())) {
            // Cancellation of a loader is done by setting its state directly; the expander instead
            // has a cancel method.
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    //-------------------------------------------------------------------------
    //                         MESSAGE RECEIVERS
    //-------------------------------------------------------------------------

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is skipped with no status change and no broadcast.
        if (intent != null) {
            String action = intent.getAction();
            if (Radio177868_PlaylistManager.ACTION_LOAD.equals(action)) {
                // LOADING is persisted first, so isLoadingOrExpanding reports true for the whole
                // load.
                this.setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(Radio177868_PlaylistManager.EXTRA_FILENAME);
                final long maxAgeMillisecs = intent.getLongExtra(Radio177868_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);
                // A missing or empty filename skips loading and ends as ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {

                    //Parse the file. Needed to be always performed.
                    Playlist playlist = this.loadPlaylist(filename, maxAgeMillisecs);

                    // A CANCEL may arrive while the file is parsing, so the service flag, the
                    // loader and any expander left from an earlier EXPAND are all checked. Any
                    // cancellation replaces whatever status loadPlaylist set with
                    // CANCELLED_LOADING.
                    if (!this.cancelled && (this.loader == null || !this.loader.isCancelled()) &&
                            (this.expander == null || !this.expander.isCancelled())) {

                        if (playlist != null) {
                            //Send notification to caller
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(Radio177868_PlaylistManager.ACTION_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static playlist and AudioService are updated before the
                                // broadcast goes out, so receivers that react to it see the new
                                // playlist.
                                currentPlaylist = playlist;
                                AudioService.onPlaylistLoaded(playlist);
                                broadcastIntent.putExtra(Radio177868_PlaylistManager.EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(Radio177868_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                                this.broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // The STATUS extra holds whatever loadPlaylist left: STALE, NOT_FOUND,
                            // ERROR_LOADING, or still LOADING if the loader stopped without
                            // throwing.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(Radio177868_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(Radio177868_PlaylistManager.EXTRA_STATUS, this.status.name());
                            broadcastIntent.putExtra(Radio177868_PlaylistManager.EXTRA_FILENAME, filename);
                            this.broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                }
            } else if (Radio177868_PlaylistManager.ACTION_EXPAND.equals(action)) {
                // EXPAND works on the static currentPlaylist, so a LOAD or setCurrentPlaylist has
                // to come first. Without a playlist it ends as ERROR_EXPANDING with no extras.
                this.setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    // All four ids must name string arrays, because each one is passed to
                    // getStringArray further down.
                    final int filesResource = intent.getIntExtra(
                            Radio177868_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                    final int titlesResource = intent.getIntExtra(
                            Radio177868_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResource = intent.getIntExtra(
                            Radio177868_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResource = intent.getIntExtra(
                            Radio177868_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(Radio177868_PlaylistManager.EXTRA_FILENAME);
                    final boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(Radio177868_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
                    //Expand the playlist
                    Playlist expandedPlaylist = null;
                    // A CANCEL that arrived earlier is honoured here, before any expander is
                    // built.
                    if (cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = this.getResources();
                        if (resources != null) {
                            // The expander is seeded with the current playlist's lists and modes,
                            // then merged with the four resource arrays; build produces a new
                            // Playlist and leaves currentPlaylist in place until success.
                            this.expander = new Playlist.PlaylistExpander(playlist.id,
                                    playlist.folder);
                            if (this.expander != null) {
                                this.expander.files = playlist.files;
                                this.expander.titles = playlist.titles;
                                this.expander.descriptions = playlist.descriptions;
                                this.expander.trackTypes = playlist.trackTypes;
                                this.expander.shuffleMode = playlist.shuffleMode;
                                this.expander.repeatMode = playlist.repeatMode;
                                expandedPlaylist = this.expander.expand(resources
                                                .getStringArray(filesResource),
                                        resources.getStringArray(titlesResource),
                                        resources.getStringArray(descriptionsResource),
                                        resources.getStringArray(trackTypesResource)
                                ).build();
                            }
                        }
                    }
                    // Cancellation is checked after expand returns and takes priority over any
                    // result it produced.
                    if (this.expander != null && this.expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        // After EXPANDED, AudioService is told, the static playlist is swapped and
                        // the broadcast is sent. Then, if asked, the playlist is saved on the same
                        // thread, moving the status on to SAVING and then SAVED or ERROR_SAVING.
                        this.setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        //Send notification to caller
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(Radio177868_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(Radio177868_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            this.broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        if (saveAfterExpanding) {
                            this.savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        // Reached when resources were unavailable, so no expander was built, or
                        // when build returned null.
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            } else if (Radio177868_PlaylistManager.ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is current at the time the intent is handled; a null
                // playlist or missing filename ends in an error broadcast from savePlaylist.
                this.setStatus(PlaylistStatus.SAVING);
                this.savePlaylist(currentPlaylist,
                        intent.getStringExtra(Radio177868_PlaylistManager.EXTRA_FILENAME));
            } else if (Radio177868_PlaylistManager.ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as soon as the intent arrives, so a CANCEL reaches the loader or
     * expander while a job is still running rather than waiting behind it in the queue.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && Radio177868_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // Stopping the service leads to onDestroy, which cancels again whatever is still
            // pending or running.
            this.stopSelf();
        }
        // The superclass queues every intent, CANCEL included, for onHandleIntent and returns the
        // restart mode.
        return super.onStartCommand(intent, flags, startId);
    }
}
