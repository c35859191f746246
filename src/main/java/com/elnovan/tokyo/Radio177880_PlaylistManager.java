/*
 * Loads, expands and saves a playlist on the service's worker thread and reports each outcome
 * through local broadcasts. onHandleIntent dispatches LOAD, EXPAND and SAVE intents to
 * loadPlaylist, the expander and savePlaylist. Every step records a PlaylistStatus in a volatile
 * field and in shared preferences, so the static helpers can query progress from any component. A
 * CANCEL intent is caught in onStartCommand on the main thread, which flags the running loader or
 * expander. The result is kept in a static playlist shared across the process, and EXPAND and SAVE
 * work on whatever it holds.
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

public class Radio177880_PlaylistManager extends IntentService {
    private LocalBroadcastManager broadcastManager;

    /**
     * Set on the main thread by a CANCEL intent and read on the worker thread, so it must be
     * volatile.
     */
    private volatile boolean cancelled;
    /**
     * Kept in fields so that onStartCommand and onDestroy, on the main thread, can reach the
     * operation running on the worker thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader playlistIo;
    /**
     * The last status set. It is copied into error and not-loaded broadcasts so receivers can tell
     * the reasons apart.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it is shared by all instances. A successful LOAD or EXPAND or setCurrentPlaylist
     * replaces it, and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;

    public Radio177880_PlaylistManager() {
        super("Radio177880_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist. An intent without this extra
     * gets 86,400,000 ms (24 h) in onHandleIntent instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent("com.elnovan.tokyo.Radio177880.PlaylistManager.action.LOAD", null, context,
                Radio177880_PlaylistManager.class);
        loadIntent.putExtra("com.elnovan.tokyo.PlaylistManager.extra.FILENAME", filename);
        loadIntent.putExtra("com.elnovan.tokyo.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return loadIntent;
    }

    /**
     * Returns null on cancel, loader failure, stale file, missing file or IO error. On cancel or
     * failure the status is left as the caller set it, which is LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        playlistIo = new Playlist.PlaylistLoader();
        if (playlistIo == null)
            return null;

        Playlist playlist = null;
        PlaylistStatus newStatus;

        try {
            // Taken before loading, so the time spent reading does not add to the file's age.
            long now = System.currentTimeMillis();
            playlistIo.load(this, filename);
            if (playlistIo.isCancelled() || playlistIo.hasFailed())
                return null;
            // For example, a file stamped 90,000,000 ms ago with a max age of 86,400,000 gives age
            // > max and is reported STALE.
            long age = now - playlistIo.timestamp;

            // A positive maximum age rejects files that are too old or dated in the future
            if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }

            playlist = playlistIo.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            return playlist;
        } catch(FileNotFoundException nfe) {
            newStatus = PlaylistStatus.NOT_FOUND;
        } catch (IOException ioe) {
            ioe.printStackTrace();
            newStatus = PlaylistStatus.ERROR_LOADING;
        }
        // playlist is still null here, so either catch path returns null.
        setStatus(newStatus);

        return playlist;
    }

    /**
     * Reads from preferences rather than the instance field, so it works without a reference to
     * the service and gives UNKNOWN before any status was written. valueOf throws if the stored
     * text is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus ps = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences("com.elnovan.tokyo.Radio177880.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS"))
            ps = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return ps;
    }

    /**
     * Actions are this prefix plus "action.X" and broadcasts are the prefix plus "broadcast.X".
     * createLoadIntent's literal action equals prefix + "action.LOAD".
     */
    public static String getActionPrefix() {
        return "com.elnovan.tokyo.Radio177880.PlaylistManager.";
    }

    /**
     * Lets another component supply the playlist that a later EXPAND or SAVE works on.
     */
    static void setCurrentPlaylist(Playlist pl) {
        currentPlaylist = pl;
    }

    /**
     * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast
     * without touching storage. A successful save sets SAVED before PLAYLIST_SAVED is sent.
     */
    private void savePlaylist(Playlist pl, String filename) {
       if (pl == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
       } else {
           setStatus(PlaylistStatus.SAVING);
           // Stored in the shared field, so a CANCEL during the save can mark this loader
           // cancelled. onDestroy skips it while the status is SAVING.
           playlistIo = new Playlist.PlaylistLoader(pl);
           if (playlistIo == null)
               return;

           try {
               playlistIo.save(this, filename);
               setStatus(PlaylistStatus.SAVED);
               broadcastPlaylistSaved(filename);
           } catch (IOException ioe) {
               ioe.printStackTrace();
               setStatus(PlaylistStatus.ERROR_SAVING);
               broadcastError(filename, null);
           }
       }
    }

    /**
     * Updates memory and preferences together, so in-process reads and readStatus agree once this
     * returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus("STATUS", newStatus);
    }

    /**
     * Filename and playlist id are added only when known. The EXPAND paths pass the playlist id
     * and the LOAD and SAVE paths pass the filename.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errIntent = new Intent();
        errIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        errIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errIntent.putExtra("com.elnovan.tokyo.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            errIntent.putExtra("com.elnovan.tokyo.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            errIntent.putExtra("com.elnovan.tokyo.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(errIntent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.elnovan.tokyo.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences preferences = getSharedPreferences("com.elnovan.tokyo.Radio177880.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences == null)
            return;

        SharedPreferences.Editor editor = preferences.edit();
        if (editor == null)
            return;

        editor.putString(key, value.name());
        // commit writes synchronously on this worker thread, so the status is stored before the
        // next step runs.
        editor.commit();
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as busy here and in isBusySaving, so both return true while an expansion
     * runs.
     */
    static boolean isBusyLoading(ContextWrapper contextWrapper) {
        PlaylistStatus ps = Radio177880_PlaylistManager.readStatus(contextWrapper);
        return ps == PlaylistStatus.LOADING || ps == PlaylistStatus.EXPANDING;
    }

    static boolean isBusySaving(ContextWrapper contextWrapper) {
        PlaylistStatus ps = Radio177880_PlaylistManager.readStatus(contextWrapper);
        return ps == PlaylistStatus.SAVING || ps == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, since every broadcast goes through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread while onHandleIntent may still be working on an earlier intent.
        // That lets a cancel reach the current work instead of waiting in the queue.
        if (intent != null && (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
            cancelled = true;
            if (playlistIo != null)
                playlistIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null)
                expander.cancel();
            stopSelf();
        }
        // The CANCEL intent is still queued and reaches onHandleIntent, which does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left alone. Otherwise a pending or running loader is marked
        // cancelled.
        if (status != PlaylistStatus.SAVING && playlistIo != null && (playlistIo.isPending() || playlistIo.isRunning())) {
            playlistIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;

        final String action = intent.getAction();

        if ((getActionPrefix() + "action.LOAD").equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra("com.elnovan.tokyo.PlaylistManager.extra.FILENAME");
            // The 24 h default applies only when the extra is absent, and createLoadIntent always
            // supplies 0.
            final long maxAgeMilliSecs = intent.getLongExtra("com.elnovan.tokyo.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000L);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else {
                Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                // Checked after the load, so a cancel that arrives during loading is reported as
                // CANCELLED_LOADING even if a playlist came back. An expander cancelled in an
                // earlier EXPAND still counts, because the field persists.
                if (cancelled || (playlistIo != null && playlistIo.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                } else if (playlist == null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.elnovan.tokyo.PlaylistManager.extra.STATUS", status.name());
                    broadcastIntent.putExtra("com.elnovan.tokyo.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                } else if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The shared playlist is replaced before AudioService is told, so
                    // getCurrentPlaylist already returns the new one during that call.
                    currentPlaylist = playlist;
                    AudioService.onPlaylistLoaded(playlist);
                    broadcastIntent.putExtra("com.elnovan.tokyo.PlaylistManager.extra.FILENAME", filename);
                    broadcastIntent.putExtra("com.elnovan.tokyo.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }
        } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = null;

            // Expansion works on the shared playlist, so a LOAD or setCurrentPlaylist must come
            // first, or ERROR_EXPANDING is reported.
            Playlist unExpandedPlaylist = Radio177880_PlaylistManager.getCurrentPlaylist();
            String baseId;
            if (unExpandedPlaylist == null) {
                baseId = null;
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, baseId);
                return;
            }
            baseId = unExpandedPlaylist.id;

            // All four string-array resource ids must be supplied. A missing extra gives 0, which
            // is passed on to getStringArray as it is.
            int filesId = intent.getIntExtra("com.elnovan.tokyo.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesId = intent.getIntExtra("com.elnovan.tokyo.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsId = intent.getIntExtra("com.elnovan.tokyo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int typesId = intent.getIntExtra("com.elnovan.tokyo.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            final String filename = intent.getStringExtra("com.elnovan.tokyo.PlaylistManager.extra.FILENAME");
            // A null filename passes this test when the flag is set. savePlaylist then reports
            // ERROR_SAVING.
            final boolean save = !"".equals(filename) && intent.getBooleanExtra("com.elnovan.tokyo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, baseId);
                return;
            } else {
                Resources resources = getResources();
                if (resources != null) {
                    // The expander starts from the existing playlist's id, folder, track lists and
                    // modes, then expand adds the resource arrays and build makes a new Playlist.
                    expander = new Playlist.PlaylistExpander(unExpandedPlaylist.id, unExpandedPlaylist.folder);
                    if (expander != null) {
                        String[] files = resources.getStringArray(filesId);
                        String[] titles = resources.getStringArray(titlesId);
                        String[] descriptions = resources.getStringArray(descriptionsId);
                        String[] trackTypes = resources.getStringArray(typesId);
                        expander.files = unExpandedPlaylist.files;
                        expander.titles = unExpandedPlaylist.titles;
                        expander.descriptions = unExpandedPlaylist.descriptions;
                        expander.trackTypes = unExpandedPlaylist.trackTypes;
                        expander.shuffleMode = unExpandedPlaylist.shuffleMode;
                        expander.repeatMode = unExpandedPlaylist.repeatMode;
                        playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
            }

            // Cancellation is checked before the null result, so a cancelled expansion reports
            // CANCELLED_EXPANDING rather than ERROR_EXPANDING.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, baseId);
            } else if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, baseId);
            } else {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService receives the expanded playlist, before currentPlaylist is
                // replaced by it.
                AudioService.onPlaylistExpanded(playlist);

                if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra("com.elnovan.tokyo.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }

                // Saves the newly expanded playlist after PLAYLIST_EXPANDED has been sent, and the
                // status moves on from EXPANDED to SAVING.
                if (save) {
                    savePlaylist(playlist, filename);
                }
            }
        } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // SAVE stores whatever the shared playlist holds. If it is null, savePlaylist reports
            // ERROR_SAVING.
            Playlist pl = Radio177880_PlaylistManager.getCurrentPlaylist();
            String filename = intent.getStringExtra("com.elnovan.tokyo.PlaylistManager.extra.FILENAME");
            savePlaylist(pl, filename);
        } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
            // Cancellation is handled in onStartCommand
        }
    }

}
