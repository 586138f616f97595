package com.cyreno.sfl.tools;

import android.content.Context;
import android.graphics.Bitmap;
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

import com.cyreno.sfl.common.SFLApp;

import java.io.FileOutputStream;

/**
 * A custom View that acts as an ImageView, but adds drag / scale functionality
 *
 */
public class CropView extends ImageView {

        public static final float MATRIX_MIN_SCALE = 0.1f;
        public static final float MATRIX_MAX_SCALE = 7f;

        public boolean canScale = false;
        
        private GestureDetector scrollGestureDetector;   //Handles drag gestures
        
        private ScaleGestureDetector scaleGestureDetector; //Handles pinch-scale gestures
        private boolean isScaleHappening = false;          //Suppresses drag handling while scaling
        
        private Drawable origImageDrawable = null; // Only used for rendering final full-res version of edited image
        private float currentMatrixScale = 0f;     //Scale of the displayed image matrix
        private int[] imageIntrinsicDimensions = new int[2]; // Image width & height
        
        private float currentUserScaleFactor = 1.0f; //Set to user-defined scale - tracked separately because
                                                     //the imageMatrix is rebuilt on every change
        private float currentUserXOffset = 0;        // In Image coordinates
        private float currentUserYOffset = 0;     
        
        private int currentRotationCount = 0;        // Units are 90-deg rotations
        private float startRotationOffset = 0f;      // Sometimes the image is rotated to fit default view

        private float stored_currentUserScaleFactor = 1.0f;
        private float stored_currentUserXOffset = 0;
        private float stored_currentUserYOffset = 0;     
        private int stored_currentRotationCount = 0; 
        
        
        public CropView(Context context)
        {
            super(context);
            initGestureListeners(context);
        }

        public CropView(Context context, AttributeSet attrs)
        {
            super(context, attrs);
            initGestureListeners(context);
        }

        public CropView(Context context, AttributeSet attrs, int defStyle)
        {
            super(context, attrs, defStyle);
            initGestureListeners(context);
        }
        
        
        
        /* HANDLE GESTURES AND UPDATE VIEW DATA */
        @Override
        public boolean onTouchEvent(MotionEvent ev)
        {
            boolean retVal = false;
                
            if (canScale) 
            {
                // Only process the event if the view is going to scale
                retVal = scaleGestureDetector.onTouchEvent(ev);
                // A bitwise OR is used so that both detectors always see every event. A
                // short-circuit OR would skip the scroll detector whenever the scale detector
                // consumed the event.
                retVal = retVal | scrollGestureDetector.onTouchEvent(ev);
            } 
            else 
            {
                retVal = super.onTouchEvent(ev);    
            }
            
            return retVal;
        }
        
        
        public void setOrigImageDrawable(Drawable drawable)
        {
            origImageDrawable = drawable;
        }
        
        public void setStartRotationOffset(float rotation)
        {
            startRotationOffset = rotation;
        }
        
        /*
         *  Call after setImage() to ensure that ImageView doesn't scale it,
         *  and user can control the scale 
         */
        public void initImageMatrix()
        {
            int intrinsicWidth = getDrawable().getIntrinsicWidth();
            int intrinsicHeight = getDrawable().getIntrinsicHeight();
            imageIntrinsicDimensions = new int[]{ intrinsicWidth, intrinsicHeight };
            
            /* Image is initially given a rotation based on screen dimensions, but this messes up cropping 
             *  since user scaling needs to work based on viewed width/height.  If rotated image is used as a 'default',
             *  then set scale to height/width (reversed dimensions)
             */
            if (Math.abs(startRotationOffset - 90f) < 1f || Math.abs(startRotationOffset - 270f) < 1f)
            {
                // A start rotation of 90 or 270 degrees swaps the visible axes, so the scale is
                // preset to height/width to fit the rotated image. A 1200x800 image gives 800/1200
                // ≈ 0.667.
                currentUserScaleFactor = (float)intrinsicHeight / (float)intrinsicWidth;
            }
      
            // Whatever rotation the image was started with, start user offsets at the image center
            currentUserXOffset = intrinsicWidth / 2f;
            currentUserYOffset = intrinsicHeight / 2f;
            
            updateImageMatrix();
        }
        
