package com.mivorio.dev513556.app519050;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Map;

/**
 * Opens HTTP connections and copies a response body to a file, reporting progress.
 */
public final class HttpDownloadHelper
{
	public interface ProgressCallback
	{
		/** Bytes between two onProgress calls. */
		int getChunkSize();

		/** Returns true to stop the download. */
		boolean onProgress(long progressBytes);

		void setTotalBytes(long bytes);
	}

	private HttpDownloadHelper()
	{
	}

	/**
	 * Opens a GET connection that follows redirects; acceptHeader and headers may be null.
	 */
	public static HttpURLConnection openConnection(String uri, String acceptHeader, Map<String, String> headers, int connectTimeout, int readTimeout) throws IOException
	{
		HttpURLConnection connection = (HttpURLConnection)new URL(uri).openConnection();
		connection.setConnectTimeout(connectTimeout);
		connection.setReadTimeout(readTimeout);
		connection.setInstanceFollowRedirects(true);
		if (acceptHeader != null)
		{
			connection.setRequestProperty("Accept", acceptHeader);
		}
		if (headers != null)
		{
			for (Map.Entry<String, String> header : headers.entrySet())
			{
				connection.setRequestProperty(header.getKey(), header.getValue());
			}
		}
		return connection;
	}

	/**
	 * True when the response's content type (without parameters) is one of the given types.
	 */
	public static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection<String> unacceptableMimeTypes)
	{
		String contentType = connection.getContentType();
		if (contentType == null)
		{
			return false;
		}
		int semicolon = contentType.indexOf(';');
		if (semicolon >= 0)
		{
			contentType = contentType.substring(0, semicolon);
		}
		contentType = contentType.trim();
		for (String type : unacceptableMimeTypes)
		{
			if (type.equalsIgnoreCase(contentType))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Copies the body to destFile. A response other than 2xx throws; a download stopped by the
	 * callback, or one that fails, leaves no file behind.
	 */
	public static void download(HttpURLConnection connection, File destFile, ProgressCallback callback) throws IOException
	{
		try
		{
			int code = connection.getResponseCode();
			if (code < 200 || code >= 300)
			{
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
			}
			if (callback != null)
			{
				callback.setTotalBytes(connection.getContentLengthLong());
			}
			File parent = destFile.getParentFile();
			if (parent != null)
			{
				parent.mkdirs();
			}
			boolean complete = false;
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(destFile);
			try
			{
				byte[] buffer = new byte[8192];
				long total = 0;
				long nextReport = callback != null ? callback.getChunkSize() : Long.MAX_VALUE;
				boolean stopped = false;
				int count;
				while (!stopped && (count = in.read(buffer)) != -1)
				{
					out.write(buffer, 0, count);
					total += count;
					if (total >= nextReport)
					{
						stopped = callback.onProgress(total);
						nextReport = total + callback.getChunkSize();
					}
				}
				if (!stopped && callback != null)
				{
					stopped = callback.onProgress(total);
				}
				complete = !stopped;
			}
			finally
			{
				out.close();
				in.close();
				if (!complete)
				{
					destFile.delete();
				}
			}
		}
		finally
		{
			connection.disconnect();
		}
	}
}
