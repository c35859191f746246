package com.elnovan.tokyo;

final class TrackInfoCallback implements TrackInfoListener {
    final Radio177863 activity;
    final AudioItem item;

    TrackInfoCallback(Radio177863 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /**
     * Dismisses dialog 3 and shows dialog 2. Title and description always come from the item.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.stopTrackInfoRequest();
        this.activity.trackInfoTitle = this.item.title;
        // A null result blanks artist, album and year instead of keeping the previous track's
        // values.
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
        this.activity.updateTrackInfoViews();
        this.activity.showingTrackInfo = true;
        this.activity.refreshTrackInfoDialog();
        this.activity.showDialog(2);
    }
}
