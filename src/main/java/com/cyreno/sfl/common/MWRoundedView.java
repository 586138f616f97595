/*
 * Draws a TextView's own background fill, optional border and bitmap on the canvas before the
 * text, choosing colors and images from the pressed, focused and enabled state at each draw. Many
 * setters only store a field and take effect on the next redraw, while the image, color filter,
 * pressed and enabled setters also invalidate. drawShape fills or strokes the view frame with
 * whatever paint onDraw has set up. Flashing posts a runnable that reposts itself while active and
 * recomputes a pulsing color filter from the clock each time. Scratch rectangles and the global
 * radius are static, so every instance shares them.
 */
package com.cyreno.sfl.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.TextView;

public class MWRoundedView extends TextView
{
    /**
     * LEFT_SIDE_ONLY and RIGHT_SIDE_ONLY round the corners on that half of the frame and leave the
     * other half square.
     */
    public enum RoundType { ALL_CORNERS, LEFT_SIDE_ONLY, RIGHT_SIDE_ONLY };

	/**
	 * Halves the background fill's alpha when the view is disabled and has an image.
	 */
	private final static float DISABLED_ALPHA_REDUCTION = 0.50f;
	private final static int DEFAULT_FLASH_CYCLE = 1000;
	/**
	 * The flash peaks at this fraction of the cycle and fades back to zero at twice it. With the
	 * defaults, brightness rises over 200 ms, falls by 400 ms, and stays off for the remaining 600
	 * ms.
	 */
	private final static float DEFAULT_FLASH_LENGTH = 0.2f;
	private final static int DEFAULT_FLASH_COLOR = Color.argb(170, 255, 255, 255);
	/**
	 * Shades the image's own pixels with half-transparent black when the view is pressed and no
	 * separate pressed bitmap exists.
	 */
	private static PorterDuffColorFilter pressedColorFilter = new PorterDuffColorFilter(Color.argb(128, 0, 0, 0), PorterDuff.Mode.SRC_ATOP);
	/**
	 * Scratch geometry is reset before each use in onDraw and drawShape, so no rectangles are
	 * allocated per frame.
	 */
	private static Rect src = new Rect();
	private static Rect dest = new Rect();
	private static RectF frame = new RectF();
	private static RectF leftClip = new RectF();
	private static RectF rightClip = new RectF();
	/**
	 * Used by every view whose useGlobalRoundedRadius flag is set. A change shows up on each such
	 * view's next redraw.
	 */
	private static float globalRoundedRadius;
	
	private Paint paint;
	private Bitmap normalBitmap;
	private Bitmap pressedBitmap;
	private int backgroundNormalColor;
	private int backgroundPressedColor;
	private int backgroundDisabledColor;
	private int textNormalColor;
	private int textPressedColor;
	private int textDisabledColor;
	/**
	 * This sentinel makes the first draw push the chosen color to TextView, unless that color
	 * equals this exact value.
	 */
	private int currTextColor = Integer.MIN_VALUE;
	/**
	 * A negative value means no border. A value from 0 to 1 is stroked as a hairline.
	 */
	private float borderSize;
	private int borderColor;
	private boolean forceBorderAntiAlias;
	/**
	 * A value of -1 means not rounded, unless the global radius is in use.
	 */
	private float roundedRadius;
    private RoundType roundedType;
	private boolean useGlobalRoundedRadius;
	/**
	 * Holds this view's own enabled flag, because the setEnabled override never calls
	 * super.setEnabled.
	 */
	private boolean isEnabled;
	private boolean textSizeNeedsSet;
	private float textSizeRatio;
	/**
	 * A positive value crops the bitmap source by that percent, a negative value insets the
	 * destination, and zero draws the bitmap as is.
	 */
	private float imageZoom;
	private boolean keepImageAspectRatio;
	private boolean requestFocusOnPressed;
	private ColorFilter colorFilter;
	private boolean isFlashing;
	private int flashCycleLength;
	private float flashLength;
	private int flashColor;

	public MWRoundedView(Context context) {
		super(context);
		init();
	}
	
	public MWRoundedView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	private void init() {
		setClickable(true);
		setGravity(android.view.Gravity.CENTER);
		setIncludeFontPadding(false);
		borderSize = -1;
		forceBorderAntiAlias = false;
		roundedRadius = -1;
		isEnabled = true;
		textSizeNeedsSet = false;
		imageZoom = 0;
		keepImageAspectRatio = false;
		requestFocusOnPressed = false;
		colorFilter = null;
		isFlashing = false;
		
		paint = new Paint();
		// Seeds all three text colors with the inherited color, so the state-based choice in
		// onDraw leaves the text unchanged until colors are set.
		setTextColors(getCurrentTextColor(), getCurrentTextColor(), getCurrentTextColor());
	}
	
