package com.elnovan.tokyo;

import java.util.Locale;

/**
 * How an audio item is played. The track-type resource arrays name one per track ("stream" or
 * "file"); STREAM is a live stream that has no end and is never downloaded.
 */
public enum PlayerType {
    STREAM,
    FILE;

    public boolean isLiveStream() {
        return this == STREAM;
    }

    /**
     * Reads a track-type resource string; anything that is not "stream" is a file.
     */
    static PlayerType of(String trackType) {
        return "stream".equals(trackType == null ? "" : trackType.toLowerCase(Locale.US)) ? STREAM : FILE;
    }
}
