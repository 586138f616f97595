package com.cyreno.tools;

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
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyreno.freecell.FreeCell;
import com.cyreno.freecell.ImageManager;
import com.cyreno.freecell.Shared;

public class MWRoundedView extends TextView {

	/// The corners of this rounded view that are to be rounded
	public enum RoundType {
		ALL_CORNERS,
		LEFT_SIDE_ONLY,
		RIGHT_SIDE_ONLY
	}

	private static final float DISABLED_ALPHA_REDUCTION = .5f;
	private static float globalRoundedRadius;
	
	private int backgroundNormalColor;
	private int backgroundPressedColor;
	private int backgroundDisabledColor;
	private float borderSize;
	private int borderColor;
	private boolean forceBorderAntiAlias;
	private float roundedRadius;
	private boolean useGlobalRoundedRadius;
	private RoundType roundedType;
	private Paint paint;
	
	private int textNormalColor;
	private int textPressedColor;
	private int textDisabledColor;
	private float textSizeRatio;
	/**
	 * MIN_VALUE is a sentinel unlikely to be a real color, so the first draw always applies the
	 * text color.
	 */
	private int currTextColor = Integer.MIN_VALUE;

	private boolean textSizeNeedsSet;
	private Bitmap normalBitmap;
	private Bitmap pressedBitmap;
	private float imageZoom;
	private boolean keepImageAspectRatio;

	private boolean isEnabled;
	private boolean requestFocusOnPressed;
	private ColorFilter colorFilter;
	
	//flashing variables
	private static final int DEFAULT_FLASH_CYCLE = 1000;
	private static final float DEFAULT_FLASH_LENGTH = .2f;
	private static final int DEFAULT_FLASH_COLOR = Color.argb(170, 255, 255, 255);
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

	/**
	 * A negative border and radius mean none; setClickable makes the view receive touches so it
	 * can show the pressed state.
	 */
	private void init() {
		this.setClickable(true);
		this.setGravity(Gravity.CENTER);
		setIncludeFontPadding(false);

		borderSize = -1f;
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
		setTextColors(getCurrentTextColor(), getCurrentTextColor(), getCurrentTextColor());
	}
	

	


	/**
	 * sets the background color for pressed and non-pressed states; the
	 * disabled background color is set to 0
	 * 
	 * @param color
	 */
	@Override
	public void setBackgroundColor(int color) {
		// Disabled color 0 means a view disabled without an image draws no background, because
		// onDraw skips the background when the chosen color is 0.
		setBackgroundColors(color, color, 0);
	}

	/**
	 * sets the background colors for non-pressed and pressed states; the
	 * disabled background color is set to 0
	 * 
	 * @param normal
	 * @param pressed
	 */
	public void setBackgroundColors(int normal, int pressed) {
		setBackgroundColors(normal, pressed, 0);
	}

	/**
	 * sets the background colors for non-pressed, pressed and disabled states
	 * 
	 * @param normal
	 * @param pressed
	 * @param disabled
	 */
	public void setBackgroundColors(int normal, int pressed, int disabled) {
		backgroundNormalColor = normal;
		backgroundPressedColor = pressed;
		backgroundDisabledColor = disabled;
	}


	
	public void setBorder(float weight, int color) {
		this.borderSize = weight;
		this.borderColor = color;
	}
	public void clearBorder() {
		borderSize = -1f;
	}
	/**
	 * forces anti-aliasing on the border. Always on for rounded items
	 * @param forceBorderAntiAlias
	 */
	public void setForceBorderAntiAlias(boolean forceBorderAntiAlias) {
		this.forceBorderAntiAlias = forceBorderAntiAlias;
	}

	public void setColorFilter(ColorFilter colorFilter) {
		this.colorFilter = colorFilter;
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
		setTextColors(color, color, color);
	}

	public void setImage(int drawableID) {
		setImage(drawableID, false);
	}

	/**
	 * sets a button image
	 * 
	 * @param drawableID
	 * @param visibiltyIsPressed
	 *            if true a darken colorFilter will be used instead of a
	 *            pressedImage
	 */
	public void setImage(int drawableID, boolean visibiltyIsPressed) {
		setImage(ImageManager.bitmapFromDrawable(drawableID), visibiltyIsPressed);
	}

	/**
	 * sets a button image
	 * 
	 * @param normalDrawableID
	 * @param pressedDrawableID
	 */
	public void setImages(int normalDrawableID, int pressedDrawableID) {
		setImages(ImageManager.bitmapFromDrawable(normalDrawableID), ImageManager
				.bitmapFromDrawable(pressedDrawableID));
	}

