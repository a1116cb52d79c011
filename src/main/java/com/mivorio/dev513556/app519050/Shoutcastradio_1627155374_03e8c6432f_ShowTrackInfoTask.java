/*
 * Runnable that shows dialog 2 for one AudioItem using its title and description, with artist,
 * album, year and shoutcast set to empty strings.
 */
package com.mivorio.dev513556.app519050;

final class Shoutcastradio_1627155374_03e8c6432f_ShowTrackInfoTask
	implements Runnable
{
	final Shoutcastradio_1627155374_03e8c6432f activity;
	final AudioItem item;

	Shoutcastradio_1627155374_03e8c6432f_ShowTrackInfoTask(Shoutcastradio_1627155374_03e8c6432f shoutcastradio_1627155374_03e8c6432f, AudioItem audioitem)
	{
		activity = shoutcastradio_1627155374_03e8c6432f;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		activity.hideTrackInfoProgress();
		// resetTrackInfoState runs before the fields are filled here, while the callback runs it
		// after prepareTrackInfoDialog.
		activity.resetTrackInfoState();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.prepareTrackInfoDialog();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
