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
		Radio177880.access$5200(radio);

		radio.trackInfoTitle = item.title;
		// A null result still shows dialog 2, with artist, album and year blanked so values from
		// an earlier track do not remain.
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

		Radio177880.access$5000(radio);

		radio.showingTrackInfo = true;
		Radio177880.access$5400(radio);
		radio.showDialog(2);
	}
}
