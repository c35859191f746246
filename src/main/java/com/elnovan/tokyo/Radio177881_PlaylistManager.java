/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and answers each with a local broadcast. Every status change goes through setStatus, which
 * stores it in the status field and in shared preferences under KEY_STATUS, so the static
 * readStatus helpers can report progress from any context. A successful load or expand stores its
 * playlist in the static currentPlaylist, hands it to AudioService and announces it. Expand and
 * save both work on currentPlaylist, so a load has to succeed first. ACTION_CANCEL is acted on in
 * onStartCommand on the main thread, where it sets flags the worker checks after loading or
 * expanding.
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

/**
 * IntentService that loads, expands and saves playlists and broadcasts the results.
 */
public class Radio177881_PlaylistManager extends IntentService {

    /**
     * Returns the playlist from the last successful load or expand, or from setCurrentPlaylist. It
     * is null until one of these runs, and being static it is shared by every service instance.
     */
    static Playlist getCurrentPlaylist() { return Radio177881_PlaylistManager.currentPlaylist; }

    /**
     * Builds an explicit ACTION_LOAD intent for this service. The zero maximum age makes
     * loadPlaylist accept the file whatever its timestamp, because any non-positive age skips the
     * age check.
     */
    static Intent createLoadIntent(Context context, String assetFilenameIn) {

        Intent intentOut;

        intentOut = new Intent(Radio177881_PlaylistManager.ACTION_LOAD
                , null, context, Radio177881_PlaylistManager.class);

        intentOut.putExtra(Radio177881_PlaylistManager.EXTRA_FILENAME, assetFilenameIn);

        // Indicate that the file must be loaded regardless of its age ...
        intentOut.putExtra(Radio177881_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);

        return intentOut;
    }

    /**
     * Static, so it outlives each service instance that sets it. onHandleIntent and
     * setCurrentPlaylist write it.
     */
    private static Playlist currentPlaylist;

    public static String getActionPrefix() { return Radio177881_PlaylistManager.ACTION_PREFIX; }

    /**
     * No checks are made here, so null clears it. A later expand then ends in ERROR_EXPANDING, and
     * a later save ends in ERROR_SAVING.
     */
    static void setCurrentPlaylist(Playlist playlistIn) {
        Radio177881_PlaylistManager.currentPlaylist = playlistIn;
    }

    /**
     * Get the status of the PlaylistManager class as stored in the shared preferences.
     *
     * @return the current status of the PlaylistManager class
     */
    static PlaylistStatus readStatus(ContextWrapper contextIn) {

        // Stays UNKNOWN when the preferences hold no status key.
        PlaylistStatus statusOut = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences;
        String key = KEY_STATUS;

        sharedPreferences = contextIn.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        // writeStatus stores enum names, so valueOf maps them back. Any other string under this
        // key would make valueOf throw IllegalArgumentException.
        if ((sharedPreferences != null) && sharedPreferences.contains(key))
            statusOut = PlaylistStatus.valueOf(
                    sharedPreferences.getString(key, PlaylistStatus.UNKNOWN.name()));

        return statusOut;
    }

