/*
 * Runnable that fills the radio activity's track-info fields from the item alone, blanking artist,
 * album, year and shoutcast text, then shows dialog 2.
 */
package com.elnovan.tokyo;

final class TrackInfoFallback implements Runnable {

	private final Radio177862 radio;

	private final AudioItem item;

	TrackInfoFallback(Radio177862 aThis, AudioItem i) {
		this.radio = aThis;
		item = i;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.trackInfoTask = null;

		radio.trackInfoItem = null;
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		// Scroll position restarts at zero for the new details.
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}

}
