/*
 * A RecyclerView that behaves like the base class except that it drops its adapter every time it
 * is detached from a window.
 */
package com.mivorio.dev513556.app519050;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView
{
  public DetachingRecyclerView(Context context)
  {
    super(context);
  }

  public DetachingRecyclerView(Context context, AttributeSet attrs)
  {
    super(context, attrs);
  }

  public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyleAttr)
  {
    super(context, attrs, defStyleAttr);
  }

  @Override
  public void onDetachedFromWindow()
  {
    super.onDetachedFromWindow();
    // Passing true asks RecyclerView to remove and recycle its current views while setting the
    // adapter to null, so a detached view no longer holds the adapter.
    swapAdapter(null, true);
  }
}