	public void setBackgroundColor(int color) {
		setBackgroundColors(color, color, 0);
	}
	
	public void setBackgroundColors(int normal, int pressed) {
		setBackgroundColors(normal, pressed, 0);
	}
	
	/**
	 * A normal or pressed color of 0 skips the fill for that state. A disabled color of 0 makes a
	 * disabled view with no image fill transparent.
	 */
	public void setBackgroundColors(int normal, int pressed, int disabled) {
		backgroundNormalColor = normal;
		backgroundPressedColor = pressed;
		backgroundDisabledColor = disabled;
	}
	
	public void setBorder(float borderSize, int color) {
		this.borderSize = borderSize;
		borderColor = color;
	}
	
	public void clearBorder() {
		borderSize = -1;
	}
	
	public void setForceBorderAntiAlias(boolean value) {
		forceBorderAntiAlias = value;
	}
	
	public void setColorFilter(ColorFilter cf) {
		colorFilter = cf;
		invalidate();
	}
	
	public void setColorFilter(int color, PorterDuff.Mode mode) {
		setColorFilter(new PorterDuffColorFilter(color, mode));
	}
	
	public void clearColorFilter() {
		setColorFilter(null);
	}
	
	public void setTextColors(int normal, int pressed, int disabled) {
		textNormalColor = normal;
		textPressedColor = pressed;
		textDisabledColor = disabled;
	}
	
	@Override
	public void setTextColor(int color) {
		// Routes through the three state colors so that onDraw, not the caller, decides which
		// color reaches TextView.
		setTextColors(color, color, color);
	}
	
	public Bitmap getImage() {
		return getNormalImage();
	}
	public Bitmap getNormalImage() {
		return normalBitmap;
	}
	public Bitmap getPressedImage() {
		return pressedBitmap;
	}
	
	public void setImage(int resID) {
		setImage(resID, false);
	}
	public void setImage(int resID, boolean clearPressedImage) {
		setImage(Shared.bitmapFromDrawable(getContext(), resID), clearPressedImage);
	}
	public void setImages(int resID1, int resID2) {
		setImages(Shared.bitmapFromDrawable(getContext(), resID1), Shared.bitmapFromDrawable(getContext(), resID2));
	}
	
	public void setImage(Bitmap bitmap) {
		setImage(bitmap, false);
	}
	/**
	 * Without clearing, the pressed state reuses the normal bitmap and gets no darkening. With
	 * clearing, pressedBitmap is null and onDraw darkens the image through pressedColorFilter
	 * instead.
	 */
	public void setImage(Bitmap bitmap, boolean clearPressedImage) {
		normalBitmap = bitmap;
		if (!clearPressedImage) {
			pressedBitmap = normalBitmap;
		} else {
			pressedBitmap = null;
		}
		invalidate();
	}
	
	public void setImages(Bitmap bitmap1, Bitmap bitmap2) {
		normalBitmap = bitmap1;
		pressedBitmap = bitmap2;
		invalidate();
	}
	
	public void clearImages() {
		normalBitmap = null;
		pressedBitmap = null;
	}
	
	public void setImageZoom(float zoomRatio) {
		imageZoom = zoomRatio;
	}
	
	public float getImageZoom() {
		return imageZoom;
	}
	
	public void setKeepImageAspectRatio(boolean keepAspect) {
		keepImageAspectRatio = keepAspect;
	}
	
	public Bitmap getNormalBitmap() {
		return normalBitmap;
	}
	
	public Bitmap getPressedBitmap() {
		return pressedBitmap;
	}
	
	@Override
	public void setPressed(boolean pressed) {
		super.setPressed(pressed);
		// Pressed images and colors are chosen in onDraw, so every state change must redraw.
		invalidate();
		if (pressed && requestFocusOnPressed)
			requestFocus();
	}
	
	public void setRequestFocusOnPressed(boolean value) {
		requestFocusOnPressed = value;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)  {
	    // Superclass handling keeps click behavior. DOWN and UP set the pressed state explicitly,
	    // and other actions are left to the superclass.
	    boolean result = super.onTouchEvent(event);
	    if (event.getAction() == MotionEvent.ACTION_DOWN) {
	        setPressed(true);
	    }
	    else if (event.getAction() == MotionEvent.ACTION_UP) {
	        setPressed(false);
	    }
	    return result;
	}
	
