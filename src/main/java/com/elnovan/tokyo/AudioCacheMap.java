package com.elnovan.tokyo;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache's items keyed by audio url, least recently used first. Past its size the least
 * recently used items that are not pinned are dropped and their files deleted, each deletion told
 * to mapListener. A change of an item's state is told to itemListener. The service, the saver,
 * the loader and the updater use a map from their own threads, so its methods hold its lock.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleted(String key, String filePath, boolean success);
    }

    /**
     * Stands for no map; it is never given listeners.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    DeleteListener mapListener;
    CacheLoader.StatusListener itemListener;
    private final int size;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int size, DeleteListener mapListener) {
        this.size = size;
        this.mapListener = mapListener;
    }

    /**
     * The folder that keeps the cached audio files: the app's own folder on external storage.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.elnovan.tokyo/files/audio_cache").getPath();
    }

    /**
     * A path in the cache folder for the key's file, named after the url's last segment.
     */
    public String createFilePath(String key) {
        return new File(getDirectory(), Integer.toHexString(key.hashCode()) + "_"
                + AudioCacheService.baseName(Uri.parse(key).getPath())).getPath();
    }

    /**
     * The path of the key's file, or "" when it has none. A name that is no key is taken for the
     * name of a file in the cache folder (the fileName of an item) and gives that file's path.
     */
    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        return pathOf(item != null ? item.fileName : key);
    }

    private String pathOf(String fileName) {
        return fileName == null || fileName.isEmpty() ? "" : new File(getDirectory(), fileName).getPath();
    }

    public String getFileDirectory(String key) {
        String path = getFilePath(key);
        return path.isEmpty() ? "" : new File(path).getParent();
    }

    public synchronized void setFilePath(String key, String filePath) {
        item(key).fileName = new File(filePath).getName();
    }

    /**
     * The item itself, or CacheItem.empty() for a key the map does not hold.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getStatus(String key) {
        return getItem(key).state;
    }

    /**
     * True when the map holds an item for the key.
     */
    public synchronized boolean isReady(String key) {
        return items.containsKey(key);
    }

    /**
     * True when the key's file is downloaded and kept.
     */
    public synchronized boolean isCached(String key) {
        return getItem(key).pinned;
    }

    public synchronized void setItemStatus(String key, CacheItem.CacheState state) {
        setItemProgressStatus(key, item(key).progress, state);
    }

    public synchronized void setItemProgressStatus(String key, int progress, CacheItem.CacheState state) {
        CacheItem item = item(key);
        item.progress = progress;
        if (item.state != state) {
            item.state = state;
            if (itemListener != null) {
                itemListener.onStatusChanged(key, state);
            }
        }
    }

    public synchronized void setItemProgress(String key, int progress) {
        item(key).progress = progress;
    }

    public synchronized void setPinned(String key, boolean pinned) {
        item(key).pinned = pinned;
    }

    /**
     * Takes in the other map's items. Where both hold a key, the other's item replaces this one's
     * unless only this one is pinned, so a kept file is not forgotten.
     */
    public void merge(AudioCacheMap other) {
        Map<String, CacheItem> others;
        synchronized (other) {
            others = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : others.entrySet()) {
                CacheItem item = items.get(entry.getKey());
                if (item == null || !item.pinned || entry.getValue().pinned) {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
            trim();
        }
    }

    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = CacheItem.empty();
            items.put(key, item);
            trim();
        }
        return item;
    }

    private void trim() {
        Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
        while (items.size() > size && iterator.hasNext()) {
            Map.Entry<String, CacheItem> entry = iterator.next();
            if (!entry.getValue().pinned) {
                iterator.remove();
                File file = new File(pathOf(entry.getValue().fileName));
                if (file.isFile()) {
                    boolean deleted = file.delete();
                    if (mapListener != null) {
                        mapListener.onDeleted(entry.getKey(), file.getPath(), deleted);
                    }
                }
            }
        }
    }

    /**
     * The items as AudioCacheSaver writes them, least recently used first.
     */
    synchronized JSONArray toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            array.put(new JSONObject().put("key", entry.getKey()).put("state", item.state.name())
                    .put("pinned", item.pinned).put("fileName", item.fileName)
                    .put("progress", item.progress));
        }
        return array;
    }

    /**
     * Adds the items that toJson wrote, as AudioCacheLoader reads them.
     */
    synchronized void putJson(JSONArray array) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            CacheItem item = item(object.getString("key"));
            item.state = CacheItem.CacheState.valueOf(object.getString("state"));
            item.pinned = object.getBoolean("pinned");
            item.fileName = object.getString("fileName");
            item.progress = object.getInt("progress");
        }
    }
}
