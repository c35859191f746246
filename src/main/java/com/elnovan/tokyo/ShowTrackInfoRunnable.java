package com.elnovan.tokyo;

final class ShowTrackInfoRunnable implements Runnable {
    ShowTrackInfoRunnable (Radio177869 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        //If the dialog wasn't removed before, do it now.
        radio.removeDialog(3);
        //Clear before displaying a new track
        radio.trackInfoTask = null;
        //Prepare track info dialog before showing it
        radio.trackInfoItem = null;
        //Show the track info on the dialog view
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    final Radio177869 radio;
    final AudioItem item;
}
