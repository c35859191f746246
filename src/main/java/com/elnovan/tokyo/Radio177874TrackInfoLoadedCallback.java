/*
 * Takes the result of a tag lookup for an item and fills the Radio177874 track fields with it,
 * then shows dialog 2 in place of dialog 3.
 */
package com.elnovan.tokyo;

final class Radio177874TrackInfoLoadedCallback implements TrackInfoCallback {
	final Radio177874 radio;
	final AudioItem item;
	
	Radio177874TrackInfoLoadedCallback(Radio177874 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo tInfo) {
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.trackTitle = item.title;
		// A null result gives the same empty artist, year and album as a file with no tags.
		if (tInfo != null) {
    		radio.trackArtist = tInfo.artist;
    		radio.trackYear = tInfo.year;
    		radio.trackAlbum = tInfo.album;
		} else {
    		radio.trackArtist = "";
    		radio.trackYear = "";
    		radio.trackAlbum = "";
		}
		radio.trackShoutcast = "";
		radio.trackDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.infoItem = null;
		radio.showDialog(2);
	}
}
