package com.elnovan.tokyo;

/**
 * Receives the tags read from an audio file; null when they could not be read.
 */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
