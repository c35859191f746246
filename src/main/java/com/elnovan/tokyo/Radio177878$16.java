package com.elnovan.tokyo;

final class Radio177878$16 implements TrackInfoCallback
{

  final Radio177878 this$0;
  final AudioItem val$playitem;


  Radio177878$16(Radio177878 radio177878, AudioItem audioitem) {
    this$0 = radio177878;
    val$playitem = audioitem;
  }

  /**
   * Dismisses dialog 3, fills the track info fields and then shows dialog 2.
   */
  @Override
  public final void onTrackInfo(TrackInfo trackinfo) {
    this$0.removeDialog(3);
    this$0.trackInfoTask = null;
    this$0.trackInfoTitle = val$playitem.title;
    // Title and description always come from the play item. A null result still shows the dialog,
    // with artist, album and year blank rather than null.
    if(trackinfo != null) {
      this$0.trackInfoArtist = trackinfo.artist;
      this$0.trackInfoAlbum = trackinfo.album;
      this$0.trackInfoYear = trackinfo.year;
    } else {
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoYear = "";
    }
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$playitem.description;
    this$0.trackInfoScrollY = 0;
    this$0.showingTrackInfo = true;
    this$0.pendingTrackItem = null;
    this$0.showDialog(2);
  }
}
