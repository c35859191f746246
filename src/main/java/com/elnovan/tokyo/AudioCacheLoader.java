package com.elnovan.tokyo;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache file FILENAME (an app file written by AudioCacheSaver), registers the map it
 * holds under that name (AudioCacheService.putCacheMap) and answers with LOADED, FILE_NOT_FOUND
 * or ERROR, each carrying the request's extras (MERGE_AND_DELETE among them).
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.elnovan.tokyo.extra.FILENAME");
        File file = getFileStreamPath(filename);
        String outcome = "LOADED";
        if (!file.exists()) {
            outcome = "FILE_NOT_FOUND";
        } else {
            try {
                AudioCacheService.putCacheMap(filename, read(file));
            } catch (IOException | JSONException e) {
                outcome = "ERROR";
            }
        }
        reply(this, "com.elnovan.tokyo.AudioCacheLoader.broadcast." + outcome, intent);
    }

    static AudioCacheMap read(File file) throws IOException, JSONException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = new FileInputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, count);
            }
        } finally {
            in.close();
        }
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getCacheSize(), null);
        map.putJson(new JSONArray(bytes.toString("UTF-8")));
        return map;
    }

    /**
     * Answers a request of one of the cache's helper services with a local broadcast that
     * carries the request's extras.
     */
    static void reply(Context context, String action, Intent request) {
        Intent reply = new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
        LocalBroadcastManager.getInstance(context).sendBroadcast(reply);
    }
}
