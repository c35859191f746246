/*
 * Sends a remote StreamStats result, with the AudioItem, to the Radio177872's two-argument
 * showTrackInfo. Error codes -3 and -1 store the html text in lastBadHtml.
 */
package com.elnovan.tokyo;

final class Radio177872TrackInfoResultListener implements RemoteTrackInfoTask.ResultListener {
	final Radio177872 radio;
	final AudioItem item;
	
	Radio177872TrackInfoResultListener(Radio177872 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onResult(StreamStats stats) {
		radio.showTrackInfo(item, stats);
	}
	
	@Override
	public final void onError(String html, int responseCode) {
		if ((responseCode == -3) || (responseCode == -1)) { radio.lastBadHtml = html; }
	}
}
