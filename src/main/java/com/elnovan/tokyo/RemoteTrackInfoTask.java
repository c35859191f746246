package com.elnovan.tokyo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the statistics of a live Shoutcast stream from its server's /7.html page, whose body is
 * "current listeners,stream status,peak listeners,max listeners,unique listeners,bitrate,song".
 */
public class RemoteTrackInfoTask extends TrackInfoTask<StreamStats> {

    public interface ResultListener {
        /** The stream's statistics; StreamStats.empty() after an error. */
        void onResult(StreamStats stats);

        /**
         * The statistics page of the stream at html could not be used, before onResult: code -1
         * when the server's page holds no statistics, -2 when the server could not be reached,
         * -3 when it answered with an error status.
         */
        void onError(String html, int code);
    }

    private final ResultListener listener;
    private String uri;
    private int errorCode;

    public RemoteTrackInfoTask(ResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamStats doInBackground(Object... uris) {
        uri = (String) uris[0];
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(uri), "/7.html").openConnection();
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    errorCode = -3;
                    return null;
                }
                StringBuilder page = new StringBuilder();
                try (BufferedReader reader = new BufferedReader(
                        new InputStreamReader(connection.getInputStream(), "UTF-8"))) {
                    for (String line; (line = reader.readLine()) != null; ) {
                        page.append(line);
                    }
                }
                errorCode = -1;
                return parse(page.toString());
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            errorCode = -2;
            return null;
        }
    }

    private static StreamStats parse(String page) {
        String lower = page.toLowerCase();
        int start = lower.indexOf("<body>");
        int end = lower.indexOf("</body>");
        if (start < 0 || end < start) {
            return null;
        }
        String[] fields = page.substring(start + 6, end).split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        StreamStats stats = new StreamStats();
        try {
            stats.currentListeners = Integer.parseInt(fields[0].trim());
            stats.online = Integer.parseInt(fields[1].trim());
            stats.peakListeners = Integer.parseInt(fields[2].trim());
            stats.maxListeners = Integer.parseInt(fields[3].trim());
            stats.uniqueListeners = Integer.parseInt(fields[4].trim());
            stats.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        stats.songTitle = fields[6];
        return stats;
    }

    @Override
    protected void onPostExecute(StreamStats stats) {
        if (stats == null) {
            listener.onError(uri, errorCode);
            stats = StreamStats.empty();
        }
        listener.onResult(stats);
    }
}
