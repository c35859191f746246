package com.elnovan.tokyo;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED marks KEY as downloaded to PATH in the cache file AUDIO_CACHE_FILENAME, as the
 * service marks a download of its current file: in the map registered under that name, else in
 * the file itself, and writes the file. It answers with SAVED, CANCELLED when there is neither
 * map nor file, or ERROR, each carrying the request's extras (AUTOPLAY, AUTOPLAY_INTENT ...).
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.showInForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.elnovan.tokyo.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.elnovan.tokyo.extra.KEY");
        File file = getFileStreamPath(filename);
        String outcome = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null && file.exists()) {
                map = AudioCacheLoader.read(file);
            }
            if (map == null) {
                outcome = "CANCELLED";
            } else {
                map.setFilePath(key, intent.getStringExtra("com.elnovan.tokyo.extra.PATH"));
                map.setPinned(key, true);
                map.setItemStatus(key, CacheItem.CacheState.DOWNLOADED);
                AudioCacheSaver.write(file, map);
            }
        } catch (IOException | JSONException e) {
            outcome = "ERROR";
        }
        AudioCacheLoader.reply(this, "com.elnovan.tokyo.AudioCacheUpdater.broadcast." + outcome, intent);
    }
}
