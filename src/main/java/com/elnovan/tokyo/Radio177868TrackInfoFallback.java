/*
 * Runnable that shows dialog 2 on a Radio177868 with only the AudioItem's title and description,
 * after removing dialog 3 and clearing infoTask and pendingItem.
 */
package com.elnovan.tokyo;

final class Radio177868TrackInfoFallback
	implements Runnable
{

	final Radio177868 radio;
	/**
	 * Holds the AudioItem whose title and description are shown.
	 */
	final AudioItem trackInfo;

	Radio177868TrackInfoFallback(Radio177868 radio177868, AudioItem audioitem)
	{
		radio = radio177868;
		trackInfo = audioitem;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		radio.infoTask = null;
		radio.pendingItem = null;
		radio.trackInfoTitle = trackInfo.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = trackInfo.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
