package com.elnovan.tokyo;

final class Radio177878$17 implements Runnable {

  final Radio177878 this$0;
  final AudioItem val$playitem;


  Radio177878$17(Radio177878 radio177878, AudioItem audioitem) {
    this$0 = radio177878;
    val$playitem = audioitem;
  }

  @Override
  public final void run() {
    this$0.removeDialog(3);
    this$0.trackInfoTask = null;
    this$0.pendingTrackItem = null;
    this$0.trackInfoTitle = val$playitem.title;
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoYear = "";
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$playitem.description;
    this$0.trackInfoScrollY = 0;
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }
}
