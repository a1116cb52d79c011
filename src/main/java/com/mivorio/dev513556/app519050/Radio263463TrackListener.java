package com.mivorio.dev513556.app519050;

final class Radio263463TrackListener implements StreamInfoTask.DownloadListener {
	
	final Radio263463 activity;
	  private final AudioItem item;
	  
	  Radio263463TrackListener(Radio263463 activity, AudioItem item) {
	    this.activity = activity;
	    this.item = item;
	  }

	  @Override
	  public final void onError(String html, int code) {
	    // Only codes -3 and -1 keep the returned html; other error codes are ignored.
	    if(code == -3 || code == -1) {
	      this.activity.lastBadHtml = html;
	    }

	  }

	  @Override
	  public final void onStreamInfo(StreamInfo info) {
	    // Called with the item this listener was built for.
	    this.activity.showTrackInfo(this.item, info);
	  }
	}
