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
		Radio177877.resetTrackInfoState(owner);
		owner.trackInfoTitle = item.title;

		// A null trackInfo still opens the dialog, with title and description and blank artist,
		// album and year.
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
		Radio177877.updatePlaybackUi(owner);
		// Set after the playback UI update and before the views refresh and the dialog opens.
		owner.showingTrackInfo = true;
		Radio177877.refreshTrackInfoViews(owner);
		owner.showDialog(2);
	}
}
