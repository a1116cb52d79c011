/*
 * Passes a downloaded StreamInfo for its item to the activity's showTrackInfo, and for error
 * statuses -3 and -1 only saves the error string in lastBadHtml.
 */
package com.mivorio.dev513556.app519050;

/** Receives the stream info downloaded for an item.
  */
final class Shoutcastradio_1627155748_c05edcf05c_DownloadListener implements StreamInfoTask.DownloadListener
{
	final Shoutcastradio_1627155748_c05edcf05c activity;
	final AudioItem item;

	Shoutcastradio_1627155748_c05edcf05c_DownloadListener(Shoutcastradio_1627155748_c05edcf05c activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public void onStreamInfo(StreamInfo streamInfo)
	{
		activity.showTrackInfo(item, streamInfo);
	}

	@Override
	public void onError(String downloadLink, int status)
	{
		// Every other status is ignored.
		if ((status == -3) || (status == -1))
		{
			activity.lastBadHtml = downloadLink;
		}
	}
}
