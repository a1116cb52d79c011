package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * Stand-in for the obfuscated name the app's code uses for the support library's AlertDialog
 * (appcompat-v7 28.0.0): c is the dialog, c.a_2 (also written c.a) its builder. Both hand on to
 * the real android.support.v7.app.AlertDialog.
 */
public class c extends AlertDialog
{
	c(Context context)
	{
		super(context);
	}

	public static class a_2
	{
		private final Context context;
		private int titleId;
		private CharSequence message;
		private View view;
		private DialogInterface.OnClickListener positiveListener;
		private DialogInterface.OnClickListener negativeListener;
		private DialogInterface.OnCancelListener cancelListener;

		public a_2(Context context)
		{
			this.context = context;
		}

		/** setTitle(int) */
		public a_2 a(int titleId)
		{
			this.titleId = titleId;
			return this;
		}

		/** setMessage */
		public a_2 b(CharSequence message)
		{
			this.message = message;
			return this;
		}

		/** setView */
		public a_2 a(View view)
		{
			this.view = view;
			return this;
		}

		/** setPositiveButton(android.R.string.ok, listener) */
		public a_2 a(DialogInterface.OnClickListener listener)
		{
			this.positiveListener = listener;
			return this;
		}

		/** setNegativeButton(android.R.string.cancel, listener) */
		public a_2 b(DialogInterface.OnClickListener listener)
		{
			this.negativeListener = listener;
			return this;
		}

		/** setOnCancelListener */
		public a_2 a(DialogInterface.OnCancelListener listener)
		{
			this.cancelListener = listener;
			return this;
		}

		/** create */
		public c c()
		{
			c dialog = new c(context);
			if (titleId != 0) {
				dialog.setTitle(titleId);
			}
			if (message != null) {
				dialog.setMessage(message);
			}
			if (view != null) {
				dialog.setView(view);
			}
			if (positiveListener != null) {
				dialog.setButton(BUTTON_POSITIVE, context.getText(android.R.string.ok), positiveListener);
			}
			if (negativeListener != null) {
				dialog.setButton(BUTTON_NEGATIVE, context.getText(android.R.string.cancel), negativeListener);
			}
			dialog.setCanceledOnTouchOutside(true);
			dialog.setOnCancelListener(cancelListener);
			return dialog;
		}
	}

	/** The builder's other obfuscated name. */
	public static class a extends a_2
	{
		public a(Context context)
		{
			super(context);
		}
	}
}
