package com.mivorio.dev513556.app519050;

final class Radio262875DownloadListener implements StreamInfoTask.DownloadListener
{
	final Radio262875 radio;
	final AudioItem item;
	
	Radio262875DownloadListener(final Radio262875 radio, final AudioItem item)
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
	public final void onError(String itemId, int error)
	{
		// Only error codes -3 and -1 record the returned text in lastBadHtml. Other codes are
		// ignored.
		if ((error == -3) || (error == -1))
		{
			this.radio.lastBadHtml = itemId;
		}
	}
};