	/**
	 * NOTE: sets a view image. same image for pressed and non pressed states
	 * 
	 * @param bitmap
	 */

	public void setImage(Bitmap bitmap) {
		setImage(bitmap, false);
	}

	/**
	 * sets a button image
	 * 
	 * @param normalBitmap
	 * @param visibiltyIsPressed
	 *            if true a darken colorFilter will be used instead of a
	 *            pressedImage
	 */
	public void setImage(Bitmap normalBitmap, boolean visibiltyIsPressed) {
		this.normalBitmap = normalBitmap;
		// When visibiltyIsPressed is true the pressed bitmap is left null, which makes onDraw
		// darken the normal image while pressed.
		if (!visibiltyIsPressed) {
			this.pressedBitmap = this.normalBitmap;
		} else {
			this.pressedBitmap = null;
		}
		invalidate();
	}

	/**
	 * sets a button image
	 * 
	 * @param normalBitmap
	 * @param pressedBitmap
	 */
	public void setImages(Bitmap normalBitmap, Bitmap pressedBitmap) {
		this.normalBitmap = normalBitmap;
		this.pressedBitmap = pressedBitmap;
		invalidate();
	}

	/**
	 * sets the button image to null
	 */

	public void clearImages() {
		// No invalidate here, so the old image stays on screen until something else redraws the
		// view.
		normalBitmap = null;
		pressedBitmap = null;
	}

	/**
	 * sets the image zoom percentage. When set back to 0 the image will be
	 * drawn in full size.
	 * 
	 * @param imageZoom
	 *            positive values inset the source rect (zoom in), negative
	 *            values inset the destination rect (zoom out)
	 */
	public void setImageZoom(float imageZoom) {
		this.imageZoom = imageZoom;
	}

	public float getImageZoom() {
		return this.imageZoom;
	}

	public void setKeepImageAspectRatio(boolean keepImageAspectRatio) {
		this.keepImageAspectRatio = keepImageAspectRatio;
	}

	public Bitmap getNormalBitmap() {
		return normalBitmap;
	}

	public Bitmap getPressedBitmap() {
		return pressedBitmap;
	}

	@Override
	public void setPressed(boolean isPressed) {
		super.setPressed(isPressed);
		invalidate();
		if (isPressed && requestFocusOnPressed) {
			requestFocus();
		}
	}

