/*
 * Relays a StreamInfoTask outcome for one captured AudioItem to the radio. Success calls
 * showTrackInfo with that item; an error with errorCode -3 or -1 stores its text in lastBadHtml,
 * and other codes do nothing.
 */
package com.mivorio.dev513556.app519050;

final class Radio263616DownloadListener implements StreamInfoTask.DownloadListener
{
	final AudioItem item;
	final Radio263616 radio;
	Radio263616DownloadListener(Radio263616 afr, AudioItem audioitem)
	{
		radio = afr;
		item = audioitem;
	}

	@Override
	public final void onStreamInfo(StreamInfo streaminfo)
	{
		radio.showTrackInfo(item, streaminfo);
	}

	@Override
	public final void onError(String s, int errorCode)
	{
		// keep the response text for these error codes
		if (errorCode == -3 || errorCode == -1)
			radio.lastBadHtml = s;
	}
}
