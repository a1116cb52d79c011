package com.mivorio.dev513556.app519050;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the tags of a file or asset track from the stream that open gives, and hands them to the
 * callback (null when the track can't be read).
 */
abstract class TagReaderTask<Params> extends TrackInfoTask<Params, TrackInfo> {
	private final TrackInfoCallback callback;

	TagReaderTask(TrackInfoCallback callback) {
		this.callback = callback;
	}

	abstract InputStream open(Params source) throws IOException;

	@Override
	protected final TrackInfo doInBackground(Params... sources) {
		try {
			InputStream in = open(sources[0]);
			try {
				return new TrackInfo(new MP3Tagger(in));
			} finally {
				in.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	protected final void onPostExecute(TrackInfo info) {
		callback.onTrackInfo(info);
	}
}
