/*
 * Callback for one item's lookup result that closes the getting-track-info dialog, writes the
 * activity's trackInfo fields from the item and the optional TrackInfo, and then shows the track
 * info dialog.
 */
package com.mivorio.dev513556.app519050;

final class Radio262875TrackInfoCallback implements TrackInfoCallback
{
	final Radio262875 radio;
	final AudioItem item;
	
	Radio262875TrackInfoCallback(final Radio262875 radio, final AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		this.radio.removeDialog(Radio262875.DIALOG_GETTING_TRACK_INFO);
		this.radio.clearTrackInfoState();
		this.radio.trackInfoTitle = this.item.title;
		if (trackInfo != null)
		{
			this.radio.trackInfoArtist = trackInfo.artist;
			this.radio.trackInfoAlbum = trackInfo.album;
			this.radio.trackInfoYear = trackInfo.year;
		}
		else
		{
			// A null result writes empty strings, so artist, album and year from an earlier lookup
			// are not shown.
			this.radio.trackInfoArtist = "";
			this.radio.trackInfoAlbum = "";
			this.radio.trackInfoYear = "";
		}
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		this.radio.refreshTrackInfoViews();
		this.radio.showingTrackInfo = true;
		// Here the dialog reset follows the fields and the flag, while the fallback task resets it
		// before filling them.
		this.radio.resetTrackInfoDialog();
		this.radio.showDialog(Radio262875.DIALOG_TRACK_INFO);
	}
};
