package com.elnovan.tokyo;

final class Radio177864$17 implements Runnable {

	final Radio177864 radio;
	final AudioItem audioItem;

	Radio177864$17(final Radio177864 radio,
			final AudioItem audioItem) {
		this.radio = radio;
		this.audioItem = audioItem;
	}

	@Override
	public final void run() {
		this.radio.removeDialog(3);
		Radio177864.access$5200(this.radio);
		Radio177864.access$5400(this.radio);
		this.radio.trackInfoTitle = this.audioItem.title;
		this.radio.trackInfoArtist = "";
		this.radio.trackInfoAlbum = "";
		this.radio.trackInfoYear = "";
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.audioItem.description;
		Radio177864.access$5000(this.radio);
		this.radio.showingTrackInfo = true;
		this.radio.showDialog(2);
	}
}
