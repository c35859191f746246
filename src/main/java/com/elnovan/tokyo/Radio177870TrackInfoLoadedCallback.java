/*
 * Finishes a Radio177870 lookup for one AudioItem. It removes dialog 3, clears infoTask and
 * pendingItem, and shows dialog 2 with the item's title and description and the result's artist,
 * album and year.
 */
package com.elnovan.tokyo;

final class Radio177870TrackInfoLoadedCallback implements TrackInfoCallback {
    final Radio177870 owner;
    final AudioItem item;

    Radio177870TrackInfoLoadedCallback(Radio177870 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info) {
        owner.removeDialog(3);
        owner.infoTask = null;
        owner.trackInfoTitle = item.title;
        // A null info leaves those three fields as empty strings.
        if ( info != null ) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.pendingItem = null;
        owner.showDialog(2);
    }
}
