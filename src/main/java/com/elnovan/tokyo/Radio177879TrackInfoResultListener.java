/*
 * Sends the stream statistics looked up for an item to Radio177879.showTrackInfo, and keeps the
 * stream address on some errors.
 */
package com.elnovan.tokyo;

final class Radio177879TrackInfoResultListener implements RemoteTrackInfoTask.ResultListener {
    final AudioItem item;
    final Radio177879 activity;

    Radio177879TrackInfoResultListener( Radio177879 radio, AudioItem item ) {
        this.activity = radio;
        this.item = item;
    }

    @Override
    public final void onResult( StreamStats stats ) {
        this.activity.showTrackInfo( this.item, stats );
    }

    @Override
    public final void onError( String html, int code ) {
        // Code -2, an unreachable server, leaves lastBadHtml unchanged.
        if ( code == -3 || code == -1 ) {
            this.activity.lastBadHtml = html;
        }
    }
}
