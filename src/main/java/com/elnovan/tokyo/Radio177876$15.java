package com.elnovan.tokyo;

final class Radio177876$15 implements RemoteTrackInfoTask.ResultListener {

	final Radio177876 this$0;
	final AudioItem val$item;

	Radio177876$15(final Radio177876 this$0, final AudioItem val$item) {
		this.this$0 = this$0;
		this.val$item = val$item;
	}

	@Override
	public final void onResult(final StreamStats resultsTrack) {
		this$0.showTrackInfo(val$item, resultsTrack);
	}

	@Override
	public final void onError(final String html, final int httpStatus) {
		// Only responses reported with status -3 or -1 keep their HTML in lastHtml; other statuses
		// leave it unchanged.
		if (httpStatus == -3 || httpStatus == -1) {
			this$0.lastHtml = html;
		}
	}
}
