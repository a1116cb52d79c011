/*
 * Paints one scrim drawable over the system window insets around a RelativeLayout's children. The
 * constructors read the drawable from XML and turn drawing off; fitSystemWindows stores the
 * insets, turns drawing on only if a drawable exists and asks for a redraw; draw then paints four
 * edge strips over the children.
 */
package com.mivorio.dev513556.app519050;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * A RelativeLayout that draws a scrim drawable over the system window insets.
 */
public class ScrimInsetsRelativeLayout extends RelativeLayout {
   private Drawable scrimDrawable;

   private OnInsetsCallback insetsCallback;
   private Rect scrimBounds = new Rect();
   private Rect insets;

   public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs) {
      super(context, attrs);
      initAttributes(context, attrs, 0);
   }

   public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
      super(context, attrs, defStyle);
      initAttributes(context, attrs, defStyle);
   }

   private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
      // Shares the ScrimInsetsFrameLayout styleable with the frame and linear variants, so the XML
      // attribute is the same for all three.
      TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
      if (a == null) {
         return;
      }

      scrimDrawable = a.getDrawable(0);

      a.recycle();

      // Stays non-drawing until fitSystemWindows delivers insets, so no scrim pass runs before
      // there is anything to cover.
      setWillNotDraw(true);
   }

   @Override
   public void draw(Canvas canvas) {
      super.draw(canvas);

       int width = getWidth();
       int height = getHeight();
       if ((insets != null) && (scrimDrawable != null)) {
           int topInset = insets.top;
           int bottomInset = insets.bottom;
           int rightInset = insets.right;
           int leftInset = insets.left;
           int restoreCount = canvas.save();
           // Translating by the scroll offset keeps the strips fixed to the view's visible edges.
           canvas.translate(getScrollX(), getScrollY());

           // Top
           scrimBounds.set(0, 0, width, topInset);
           scrimDrawable.setBounds(scrimBounds);
           scrimDrawable.draw(canvas);

           // Bottom
           scrimBounds.set(0, height - bottomInset, width, height);
           scrimDrawable.setBounds(scrimBounds);
           scrimDrawable.draw(canvas);

           // Left
           scrimBounds.set(0, topInset, leftInset, height - bottomInset);
           // Side strips fill only the band between the top and bottom insets, avoiding
           // double-painted corners: a 1080x1920 view with 63 top and 126 bottom yields top y
           // 0..63, bottom y 1794..1920, sides y 63..1794.
           scrimDrawable.setBounds(scrimBounds);
           scrimDrawable.draw(canvas);

           // Right
           scrimBounds.set(width - rightInset, topInset, width, height - bottomInset);
           scrimDrawable.setBounds(scrimBounds);
           scrimDrawable.draw(canvas);

           canvas.restoreToCount(restoreCount);
       }
   }

   @Override
   protected boolean fitSystemWindows(Rect insets) {
      // Keeps its own copy of the rectangle passed in.
      this.insets = new Rect(insets);
      setWillNotDraw(scrimDrawable == null);
      android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
      // Returning true marks the insets as consumed by this view.
      return true;
   }

   @Override
   protected void onAttachedToWindow() {
      super.onAttachedToWindow();
      if (scrimDrawable != null) {
         // Registers this view as the drawable's callback so drawable changes trigger a redraw;
         // detaching unregisters it.
         scrimDrawable.setCallback(this);
      }
   }

   @Override
   protected void onDetachedFromWindow() {
      super.onDetachedFromWindow();
      if (scrimDrawable != null) {
         scrimDrawable.setCallback(null);
      }
   }

   public void setOnInsetsCallback(OnInsetsCallback callback) {
      this.insetsCallback = callback;
   }

   public static interface OnInsetsCallback {
   }

}
