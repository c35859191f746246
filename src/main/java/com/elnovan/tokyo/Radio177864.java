package com.elnovan.tokyo;

import android.app.Activity;

/**
 * What Radio177864's track-info helpers (Radio177864TrackInfo*) use of their screen, whose code is not in
 * the first commit: the track-info fields, the running lookup and the item it is for, and the
 * step that shows a stream's statistics in dialog 2. It is no screen of the launcher.
 */
public class Radio177864 extends Activity {

    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    boolean showingTrackInfo;
    volatile String lastBadHtml;
    TrackInfoTask trackInfoTask;
    AudioItem pendingItem;

    /**
     * Ends the lookup and shows the item with the stream's statistics, when there are any.
     */
    void showTrackInfo(AudioItem item, StreamStats stats) {
        trackInfoTask = null;
        pendingItem = null;
        removeDialog(3);
        boolean hasStats = stats != null && stats != StreamStats.empty();
        trackInfoTitle = hasStats && stats.getSongTitle().length() > 0
                ? item.title + "\n\n" + stats.getSongTitle() : item.title;
        trackInfoShoutcast = hasStats ? getString(stats.online != 0 ? R.string.metadata_status_online
                : R.string.metadata_status_offline) + "\n" + getString(R.string.metadata_bitrate, stats.bitrate) : "";
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
        trackInfoScrollY = 0;
        showingTrackInfo = true;
        showDialog(2);
    }
}
