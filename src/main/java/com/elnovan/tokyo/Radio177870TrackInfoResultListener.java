/*
 * Hands a remote StreamStats result to the owner's showTrackInfo with a null third argument. An
 * error with code -3 or -1 stores the given text in lastBadHtml, and other codes are ignored.
 */
package com.elnovan.tokyo;

final class Radio177870TrackInfoResultListener implements RemoteTrackInfoTask.ResultListener {
    final Radio177870 owner;
    final AudioItem item;

    Radio177870TrackInfoResultListener(Radio177870 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(StreamStats info) {
        owner.showTrackInfo(item, info, null);
    }

    @Override
    public final void onError(String badHtml, int errorCode) {
        if ( errorCode == -3 || errorCode == -1 ) {
            owner.lastBadHtml = badHtml;
        }
    }
}
