/*
 * Callback for a Radio177865 lookup. When the result arrives it removes dialog 3 and drops the
 * task. It writes the item's title and description and the result's artist, album and year into
 * the track-info fields, then opens dialog 2.
 */
package com.elnovan.tokyo;

final class Radio177865TrackInfoLoadedCallback implements TrackInfoCallback {
    final Radio177865 radio;
    final AudioItem item;

    Radio177865TrackInfoLoadedCallback(Radio177865 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.trackInfoTitle = item.title;
        // On a null result those three fields become empty strings, so an item without metadata
        // shows only its title and description.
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
        radio.trackInfoScrollY = 0;
        // Set before the pending item is cleared.
        radio.showingTrackInfo = true;
        radio.trackInfoItem = null;
        radio.showDialog(2);
    }
}
