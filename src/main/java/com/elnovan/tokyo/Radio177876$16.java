package com.elnovan.tokyo;

final class Radio177876$16 implements TrackInfoCallback {

	final Radio177876 this$0;
	final AudioItem val$item;

	Radio177876$16(final Radio177876 this$0, final AudioItem val$item) {
		this.this$0 = this$0;
		this.val$item = val$item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo resultsTrack) {
		this$0.removeDialog(3);
		this$0.trackInfoTask = null;
		// The title and description always come from the item itself, never from the lookup
		// result.
		this$0.trackInfoTitle = this.val$item.title;
		if (resultsTrack != null) {
			this$0.trackInfoArtist = resultsTrack.artist;
			this$0.trackInfoAlbum = resultsTrack.album;
			this$0.trackInfoYear = resultsTrack.year;
		} else {
			// With no details found, artist, album and year are blanked, so values from an earlier
			// track never remain.
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = this.val$item.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.pendingItem = null;
		this$0.showDialog(2);
	}
}
