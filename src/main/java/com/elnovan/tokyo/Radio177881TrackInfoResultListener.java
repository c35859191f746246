/*
 * Passes the stream statistics looked up for an item to Radio177881.showTrackInfo.
 */
package com.elnovan.tokyo;

final class Radio177881TrackInfoResultListener
    implements RemoteTrackInfoTask.ResultListener
{

    Radio177881TrackInfoResultListener(Radio177881 radio177881, AudioItem audioitem)
    {
        activity = radio177881;
        item = audioitem;
    }

    @Override
    public final void onError(String s, int i)
    {
        // s is the stream address, and it is kept for codes -3 and -1. Code -2 leaves lastBadHtml
        // as it was.
        if(i == -3 || i == -1)
            activity.lastBadHtml = s;
    }

    @Override
    public final void onResult(StreamStats stats)
    {
        activity.showTrackInfo(item, stats);
    }

    final Radio177881 activity;
    final AudioItem item;
}
