package com.elnovan.tokyo;

final class Radio177867$15 implements RemoteTrackInfoTask.ResultListener {
    final Radio177867 this$0;
    final AudioItem val$item;

    Radio177867$15(Radio177867 radio177867, AudioItem audioitem) {
        this.this$0 = radio177867;
        this.val$item = audioitem;
    }

    @Override
    public final void onResult(StreamStats result) {
        this.this$0.showTrackInfo(this.val$item, result, null);
    }

    @Override
    public final void onError(String statsHtml, int result) {
        // The html is kept only for codes -3 and -1; any other code leaves statsHtml as it was.
        if (result == -3 || result == -1) {
            this.this$0.lastBadHtml = statsHtml;
        }
    }
}
