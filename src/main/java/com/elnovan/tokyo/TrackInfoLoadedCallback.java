/*
 * Callback that, when track info arrives, closes dialog 3, clears the pending task, fills the
 * activity's track-info fields from the item and the returned info, then shows dialog 2.
 */
package com.elnovan.tokyo;

final class TrackInfoLoadedCallback implements TrackInfoCallback {

	private final Radio177862 radio;

	private final AudioItem item;

	TrackInfoLoadedCallback(Radio177862 aThis, AudioItem i) {
		this.radio = aThis;
		item = i;
	}

	@Override
	public final void onTrackInfo(TrackInfo ti) {

		radio.removeDialog(3);
		radio.trackInfoTask = null;

		radio.trackInfoTitle = item.title;
		//TODO Dup code
		if (ti != null) {
			radio.trackInfoArtist = ti.artist;
			radio.trackInfoAlbum = ti.album;
			radio.trackInfoYear = ti.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.trackInfoItem = null;
		radio.showDialog(2);
	}

}
