/*
 * Fills the activity's track-info fields from a tag lookup result and swaps dialog 3 for dialog 2.
 * Title and description always come from the audio item; artist, album and year come from the
 * tags, or are blanked when trackInfo is null. Pending task references are cleared and the scroll
 * is reset to the top.
 */
package com.elnovan.tokyo;

final class Radio177863TrackInfoCallback implements TrackInfoCallback {
    final Radio177863 activity;
    final AudioItem item;

    Radio177863TrackInfoCallback(Radio177863 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.trackInfoTask = null;
        this.activity.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.gettingTrackInfo = null;
        this.activity.showDialog(2);
    }
}
