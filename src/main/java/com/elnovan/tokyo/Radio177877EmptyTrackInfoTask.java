package com.elnovan.tokyo;

/**
 * Opens the track dialog with only title and description filled, blanking every other field.
 */
final class Radio177877EmptyTrackInfoTask implements Runnable
{
	final Radio177877 owner;
	final AudioItem item;

	Radio177877EmptyTrackInfoTask(Radio177877 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.pendingInfoTask = null;
		// The pending item is cleared here, after the task and before the fields are filled.
		owner.trackInfoItem = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
