/*
 * Runnable used when no metadata comes back for an AudioItem: it ends the Radio177866 lookup by
 * clearing trackInfoTask and pendingTrackItem, then shows dialog 2 with the item's title and
 * description.
 */
package com.elnovan.tokyo;

final class Radio177866TrackInfoFallback implements Runnable  {
	final Radio177866 radio;
	final AudioItem item;

	Radio177866TrackInfoFallback(Radio177866 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		// Remove dialog and show the track info without artist,
		// album and year
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.pendingTrackItem = null;
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
