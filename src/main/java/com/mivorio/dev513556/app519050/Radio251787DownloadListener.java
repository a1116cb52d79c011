/*
 * Forwards a StreamInfoTask outcome for one AudioItem to Radio251787. Success goes to
 * showTrackInfo, and error text is saved in lastBadHtml only when the status code is -3 or -1.
 */
package com.mivorio.dev513556.app519050;

final class Radio251787DownloadListener
	implements StreamInfoTask.DownloadListener
{
	final Radio251787 radio;
	final AudioItem item;

	Radio251787DownloadListener(Radio251787 r, AudioItem i)
	{
		super();
		radio = r;
		item = i;
	}

	@Override
	public final void onStreamInfo(StreamInfo result)
	{
      radio.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String html, int statusCode)
	{
      if( statusCode == -3 || statusCode == -1 )
      {
         radio.lastBadHtml = html;
      }
	}
}
