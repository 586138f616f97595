/*
 * Static helpers that convert dp to pixels and apply optional sizes and positions to a view; each
 * method changes only what its non-null arguments name.
 */
package com.manage.voxel.sdk.utils;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

/**
 * Size and position helpers for the ad views. Sizes and positions are in device pixels; a null
 * value leaves that dimension as it is.
 */
public class UIUtils {

	/**
	 * Converts density-independent pixels to device pixels, rounded to the nearest pixel.
	 */
	public static int dpToPixels(Context context, int dp) {
		// Rounding, not truncation: 3 dp at density 1.5 is 4.5 and becomes 5 px.
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				context.getResources().getDisplayMetrics()));
	}

	/**
	 * Sets the view's layout width and/or height.
	 */
	public static void setViewsSize(Context context, Integer width, Integer height, View view) {
		if (view == null || (width == null && height == null)) return;
		ViewGroup.LayoutParams params = view.getLayoutParams();
		if (params == null) {
			// A view not yet in a layout has no params; new ones start as wrap-content, so giving
			// only a width leaves the height wrapping.
			params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		if (width != null) params.width = width;
		if (height != null) params.height = height;
		view.setLayoutParams(params);
	}

	/**
	 * Moves the view's left and/or top edge to the given coordinates within its parent.
	 */
	public static void setViewsPosition(Context context, Integer x, Integer y, View view) {
		if (view == null) return;
		// setX and setY move the drawn view by adjusting its translation; the layout position
		// itself is unchanged.
		if (x != null) view.setX(x);
		if (y != null) view.setY(y);
	}
}
