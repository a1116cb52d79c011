/*
 * Shows Radio251618's track info for one item when no looked-up details are available. It removes
 * dialog 3, fills the fields from the item alone, and then shows dialog 2.
 */
package com.mivorio.dev513556.app519050;

final class Radio251618ShowTrackInfoTask
	implements Runnable
{
	final Radio251618 radio;
	final AudioItem item;

	Radio251618ShowTrackInfoTask(Radio251618 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		this.radio.removeDialog(3);
		this.radio.hideTrackInfoProgress();
		this.radio.resetTrackInfoState();
		this.radio.trackInfoTitle = this.item.title;
		// Artist, album, year and shoutcast are set to empty, so values left from an earlier track
		// never appear with this one.
		this.radio.trackInfoArtist = "";
		this.radio.trackInfoAlbum = "";
		this.radio.trackInfoYear = "";
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		this.radio.prepareTrackInfoDialog();
		this.radio.showingTrackInfo = true;
		this.radio.showDialog(2);
	}
}
