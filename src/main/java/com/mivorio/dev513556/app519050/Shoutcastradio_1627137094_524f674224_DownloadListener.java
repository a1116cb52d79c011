/*
 * Listener bound to one audio item. Stream info it receives is passed with that item to the
 * activity's showTrackInfo, and some failures record their URL on the activity.
 */
package com.mivorio.dev513556.app519050;

final class Shoutcastradio_1627137094_524f674224_DownloadListener implements StreamInfoTask.DownloadListener{

	final Shoutcastradio_1627137094_524f674224 outer;
	/**
	 * Fixed at construction, so each callback reports against the item the request was made for.
	 */
	final AudioItem audioItem;

	Shoutcastradio_1627137094_524f674224_DownloadListener(final Shoutcastradio_1627137094_524f674224 activity,final AudioItem audioItem){
		this.outer = activity;
		this.audioItem = audioItem;
	}

	@Override
	public final void onStreamInfo(StreamInfo streamInfo){
		this.outer.showTrackInfo(this.audioItem,streamInfo);
	}

	@Override
	public final void onError(String url,final int errorCode){
		// Only these two codes record the URL. Every other error code is ignored.
		if ((errorCode == -3) || (errorCode == -1))
		{
			this.outer.lastBadUrl = url;
		}
	}
}
