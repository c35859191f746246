package com.elnovan.tokyo;

final class Radio177865$16 implements TrackInfoCallback {
    final Radio177865 radio;
    final AudioItem item;

    Radio177865$16(Radio177865 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Closes dialog 3 and clears old values before filling the fields and opening dialog 2.
        radio.removeDialog(3);
        Radio177865.clearTrackInfo(radio);
        radio.trackInfoTitle = item.title;
        // Without a lookup result, artist, album and year are blanked so earlier values don't
        // show.
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio177865.updateTrackInfoViews(radio);
        // Set before refreshTrackInfoState so the refresh sees the dialog as showing.
        radio.showingTrackInfo = true;
        Radio177865.refreshTrackInfoState(radio);
        radio.showDialog(2);
    }
}
