/*
 * Keeps one in-memory audio cache map as the current map, hands loading, saving, downloading and
 * per-file updates to separate services through intents, and reacts to the local broadcasts those
 * services send back. Requests arrive through onStartCommand actions or the CacheLoader methods of
 * the bound service. download() marks an item QUEUED, records its key in pendingDownloads and
 * raises a counted foreground notification, which FileDownloaderReceiver releases when the
 * download ends. Maps are shared through a static registry keyed by cache filename, and the
 * savingFilename and loadingFilename guards stop a second save or load of the same name. Each item
 * change stamps lastChangeTime, and a save goes ahead only when that is newer than the last
 * confirmed save; onCreate must run first because it sets up the broadcast manager.
 */
package com.elnovan.tokyo;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/*
The AudioCacheService manages the AudioCacheMap which collects the information for the URI's
and/or cached files.  It also allows to get the state of files that are being cached.
Any time the AudioCacheMap is changed, the cache is marked as changed and saved
through the AudioCacheSaver.
 */
public class AudioCacheService extends Service implements CacheLoader {

    /**
     * Obtained in onCreate; every broadcast helper and receiver registration goes through it, so
     * none of them can run before onCreate.
     */
    android.support.v4.content.LocalBroadcastManager localBroadcastManager;
    /**
     * Empty until a cache file is chosen; setCurrentFile treats the empty value as a first
     * selection and merges into the chosen map instead of saving first.
     */
    private String currentFilename = "";
    /**
     * Name the running loader is reading; loadFile skips a request for this same name, and the
     * loader receiver clears it on load, cancel or error.
     */
    private String loadingFilename;
    /**
     * A cache file to load once the running save ends; each saver outcome loads it and then clears
     * it, and loadFile clears it when it starts that same load itself.
     */
    private String pendingFilename = "";
    /**
     * Name the running saver is writing; startSaver skips a request for this same name, and the
     * saver receiver clears it on any outcome for that name.
     */
    private String savingFilename;
    /**
     * Set only when the saver reports SAVED, so cancelled or failed saves leave changes pending.
     */
    private long lastSaveTime;
    /**
     * Stamped by every item status change and by each completed load or merge.
     */
    private long lastChangeTime;
    /**
     * When non-null, receives every item status change after the STATUS_CHANGE broadcast has gone
     * out.
     */
    private CacheLoader.StatusListener listener;
    private AudioCacheMap currentMap;
    /**
     * Static, so registered maps outlive a single service instance; the saver is given only a
     * filename and the map is put here first. Created lazily as a ConcurrentHashMap.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Number of startForegroundNotification calls not yet matched by releaseForeground; the
     * notification is removed only when this drops to zero.
     */
    private int foregroundCount;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Keys of downloads this service is tracking; null rather than empty once the last key is
     * removed.
     */
    private Set<String> pendingDownloads;

    public AudioCacheService() {
        super();
        // The map is built here without an item listener; onCreate attaches itemListener before
        // any broadcast can reach it.
        currentMap = new AudioCacheMap(getCacheSize(), mapListener);
    }

    /**
     * Size argument passed to every AudioCacheMap this service creates.
     */
    static int getCacheSize() {
        return 1024;
    }

