package com.mivorio.dev513556.app519050;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the status of a live stream's server from its Shoutcast status page (/7.html on the
 * stream's host and port). The listener gets the info; on failure it first hears onError with the
 * stream's URL and a code, then gets StreamInfo.empty().
 */
final class StreamInfoTask extends TrackInfoTask<String, StreamInfo> {
	/** The status page could not be read. */
	static final int ERROR_UNREADABLE = -1;
	/** The status page is not in the 7.html form. */
	static final int ERROR_BAD_HTML = -3;

	interface DownloadListener {
		void onStreamInfo(StreamInfo info);

		/** code is ERROR_UNREADABLE, ERROR_BAD_HTML or the HTTP status the server answered with. */
		void onError(String html, int code);
	}

	private final DownloadListener listener;
	private String url;
	private int errorCode;

	StreamInfoTask(DownloadListener listener) {
		this.listener = listener;
	}

	@Override
	protected StreamInfo doInBackground(String... urls) {
		url = urls[0];
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			// Shoutcast servers give the status page only to browsers.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			try {
				int status = connection.getResponseCode();
				if (status != HttpURLConnection.HTTP_OK) {
					errorCode = status;
					return null;
				}
				StreamInfo info = StreamInfo.parse(read(connection.getInputStream()));
				if (info == null) {
					errorCode = ERROR_BAD_HTML;
				}
				return info;
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			errorCode = ERROR_UNREADABLE;
			return null;
		}
	}

	@Override
	protected void onPostExecute(StreamInfo info) {
		if (info == null) {
			listener.onError(url, errorCode);
			info = StreamInfo.empty();
		}
		listener.onStreamInfo(info);
	}

	private static String read(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) != -1 && out.size() < 65536; ) {
				out.write(buffer, 0, n);
			}
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}
}
