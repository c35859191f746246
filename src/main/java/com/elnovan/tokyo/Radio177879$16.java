package com.elnovan.tokyo;

final class Radio177879$16 implements TrackInfoCallback {
    final AudioItem val$item;
    final Radio177879 this$0;

    Radio177879$16( Radio177879 radio, AudioItem item ) {
        this.this$0 = radio;
        this.val$item = item;
    }

    @Override
    public final void onTrackInfo( TrackInfo info ) {
        // Dialog 3 is removed before the track info state is reset and dialog 2 is shown.
        this.this$0.removeDialog( 3 );
        this.this$0.currentTrackTask = null;
        this.this$0.trackInfoTitle = this.val$item.title;
        // With null info, artist, album and year are set to empty strings rather than being left
        // unset.
        if ( info != null ) {
            this.this$0.trackInfoArtist = info.artist;
            this.this$0.trackInfoAlbum = info.album;
            this.this$0.trackInfoYear = info.year;
        }
        else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // This path always leaves the Shoutcast field empty.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        // Here the pending item is cleared after showingTrackInfo is set.
        this.this$0.pendingTrackItem = null;
        this.this$0.showDialog( 2 );
    }
}
