/*
 * Passes a remote lookup's stream stats to the activity's showTrackInfo, together with the item
 * this listener was built with. An error may instead record the returned text on the activity.
 */
package com.elnovan.tokyo;

final class Radio177871TrackInfoResultListener implements RemoteTrackInfoTask.ResultListener {
    final Radio177871 activity;
    final AudioItem ai;

    Radio177871TrackInfoResultListener(Radio177871 radio, AudioItem item) {
        activity = radio;
        ai = item;
    }

    @Override
    public final void onResult(StreamStats track) {
        activity.showTrackInfo(ai, track);
    }

    @Override
    public final void onError(String error, int what) {
        // Only error codes -3 and -1 keep their message
        if (what == -3 || what == -1) {
            activity.lastBadHtml = error;
        }
    }
}
