package com.elnovan.tokyo;

/**
 * The tags read from an audio file: artist, album and year, each "" when the file has none.
 */
public class TrackInfo {
    public String artist = "";
    public String album = "";
    public String year = "";
}
