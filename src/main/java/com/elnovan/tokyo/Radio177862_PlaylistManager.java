/*
 * Background service that loads, expands and saves one shared playlist, handling one request
 * intent at a time on a worker thread and reporting each outcome as a local broadcast. Each step
 * writes a status both to a field and to private SharedPreferences, so the static getStatus and
 * is* helpers can be called from elsewhere without binding. A loaded or expanded playlist is kept
 * in a static field and handed to AudioService before the broadcast goes out. A CANCEL intent is
 * caught in onStartCommand on the main thread, where it flags the running loader or expander,
 * because the worker thread would only reach it after the current job.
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

public class Radio177862_PlaylistManager extends IntentService {

    /**
     * Set in onCreate; every broadcast goes through it, so it is null only before onCreate.
     */
    private LocalBroadcastManager broadcaster = null;
    /**
     * These fields are written on the main thread by onStartCommand and onDestroy and read on the
     * worker thread in onHandleIntent, which is why they are volatile.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander expander = null;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives this service instance and is shared with getCurrentPlaylist and
     * setCurrentPlaylist callers; here it is replaced only after a successful load or expansion.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Set by a CANCEL intent and not cleared anywhere shown, so it stays true for the rest of this
     * instance.
     */
    private volatile boolean cancelled = false;

    public Radio177862_PlaylistManager() {
        super("Radio177862_PlaylistManager");
    }

    /**
     * Returns the last status written by setStatus, or UNKNOWN if none is stored; valueOf throws
     * IllegalArgumentException if the stored text is not a PlaylistStatus name.
     */
    static PlaylistStatus getStatus(ContextWrapper cw) {
        PlaylistStatus s = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences(COM_ELNOVAN_TOKYO_RADIO177862_PLAYLISTMANAGER, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            String sStatus = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            s = PlaylistStatus.valueOf(sStatus);
        }
        return s;
    }

    /**
     * MAX_AGE of 0 turns off the freshness check in loadPlaylist, so any readable file is accepted
     * however old.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Radio177862_PlaylistManager.class);
        intent.putExtra("com.elnovan.tokyo.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.elnovan.tokyo.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Action and broadcast names are built from this prefix, e.g. the prefix followed by
     * action.LOAD.
     */
    public static String getActionPrefix() {
        return COM_ELNOVAN_TOKYO_RADIO177862_PLAYLISTMANAGER + ".";
    }

    private static final String COM_ELNOVAN_TOKYO_RADIO177862_PLAYLISTMANAGER = "com.elnovan.tokyo.Radio177862.PlaylistManager";

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    static boolean isExpanding(ContextWrapper cw) {
        return getStatus(cw) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus s = getStatus(cw);
        return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus s = getStatus(cw);
        return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader in use for saving is left alone so the write is not marked cancelled; a loading
        // loader or a running expander is flagged so the worker can stop.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent i) {
        if (i != null) {
            final String action = i.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = i.getStringExtra(
                        "com.elnovan.tokyo.PlaylistManager.extra.FILENAME");
                long maxAge = i.getLongExtra(
                        "com.elnovan.tokyo.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
                if (filename != null && !"".equals(filename)) {
                    Playlist p = loadPlaylist(filename, maxAge);
                    // Any sign of cancelling wins over a result: the CANCEL flag, a cancelled
                    // loader, or an expander left cancelled by an earlier EXPAND in this instance.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {  // then interrupted
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (p != null) {
                        Intent responseIntent = new Intent();
                        responseIntent.setAction(
                                getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                        responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist is published to the static field and to AudioService before
                        // the broadcast, so receivers calling getCurrentPlaylist see it.
                        currentPlaylist = p;
                        AudioService.onPlaylistLoaded(p);
                        responseIntent.putExtra(
                                "com.elnovan.tokyo.PlaylistManager.extra.FILENAME",
                                filename);
                        responseIntent.putExtra("com.elnovan.tokyo.PlaylistManager.extra.PLAYLIST_ID", p.id);
                        broadcaster.sendBroadcast(responseIntent);
                    } else {
                        Intent responseIntent = new Intent();
                        responseIntent.setAction(
                                getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // STATUS carries whatever loadPlaylist last set, e.g. STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        responseIntent.putExtra(
                                "com.elnovan.tokyo.PlaylistManager.extra.STATUS",
                                status.name());
                        responseIntent.putExtra(
                                "com.elnovan.tokyo.PlaylistManager.extra.FILENAME",
                                filename);
                        broadcaster.sendBroadcast(responseIntent);
                    }
                } else {
                    // Null or empty filename; broadcastError leaves out the FILENAME extra when it
                    // is null.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Snapshot of the shared playlist, so a later setCurrentPlaylist does not change
                // which playlist is expanded; its id is kept for error broadcasts.
                Playlist source = currentPlaylist;
                if (source != null) {
                    String playlistId = source.id;
                    Playlist p = null;
                    // The ids default to 0; all four must name string-array resources, since
                    // getStringArray throws Resources.NotFoundException otherwise.
                    int filesResId = i.getIntExtra(
                            "com.elnovan.tokyo.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = i.getIntExtra(
                            "com.elnovan.tokyo.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = i.getIntExtra(
                            "com.elnovan.tokyo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = i.getIntExtra(
                            "com.elnovan.tokyo.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = i.getStringExtra(
                            "com.elnovan.tokyo.PlaylistManager.extra.FILENAME");
                    // Only an empty string is excluded here; a null filename still reaches
                    // savePlaylist, which then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) &&
                            i.getBooleanExtra(
                                    "com.elnovan.tokyo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                        return;
                    } else if (source != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(source.id, source.folder);
                            if (expander != null) {
                                final String[] opusFiles = resources.getStringArray(filesResId);
                                final String[] opusTitles = resources.getStringArray(titlesResId);
                                final String[] opusDescriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The expander starts from the source's current lists and modes,
                                // and expand combines them with the resource arrays before build
                                // makes the new playlist.
                                expander.files = source.files;
                                expander.titles = source.titles;
                                expander.descriptions = source.descriptions;
                                expander.trackTypes = source.trackTypes;
                                expander.shuffleMode = source.shuffleMode;
                                expander.repeatMode = source.repeatMode;
                                p = expander.expand(opusFiles, opusTitles, opusDescriptions, trackTypes).build();
                            }
                        }
                    }
                    if (expander != null &&
                            expander.isCancelled()) {  // then interrupted
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (p != null) {
                        // EXPANDED is set before the optional save, so after a save the stored
                        // status ends as SAVED or ERROR_SAVING instead.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(p);
                        if (p != null) {
                            Intent responseIntent = new Intent();
                            responseIntent.setAction(
                                    getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = p;
                            responseIntent.putExtra("com.elnovan.tokyo.PlaylistManager.extra.PLAYLIST_ID", p.id);
                            broadcaster.sendBroadcast(responseIntent);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(p, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);

                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                // savePlaylist sets SAVING again on valid input; with no current playlist or no
                // filename it goes straight to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist,
                        i.getStringExtra("com.elnovan.tokyo.PlaylistManager.extra.FILENAME"));
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ((COM_ELNOVAN_TOKYO_RADIO177862_PLAYLISTMANAGER + ".action.CANCEL").equals(action)) {
                // onStartCommand runs on the main thread before the intent is queued, so these
                // flags reach a job already running in onHandleIntent.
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
        // The CANCEL intent is still queued, and onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns the playlist only when the load succeeded and it is fresh enough; every other
     * outcome returns null and leaves the reason in status.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist p = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // now is taken before loading, so age counts from the start of the load.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled or failed load sets no status here, so status stays LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // Example: maxAge 86,400,000 and a timestamp 90,000,000 ms old give STALE and
                    // null; a timestamp in the future (age < 0) is also treated as stale.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        p = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return p;
    }

    /**
     * Writes the playlist through a loader wrapping it; success broadcasts PLAYLIST_SAVED, while a
     * null playlist, a missing filename or an IOException falls through to ERROR_SAVING and an
     * error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing loader means a later CANCEL acts on this saving loader; onDestroy skips it
            // while status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                // write() does not declare IOException, so this keeps the catch below legal
                if (false) {
                    throw (IOException) null;
                }
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // Returning here skips the error reporting below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates both the field used in broadcasts and the stored copy read by getStatus.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent responseIntent = new Intent();
        responseIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
        responseIntent.putExtra(
                "com.elnovan.tokyo.PlaylistManager.extra.FILENAME",
                filename);
        broadcaster.sendBroadcast(responseIntent);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(
                COM_ELNOVAN_TOKYO_RADIO177862_PLAYLISTMANAGER, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit is synchronous, so the new value is in place before setStatus returns.
                editor.commit();
            }
        }
    }

    /**
     * STATUS comes from the current status field, so setStatus must run before this call.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent responseIntent = new Intent();
        responseIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
        responseIntent.putExtra(
                "com.elnovan.tokyo.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            responseIntent.putExtra(
                    "com.elnovan.tokyo.PlaylistManager.extra.FILENAME",
                    filename);
        }
        if (playlistId != null) {
            responseIntent.putExtra(
                    "com.elnovan.tokyo.PlaylistManager.extra.PLAYLIST_ID",
                    playlistId);
        }
        broadcaster.sendBroadcast(responseIntent);
    }
}
