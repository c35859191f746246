/*
 * Handles a finished track-info lookup for one item. It removes dialog 3, drops the task
 * reference, fills the activity's track fields and then opens dialog 2.
 */
package com.elnovan.tokyo;

final class Radio177871TrackInfoLoadedCallback implements TrackInfoCallback {
    final Radio177871 activity;
    final AudioItem ai;

    Radio177871TrackInfoLoadedCallback(Radio177871 radio, AudioItem item) {
        activity = radio;
        ai = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo newShoutcastTrack) {
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.trackInfoTitle = ai.title;
        // A null result still opens the dialog, with artist, album and year set to empty strings
        // instead of null.
        if (newShoutcastTrack != null) {
            activity.trackInfoArtist = newShoutcastTrack.artist;
            activity.trackInfoAlbum = newShoutcastTrack.album;
            activity.trackInfoYear = newShoutcastTrack.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared on this path.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = ai.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        // The pending item is cleared last, after every field and the showing flag are set.
        activity.pendingTrackItem = null;
        activity.showDialog(2);
    }
}
