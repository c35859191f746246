/*
 * Runs on AsyncTask's background thread: the retriever reads the uri given as the task's first
 * argument, readTags turns its tags into a TrackInfo, and the callback receives that result on the
 * main thread, or null when the retriever threw.
 */
package com.elnovan.tokyo;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote audio file over the network.
 */
public class StreamInfoTask extends TrackInfoTask<TrackInfo> {

    private final TrackInfoCallback callback;

    public StreamInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(Object... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource((String) uris[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // Release runs after readTags on every path, and a failing release is swallowed so it
            // cannot replace the result.
            releaseQuietly(retriever);
        }
    }

    private static void releaseQuietly(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception ignored) {
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        callback.onTrackInfo(trackInfo);
    }
}