	/**
	 * Allows you to turn on/off automatic requesting of the focus when this
	 * view is pressed
	 * 
	 * @param requestFocusOnPressed
	 */
	public void setRequestFocusOnPressed(boolean requestFocusOnPressed) {
		this.requestFocusOnPressed = requestFocusOnPressed;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean result = super.onTouchEvent(ev);
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			setPressed(true);
		} else if (ev.getAction() == MotionEvent.ACTION_UP) {
			setPressed(false);
		}
		return result;
	}

	@Override
	public void setEnabled(boolean isEnabled) {
		// The enabled state is stored here and never passed to View.setEnabled, so the base class
		// still treats the view as enabled and keeps handling clicks.
		if (this.isEnabled != isEnabled) {
			this.isEnabled = isEnabled;
			invalidate();
		}
	}

	@Override
	public boolean isEnabled() {
		return isEnabled;
	}

	public void setRounded(float radius, boolean followGlobalRadius) {
		setRounded(radius, followGlobalRadius, RoundType.ALL_CORNERS);
	}
	public void setRounded(float radius, boolean followGlobalRadius, RoundType roundTypes) {
		this.roundedRadius = radius;
		this.useGlobalRoundedRadius = followGlobalRadius;
		this.roundedType = roundTypes;
	}
	public static void setGlobalRoundedRadius(float radius) {
		globalRoundedRadius = radius;
	}

	public static float getGlobalRoundedRadius() {
		return globalRoundedRadius;
	}

	public boolean isRounded() {
		// A global radius counts as rounded even if it is 0 or negative.
		return roundedRadius > 0 || useGlobalRoundedRadius;
	}

	public void clearRounded() {
		roundedRadius = -1;
		useGlobalRoundedRadius = false;
	}

	public float getRoundedRadius() {
		// The global radius is read on every draw, so changing it affects all views that follow it
		// on their next redraw.
		return (useGlobalRoundedRadius ? globalRoundedRadius : roundedRadius);
	}
	
	public void setTextSizePercentage(float percentOfButtonHeight) {
		this.textSizeRatio = percentOfButtonHeight;
		this.textSizeNeedsSet = true;
	}
	public @Override void setLayoutParams(ViewGroup.LayoutParams params) {
		super.setLayoutParams(params);
		this.textSizeNeedsSet = true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The shared paint keeps the last frame's filter, so it is cleared before any drawing.
		paint.setColorFilter(null);
		
		// A focused view draws the same as a pressed one, so with requestFocusOnPressed the
		// pressed look stays after release until focus moves.
		boolean isDown = isPressed() || isFocused();


		// draw the background and border
		int backgroundColor = isDown ? backgroundPressedColor : backgroundNormalColor;
		
		// A border size of 0 still counts as a border (hairline); only negative sizes, as set by
		// clearBorder, switch it off.
		if (backgroundColor != 0 || borderSize >= 0) {
			paint.reset();
			if (isRounded() || forceBorderAntiAlias) {
				paint.setAntiAlias(true);
			}
			if (colorFilter != null) {
				paint.setColorFilter(colorFilter);
			}

			// background
			if (backgroundColor != 0) {
				paint.setColor(backgroundColor);
				if (!isEnabled()) {
					// With no image, disabling swaps to the disabled color; with an image the
					// normal background is kept at half alpha instead, e.g. alpha 255 becomes 127.
					if (normalBitmap == null) {
						// only when there's no normalBitmap do we want to add in a disabled color
						paint.setColor(backgroundDisabledColor);
					} else {
						// this will make disabled button images translucent
						int alpha = (int) (DISABLED_ALPHA_REDUCTION * paint.getAlpha());
						paint.setAlpha(alpha);
					}
				}
				drawShape(canvas);
			}

			// border
			if (borderSize >= 0) {
				paint.setStyle(Paint.Style.STROKE);
				// Widths of 1 or less become 0, which Paint draws as a one-pixel hairline.
				paint.setStrokeWidth(borderSize > 1 ? borderSize : 0);
				paint.setColor(borderColor);
				drawShape(canvas);
			}

		}

		// draw the image
		if (normalBitmap != null) {
			paint.reset();
			paint.setColor(Color.WHITE);
			if (!isEnabled()) {
				paint.setAlpha(127);
			} else if ((isDown) && pressedBitmap == null) {
				// if there's no pressedBitmap, then darken
				paint.setColorFilter(new PorterDuffColorFilter(Color.argb(128, 0, 0, 0),
						PorterDuff.Mode.SRC_ATOP));
			}
			if (colorFilter != null) {
				// A caller or flash filter replaces the darken filter for pressed images, so
				// pressed-state darkening is lost while one is set.
				paint.setColorFilter(colorFilter);
			}

			Bitmap bm = (isDown && pressedBitmap != null) ? pressedBitmap : normalBitmap;
			Rect src = new Rect(0, 0, bm.getWidth(), bm.getHeight());
			
			
			int xOffset = 0;
			int yOffset = 0;
			if (keepImageAspectRatio) {
				
				float bitmapAspectRatio = (float)bm.getWidth()/bm.getHeight();
				float buttonAspectRatio = (float)getWidth()/getHeight();
				
				// Image narrower than the view: full height, equal side margins. A 100x100 image
				// in a 200x100 view gives xOffset (200 - 100*1)/2 = 50.
				if (bitmapAspectRatio < buttonAspectRatio) {
					//pillar box (limit height)
					xOffset = (int)((getWidth() - getHeight() * bitmapAspectRatio)/2);
				} else if (bitmapAspectRatio > buttonAspectRatio) {
					//letter box (limit width)
					yOffset = (int)((getHeight() - getWidth() / bitmapAspectRatio)/2);
				}
			}
			
			Rect dst = new Rect(xOffset, yOffset, getWidth() - xOffset, getHeight() - yOffset);

			// Positive zoom crops the source (zooms in); negative zoom shrinks the destination by
			// the absolute value (zooms out).
			if (imageZoom > 0) {
				Shared.insetRectByPercent(src, imageZoom);
			} else if (imageZoom < 0) {
				Shared.insetRectByPercent(dst, -imageZoom);
			}

			canvas.drawBitmap(bm, src, dst, paint);
		}

		// Text size waits for the first draw after a layout or ratio change, because it needs the
		// real height; a 0.4 ratio on an 80 px view gives 32 px.
		if (textSizeNeedsSet) {
			setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(getHeight() * textSizeRatio));
			textSizeNeedsSet = false;
		}
		
		// draw the text
		int colorForThisText = isEnabled
				? (isDown ? textPressedColor : textNormalColor)
				: textDisabledColor;
		// Only pushes the color to TextView on change, since setting it there requests another
		// layout and redraw.
		if (currTextColor != colorForThisText) {
			currTextColor = colorForThisText;
			super.setTextColor(currTextColor);
		}
		super.onDraw(canvas);
	}
	
	private void drawShape(Canvas canvas) {
		RectF rect = new RectF(0, 0, getWidth(), getHeight());
		if (isRounded()) {
			if ((roundedType == RoundType.ALL_CORNERS) ) {
				canvas.drawRoundRect(rect, getRoundedRadius(), getRoundedRadius(), paint);
			} else {
				//split the clipping into 2 halves
				RectF leftRect = new RectF(rect.left, rect.top, rect.left + rect.width()/2, rect.bottom);
				RectF rightRect = new RectF(rect.left + rect.width()/2, rect.top, rect.right, rect.bottom);
				
				final RectF roundRect = (roundedType == RoundType.LEFT_SIDE_ONLY) ? leftRect : rightRect;
				final RectF squareRect = (roundedType == RoundType.LEFT_SIDE_ONLY) ? rightRect : leftRect;
				
				// The clip is saved so it can be restored with REPLACE after each half; each
				// clipRect otherwise intersects with the previous clip and the second half would
				// draw nothing.
				Rect origClip = canvas.getClipBounds();
				// The rounded rect spans the whole view and is clipped to one half, so only that
				// side's two corners show as rounded.
				canvas.clipRect(roundRect);
				canvas.drawRoundRect(rect, getRoundedRadius(), getRoundedRadius(), paint);
				
				canvas.clipRect(origClip, Region.Op.REPLACE);
				canvas.clipRect(squareRect);
				// The other half is filled square, giving straight corners on that side.
				canvas.drawRect(rect, paint);
				
				canvas.clipRect(origClip, Region.Op.REPLACE);
			}
		} else {
			canvas.drawRect(rect, paint);
		}		
	}
	
	/////// flashing methods and classes
	
	private Runnable FlashTask = new Runnable() {
		public void run() {
			if (isFlashing &&
					FreeCell.appInstance != null &&
					!FreeCell.isPaused()) {
				// t is the position within the current cycle, 0..1; a flash occupies [0,
				// 2*flashLength] and peaks at t == flashLength. With cycle 1000 and length .2,
				// time 1100 gives t = .1, so intensity is 1 - |.2-.1|/.2 = .5; from t = .4 to the
				// end of the cycle the overlay is off.
				float t = (float)(System.currentTimeMillis() % flashCycleLength)/flashCycleLength;
				if (t > 2*flashLength) {
					t = 0;
				} else  {
					// Triangular ramp from 0 up to 1 at t == flashLength and back down to 0 at
					// 2*flashLength; flashLength must be above 0 or this divides by zero.
					t = (float)(1-Math.abs(flashLength-t)*(1/flashLength));
				}
				try {
					setColorFilter(
							Shared.getColorWithAlpha(flashColor, (int)(Color.alpha(flashColor)*t)), PorterDuff.Mode.SRC_ATOP);
				} catch (Throwable e) {
					//do nothing
				}
				// Reschedules itself about every 15 ms; the loop ends only when isFlashing is
				// false, the app instance is gone, or the app is paused, and a paused view does
				// not resume on its own.
				postDelayed(FlashTask, 15);
			}
		}
	};

	public void startFlashing() {
		startFlashing(DEFAULT_FLASH_CYCLE, DEFAULT_FLASH_LENGTH, DEFAULT_FLASH_COLOR);
	}
	
	public void startFlashing(int cycleLength, float flashLength, int flashColor) {
		// Guarded so a second call cannot post a second FlashTask loop; new cycle, length and
		// color are ignored while already flashing.
		if (!isFlashing) {
			isFlashing = true;
			flashCycleLength = cycleLength;
			this.flashLength = flashLength;
			this.flashColor = flashColor;

			post(FlashTask);
		}		
	}
	
	/**
	 * The filter is cleared before the flag drops, but a FlashTask already queued sees isFlashing
	 * false and exits without reapplying its color, so the filter stays cleared.
	 */
	public void stopFlashing() {
		clearColorFilter();
		isFlashing = false;
	}
}
