/*
 * Fills the owner's track-info fields for one item and opens dialog 2 after closing dialog 3 and
 * clearing the pending task. Title and description come from the item; artist, album and year come
 * from the result, and the remaining fields are reset.
 */
package com.elnovan.tokyo;

final class Radio177877TrackInfoCallback implements TrackInfoCallback
{
	final Radio177877 owner;
	final AudioItem item;

	Radio177877TrackInfoCallback(Radio177877 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo)
	{
		owner.removeDialog(3);
		owner.pendingInfoTask = null;
		owner.trackInfoTitle = item.title;

		// A null result gives empty strings, so details from a previously shown track are not
		// carried over.
		if (trackInfo != null)
		{
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}

		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		// Set after the scroll reset and before the pending item is cleared and the dialog opens.
		owner.showingTrackInfo = true;
		owner.trackInfoItem = null;
		owner.showDialog(2);
	}
}
