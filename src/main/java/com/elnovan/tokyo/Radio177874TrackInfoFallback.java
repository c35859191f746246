/*
 * Fills the track details of a Radio177874 screen from the item alone, with artist, year, album
 * and Shoutcast text left empty, then swaps dialog 3 for dialog 2.
 */
package com.elnovan.tokyo;

final class Radio177874TrackInfoFallback implements Runnable {
	final Radio177874 radio;
	final AudioItem item;
	
	Radio177874TrackInfoFallback(Radio177874 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run() {
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.infoItem = null;
        radio.trackTitle = item.title;
        radio.trackArtist = "";
        radio.trackYear = "";
        radio.trackAlbum = "";
        radio.trackShoutcast = "";
        radio.trackDescription = item.description;
        // The details start scrolled to the top.
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
	}
}
