/*
 * Forwards a remote stream-statistics lookup to a Radio177865: a result goes to showTrackInfo with
 * the item, and an error with status -3 or -1 stores its message in lastHtml.
 */
package com.elnovan.tokyo;

final class Radio177865TrackInfoResultListener implements RemoteTrackInfoTask.ResultListener {
    final Radio177865 radio;
    final AudioItem item;

    Radio177865TrackInfoResultListener(Radio177865 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void onResult(StreamStats stats) {
        radio.showTrackInfo(item, stats);
    }

    @Override
    public final void onError(String message, int statusCode) {
        // Any other status code is ignored.
        if (statusCode == -3) {
            radio.lastHtml = message;
        } else if (statusCode == -1) {
            radio.lastHtml = message;
        }
    }
}
