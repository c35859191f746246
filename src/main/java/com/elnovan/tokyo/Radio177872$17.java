package com.elnovan.tokyo;

/**
 * The same display as a null result in Radio177872$16, using only the item's title and
 * description.
 */
final class Radio177872$17 implements Runnable {
	final Radio177872 radio;
	final AudioItem item;
	
	Radio177872$17(Radio177872 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.updateMetaDataDisplay();
	    radio.markTrackInfoShown();

	    radio.infoTitle        = item.title;
	    radio.infoArtist       = "";
	    radio.infoAlbum        = "";
	    radio.infoYear         = "";
	    radio.infoShoutcast    = "";
	    radio.infoDescription  = item.description;

	    // Refresh runs after every field is reset, so nothing from an earlier track is shown.
	    radio.refreshTrackInfo();
	    radio.isModalDialogShown = true;
	    radio.showDialog(2);
	}
}
