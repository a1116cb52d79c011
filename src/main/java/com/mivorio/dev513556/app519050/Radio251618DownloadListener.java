/*
 * Forwards the outcome of a StreamInfoTask for one track to Radio251618. Stream info goes to
 * showTrackInfo along with the track, and some errors keep their response text on the radio.
 */
package com.mivorio.dev513556.app519050;

final class Radio251618DownloadListener
	implements StreamInfoTask.DownloadListener
{
	final Radio251618 radio;
	final AudioItem item;

	Radio251618DownloadListener(Radio251618 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(StreamInfo streamInfo)
	{
		this.radio.showTrackInfo(this.item, streamInfo);
	}

	@Override
	public final void onError(String html, int code)
	{
		// Only codes -3 and -1 store the response in lastFailedHtml; any other code leaves the
		// previous value in place.
		if ((code == -3) || (code == -1))
			this.radio.lastFailedHtml = html;
	}
}
