/*
 * Passes a remote track-info result to the activity's dialog for the item.
 */
package com.elnovan.tokyo;

final class TrackInfoResultListener
	      implements RemoteTrackInfoTask.ResultListener {

	private final Radio177862 radio;
	private final AudioItem item;

	TrackInfoResultListener(Radio177862 r, AudioItem i) {
		radio = r;
		item = i;
	}

	@Override
	public final void onError(String result, int code) {
		// Only codes -3 and -1 keep the error text in lastBadHtml; others are dropped.
		if (code == -3
				|| code == -1)
			radio.lastBadHtml = result;
	}

	@Override
	public final void onResult(StreamStats ti) {
		radio.showTrackInfoDialog(item, ti);
	}

}
