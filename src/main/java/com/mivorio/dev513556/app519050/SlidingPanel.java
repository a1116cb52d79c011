/*
 * A LinearLayout that reads a duration from its styleable attributes and loads a fade animation.
 * Its listener sets the panel GONE when any animation it is attached to ends. SavedState carries a
 * visibility int alongside the base view state through a Parcel.
 */
package com.mivorio.dev513556.app519050;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout
{
	private int duration = 300;
	private boolean visible = false;
	private Animation fadeAnimation = null;

	public SlidingPanel(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
		// Index 0 is the first attribute declared in R.styleable.SlidingPanel; 300 is used when it
		// is absent.
		duration = attributes.getInt(0, 300);
		// A TypedArray must be recycled after reading.
		attributes.recycle();
		fadeAnimation = AnimationUtils.loadAnimation(context,  R.anim.fade);
	}

	static class SavedState extends BaseSavedState
	{
		int visibility;

		SavedState(Parcel in)
		{
			super(in);
			// Must read in the same order writeToParcel writes: base state first, then visibility.
			visibility = in.readInt();
		}

		@Override
		public void writeToParcel(Parcel out, int flags)
		{
			super.writeToParcel(out, flags);
			out.writeInt(visibility);
		}

		//required field that makes Parcelables from a Parcel
		public static final Parcelable.Creator<SavedState> CREATOR =
				new Parcelable.Creator<SavedState>()
				{
					public SavedState createFromParcel(Parcel in)
					{
						return new SavedState(in);
					}
					public SavedState[] newArray(int size)
					{
						return new SavedState[size];
					}
				};
	}

	//========================
	//Event Methods
	//========================

	Animation.AnimationListener animationListener = new Animation.AnimationListener()
	{

		public final void onAnimationStart(Animation animation)
		{

		}

		public final void onAnimationRepeat(Animation animation)
		{

		}

		public final void onAnimationEnd(Animation animation)
		{
			// GONE also removes the panel from layout, unlike INVISIBLE.
			setVisibility(GONE);

		}
	};

}
