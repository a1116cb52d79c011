package com.mivorio.dev513556.app519050;

final class Radio251814DownloadListener implements StreamInfoTask.DownloadListener {

	final Radio251814 this$0;
	final AudioItem val$item;
	
	Radio251814DownloadListener(Radio251814 radio, AudioItem item)
	{
	    this$0 = radio;
	    val$item = item;
	}

	@Override
	public final void onStreamInfo(StreamInfo streamInfo)
	{
	    this$0.showTrackInfo(val$item, streamInfo);
	}

	@Override
	public final void onError(String s, int i)
	{
	    // Only codes -3 and -1 keep the text in lastBadHtml; other errors are ignored.
	    if(i == -3 || i == -1)
	        this$0.lastBadHtml = s;
	}
}
