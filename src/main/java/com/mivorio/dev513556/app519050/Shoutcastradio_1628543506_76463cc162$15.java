/*
 * Download listener tied to a parent activity and one AudioItem. It passes stream info, together
 * with that item, to a static method on the parent. For error codes -3 and -1 it keeps the bad
 * response in parent.lastBadHtml, and it ignores all other errors.
 */
package com.mivorio.dev513556.app519050;

final class Shoutcastradio_1628543506_76463cc162$15 implements StreamInfoTask.DownloadListener {
	Shoutcastradio_1628543506_76463cc162$15(
			final Shoutcastradio_1628543506_76463cc162 parent, final AudioItem paramitem ) {
		this.parent = parent;
		this.item = paramitem;
	}

	@Override public final void onStreamInfo( final StreamInfo streamInfo ) {
		Shoutcastradio_1628543506_76463cc162.access$3100( parent, item, streamInfo );
	}

	@Override public final void onError( final String badResponse, final int errorCode ) {
		if (errorCode == -3 || errorCode == -1)
			parent.lastBadHtml = badResponse;
	}

	private final AudioItem item;
	private final Shoutcastradio_1628543506_76463cc162 parent;
}
