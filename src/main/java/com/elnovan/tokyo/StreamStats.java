package com.elnovan.tokyo;

/**
 * The statistics a Shoutcast server reports for a live stream on its /7.html page.
 */
public class StreamStats {

    private static final StreamStats EMPTY = new StreamStats();

    public int currentListeners;
    /** 1 while the server's source is connected, 0 when the stream is down. */
    public int online;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    String songTitle = "";

    /**
     * The shared "no statistics" value; callers compare against it by identity.
     */
    public static StreamStats empty() {
        return EMPTY;
    }

    /**
     * The title of the song on air, "" when the server names none.
     */
    public String getSongTitle() {
        return songTitle;
    }
}
