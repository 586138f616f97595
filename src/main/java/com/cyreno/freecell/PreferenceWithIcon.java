/*
 * Shows a preference row with a bitmap icon in its widget area. The bitmap is kept in a field and
 * applied on every bind, so setIconBitmap works before or after the row is shown. A view that is
 * already bound is also updated at once.
 */
package com.cyreno.freecell;

import android.content.Context;
import android.graphics.Bitmap;
import android.preference.Preference;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;

import com.cyreno.sfl.common.Shared;

public class PreferenceWithIcon extends Preference {

	/**
	 * Holds the view from the latest bind; it stays null until onBindView finds it.
	 */
	private ImageView iconImageView;
	private Bitmap iconBitmap;
	private static final int RIGHT_PADDING_DP_LANDSCAPE = 10;
	private static final int RIGHT_PADDING_DP_PORTRAIT = 0;
	
	public PreferenceWithIcon(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Each constructor sets the same widget layout, so the icon view exists however the
		// preference is created.
		setWidgetLayoutResource(R.layout.preference_with_icon);
	}

	public PreferenceWithIcon(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWidgetLayoutResource(R.layout.preference_with_icon);
	}

	public PreferenceWithIcon(Context context) {
		super(context);
		setWidgetLayoutResource(R.layout.preference_with_icon);
	}
	
	@Override
	protected void onBindView(View layout) {
		super.onBindView(layout);
		iconImageView = (ImageView)layout.findViewById(R.id.preferenceWithIconImageView);
		if (iconImageView != null) {
			if (iconBitmap != null)
				iconImageView.setImageBitmap(iconBitmap);
			int rightPaddingDp = RIGHT_PADDING_DP_PORTRAIT; 
			DisplayMetrics metrics = Shared.getDisplayMetrics();
			// Landscape mode needs a fixed right padding to keep the ImageView
			// from being cut off
			if (metrics.widthPixels > metrics.heightPixels)
				rightPaddingDp = RIGHT_PADDING_DP_LANDSCAPE;
			// Only the right padding changes; the other sides keep the layout's values. For
			// example, a 1920×1080 screen is landscape and gets 10dp of right padding.
			iconImageView.setPadding(iconImageView.getPaddingLeft(),
					iconImageView.getPaddingTop(),
					(int) Shared.convertDpToPixel(rightPaddingDp),
					iconImageView.getPaddingBottom());
		}
	}

	public void setIconBitmap(Bitmap bitmap) {
		iconBitmap = bitmap;
		if (iconImageView != null)
			iconImageView.setImageBitmap(bitmap);
	}
}
