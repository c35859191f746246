/*
 * TrackInfoCallback for a Radio177872 lookup: it removes dialog 3, clears trackInfoTask and
 * pendingItem, fills the info* fields and the scroll offset, and shows dialog 2.
 */
package com.elnovan.tokyo;

final class Radio177872TrackInfoLoadedCallback implements TrackInfoCallback {
	final Radio177872 radio;
	final AudioItem item;
	
	Radio177872TrackInfoLoadedCallback(Radio177872 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {		
	    radio.removeDialog(3);
	    
	    radio.trackInfoTask = null;

	    // Both branches set the same six fields. Only artist, album and year differ: they are
	    // taken from info, or left empty when info is null.
	    if (info != null) {
		    radio.infoTitle        = item.title;
		    radio.infoArtist       = info.artist;
		    radio.infoAlbum        = info.album;
		    radio.infoYear         = info.year;
		    radio.infoShoutcast    = "";
		    radio.infoDescription  = item.description;
	    } else {
		    radio.infoTitle        = item.title;
		    radio.infoArtist       = "";
		    radio.infoAlbum        = "";
		    radio.infoYear         = "";
		    radio.infoShoutcast    = "";
		    radio.infoDescription  = item.description;
	    }

	    // The fields are set before showDialog(2), so the dialog shows the
	    // new values.
	    radio.trackInfoScrollY = 0;
	    radio.showingTrackInfo = true;
	    radio.pendingItem = null;
	    radio.showDialog(2);
	}
}
