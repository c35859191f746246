/*
 * Runnable that shows a Radio177865's track info from the AudioItem alone: it removes dialog 3,
 * clears the running task and item, and opens dialog 2 with only the title and description.
 */
package com.elnovan.tokyo;

final class Radio177865TrackInfoFallback implements Runnable {
    final Radio177865 radio;
    final AudioItem item;

    Radio177865TrackInfoFallback(Radio177865 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.trackInfoItem = null;
        radio.trackInfoTitle = item.title;
        // These fields are blanked, not skipped, so dialog 2 shows nothing from an earlier track.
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
