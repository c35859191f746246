/*
 * When a TrackInfo lookup for one AudioItem returns, this callback removes dialog 3, fills the
 * Radio177864's track-info fields from the item and the result, and opens dialog 2.
 */
package com.elnovan.tokyo;

final class Radio177864TrackInfoLoadedCallback implements TrackInfoCallback {

	final Radio177864 radio;
	final AudioItem audioItem;

	Radio177864TrackInfoLoadedCallback(final Radio177864 radio,
			final AudioItem audioItem) {
		this.radio = radio;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.radio.removeDialog(3);
		this.radio.trackInfoTask = null;
		this.radio.trackInfoTitle = this.audioItem.title;
		// A null result still opens the dialog, with empty artist, album and year instead of
		// values left over from an earlier track.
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
		this.radio.trackInfoScrollY = 0;
		this.radio.showingTrackInfo = true;
		this.radio.pendingItem = null;
		this.radio.showDialog(2);
	}
}
