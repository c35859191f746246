/*
 * Shows dialog 2 with track info built only from the audio item's title and description, with
 * artist, album, year and Shoutcast blank. It sets the same fields as the null-tags path of
 * Radio177863TrackInfoCallback, clearing pending task references and resetting the scroll first.
 */
package com.elnovan.tokyo;

final class TrackInfoRunnable implements Runnable {
    final Radio177863 activity;
    final AudioItem item;

    TrackInfoRunnable(Radio177863 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.trackInfoTask = null;
        this.activity.gettingTrackInfo = null;
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
