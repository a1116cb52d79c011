/*
 * Connects a StreamInfoTask download to the activity: a successful result is passed with its
 * AudioItem to showTrackInfo, and an error only keeps the returned HTML.
 */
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
	    // Only bad-HTML and unreadable errors store the HTML in lastBadHtml; any other code leaves
	    // it unchanged and shows nothing.
	    if(code == StreamInfoTask.ERROR_BAD_HTML || code == StreamInfoTask.ERROR_UNREADABLE) {
	      this.activity.lastBadHtml = html;
	    }

	  }

	  @Override
	  public final void onStreamInfo(StreamInfo info) {
	    this.activity.showTrackInfo(this.item, info);
	  }
	}
