package com.elnovan.tokyo;

/**
 * One entry of an AudioCacheMap: what the cache knows of one audio url. fileName is the name of
 * its file in the cache folder (AudioCacheMap.getFilePath gives the whole path), pinned marks a
 * downloaded file that is kept, progress is the download's progress.
 */
public class CacheItem {

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, STREAMING, PLAYING, PAUSED, STOPPED
    }

    public CacheState state = CacheState.NONE;
    public boolean pinned;
    public String fileName = "";
    public int progress;

    /**
     * A new item that the cache knows nothing of; each call gives its own instance.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
