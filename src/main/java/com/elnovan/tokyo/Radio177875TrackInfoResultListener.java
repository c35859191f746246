/*
 * Relays a remote track lookup to the activity. A result goes to showTrackInfo with the item
 * captured at construction, and an error may store the returned HTML in lastBadHtml.
 */
package com.elnovan.tokyo;

final class Radio177875TrackInfoResultListener implements RemoteTrackInfoTask.ResultListener {

    final Radio177875 radio;
    final AudioItem item;

    Radio177875TrackInfoResultListener(Radio177875 activity, AudioItem channel) {
        radio = activity;
        item = channel;
    }

    @Override
    public final void onResult(StreamStats stats) {
        radio.showTrackInfo(item, stats);
    }

    @Override
    public final void onError(String html, int status) {
        // Only statuses -3 and -1 keep the HTML; any other status leaves lastBadHtml unchanged.
        if (status == -3 || status == -1) {
            radio.lastBadHtml = html;
        }
    }

}
