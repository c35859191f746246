/*
 * Completes a Radio177867 track-info lookup for one AudioItem: removes dialog 3, clears
 * trackInfoTask and pendingItem, sets the track-info fields from the item and the TrackInfo, and
 * shows dialog 2.
 */
package com.elnovan.tokyo;

final class Radio177867TrackInfoLoadedCallback implements TrackInfoCallback {
    final Radio177867 activity;
    final AudioItem item;

    Radio177867TrackInfoLoadedCallback(Radio177867 radio177867, AudioItem audioitem) {
        this.activity = radio177867;
        this.item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo result) {
        this.activity.removeDialog(3);
        this.activity.trackInfoTask = null;
        this.activity.trackInfoTitle = this.item.title;
        // A null TrackInfo gives empty artist, album and year, so the dialog still opens with the
        // item's title and description.
        if (result != null) {
            this.activity.trackInfoArtist = result.artist;
            this.activity.trackInfoAlbum = result.album;
            this.activity.trackInfoYear = result.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // This path sets no shoutcast text.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.pendingItem = null;
        this.activity.showDialog(2);
    }
}