        /**
         * Create and set an imageMatrix that keeps image at current transform.
         */
        public void updateImageMatrix()
        {
            // The view's layout height is the reference, so a user scale of 1 fits the image
            // height to the view. A 400px-high view and an 800px-high image give 400 * 1.0 / 800 =
            // 0.5. The layout params must be set before this runs.
            currentMatrixScale = getLayoutParams().height * currentUserScaleFactor / imageIntrinsicDimensions[1]; // images are already rotated!
            
            setImageMatrix(createScaledMatrix(currentMatrixScale));
        }
        
        public void saveCroppedBackgroundImage(Context context, int width, int height, String fileName)
        {    
            // This is the same formula as updateImageMatrix, with the output height in place of
            // the view height, so the saved crop frames the same region as the screen at the
            // output size.
            float currentMatrixScale = currentUserScaleFactor * height / imageIntrinsicDimensions[1]; // images are already rotated!
            
            // This is the ratio of the full-resolution drawable to the displayed one. A
            // 2000px-wide original shown from a 500px-wide copy gives 4. It divides by zero if
            // initImageMatrix has not run.
            float resampleFactor = (float) origImageDrawable.getIntrinsicWidth() / imageIntrinsicDimensions[0]; //images are already rotated!
            
            Matrix m = createScaledMatrix(currentMatrixScale, resampleFactor, width, height);
            saveFinalBackgroundBitmap(context, origImageDrawable, width, height, m, fileName);
        }

        public void saveCroppedCardBackImage(int width, int height, AbsoluteLayout.LayoutParams lparams, int overlayID)
        {    
            float currentMatrixScale = currentUserScaleFactor * height / imageIntrinsicDimensions[1]; // images are already rotated!
            
            float resampleFactor = (float) origImageDrawable.getIntrinsicWidth() / imageIntrinsicDimensions[0]; // images are already rotated!
            
            Matrix m = createScaledMatrix(currentMatrixScale, resampleFactor, width, height);
            saveCardBackToDisk(getContext(), origImageDrawable, width, height, lparams, m, overlayID);
        }
        
        
        private Matrix createScaledMatrix(float scale)
        {
            return createScaledMatrix(scale, 1f);
        }
        
        private Matrix createScaledMatrix(float scale, float resampledScale)
        {
            return createScaledMatrix(scale, resampledScale, getLayoutParams().width, getLayoutParams().height);
        }

        
        /*
         * Note: images are already rotated before cropping and
         *       getIntrinsicWidth/Height() return the rotated values
         */
        private Matrix createScaledMatrix(float scale, float resampledScale, int outputWidth, int outputHeight)
        {
            Matrix matrix = new Matrix();
           
            // The rotation pivot is the image center in resampled pixels, so full-resolution and
            // on-screen matrices rotate around the same point.
            matrix.postRotate(( currentRotationCount * 90 ) + startRotationOffset, 
                    imageIntrinsicDimensions[0] * resampledScale / 2f, 
                    imageIntrinsicDimensions[1] * resampledScale / 2f);   //Rotate around abs image center
            
            // The offsets are kept in displayed-image coordinates, so they are multiplied by the
            // resample factor to land on the same point of the full-resolution image.
            matrix.postTranslate(-currentUserXOffset * resampledScale, -currentUserYOffset * resampledScale);         //Move abs image origin to abs image center
            // Dividing by resampledScale cancels the larger source size, so the full-resolution
            // image ends up at the same output size as the displayed one.
            matrix.postScale(scale / resampledScale, scale / resampledScale);                                       //Zoom on abs image origin
            // This runs last so that the chosen offset point sits at the center of the output,
            // whatever its size.
            matrix.postTranslate(outputWidth / 2f, outputHeight / 2f); //Move abs image center back to canvas center
            
            return matrix;
        }
        
