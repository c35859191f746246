package com.elnovan.tokyo;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request after the other, and answers with DOWNLOADING,
 * PROGRESS (PROGRESS_BYTES of TOTAL_BYTES), DOWNLOADED, CANCELLED or ERROR (ERROR_MESSAGE), each
 * carrying the request's extras. The data goes to TO_PATH.part, renamed to TO_PATH when complete,
 * so a cancelled or failed download leaves no file. Without OVERWRITE an existing file is kept and
 * reported as downloaded. A CANCEL is taken as it arrives, not queued behind the downloads: it
 * cancels the downloads of its FROM_URI requested up to its TIMESTAMP.
 */
public class FileDownloader extends IntentService {

    private static final String ACTION_CANCEL = "com.elnovan.tokyo.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.elnovan.tokyo.FileDownloader.broadcast.";
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (ACTION_CANCEL.equals(intent.getAction())) {
            cancelTimes.put(intent.getStringExtra("com.elnovan.tokyo.extra.FROM_URI"),
                    intent.getLongExtra("com.elnovan.tokyo.extra.TIMESTAMP", 0));
        }
        // The CANCEL is queued too, as a no-op, so that the service stops only when all is done.
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String fromUri, long timestamp) {
        Long cancelTime = cancelTimes.get(fromUri);
        return cancelTime != null && cancelTime >= timestamp;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String fromUri = intent.getStringExtra("com.elnovan.tokyo.extra.FROM_URI");
        long timestamp = intent.getLongExtra("com.elnovan.tokyo.extra.TIMESTAMP", 0);
        File file = new File(intent.getStringExtra("com.elnovan.tokyo.extra.TO_PATH"));
        if (isCancelled(fromUri, timestamp)) {
            AudioCacheLoader.reply(this, BROADCAST + "CANCELLED", intent);
            return;
        }
        if (file.exists() && !intent.getBooleanExtra("com.elnovan.tokyo.extra.OVERWRITE", false)) {
            AudioCacheLoader.reply(this, BROADCAST + "DOWNLOADED", intent);
            return;
        }
        AudioCacheLoader.reply(this, BROADCAST + "DOWNLOADING", intent);
        File part = new File(file.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra("com.elnovan.tokyo.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException(connection.getResponseCode() + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.elnovan.tokyo.extra.UNACCEPTABLE_MIME_TYPES");
            if (type != null && unacceptable != null
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase())) {
                throw new IOException("Unacceptable content type " + type);
            }
            boolean cancelled = copy(connection, part, intent, fromUri, timestamp);
            if (cancelled) {
                part.delete();
                AudioCacheLoader.reply(this, BROADCAST + "CANCELLED", intent);
            } else if (part.renameTo(file)) {
                AudioCacheLoader.reply(this, BROADCAST + "DOWNLOADED", intent);
            } else {
                throw new IOException("Unable to write " + file);
            }
        } catch (IOException e) {
            part.delete();
            Intent error = new Intent(intent).putExtra("com.elnovan.tokyo.extra.ERROR_MESSAGE", e.toString());
            AudioCacheLoader.reply(this, BROADCAST + "ERROR", error);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Copies the response to the file, telling the progress at most once a second. Returns true
     * when a CANCEL stopped it.
     */
    private boolean copy(HttpURLConnection connection, File part, Intent intent, String fromUri, long timestamp)
            throws IOException {
        long total = connection.getContentLength();
        long done = 0;
        long lastProgress = 0;
        InputStream in = connection.getInputStream();
        OutputStream out = new FileOutputStream(part);
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) > 0) {
                if (isCancelled(fromUri, timestamp)) {
                    return true;
                }
                out.write(buffer, 0, count);
                done += count;
                if (System.currentTimeMillis() - lastProgress >= 1000) {
                    lastProgress = System.currentTimeMillis();
                    Intent progress = new Intent(intent)
                            .putExtra("com.elnovan.tokyo.extra.PROGRESS_BYTES", done)
                            .putExtra("com.elnovan.tokyo.extra.TOTAL_BYTES", total);
                    AudioCacheLoader.reply(this, BROADCAST + "PROGRESS", progress);
                }
            }
            return false;
        } finally {
            out.close();
            in.close();
        }
    }
}
