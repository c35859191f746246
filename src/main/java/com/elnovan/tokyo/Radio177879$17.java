package com.elnovan.tokyo;

final class Radio177879$17 implements Runnable {
    final AudioItem val$item;
    final Radio177879 this$0;

    Radio177879$17( Radio177879 radio, AudioItem item ) {
        this.this$0 = radio;
        this.val$item = item;
    }

    @Override
    public final void run() {
        // Only the item's title and description are shown here. All metadata fields are blanked.
        this.this$0.removeDialog( 3 );
        this.this$0.currentTrackTask = null;
        // Unlike the callback path, this clears the pending item before the fields and
        // showingTrackInfo are set.
        this.this$0.pendingTrackItem = null;
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog( 2 );
    }
}
