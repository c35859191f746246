/*
 * Passes remote stream stats to the activity's showTrackInfo; on error it keeps the returned html
 * in lastBadHtml only for codes -3 and -1 and ignores other codes.
 */
package com.elnovan.tokyo;

final class TrackLoadCallback implements RemoteTrackInfoTask.ResultListener {
    final Radio177863 activity;
    final AudioItem item;

    TrackLoadCallback(Radio177863 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(StreamStats stats) {
        this.activity.showTrackInfo(this.item, stats);
    }

    @Override
    public final void onError(String html, int code) {
        if ((code == -3) || (code == -1)) {
            this.activity.lastBadHtml = html;
        }
    }
}
