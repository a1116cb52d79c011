/*
 * Relays a stream-info download for one AudioItem: results go to the activity's prepareTrackInfo,
 * and the error string is kept in lastBadHtml only for codes -3 and -1.
 */
package com.mivorio.dev513556.app519050;

final class Shoutcastradio_1627155374_03e8c6432f_DownloadListener
	implements StreamInfoTask.DownloadListener
{
	final Shoutcastradio_1627155374_03e8c6432f activity;
	final AudioItem item;

	Shoutcastradio_1627155374_03e8c6432f_DownloadListener(Shoutcastradio_1627155374_03e8c6432f shoutcastradio_1627155374_03e8c6432f, AudioItem audioitem)
	{
		activity = shoutcastradio_1627155374_03e8c6432f;
		item = audioitem;
	}

	@Override
	public final void onStreamInfo(StreamInfo trackinfo)
	{
		activity.prepareTrackInfo(item, trackinfo);
	}

	@Override
	public final void onError(String s, int i)
	{
		if (i == -3 || i == -1)
			activity.lastBadHtml = s;
	}
}
