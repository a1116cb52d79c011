package android.support.v4.content;

/**
 * Stand-in for an obfuscated name the app's code uses for the support library's ContextCompat
 * (support-compat 28.0.0): its static members (checkSelfPermission) are the real ContextCompat's.
 */
public class a extends ContextCompat
{
	private a()
	{
	}
}
