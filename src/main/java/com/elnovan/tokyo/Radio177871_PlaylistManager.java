/*
 * An IntentService that loads, expands and saves playlists on its worker thread in response to
 * LOAD, EXPAND, SAVE and CANCEL action intents. Each outcome is recorded twice: as a
 * PlaylistStatus name written to a private SharedPreferences file, which the static getStatus and
 * is* helpers read from any context, and as a local broadcast carrying filename, playlist id or
 * status extras. Playlists that are loaded or expanded are handed to AudioService and kept in the
 * static currentPlaylist. Later EXPAND and SAVE intents use that playlist as their source. CANCEL
 * is caught in onStartCommand on the main thread and sets flags that the worker checks after a
 * load or expansion.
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

public class Radio177871_PlaylistManager extends IntentService {
    /**
     * Besides naming actions, this prefix is the base for broadcast names and, without its
     * trailing dot, for the preferences file name.
     */
    private static final String ACTION_PREFIX = "com.elnovan.tokyo.Radio177871.PlaylistManager.";

    static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    
    /**
     * Acted on in onStartCommand before the intent reaches the worker queue, so it can interrupt
     * work that is already running.
     */
    static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * These are sent only through LocalBroadcastManager, so only receivers registered in this
     * app's process get them.
     */
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * Extra keys use a different prefix from ACTION_PREFIX, with no Radio177871 segment, so
     * receivers must use these constants rather than building keys from the action prefix.
     */
    public static final String EXTRA_PREFIX = "com.elnovan.tokyo.PlaylistManager.extra.";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    /**
     * A value of zero or less turns off the freshness check in loadPlaylist; when absent, a LOAD
     * defaults to one day.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    /**
     * Holds PlaylistStatus.name(), the same string that is stored under STATUS_PREF_KEY.
     */
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * Honoured only if EXTRA_FILENAME is not the empty string; a missing filename still passes
     * that check, and savePlaylist then reports ERROR_SAVING.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * The preferences file name is ACTION_PREFIX without its trailing dot, e.g.
     * "com.elnovan.tokyo.Radio177871.PlaylistManager".
     */
    static final String STATUS_PREFS_NAME = com.elnovan.tokyo.Radio177871_PlaylistManager.ACTION_PREFIX.substring(0, com.elnovan.tokyo.Radio177871_PlaylistManager.ACTION_PREFIX.length() - 1);
    static final String STATUS_PREF_KEY = "STATUS";

    /**
     * Static so it outlives the service instance, which stops when its queue empties. It is
     * written by the worker in the broadcast helpers and by setCurrentPlaylist from callers.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager localBroadcaster;

    /**
     * In-memory copy of the last persisted status; the broadcast helpers put it into EXTRA_STATUS,
     * so setStatus has to run before each broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because onStartCommand and onDestroy read it on the main thread while the worker
     * thread replaces it.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Once set by CANCEL it is not reset anywhere in this class, so later LOAD or EXPAND intents
     * handled by the same instance report cancellation.
     */
    private volatile boolean cancelled;

    public Radio177871_PlaylistManager() {
        super("Radio177871_PlaylistManager");
    }

    /**
     * Reads the persisted status rather than an instance, so it reports the last value any
     * instance wrote; EXPANDING counts as loading here.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        
        // Created before any intent is handled; every broadcast helper depends on it.
        localBroadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A max age of 0 turns off the staleness check, so any file that reads successfully is
     * accepted instead of being judged by the one-day default.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio177871_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is left alone so an in-progress save is not marked cancelled;
        // otherwise it is cancelled by setting its state directly. The expander is cancelled
        // whatever the status.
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
        // Null intents are ignored and write no status.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted first, so getStatus callers see the load as in progress
                // while the file is being read.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default is 1000 * 60 * 60 * 24 = 86,400,000 ms, one day, used only when the
                // extra is absent.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);

                // A null or empty filename skips the loader entirely and reports ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation wins over a loaded playlist, so a playlist read before CANCEL
                    // arrived is discarded. An expander left over from an earlier EXPAND in this
                    // instance also counts if it was cancelled.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
                                     (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        // AudioService receives the playlist before the broadcast, and the
                        // broadcast helper is what makes it currentPlaylist.
                        AudioService.onPlaylistLoaded(playlist);
                        broadcastPlaylistLoaded(playlist, filename);
                    } else {
                        // loadPlaylist has already set NOT_FOUND, STALE or ERROR_LOADING; if the
                        // loader reported failure without throwing, the status is still LOADING.
                        broadcastPlaylistNotLoaded(filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                // Copied into a local so a concurrent setCurrentPlaylist cannot swap the source
                // partway through the expansion.
                Playlist source = currentPlaylist;

                if (source != null) {
                    String filename = null;
                    boolean save = false;
                    String id = source.id;
                    // All four resource IDs must be supplied, because getStringArray throws
                    // Resources.NotFoundException for the default 0.
                    final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String optionalFilename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean optionalSave = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (!"".equals(optionalFilename) && optionalSave) {
                        filename = optionalFilename;
                        save = true;
                    }

                    // Captured once so that the skip here and the reporting further down rely on
                    // the same decision.
                    boolean cancelledEarly = cancelled;
                    if (cancelledEarly) {
                        playlist = null;

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                    } else if (source != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            playlistExpander = new Playlist.PlaylistExpander(source.id, source.folder);
                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResID);
                                String[] titles = resources.getStringArray(titlesResID);
                                String[] descriptions = resources.getStringArray(descriptionsResID);
                                String[] trackTypes = resources.getStringArray(trackTypesResID);

                                // The expander starts from the source's tracks and play modes, and
                                // expand() then receives the arrays read from resources.
                                playlistExpander.files = source.files;
                                playlistExpander.titles = source.titles;
                                playlistExpander.descriptions = source.descriptions;
                                playlistExpander.trackTypes = source.trackTypes;
                                playlistExpander.shuffleMode = source.shuffleMode;
                                playlistExpander.repeatMode = source.repeatMode;

                                playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    if (cancelledEarly) {
                        // Already reported as CANCELLED_EXPANDING above.
                    } else if (playlistExpander == null || !playlistExpander.isCancelled()) {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(playlist);
                            broadcastPlaylistExpanded(playlist);
                            // The save runs after the EXPANDED broadcast and overwrites the status
                            // with SAVING, then SAVED or ERROR_SAVING, so the last persisted
                            // status is a save status.
                            if (save) {
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, id);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    }
                } else {
                    // Without a current playlist there is nothing to expand; the error carries no
                    // id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever was last loaded, expanded or set; a null playlist ends in
                // ERROR_SAVING.
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Every failure, whether a null playlist, a null or empty name, or an IOException, falls
     * through to ERROR_SAVING; only success returns early. The loader is kept in the field with
     * status SAVING, which makes onDestroy leave it running.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Age is measured from the time before load() starts. Example: with maxAgeMillis 86,400,000
     * and a timestamp 90,000,000 ms before now, the age is over the limit, so the status is STALE
     * and null is returned. A timestamp in the future gives a negative age and is also STALE
     * unless the limit is zero or less.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        playlistLoader = new Playlist.PlaylistLoader();

        Playlist playlist = null;

        if (playlistLoader != null) {
            try {
                final long now = System.currentTimeMillis();
                playlistLoader.load(Radio177871_PlaylistManager.this, filename);

                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    final long fileAgeMillis = now - playlistLoader.timestamp;
                    if (maxAgeMillis <= 0 ||
                        (fileAgeMillis >= 0 &&
                         fileAgeMillis <= maxAgeMillis)) {
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // This catch has to come before IOException because FileNotFoundException is a
                // subclass of it.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

            // Only loads that reach this broadcast become the current playlist.
            currentPlaylist = playlist;
            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            localBroadcaster.sendBroadcast(broadcast);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        // Sends the status as it stands now, which loadPlaylist set.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        broadcast.putExtra(EXTRA_FILENAME, filename);

        localBroadcaster.sendBroadcast(broadcast);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

            currentPlaylist = playlist;
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            localBroadcaster.sendBroadcast(broadcast);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        broadcast.putExtra(EXTRA_FILENAME, filename);

        localBroadcaster.sendBroadcast(broadcast);
    }

    private void broadcastError(String filename, String id) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, id);
        }

        localBroadcaster.sendBroadcast(broadcast);
    }

    /**
     * valueOf throws IllegalArgumentException if the stored name matches no constant; UNKNOWN is
     * returned only when the key is absent.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(STATUS_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(STATUS_PREF_KEY)) {
                String statusName = prefs.getString(STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusName);
            }
        }
        return status;
    }

    /**
     * The field and the preferences are updated together so broadcasts and cross-process readers
     * agree.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(STATUS_PREF_KEY, status);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(STATUS_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, status.name());
                // commit() writes synchronously on the worker thread, so the status is stored
                // before the following broadcast is sent.
                prefsEditor.commit();
            }
        }
    }

    /**
     * Lets callers outside the package build action or preference names from the same prefix.
     */
    public static String getActionPrefix() {
        return Radio177871_PlaylistManager.ACTION_PREFIX;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Lets callers supply the source for EXPAND or SAVE without a LOAD.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Runs on the main thread before the intent is queued, which is why CANCEL can reach work
     * already running on the worker. The CANCEL intent is still passed to super and queued, and
     * onHandleIntent then ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                this.cancelled = true;

                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // Stops the service; onDestroy then cancels the loader and expander again,
                // depending on the status at that moment.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
