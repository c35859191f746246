/*
 * Reads the tags of a packaged audio file and hands them to a callback: doInBackground returns
 * readTags' result, or null on failure, and onPostExecute passes that result on.
 */
package com.elnovan.tokyo;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an audio file shipped in the app's assets.
 */
public class AssetInfoTask extends TrackInfoTask<TrackInfo> {

    private final TrackInfoCallback callback;

    public AssetInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(Object... assets) {
        // The first argument must be an AssetFileDescriptor; try-with-resources closes it however
        // the method ends.
        try (AssetFileDescriptor afd = (AssetFileDescriptor) assets[0]) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                // Offset and length pick the track's bytes out of the packaged file.
                retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                return readTags(retriever);
            } finally {
                retriever.release();
            }
        } catch (IOException | RuntimeException e) {
            // A missing or wrong argument, or an unreadable file, gives null, which the callback
            // still receives.
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        callback.onTrackInfo(trackInfo);
    }
}
