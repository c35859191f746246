package com.elnovan.tokyo;

/**
 * The same display as a null result in Radio177872TrackInfoLoadedCallback, using only the item's title and
 * description.
 */
final class Radio177872TrackInfoFallback implements Runnable {
	final Radio177872 radio;
	final AudioItem item;
	
	Radio177872TrackInfoFallback(Radio177872 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.trackInfoTask = null;
	    radio.pendingItem = null;

	    radio.infoTitle        = item.title;
	    radio.infoArtist       = "";
	    radio.infoAlbum        = "";
	    radio.infoYear         = "";
	    radio.infoShoutcast    = "";
	    radio.infoDescription  = item.description;

	    // Every field is reset before the dialog shows, so nothing from an earlier track is shown.
	    radio.trackInfoScrollY = 0;
	    radio.showingTrackInfo = true;
	    radio.showDialog(2);
	}
}
