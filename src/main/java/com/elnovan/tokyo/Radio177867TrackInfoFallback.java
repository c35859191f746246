/*
 * Ends a track-info lookup without a result. It shows dialog 2 with the captured item's title and
 * description and blanks every other field.
 */
package com.elnovan.tokyo;

final class Radio177867TrackInfoFallback implements Runnable {
    final Radio177867 activity;
    final AudioItem item;

    Radio177867TrackInfoFallback(Radio177867 radio177867, AudioItem audioitem) {
        this.activity = radio177867;
        this.item = audioitem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // Both the task and the pending item are cleared, so the screen no longer holds the
        // lookup.
        this.activity.trackInfoTask = null;
        this.activity.pendingItem = null;
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        // The fields are all set before this call, so a dialog built or prepared inside showDialog
        // sees them.
        this.activity.showDialog(2);
    }
}
