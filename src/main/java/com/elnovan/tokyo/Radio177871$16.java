package com.elnovan.tokyo;

final class Radio177871$16 implements TrackInfoCallback {
    final Radio177871 this$0;
    final AudioItem val$ai;

    Radio177871$16(Radio177871 radio, AudioItem item) {
        this$0 = radio;
        val$ai = item;
    }

    @Override
    public final void onTrackInfoReady(TrackInfo newShoutcastTrack) {
        this$0.removeDialog(3);
        Radio177871.access$5200(this$0);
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
        Radio177871.access$5000(this$0);
        this$0.showingTrackInfo = true;
        Radio177871.access$5400(this$0);
        this$0.showDialog(2);
    }
}
