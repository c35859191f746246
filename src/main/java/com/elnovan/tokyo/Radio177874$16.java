package com.elnovan.tokyo;

final class Radio177874$16 implements TrackInfoCallback {
	final Radio177874 radio;
	final AudioItem item;
	
	Radio177874$16(Radio177874 Radio177874, AudioItem AudioItem) {
		radio = Radio177874;
		item = AudioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo tInfo) {
		// Dialog 3 is removed before dialog 2 is shown.
		radio.removeDialog(3);
		Radio177874.access$5200(radio);
		radio.infoStation = item.station;
		// With no track info, the fields are set to empty strings so no values carry over from an
		// earlier item.
		if (tInfo != null) {
    		radio.infoDuration = tInfo.duration;
    		radio.infoYear = tInfo.year;
    		radio.infoAlbum = tInfo.album;
		} else {
    		radio.infoDuration = "";
    		radio.infoYear = "";
    		radio.infoAlbum = "";
		}
		radio.infoTrack = "";
		radio.infoTrackType = item.trackType;
		Radio177874.access$5000(radio);
		// All info fields are filled before infoReady is set and dialog 2 is shown.
		radio.infoReady = true;
		Radio177874.access$5400(radio);
		radio.showDialog(2);
	}
}
