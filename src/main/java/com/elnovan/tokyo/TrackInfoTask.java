package com.elnovan.tokyo;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * A background lookup of track information that a screen can cancel. It takes its argument as an
 * Object, so a screen can start it through a field of this type.
 */
public abstract class TrackInfoTask<Result> extends AsyncTask<Object, Void, Result> {

    /**
     * Reads artist, album and year from a retriever whose data source is set. The caller releases
     * the retriever.
     */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        return info;
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }
}
