/*
 * Fills the radio's track-info fields from a TrackInfo result, then swaps dialog 3 for dialog 2. A
 * null track leaves artist, album and year empty. Title and description always come from the audio
 * item, and the pending task and item are cleared.
 */
package com.elnovan.tokyo;

final class Radio177880TrackInfoCallback implements TrackInfoCallback {

	final Radio177880 radio;
	final AudioItem item;

	Radio177880TrackInfoCallback(Radio177880 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo track) {

		radio.removeDialog(3);
		radio.pendingTask = null;

		radio.trackInfoTitle = item.title;
		if (track != null) {
			radio.trackInfoArtist = track.artist;
			radio.trackInfoAlbum = track.album;
			radio.trackInfoYear = track.year;
		}
		else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;

		radio.trackInfoScrollY = 0;

		radio.showingTrackInfo = true;
		radio.pendingItem = null;
		radio.showDialog(2);
	}
}
