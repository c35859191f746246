/*
 * Fills a Radio177875 screen's track details from a tag lookup result and the item's own title and
 * description, then replaces dialog 3 with dialog 2.
 */
package com.elnovan.tokyo;

final class Radio177875TrackInfoLoadedCallback implements TrackInfoCallback {

    final Radio177875 radio;
    final AudioItem item;

    Radio177875TrackInfoLoadedCallback(Radio177875 activity, AudioItem track) {
        radio = activity;
        item = track;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {

        radio.removeDialog(3);
        radio.pendingTask = null;

        radio.trackInfoTitle = item.title;
        // A null result leaves artist, album and year empty, as a file with no tags would.
        if (info != null) {
            radio.trackInfoArtist = info.artist;
            radio.trackInfoAlbum = info.album;
            radio.trackInfoYear = info.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // The details open scrolled to the top.
        radio.trackInfoScrollY = 0;

        radio.showingTrackInfo = true;
        radio.pendingItem = null;
        radio.showDialog(2);

    }

}
