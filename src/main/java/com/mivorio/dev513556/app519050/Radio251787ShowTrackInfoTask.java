/*
 * Shows Radio251787's dialog 2 for an AudioItem without fetched metadata. After clearTrackInfo and
 * prepareTrackInfoDialog, it copies title and description, blanks the other fields and calls
 * refreshTrackInfo.
 */
package com.mivorio.dev513556.app519050;

final class Radio251787ShowTrackInfoTask
	implements Runnable
{
	final Radio251787 radio;
	final AudioItem item;

	Radio251787ShowTrackInfoTask(Radio251787 r, AudioItem i)
	{
		super();
		radio = r;
		item = i;
	}

	@Override
	public final void run()
	{
	   radio.removeDialog(3);
	   
      radio.clearTrackInfo();
      radio.prepareTrackInfoDialog();

      radio.trackInfoTitle = item.title;
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
      radio.trackInfoShoutcast = "";
      radio.trackInfoDescription = item.description;
      radio.refreshTrackInfo();
      radio.showingTrackInfo = true;
      radio.showDialog(2);
	}
}
