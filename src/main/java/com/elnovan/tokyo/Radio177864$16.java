package com.elnovan.tokyo;

final class Radio177864$16 implements TrackInfoCallback {

	final Radio177864 radio;
	final AudioItem audioItem;

	Radio177864$16(final Radio177864 radio,
			final AudioItem audioItem) {
		this.radio = radio;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.radio.removeDialog(3);
		Radio177864.access$5200(this.radio);
		this.radio.trackInfoTitle = this.audioItem.title;
		// A null trackInfo still shows dialog 2. Artist, album and year are blanked so values from
		// an earlier track do not remain.
		if (trackInfo != null) {
			this.radio.trackInfoArtist = trackInfo.artist;
			this.radio.trackInfoAlbum = trackInfo.album;
			this.radio.trackInfoYear = trackInfo.year;
		} else {
			this.radio.trackInfoArtist = "";
			this.radio.trackInfoAlbum = "";
			this.radio.trackInfoYear = "";
		}
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.audioItem.description;
		Radio177864.access$5000(this.radio);
		this.radio.showingTrackInfo = true;
		Radio177864.access$5400(this.radio);
		this.radio.showDialog(2);
	}
}
