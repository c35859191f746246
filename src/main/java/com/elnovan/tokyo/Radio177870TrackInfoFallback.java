/*
 * Runnable that ends a Radio177870 lookup without metadata: it removes dialog 3, clears infoTask
 * and pendingItem, and opens dialog 2 with just the item's title and description.
 */
package com.elnovan.tokyo;

final class Radio177870TrackInfoFallback implements Runnable {
    final Radio177870 owner;
    final AudioItem item;

    Radio177870TrackInfoFallback(Radio177870 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.infoTask = null;
        owner.pendingItem = null;
        owner.trackInfoTitle = item.title;
        // Artist, album, year and shoutcast are blanked so that no earlier track's values show.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
