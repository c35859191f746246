/*
 * Hands the stream statistics looked up for an item to Radio177878.showTrackInfo.
 */
package com.elnovan.tokyo;

final class Radio177878TrackInfoResultListener implements RemoteTrackInfoTask.ResultListener {

  final Radio177878 activity;
  final AudioItem playitem;


  Radio177878TrackInfoResultListener(Radio177878 radio177878, AudioItem audioitem) {
    activity = radio177878;
    playitem = audioitem;
  }

  @Override
  public final void onResult(StreamStats stats) {
    activity.showTrackInfo(playitem, stats);
  }

  @Override
  public final void onError(String s, int i) {
    // s is the stream address, and it is kept only for codes -3 and -1.
    if(i == -3 || i == -1)
      activity.lastBadHtml = s;
  }
}
