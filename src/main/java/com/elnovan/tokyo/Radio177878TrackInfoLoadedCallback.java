/*
 * Receives the tags read for an item and copies them, with the item's title and description, into
 * the Radio177878 track details, then shows dialog 2 in place of dialog 3.
 */
package com.elnovan.tokyo;

final class Radio177878TrackInfoLoadedCallback implements TrackInfoCallback
{

  final Radio177878 activity;
  final AudioItem playitem;


  Radio177878TrackInfoLoadedCallback(Radio177878 radio177878, AudioItem audioitem) {
    activity = radio177878;
    playitem = audioitem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackinfo) {
    activity.removeDialog(3);
    activity.trackInfoTask = null;
    activity.trackInfoTitle = playitem.title;
    // A null result is treated as a file with no tags, so all three fields are empty.
    if(trackinfo != null) {
      activity.trackInfoArtist = trackinfo.artist;
      activity.trackInfoAlbum = trackinfo.album;
      activity.trackInfoYear = trackinfo.year;
    } else {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = playitem.description;
    activity.trackInfoScrollY = 0;
    activity.showingTrackInfo = true;
    activity.pendingTrackItem = null;
    activity.showDialog(2);
  }
}
