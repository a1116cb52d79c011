package com.mivorio.dev513556.app519050;

final class Radio262875$16 implements TrackInfoCallback
{
	final Radio262875 radio;
	final AudioItem item;
	
	Radio262875$16(final Radio262875 radio, final AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		this.radio.removeDialog(3);
		Radio262875.clearTrackInfoState(this.radio);
		this.radio.trackInfoTitle = this.item.title;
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
		Radio262875.refreshTrackInfoViews(this.radio);
		this.radio.showingTrackInfo = true;
		Radio262875.resetTrackInfoDialog(this.radio);
		this.radio.showDialog(2);
	}
};
