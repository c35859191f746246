/*
 * Reads the item, its asset folder and the sound type from the intent extras, then opens the
 * item's audio from the app's assets or from its URL. It fills a new media store row with the file
 * name, the item's title and the three sound-type flags, copies the audio into that row's output
 * stream, and only then points the chosen default at the row. The broadcast action is PREFIX plus
 * the result, which stays ERROR unless every step completes.
 */
package com.elnovan.tokyo;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes an audio item the device's default ringtone, notification or alarm sound: the item's audio
 * is entered in the media store in the sounds folder of that type, copied there and set through
 * RingtoneManager. It broadcasts RINGTONE_SET when done and ERROR when it fails.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "com.elnovan.tokyo.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String result = "ERROR";
        try {
            // Alarm and notification types get their own folders; any other type, including the
            // default TYPE_RINGTONE, goes to the ringtones folder.
            String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : Environment.DIRECTORY_RINGTONES;
            // The stored file takes the last path segment of the item's uri, so "tones/bell.mp3"
            // gives "bell.mp3".
            String name = Uri.parse(item.uri).getLastPathSegment();
            // An asset is opened relative to the folder when one is given, so folder "sounds" and
            // uri "bell.mp3" open "sounds/bell.mp3"; with a null or empty folder the uri is used
            // as it is.
            try (InputStream in = item.isAsset()
                    ? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri)
                    : new URL(item.uri).openStream()) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.TITLE, item.title);
                // For the three known types exactly one flag is true; any other type sets all
                // three false.
                values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
                values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
                values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
                // From Android Q the row takes a path relative to shared storage, while earlier
                // versions need the absolute file path in the DATA column.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                } else {
                    values.put(MediaStore.MediaColumns.DATA, new File(
                            Environment.getExternalStoragePublicDirectory(directory), name).getAbsolutePath());
                }
                Uri sound = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                try (OutputStream out = getContentResolver().openOutputStream(sound)) {
                    byte[] buffer = new byte[8192];
                    // Copies in 8 KB chunks until read returns 0 or -1.
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                }
                // Set after the copy, so the default points at a complete file.
                RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
            }
            result = "RINGTONE_SET";
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        // A local broadcast, delivered only to receivers registered in this app's process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(PREFIX + result));
    }
}
