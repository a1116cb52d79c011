/*
 * Copies a TrackInfo lookup result for one AudioItem into the activity's trackInfo fields,
 * prepares the dialog and shows dialog 2 after removing dialog 3 and calling
 * hideTrackInfoProgress.
 */
package com.mivorio.dev513556.app519050;

final class Shoutcastradio_1627155374_03e8c6432f_TrackInfoCallback
	implements TrackInfoCallback
{
	final Shoutcastradio_1627155374_03e8c6432f activity;
	final AudioItem item;

	Shoutcastradio_1627155374_03e8c6432f_TrackInfoCallback(Shoutcastradio_1627155374_03e8c6432f shoutcastradio_1627155374_03e8c6432f, AudioItem audioitem)
	{
		activity = shoutcastradio_1627155374_03e8c6432f;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		activity.removeDialog(3);
		activity.hideTrackInfoProgress();
		activity.trackInfoTitle = item.title;
		// Null means no tag data: artist, album and year become empty strings, while the title and
		// description still come from item.
		if (trackinfo != null)
		{
			activity.trackInfoArtist = trackinfo.artist;
			activity.trackInfoAlbum = trackinfo.album;
			activity.trackInfoYear = trackinfo.year;
		} else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}

		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.prepareTrackInfoDialog();
		activity.showingTrackInfo = true;
		activity.resetTrackInfoState();
		activity.showDialog(2);
	}
}
