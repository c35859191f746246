package com.elnovan.tokyo;

/**
 * What a bound client may ask of the audio cache (AudioCacheService implements it). Keys are the
 * audio urls.
 */
public interface CacheLoader {

    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState state);
    }

    void setItemProgressStatus(String key, int progress, CacheItem.CacheState state);

    void setItemPinned(String key, boolean isPinned);

    void setItemStatus(String key, CacheItem.CacheState state);

    void setItemProgress(String fromUri, int progress);

    boolean isCached(String fromUri);

    boolean deleteCachedFile(String fromUri);

    CacheItem getCacheItem(String key);

    boolean isReady(String file);

    boolean downloadFile(String fromUri);

    void mergeAndDelete(String otherFilename);

    void cancelDownload(String fromUri);

    String getFilePath(String fromUri);

    String getFileDirectory(String fromUri);

    String getCacheDirectory();

    void setCurrentFile(String fileName);
}
