package com.elnovan.tokyo;

final class Radio177869TrackInfoLoadedCallback implements TrackInfoCallback {
    Radio177869TrackInfoLoadedCallback(Radio177869 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo track) {
        //If the dialog wasn't removed before, do it now.
        radio.removeDialog(3);
        //Clear before displaying a new track
        radio.trackInfoTask = null;
        //Show the track info on the dialog view
        radio.trackInfoTitle = item.title;
        if (track != null) {
            radio.trackInfoArtist = track.artist;
            radio.trackInfoAlbum = track.album;
            radio.trackInfoYear = track.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // Always blank here, whatever the track holds.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        // The flag is set before the dialog is prepared and shown.
        radio.showingTrackInfo = true;
        radio.trackInfoItem = null;
        radio.showDialog(2);
    }

    final Radio177869 radio;
    final AudioItem item;
}
