/*
 * Relays a remote lookup to a Radio177873. A StreamStats result goes with the AudioItem to the
 * two-argument showTrackInfo. An error with code -3 or -1 keeps html_str in lastBadHtml.
 */
package com.elnovan.tokyo;

final class Radio177873TrackInfoResultListener implements RemoteTrackInfoTask.ResultListener {
    
    final Radio177873 owner;
    final AudioItem item;
    
    Radio177873TrackInfoResultListener(Radio177873 radio177873, AudioItem audioItem) {
        
        owner = radio177873;
        item = audioItem;
    }
    
    @Override
    public final void onResult(StreamStats trackMetadata) {
        owner.showTrackInfo(item, trackMetadata);
    }

    @Override
    public final void onError(String html_str, int responseCode) {
        if (responseCode == -3 || responseCode == -1) {
            owner.lastBadHtml = html_str;
        }
    }
}
