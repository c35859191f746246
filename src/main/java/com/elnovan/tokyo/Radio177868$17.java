package com.elnovan.tokyo;

final class Radio177868$17
	implements Runnable
{

	final Radio177868 radio;
	final AudioItem val$trackInfo;

	Radio177868$17(Radio177868 radio177868, AudioItem audioitem)
	{
		radio = radio177868;
		val$trackInfo = audioitem;
	}

	@Override
	public final void run()
	{
		// No lookup result is available here, so only title and description come from the item.
		// The other fields are blanked so nothing from an earlier track remains.
		radio.removeDialog(3);
		radio.infoTask = null;
		radio.pendingItem = null;
		radio.trackInfoTitle = val$trackInfo.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = val$trackInfo.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
