package com.elnovan.tokyo;

final class Radio177871$15 implements RemoteTrackInfoTask.ResultListener {
    final Radio177871 this$0;
    final AudioItem val$ai;

    Radio177871$15(Radio177871 radio, AudioItem item) {
        this$0 = radio;
        val$ai = item;
    }

    @Override
    public final void onResult(StreamStats track) {
        this$0.showTrackInfo(val$ai, track);
    }

    @Override
    public final void onError(String error, int what) {
        // Only error codes -3 and -1 keep their message
        if (what == -3 || what == -1) {
            this$0.lastBadHtml = error;
        }
    }
}
