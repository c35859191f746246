package com.elnovan.tokyo;

final class Radio177871$16 implements TrackInfoCallback {
    final Radio177871 this$0;
    final AudioItem val$ai;

    Radio177871$16(Radio177871 radio, AudioItem item) {
        this$0 = radio;
        val$ai = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo newShoutcastTrack) {
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        this$0.trackInfoTitle = val$ai.title;
        if (newShoutcastTrack != null) {
            this$0.trackInfoArtist = newShoutcastTrack.artist;
            this$0.trackInfoAlbum = newShoutcastTrack.album;
            this$0.trackInfoYear = newShoutcastTrack.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared on this path.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$ai.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.pendingTrackItem = null;
        this$0.showDialog(2);
    }
}
