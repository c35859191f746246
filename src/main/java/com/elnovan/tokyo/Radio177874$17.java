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
        Radio177874.access$5200(radio);
        Radio177874.access$5400(radio);
        radio.infoStation = item.station;
        radio.infoDuration = "";
        radio.infoYear = "";
        radio.infoAlbum = "";
        radio.infoTrack = "";
        radio.infoTrackType = item.trackType;
        Radio177874.access$5000(radio);
        // The fields are filled before infoReady is set and the dialog is shown.
        radio.infoReady = true;
        radio.showDialog(2);
	}
}
