package android.support.v4.content;

import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for the obfuscated name the app's code uses for the support library's
 * LocalBroadcastManager (localbroadcastmanager 28.0.0); hands on to the real one.
 */
public final class c
{
	private final LocalBroadcastManager manager;

	private c(LocalBroadcastManager manager)
	{
		this.manager = manager;
	}

	/** getInstance */
	public static c a(Context context)
	{
		return new c(LocalBroadcastManager.getInstance(context));
	}

	/** sendBroadcast */
	public boolean a(Intent intent)
	{
		return manager.sendBroadcast(intent);
	}
}
