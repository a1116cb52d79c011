/*
 * Runnable that opens dialog 2 for one AudioItem, filling the title and description from the item
 * and blanking artist, album, year and shoutcast.
 */
package com.mivorio.dev513556.app519050;

/** Anonymous runnable that shows the track info dialog without track details.
  */
final class Shoutcastradio_1627155748_c05edcf05c_ShowTrackInfoTask implements Runnable
{
	final Shoutcastradio_1627155748_c05edcf05c activity;
	final AudioItem item;

	Shoutcastradio_1627155748_c05edcf05c_ShowTrackInfoTask(Shoutcastradio_1627155748_c05edcf05c activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public void run()
	{
		activity.removeDialog(3);

		activity.handleRemoveAlbumArt();
		// Both album-art handlers run before the fields change here, while the callback calls
		// handleShowAlbumArt only after handleCreateTrackInfoDescription.
		activity.handleShowAlbumArt();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.handleCreateTrackInfoDescription();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
