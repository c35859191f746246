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
        radio.clearTrackInfo();
        //Prepare track info dialog before showing it
        radio.prepareTrackInfoDialog();
        //Show the track info on the dialog view
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    final Radio177869 radio;
    final AudioItem item;
}
