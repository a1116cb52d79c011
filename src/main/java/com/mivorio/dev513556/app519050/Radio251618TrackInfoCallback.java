/*
 * Fills Radio251618's track info fields from a lookup result for one item and shows dialog 2.
 * Title and description always come from the item; artist, album and year come from the result
 * when there is one.
 */
package com.mivorio.dev513556.app519050;

final class Radio251618TrackInfoCallback
	implements TrackInfoCallback
{
	final Radio251618 radio;
	final AudioItem item;

	Radio251618TrackInfoCallback(Radio251618 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		this.radio.removeDialog(3);
		this.radio.hideTrackInfoProgress();
		this.radio.trackInfoTitle = this.item.title;
		// A null result leaves artist, album and year empty instead of keeping the previous
		// track's values.
		if (trackInfo != null)
		{
			this.radio.trackInfoArtist = trackInfo.artist;
			this.radio.trackInfoAlbum = trackInfo.album;
			this.radio.trackInfoYear = trackInfo.year;
		}
		else
		{
			this.radio.trackInfoArtist = "";
			this.radio.trackInfoAlbum = "";
			this.radio.trackInfoYear = "";
		}
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		this.radio.prepareTrackInfoDialog();
		this.radio.showingTrackInfo = true;
		// Here resetTrackInfoState runs after the fields are filled, just before the dialog is
		// shown; the no-details task runs it before filling them.
		this.radio.resetTrackInfoState();
		this.radio.showDialog(2);
	}
}