	@Override
	public void setEnabled(boolean enabled) {
		// Redraws only on an actual change of state.
		if (isEnabled != enabled) {
			isEnabled = enabled;
			invalidate();
		}
	}
	
	@Override
	public boolean isEnabled() {
		return isEnabled;
	}
	
	public void setRounded(float radius, boolean useGlobal) {
		setRounded(radius, useGlobal, RoundType.ALL_CORNERS);
	}
	/**
	 * With useGlobal true the given radius is still stored, but getRoundedRadius returns the
	 * global one.
	 */
	public void setRounded(float radius, boolean useGlobal, RoundType roundType) {
		roundedRadius = radius;
		useGlobalRoundedRadius = useGlobal;
		roundedType = roundType;
	}
	
	public static void setGlobalRoundedRadius(float radius) {
		globalRoundedRadius = radius;
	}
	
	public static float getGlobalRoundedRadius() {
		return globalRoundedRadius;
	}
	
	public boolean isRounded() {
		return roundedRadius > 0 || useGlobalRoundedRadius;
	}
	
	public void clearRounded() {
		roundedRadius = -1;
		useGlobalRoundedRadius = false;
	}
	
	public float getRoundedRadius() {
		return (useGlobalRoundedRadius ? globalRoundedRadius : roundedRadius);
	}
	
	/**
	 * Percent is a fraction of the view height, for example 0.5 on a view 75 px high gives 37 px
	 * text. It is applied in onDraw because the height is known only after layout.
	 */
	public void setTextSizePercentage(float percent) {
		textSizeRatio = percent;
		textSizeNeedsSet = true;
	}
	
	@Override
	public void setLayoutParams(ViewGroup.LayoutParams params) {
		super.setLayoutParams(params);
		// A new layout can change the height, so a ratio that has been set is reapplied.
		if (textSizeRatio > 0) {
			textSizeNeedsSet = true; // do it on next draw
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		paint.setColorFilter(null);
		boolean converted = (isPressed() || isFocused());
		int color = (converted ? backgroundPressedColor : backgroundNormalColor);
		// Both fill and border are skipped when the state color is 0 and there is no border.
		if (color != 0 || borderSize >= 0) {
			// The reset clears the stroke style and filter left from the previous pass.
			paint.reset();
			if (isRounded() || forceBorderAntiAlias)
				paint.setAntiAlias(true);
			if (colorFilter != null) {
				paint.setColorFilter(colorFilter);
			}

			if (color != 0) {
				paint.setColor(color);
				if (!isEnabled()) {
					if (normalBitmap == null) {  // no background image
						paint.setColor( backgroundDisabledColor );
					} else {
						// With an image, the fill keeps its color and only loses alpha, for
						// example 200 becomes 100.
						int alpha = (int) (paint.getAlpha() * DISABLED_ALPHA_REDUCTION);
						paint.setAlpha( alpha );
					}
				}
				drawShape(canvas);
			}
			
			if (borderSize >= 0) {
				paint.setStyle(Paint.Style.STROKE);
				// Stroke width 0 draws a one-pixel hairline, so sizes of 1 or less look the same.
				paint.setStrokeWidth(borderSize > 1 ? borderSize : 0);
				paint.setColor(borderColor);
				drawShape(canvas);
			}
		}
		if (normalBitmap != null) {
			converted = (isPressed() || isFocused());
			// The pressed bitmap is used when pressed or focused, but only if one exists.
			Bitmap bitmap = ( converted && pressedBitmap != null ? pressedBitmap : normalBitmap); 
			paint.reset();
			paint.setColor(Color.WHITE);
			if (!isEnabled()) {
				paint.setAlpha(127);
			} else if (converted && pressedBitmap == null) {
				paint.setColorFilter(pressedColorFilter);
			}
			if (colorFilter != null) {
				// A caller's filter replaces the pressed darkening filter rather than combining
				// with it.
				paint.setColorFilter(colorFilter);
			}
			src.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
			int left = 0;
			int top = 0;
			// The image is fitted into the view and centered. For a 100x50 bitmap in a 100x100
			// view, aspect1 = 2 > aspect2 = 1, so h = 50 and top = 25, giving dest (0,25,100,75).
			if (keepImageAspectRatio) {
				float aspect1 = (float) bitmap.getWidth() / (float) bitmap.getHeight();
				float aspect2 = (float) getWidth() / (float) getHeight();
				if (aspect1 < aspect2) {
					float w = getHeight() * aspect1;
					left = (int) ((getWidth() - w) / 2);
				} else if (aspect1 > aspect2) {
					float h = getWidth() / aspect1;
					top = (int) ((getHeight() - h) / 2);
				}
			}
			// Insets are symmetric, so the image stays centered.
			dest.set(left, top, getWidth() - left, getHeight() - top);
			if (imageZoom > 0) {
				Shared.insetRectByPercent(src, imageZoom);
			} else if (imageZoom < 0) {
				Shared.insetRectByPercent(dest, -imageZoom);
			}
			canvas.drawBitmap(bitmap, src, dest, paint);
		}
		if (textSizeNeedsSet) {
			// The ratio is multiplied by the laid-out height, then truncated to whole pixels.
			setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (getHeight() * textSizeRatio));
			textSizeNeedsSet = false;
		}
		int tc;
		if (isEnabled) {
			tc = ((isPressed() || isFocused()) ? textPressedColor : textNormalColor);
		} else {
			tc = textDisabledColor;
		}
		// TextView is told only when the chosen color changes, not on every frame.
		if (currTextColor != tc) {
			currTextColor = tc;
			super.setTextColor(currTextColor);
		}
		super.onDraw(canvas);
	}
	
