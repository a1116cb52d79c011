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
final class RemoteTrackInfoTask extends TagReaderTask<String> {
	RemoteTrackInfoTask(TrackInfoCallback callback) {
		super(callback);
	}

	@Override
	InputStream open(String location) throws IOException {
		if (location.contains("://")) {
			URLConnection connection = new URL(location).openConnection();
			connection.setConnectTimeout(30000);
			connection.setReadTimeout(60000);
			return connection.getInputStream();
		}
		return new FileInputStream(location);
	}
}
