/*
 * Shows track info without a lookup result. It closes dialog 3, clears the task and pending item,
 * takes the title and description from the item and opens dialog 2.
 */
package com.elnovan.tokyo;

final class Radio177878TrackInfoFallback implements Runnable {

  final Radio177878 activity;
  final AudioItem playitem;


  Radio177878TrackInfoFallback(Radio177878 radio177878, AudioItem audioitem) {
    activity = radio177878;
    playitem = audioitem;
  }

  @Override
  public final void run() {
    activity.removeDialog(3);
    activity.trackInfoTask = null;
    activity.pendingTrackItem = null;
    activity.trackInfoTitle = playitem.title;
    // The other fields are blanked so no earlier track's values remain.
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = playitem.description;
    activity.trackInfoScrollY = 0;
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
