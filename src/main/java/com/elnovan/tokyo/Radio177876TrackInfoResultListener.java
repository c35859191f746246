/*
 * Forwards the stream statistics looked up for an item to Radio177876.showTrackInfo.
 */
package com.elnovan.tokyo;

final class Radio177876TrackInfoResultListener implements RemoteTrackInfoTask.ResultListener {

	final Radio177876 activity;
	final AudioItem item;

	Radio177876TrackInfoResultListener(final Radio177876 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResult(final StreamStats resultsTrack) {
		activity.showTrackInfo(item, resultsTrack);
	}

	@Override
	public final void onError(final String html, final int httpStatus) {
		// html holds the stream address the task was given, and it is kept for codes -3 and -1
		// only.
		if (httpStatus == -3 || httpStatus == -1) {
			activity.lastHtml = html;
		}
	}
}
