/*
 * Passes a remote StreamStats result for the AudioItem to the Radio177868's showTrackInfo, with a
 * null third argument. Error codes -3 and -1 record the string in lastFailedUrl.
 */
package com.elnovan.tokyo;

final class Radio177868TrackInfoResultListener
	implements RemoteTrackInfoTask.ResultListener
{

	final Radio177868 radio;
	final AudioItem trackInfo;

	Radio177868TrackInfoResultListener(Radio177868 radio177868, AudioItem audioitem)
	{
		radio = radio177868;
		trackInfo = audioitem;
	}

	@Override
	public final void onResult(StreamStats streamstats)
	{
		radio.showTrackInfo(trackInfo, streamstats, null);
	}

	@Override
	public final void onError(String s, int i)
	{
		if (i == -3 || i == -1)
			radio.lastFailedUrl = s;
	}
}