    /**
     * Reads the persisted status rather than the instance field, so callers need no reference to
     * the running service.
     */
    static boolean isExpanding(ContextWrapper contextIn) {
        return (Radio177881_PlaylistManager.readStatus(contextIn)
                == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextIn) {

        PlaylistStatus statusIn =
                Radio177881_PlaylistManager.readStatus(contextIn);

        return ((statusIn == PlaylistStatus.LOADING)
                || (statusIn == PlaylistStatus.EXPANDING));
    }

    /**
     * EXPANDING counts here because an expand can end in a save when EXTRA_SAVE_AFTER_EXPANDING is
     * set.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextIn) {

        PlaylistStatus statusIn = Radio177881_PlaylistManager.readStatus(contextIn);

        return ((statusIn == PlaylistStatus.SAVING)
                || (statusIn == PlaylistStatus.EXPANDING));
    }

    /**
     * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread, hence volatile. Nothing resets it to false, so after one cancel every later load or
     * expand in this instance reports a cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Holds the loader of the latest load or save and is replaced on each call. onStartCommand and
     * onDestroy cancel it by setting its state.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Kept so that a cancel can reach an expansion while it is running.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set in onCreate, which runs before any intent is handled, so every broadcast helper can rely
     * on it.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * In-memory copy of the last status set. broadcastError and the NOT_LOADED broadcast report
     * its name.
     */
    private volatile PlaylistStatus status;

    public Radio177881_PlaylistManager() {

        super("Radio177881_PlaylistManager");

        // Starting at UNKNOWN means status.name() always has a value. The stored preference keeps
        // whatever was last written.
        this.status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Loads a playlist file.
     *
     * @param assetFilenameIn The name of the file to load
     * @param maxAgeMillisecsIn When not positive, the file is loaded regardless of its age
     * @return the loaded Playlist, or null if it was not loaded
     */
    private Playlist loadPlaylist(String assetFilenameIn, long maxAgeMillisecsIn) {

        Playlist playlistOut = null;

        this.loader = new Playlist.PlaylistLoader();

        if (this.loader != null) {

            try {

                // The time is taken before loading, so the file's age is measured from the start
                // of the load.
                long now = System.currentTimeMillis();

                // If load throws FileNotFoundException the status becomes NOT_FOUND, and any other
                // IOException makes it ERROR_LOADING.
                this.loader.load(this, assetFilenameIn);

                // On cancel or failure, setStatus is not called and null is returned. When
                // onHandleIntent is the caller, the status therefore stays LOADING.
                if (this.loader.isCancelled() || this.loader.hasFailed()) {

                    // Nothing is returned when loading was cancelled or failed

                } else {

                    // Worked example: now 1,000,000 and a timestamp of 400,000 give an age of
                    // 600,000 ms, which is accepted under the default limit of 86,400,000 ms. A
                    // timestamp later than now gives a negative age, which is rejected unless the
                    // maximum age is non-positive.
                    long timeFileChanged = (now - this.loader.timestamp);

                    // A non-positive maximum age loads the file regardless of its age

                    if ((maxAgeMillisecsIn <= 0) ||
                            ((timeFileChanged >= 0) && (timeFileChanged <= maxAgeMillisecsIn))) {

                        playlistOut = this.loader.getPlaylist(this);

                        // A STALE file returns null, so the caller broadcasts NOT_LOADED with
                        // status STALE.
                        this.setStatus(PlaylistStatus.FRESH);

                    } else
                        this.setStatus(PlaylistStatus.STALE);
                }

            } catch (FileNotFoundException fileNotFound) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioException) {
                ioException.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlistOut;
    }

    /**
     * Keeps the field and the preferences equal. Because commit writes synchronously, a readStatus
     * right after this call sees the new value.
     */
    private void setStatus(PlaylistStatus statusIn) {
        this.status = statusIn;
        writeStatus(KEY_STATUS, statusIn);
    }

    /**
     * Broadcasts that the playlist was saved.
     */
    private void broadcastSaved(String pathIn) {

        Intent intent = new Intent();

        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(CATEGORYS_SONG_PLAYLIST);
        intent.putExtra(EXTRA_FILENAME, pathIn);

        this.broadcaster.sendBroadcast(intent);
    }

    /**
     * Always carries the current status name. The filename and playlist id are added only when
     * non-null, so receivers must check that an extra is present before using it.
     */
    private void broadcastError(String pathIn, String playlistIn) {

        Intent intent = new Intent();

        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(CATEGORYS_SONG_PLAYLIST);
        intent.putExtra(EXTRA_STATUS, this.status.name());

        if (pathIn != null)
            intent.putExtra(EXTRA_FILENAME, pathIn);

        if (playlistIn != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistIn);

        this.broadcaster.sendBroadcast(intent);
    }

    private void writeStatus(String keyIn, PlaylistStatus statusIn) {

        SharedPreferences sharedPreferences
                = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (sharedPreferences != null) {

            SharedPreferences.Editor editor = sharedPreferences.edit();

            if (editor != null) {
                editor.putString(keyIn, statusIn.name());
                // commit blocks until the value is written, unlike apply.
                editor.commit();
            }
        }
    }

    /**
     * A null playlist, or a null or empty filename, skips the save and goes straight to
     * ERROR_SAVING with an error broadcast. An IOException from save ends the same way.
     */
    private void savePlaylist(Playlist playlistIn, String assetFilenameIn) {

        boolean result = false;

        if ((playlistIn != null) && (assetFilenameIn != null) && !"".equals(assetFilenameIn)) {

            this.setStatus(PlaylistStatus.SAVING);
            // Replaces the loader while the status is SAVING, so onDestroy leaves this save
            // running.
            this.loader = new Playlist.PlaylistLoader(playlistIn);

            if (this.loader != null) {
                try {
                    this.loader.save(this, assetFilenameIn);
                    result = true;
                    this.setStatus(PlaylistStatus.SAVED);
                    // The broadcast goes out only after SAVED has been stored, so receivers
                    // reading the status see SAVED.
                    this.broadcastSaved(assetFilenameIn);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (result == false) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(assetFilenameIn, null);
        }
    }

    @Override
    public void onCreate() {

        super.onCreate();

        // Get a broadcaster for reporting results ...
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // Marks a pending or running load as cancelled, but leaves the loader alone while a save
        // is in progress.
        if ((this.status != PlaylistStatus.SAVING) && (this.loader != null)
                && (this.loader.isPending() || this.loader.isRunning()))
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

        // A pending or running expansion is cancelled on destroy.
        if ((this.expander != null) && (this.expander.isPending()
                || this.expander.isRunning()))
            this.expander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intentIn) {

        // A null intent is ignored and no status is written.
        if (intentIn != null) {

            final String action = intentIn.getAction();

            if (ACTION_LOAD.equals(action)) {

                // LOADING is stored before anything else, so isLoadingOrExpanding reports true for
                // the whole load.
                this.setStatus(PlaylistStatus.LOADING);

                final String filenameIn = intentIn.getStringExtra(
                        Radio177881_PlaylistManager.EXTRA_FILENAME);

                // Default maximum age of the file when no extra is given
                final long maxAgeMilli = intentIn.getLongExtra(
                        Radio177881_PlaylistManager.EXTRA_MAX_AGE_MILLISECS
                        , 24 * 3600 * 1000); // 86400000 ms = 24 h

                if ((filenameIn != null) && !"".equals(filenameIn)) {

                    Playlist lPlaylist = this.loadPlaylist(filenameIn, maxAgeMilli);

                    // Cancellation is checked before the result, so a cancel reports
                    // CANCELLED_LOADING even if a playlist came back. The expander check also
                    // matches an expander from an earlier cancelled expand in this instance.
                    if (this.cancelled
                            || ((this.loader != null) && this.loader.isCancelled())
                            || ((this.expander != null) && this.expander.isCancelled())) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filenameIn, null);

                    } else {
                        if ((lPlaylist != null)) {

                            Intent lIntent = new Intent();

                            lIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            lIntent.addCategory(CATEGORYS_SONG_PLAYLIST);
                            // currentPlaylist is stored before the broadcast is sent, so a
                            // receiver calling getCurrentPlaylist gets this playlist.
                            Radio177881_PlaylistManager.currentPlaylist = lPlaylist;
                            AudioService.onPlaylistLoaded(lPlaylist);
                            lIntent.putExtra(EXTRA_FILENAME, filenameIn);
                            lIntent.putExtra(EXTRA_PLAYLIST_ID, Radio177881_PlaylistManager.currentPlaylist.id);

                            this.broadcaster.sendBroadcast(lIntent);

                        } else {

                            // The status reported here is STALE, NOT_FOUND or ERROR_LOADING. It is
                            // LOADING when the loader reported a failure without throwing.
                            Intent lIntent = new Intent();

                            lIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            lIntent.addCategory(CATEGORYS_SONG_PLAYLIST);
                            lIntent.putExtra(EXTRA_STATUS, this.status.name());
                            lIntent.putExtra(EXTRA_FILENAME, filenameIn);

                            this.broadcaster.sendBroadcast(lIntent);
                        }
                    }

                } else {
                    // Reached when the filename extra is missing or empty.
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filenameIn, null);
                }

            } else if (ACTION_EXPAND.equals(action)) {

                this.setStatus(PlaylistStatus.EXPANDING);

                // Expansion always starts from currentPlaylist. Without one, the result is
                // ERROR_EXPANDING and an error broadcast carrying no ids.
                Playlist playlistIn = getCurrentPlaylist();

                if (playlistIn != null) {

                    String lPlaylistIn = playlistIn.id; // Save playlistIn ID for broadcasting results

                    // All four resource ids must be supplied. The default 0 is not a valid
                    // resource id, so getStringArray would throw Resources.NotFoundException.
                    int lSongsResID = intentIn.getIntExtra(
                            EXTRA_FILES_RES_ID, 0);

                    int lTitlesResID = intentIn.getIntExtra(
                            EXTRA_TITLES_RES_ID, 0);

                    int lDescriptionsResID = intentIn.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);

                    int lTrackTypesResID = intentIn.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, 0);

                    String filenameIn = intentIn.getStringExtra(EXTRA_FILENAME);
                    Playlist lPlaylist = null;

                    // True only when the flag extra is set and the filename is not the empty
                    // string. A null filename passes this test, and savePlaylist then ends in
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = (!("".equals(filenameIn)))
                            && (intentIn.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    // A cancel flagged before expansion starts skips the expansion entirely.
                    if (this.cancelled) {

                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistIn.id);

                    } else if (playlistIn != null) {

                        Resources res = this.getResources();

                        if (res != null) {
                            // Expand the playlist:
                            this.expander = new Playlist.PlaylistExpander(
                                    playlistIn.id, playlistIn.folder);

                            if (this.expander != null) {

                                String rawSongs[] = res.getStringArray(lSongsResID);
                                String rawTitles[] = res.getStringArray(lTitlesResID);
                                String rawDescriptions[] = res.getStringArray(lDescriptionsResID);
                                String rawTrackTypes[] = res.getStringArray(lTrackTypesResID);

                                // The expander is seeded with the current playlist's lists and
                                // modes. The raw resource arrays are then passed to expand, and
                                // build returns the new playlist.
                                this.expander.files = playlistIn.files;
                                this.expander.titles = playlistIn.titles;
                                this.expander.descriptions = playlistIn.descriptions;
                                this.expander.trackTypes = playlistIn.trackTypes;
                                this.expander.shuffleMode = playlistIn.shuffleMode;
                                this.expander.repeatMode = playlistIn.repeatMode;

                                lPlaylist = this.expander.expand(rawSongs, rawTitles
                                        , rawDescriptions, rawTrackTypes).build();
                            }
                        }
                    }

                    // The id captured before expanding identifies the playlist in the cancellation
                    // broadcast.
                    if (((this.expander != null) && this.expander.isCancelled())) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, lPlaylistIn);

                    } else if (lPlaylist != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        // The callback, the broadcast and the current playlist all use the
                        // expanded playlist.
                        AudioService.onPlaylistExpanded(lPlaylist);

                        if (lPlaylist != null) {
                            Intent lIntent = new Intent();

                            lIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            lIntent.addCategory(CATEGORYS_SONG_PLAYLIST);
                            // currentPlaylist changes only after onPlaylistExpanded has returned,
                            // so during that callback getCurrentPlaylist still gives the old
                            // playlist.
                            Radio177881_PlaylistManager.currentPlaylist = lPlaylist;
                            lIntent.putExtra(EXTRA_PLAYLIST_ID, Radio177881_PlaylistManager.currentPlaylist.id);

                            this.broadcaster.sendBroadcast(lIntent);
                        }

                        // The save follows the EXPANDED broadcast, so the status goes EXPANDED,
                        // then SAVING, then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding)
                            savePlaylist(lPlaylist, filenameIn);


                    } else if (!this.cancelled) {
                        // Reached when the resources were unavailable or build returned null
                        // without a cancellation.
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, lPlaylistIn);
                    }

                } else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {

                // Saves the current playlist. A null playlist or filename ends in ERROR_SAVING.
                this.setStatus(PlaylistStatus.SAVING);

                final String filenameIn = intentIn.getStringExtra(EXTRA_FILENAME);
                Playlist playlistIn = getCurrentPlaylist();

                this.savePlaylist(playlistIn, filenameIn);

            } else if (ACTION_CANCEL.equals(action)) {

                ;// Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intentIn, int flags, int startId) {

        // This runs on the main thread before the intent is queued, so a cancel takes effect while
        // the worker is still inside a load or expand.
        if (intentIn != null) {

            final String action = intentIn.getAction();

            if (ACTION_CANCEL.equals(action)) {

                this.cancelled = true;

                if (this.loader != null)
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

                if (this.expander != null)
                    this.expander.cancel();

                // stopSelf with no start id asks the service to stop even if other intents are
                // still queued.
                this.stopSelf();
            }
        }

        // The cancel intent is still passed on and queued, and onHandleIntent ignores it when it
        // arrives.
        int result = super.onStartCommand(intentIn, flags, startId);

        return result;
    }

