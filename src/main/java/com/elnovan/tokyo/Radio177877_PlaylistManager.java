/*
 * Runs playlist load, expand and save requests as an IntentService, one at a time on its worker
 * thread, and reports each outcome through local broadcasts that carry a filename, a playlist id
 * or a status name. Every step records a PlaylistStatus both in a field and in private
 * SharedPreferences, so the static helpers such as readStatus() and isLoadingOrExpanding() can
 * check progress from any context without a service instance. A loaded or expanded playlist
 * becomes the static current playlist, which later expand and save requests work on, so an expand
 * needs a prior load or a setCurrentPlaylist() call. A cancel request is caught in
 * onStartCommand() on the main thread, marks the running loader or expander cancelled, and stops
 * the service.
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

public class Radio177877_PlaylistManager extends IntentService {

    /**
     * Every action and broadcast name is this prefix plus a suffix, so a receiver must match the
     * whole string, for example the prefix followed by "broadcast.ERROR".
     */
    public static String getActionPrefix() {
        return "com.elnovan.tokyo.Radio177877.PlaylistManager.";
    }


    // Intent actions
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";

    // Intent broadcast actions
    public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

    // Intent broadcast extras
    public static final String EXTRA_FILENAME = "com.elnovan.tokyo.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.elnovan.tokyo.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = "com.elnovan.tokyo.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.elnovan.tokyo.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.elnovan.tokyo.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.elnovan.tokyo.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_STATUS = "com.elnovan.tokyo.PlaylistManager.extra.STATUS";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.elnovan.tokyo.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.elnovan.tokyo.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // DEFAULTS
    private static final long DEFAULT_PLAYLIST_MAXAGE = 86400000; // One day

    // Some functional aspects of the service
    private volatile boolean cancelled;
    /**
     * Volatile because onStartCommand() and onDestroy() mark the loader or expander cancelled on
     * the main thread while onHandleIntent() is running it on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Assigned in onCreate(), and every broadcast method relies on it, so no broadcast can be sent
     * before onCreate() has run.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Holds the last value passed to setStatus(); broadcastError() and the not-loaded broadcast
     * send its name as EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it outlives a single service instance; ACTION_EXPAND and ACTION_SAVE work on this
     * object rather than on any file.
     */
    private static Playlist currentPlaylist = null;


    /**
     * IntentService uses the name given here for its worker thread.
     */
    public Radio177877_PlaylistManager() {
        super("Radio177877_PlaylistManager");
    }


    /**
     * Sets a max age of 0, which turns off the staleness check in loadPlaylist(), so a saved
     * playlist of any age is accepted; the one-day default applies only when the extra is absent.
     */
    static Intent newLoadIntent(
            final Context context, final String filename
    ) {

        Intent intent = new Intent(ACTION_LOAD, null, context,
                Radio177877_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }


    /**
     * Returns the playlist or null; on null the status is STALE, NOT_FOUND or ERROR_LOADING, or
     * stays LOADING when the loader was cancelled or failed, and onHandleIntent() reports that
     * status.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist result = null;
        PlaylistStatus pls;
        // Kept in the field rather than a local variable so that a cancel arriving in
        // onStartCommand() can reach the loader while load() is still running.
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // Taken before load(), so the age is measured from the moment loading started, not
                // from after the file was read.
                final long now = System.currentTimeMillis();

                loader.load(this, filename);

                if (!(loader.isCancelled() || loader.hasFailed())) {
                    // With maxAgeMillis 86400000, a timestamp 90000000 ms before now gives an age
                    // of 90000000, which is above the limit, so the status becomes STALE and null
                    // is returned; a maxAgeMillis of 0 skips the check.
                    long age = now - loader.timestamp;
                    // The age can be negative if the system clock has changed.
                    // In that case, or if too old, set status to STALE and load nothing.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return result;
                    }

                    result = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                }
                return result;
            } catch (FileNotFoundException e) {
                // Must stay before the IOException catch: FileNotFoundException is a subclass, and
                // Java rejects the reverse order as unreachable. A missing file is reported as
                // NOT_FOUND without a stack trace.
                pls = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                pls = PlaylistStatus.ERROR_LOADING;
            }

            setStatus(pls);
        }

        return result;
    }


    /**
     * Static so callers can check progress without the service; it reports whatever the last
     * setStatus() committed, even one made by an earlier service instance.
     */
    static PlaylistStatus readStatus(
            final ContextWrapper ctx
    ) {
        // This function does not set the value of status in Radio177877_PlaylistManager,
        // nor does it use any values that are set there.
        PlaylistStatus pls = PlaylistStatus.UNKNOWN;
        // The file name must match the one in saveStatus().
        final SharedPreferences sp = ctx.getSharedPreferences(
                "com.elnovan.tokyo.Radio177877.PlaylistManager", Context.MODE_PRIVATE
        );

        // Gives UNKNOWN when nothing has been stored yet; a stored string that names no
        // PlaylistStatus constant makes valueOf() throw IllegalArgumentException.
        if (sp != null && sp.contains("STATUS"))
            pls = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

        return pls;
    }


    static void setCurrentPlaylist(
            final Playlist currentlyPlaying
    ) {
        currentPlaylist = currentlyPlaying;
    }


    /**
     * A null playlist or an empty filename ends as ERROR_SAVING with an error broadcast; otherwise
     * the playlist is written through a loader that wraps it, and PLAYLIST_SAVED is broadcast with
     * the filename.
     */
    private void savePlaylist(
            final Playlist p, final String filename
    ) {
        if (p == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Kept in the shared field while the status is SAVING, so onDestroy() leaves this loader
        // running instead of cancelling the write.
        loader = new Playlist.PlaylistLoader(p);

        if (loader != null) {
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Every status change passes through here, so the field and the stored preference hold the
     * same value.
     */
    private void setStatus(final PlaylistStatus ps) {
        status = ps;
        saveStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(final String filename) {
        final Intent bi = new Intent();

        bi.setAction(BROADCAST_PLAYLIST_SAVED);
        bi.addCategory(Intent.CATEGORY_DEFAULT);
        bi.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(bi);
    }

    /**
     * The preferences file name and the key must match the ones readStatus() uses; commit() writes
     * synchronously, so a readStatus() made right afterwards already sees the new value.
     */
    private void saveStatus(
            final String key, final PlaylistStatus value
    ) {
        // Persist the status so that readStatus() can report it outside this service.
        final SharedPreferences statePkg = getSharedPreferences("com.elnovan.tokyo.Radio177877.PlaylistManager", Context.MODE_PRIVATE);

        if (statePkg != null) {
            final SharedPreferences.Editor statePkgEditor = statePkg.edit();

            if (statePkgEditor != null) {
                statePkgEditor.putString(key, value.name());
                statePkgEditor.commit();
            }
        }
    }


    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    static boolean isExpanding(
            final ContextWrapper ctx
    ) {
        return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }


    static boolean isLoadingOrExpanding(
            final ContextWrapper ctx
    ) {
        PlaylistStatus pls = readStatus(ctx);

        return pls == PlaylistStatus.LOADING || pls == PlaylistStatus.EXPANDING;
    }


    /**
     * These checks read the stored value, so a status that was never moved on, such as LOADING
     * from an interrupted run, still counts as in progress.
     */
    static boolean isSavingOrExpanding(
            final ContextWrapper ctx
    ) {
        PlaylistStatus pls = readStatus(ctx);

        return pls == PlaylistStatus.SAVING || pls == PlaylistStatus.EXPANDING;
    }


    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy() {
        // If loading or expanding, interrupt the operation.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        // The expander is cancelled whatever the status is, while the check above leaves a loader
        // alone during SAVING.
        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();
        super.onDestroy();
    }


    /**
     * Intents are handled one after another on the worker thread, so a load, an expand and a save
     * queued together run in that order against the same current playlist.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                String filename;
                long maxAge;  // In Milliseconds

                // LOADING is stored before the filename check so that isLoadingOrExpanding() is
                // true from the start; a null or empty filename then ends as ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_PLAYLIST_MAXAGE);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                final Playlist p = loadPlaylist(filename, maxAge);

                // If cancelled, broadcast an error instead of the result
                if (cancelled
                || (loader != null && loader.isCancelled())
                || (expander != null && expander.isCancelled())) {
                    // This check runs before the result check, so a playlist that finished loading
                    // as a cancel arrived is dropped. An expander left cancelled by an earlier
                    // expand on this instance also makes the load end as CANCELLED_LOADING.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (p != null) {
                    if (p != null) {
                        final Intent bi = new Intent();

                        bi.setAction(BROADCAST_PLAYLIST_LOADED);
                        bi.addCategory(Intent.CATEGORY_DEFAULT);
                        // The current playlist and the audio service are updated before the
                        // broadcast is sent, so a receiver of PLAYLIST_LOADED can already read
                        // getCurrentPlaylist().
                        setCurrentPlaylist(p);
                        AudioService.onPlaylistLoaded(p);
                        bi.putExtra(EXTRA_FILENAME, filename);
                        bi.putExtra(EXTRA_PLAYLIST_ID, p.id);
                        broadcastManager.sendBroadcast(bi);
                    }
                    return;
                }

                // Reached when loadPlaylist() returned null without a cancel; EXTRA_STATUS then
                // carries STALE, NOT_FOUND, ERROR_LOADING, or LOADING after a failed or cancelled
                // load.
                final Intent bi = new Intent();

                bi.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                bi.addCategory(Intent.CATEGORY_DEFAULT);
                bi.putExtra(EXTRA_STATUS, status.name());
                bi.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(bi);
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from the static current playlist, not from a file; if there is
                // none, the result is ERROR_EXPANDING and the error broadcast carries neither a
                // filename nor an id.
                final Playlist p = getCurrentPlaylist();
                if (p == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = p.id;
                final int fileResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titleResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int typeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off; a null filename still follows the flag, and
                // savePlaylist() then ends as ERROR_SAVING.
                boolean save = "".equals(filename)
                        ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                final Resources res;
                Playlist expandedPlaylist = null;

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, p.id);
                    return;
                }
                // The real work
                else if ((res = getResources()) != null) {
                    // The expander takes the current playlist's id, folder, track arrays and
                    // modes, then the four string arrays looked up through the resource ids from
                    // the extras, and builds the new playlist; the field lets a cancel reach it
                    // while it runs.
                    expander = new Playlist.PlaylistExpander(p.id, p.folder);
                    if (expander != null) {
                        String[] files, titles, descrs, ttypes;

                        files = res.getStringArray(fileResId);
                        titles = res.getStringArray(titleResId);
                        descrs = res.getStringArray(descResId);
                        ttypes = res.getStringArray(typeResId);
                        expander.files = p.files;
                        expander.titles = p.titles;
                        expander.descriptions = p.descriptions;
                        expander.trackTypes = p.trackTypes;
                        expander.shuffleMode = p.shuffleMode;
                        expander.repeatMode = p.repeatMode;
                        expandedPlaylist = expander.expand(files, titles, descrs, ttypes).build();
                    }
                }

                // A cancel during expand() takes priority over a built result, which is dropped
                // and reported with the original playlist id.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (expandedPlaylist != null) {
                    // "Real" expanded playlist.
                    // Save status in the PlaylistManager's SharedPreferences.
                    // Also save it to the file if saveAfterExpanding is true.
                    setStatus(PlaylistStatus.EXPANDED);
                    // The new playlist becomes current only on success; after a failure the
                    // previous playlist stays current for later requests.
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    if (expandedPlaylist != null) {
                        Intent bi = new Intent();

                        bi.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        bi.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(expandedPlaylist);
                        bi.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(bi);
                    }
                    // Saving comes after the expanded broadcast, so receivers get
                    // PLAYLIST_EXPANDED before PLAYLIST_SAVED or the error for the save.
                    if (save)
                        savePlaylist(expandedPlaylist, filename);
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } // ACTION_EXPAND

            else if (ACTION_SAVE.equals(action)) {
                // Saves the static current playlist; a null playlist or a missing filename ends as
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Does nothing here; onStartCommand() handles it by setting 'cancelled'
                // and stopping the service.
            }
        } // if (intent != null)

    }


    /**
     * Always carries the current status name, which is how receivers tell errors apart; the
     * filename and the playlist id are added only when non-null, so receivers must handle extras
     * that are absent.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent bi = new Intent();

        bi.setAction(BROADCAST_ERROR);
        bi.addCategory(Intent.CATEGORY_DEFAULT);
        bi.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            bi.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            bi.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(bi);
    }


    /**
     * Runs on the main thread, so it can mark a cancel while onHandleIntent() is busy on the
     * worker thread. The cancel intent is still passed to super, which queues it, and
     * onHandleIntent() then ignores it.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                // Never reset on this instance, so after a cancel every later load or expand it
                // handles ends as cancelled.
                cancelled = true;

                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();

                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

}
