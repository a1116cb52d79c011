/*
 * Turns a TrackInfo result for one AudioItem into the activity's trackInfo fields, builds the
 * description with handleCreateTrackInfoDescription and shows dialog 2.
 */
package com.mivorio.dev513556.app519050;

/** Anonymous class to call whenever track info is available.
  */
final class Shoutcastradio_1627155748_c05edcf05c_TrackInfoCallback implements TrackInfoCallback
{
	final Shoutcastradio_1627155748_c05edcf05c activity;
	final AudioItem item;

	Shoutcastradio_1627155748_c05edcf05c_TrackInfoCallback(Shoutcastradio_1627155748_c05edcf05c activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public void onTrackInfo(TrackInfo trackInfo)
	{
		activity.removeDialog(3);

		activity.handleRemoveAlbumArt();
		activity.trackInfoTitle = item.title;

		// A null result gives empty artist, album and year, and the title and description always
		// come from the item.
		if (trackInfo != null)
		{
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		}
		else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}

		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.handleCreateTrackInfoDescription();
		activity.showingTrackInfo = true;
		// handleShowAlbumArt runs after the description is built and showingTrackInfo is set, just
		// before the dialog opens.
		activity.handleShowAlbumArt();
		activity.showDialog(2);
	}
}
