/*
 * Forwards a remote track-info request's outcome for one item to the owner: a result shows the
 * info, and error codes -3 or -1 keep the returned HTML.
 */
package com.elnovan.tokyo;

final class Radio177877TrackCallback implements RemoteTrackInfoTask.ResultListener
{
	final Radio177877 owner;
	final AudioItem item;

	Radio177877TrackCallback(Radio177877 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(final StreamStats trackResult)
	{
		owner.showTrackInfo(item, trackResult);
	}

	@Override
	public final void onError(String html, int errorCode)
	{
		if (errorCode == -3 || errorCode == -1)
			owner.lastBadHtml = html;
	}
}
