/*
 * Shows dialog 2 with only the item's title and description. It clears the artist, album, year and
 * shoutcast fields and the pending task and item, and resets the scroll to the top.
 */
package com.elnovan.tokyo;

final class Radio177880TrackInfoRunnable implements Runnable {

	final Radio177880 radio;
	final AudioItem item;

	Radio177880TrackInfoRunnable(Radio177880 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {

		radio.removeDialog(3);
		radio.pendingTask = null;
		radio.pendingItem = null;

		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;

		radio.trackInfoScrollY = 0;

		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
