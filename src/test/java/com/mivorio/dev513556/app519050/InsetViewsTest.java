/*
 * Checks two helper views against the app's own resources. The first test gives
 * ScrimInsetsFrameLayout a red insetForeground and confirms that it skips drawing until
 * fitSystemWindows supplies insets. It then renders the layout with native graphics and samples
 * pixels in the top inset, in the bottom inset and in the middle. The second test lays out a
 * four-row RecyclerView and reads SelectiveDividerItemDecoration's offsets for each row, comparing
 * them with the material_padding dimension and the theme's listDivider height.
 */
package com.mivorio.dev513556.app519050;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The views other layouts use, built from the app's own resources.
 */
@RunWith(RobolectricTestRunner.class)
public class InsetViewsTest {

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void scrimCoversOnlyTheInsetsOnceTheyArrive() {
		Application app = RuntimeEnvironment.getApplication();
		AttributeSet attrs = Robolectric.buildAttributeSet()
				.addAttribute(R.attr.insetForeground, "#ffff0000")
				.build();
		ScrimInsetsFrameLayout layout = new ScrimInsetsFrameLayout(app, attrs);
		layout.layout(0, 0, 100, 100);
		// Before any insets arrive, the layout is marked will-not-draw, so nothing is painted.
		assertTrue(layout.willNotDraw());

		// Insets of 10 px at the top and 20 px at the bottom. The call must return true and turn
		// drawing on.
		assertTrue(layout.fitSystemWindows(new Rect(0, 10, 0, 20)));
		assertFalse(layout.willNotDraw());

		Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		layout.draw(new Canvas(bitmap));
		// y=5 lies in the 0–10 top inset and y=85 in the 80–100 bottom inset. y=50 is content area
		// and stays transparent.
		assertEquals(Color.RED, bitmap.getPixel(50, 5));
		assertEquals(Color.RED, bitmap.getPixel(50, 85));
		assertEquals(Color.TRANSPARENT, bitmap.getPixel(50, 50));
	}

	@Test
	public void dividerSpaceGoesOnlyToSelectableItemsAfterTheHeader() {
		Application app = RuntimeEnvironment.getApplication();
		SelectiveDividerItemDecoration decoration =
				new SelectiveDividerItemDecoration(app, null, LinearLayoutManager.VERTICAL);
		RecyclerView recycler = new RecyclerView(app);
		recycler.setLayoutManager(new LinearLayoutManager(app));
		// Rows 0 (the header) and 2 are selectable, row 1 and the last row are not.
		recycler.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
			@Override
			public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int selectable) {
				TextView view = new TextView(parent.getContext());
				view.setLayoutParams(new RecyclerView.LayoutParams(100, 10));
				return selectable == 1 ? new SelectableHolder(view) : new RecyclerView.ViewHolder(view) { };
			}

			@Override
			public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			}

			@Override
			public int getItemViewType(int position) {
				// Rows 0 and 2 are type 1, and rows 1 and 3 are type 0.
				return (position == 0 || position == 2) ? 1 : 0;
			}

			@Override
			public int getItemCount() {
				return 4;
			}
		});
		// The view is measured and laid out at 100×1000 so that all four 10 px rows are attached
		// and getChildAt(position) finds each of them.
		recycler.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
		recycler.layout(0, 0, 100, 1000);

		int padding = app.getResources().getDimensionPixelOffset(R.dimen.material_padding);
		// The divider height comes from the theme's listDivider drawable, so the expected offset
		// follows the theme in use.
		android.content.res.TypedArray a = app.obtainStyledAttributes(new int[]{android.R.attr.listDivider});
		Drawable divider = a.getDrawable(0);
		a.recycle();
		int dividerHeight = divider.getIntrinsicHeight();

		// The header gets no space. Row 1, not selectable, gets only top padding. Row 2,
		// selectable after the header, gets the divider height plus padding above it. The last row
		// gets padding below.
		assertEquals(new Rect(0, 0, 0, 0), offsets(decoration, recycler, 0));
		assertEquals(new Rect(0, padding, 0, 0), offsets(decoration, recycler, 1));
		assertEquals(new Rect(0, dividerHeight + padding, 0, 0), offsets(decoration, recycler, 2));
		assertEquals(new Rect(0, 0, 0, padding), offsets(decoration, recycler, 3));
	}

	private static Rect offsets(RecyclerView.ItemDecoration decoration, RecyclerView recycler, int position) {
		Rect rect = new Rect();
		// The decoration is asked about one child view, with a fresh RecyclerView.State.
		decoration.getItemOffsets(rect, recycler.getChildAt(position), recycler, new RecyclerView.State());
		return rect;
	}

	private static class SelectableHolder extends RecyclerView.ViewHolder
			implements SelectiveDividerItemDecoration.Selectable {
		SelectableHolder(View view) {
			super(view);
		}

		@Override
		public boolean isSelectable() {
			return true;
		}
	}
}