        /** Saves the displayed (rotated and cropped) portion of layered image into a file within the internal store.
         * Any error (including running out of memory) is caught and flagged instead of crashing.
         */
        public static void saveFinalBackgroundBitmap(Context context, Drawable drawable, int width, int height,
                                Matrix m, String fileName)
        {
        	try{
	            //create empty bitmap of specified size
	            Bitmap fullscreenBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
	            
	            Canvas canvas = new Canvas(fullscreenBitmap);
	            // The area not covered by the transformed image stays black in the saved PNG.
	            canvas.drawColor(Color.BLACK);
	            canvas.setMatrix(m);
	            
	            //draw image with transformations onto the canvas
	            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
	            drawable.draw(canvas);
	            
	            // An existing file with this name is replaced, since MODE_PRIVATE does not append.
	            FileOutputStream fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);      
	            
	            try {
	                fullscreenBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);  
	            } finally {
	                fos.close();
	            }
	            fullscreenBitmap.recycle();
        	}catch(Throwable e){
        		Log.d("CropView", "saveFullscreenBitmap() threw an error: ", e); 
        		SFLApp.setPreferencesCropFailedMessageFlag(true);
        	}
        }

        /**
         * Saves the displayed (rotated and cropped) portion of layered image into a file within the internal store
         *
         * @see saveFinalBackgroundBitmap, above
         */
        public static void saveCardBackToDisk(Context context, Drawable imageDrawable, int imageWidth, int imageHeight,
                                                AbsoluteLayout.LayoutParams lp, Matrix m, int overlayID)
        {
        	try{
	            //create empty bitmap of specified size
	            Bitmap imageBitmap = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
	            Canvas canvas = new Canvas(imageBitmap);
	            canvas.drawColor(Color.WHITE);
	            canvas.setMatrix(m);
	            
	            //draw image with transformations onto the canvas
	            imageDrawable.setBounds(0, 0, imageDrawable.getIntrinsicWidth(), imageDrawable.getIntrinsicHeight());
	            imageDrawable.draw(canvas);
	            
	            //create empty bitmap to hold the final image, which will be overlayed in the menu card back view
	            Bitmap menuFrameBitmap = Bitmap.createBitmap(lp.width, lp.height, Bitmap.Config.ARGB_8888);
	            Canvas canvas2 = new Canvas(menuFrameBitmap);
	
	            // The inset is 5% of the frame width on each side and is also used vertically. A
	            // 300px-wide frame gives 15px.
	            int offset = menuFrameBitmap.getWidth() / 20; //5% inset on each side
	            
	            //get corresponding rectangles and then draw imageBitmap into canvas as sized for the card backs
	            Rect imageRect = new Rect(lp.x + offset, lp.y + offset, (lp.x + lp.width) - offset, (lp.y + lp.height) - offset);
	            Rect canvasRect = new Rect(offset, offset, menuFrameBitmap.getWidth() - offset, menuFrameBitmap.getHeight() - offset);
	            
	            canvas2.drawBitmap(imageBitmap, imageRect, canvasRect, null);
	            
	            //draw the overlay
	            BitmapDrawable frameBitmapDrawable = (BitmapDrawable) context.getResources().getDrawable(overlayID);
	            Bitmap frameBitmap = frameBitmapDrawable.getBitmap();
	            Rect fullCanvasSize = new Rect(0, 0, menuFrameBitmap.getWidth(), menuFrameBitmap.getHeight());
	            
	            // The overlay is drawn after the photo so the frame art covers its edges.
	            canvas2.drawBitmap(frameBitmap, null, fullCanvasSize, null); //draw into already existing canvas2 with no paint (null)
	            
	            //save temporary file
	            FileOutputStream fos = new FileOutputStream(context.getFilesDir() + SFLApp.getTempPhotoFileCB());
	            try {
	                menuFrameBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
	            } finally {
	                fos.close();
	            }
        	}catch(Throwable e){
        		Log.d("CropView", "saveCardBackToDisk() threw an error: ", e); 
        		SFLApp.setPreferencesCropFailedMessageFlag(true);
        	}
        }
        
        /*
         * Rotation functions
         */
        public void rotateImage()
        {
            // The count stays in 0..3, so the total rotation stays within one full turn plus the
            // start offset.
            currentRotationCount = (currentRotationCount + 1) % 4; 
            updateImageMatrix();   
        }
        
        
        public void saveCurrentImageMatrix()
        {
            stored_currentUserScaleFactor = currentUserScaleFactor;
            stored_currentUserXOffset = currentUserXOffset;
            stored_currentUserYOffset = currentUserYOffset;   
            stored_currentRotationCount = currentRotationCount;
        }
        
        /**
         * Only the fields are restored. The matrix shown is not rebuilt until updateImageMatrix is
         * called.
         */
        public void restoreSavedImageMatrix()
        {
            currentUserScaleFactor = stored_currentUserScaleFactor;
            currentUserXOffset = stored_currentUserXOffset;
            currentUserYOffset = stored_currentUserYOffset;   
            currentRotationCount = stored_currentRotationCount;
        }
        
        /** Called from each constructor */
        private void initGestureListeners(Context context)
        {
            scaleGestureDetector = new ScaleGestureDetector(context, new ScaleGestureListener());
            scrollGestureDetector = new GestureDetector(context, new ScrollGestureListener());
        }
        
        
        
        /** Inner class to handle pinch-scale gestures */
        private class ScaleGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener
        {
            private float lastFrameX;
            private float lastFrameY;

            
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector)
            {
                lastFrameX = detector.getFocusX();
                lastFrameY = detector.getFocusY();
                
                isScaleHappening = true;
                
                return true;
            }
            
            @Override
            public void onScaleEnd(ScaleGestureDetector detector)
            {                        
                isScaleHappening = false;
            }


            @Override
            public boolean onScale(ScaleGestureDetector detector)
            {
                boolean retVal = true;
                isScaleHappening = true;
                
                if (canScale) 
                {
                    // OK to process the scaling if the view is going to scale
                    float scale = currentUserScaleFactor * detector.getScaleFactor();
                    // The user scale is clamped to between 0.1 and 7.
                    currentUserScaleFactor = Math.max(MATRIX_MIN_SCALE, Math.min(scale, MATRIX_MAX_SCALE));
                    
                    // Offset translation needs to be scaled so that image doesn't jump around while scaling
                    currentUserXOffset -= (detector.getFocusX() - lastFrameX) / currentMatrixScale;
                    currentUserYOffset -= (detector.getFocusY() - lastFrameY) / currentMatrixScale;
                    
                    lastFrameX = detector.getFocusX();
                    lastFrameY = detector.getFocusY();

                    updateImageMatrix();
                } 
                else 
                {
                    retVal = false;
                }
                
                return retVal;
            }
        }
        
        
        
        /* Inner class to capture linear (one-finger drag) gestures */
        private class ScrollGestureListener extends GestureDetector.SimpleOnGestureListener
        {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
            {
                boolean retVal = false;
                
                // Drags are ignored while a pinch is active so the two gestures don't both move
                // the offsets.
                if (canScale && !isScaleHappening) 
                {
                    // Offset translation needs to be scaled so that image doesn't jump around too much
                    currentUserXOffset += distanceX / currentMatrixScale;
                    currentUserYOffset += distanceY / currentMatrixScale;
                    
                    updateImageMatrix();
                    
                    retVal = true;
                } 

                return retVal;
            }
        }

}
