/*
 * Ends a Radio177873 lookup for one AudioItem: removes dialog 3, clears trackInfoTask, copies
 * title and description from the item and artist, album and year from the result, then shows
 * dialog 2.
 */
package com.elnovan.tokyo;

final class Radio177873TrackInfoLoadedCallback implements TrackInfoCallback {

    final Radio177873 owner;
    final AudioItem item;

    Radio177873TrackInfoLoadedCallback(Radio177873 radio177873, AudioItem audioItem) {
        owner = radio177873;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo localTrackMetadata) {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        
        // Now we fill the track info with data from the local database.
        owner.trackInfoTitle = item.title;
        // A null result gives empty artist, album and year instead of leaving an earlier track's
        // values.
        if (localTrackMetadata != null) {
            owner.trackInfoArtist = localTrackMetadata.artist;
            owner.trackInfoAlbum = localTrackMetadata.album;
            owner.trackInfoYear = localTrackMetadata.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        
        // Ok to show now.
        owner.showingTrackInfo = true;
        // trackInfoItem is cleared only after showingTrackInfo is set.
        owner.trackInfoItem = null;
        owner.showDialog(2);
    }
}
