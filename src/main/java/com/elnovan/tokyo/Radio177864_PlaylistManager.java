/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Each step first records a PlaylistStatus, both in
 * a field and in private shared preferences, so broadcasts carry it and other components can poll
 * it through the static status helpers. The last loaded or expanded playlist sits in a static
 * field that expand and save read, and AudioService is handed each new playlist before the
 * broadcast goes out. A cancel request is acted on in onStartCommand on the main thread, reaching
 * the worker through the volatile loader, expander and cancelled fields.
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

public class Radio177864_PlaylistManager extends IntentService {
    /**
     * Request actions; the load, expand and save ones are dispatched in onHandleIntent, while
     * cancel is acted on in onStartCommand.
     */
    private static final String ACTION_LOAD_PLAYLIST = "com.elnovan.tokyo.Radio177864.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND_PLAYLIST = "com.elnovan.tokyo.Radio177864.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE_PLAYLIST = "com.elnovan.tokyo.Radio177864.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.elnovan.tokyo.Radio177864.PlaylistManager.action.CANCEL";

    /**
     * Broadcast actions; error and not-loaded messages carry the status name, so receivers can
     * tell which failure occurred.
     */
    private static final String MESG_PLAYLIST_LOADED = "com.elnovan.tokyo.Radio177864.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String MESG_PLAYLIST_NOT_LOADED = "com.elnovan.tokyo.Radio177864.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String MESG_PLAYLIST_EXPANDED = "com.elnovan.tokyo.Radio177864.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String MESG_PLAYLIST_SAVED = "com.elnovan.tokyo.Radio177864.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String MESG_ERROR = "com.elnovan.tokyo.Radio177864.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys use a shorter prefix than the action and message strings, so getActionPrefix does
     * not match them.
     */
    private static final String EXTRA_FILENAME = "com.elnovan.tokyo.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.elnovan.tokyo.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.elnovan.tokyo.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.elnovan.tokyo.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.elnovan.tokyo.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.elnovan.tokyo.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.elnovan.tokyo.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.elnovan.tokyo.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.elnovan.tokyo.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Preferences file holding the single "STATUS" entry written by setStatus and read by
     * getStatus.
     */
    private static final String SHARED_PREF_NAME = "com.elnovan.tokyo.Radio177864.PlaylistManager";

    /**
     * Volatile because onStartCommand on the main thread reads these while onHandleIntent on the
     * worker thread assigns them.
     */
    private LocalBroadcastManager broadcaster;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;

    /**
     * Static, so it outlives a single service instance; expand and save both read it, and the
     * loaded and expanded broadcasts replace it.
     */
    private static Playlist currentPlaylist;

    public Radio177864_PlaylistManager() {
        super("Radio177864_PlaylistManager");
    }

