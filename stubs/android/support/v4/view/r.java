package android.support.v4.view;

import android.view.View;

/**
 * Stand-in for the obfuscated name the app's code uses for the support library's ViewCompat
 * (support-compat 28.0.0); hands on to the real ViewCompat.
 */
public final class r
{
	private r()
	{
	}

	/** postInvalidateOnAnimation */
	public static void c(View view)
	{
		ViewCompat.postInvalidateOnAnimation(view);
	}
}
