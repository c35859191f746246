package com.elnovan.tokyo;

/**
 * Fallback that shows track info from the item's own title and description, with every other field
 * empty.
 */
final class Radio177873TrackInfoFallback implements Runnable {
    
    final Radio177873 owner;
    final AudioItem item;
    
    Radio177873TrackInfoFallback(Radio177873 radio177873, AudioItem audioItem) {
        
        owner = radio177873;
        item = audioItem;
    }

    @Override
    public final void run() {
        // Dismiss progress dialog.
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.trackInfoItem = null;

        // Fill the track info with what we have.
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        // Unlike the local-metadata listener, the pending item is cleared here before this flag is set.
        owner.showingTrackInfo = true;
        owner.showDialog(2);        
    }
}
