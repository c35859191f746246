/*
 * Copies the tags a lookup returns for an item into the Radio177879 track details, along with the
 * item's title and description, then shows dialog 2 after removing dialog 3.
 */
package com.elnovan.tokyo;

final class Radio177879TrackInfoLoadedCallback implements TrackInfoCallback {
    final AudioItem item;
    final Radio177879 activity;

    Radio177879TrackInfoLoadedCallback( Radio177879 radio, AudioItem item ) {
        this.activity = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo( TrackInfo info ) {
        this.activity.removeDialog( 3 );
        // The finished lookup's task is released.
        this.activity.currentTrackTask = null;
        this.activity.trackInfoTitle = this.item.title;
        // A null result gives empty artist, album and year, the same as the fallback path.
        if ( info != null ) {
            this.activity.trackInfoArtist = info.artist;
            this.activity.trackInfoAlbum = info.album;
            this.activity.trackInfoYear = info.year;
        }
        else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // A new item's details start scrolled to the top.
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        // Here the pending item is cleared after showingTrackInfo is set.
        this.activity.pendingTrackItem = null;
        this.activity.showDialog( 2 );
    }
}
