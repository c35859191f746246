package com.elnovan.tokyo;

final class Radio177867$16 implements TrackInfoCallback {
    final Radio177867 this$0;
    final AudioItem val$item;

    Radio177867$16(Radio177867 radio177867, AudioItem audioitem) {
        this.this$0 = radio177867;
        this.val$item = audioitem;
    }

    /**
     * Title and description always come from the item. Artist, album and year come from the
     * result, or are blank when it is null. Dialog 3 is removed before dialog 2 is shown.
     */
    @Override
    public final void onTrackInfo(TrackInfo result) {
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTask = null;
        this.this$0.trackInfoTitle = this.val$item.title;
        if (result != null) {
            this.this$0.trackInfoArtist = result.artist;
            this.this$0.trackInfoAlbum = result.album;
            this.this$0.trackInfoYear = result.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.pendingItem = null;
        this.this$0.showDialog(2);
    }
}