    /**
     * A max age of 0 makes loadPlaylist accept the stored playlist whatever its timestamp; without
     * this extra, onHandleIntent defaults to one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent result = new Intent(ACTION_LOAD_PLAYLIST, null, context, Radio177864_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }

    /**
     * Every request action and broadcast message constant begins with this prefix, so receivers
     * can filter on it.
     */
    public static String getActionPrefix() {
        return "com.elnovan.tokyo.Radio177864.PlaylistManager.";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect at once
     * instead of waiting behind queued work; the cancel intent is still passed to super and
     * reaches onHandleIntent, which ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                final Playlist.PlaylistLoader loader = this.loader;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                final Playlist.PlaylistExpander expander = this.expander;
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * When the status is SAVING, the loader is left alone because savePlaylist also uses it to
     * write the file; a running or pending expander is always cancelled.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            final Playlist.PlaylistLoader loader = this.loader;
            if (loader != null) {
                if (loader.isRunning() || loader.isPending()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        final Playlist.PlaylistExpander expander = this.expander;
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Called on the worker thread for one queued intent at a time, so load, expand and save never
     * overlap each other.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Missing extra means a one-day limit; a non-positive value accepts any age.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A null or empty filename ends the request with ERROR_LOADING without creating a
                // loader.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // Returns null for stale, missing, failed or cancelled loads, leaving the
                    // reason in the status.
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // The cancel flag, a cancelled loader, or a cancelled expander all
                    // send CANCELLED_LOADING instead of a result.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        // On success the status stays FRESH, as set by loadPlaylist; the loaded
                        // broadcast itself carries no status extra.
                        if (playlist != null) {
                            //Hand the loaded playlist to AudioService:
                            AudioService.onPlaylistLoaded(playlist);
                            broadcastPlaylistLoaded(playlist, filename);
                        } else {
                            //The playlist could not be loaded, or the cached one was too old
                            broadcast(MESG_PLAYLIST_NOT_LOADED, filename, null);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Copied to a local so a concurrent setCurrentPlaylist cannot swap the playlist
                // midway through expansion.
                final Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    final String originalPlaylistId = playlist.id;
                    // All four ids default to 0 when absent and are passed straight to
                    // getStringArray, so callers must supply valid string-array resources.
                    final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test; savePlaylist then reports ERROR_SAVING
                    // instead of writing.
                    final boolean save = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    final Playlist expanded;
                    // A cancel that arrived before expansion began stops here, reporting
                    // CANCELLED_EXPANDING against the current playlist id.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        expanded = null;
                        return;
                    } else {
                        if (playlist != null) {
                            final Resources resources = getResources();
                            if (resources != null) {
                                // Stored in the field so onStartCommand and onDestroy can cancel
                                // it; it starts from the current playlist's id, folder, tracks and
                                // modes, then build produces a new playlist from those plus the
                                // resource arrays.
                                expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
                                if (expander != null) {
                                    final String[] files = resources.getStringArray(filesId);
                                    final String[] titles = resources.getStringArray(titlesId);
                                    final String[] descriptions = resources.getStringArray(descriptionsId);
                                    final String[] types = resources.getStringArray(typesId);
                                    expander.files = playlist.files;
                                    expander.titles = playlist.titles;
                                    expander.descriptions = playlist.descriptions;
                                    expander.trackTypes = playlist.trackTypes;
                                    expander.shuffleMode = playlist.shuffleMode;
                                    expander.repeatMode = playlist.repeatMode;
                                    expanded = expander
                                            .expand(files, titles, descriptions, types)
                                            .build();
                                } else {
                                    expanded = null;
                                }
                            } else {
                                expanded = null;
                            }
                        } else {
                            expanded = null;
                        }
                    }
                    // Cancellation is checked before the result, so a cancelled expansion is
                    // reported as cancelled even if build returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist, which
                        // broadcastPlaylistExpanded also makes current.
                        AudioService.onPlaylistExpanded(expanded);
                        broadcastPlaylistExpanded(expanded);
                        // Saving follows the expanded broadcast, so the status moves on from
                        // EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                        if (save) {
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    }
                } else {
                    // With no current playlist the error broadcast has neither a filename nor a
                    // playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                // Saves whatever the static current playlist holds; if it is null, savePlaylist
                // reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                //Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Replaces the shared loader field with one wrapping the playlist, so a cancel request or
     * onDestroy reaches the saver rather than an older loader; only IOException is caught and
     * reported.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    this.loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                } catch (final IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Example: with maxAgeMillis of one day (86,400,000) and a stored timestamp three hours before
     * startTime, ageMillis is 10,800,000, within range, so the playlist is returned as FRESH; a
     * timestamp after startTime gives a negative age and STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                final long startTime = System.currentTimeMillis();
                loader.load(this, filename);
                // When the loader was cancelled or failed without throwing, the status stays
                // LOADING and null is returned; the caller then reports either cancellation or
                // not-loaded.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long ageMillis = (startTime - loader.timestamp);
                    //Only use the cached playlist if it is not too old:
                    if (maxAgeMillis <= 0L || ((ageMillis >= 0L && ageMillis <= maxAgeMillis))) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (final FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * commit writes synchronously, so a getStatus call made right after this returns sees the new
     * value.
     */
    private void putStatus(String key, PlaylistStatus status) {
        final SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREF_NAME, MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Static, so other components can check progress with only a context; returns UNKNOWN until
     * setStatus has stored a value.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREF_NAME, MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains("STATUS")) {
                result = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    /**
     * True while a load or an expansion is in progress, judged by the stored status alone.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * True only while an expansion is in progress.
     */
    static boolean isExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * True while a save or an expansion is in progress, including the save that may follow an
     * expansion.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }


    /**
     * Every state change goes through here, keeping the field used by onDestroy and the broadcasts
     * in step with the stored preference.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus("STATUS", status);
    }

    /**
     * Carries whatever status was set last, so callers set the status before broadcasting.
     */
    private void broadcast(String action, String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Same shape as broadcast but always uses MESG_ERROR; the status extra tells receivers whether
     * loading, expanding, saving or a cancellation failed.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(MESG_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Makes the playlist current before sending, so receivers that call getCurrentPlaylist see it.
     */
    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(MESG_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(intent);
        }
    }

    /**
     * Makes the expanded playlist current, so a later save request without expansion writes this
     * version.
     */
    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(MESG_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(intent);
        }
    }

    /**
     * Sent only after the loader's save returned without an IOException.
     */
    private void broadcastSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction(MESG_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Changes what the next expand or save request operates on.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Radio177864_PlaylistManager.currentPlaylist = currentPlaylist;
    }
}
