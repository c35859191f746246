package com.elnovan.tokyo;

final class Radio177876TrackInfoFallback implements Runnable {

	final Radio177876 activity;
	final AudioItem item;

	Radio177876TrackInfoFallback(final Radio177876 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		// Shows the same popup as an empty details result, but drops the pending item before
		// filling the fields.
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		activity.pendingItem = null;
		activity.trackInfoTitle = this.item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = this.item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
