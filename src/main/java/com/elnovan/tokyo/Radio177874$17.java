package com.elnovan.tokyo;

final class Radio177874$17 implements Runnable {
	final Radio177874 radio;
	final AudioItem item;
	
	Radio177874$17(Radio177874 radio, AudioItem AudioItem) {
		this.radio = radio;
		item = AudioItem;
	}
	
	@Override
	public final void run() {
        // Used when no track info is available. Every detail field is cleared, and only the
        // station and track type come from the item.
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.infoItem = null;
        radio.trackTitle = item.title;
        radio.trackArtist = "";
        radio.trackYear = "";
        radio.trackAlbum = "";
        radio.trackShoutcast = "";
        radio.trackDescription = item.description;
        radio.trackInfoScrollY = 0;
        // The fields are filled before infoReady is set and the dialog is shown.
        radio.showingTrackInfo = true;
        radio.showDialog(2);
	}
}
