/*
 * Sends one AudioItem's StreamInfo to Radio251814.showTrackInfo. On error only codes -3 and -1
 * store the text in lastBadHtml, and other codes are ignored.
 */
package com.mivorio.dev513556.app519050;

final class Radio251814DownloadListener implements StreamInfoTask.DownloadListener {

	final Radio251814 outer;
	final AudioItem item;
	
	Radio251814DownloadListener(Radio251814 radio, AudioItem item)
	{
	    outer = radio;
	    this.item = item;
	}

	@Override
	public final void onStreamInfo(StreamInfo streamInfo)
	{
	    outer.showTrackInfo(item, streamInfo);
	}

	@Override
	public final void onError(String s, int i)
	{
	    if(i == -3 || i == -1)
	        outer.lastBadHtml = s;
	}
}