	/**
	 * Uses the paint exactly as the caller configured it, so fill and stroke passes share this
	 * geometry.
	 */
	private void drawShape(Canvas canvas) {
		frame.set(0, 0, getWidth(), getHeight());
		if (isRounded()) {
			if (roundedType == RoundType.ALL_CORNERS) {
				canvas.drawRoundRect(frame, getRoundedRadius(), getRoundedRadius(), paint);
			} else {
				// The frame is split into halves. A rounded rect is drawn clipped to one half and
				// a plain rect clipped to the other, which rounds only one side.
				leftClip.set(frame.left, frame.top, frame.left + frame.width() / 2f, frame.bottom);
				rightClip.set(frame.left + frame.width() / 2f, frame.top, frame.right, frame.bottom);
				RectF roundClip = (roundedType == RoundType.LEFT_SIDE_ONLY ? leftClip : rightClip);
				RectF photoClip = (roundedType == RoundType.LEFT_SIDE_ONLY ? rightClip : leftClip);
				Rect origClip = canvas.getClipBounds();
	
				canvas.clipRect(roundClip);
				canvas.drawRoundRect(frame, getRoundedRadius(), getRoundedRadius(), paint);
	
				// REPLACE restores the clip saved before drawing, so the second half and later
				// text are not clipped to the first half.
				canvas.clipRect(origClip, Region.Op.REPLACE);
				canvas.clipRect(photoClip);
				canvas.drawRect(frame, paint);
	
				canvas.clipRect(origClip, Region.Op.REPLACE);
			}
		} else {
			canvas.drawRect(frame, paint);
		}
	}
	
	public void startFlashing() {
		startFlashing(DEFAULT_FLASH_CYCLE, DEFAULT_FLASH_LENGTH, DEFAULT_FLASH_COLOR);
	}
	public void startFlashing(int cycleInMillis, float flashLength, int flashColor) {
		// Calls made while already flashing are ignored, so new parameters apply only after
		// stopFlashing.
		if (!isFlashing) {
			isFlashing = true;
			this.flashCycleLength = cycleInMillis;
			this.flashLength = flashLength;
			this.flashColor = flashColor;
			post(FlashTask);
		}
	}
	
	public void stopFlashing() {
		clearColorFilter();
		// A task already queued sees the false flag on its next run and stops reposting.
		isFlashing = false;
	}
	
	private Runnable FlashTask = new Runnable() {
		@Override
		public void run() {
			// Hiding the view or pausing the app ends flashing and clears the filter, so flashing
			// must be started again afterwards.
			if (isFlashing && isShown() && !SFLApp.isPaused()) {
				// Ratio is the position within the cycle. With a 1000 ms cycle, length 0.2 and a
				// remainder of 100, ratio 0.1 becomes 1 - 0.1 × 5 = 0.5, so alpha 170 becomes 85.
				// A remainder of 200 gives full alpha, and 400 or more gives 0.
				float ratio = ((float) (System.currentTimeMillis() % flashCycleLength)) / flashCycleLength;
				if (ratio > flashLength * 2) {
					ratio = 0;
				} else {
					ratio = 1 - (Math.abs(flashLength - ratio) * (1 / flashLength));
				}
				try {
					setColorFilter(Shared.getColorWithAlpha(flashColor, (int) (Color.alpha(flashColor) * ratio)), android.graphics.PorterDuff.Mode.SRC_ATOP);
				} catch (Throwable e) {}
				// Reposting about every 15 ms gives a smooth pulse.
				postDelayed(FlashTask, 15);
			} else {
				stopFlashing();
			}
		}
	};
}
