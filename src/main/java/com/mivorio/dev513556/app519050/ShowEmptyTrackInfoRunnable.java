/*
 * Fills Radio263468's track-info fields from an AudioItem that has only a title and description,
 * blanking the rest, then removes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev513556.app519050;

final class ShowEmptyTrackInfoRunnable implements Runnable
{
	final Radio263468 radio;
	final AudioItem item;

	ShowEmptyTrackInfoRunnable(Radio263468 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		radio.hasContent();
		radio.hasTrackInfo();
        radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.getCoverArt();
		// Set before showDialog, so the flag is already on when dialog 2 is shown.
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
