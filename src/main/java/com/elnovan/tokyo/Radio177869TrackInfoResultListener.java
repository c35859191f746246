/*
 * Bound to one item, this listener forwards a remote lookup's stream statistics to
 * Radio177869.showTrackInfo and records the message text for some errors.
 */
package com.elnovan.tokyo;

final class Radio177869TrackInfoResultListener implements RemoteTrackInfoTask.ResultListener {
    Radio177869TrackInfoResultListener(Radio177869 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(StreamStats stats) {
        // The stats may be null. They are passed along with the captured item and null as the
        // third argument.
        radio.showTrackInfo(item, stats, null);
    }

    @Override
    public final void onError(String remoteMessage, int errorCode) {
        // Only these error codes keep the received message
        if (errorCode == -3 || errorCode == -1) {
            // Each matching error overwrites the earlier message.
            radio.lastHtml = remoteMessage;
        }
    }

    final Radio177869 radio;
    final AudioItem item;
}
