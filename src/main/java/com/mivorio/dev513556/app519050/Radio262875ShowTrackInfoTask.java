/*
 * Runnable that closes DIALOG_GETTING_TRACK_INFO, clears and resets the radio's track-info state,
 * and copies the captured item's title and description into it with artist, album, year and
 * shoutcast left blank. It then opens DIALOG_TRACK_INFO.
 */
package com.mivorio.dev513556.app519050;

final class Radio262875ShowTrackInfoTask implements Runnable
{
	final Radio262875 radio;
	final AudioItem item;
	
	Radio262875ShowTrackInfoTask(final Radio262875 radio, final AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		this.radio.removeDialog(Radio262875.DIALOG_GETTING_TRACK_INFO);
		this.radio.clearTrackInfoState();
		this.radio.resetTrackInfoDialog();
		this.radio.trackInfoTitle = this.item.title;
		this.radio.trackInfoArtist = "";
		this.radio.trackInfoAlbum = "";
		this.radio.trackInfoYear = "";
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		// Called only after all six track-info fields hold their new values.
		this.radio.refreshTrackInfoViews();
		this.radio.showingTrackInfo = true;
		this.radio.showDialog(Radio262875.DIALOG_TRACK_INFO);
	}
};
