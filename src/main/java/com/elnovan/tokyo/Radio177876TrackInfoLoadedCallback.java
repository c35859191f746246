/*
 * Turns a tag lookup result for an item into the Radio177876 track details and shows them in
 * dialog 2 after dropping dialog 3.
 */
package com.elnovan.tokyo;

final class Radio177876TrackInfoLoadedCallback implements TrackInfoCallback {

	final Radio177876 activity;
	final AudioItem item;

	Radio177876TrackInfoLoadedCallback(final Radio177876 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo resultsTrack) {
		activity.removeDialog(3);
		// The lookup is finished, so the screen no longer holds its task.
		activity.trackInfoTask = null;
		activity.trackInfoTitle = this.item.title;
		// With no result, artist, album and year are set to empty text.
		if (resultsTrack != null) {
			activity.trackInfoArtist = resultsTrack.artist;
			activity.trackInfoAlbum = resultsTrack.album;
			activity.trackInfoYear = resultsTrack.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = this.item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.pendingItem = null;
		activity.showDialog(2);
	}
}
