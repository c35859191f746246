/*
 * Shows a Radio177879 screen's track details from the item alone, with artist, album, year and
 * Shoutcast text empty, swapping dialog 3 for dialog 2.
 */
package com.elnovan.tokyo;

final class Radio177879TrackInfoFallback implements Runnable {
    final AudioItem item;
    final Radio177879 activity;

    Radio177879TrackInfoFallback( Radio177879 radio, AudioItem item ) {
        this.activity = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog( 3 );
        // The screen no longer holds the lookup's task when the details appear.
        this.activity.currentTrackTask = null;
        // Unlike the callback path, this clears the pending item before the fields and
        // showingTrackInfo are set.
        this.activity.pendingTrackItem = null;
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // The details open at the top.
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog( 2 );
    }
}
