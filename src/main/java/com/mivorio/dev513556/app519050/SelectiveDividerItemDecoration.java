/*
 * Draws divider lines between RecyclerView items and reserves room for them, plus extra spacing,
 * for a LinearLayoutManager in either orientation. getItemOffsets and onDraw both ask
 * shouldDrawDivider about each item, so view holders that implement Selectable decide which items
 * get a line. The divider drawable comes from the theme's listDivider attribute, and padding and
 * spacing both start at the material_padding dimension.
 */
package com.mivorio.dev513556.app519050;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {

	/**
	 * Implemented by view holders to choose, item by item, whether a divider goes before it;
	 * holders that don't implement it fall back to selectAll.
	 */
	public interface Selectable {
		boolean isSelectable();
	}

	private Drawable divider;
	/**
	 * When true, adapter position 0 counts as a header, so the leading spacing goes to position 1
	 * instead.
	 */
	private boolean hasHeader;
	private int orientation;
	private int padding;
	private int spacing;
	private boolean selectAll;

	public SelectiveDividerItemDecoration(Context context, AttributeSet attributeSet, int orientation) {

		// Resolves listDivider against the current theme; the TypedArray must be recycled right
		// after reading, as done below.
		final TypedArray typedArray = context.obtainStyledAttributes(attributeSet, new int[]{android.R.attr.listDivider});

		this.divider = typedArray.getDrawable(0);

		typedArray.recycle();

		// Only the two LinearLayoutManager constants are accepted, since the offset and draw code
		// branch on just these two.
		if ((orientation != LinearLayoutManager.HORIZONTAL) && (orientation != LinearLayoutManager.VERTICAL)) {
			throw new IllegalArgumentException("invalid orientation");
		}
		this.orientation = orientation;
		this.hasHeader = true;

		Resources resources = context.getResources();
		this.padding = resources.getDimensionPixelOffset(R.dimen.material_padding);
		this.spacing = padding;
	}

	private boolean shouldDrawDivider(View view, RecyclerView recyclerView) {

		RecyclerView.ViewHolder viewHolder = recyclerView.getChildViewHolder(view);

		if (viewHolder instanceof Selectable) {
			return ((Selectable) viewHolder).isSelectable();
		}

		// selectAll is false by default.
		return selectAll;
	}

	@Override
	public void getItemOffsets(Rect rect, View view, RecyclerView recyclerView, RecyclerView.State state) {

		int i = recyclerView.getChildLayoutPosition(view);
		int count = recyclerView.getAdapter().getItemCount();

		int leadingSpacing = 0;
		int trailingSpacing = 0;

		// Leading spacing goes to the first non-header position and trailing spacing to the last
		// adapter position; because of the else-if, an item that is both gets only the leading
		// one. Example, vertical, hasHeader true, divider 2 px, padding and spacing 16 px: a
		// selectable position 1 gets top 2 + 16 + 16 = 34 and bottom 0, and a selectable middle
		// item gets top 2 + 16 = 18.
		if (i == (this.hasHeader ? 1 : 0)) {
			leadingSpacing = spacing;
		} else if ((i == (recyclerView.getAdapter().getItemCount() - 1))) {
			trailingSpacing = spacing;
		}

		// Position 0 never gets a divider or its padding, even when it is selectable.
		if ((i > 0) && shouldDrawDivider(view, recyclerView)) {

			leadingSpacing += padding;
			if (this.orientation == LinearLayoutManager.VERTICAL) {

				rect.set(0, this.divider.getIntrinsicHeight(), 0, 0);
				// The divider's intrinsic size plus the leading spacing goes on the top edge here
				// and on the left edge in the horizontal branch.
				rect.set(0, this.divider.getIntrinsicHeight() + leadingSpacing, 0, trailingSpacing);
			} else {
				rect.set(this.divider.getIntrinsicWidth(), 0, 0, 0);
				rect.set(this.divider.getIntrinsicWidth() + leadingSpacing, 0, trailingSpacing, 0);
			}

		} else {
			if (this.orientation == LinearLayoutManager.VERTICAL) {
				rect.set(0, leadingSpacing, 0, trailingSpacing);
			} else {
				rect.set(leadingSpacing, 0, trailingSpacing, 0);
			}
		}
	}

	@Override
	public void onDraw(Canvas canvas, RecyclerView recyclerView, RecyclerView.State state) {
		int count;
		int dividerSize;

		if (this.orientation == LinearLayoutManager.VERTICAL) {
			int left = recyclerView.getPaddingLeft();
			int right = recyclerView.getWidth() - recyclerView.getPaddingRight();

			count = recyclerView.getChildCount();
			dividerSize = this.divider.getIntrinsicHeight();

			// Walks attached children, not adapter positions, starting at child index 1, so the
			// first attached child gets no line.
			for (int i = 1; i < count; i++) {
				View view = recyclerView.getChildAt(i);

				if (shouldDrawDivider(view, recyclerView)) {
					RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) view.getLayoutParams();

					// Adds the view's translation, rounded to the nearest pixel for non-negative
					// values, so the line follows items while they animate.
					int pos = (int) (view.getTranslationY() + 0.5f);
					// The line starts at the child's top edge minus its top margin and is as thick
					// as the divider's intrinsic height.
					int top = view.getTop() - layoutParams.topMargin + pos;
					int bottom = top + dividerSize;

					this.divider.setBounds(left, top, right, bottom);
					this.divider.draw(canvas);
				}
			}
		} else {
			int top = recyclerView.getPaddingTop();
			int bottom = recyclerView.getHeight() - recyclerView.getPaddingBottom();

			count = recyclerView.getChildCount();
			dividerSize = this.divider.getIntrinsicWidth();

			for (int i = 1; i < count; i++) {
				View view = recyclerView.getChildAt(i);

				if (shouldDrawDivider(view, recyclerView)) {
					RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) view.getLayoutParams();

					// Same as the vertical case, using the X translation, the left margin and the
					// divider's intrinsic width.
					int pos = (int) (view.getTranslationX() + 0.5f);
					int left = view.getLeft() - layoutParams.leftMargin + pos;
					int right = left + dividerSize;

					this.divider.setBounds(left, top, right, bottom);
					this.divider.draw(canvas);
				}
			}
		}
	}
}
