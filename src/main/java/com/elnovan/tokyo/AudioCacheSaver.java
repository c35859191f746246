package com.elnovan.tokyo;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import org.json.JSONException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.putCacheMap) to that app file and
 * answers with SAVED, CANCELLED when no map is registered under the name, or ERROR.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        showInForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.elnovan.tokyo.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String outcome = "SAVED";
        if (map == null) {
            outcome = "CANCELLED";
        } else {
            try {
                write(getFileStreamPath(filename), map);
            } catch (IOException | JSONException e) {
                outcome = "ERROR";
            }
        }
        AudioCacheLoader.reply(this, "com.elnovan.tokyo.AudioCacheSaver.broadcast." + outcome, intent);
    }

    /**
     * The saver and the updater both write cache files; one at a time, each writing the map as it
     * is then, so the last write of a file holds the latest items.
     */
    static synchronized void write(File file, AudioCacheMap map) throws IOException, JSONException {
        byte[] bytes = map.toJson().toString().getBytes("UTF-8");
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(bytes);
        } finally {
            out.close();
        }
    }

    /**
     * A service started through startForegroundService must go to the foreground; this one shows
     * on AudioCacheService's channel.
     */
    static void showInForeground(Service service) {
        service.startForeground(R.id.audio_cache_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setSmallIcon(android.R.drawable.stat_sys_download)
                        .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                        .build());
    }
}