    // Actions can be sent to the service via action Strings within intents:
    public static final String ACTION_PREFIX = "com.elnovan.tokyo.Radio177881.PlaylistManager.";
    /**
     * Action strings accepted by onHandleIntent. Any other action is ignored.
     */
    public static final String ACTION_LOAD = Radio177881_PlaylistManager.ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_SAVE = Radio177881_PlaylistManager.ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_EXPAND = Radio177881_PlaylistManager.ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_CANCEL = Radio177881_PlaylistManager.ACTION_PREFIX + "action.CANCEL";

    // Broadcasts are sent to the receivers via action Strings:
    private static final String intentIntent = "com.elnovan.tokyo.Radio177881.PlaylistManager.";
    /**
     * Result actions of the local broadcasts.
     */
    private static final String broadcastIntent = Radio177881_PlaylistManager.intentIntent + "broadcast.";
    public static final String BROADCAST_PLAYLIST_LOADED = Radio177881_PlaylistManager.broadcastIntent + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = Radio177881_PlaylistManager.broadcastIntent + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = Radio177881_PlaylistManager.broadcastIntent + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = Radio177881_PlaylistManager.broadcastIntent + "PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = Radio177881_PlaylistManager.broadcastIntent + "ERROR";
    /**
     * Added to every broadcast. Each category on an intent must be listed in the receiver's
     * filter, so receivers must declare this category.
     */
    public static final String CATEGORYS_SONG_PLAYLIST = "android.intent.category.DEFAULT";

