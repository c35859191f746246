/*
 * Opens the track info dialog without metadata. It removes dialog 3, drops the task and pending
 * item, sets the title and description from the item and blanks every other field before showing
 * dialog 2.
 */
package com.elnovan.tokyo;

final class Radio177881TrackInfoFallback
    implements Runnable
{

    Radio177881TrackInfoFallback(Radio177881 radio177881, AudioItem audioitem)
    {
        activity = radio177881;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.pendingTrackItem = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // trackInfoScrollY goes back to 0 along with the fields before dialog 2 is shown.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    final Radio177881 activity;
    final AudioItem item;
}
