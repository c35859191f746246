/*
 * Hands the stream statistics looked up for an item to Radio177874.showTrackInfo.
 */
package com.elnovan.tokyo;

final class Radio177874TrackInfoResultListener implements RemoteTrackInfoTask.ResultListener {
	final Radio177874 radio;
	final AudioItem item;
	
	Radio177874TrackInfoResultListener(Radio177874 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onError(String errMsg, int code) {
		// errMsg is the stream address the task was given, and it is kept for codes -3 and -1
		// only. An unreachable server (-2) leaves lastBadHtml as it was.
		if (code == -3 ||
			code == -1) {
			radio.lastBadHtml = errMsg;
		}
	}

	@Override
	public final void onResult(StreamStats streamStats) {
		radio.showTrackInfo(item, streamStats);
	}
}
