package com.mivorio.dev513556.app519050;

final class StreamInfoListener implements StreamInfoDownloader.DownloadListener {
	final Radio263608 radio;
	final AudioItem item;

	StreamInfoListener( Radio263608 radio, AudioItem item ) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onStreamInfo( StreamInfo info ) {
		Radio263608.access$3100( radio, item, info );
	}

	@Override
	public final void onError( String message, int code ) {
		// Only codes -3 and -1 store the message in lastBadHtml; other errors are ignored.
		if ( code == -3 || code == -1 ) {
			radio.lastBadHtml = message;
		}
	}
}
