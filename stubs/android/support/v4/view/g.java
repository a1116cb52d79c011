package android.support.v4.view;

import android.view.MenuItem;

/**
 * Stand-in for the obfuscated name the app's code uses for the support library's MenuItemCompat
 * (support-compat 28.0.0); hands on to the real MenuItemCompat.
 */
public final class g
{
	private g()
	{
	}

	/** collapseActionView */
	public static boolean a(MenuItem item)
	{
		return MenuItemCompat.collapseActionView(item);
	}

	/** expandActionView */
	public static boolean b(MenuItem item)
	{
		return MenuItemCompat.expandActionView(item);
	}
}
