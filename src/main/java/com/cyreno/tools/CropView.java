package com.cyreno.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;

import com.cyreno.freecell.Preferences;

import java.io.FileOutputStream;

public class CropView extends ImageView {
	public boolean canScale = false;
	
	private ScaleGestureDetector scaleGestureDetector;
	private GestureDetector scrollGestureDetector;
	private boolean isScaleHappening = false;
	
	public static final float MATRIX_MIN_SCALE = .1f;
	public static final float MATRIX_MAX_SCALE = 7.0f;
	
	private Drawable origImageDrawable = null;			// the original attached image (before matrix transforms)
	private float currentMatrixScale = 0.0f;			// the current internal matrix scale
	
	private int[] imageIntrinsicDimensions = {0, 0};	// the original intrinsic size of the attached image (before matrix transforms)
	private float currentUserScaleFactor = 1.0f;		// the user-determined scale of the image
	private float currentUserXOffset = 0.0f;			// the user-determined x-offset of the image
	private float currentUserYOffset = 0.0f;			// the user-determined y-offset of the image
	private int currentRotationCount = 0;				// the total number of quarter-circles the image is rotated
	private float startRotationOffset = 0.0f;			// the initial rotation of the image

	// for saving and restoring matrix values
	private float stored_currentUserScaleFactor = 1.0f;
	private float stored_currentUserXOffset = 0.0f;
	private float stored_currentUserYOffset = 0.0f;
	private int stored_currentRotationCount = 0;

	public CropView(Context context) {
		super(context);
		initGestureListeners(context);
	}

