package com.elnovan.tokyo;

/**
 * Fills the owner's track info fields from local metadata for the given item, then closes dialog 3
 * and shows dialog 2.
 */
final class Radio177873$16 implements LocalTrackInfoListener {

    final Radio177873 owner;
    final AudioItem item;

    Radio177873$16(Radio177873 radio177873, AudioItem audioItem) {
        owner = radio177873;
        item = audioItem;
    }

    @Override
    public final void onLocalTrackInfo(LocalTrackMetadata localTrackMetadata) {
        owner.removeDialog(3);
        Radio177873.access$5200(owner);
        
        // Now we fill the track info with data from the local database.
        owner.trackInfoTitle = item.title;
        // A null result still shows the dialog, with artist, album and year set to empty strings
        // rather than null.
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
        Radio177873.access$5000(owner);
        
        // Ok to show now.
        owner.showingTrackInfo = true;
        Radio177873.access$5400(owner);
        owner.showDialog(2);
    }
}
