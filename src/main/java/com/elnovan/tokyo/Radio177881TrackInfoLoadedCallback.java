/*
 * Writes a tag lookup's artist, album and year for an item, with its title and description, into
 * the Radio177881 track details and shows dialog 2 in place of dialog 3.
 */
package com.elnovan.tokyo;

final class Radio177881TrackInfoLoadedCallback
    implements TrackInfoCallback
{

    Radio177881TrackInfoLoadedCallback(Radio177881 radio177881, AudioItem audioitem)
    {
        activity = radio177881;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.trackInfoTitle = item.title;
        // A null result leaves the three tag fields as empty text.
        if(trackinfo != null)
        {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // The details open scrolled to the top.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.pendingTrackItem = null;
        activity.showDialog(2);
    }

    final Radio177881 activity;
    final AudioItem item;
}
