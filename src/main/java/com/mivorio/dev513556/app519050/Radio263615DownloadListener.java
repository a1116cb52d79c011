/*
 * Passes a StreamInfoTask outcome for one captured AudioItem to the radio. A result goes to
 * showTrackInfo with that item; an error code of -3 or -1 keeps its text in lastBadHtml.
 */
package com.mivorio.dev513556.app519050;

final class Radio263615DownloadListener implements StreamInfoTask.DownloadListener
{
	Radio263615DownloadListener( Radio263615 radio263615, AudioItem audioitem)
	{
		radio = radio263615;
        item = audioitem;
	}

	@Override
	public final void onStreamInfo( StreamInfo streaminfo)
	{
	    radio.showTrackInfo(item, streaminfo);
	}

	@Override
	public final void onError( String s, int i)
	{
	    if (i == -3 || i == -1)
	        radio.lastBadHtml = s;
	}

	final Radio263615 radio;
	final AudioItem item;

}
