package com.elnovan.tokyo;

/**
 * Forwards player results for the item captured when the callback was created.
 */
final class Radio177866TrackInfoResultListener implements RemoteTrackInfoTask.ResultListener {
	final Radio177866 radio; 
	final AudioItem item;
	
	Radio177866TrackInfoResultListener(Radio177866 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	// Pass the new track info on to the activity
	@Override
	public final void onResult(StreamStats newInfo) {
		this.radio.showTrackInfo(item, newInfo);
	}

	@Override
	public final void onError(String uri, int err) {
		// Error codes -1 and -3 mark the URI as bad
		if (err == -3 || err == -1) {
			// Only codes -1 and -3 record the URI. All other errors are ignored.
			radio.lastBadUrl = uri;
		}
	}
}
