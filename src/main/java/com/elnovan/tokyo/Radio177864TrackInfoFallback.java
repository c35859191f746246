/*
 * Closes dialog 3, clears the running lookup and shows dialog 2 with only the captured item's
 * title and description.
 */
package com.elnovan.tokyo;

final class Radio177864TrackInfoFallback implements Runnable {

	final Radio177864 radio;
	final AudioItem audioItem;

	Radio177864TrackInfoFallback(final Radio177864 radio,
			final AudioItem audioItem) {
		this.radio = radio;
		this.audioItem = audioItem;
	}

	@Override
	public final void run() {
		this.radio.removeDialog(3);
		this.radio.trackInfoTask = null;
		this.radio.pendingItem = null;
		this.radio.trackInfoTitle = this.audioItem.title;
		// Artist, album, year and the stream field are blanked so that an earlier track's values
		// do not remain.
		this.radio.trackInfoArtist = "";
		this.radio.trackInfoAlbum = "";
		this.radio.trackInfoYear = "";
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.audioItem.description;
		this.radio.trackInfoScrollY = 0;
		this.radio.showingTrackInfo = true;
		this.radio.showDialog(2);
	}
}
