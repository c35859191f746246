/*
 * Passes a stream-stats result to radio.showTrackInfo for the stored item. On error it records the
 * failed URL only for status codes -3 and -1 and ignores other codes.
 */
package com.elnovan.tokyo;

final class Radio177880TrackInfoListener implements RemoteTrackInfoTask.ResultListener {

	final Radio177880 radio;
	final AudioItem item;

	Radio177880TrackInfoListener(Radio177880 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResult(StreamStats track) {
		radio.showTrackInfo(item, track);
	}

	@Override
	public final void onError(String url, int status) {
		if ((status == -3) || (status == -1)) {
			radio.lastFailedUrl = url;
		}
	}
}