    /**
     * Each call must be matched by one releaseForeground; reusing the same notification id
     * replaces the shown notification rather than adding another.
     */
    private void startForegroundNotification(Notification notification) {
        ++foregroundCount;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Only the timestamp is recorded; the save decision is left to hasPendingChanges.
     */
    private void markChanged() {
        lastChangeTime = System.currentTimeMillis();
    }

    /**
     * Used when a finished download belongs to a cache file other than the current one, so that
     * file's entry is marked downloaded by AudioCacheUpdater. A null or empty name, key or path
     * makes it do nothing.
     */
    private void startUpdater(String cacheFilename, String fileUri, String filePath, Intent intent) {
        if (cacheFilename != null && !cacheFilename.isEmpty()) {
            if (fileUri != null && !fileUri.isEmpty()) {
                if (filePath != null && !filePath.isEmpty()) {
                    Intent updaterIntent = new Intent(
                            "com.elnovan.tokyo.AudioCacheUpdater.action.SET_DOWNLOADED",
                            null,
                            getApplicationContext(),
                            AudioCacheUpdater.class
                    );
                    // The original extras are copied first so the three putExtra calls below
                    // override any same-named keys, while AUTOPLAY and AUTOPLAY_INTENT ride along
                    // for AudioCacheUpdaterReceiver to read back.
                    if (intent != null) {
                        updaterIntent.putExtras(intent.getExtras());
                    }
                    updaterIntent.putExtra("com.elnovan.tokyo.extra.AUDIO_CACHE_FILENAME", cacheFilename);
                    updaterIntent.putExtra("com.elnovan.tokyo.extra.KEY", fileUri);
                    updaterIntent.putExtra("com.elnovan.tokyo.extra.PATH", filePath);
                    // Started as a foreground service, which on newer Android versions obliges the
                    // updater to call startForeground soon after it starts.
                    android.support.v4.content.ContextCompat.startForegroundService(this, updaterIntent);
                    return;
                }
            }
        }
    }

    /**
     * A null map removes the entry and a null or empty filename is ignored; the registry is
     * created on first use.
     */
    public static void putCacheMap(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(filename, map);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for an empty name, before the registry exists, or when no map is registered
     * under that name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        AudioCacheMap map = null;
        if (filename != null && filename.length() > 0) {
            if (cacheMaps != null) {
                map = cacheMaps.get(filename);
            }
        }
        return map;
    }

    /**
     * Given to each map this service builds or adopts; a successful deletion becomes a DELETED
     * broadcast and a failed one an ERROR broadcast carrying the localized message with the path.
     */
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(String key, String filePath, boolean success) {
            if (success) {
                broadcastDeleted(key, filePath);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file,
                        filePath));
            }
        }
    };

    /**
     * Sets "notfound_<filename>" in the "AudioCacheService" preferences.
     * mergeAndDelete reads the same key and skips flagged names. This class only sets the flag.
     * apply() updates the in-memory preferences at once and writes to disk in the background.
     */
    private static void markNotFound(Context context, String filename) {
        // Null or empty names are ignored, so no "notfound_" key without a name is ever written.
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs =
                    context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                // Commit changes
                if (edit != null) {
                    edit.putBoolean("notfound_" + filename, true);
                    edit.apply();
                }
            }
        }
    }

    /**
     * Requires a non-empty filename and a map. The intent carries only the filename, so the map is
     * registered first and stays reachable through the static registry even if this service stops.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0 && map != null) {
            // A save to a different filename is still started while one is running; only a repeat
            // of the same name is skipped.
            if (!filename.equals(savingFilename)) { //only 1 saver at a time
                Intent saver = new Intent(this, AudioCacheSaver.class);
                putCacheMap(filename,map); //save first so ok to stop
                saver.putExtra("com.elnovan.tokyo.extra.FILENAME", filename);
                savingFilename = filename;
                android.support.v4.content.ContextCompat.startForegroundService(this,saver);
            }
        }
    }

    /**
     * With no registered map, an empty placeholder is registered and loadFile reads the file; the
     * LOADED handler then calls this again with merge set, and if the registry by then holds a
     * different map the placeholder's items are merged into it. With a registered map, listeners
     * are reattached so its changes and deletions reach this service.
     */
    private void switchToFile(String filename, boolean merge) {
        AudioCacheMap map = getCacheMap(filename);
        if (map == null) {
            currentMap = new AudioCacheMap(getCacheSize(), mapListener);
            currentMap.itemListener = itemListener;
            putCacheMap(filename,currentMap);
            loadFile(filename);
        } else {
            map.mapListener = mapListener;
            map.itemListener = itemListener;
            if (merge && (currentMap != null)) {
                //merge items from the current map into this new map
                if (map != currentMap) {
                    map.merge(currentMap);
                }
            }
            currentMap = map;
        }
        // Set in both branches so the LOADED receiver can recognise the load as belonging to the
        // current file.
        currentFilename = filename;
    }

    /**
     * Completes a merge-and-delete load: the map loaded from the other file absorbs the current
     * map's items, becomes the current map and is registered under the current filename. Returns
     * false when the name is empty, equals the current filename, or has no registered map.
     */
    private boolean finishMerge(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
            AudioCacheMap map = getCacheMap(filename);
            if (map != null) {
                map.mapListener = mapListener;
                map.itemListener = itemListener;
                //merge items from the current map into the loaded map
                if (map != currentMap && currentMap != null) {
                    map.merge(currentMap);
                }
                currentMap = map;
                // Registered under the current name before the other name is dropped, so the
                // merged map is never unreachable.
                putCacheMap(currentFilename, currentMap);
                //remove the file afterwards -- this is asynchronous on another thread
                File mapFile = getFileStreamPath(filename);
                String filePath = mapFile.getAbsolutePath();
                if (mapFile.exists()) {
                    // The result is ignored; the not-found flag below is set whether or not the
                    // delete succeeds.
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public final void onComplete(boolean success) {
                        }
                    }).execute(filePath);
                }
                // Flagging the name makes mergeAndDelete skip it, so the same file is not merged
                // twice.
                markNotFound(this, filename);
                if (filename != null && filename.length() > 0 && cacheMaps != null) {
                    cacheMaps.remove(filename);
                }
                return true;
            }
        }
        return false;
    }


    /**
     * Called from releaseForeground and onDestroy; saves the current map under the current
     * filename only when a change is newer than the last confirmed save.
     */
    private void saveCurrentIfChanged() {
        long now = System.currentTimeMillis();
        if (hasPendingChanges()) {
            startSaver(currentFilename,currentMap);
        }
    }

    /**
     * Sent when download() finds the file already present, in place of starting a download.
     */
    private void broadcastAlreadyInCache(String key, String filePath) {
        Intent statusIntent = new Intent();
        statusIntent.setAction("com.elnovan.tokyo.AudioCache.broadcast.ALREADY_IN_CACHE");
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra("com.elnovan.tokyo.extra.FROM_URI", key);
        statusIntent.putExtra("com.elnovan.tokyo.extra.TO_PATH", filePath);
        localBroadcastManager.sendBroadcast(statusIntent);
    }

    /**
     * Used both for downloads tracked here and for per-file updates confirmed by
     * AudioCacheUpdater.
     */
    final void broadcastDownloaded(String key, String outPath) {
        Intent statusIntent = new Intent();
        statusIntent.setAction("com.elnovan.tokyo.AudioCache.broadcast.DOWNLOADED");
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra("com.elnovan.tokyo.extra.FROM_URI", key);
        statusIntent.putExtra("com.elnovan.tokyo.extra.TO_PATH", outPath);
        localBroadcastManager.sendBroadcast(statusIntent);
    }


    /**
     * Sent after a cached file is removed, from the map's delete listener or from
     * deleteCachedFile.
     */
    final void broadcastDeleted(String key, String filePath) {
        Intent statusIntent = new Intent();
        statusIntent.setAction("com.elnovan.tokyo.AudioCache.broadcast.DELETED");
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra("com.elnovan.tokyo.extra.FROM_URI", key);
        statusIntent.putExtra("com.elnovan.tokyo.extra.TO_PATH", filePath);
        localBroadcastManager.sendBroadcast(statusIntent);
    }

    /**
     * Carries the key under FILE and a readable message, unlike broadcastError which sends an
     * empty FILE.
     */
    final void broadcastErrorMessage(String key, @SuppressWarnings("SameParameterValue") String message) {
        Intent statusIntent = new Intent();
        statusIntent.setAction("com.elnovan.tokyo.AudioCache.broadcast.ERROR");
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra("com.elnovan.tokyo.extra.ERROR_MESSAGE", message);
        statusIntent.putExtra("com.elnovan.tokyo.extra.FILE", key);
        localBroadcastManager.sendBroadcast(statusIntent);
    }


    /**
     * Attached to every map this service adopts. Stamping the change time here is what makes
     * saveCurrentIfChanged and ONLY_IF_CHANGED saves see the change; the state travels as its enum
     * name.
     */
    private CacheLoader.StatusListener itemListener = new CacheLoader.StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.CacheState state) {
            markChanged();
            Intent statusIntent = new Intent();
            statusIntent.setAction("com.elnovan.tokyo.AudioCache.broadcast.STATUS_CHANGE");
            statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
            statusIntent.putExtra("com.elnovan.tokyo.extra.STATUS", state.name());
            statusIntent.putExtra("com.elnovan.tokyo.extra.FILE", key);
            localBroadcastManager.sendBroadcast(statusIntent);
            if (listener != null) {
                listener.onStatusChanged(key, state);
            }
        }
    };

    /**
     * Always saves the current map, whatever filename is given.
     */
    private void saveFile(String filename) {
        startSaver(filename, currentMap);
    }

    private void markSaveTime() {
        lastSaveTime = System.currentTimeMillis();
    }

    /**
     * Example: a change at 5000 ms after a save at 4000 ms gives true; a later SAVED at 6000 ms
     * makes it false until the next change.
     */
    private boolean hasPendingChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built once and reused, so values set by one call, such as progress, stay on the builder
     * until a later call overwrites them. The "audio_cache" channel id matches the channel created
     * in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder() {

        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Dropping the set when it empties keeps the null check in isPending enough to cover the empty
     * case.
     */
    private void removePendingDownload(String key) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(key);
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    /**
     * The count is clamped so surplus releases cannot drive it negative; at zero, pending changes
     * are saved and the notification is removed.
     */
    private void releaseForeground() {
        --foregroundCount;
        if (foregroundCount <= 0) {
            foregroundCount = 0;
            saveCurrentIfChanged();
            stopForeground(true);
        }
    }

    static String baseName(String uri) {
        if (uri == null) {
            return "";
        }
        int index = uri.lastIndexOf('/');
        if (index < 0) {
            index = uri.lastIndexOf('\\');
        }
        if (index >= 0) {
            uri = uri.substring(index + 1);
        }
        return uri;
    }

    /**
     * A set, so a key added twice is stored once and one removePendingDownload clears it.
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new android.support.v4.util.ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A fresh binder wrapping this service is returned on each bind.
        return new ServiceBinder<>(this);
    }


    /**
     * Creates the notification channel on Android O and later, gives the current map its item
     * listener, and registers the four receivers once each; resetting the save and load guards
     * here means no earlier name blocks the first request.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The user-visible name of the channel.
            CharSequence name = getString(R.string.audio_manager_notification_channel);

            // Low importance with lights, vibration and badge off keeps download progress quiet.
            NotificationChannel mChannel = new NotificationChannel("audio_cache", name, NotificationManager.IMPORTANCE_LOW);

            // Configure the notification channel.
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            notificationManager.createNotificationChannel(mChannel);
        }
        // A map that is missing or the shared EMPTY map is replaced so listeners are never
        // attached to EMPTY.
        if (currentMap == null || currentMap == AudioCacheMap.EMPTY) {
            currentMap = new AudioCacheMap(getCacheSize(),mapListener);
        }
        currentMap.itemListener = itemListener;
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elnovan.tokyo.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.elnovan.tokyo.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.elnovan.tokyo.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.elnovan.tokyo.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.elnovan.tokyo.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver,filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elnovan.tokyo.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.elnovan.tokyo.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.elnovan.tokyo.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver,filter);
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elnovan.tokyo.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.elnovan.tokyo.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.elnovan.tokyo.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.elnovan.tokyo.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver,filter);
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elnovan.tokyo.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.elnovan.tokyo.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.elnovan.tokyo.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver,filter);
            }
        }
    }

    /**
     * Receivers are unregistered before the final save, so the saver's result for that save is not
     * handled by this instance.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveCurrentIfChanged();
        // Detaching listeners stops a map kept in the static registry from calling back into the
        // destroyed service.
        if (currentMap != null) {
            currentMap.itemListener = null;
            currentMap.mapListener = null;
        }
        currentMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }


    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks Android to call onRebind when clients bind again later.
        return true;
    }

    /**
     * Handles the saver's three outcomes for the name being saved; each clears savingFilename and
     * starts any pending load, but only SAVED stamps the save time, so after a cancel or error the
     * changes still count as pending. Results for other names are ignored.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver  {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.elnovan.tokyo.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.elnovan.tokyo.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    markSaveTime();
                    //broadcast that the file has been saved
                    Intent statusIntent = new Intent();
                    statusIntent.setAction("com.elnovan.tokyo.AudioCache.broadcast.SAVED");
                    statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    statusIntent.putExtra("com.elnovan.tokyo.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(statusIntent);
                    savingFilename = "";
                    //now if pending filename then start the load
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.elnovan.tokyo.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.elnovan.tokyo.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    //now if pending filename then start the load
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.elnovan.tokyo.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.elnovan.tokyo.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    //now if pending filename then start the load
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }
    /**
     * Handles AudioCacheUpdater results for downloads that belonged to another cache file. SAVED
     * fires any autoplay intent and broadcasts DOWNLOADED; the foreground count is released only
     * for keys still pending, since other keys never raised it here.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.elnovan.tokyo.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.elnovan.tokyo.extra.KEY");
                if (key != null && key.length() > 0) {
                    String filePath = intent.getStringExtra("com.elnovan.tokyo.extra.PATH");
                    if (intent.getBooleanExtra("com.elnovan.tokyo.extra.AUTOPLAY", false)) {
                        PendingIntent playIntentExtra = (PendingIntent) intent.getParcelableExtra("com.elnovan.tokyo.extra.AUTOPLAY_INTENT");
                        if (playIntentExtra != null) {
                            try {
                                // A cancelled PendingIntent is ignored, so playback simply does
                                // not start.
                                playIntentExtra.send();
                            } catch (PendingIntent.CanceledException ex) {
                                //can't send
                            }
                        }
                    }
                    if (isPending(key)) {
                        removePendingDownload(key);
                        broadcastDownloaded(key, filePath);
                        releaseForeground();
                    } else {
                        broadcastDownloaded(key, filePath);
                    }
                }
            } else if ("com.elnovan.tokyo.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.elnovan.tokyo.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        removePendingDownload(key);
                        releaseForeground();
                    }
                }
            } else if ("com.elnovan.tokyo.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.elnovan.tokyo.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        removePendingDownload(key);
                        releaseForeground();
                    }
                }
            }
        }
    }

    /**
     * Handles loader results. A merge-and-delete LOADED goes to finishMerge; a normal LOADED is
     * applied only when it still matches the current filename, so a load finishing after a switch
     * is ignored and loadingFilename stays set.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver  {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.elnovan.tokyo.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.elnovan.tokyo.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean removeFile = intent.getBooleanExtra("com.elnovan.tokyo.extra.MERGE_AND_DELETE",false);
                    if (removeFile) {
                        if (finishMerge(filename)) {
                            markChanged();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFilename)) {
                        switchToFile(filename, true);
                        if (filename.equals(pendingFilename)) {
                            pendingFilename = "";
                        }
                        markChanged();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
            } else if ("com.elnovan.tokyo.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.elnovan.tokyo.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.elnovan.tokyo.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.elnovan.tokyo.extra.FILENAME");
                boolean removeFile = intent.getBooleanExtra("com.elnovan.tokyo.extra.MERGE_AND_DELETE",false);
                if (removeFile) {
                    // A missing file from a merge-and-delete is flagged so mergeAndDelete does not
                    // retry it.
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if ("com.elnovan.tokyo.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.elnovan.tokyo.extra.FILENAME");
                boolean removeFile = intent.getBooleanExtra("com.elnovan.tokyo.extra.MERGE_AND_DELETE",false);
                // Errors from merge-and-delete loads are dropped without a broadcast.
                if (!removeFile) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }
    /**
     * Handles FileDownloader events; each is applied when it belongs to the current cache file or
     * its key is ready in the current map, otherwise it is ignored.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            String filename = intent.getStringExtra("com.elnovan.tokyo.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrentFile = filename != null && filename.equals(currentFilename);
            if ("com.elnovan.tokyo.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.elnovan.tokyo.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    // The key is marked pending here too, so downloads started elsewhere for this
                    // cache file are tracked alike.
                    if (isCurrentFile || currentMap.isReady(key)) {
                        String outPath = intent.getStringExtra("com.elnovan.tokyo.extra.TO_PATH");

                        currentMap.setItemStatus(key, CacheItem.CacheState.DOWNLOADING);

                        addPendingDownload(key);

                        Intent statusIntent = new Intent();
                        statusIntent.setAction("com.elnovan.tokyo.AudioCache.broadcast.DOWNLOADING");
                        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        statusIntent.putExtra("com.elnovan.tokyo.extra.FROM_URI", key);
                        statusIntent.putExtra("com.elnovan.tokyo.extra.TO_PATH", outPath);
                        localBroadcastManager.sendBroadcast(statusIntent);
                    }
                }
            }
            // A plain if rather than else-if; this does not affect DOWNLOADING because the actions
            // cannot both match.
            if ("com.elnovan.tokyo.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.elnovan.tokyo.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrentFile || currentMap.isReady(key)) {
                        String outPath = intent.getStringExtra("com.elnovan.tokyo.extra.TO_PATH");
                        // Pinned before the status change, so listeners notified of DOWNLOADED
                        // already see the item pinned.
                        currentMap.setPinned(key,true);
                        currentMap.setItemStatus(key, CacheItem.CacheState.DOWNLOADED);
                        if (intent.getBooleanExtra("com.elnovan.tokyo.extra.AUTOPLAY", false)) {
                            PendingIntent playIntentExtra = (PendingIntent) intent.getParcelableExtra("com.elnovan.tokyo.extra.AUTOPLAY_INTENT");
                            if (playIntentExtra != null) {
                                try {
                                    playIntentExtra.send();
                                } catch (PendingIntent.CanceledException ex) {
                                    //can't send
                                }
                            }
                        }
                        // Captured before removePendingDownload, which would clear the membership
                        // this checks.
                        boolean updatingForeground = isCurrentFile || isPending(key);
                        removePendingDownload(key);
                        broadcastDownloaded(key, outPath);
                        if (updatingForeground) {
                            releaseForeground();
                        }
                    }
                    // For another cache file the updater records the entry in that file; this can
                    // run even after the block above updated the current map for a ready key.
                    if (!isCurrentFile) {
                        String outPath = intent.getStringExtra("com.elnovan.tokyo.extra.TO_PATH");
                        startUpdater(filename,key,outPath,intent);
                    }
                }
            }
            else if ("com.elnovan.tokyo.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.elnovan.tokyo.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrentFile || currentMap.isReady(key)) {
                        // Both values default to 0 when the extra is absent.
                        long progressBytes = intent.getLongExtra("com.elnovan.tokyo.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.elnovan.tokyo.extra.TOTAL_BYTES", 0);

                        String path = intent.getStringExtra("com.elnovan.tokyo.extra.TO_PATH");
                        String fileDesc = "";
                        if (path != null) { //give small feedback on what's downloading
                            fileDesc = AudioCacheService.baseName(path);
                        }
                        // Uses the shared builder, so the download notification's text and bar are
                        // updated in place under the same id.
                        Notification notification = getNotificationBuilder()
                                .setContentText(fileDesc)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.elnovan.tokyo.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.elnovan.tokyo.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrentFile || currentMap.isReady(key)) {
                        currentMap.setItemStatus(key, CacheItem.CacheState.CANCELLED);
                        // The foreground count is released only where it was raised: for the
                        // current file or a tracked key.
                        if (isCurrentFile || isPending(key)) {
                            removePendingDownload(key);
                            releaseForeground();
                        }
                    }
                }
            } else if ("com.elnovan.tokyo.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.elnovan.tokyo.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrentFile || currentMap.isReady(key)) {
                        currentMap.setItemStatus(key, CacheItem.CacheState.ERROR);
                        String errorMessage = intent.getStringExtra("com.elnovan.tokyo.extra.ERROR_MESSAGE");
                        // The downloader's own message is forwarded when present; otherwise a
                        // generic error with an empty FILE is sent.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent statusIntent = new Intent();
                            statusIntent.setAction("com.elnovan.tokyo.AudioCache.broadcast.ERROR");
                            statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            statusIntent.putExtra("com.elnovan.tokyo.extra.ERROR_MESSAGE", errorMessage);
                            statusIntent.putExtra("com.elnovan.tokyo.extra.FILE", key);
                            localBroadcastManager.sendBroadcast(statusIntent);
                        } else {
                            broadcastError();
                        }
                        if (isCurrentFile || isPending(key)) {
                            removePendingDownload(key);
                            releaseForeground();
                        }
                    }
                }
            }
        }   //end onReceive
    }


    @SuppressWarnings("WeakerAccess")
    final void broadcastLoaded(String filename) {
        Intent statusIntent = new Intent();
        statusIntent.setAction("com.elnovan.tokyo.AudioCache.broadcast.LOADED");
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra("com.elnovan.tokyo.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(statusIntent);
    }

    final void broadcastCancelled(String filename) {
        Intent statusIntent = new Intent();
        statusIntent.setAction("com.elnovan.tokyo.AudioCache.broadcast.CANCELLED");
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra("com.elnovan.tokyo.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(statusIntent);
    }

    /**
     * Carries an empty FILE, so receivers cannot tell which item failed.
     */
    final void broadcastError() {
        Intent statusIntent = new Intent();
        statusIntent.setAction("com.elnovan.tokyo.AudioCache.broadcast.ERROR");
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra("com.elnovan.tokyo.extra.FILE", "");
        localBroadcastManager.sendBroadcast(statusIntent);
    }

    /**
     * Null or empty names are ignored; loadingFilename is set before startService so a repeat
     * request arriving meanwhile is skipped.
     */
    final void loadFile(String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFilename)) { //only 1 loader at a time
                Intent loader = new Intent(this, AudioCacheLoader.class);
                loader.putExtra("com.elnovan.tokyo.extra.FILENAME", filename);
                loadingFilename = filename;
                startService(loader);
                if (filename.equals(pendingFilename)) {
                    pendingFilename = "";
                }
            }
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent's action selects the request; SAVE_CACHE and LOAD_CACHE fall back to the
        // current filename when none is given.
        String action = intent.getAction();
        if (action.equals("com.elnovan.tokyo.AudioCache.action.START")) {
            //nothing to do, the service is started
        } else if (action.equals("com.elnovan.tokyo.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.elnovan.tokyo.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && (currentFilename != null && currentFilename.length() > 0)) {
                filename = currentFilename;
            }
            boolean ifChanged = intent.getBooleanExtra("com.elnovan.tokyo.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, the save happens only when a change is newer than the last
            // confirmed save.
            if (!ifChanged || hasPendingChanges()) {
                saveFile(filename);
            }
        } else if (action.equals("com.elnovan.tokyo.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.elnovan.tokyo.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && (currentFilename != null && currentFilename.length() > 0)) {
                filename = currentFilename;
            }
            loadFile(filename);
        } else if (action.equals("com.elnovan.tokyo.AudioCache.action.SET_ITEM")) {
            //not handled
        } else if (action.equals("com.elnovan.tokyo.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.elnovan.tokyo.extra.FROM_URI");
            boolean autoPlay = intent.getBooleanExtra("com.elnovan.tokyo.extra.AUTOPLAY", false);
            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.elnovan.tokyo.extra.AUTOPLAY_INTENT");
            boolean overwrite = intent.getBooleanExtra("com.elnovan.tokyo.extra.OVERWRITE", false);
            download(fromUri, overwrite, autoPlay, autoPlayIntent);
        } else if (action.equals("com.elnovan.tokyo.AudioCache.action.DELETE")) { //delete cached file
            String fromUri = intent.getStringExtra("com.elnovan.tokyo.extra.FROM_URI");
            deleteCachedFile(fromUri);
        }
        // Not restarted by the system after being killed, so unfinished requests are not
        // redelivered.
        return START_NOT_STICKY;
    }

    /**
     * This and the delegating methods below act on the current map only, and do nothing or return
     * a default once onDestroy has cleared it.
     */
    @Override
    public final void setItemProgressStatus(String key, int progress, CacheItem.CacheState state) {
        if (currentMap != null) {
            currentMap.setItemProgressStatus(key,progress,state);
        }
    }

    @Override
    public final void setItemPinned(String key, boolean isPinned) {
        if (currentMap != null) {
            currentMap.setPinned(key,isPinned);
        }
    }

    @Override
    public final void setItemStatus(String key, CacheItem.CacheState state) {
        if (currentMap != null) {
            currentMap.setItemStatus(key,state);
        }
    }

    @Override
    public final void setItemProgress(String fromUri, int progress) {
        if (currentMap != null) {
            currentMap.setItemProgress(fromUri,progress);
        }
    }

    @Override
    public final boolean isCached(String fromUri) {
        if (currentMap != null) {
            return currentMap.isCached(fromUri);
        }
        return false;
    }

    final boolean isPending(String fromUri) {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    /**
     * Returns true for any cached key, including one with no recorded path. An existing file is
     * deleted in the background; a missing file just resets the item to READY and unpinned, with
     * no broadcast.
     */
    @Override
    public final boolean deleteCachedFile(final String fromUri) {
        if (currentMap != null) {
            if (fromUri != null && fromUri.length() > 0) {
                    if (currentMap.isCached(fromUri)) {
                        // The callback updates this captured map, so the result lands on the map
                        // that held the item even if the current map changes before deletion ends.
                        final AudioCacheMap map = currentMap;
                        final String toPath = currentMap.getFilePath(fromUri);
                        if (toPath != null && toPath.length() > 0) {
                            final File file = new File(toPath);
                            if (file.exists()) {
                                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                    @Override
                                    public final void onComplete(boolean success) {
                                        if (success) {
                                            map.setPinned(fromUri, false);
                                            map.setItemStatus(fromUri, CacheItem.CacheState.READY);
                                            broadcastDeleted(fromUri, toPath);
                                        } else {
                                            broadcastErrorMessage(fromUri,getString(R.string.unable_to_delete_file, toPath));
                                        }
                                    }
                                }).execute(toPath);
                            } else {
                                currentMap.setPinned(fromUri, false);
                                currentMap.setItemStatus(fromUri, CacheItem.CacheState.READY);
                            }
                        }
                        return true;
                    }
            }
        }
        return false;
    }

    @Override
    public final CacheItem getCacheItem(String key) {
        if (currentMap != null) {
            return currentMap.getItem(key);
        } else {
            return CacheItem.empty();
        }
    }

    @Override
    public final boolean isReady(String file) {
        if (currentMap != null) {
            return currentMap.isReady(file);
        }
        return false;
    }

    @Override
    public final boolean downloadFile(String fromUri) {
        return download(fromUri, false, false,null);
    }

    @Override
    public final void mergeAndDelete(String otherFilename) {
        if (otherFilename.length() > 0) {
            boolean filenotfound = false;
            if (otherFilename.length() > 0) {
                SharedPreferences prefs =
                        getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (prefs != null) {
                    filenotfound = prefs.getBoolean("notfound_" + otherFilename, false);
                }
            }
            if (!filenotfound && !otherFilename.equals(currentFilename)) {
                //load the other file so it gets merged and then deleted
                Intent loader = new Intent(this, AudioCacheLoader.class);
                loader.putExtra("com.elnovan.tokyo.extra.FILENAME", otherFilename);
                loader.putExtra("com.elnovan.tokyo.extra.MERGE_AND_DELETE", true);
                startService(loader);
            }
        }
    }

    @Override
    public final void cancelDownload(String fromUri) {
        if (currentMap != null) {
            if (fromUri != null && fromUri.length() > 0) {
                CacheItem.CacheState state = currentMap.getStatus(fromUri);
                if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                    Intent intent = new Intent(
                            "com.elnovan.tokyo.FileDownloader.action.CANCEL",
                            null,
                            getApplicationContext(),
                            FileDownloader.class);
                    intent.putExtra("com.elnovan.tokyo.extra.FROM_URI", fromUri);
                    intent.putExtra("com.elnovan.tokyo.extra.TIMESTAMP", System.currentTimeMillis());
                    intent.putExtra("com.elnovan.tokyo.extra.AUDIO_CACHE_FILENAME", currentFilename);
                    startService(intent);
                }
            }
        }
    }

    @Override
    public final String getFilePath(String fromUri) {
        if (currentMap != null) {
            return currentMap.getFilePath(fromUri);
        }
        return "";
    }

    @Override
    public final String getFileDirectory(String fromUri) {
        if (currentMap != null) {
            return currentMap.getFileDirectory(fromUri);
        }
        return "";
    }

    @Override
    public final String getCacheDirectory() {
        if (currentMap != null) {
            return currentMap.getDirectory();
        }
        return "";
    }

    @Override
    public final void setCurrentFile(String fileName) {
        if (fileName.length() > 0) {
            if (currentMap != null) {
                if (fileName.equals(currentFilename)) {
                    return;
                }
                if (currentFilename == null || currentFilename.length() <= 0) {
                    switchToFile(fileName, true);
                    return;
                }
                //saving current map but not doing a merge
                putCacheMap(currentFilename,currentMap);
                saveFile(currentFilename);
            }
            switchToFile(fileName, false);
        }
    }

    /**
     * Raises the foreground count before any check; every early return releases it, and a started
     * download leaves the release to the downloader receiver. An already pending key returns true
     * without touching the count. Returns false for an empty key, no current map or no network.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) {
        if (isPending(fromUri)) {
            //the download is already pending so do nothing
            return true;
        } else {
            //starting the import should always start a foreground notification
            Notification notification = getNotificationBuilder()
                    .setContentText("") //no notification description yet
                    .build();
            startForegroundNotification(notification);
            if (currentMap != null) {
                if (fromUri != null && fromUri.length() > 0) {
                    // A cached entry whose file is gone falls through to a fresh download.
                    if (!overwrite && currentMap.isCached(fromUri)) {
                        String outPath = currentMap.getFilePath(fromUri);
                        File file = new File(outPath);
                        if (file.exists()) {
                            currentMap.setItemStatus(fromUri, CacheItem.CacheState.READY);
                            broadcastAlreadyInCache(fromUri,outPath);
                            releaseForeground();
                            return true;
                        }
                    }
                    // NetworkState decides whether to try; when it reports no network the item is
                    // not queued and false is returned.
                    if (NetworkState.isAvailable()) {
                        currentMap.setItemStatus(fromUri, CacheItem.CacheState.QUEUED);
                        //set the path with the current directory
                        File parent = new File(currentMap.getDirectory());
                        // The cache directory is created before the path is built so the
                        // downloader can write into it.
                        parent.mkdirs();
                        String outFile = currentMap.createFilePath(fromUri);
                        // The path is stored before the intent is built, and the intent reads it
                        // back from the map.
                        currentMap.setFilePath(fromUri, outFile);
                        Intent intent = new Intent(this, FileDownloader.class);
                        intent.putExtra("com.elnovan.tokyo.extra.FROM_URI", fromUri);
                        intent.putExtra("com.elnovan.tokyo.extra.TO_PATH", currentMap.getFilePath(fromUri));
                        intent.putExtra("com.elnovan.tokyo.extra.ACCEPT_HEADER", "audio/*");
                        intent.putExtra("com.elnovan.tokyo.extra.AUTOPLAY", autoPlay);
                        intent.putExtra("com.elnovan.tokyo.extra.AUDIO_CACHE_FILENAME", currentFilename);
                        intent.putExtra("com.elnovan.tokyo.extra.TIMESTAMP", System.currentTimeMillis());
                        if (autoPlayIntent != null) {
                            intent.putExtra("com.elnovan.tokyo.extra.AUTOPLAY_INTENT", autoPlayIntent);
                        }
                        // The overwrite argument only bypasses the already-cached check above.
                        intent.putExtra("com.elnovan.tokyo.extra.OVERWRITE", false); //don't allow existing file to be overwritten
                        // HTML responses are listed as unacceptable for a download asking for
                        // audio.
                        ArrayList<String> unacceptableTypes = new ArrayList<>();
                        unacceptableTypes.add("text/html");
                        intent.putStringArrayListExtra("com.elnovan.tokyo.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
                        startService(intent);
                        // Marked pending only after the downloader is started, so the receiver's
                        // release matches this call's foreground count.
                        addPendingDownload(fromUri);
                        return true;
                    }
                }
            }
        }
        releaseForeground();
        return false;
    }

}
