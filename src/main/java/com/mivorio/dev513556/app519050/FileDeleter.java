package com.mivorio.dev513556.app519050;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and tells the callback, on the main thread, whether every
 * file is gone.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean>
{
	public interface DeleteCallback
	{
		void onDeleted(boolean result);
	}

	private final DeleteCallback callback;

	public FileDeleter(DeleteCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths)
	{
		boolean result = true;
		for (String path : paths)
		{
			File file = new File(path);
			if (file.exists() && !file.delete())
			{
				result = false;
			}
		}
		return result;
	}

	@Override
	protected void onPostExecute(Boolean result)
	{
		if (callback != null)
		{
			callback.onDeleted(result);
		}
	}
}
