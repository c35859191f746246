package com.elnovan.tokyo;

final class Radio177875TrackInfoFallback implements Runnable {

    final Radio177875 radio;
    final AudioItem item;

    Radio177875TrackInfoFallback(Radio177875 activity, AudioItem track) {
        radio = activity;
        item = track;
    }

    @Override
    public final void run() {

        radio.removeDialog(3);
        radio.pendingTask = null;
        // Unlike the TrackInfoCallback path, the pending item is dropped before the fields are set.
        // Artist, album and year are always empty here.
        radio.pendingItem = null;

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

}
