package com.elnovan.tokyo;

/**
 * Forwards track info for the captured item to the outer Radio177878.
 */
final class Radio177878$15 implements RemoteTrackInfoTask.ResultListener {

  final Radio177878 this$0;
  final AudioItem val$playitem;


  Radio177878$15(Radio177878 radio177878, AudioItem audioitem) {
    this$0 = radio177878;
    val$playitem = audioitem;
  }

  @Override
  public final void onResult(StreamStats stats) {
    this$0.showTrackInfo(val$playitem, stats);
  }

  @Override
  public final void onError(String s, int i) {
    // Only codes -3 and -1 keep the message text; other errors are dropped.
    if(i == -3 || i == -1)
      this$0.lastBadHtml = s;
  }
}
