/*
 * Closes dialog 3, clears the lookup task and pending item, and then opens dialog 2 using only the
 * item's title and description.
 */
package com.elnovan.tokyo;

final class Radio177871TrackInfoFallback implements Runnable {
    final Radio177871 activity;
    final AudioItem ai;

    Radio177871TrackInfoFallback(Radio177871 radio, AudioItem item) {
        activity = radio;
        ai = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.pendingTrackItem = null;
        activity.trackInfoTitle = ai.title;
        // Blank strings replace the artist, album, year and Shoutcast values, so nothing from an
        // earlier track stays in dialog 2.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = ai.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
