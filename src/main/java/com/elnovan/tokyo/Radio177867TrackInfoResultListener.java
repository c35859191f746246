/*
 * Relays a remote lookup to a Radio177867. A StreamStats result goes to the three-argument
 * showTrackInfo with null last. Error codes -3 and -1 keep the text in lastBadHtml, and other
 * codes are dropped.
 */
package com.elnovan.tokyo;

final class Radio177867TrackInfoResultListener implements RemoteTrackInfoTask.ResultListener {
    final Radio177867 activity;
    final AudioItem item;

    Radio177867TrackInfoResultListener(Radio177867 radio177867, AudioItem audioitem) {
        this.activity = radio177867;
        this.item = audioitem;
    }

    @Override
    public final void onResult(StreamStats result) {
        this.activity.showTrackInfo(this.item, result, null);
    }

    @Override
    public final void onError(String statsHtml, int result) {
        if (result == -3 || result == -1) {
            this.activity.lastBadHtml = statsHtml;
        }
    }
}
