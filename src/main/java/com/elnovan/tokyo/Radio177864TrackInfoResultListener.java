/*
 * Bound to one item, this listener passes a remote lookup's stream statistics to
 * Radio177864.showTrackInfo, which opens dialog 2.
 */
package com.elnovan.tokyo;

final class Radio177864TrackInfoResultListener implements RemoteTrackInfoTask.ResultListener {

	final Radio177864 radio;
	final AudioItem audioItem;

	Radio177864TrackInfoResultListener(final Radio177864 radio,
			final AudioItem audioItem) {
		this.radio = radio;
		this.audioItem = audioItem;
	}

	@Override
	public final void onResult(StreamStats trackInfo) {
		// A null or empty result still shows dialog 2, with the item's title alone and a blank
		// stream field.
		this.radio.showTrackInfo(this.audioItem, trackInfo);
	}

	@Override
	public final void onError(String response, int statusCode) {
		// Only status codes -3 and -1 keep the response text; other errors are dropped.
		if (statusCode == -3 || statusCode == -1)
			this.radio.lastBadHtml = response;
	}
}
