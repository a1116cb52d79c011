package com.mivorio.dev513556.app519050;

/**
 * Passes stream info for one item on to the radio screen.
 */
final class StreamInfoListener implements StreamInfoFetcher.DownloadListener
{
	final Radio263468 radio;
	final AudioItem item;

	StreamInfoListener(Radio263468 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(StreamInfo info)
	{
		radio.showTrackInfo(this.item, info);
	}

	@Override
	public final void onResponse(String content, int statusCode)
	{
		// Only these two status codes keep the response body as lastHtml.
		if (statusCode == -3 || statusCode == -1)
		{
            radio.lastHtml = content;
		}
	}
}
