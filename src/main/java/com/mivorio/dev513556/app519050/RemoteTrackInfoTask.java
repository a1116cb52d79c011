package com.mivorio.dev513556.app519050;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Reads the tags of a track that is not an asset: an http(s) URL, or the path of a file (such as
 * a cached download).
 */
final class RemoteTrackInfoTask extends TrackInfoTask<String, TrackInfo> {
	private final TrackInfoCallback callback;

	RemoteTrackInfoTask(TrackInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(String... locations) {
		String location = locations[0];
		try {
			InputStream in;
			if (location.contains("://")) {
				URLConnection connection = new URL(location).openConnection();
				connection.setConnectTimeout(30000);
				connection.setReadTimeout(60000);
				in = connection.getInputStream();
			} else {
				in = new FileInputStream(location);
			}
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
	protected void onPostExecute(TrackInfo info) {
		callback.onTrackInfo(info);
	}
}
