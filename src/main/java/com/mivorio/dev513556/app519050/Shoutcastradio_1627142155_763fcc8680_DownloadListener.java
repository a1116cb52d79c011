/*
 * Holds one AudioItem and its activity, passing a completed stream-info download to showTrackInfo
 * and recording the error string in lastBad7Html for error codes -3 and -1 only.
 */
package com.mivorio.dev513556.app519050;

/**
 * Forwards fetched stream info so the activity can show it for item.
 */
final class Shoutcastradio_1627142155_763fcc8680_DownloadListener implements StreamInfoTask.DownloadListener {
	final Shoutcastradio_1627142155_763fcc8680 outer;
	final AudioItem item;

	@Override
	public final void onStreamInfo(StreamInfo info) {
		outer.showTrackInfo(item, info);
	}

	Shoutcastradio_1627142155_763fcc8680_DownloadListener(Shoutcastradio_1627142155_763fcc8680 r1, AudioItem audioitem) {
		super();
		outer = r1;
		item = audioitem;
	}

	@Override
	public final void onError(String url, int errorCode) {
		// Other codes change nothing.
		if (errorCode == -3 || errorCode == -1) {
			outer.lastBad7Html = url;
		}
	}
}
