package com.elnovan.tokyo;

final class Radio177881$15
    implements RemoteTrackInfoTask.ResultListener
{

    Radio177881$15(Radio177881 radio177881, AudioItem audioitem)
    {
        this$0 = radio177881;
        item = audioitem;
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only error codes -3 and -1 store the message in lastBadHtml; all other codes are
        // ignored.
        if(i == -3 || i == -1)
            this$0.lastBadHtml = s;
    }

    @Override
    public final void onResult(StreamStats stats)
    {
        this$0.showTrackInfo(item, stats);
    }

    final Radio177881 this$0;
    final AudioItem item;
}
