package com.elnovan.tokyo;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The uri is a remote address, or, for a file that ships with the app,
 * a name relative to the playlist's asset folder.
 */
public class AudioItem implements Parcelable {

    private static final AudioItem EMPTY = new AudioItem("", "", "", PlayerType.FILE);

    public String title;
    public String description;
    public String uri;
    public PlayerType type;
    public String artist = "";
    public String album = "";
    public String year = "";

    public AudioItem(String title, String description, String uri, PlayerType type) {
        this.title = title;
        this.description = description;
        this.uri = uri;
        this.type = type;
    }

    /**
     * The shared "no item" value, for a playlist that is not playing.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * True when both are null or both name the same track.
     */
    public static boolean areSame(AudioItem first, AudioItem second) {
        return first == null ? second == null : first.isSameAs(second);
    }

    /**
     * Same uri and same title: a reloaded or expanded playlist holds new objects for the same tracks.
     */
    public boolean isSameAs(AudioItem other) {
        return other != null && equal(uri, other.uri) && equal(title, other.title);
    }

    /**
     * A file shipped in the app's assets: its uri has no scheme.
     */
    public boolean isAsset() {
        return uri != null && uri.length() > 0 && !uri.contains("://");
    }

    /**
     * A remote file that can be fetched over HTTP.
     */
    public boolean isDownloadable() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /**
     * Whether the uri means something outside the app, so it is worth adding to a shared text.
     */
    public boolean hasUri() {
        return uri != null && uri.length() > 0 && !isAsset();
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(uri);
        dest.writeString(type.name());
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    PlayerType.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
