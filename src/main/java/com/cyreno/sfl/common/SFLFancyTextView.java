/*
 * Draws the view's text as a stack of layers, each filled and/or stroked with its own colors, blur
 * and offset, all centered in the view. Text size is clamped, and every layer's stroke width and
 * blur are rescaled from it whenever it changes. onDraw either copies a bitmap filled by preRender
 * or renders the layers directly, and it keeps showing the cached bitmap until clearPreRender
 * drops it.
 */
package com.cyreno.sfl.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class SFLFancyTextView extends TextView {
	/**
	 * Cap in pixels, so a request that converts to 300px is drawn at 255px.
	 */
	private final static float MAX_TEXT_SIZE_PX = 255;
	private final static float STROKE_WEIGHT_TO_SIZE_RATIO = 0.0025f;

	private class Layer {
		int strokeColor;
		float strokeWeight;
		float strokeBlurRadius;
		int fillColor;
		float xOffset;
		float yOffset;
		Paint paint;

		public Layer(int strokeColor, float strokeWeight, float strokeBlurRadius, int fillColor, float xOffset, float yOffset) {
			this.strokeColor = strokeColor;
			this.strokeWeight = strokeWeight;
			this.strokeBlurRadius = strokeBlurRadius;
			this.fillColor = fillColor;
			this.xOffset = xOffset;
			this.yOffset = yOffset;

			paint = new Paint();
			paint.setAntiAlias(true);
			paint.setTextAlign(Paint.Align.CENTER);
			paint.setStrokeJoin(Paint.Join.ROUND);
			paint.setStrokeCap(Paint.Cap.ROUND);
			refreshParamsBasedOnTextSize();
		}

		public void refreshParamsBasedOnTextSize() {
			// The constructor calls this too, so a layer added before any text size is set keeps
			// its default paint.
			if (getTextSize() <= 0) {
				return;
			}
			// Stroke width is text size × weight × 0.0025, so 100px text with weight 4 gives a 1px
			// stroke.
			paint.setStrokeWidth(getTextSize() * strokeWeight * STROKE_WEIGHT_TO_SIZE_RATIO);
			// The blur radius is a fraction of text size, and a zero value leaves the paint
			// without a mask filter.
			if (strokeBlurRadius > 0) {
				paint.setMaskFilter(new BlurMaskFilter(getTextSize() * strokeBlurRadius, BlurMaskFilter.Blur.NORMAL));
			}
		}
	}

	private List<Layer> layerList = new ArrayList<Layer>();
	private Rect textBounds = new Rect();
	private Bitmap cachedBitmap;

	public SFLFancyTextView(Context context) {
		super(context);
	}

	public SFLFancyTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SFLFancyTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void setTextSize(int unit, float size) {
		// The size is converted to pixels before clamping and is then passed on as pixels, so the
		// superclass does not convert it a second time.
		size = TypedValue.applyDimension(unit, size, Shared.getDisplayMetrics());

		// Clamp text size
		size = Math.min(size, MAX_TEXT_SIZE_PX);

		super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
		for(Layer layer: layerList) {
			layer.refreshParamsBasedOnTextSize();
		}
	}

	public void addLayer(int strokeColor, float strokeWeight, float strokeBlurRadius, int fillColor, float xOffset, float yOffset) {
		layerList.add(new Layer(strokeColor, strokeWeight, strokeBlurRadius, fillColor, xOffset, yOffset));
	}

	public void removeAllLayers() {
		layerList.clear();
	}

	// pre-draw the text to a bitmap so onDraw only has to copy it
	public void preRender() {
		if(cachedBitmap == null) {
			try {
				// The bitmap takes its size from the layout params, so a size that cannot be
				// allocated ends in the catch and nothing is cached.
				cachedBitmap = Bitmap.createBitmap(getLayoutParams().width, getLayoutParams().height, Bitmap.Config.ARGB_8888);
			}
			catch (Throwable e) {
				// this method can throw an OutOfMemoryError
				return;
			}
		}
		// Renders over the existing bitmap without clearing it first.
		Canvas canvas = new Canvas(cachedBitmap);
		renderToCanvas(canvas);
	}

	public void clearPreRender() {
		cachedBitmap = null;
	}

	private void renderToCanvas(Canvas canvas) {
		// the text will be centered to this position, so compute relative to center
		String text = getText().toString();
		boolean needTextBounds = true; // optimization to only do this when needed

		for(Layer layer: layerList) {
			// set parameters that can be changed externally
			layer.paint.setTextSize(getTextSize());
			layer.paint.setTypeface(getTypeface());
			layer.paint.setFlags(getPaintFlags());

			if(needTextBounds) {
				// optimization - only obtain this data once as it won't be changing
				needTextBounds = false;
				// The bounds are measured only once, with the first layer's paint, after that
				// paint has been given the shared size, typeface and flags.
				layer.paint.getTextBounds(text, 0, text.length(), textBounds);
			}
			
			int width = getLayoutParams().width >= 0 ? getLayoutParams().width : getWidth();
			int height = getLayoutParams().height >= 0 ? getLayoutParams().height : getHeight();
			float textX = width * 0.5f + layer.xOffset * getTextSize(); // add in any layer-specific offset
			// textBounds.top is negative, so a top of -40 moves the baseline down by 20 and
			// centers the glyphs vertically; layer offsets are multiples of text size.
			float textY = height * 0.5f + (-textBounds.top/2) + layer.yOffset * getTextSize(); // add in any layer-specific offset

			// draw the text with this layer's parameters
			if(Color.alpha(layer.fillColor) != 0) {
				layer.paint.setStyle(Paint.Style.FILL);
				layer.paint.setColor(layer.fillColor);
				canvas.drawText(text, textX, textY, layer.paint);
			}
			if(Color.alpha(layer.strokeColor) != 0) {
				layer.paint.setStyle(Paint.Style.STROKE);
				layer.paint.setColor(layer.strokeColor);
				canvas.drawText(text, textX, textY, layer.paint);
			}
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// quick tests for no work to do
		if(layerList.isEmpty() || getText() == null || getText().length() == 0) { // if nothing to do
			// The superclass onDraw is never called, so without layers the view draws no text.
			return;
		}

		if(cachedBitmap != null) {
			canvas.drawBitmap(cachedBitmap, 0, 0, null);
		}
		else {
			renderToCanvas(canvas);
		}
	}
}