	public CropView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initGestureListeners(context);
	}

	public CropView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initGestureListeners(context);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean retVal;

		if (canScale) {
			// Both detectors always see the event; the single-bar OR keeps the scroll detector
			// from being skipped.
			retVal = scaleGestureDetector.onTouchEvent(ev);
			retVal |= scrollGestureDetector.onTouchEvent(ev);
		} else
			retVal = super.onTouchEvent(ev);

		return retVal;
	}

	public void setOrigImageDrawable(Drawable drawable) {
		this.origImageDrawable = drawable;
	}
	
	public void setStartRotationOffset(float rotation) {
		this.startRotationOffset = rotation;
	}

	public void initImageMatrix() {
		int w = getDrawable().getIntrinsicWidth();
		int h = getDrawable().getIntrinsicHeight();
		imageIntrinsicDimensions = new int[] { w, h };

		// correct the initial scale if the image starts rotated sideways
		if (Math.abs(startRotationOffset - 90.0f) < 1.0f || Math.abs(startRotationOffset - 270.0f) < 1.0f) {
			currentUserScaleFactor = (float) h / w;
		}

		// initialize user-determined offsets
		currentUserXOffset = (float) w / 2;
		currentUserYOffset = (float) h / 2;

		updateImageMatrix();
	}
	
	public void updateImageMatrix() {
		// calc scale-to-fit by height
		int containerHeight = getLayoutParams().height;
		// Scale fits the image height to the container height, times the user factor. Example:
		// container 800, image height 400, user factor 1.5 gives 3.0. The gesture handlers divide
		// finger movement by this value, so it must be updated before any scroll arrives.
		currentMatrixScale = (containerHeight * currentUserScaleFactor) / imageIntrinsicDimensions[1];
		
		setImageMatrix(createScaledMatrix(currentMatrixScale));
	}

	public void saveCroppedBackgroundImage(Context svContext, int finalWidth, int finalHeight, String filename) {
		// pre-scale the image according to user-determined manipulation
		float preScaleFactor = (float) (finalHeight * currentUserScaleFactor) / (float) imageIntrinsicDimensions[1];  // scale-to-fit by height

		// scale up the image to accommodate for the resample normalization factor, if needed
		float resampleScaleFactor = (float) origImageDrawable.getIntrinsicWidth() / (float) imageIntrinsicDimensions[0];
		
		// create the scaled matrix
		Matrix finalBackgroundMatrix = createScaledMatrix(preScaleFactor, resampleScaleFactor, finalWidth, finalHeight);
		
		// save the final bitmap to disk
		saveFinalBackgroundBitmap(svContext, origImageDrawable, finalWidth, finalHeight, finalBackgroundMatrix, filename);
	}

	public void saveCroppedCardBackImage(int finalWidth, int finalHeight, AbsoluteLayout.LayoutParams lp, int overlayDrawableId) {
		// pre-scale the image according to user-determined manipulation
		float preScaleFactor = (float) (finalHeight * currentUserScaleFactor) / (float) imageIntrinsicDimensions[1];  // scale-to-fit by height

		// scale up the image to accommodate for the resample normalization factor, if needed
		float resampleScaleFactor = (float) origImageDrawable.getIntrinsicWidth() / (float) imageIntrinsicDimensions[0];
		
		// create the scaled matrix
		Matrix finalBackgroundMatrix = createScaledMatrix(preScaleFactor, resampleScaleFactor, finalWidth, finalHeight);
		
		// save the final bitmap to disk
		saveCardBackToDisk(getContext(), origImageDrawable, finalWidth, finalHeight, lp, finalBackgroundMatrix, overlayDrawableId);
	}

	private Matrix createScaledMatrix(float scale) {
		return createScaledMatrix(scale, 1.0f);
	}

	private Matrix createScaledMatrix(float scale, float resampledScale) {
		return createScaledMatrix(scale, resampledScale, 
				getLayoutParams().width,
				getLayoutParams().height);
	}

	private Matrix createScaledMatrix(float scale, float resampledScale, int outputWidth, int outputHeight) {
		Matrix m = new Matrix();
		
		// request a rotation to bring us in the right position for display
		// (optionally scale the image up in case of any resampling performed on the original)
		m.postRotate(currentRotationCount * 90 + startRotationOffset, (imageIntrinsicDimensions[0] * resampledScale) / 2f, (imageIntrinsicDimensions[1] * resampledScale) / 2f);

		// request the user-defined image offsets, adjusted for resampling
		m.postTranslate(-currentUserXOffset * resampledScale, -currentUserYOffset * resampledScale);
		
		// request a scale to bring the input right to the size of the container
		m.postScale(scale / resampledScale, scale / resampledScale);

		// move the output into the center of the screen
		m.postTranslate(.5f * outputWidth,
				.5f * outputHeight);

		return m;
	}

	public static void saveFinalBackgroundBitmap(Context context, Drawable inputDrawable, int finalWidth, int finalHeight, Matrix drawable_m, String filename) {
		try {
			// create and draw to a non-displayed canvas
			Bitmap canvasBitmap = Bitmap.createBitmap(finalWidth, finalHeight, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(canvasBitmap);

			// for image creation
			canvas.drawColor(Color.BLACK);

			// apply the final matrix values for our image operations on the canvas
			canvas.setMatrix(drawable_m);
			
			int w, h;

			// set the drawable bounds to the image's size restrictions (not taking into accounts matrix transformations)
			w = inputDrawable.getIntrinsicWidth();
			h = inputDrawable.getIntrinsicHeight();
			inputDrawable.setBounds(0, 0, w, h);

			// make the drawable request our desired output
			inputDrawable.draw(canvas);

			// convert our drawing into a bitmap we can write to disk
			FileOutputStream fos = context.openFileOutput(filename, Context.MODE_PRIVATE);
			try {
				canvasBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
			} finally {
				fos.close();
			}

			// recycle the bitmap to free its memory
			canvasBitmap.recycle();
		} catch (Throwable e) {
			Log.d("CropView", "saveFullscreenBitmap() threw an error: ", e);
			Preferences.showCropFailedMessage = true;
		}
	}
	
	public static void saveCardBackToDisk(Context context, Drawable inputDrawable, int fullscreenWidth, int fullscreenHeight, AbsoluteLayout.LayoutParams lp, Matrix drawable_m, int overlayDrawableId) {
		try {
			// create and draw to a non-displayed canvas (use the full screen temporarily for scaling the portion we really want)
			Bitmap fullscreenBitmap = Bitmap.createBitmap(fullscreenWidth, fullscreenHeight, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(fullscreenBitmap);
			canvas.drawColor(0xffffffff);  // opaque white
			
			// apply the final matrix values for our image operations on the canvas
			canvas.setMatrix(drawable_m);
			
			// set the drawable bounds to the image's size restrictions (not taking into accounts matrix transformations)
			inputDrawable.setBounds(0, 0, inputDrawable.getIntrinsicWidth(), inputDrawable.getIntrinsicHeight());

			// make the drawable request our desired output
			inputDrawable.draw(canvas);

			// crop out the portion of the fullscreen we're interested in, and create a new bitmap with that information
			Bitmap cardBackBitmap = Bitmap.createBitmap(lp.width, lp.height, Bitmap.Config.ARGB_8888);
			Canvas cropCanvas = new Canvas(cardBackBitmap);
			
			// Margin is 1/20 of the card width, e.g. 100 px wide gives 5 px, and is applied on all
			// four sides to both source and target rects, so the crop is 1:1 and the overlay drawn
			// next covers the border.
			int margin = cardBackBitmap.getWidth() / 20;  // based on the card width
			// lp.x and lp.y locate the card in full-screen coordinates, which is why the
			// full-screen bitmap is drawn first and then cropped.
			Rect inBounds = new Rect(lp.x + margin, lp.y + margin, lp.x + lp.width - margin, lp.y + lp.height - margin);
			Rect outBounds = new Rect(margin, margin, cardBackBitmap.getWidth() - margin, cardBackBitmap.getHeight() - margin);
			cropCanvas.drawBitmap(fullscreenBitmap, inBounds, outBounds, null);
			
			// overlay the selected card back
			Bitmap drawableCardBackBitmap = BitmapFactory.decodeResource(context.getResources(), overlayDrawableId);
			Rect canvasRect = new Rect(0, 0, cardBackBitmap.getWidth(), cardBackBitmap.getHeight());
			cropCanvas.drawBitmap(drawableCardBackBitmap, null, canvasRect, null);  // scaled to the size of the final card back

			// convert our drawing into a bitmap we can write to disk
			FileOutputStream fos = new FileOutputStream(context.getFilesDir() + "/customCB.png");
			try {
				cardBackBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
			} finally {
				fos.close();
			}

			// recycle the bitmaps to free their memory
			fullscreenBitmap.recycle();
			cardBackBitmap.recycle();
			drawableCardBackBitmap.recycle();
		} catch (Throwable e) {
			Log.d("CropView", "saveCardBackToDisk() threw an error: ", e);
			Preferences.showCropFailedMessage = true;
		}
	}

	public void rotateImage() {
		// set the new rotation count, at the proper offset
		currentRotationCount = ++currentRotationCount % 4;

		updateImageMatrix();
	}
	
	public void saveCurrentImageMatrix() {
		stored_currentUserScaleFactor = currentUserScaleFactor;
		stored_currentUserXOffset = currentUserXOffset;
		stored_currentUserYOffset = currentUserYOffset;
		stored_currentRotationCount = currentRotationCount;
	}
	
	/**
	 * The restored values take effect only on the next updateImageMatrix call.
	 */
	public void restoreSavedImageMatrix() {
		currentUserScaleFactor = stored_currentUserScaleFactor;
		currentUserXOffset = stored_currentUserXOffset;
		currentUserYOffset = stored_currentUserYOffset;
		currentRotationCount = stored_currentRotationCount;
	}

	/** manages pinch gesture handling */
	private class ScaleGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		private float lastFrameX;
		private float lastFrameY;

		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			lastFrameX = detector.getFocusX();
			lastFrameY = detector.getFocusY();

			// Set here and in onScale so the scroll listener ignores movement during a pinch.
			isScaleHappening = true;
			
			return true;
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
			isScaleHappening = false;
		}

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			boolean retVal = false;

			isScaleHappening = true;
			
			if(canScale) {
				// calculate the new scale based on the passed in scale factor Detector.getScaleFactor
				float scaleFactor = currentUserScaleFactor * detector.getScaleFactor();

				// don't let the object get too small or too large
				currentUserScaleFactor = Math.max(MATRIX_MIN_SCALE, Math.min(scaleFactor, MATRIX_MAX_SCALE));


				// adjust for scaling the zoom (scrolling)
				currentUserXOffset -= ((detector.getFocusX() - lastFrameX) / currentMatrixScale);
				currentUserYOffset -= ((detector.getFocusY() - lastFrameY) / currentMatrixScale);

				// store last values
				lastFrameX = detector.getFocusX();
				lastFrameY = detector.getFocusY();


				updateImageMatrix();

				retVal = true;
			}

			return retVal;
		}
	}

	/** manages scroll gesture handling */
	private class ScrollGestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			boolean retVal = false;

			// if scaling is currently happening, disable scrolling
			if(canScale && !isScaleHappening) {
				// adjust for scrolling
				currentUserXOffset += (distanceX / currentMatrixScale);
				currentUserYOffset += (distanceY / currentMatrixScale);

				updateImageMatrix();
				retVal = true;
			}

			return retVal;
		}
	}

	private void initGestureListeners(Context context) {
		// setup scale and scroll handling
		scaleGestureDetector = new ScaleGestureDetector(context, new ScaleGestureListener());
		scrollGestureDetector = new GestureDetector(context, new ScrollGestureListener());
	}
	
}