    // Extras provide input and deliver results. Each extra has an applicable type, using a method
    // such as putExtra(...), and its key is the designated constant defined by the extra type.
    public static final String EXTRA_PREFIX = "com.elnovan.tokyo.PlaylistManager.extra.";
    public static final String EXTRA_STATUS = Radio177881_PlaylistManager.EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_FILENAME = Radio177881_PlaylistManager.EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_PLAYLIST_ID = Radio177881_PlaylistManager.EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = Radio177881_PlaylistManager.EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    /**
     * Read with getLongExtra. Without this extra, a load accepts files up to 24 hours old.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = Radio177881_PlaylistManager.EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    // String array resources are referenced by resource ID:
    public static final String EXTRA_FILES_RES_ID = Radio177881_PlaylistManager.EXTRA_PREFIX + "FILES_RES_ID";
    /**
     * Integer resource ids of string arrays, read by ACTION_EXPAND.
     */
    public static final String EXTRA_TITLES_RES_ID = Radio177881_PlaylistManager.EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = Radio177881_PlaylistManager.EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = Radio177881_PlaylistManager.EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    /**
     * Name of the shared preferences file that holds the status.
     */
    public static final String PREFS_NAME = "com.elnovan.tokyo.Radio177881.PlaylistManager";
    /**
     * Key inside the PREFS_NAME preferences that holds the status enum name.
     */
    public static final String KEY_STATUS = "STATUS";
}
