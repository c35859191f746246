/*
 * TrackInfoCallback for a Radio177868 lookup: it removes dialog 3, clears infoTask and
 * pendingItem, fills the track-info fields and shows dialog 2.
 */
package com.elnovan.tokyo;

final class Radio177868TrackInfoLoadedCallback
	implements TrackInfoCallback
{

	final Radio177868 radio;
	final AudioItem trackInfo;

	Radio177868TrackInfoLoadedCallback(Radio177868 radio177868, AudioItem audioitem)
	{
		radio = radio177868;
		trackInfo = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		radio.removeDialog(3);
		radio.infoTask = null;
		// Title and description come from the AudioItem field trackInfo. Artist, album and year
		// come from the TrackInfo parameter trackinfo, or are left blank when it is null.
		radio.trackInfoTitle = trackInfo.title;
		if (trackinfo != null)
		{
			radio.trackInfoArtist = trackinfo.artist;
			radio.trackInfoAlbum = trackinfo.album;
			radio.trackInfoYear = trackinfo.year;
		} else
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = trackInfo.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.pendingItem = null;
		radio.showDialog(2);
	}
}
