package com.elnovan.tokyo;

/**
 * Fills the track info fields for the captured item, then shows dialog 2.
 */
final class Radio177866TrackInfoLoadedCallback implements TrackInfoCallback {
	final Radio177866 radio;
	final AudioItem item;
	
	Radio177866TrackInfoLoadedCallback(Radio177866 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	// Track info may be null, in which case the fields are blanked
	@Override
	public final void onTrackInfo(TrackInfo newInfo) {
		// Remove dialog and prepare for and show track info
		radio.removeDialog(3);
		radio.trackInfoTask = null;

		// Set newly obtained track info into variables that get
		// shown in the dialog
		radio.trackInfoTitle = item.title;
		// A null result leaves artist, album and year as empty strings rather than null.
		if (newInfo != null) {
			radio.trackInfoArtist = newInfo.artist;
			radio.trackInfoAlbum = newInfo.album;
			radio.trackInfoYear = newInfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		// The Shoutcast field is always blank on this path.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		// All fields are set before showDialog(2), so the dialog is built with them.
		radio.trackInfoScrollY = 0;

		// Show the track info dialog
		radio.showingTrackInfo = true;
		radio.pendingTrackItem = null;
		radio.showDialog(2);
	}
}
