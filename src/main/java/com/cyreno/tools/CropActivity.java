/*
 * Lets the user frame an image file either as two game backgrounds, one portrait and one
 * landscape, or as a card back under a fixed overlay, then writes the cropped results. Before the
 * activity starts, a caller sets the static image path, the card-back overlay values and the mode;
 * onCreate reads them, decodes the file at a reduced sample size, and builds an absolutely
 * positioned layout sized as fractions of the current screen. In background cropping, tapping a
 * preview switches to a fullscreen crop with its own done, cancel and rotate buttons and locks the
 * orientation, and done or cancel returns to the two-preview screen. Accept saves both crops on a
 * worker thread and finishes. Setup failures go through closeActivityWithMessage, which flags the
 * failure in Preferences and finishes.
 */
package com.cyreno.tools;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyreno.freecell.FreeCell;
import com.cyreno.freecell.Preferences;
import com.cyreno.freecell.R;

public class CropActivity extends Activity
{
	// the mode selects if we are editing portrait, landscape, or the card backs during the activity
	private static final int SELECT_MODE = 0;
	/**
	 * With SELECT_MODE these form the screen states: SELECT_MODE shows both previews, the two crop
	 * modes each show one preview fullscreen, and card-back mode has no selection screen at all.
	 */
	private static final int CROP_PORTRAIT_MODE = 1;
	private static final int CROP_LANDSCAPE_MODE = 2;
	private static final int CROP_CARDBACK_MODE = 3;
	/**
	 * Static, so it outlives any one instance. enableCardBackCropping or enableBackgroundCropping
	 * must set it before the activity is created, because onCreate branches on it;
	 * leaveFullscreenMode resets it to SELECT_MODE.
	 */
	private static int mode = SELECT_MODE;
	
	// constants
	public static final int BUTTON_BLUE = Color.argb(255,0,117,255);
	/**
	 * The same blue at alpha 100 of 255, passed as the third background color of the accept and
	 * cancel buttons.
	 */
	public static final int BUTTON_BLUE_DISABLED = Color.argb(100,0,117,255);
	
	// variables from parent activity
	private static String imageFilePath = "";
	/**
	 * Overlay resource id and its pixel size, like imageFilePath static and set before launch
	 * through setCardBackVariables; used only in card-back mode to center the overlay and to pass
	 * to saveCroppedCardBackImage.
	 */
	private static int cardBackOverlayId = 0;
	private static int cardBackOverlayWidth = 0;
	private static int cardBackOverlayHeight = 0;
	
	// variables used by the onCreate() and other methods
	private boolean savingBackgroundsToDisk = false;
	/**
	 * initialized becomes true only after onCreate's layout branch, so onConfigurationChanged
	 * ignores changes that arrive before the views exist. savingBackgroundsToDisk becomes true
	 * when accept starts the save thread and is never cleared, so cancel, back and preview taps
	 * are ignored until the activity finishes.
	 */
	private boolean initialized = false;
	/**
	 * Degrees read from the file's EXIF orientation (0, 90, 180 or 270), handed to each CropView
	 * before its drawable.
	 */
	private float startRotationOffset;
	private int screenWidth;
	private int screenHeight;
	/**
	 * Smaller and larger screen side; they keep their values across rotation, which is why the
	 * saved crops are sized from them rather than from screenWidth and screenHeight.
	 */
	private int minDimension;
	private int maxDimension;
	/**
	 * Heights and offsets of the layout bands, written by initTextViews and initContainerViews and
	 * read by the later init steps; see initViews for the order.
	 */
	private int imageViewContainerHeight;
	private int imageViewContainerWidth;
	private int containerXBuffer;
	private int portraitContainerY;
	private int landscapeContainerY;
	private int headerHeight;
	private int portraitTextHeight;
	private int landscapeTextHeight;
	private int buttonSectionHeight;
	/**
	 * showInstructions turns false the first time the instructions are hidden, so they appear at
	 * most once per activity instance; instructionFadeTimerSet keeps the fade runnables from being
	 * posted twice.
	 */
	private boolean showInstructions = true;
	private boolean instructionFadeTimerSet = false;
	/**
	 * Kept so updateInstructionsLocation can recenter the view on rotation without recomputing its
	 * size.
	 */
	private AbsoluteLayout.LayoutParams instructionsLayoutParams;
	
	// views used by the onCreate() method
	private AbsoluteLayout rootView;
	private TextView header;
	private TextView portraitText;
	private TextView landscapeText;
	private View portraitContainer;
	private View landscapeContainer;
	private CropView portraitView;
	private CropView landscapeView;
	private CropView cardBackView;
	private MWRoundedView acceptButton;
	private MWRoundedView cancelButton;
	private MWRoundedView cropCancelButton;
	private MWRoundedView cropRotateButton;
	private MWRoundedView cropDoneButton;
	private TextView instructionsView;
	private ImageView cardBackOverlayView;
    private ProgressBar progressBar;
	
	// the default layout params for several of the views
	private AbsoluteLayout.LayoutParams portraitViewDefaultLayoutParams;
	private AbsoluteLayout.LayoutParams landscapeViewDefaultLayoutParams;
	/**
	 * Holds the width, height and margin of the crop buttons; updateCropButtonLayoutParams derives
	 * all three button positions from it.
	 */
	private AbsoluteLayout.LayoutParams cropButtonDefaultLayoutParams;

	// the layout params of cropped card back overlay
	private AbsoluteLayout.LayoutParams cardBackOverlayLayoutParams;
	
	/**
	 * Recomputes positions for the new screen size. Card-back mode only repositions its view,
	 * buttons and overlay. Background mode reruns the whole initViews layout, which puts both
	 * previews back at their small default places, so when a crop is in progress the active view
	 * is expanded to fullscreen again afterwards.
	 */
	@Override
    public void onConfigurationChanged(Configuration cfg)
    {
		super.onConfigurationChanged(cfg);
		
		if (initialized)
		{
			// Must come first: every later step reads screenWidth, screenHeight and the min and
			// max sides.
			updateScreenDimensionVariables();
			updateInstructionsLocation();
			
			if (mode == CROP_CARDBACK_MODE)
			{
				updateCardBackScreen();
			}
			else // not cropping card backs
			{
				initViews();
	        	// The matrices are refreshed after initViews has given both views their new sizes.
	        	portraitView.updateImageMatrix();
	        	landscapeView.updateImageMatrix();
	        	
				if (mode == CROP_PORTRAIT_MODE)
				{
					portraitFullscreenLayout();
				}
				else if (mode == CROP_LANDSCAPE_MODE)
				{
					landscapeFullscreenLayout();
				}
			}
		}
    }
	
	/**
	 * Setup order matters: the screen sizes feed every layout step, the instructions view needs
	 * minDimension, and the EXIF rotation is read before either branch hands it to a CropView. Any
	 * Throwable is logged and ends the activity through closeActivityWithMessage.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);
    	try
    	{
	        this.setContentView(R.layout.crop);
	        rootView = (AbsoluteLayout)findViewById(R.id.cropView);
	        header = (TextView)findViewById(R.id.editBackgroundHeader);
	        portraitText = (TextView)findViewById(R.id.portraitText);
	        landscapeText = (TextView)findViewById(R.id.landscapeText);
	        portraitContainer = (View)findViewById(R.id.portraitContainer);
	        landscapeContainer = (View)findViewById(R.id.landscapeContainer);
	        portraitView = (CropView)findViewById(R.id.portraitView);
	        landscapeView = (CropView)findViewById(R.id.landscapeView);
	        cardBackView = (CropView)findViewById(R.id.cardBackView);
	        cardBackOverlayView = (ImageView)findViewById(R.id.cardBackOverlayView);
	        instructionsView = (TextView)findViewById(R.id.cropInstructionsView);
	        acceptButton = (MWRoundedView)findViewById(R.id.acceptButton);
	        cancelButton = (MWRoundedView)findViewById(R.id.cancelButton);
	        cropCancelButton = (MWRoundedView)findViewById(R.id.cropCancelButton);
	        cropRotateButton = (MWRoundedView)findViewById(R.id.cropRotateButton);
	        cropDoneButton = (MWRoundedView)findViewById(R.id.cropDoneButton);
	        progressBar = (ProgressBar)findViewById(R.id.progressBar);
	        // Shown only while clickAccept's save thread runs.
	        progressBar.setVisibility(View.INVISIBLE);
	        
	        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	        
	        updateScreenDimensionVariables();
	        
	        initInstructionsView();
			
			// get the rotation for this image
			startRotationOffset = getImageExifRotation(imageFilePath);
			
			// setup drawable if cropping card backs or backgrounds
	        if (mode == CROP_CARDBACK_MODE)
	        {
	        	// Card backs use a single fullscreen crop view, so the two-preview layout is never
	        	// built in this branch.
	        	initCardBackScreen();
	        	initialized = true;
	        	
	        	// card back cropping is always done in portrait
	        	this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	        }
	        else // background cropping
	        {
	        	// Layout first so the crop views have sizes, then the drawables, then the initial
	        	// matrices, which need both.
	        	initViews();
	        	initBackgroundCropViews();
	        	initImageMatrices();
	        	
	        	initialized = true;
	        }
    	}
    	catch (Throwable t)
    	{
    		Log.e("Solitaire", "onCreate()", t);
    		closeActivityWithMessage();
    	}
    }
	
	/**
	 * Reads the current display size in pixels. Example: a 1080x1920 portrait screen gives
	 * minDimension 1080 and maxDimension 1920, and the same two values after rotating to
	 * 1920x1080.
	 */
	private void updateScreenDimensionVariables()
	{
		DisplayMetrics metrics = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		screenWidth = metrics.widthPixels;
		screenHeight = metrics.heightPixels;
		minDimension = Math.min(screenWidth,screenHeight);
		maxDimension = Math.max(screenWidth,screenHeight);
	}
	
	/**
	 * Lays out the two-preview screen. The calls depend on each other's fields: initTextViews
	 * computes headerHeight, the caption heights, buttonSectionHeight and
	 * imageViewContainerHeight; initContainerViews then sets containerXBuffer and the container
	 * width and positions; the buttons use containerXBuffer and buttonSectionHeight; the previews
	 * use the container values; and the progress bar copies the accept button's params, so it must
	 * follow initRoundButtons.
	 */
	private void initViews()
	{
		rootView.setBackgroundColor(Color.LTGRAY);
		
        try 
        {
        	// Orientation is judged from the measured screen, not from the requested orientation.
        	boolean isLandscape = screenWidth > screenHeight;
			initTextViews(isLandscape);
			initContainerViews(isLandscape);
			initRoundButtons(isLandscape); // init the buttons after text views to adapt sizes of buttons to text views
			initBackgroundCropViewDimensions(isLandscape); // init image views last to adapt their size to textviews and buttons
			initProgressBar();
		}
        catch (Throwable e) 
		{
			closeActivityWithMessage();
		}
	}
	
	/**
	 * Portrait stacks the two containers vertically, landscape puts them side by side. Example,
	 * 1080x1920 portrait with header 84, captions 129 and container height 695: buffer 32, width
	 * 1016, portrait container at y 213, landscape container at y 213+695+129 = 1037. For
	 * 1920x1080 landscape with header 98 and caption 148: buffer 58, width (1920-232)/2 = 844,
	 * second container at x 1018 and the same y 246.
	 */
	private void initContainerViews(boolean isLandscape)
	{
		// set containers
		containerXBuffer = Math.round(screenWidth * 0.03f);
		
        imageViewContainerWidth = screenWidth - (2 * containerXBuffer);
        portraitContainerY = headerHeight + portraitTextHeight;
        landscapeContainerY = headerHeight + portraitTextHeight + imageViewContainerHeight + landscapeTextHeight;
        int landscapeContainerX = containerXBuffer;
        
        // change layout for landscape orientation
        if (isLandscape)
        {
        	imageViewContainerWidth = (screenWidth - (4 * containerXBuffer)) / 2;
        	landscapeContainerX = (screenWidth/2) + containerXBuffer;
        	landscapeContainerY = portraitContainerY;
        }
        
        portraitContainer.setBackgroundColor(Color.WHITE);
        portraitContainer.setLayoutParams(new AbsoluteLayout.LayoutParams(imageViewContainerWidth, imageViewContainerHeight, containerXBuffer, portraitContainerY));
        landscapeContainer.setBackgroundColor(Color.WHITE);
        landscapeContainer.setLayoutParams(new AbsoluteLayout.LayoutParams(imageViewContainerWidth, imageViewContainerHeight, landscapeContainerX, landscapeContainerY));
	}
	
	/**
	 * Decodes the image into two drawables: origImageDrawable at the smallest sample size memory
	 * allows, and a display drawable that may be sampled down further to fit the screen. Both
	 * previews share the same two drawables. If either is null the image cannot be shown and the
	 * activity closes.
	 */
	private void initBackgroundCropViews()
	{
		try
		{
			int sampleSize = 1;
			int maxSampleSize = 8; // max is 1/8 sample size
			Drawable origImageDrawable = createDrawableWithSampleSize(this, sampleSize, maxSampleSize);
			Drawable drawable = getDrawableForDisplay(origImageDrawable);
	        
			if ((origImageDrawable != null) && (drawable != null))
			{
		        portraitView.setStartRotationOffset(startRotationOffset);
		        portraitView.setOrigImageDrawable(origImageDrawable);
		        portraitView.setImageDrawable(drawable);
		        portraitView.setBackgroundColor(Color.BLACK);
		        portraitView.setScaleType(ScaleType.MATRIX);
		        // Taps on a preview act only in SELECT_MODE; see clickPortraitImage.
		        portraitView.setOnClickListener(new View.OnClickListener() 
	            {	
	            	@Override
	            	public void onClick(View v) 
	            	{
	            		clickPortraitImage();
	            	}
	            });
		        
		        landscapeView.setStartRotationOffset(startRotationOffset);
		        landscapeView.setOrigImageDrawable(origImageDrawable);
		        landscapeView.setImageDrawable(drawable);
		        landscapeView.setBackgroundColor(Color.BLACK);
		        landscapeView.setScaleType(ScaleType.MATRIX);
		        landscapeView.setOnClickListener(new View.OnClickListener() 
	            {	
	            	@Override
	            	public void onClick(View v) 
	            	{
	            		clickLandscapeImage();
	            	}
	            });
		        
		        // hide card back crop view
		        cardBackView.setVisibility(View.INVISIBLE);
		        cardBackOverlayView.setVisibility(View.INVISIBLE);
			}
			else
				closeActivityWithMessage();
		}
		catch(Throwable t)
		{
			Log.e("Solitaire", "initBackgroundCropViews()", t);
			closeActivityWithMessage();
		}
	}
	
	/**
	 * Fits each preview inside its container at up to 89% of the limiting side, using the screen's
	 * own aspect ratio, so the portrait preview is tall and the landscape preview wide. Example on
	 * 1080x1920 (ratio 0.5625, containers 1016x695 at y 213 and 1037): portrait preview 348x619 at
	 * x 366, y 251; landscape preview 904 wide and 509 high, below the 619 limit so kept, at x 88,
	 * y 1130.
	 */
	private void initBackgroundCropViewDimensions(boolean isLandscape)
	{
		float desiredAspectRatio = (float)minDimension / (float)maxDimension;
		
		// initialize portrait image crop view
        portraitViewDefaultLayoutParams = new AbsoluteLayout.LayoutParams(0,0,0,0);
        portraitViewDefaultLayoutParams.height = Math.round(imageViewContainerHeight*0.89f);
        portraitViewDefaultLayoutParams.width = Math.round(portraitViewDefaultLayoutParams.height*desiredAspectRatio);
        float scale = 1.0f;
        if (isLandscape)
        	scale = 0.5f;
        portraitViewDefaultLayoutParams.x = (Math.round(scale*screenWidth) - portraitViewDefaultLayoutParams.width)/2;
        portraitViewDefaultLayoutParams.y = portraitContainerY + ((imageViewContainerHeight - portraitViewDefaultLayoutParams.height)/2);
        portraitView.setLayoutParams(portraitViewDefaultLayoutParams);
        
        // initialize landscape image crop view
        landscapeViewDefaultLayoutParams = new AbsoluteLayout.LayoutParams(0,0,0,0);
        landscapeViewDefaultLayoutParams.width = Math.round(imageViewContainerWidth*0.89f);
        landscapeViewDefaultLayoutParams.height = Math.round(landscapeViewDefaultLayoutParams.width*desiredAspectRatio);
        // When the width-based height overflows the container, the size is recomputed from the
        // height limit instead, keeping the same ratio.
        if (landscapeViewDefaultLayoutParams.height > (imageViewContainerHeight*0.89f))
        {
        	landscapeViewDefaultLayoutParams.height = Math.round(imageViewContainerHeight*0.89f);
        	landscapeViewDefaultLayoutParams.width = Math.round((float)landscapeViewDefaultLayoutParams.height/desiredAspectRatio);
        }
        landscapeViewDefaultLayoutParams.x = (screenWidth - landscapeViewDefaultLayoutParams.width)/2;
        if (isLandscape)
        {
        	// Center of the right half: three quarters of the width minus half the preview width.
        	landscapeViewDefaultLayoutParams.x = Math.round(0.75f*screenWidth - 0.5f*landscapeViewDefaultLayoutParams.width);
        }
        landscapeViewDefaultLayoutParams.y = landscapeContainerY + ((imageViewContainerHeight - landscapeViewDefaultLayoutParams.height)/2);
        landscapeView.setLayoutParams(landscapeViewDefaultLayoutParams);
	}
	
	/**
	 * Places accept on the right and cancel on the left of the bottom band, each 60% of the band's
	 * height and vertically centered in it. Example, 1080x1920 with band 188: w 378, h 113,
	 * yBuffer 37, y 1770; accept at x 1080-32-378 = 670, cancel at x 32. Ends by calling
	 * initCropButtons, so the crop buttons are set up again whenever this layout is rebuilt.
	 */
	private void initRoundButtons(boolean isLandscape)
	{
		// initialize accept and cancel buttons
        int w = Math.round(screenWidth*0.35f);
        int h = Math.round(buttonSectionHeight*0.6f);
        int xBuffer = containerXBuffer;
        int yBuffer = (buttonSectionHeight-h)/2;
        int y = screenHeight-yBuffer-h;
        
        // Narrower share of the width in landscape, where the screen is wider.
        if (isLandscape)
        	w = Math.round(screenWidth*0.26f);
        
        int x = screenWidth - xBuffer - w;
        acceptButton.setRounded(0.02f*minDimension, false);
        acceptButton.setBackgroundColors(BUTTON_BLUE, Color.WHITE, BUTTON_BLUE_DISABLED);
        acceptButton.setTextColors(Color.WHITE, BUTTON_BLUE, Color.WHITE);
        acceptButton.setTextSizePercentage(0.55f);
        acceptButton.setOnClickListener(new View.OnClickListener() 
        {		
        	@Override
        	public void onClick(View v) 
        	{
        		clickAccept();
        	}
        });
        acceptButton.setLayoutParams(new AbsoluteLayout.LayoutParams(w,h,x,y));
        
        cancelButton.setRounded(0.02f*minDimension, false);
        cancelButton.setBackgroundColors(BUTTON_BLUE, Color.WHITE, BUTTON_BLUE_DISABLED);
        cancelButton.setTextColors(Color.WHITE, BUTTON_BLUE, Color.WHITE);
        cancelButton.setTextSizePercentage(0.55f);
        cancelButton.setOnClickListener(new View.OnClickListener() 
        {		
        	@Override
        	public void onClick(View v) 
        	{
        		clickCancel();
        	}
        });
        cancelButton.setLayoutParams(new AbsoluteLayout.LayoutParams(w,h,xBuffer,y));
        
        initCropButtons();
	}
	
	/**
	 * Sizes the three crop buttons from the smaller screen side so they match in both
	 * orientations: with 1080 that gives w 270, h 140 and border 8.1. The margin comes from
	 * screenWidth*0.03 and is stored as the x of cropButtonDefaultLayoutParams, which
	 * updateCropButtonLayoutParams also uses as the bottom margin.
	 */
	private void initCropButtons()
	{
		// initialize cropping buttons
        int w = Math.round(minDimension*0.25f);
        int h = Math.round(w*0.52f);
        int yBuffer = Math.round(screenWidth*0.03f);
        int cropYPos = yBuffer;
        float fontScale = 0.55f;
        float borderWidth = 0.03f*w;
        
        cropButtonDefaultLayoutParams = new AbsoluteLayout.LayoutParams(w,h,yBuffer,cropYPos);
        updateCropButtonLayoutParams();
        
        // init done button
        cropDoneButton.setRounded(0.02f*minDimension, false);
        cropDoneButton.setBackgroundColors(Color.BLACK, Color.WHITE, Color.TRANSPARENT);
        cropDoneButton.setBorder(borderWidth, Color.WHITE);
        cropDoneButton.setTextColors(Color.WHITE, Color.BLACK, Color.TRANSPARENT);
        cropDoneButton.setTextSizePercentage(fontScale);
        cropDoneButton.setOnClickListener(new View.OnClickListener()
        {	
        	@Override
        	public void onClick(View v) 
        	{
        		clickCropDone();
        	}
        });
        
        // init cancel button
        cropCancelButton.setRounded(0.02f*minDimension, false);
        cropCancelButton.setBackgroundColors(Color.BLACK, Color.WHITE, Color.TRANSPARENT);
        cropCancelButton.setBorder(borderWidth, Color.WHITE);
        cropCancelButton.setTextColors(Color.WHITE, Color.BLACK, Color.TRANSPARENT);
        cropCancelButton.setTextSizePercentage(fontScale);
        cropCancelButton.setOnClickListener(new View.OnClickListener()
        {	
        	@Override
        	public void onClick(View v) 
        	{
        		clickCropCancel();
        	}
        });
        
        // init rotate button
        cropRotateButton.setRounded(0.02f*minDimension, false);
        cropRotateButton.setBackgroundColors(Color.BLACK, Color.WHITE, Color.TRANSPARENT);
        cropRotateButton.setBorder(borderWidth, Color.WHITE);
        cropRotateButton.setTextColors(Color.WHITE, Color.BLACK, Color.TRANSPARENT);
        cropRotateButton.setTextSizePercentage(fontScale);
        cropRotateButton.setOnClickListener(new View.OnClickListener()
        {	
        	@Override
        	public void onClick(View v) 
        	{
        		clickCropRotate();
        	}
        });
        
        // hide crop buttons in select mode, show them in every other mode
        if (mode == SELECT_MODE)
        {
        	hideCropButtons();
        }
        else
        {
        	showCropButtons();
        }
	}

	/**
	 * Rebuilt from the current screen size on each call, so it also serves after rotation. Example
	 * on 1080x1920 with w 270, h 140 and margin 32: done at x 778, cancel at x 32, rotate centered
	 * at x 405, all at y 1920-140-32 = 1748. bringToFront keeps them above the crop views.
	 */
	private void updateCropButtonLayoutParams()
	{
		int w = cropButtonDefaultLayoutParams.width;
        int h = cropButtonDefaultLayoutParams.height;
        int xBuffer = cropButtonDefaultLayoutParams.x;
		cropDoneButton.setLayoutParams(new AbsoluteLayout.LayoutParams(w,h,screenWidth - cropButtonDefaultLayoutParams.width - cropButtonDefaultLayoutParams.x,screenHeight - h - xBuffer));
        cropCancelButton.setLayoutParams(new AbsoluteLayout.LayoutParams(w,h,xBuffer,screenHeight - h - xBuffer));
        cropRotateButton.setLayoutParams(new AbsoluteLayout.LayoutParams(w,h,Math.round((screenWidth-w)*0.5f),screenHeight - h - xBuffer));
        
        // bring crop buttons to front
        cropDoneButton.bringToFront();
        cropCancelButton.bringToFront();
        cropRotateButton.bringToFront();
	}
	
	/**
	 * Computes the vertical bands as fractions of the screen height and places the header and both
	 * captions. Portrait, 1920 high: header 84, captions 129 each, buttons 188, leaving
	 * (1920-84-258-188)/2 = 695 per container, with the landscape caption at y 84+129+695 = 908.
	 * Landscape, 1080 high: header 98, caption 148, buttons 216 and one container band of
	 * 1080-98-148-216 = 618.
	 */
	private void initTextViews(boolean isLandscape)
	{
		// set text views
        float textSize = screenHeight*0.020f;
        headerHeight = Math.round(screenHeight*0.044f);
        portraitTextHeight = Math.round(screenHeight*0.067f);
        buttonSectionHeight = Math.round(screenHeight*0.098f);
        landscapeTextHeight = portraitTextHeight;
        imageViewContainerHeight = (screenHeight - headerHeight - portraitTextHeight - landscapeTextHeight - buttonSectionHeight)/2;
        
        int portraitTextViewX = 0;
        int portraitTextViewY = headerHeight;
        int portraitTextViewWidth = screenWidth;
        
        int containerY = headerHeight + portraitTextHeight + imageViewContainerHeight;
        
        int landscapeTextViewX = 0;
        int landscapeTextViewY = containerY;
        int landscapeTextViewWidth = portraitTextViewWidth;
        int landscapeTextViewHeight = landscapeTextHeight;
        
        // change layout for landscape orientation
        if (isLandscape)
        {
        	// Landscape roughly doubles the fractions because the screen is shorter;
        	// landscapeTextHeight is not subtracted from the container here because both captions
        	// share one row at the same y.
        	textSize = screenHeight*0.04f;
        	headerHeight = Math.round(screenHeight*0.091f);
        	portraitTextHeight = Math.round(screenHeight*0.137f);
        	buttonSectionHeight = Math.round(screenHeight*0.2f);
        	landscapeTextHeight = portraitTextHeight;
        	imageViewContainerHeight = screenHeight - headerHeight - portraitTextHeight - buttonSectionHeight;
        	
        	portraitTextViewY = headerHeight;
        	portraitTextViewWidth = screenWidth / 2;
        	
            landscapeTextViewX = screenWidth/2;
            landscapeTextViewY = headerHeight;
        	landscapeTextViewWidth = portraitTextViewWidth;
        	landscapeTextViewHeight = landscapeTextHeight;
        }
        
        header.setIncludeFontPadding(false);
        header.setTextSize(TypedValue.COMPLEX_UNIT_PX,textSize);
        header.setTextColor(Color.BLACK);
        header.setBackgroundColor(Color.WHITE);
        header.setGravity(Gravity.CENTER);
        header.setLayoutParams(new AbsoluteLayout.LayoutParams(screenWidth,headerHeight,0,0));
        
        portraitText.setIncludeFontPadding(false);
        portraitText.setTextSize(TypedValue.COMPLEX_UNIT_PX,textSize);
        portraitText.setTextColor(Color.BLACK);
        portraitText.setGravity(Gravity.CENTER);
        portraitText.setLayoutParams(new AbsoluteLayout.LayoutParams(portraitTextViewWidth,portraitTextHeight,portraitTextViewX,portraitTextViewY));
        
        landscapeText.setIncludeFontPadding(false);
        landscapeText.setTextSize(TypedValue.COMPLEX_UNIT_PX,textSize);
        landscapeText.setTextColor(Color.BLACK);
        landscapeText.setGravity(Gravity.CENTER);
        landscapeText.setLayoutParams(new AbsoluteLayout.LayoutParams(landscapeTextViewWidth,landscapeTextViewHeight,landscapeTextViewX,landscapeTextViewY));
	}
	
	/**
	 * Builds the card-back screen. Z-order follows the bringToFront calls: the crop view first,
	 * then the crop buttons, then the overlay, then the instructions, so the overlay lies above
	 * the image and the buttons. Any failure closes the activity.
	 */
	private void initCardBackScreen()
	{
		try
		{
			// init view
			initCardBackCropView();
			
			// init buttons
			initCropButtons();
			
			// init overlay
			initCardBackOverlayView();
			
			// display tool tips
			displayCropInstructions();
			
			// update view matrix since crop view dimensions have been set
			cardBackView.initImageMatrix();
		}
		catch (Throwable t)
		{
			closeActivityWithMessage();
		}
	}
	
	/**
	 * Card-back path for rotation; it repositions the existing views without decoding the image
	 * again, then refreshes the matrix for the new view size.
	 */
	private void updateCardBackScreen()
	{
		try
		{
			// update card back view layout params
			updateCardBackViewLayoutParams();
			updateCropButtonLayoutParams();
			updateCardBackOverlayLayoutParams();
			
			// display tool tips
			displayCropInstructions();
			
			// update view matrix since crop view dimensions have changed
			cardBackView.updateImageMatrix();
		}
		catch (Throwable t)
		{
			closeActivityWithMessage();
		}
	}
	
	/**
	 * Same two-drawable decoding as the background previews, but canScale is set at once because
	 * there is no selection step.
	 */
	private void initCardBackCropView()
	{
		// prepare the image view
		int sampleSize = 1;
		int maxSampleSize = 8; // max is 1/8 sample size
		Drawable origImageDrawable = createDrawableWithSampleSize(this, sampleSize, maxSampleSize);
		Drawable drawable = getDrawableForDisplay(origImageDrawable);
        
		if ((origImageDrawable != null) && (drawable != null))
		{
	        cardBackView.setBackgroundColor(Color.WHITE);
	        cardBackView.setStartRotationOffset(startRotationOffset);
	        cardBackView.setImageDrawable(drawable);
	        cardBackView.setOrigImageDrawable(origImageDrawable);
	        cardBackView.setScaleType(ScaleType.MATRIX);
	        cardBackView.canScale = true;
	        updateCardBackViewLayoutParams();
		}
		else
			closeActivityWithMessage();
	}
	
	private void updateCardBackViewLayoutParams()
	{
		// initialize card back crop view
        cardBackView.setLayoutParams(new AbsoluteLayout.LayoutParams(minDimension, maxDimension, 0, 0));
        cardBackView.bringToFront();
	}
	
	private void initCardBackOverlayView()
	{
		cardBackOverlayView.setImageResource(cardBackOverlayId);
		updateCardBackOverlayLayoutParams();
	}
	
	/**
	 * Example: a 600x840 overlay on a 1080x1920 screen lands at x 240, y 540. The params are kept
	 * in cardBackOverlayLayoutParams because clickCropDone passes them to
	 * saveCroppedCardBackImage.
	 */
	private void updateCardBackOverlayLayoutParams()
	{
		// set position of card back overlay so that it is centered on the screen
		int overlayX = Math.round((screenWidth - cardBackOverlayWidth)/2.0f);
		int overlayY = Math.round((screenHeight - cardBackOverlayHeight)/2.0f);
		cardBackOverlayLayoutParams = new AbsoluteLayout.LayoutParams(cardBackOverlayWidth, cardBackOverlayHeight, overlayX, overlayY);
		cardBackOverlayView.setLayoutParams(cardBackOverlayLayoutParams);
		cardBackOverlayView.bringToFront();
	}
	
	/**
	 * A square as tall as the accept button, centered horizontally on the button row. Example:
	 * accept height 113 on a 1080-wide screen gives a 113x113 bar at x 483, y 1770.
	 */
	private void initProgressBar()
	{
		AbsoluteLayout.LayoutParams acceptButtonParams = (AbsoluteLayout.LayoutParams)acceptButton.getLayoutParams();
		AbsoluteLayout.LayoutParams lp = new AbsoluteLayout.LayoutParams(acceptButtonParams.height, acceptButtonParams.height, (screenWidth-acceptButtonParams.height)/2, acceptButtonParams.y);
		progressBar.setLayoutParams(lp);
	}
	
	/**
	 * A square of half the smaller screen side, padded by 5% of it, with text at 10%. Example:
	 * minDimension 1080 gives 540x540, padding 27, 54 px text, centered at 270, 690 on a 1080x1920
	 * screen. It starts invisible until displayCropInstructions shows it.
	 */
	private void initInstructionsView()
	{
		int dim = Math.round(minDimension*0.5f);
		int padding = Math.round(dim*0.05f);
		float textSize = dim*0.1f;
		instructionsView.setBackgroundResource(R.drawable.crop_instructions);
		instructionsView.setIncludeFontPadding(false);
		instructionsView.setPadding(padding, padding, padding, padding);
		instructionsView.setTextSize(TypedValue.COMPLEX_UNIT_PX,textSize);
		instructionsView.setTextColor(Color.BLACK);
		instructionsView.setGravity(Gravity.TOP);
		instructionsLayoutParams = new AbsoluteLayout.LayoutParams(dim, dim, (screenWidth - dim)/2, (screenHeight - dim) / 2);
		instructionsView.setLayoutParams(instructionsLayoutParams);	
		instructionsView.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Keeps the size and recenters for the new screen dimensions.
	 */
	private void updateInstructionsLocation()
	{
		int instructionsViewX = (screenWidth - instructionsLayoutParams.width) / 2;
		int instructionsViewY = (screenHeight - instructionsLayoutParams.height) / 2;
		instructionsLayoutParams.x = instructionsViewX;
		instructionsLayoutParams.y = instructionsViewY;
		instructionsView.setLayoutParams(instructionsLayoutParams);
	}
	
	/**
	 * Starts FreeCell's process kill timer, which onResume clears again.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		FreeCell.startProcessKillTimer(this);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		FreeCell.clearProcessKillTimer();
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
	}
	
	/**
	 * Overridden so Preferences.expectingPause is reset on every exit path, including
	 * closeActivityWithMessage and the save thread in clickAccept.
	 */
	@Override
	public void finish()
	{
		super.finish();
		
		Preferences.expectingPause = false;
	}
	
	/** buttons section, from top to bottom */
	private void clickAccept()
	{		
		// The flag stops a second tap from starting another save; both buttons are disabled and
		// the progress bar shown before the thread starts.
		if (!savingBackgroundsToDisk)
		{
			acceptButton.setEnabled(false);
			cancelButton.setEnabled(false);
			progressBar.setVisibility(View.VISIBLE);
			savingBackgroundsToDisk = true;
	        final Context activity = this;
	        (new Thread(new Runnable() 
	        {        	 
	            // Portrait is saved minDimension wide by maxDimension high, landscape the other
	            // way round. A save failure only sets showCropFailedMessage; newSettings is still
	            // tried with its errors ignored, and finish runs in every case.
	            public void run() 
	            {
	            	try
					{
		            	portraitView.saveCroppedBackgroundImage(activity, minDimension, maxDimension, "custom_portrait.png");
		            	landscapeView.saveCroppedBackgroundImage(activity, maxDimension, minDimension, "custom_landscape.png");
					}
	            	catch (Throwable t)
					{
	            		Log.d("CropActivity", "Saving cropped background image error: ", t);
	            		Preferences.showCropFailedMessage = true;
					}
	            	
	            	try
					{
	            		FreeCell.newSettings();	// info that skin has changed
					}
					catch(Throwable t)
					{
					}
	                finish();
	            }
	        })).start();
		}
	}

	private void clickCancel()
	{
		if (!savingBackgroundsToDisk)
			finish();
	}
	
	/**
	 * Acts only from the selection screen with no save running. mode is set before the orientation
	 * lock is requested, so if that request causes a configuration change, onConfigurationChanged
	 * finds CROP_PORTRAIT_MODE and lays the view out fullscreen again.
	 */
	private void clickPortraitImage()
	{
		if (mode == SELECT_MODE && !savingBackgroundsToDisk)
		{
			mode = CROP_PORTRAIT_MODE;
			portraitFullscreenLayout();
			
			// lock the screen orientation while cropping
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}
	
	/**
	 * Mirror of clickPortraitImage for the landscape preview, locking landscape orientation
	 * instead.
	 */
	private void clickLandscapeImage()
	{
		if (mode == SELECT_MODE && !savingBackgroundsToDisk)
		{
			mode = CROP_LANDSCAPE_MODE;
			landscapeFullscreenLayout();
			
			// lock the screen orientation while cropping
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
	}

	
	/** Resize current portrait cropView to cover the whole screen */
	private void portraitFullscreenLayout()
	{
		try
		{
			// The current matrix is saved before resizing so that a cancel can restore it through
			// leaveFullscreenMode.
			portraitView.saveCurrentImageMatrix();
			portraitView.bringToFront();
			portraitView.setLayoutParams(new AbsoluteLayout.LayoutParams(screenWidth, screenHeight, 0, 0));
			// Refreshed after the new size is set, since the view has just grown to the full
			// screen.
			portraitView.updateImageMatrix();
			portraitView.canScale = true;
			
	        showCropButtons();
	        displayCropInstructions();
		}
		catch (Throwable t)
		{
			closeActivityWithMessage();
		}
	}
	
	/**
	 * Puts the preview back at its default place, sets canScale false, and hides the crop buttons
	 * and the instructions; hiding also clears showInstructions, so the instructions will not
	 * appear again.
	 */
	private void portraitSelectionLayout()
	{
		try
		{
			portraitView.bringToFront();
	        portraitView.setLayoutParams(portraitViewDefaultLayoutParams);
	        portraitView.updateImageMatrix();
	        portraitView.canScale = false;
	        
	        hideCropButtons();
	        hideCropInstructions();
		}
		catch(Throwable t)
		{
			closeActivityWithMessage();
		}
	}
	
	/**
	 * Same steps as portraitFullscreenLayout, for the landscape preview.
	 */
	private void landscapeFullscreenLayout()
	{
		try
		{
			landscapeView.saveCurrentImageMatrix();
			landscapeView.bringToFront();
			landscapeView.setLayoutParams(new AbsoluteLayout.LayoutParams(screenWidth, screenHeight, 0, 0));
			landscapeView.updateImageMatrix();
			landscapeView.canScale = true;
			
	        showCropButtons();
	        displayCropInstructions();
		}
		catch(Throwable t)
		{
			closeActivityWithMessage();
		}
	}
	
	/**
	 * Same steps as portraitSelectionLayout, for the landscape preview.
	 */
	private void landscapeSelectionLayout()
	{
		try
		{
			landscapeView.bringToFront();
	        landscapeView.setLayoutParams(landscapeViewDefaultLayoutParams);
	        landscapeView.updateImageMatrix();
	        landscapeView.canScale = false;
	        
	        hideCropButtons();
	        hideCropInstructions();
		}
		catch(Throwable t)
		{
			closeActivityWithMessage();
		}
	}
	
	/**
	 * Called once from onCreate after the drawables and view sizes are set; later size changes go
	 * through updateImageMatrix.
	 */
	private void initImageMatrices()
	{
		portraitView.initImageMatrix();
		landscapeView.initImageMatrix();
	}
	
	/**
	 * Raises the buttons above the fullscreen crop view, which the fullscreen layouts bring to
	 * front just before calling this.
	 */
	private void showCropButtons()
	{
    	cropCancelButton.setVisibility(View.VISIBLE);
    	cropRotateButton.setVisibility(View.VISIBLE);
    	cropDoneButton.setVisibility(View.VISIBLE);
    	
    	// bring crop buttons to front
    	cropCancelButton.bringToFront();
    	cropRotateButton.bringToFront();
    	cropDoneButton.bringToFront();
	}
	
	private void hideCropButtons()
	{
    	cropCancelButton.setVisibility(View.INVISIBLE);
    	cropRotateButton.setVisibility(View.INVISIBLE);
    	cropDoneButton.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Card-back mode has no selection screen to go back to, so cancel finishes the activity; in
	 * the background modes it restores the matrix saved on entering fullscreen.
	 */
	private void clickCropCancel()
	{
		if (mode == CROP_CARDBACK_MODE)
		{
			finish();
		}
		else // not cropping card backs
		{
			leaveFullscreenMode(true);
		}
	}
	
	/**
	 * Acts on the view of the current mode; in SELECT_MODE nothing happens.
	 */
	private void clickCropRotate()
	{
		if (mode == CROP_PORTRAIT_MODE)
		{
			portraitView.rotateImage();
		}
		else if (mode == CROP_LANDSCAPE_MODE)
		{
			landscapeView.rotateImage();
		}
		else if (mode == CROP_CARDBACK_MODE)
		{
			cardBackView.rotateImage();
		}
	}
	
	/**
	 * Card-back done saves at once and finishes. Background done only keeps the adjusted matrix
	 * and returns to the selection screen, because the files are written later by clickAccept. A
	 * save error closes the activity with the failure flag set.
	 */
	private void clickCropDone()
	{
		try
		{
			if (mode == CROP_CARDBACK_MODE)
			{
				cardBackView.saveCroppedCardBackImage(screenWidth, screenHeight, cardBackOverlayLayoutParams, cardBackOverlayId);
					
				// info that skin has changed
				try
				{
					FreeCell.newSettings();	
				}
				catch(Throwable t)
				{
				}
				
				finish();
			}
			else // not cropping card backs
			{
				leaveFullscreenMode(false);
			}
		}
		catch(Throwable t)
		{
			closeActivityWithMessage();
		}
	}
	
	/**
	 * restoreMatrix is true for cancel, which discards edits made in fullscreen, and false for
	 * done. mode is reset and the orientation handed back to the sensor only after the selection
	 * layout is applied.
	 */
	private void leaveFullscreenMode(boolean restoreMatrix)
	{
		if (mode == CROP_PORTRAIT_MODE)
		{
			if (restoreMatrix)
				portraitView.restoreSavedImageMatrix();
			
        	portraitSelectionLayout();
		}
		else if (mode == CROP_LANDSCAPE_MODE)
		{
			if (restoreMatrix)
				landscapeView.restoreSavedImageMatrix();
			
			landscapeSelectionLayout();
		}
		
		mode = SELECT_MODE;
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
	}
	
	/**
	 * Timeline from the first call: the view holds at 80% alpha; at 2500 ms that animation is
	 * cleared and a 1500 ms fade to zero starts, ending at 4000 ms, when the view is hidden. Later
	 * calls only make it visible again while showInstructions is still true.
	 */
	private void displayCropInstructions()
	{
		if (showInstructions)
		{
			instructionsView.setVisibility(View.VISIBLE);
			instructionsView.bringToFront();
			
			if (!instructionFadeTimerSet)
			{
				instructionFadeTimerSet = true;
				final float instructionsAlpha = 0.80f;
				// The 4000 ms static animation holds the alpha until the first posted runnable
				// replaces it.
				AlphaAnimation staticAlphaAnim = new AlphaAnimation(instructionsAlpha,instructionsAlpha);
				staticAlphaAnim.setDuration(4000);
				instructionsView.startAnimation(staticAlphaAnim);
				
		        instructionsView.postDelayed(
		        	new Runnable() 
			    	{
			            public void run()
			            {
			            	instructionsView.clearAnimation();
			            	
			            	AlphaAnimation fadeOutAnim = new AlphaAnimation(instructionsAlpha,0.0f);
			            	fadeOutAnim.setDuration(1500);
			            	instructionsView.startAnimation(fadeOutAnim);
			            }
			    	}, 2500);
		        
		        instructionsView.postDelayed(
		        	new Runnable() 
			    	{
			            public void run()
			            {
			            	hideCropInstructions();
			            }
			    	}, 4000);
			}
		}
	}
	
	/**
	 * Also clears showInstructions, so any hide, early or timed, ends the instructions for this
	 * activity.
	 */
	private void hideCropInstructions()
	{
		instructionsView.clearAnimation();
		instructionsView.setVisibility(View.INVISIBLE);
		showInstructions = false;
	}

	/**
	 * Decodes the file named by the static imageFilePath at 1/sampleSize of each side. On
	 * OutOfMemoryError it retries with twice the sample size while that stays within
	 * maxSampleSize: starting at 1 with a maximum of 8 it tries 1, 2, 4 and 8, then gives up.
	 * Returns null when decoding fails or every size runs out of memory.
	 */
	public static Drawable createDrawableWithSampleSize(Context context, int sampleSize, int maxSampleSize) 
	{
		Drawable drawable = null;
		
		try
		{
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inSampleSize = sampleSize;
			
			Bitmap bmp = BitmapFactory.decodeFile(imageFilePath, o);
			if (bmp != null)
				drawable = new BitmapDrawable(context.getResources(), bmp);
		}
		catch (OutOfMemoryError oom) 
		{
			Log.e("Solitaire", "CropActivity.createDrawableWithSampleSize(" + sampleSize + ", " + maxSampleSize + ")", oom);
			
			// retry with a coarser sample size until the maximum is reached
			if (sampleSize * 2 <= maxSampleSize)
				drawable = createDrawableWithSampleSize(context, sampleSize * 2, maxSampleSize);
		}
		catch(Throwable t)
		{
			Log.e("Solitaire", "CropActivity.createDrawableWithSampleSize()", t);
		}
		
		return drawable;
	}
	
    /**
     * Example: 1920 gives a base-2 logarithm of about 10.9, ceiling 11, so 2048.
     */
    private static int roundUpToNextPowerOf2(int num)
    {
    	return (int)(1 << (int)Math.ceil(Math.log(num) / Math.log(2)));
    }
    
    /**
     * Halves origSize until it fits, doubling the factor each time. Example: 5000 against 2048
     * goes 5000, 2500, 1250, giving factor 4. A size already within the limit gives 1.
     */
    private static int getResampleFactor(int origSize, int maxSize)
    {
    	int factor = 1;
    	
    	while (origSize > maxSize && origSize != 0)
    	{
    		origSize = origSize/2;
    		factor = factor*2;
    	}
    	
    	return factor;
    }
    
    /**
     * Returns origDrawable unchanged unless its longer side exceeds the screen's longer side
     * rounded up to a power of two; then the file is decoded again, halved as often as needed.
     * Example: a 4000-pixel side on a 1920 screen exceeds 2048, so it is decoded with sample size
     * 2. The retry cap is eight times that starting size, so memory fallbacks can still go
     * coarser.
     */
    private Drawable getDrawableForDisplay(Drawable origDrawable)
    {
    	Drawable drawable;
    	
    	if (origDrawable == null)
    		drawable = null;
    	else
    	{
	    	drawable = origDrawable;
			
			// check to see if larger dimension is greater than screen pixels
	    	int maxImageSizeAllowed = roundUpToNextPowerOf2(maxDimension);
	    	int maxImageDimension = Math.max(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
			if (maxImageDimension > maxImageSizeAllowed)
			{
				// get factor of 2 needed to resize image to fit screen size
				int sampleSize = getResampleFactor(maxImageDimension, maxImageSizeAllowed);
				
				int defaultMaxSampleSize = 8; // max is 1/8 sample size
				drawable = createDrawableWithSampleSize(this, sampleSize, defaultMaxSampleSize*sampleSize);
			}
    	}
    	return drawable;
    }
    
    /**
     * Must be set before the activity starts: onCreate, the EXIF read and every decode use this
     * path.
     */
    public static void setImageFilePath(String s)
    {
    	imageFilePath = s;
    }
    
    public static String getImageFilePath()
    {
    	return imageFilePath;
    }
    
    /**
     * Sets the overlay id and its pixel size used by the card-back screen; call before the
     * activity is created in that mode.
     */
    public static void setCardBackVariables(int id, int width, int height)
    {
    	cardBackOverlayId = id;
    	cardBackOverlayWidth = width;
    	cardBackOverlayHeight = height;
    }
    
    public static int getCardBackOverladId()
    {
    	return cardBackOverlayId;
    }
    
    public static int getCardBackWidth()
    {
    	return cardBackOverlayWidth;
    }
    
    public static int getCardBackHeight()
    {
    	return cardBackOverlayHeight;
    }
    
    /**
     * Maps the three EXIF rotation tags to 90, 180 or 270 degrees. Normal, missing, mirrored or
     * unrecognized orientations give 0, and a file the EXIF reader cannot open is logged and also
     * gives 0.
     */
    private static int getImageExifRotation(String filePath)
    {
    	int degrees = 0;
    	
    	try
    	{
    		ExifInterface exif = new ExifInterface(filePath);
    		
    		String exifOrientationAttribute = ExifInterface.TAG_ORIENTATION;
    		int orientation = exif.getAttributeInt(exifOrientationAttribute, ExifInterface.ORIENTATION_NORMAL);
    		
    		switch (orientation) 
    		{
        		case ExifInterface.ORIENTATION_ROTATE_90:
        			degrees = 90;
        			break;
        			
        		case ExifInterface.ORIENTATION_ROTATE_180:
        			degrees = 180;
        			break;
        			
        		case ExifInterface.ORIENTATION_ROTATE_270:
        			degrees = 270;
        			break;
        	}
    	}
    	catch (Throwable t)
    	{
    		Log.i("CropActivity", "Error getting Exif orientation", t);
    	}
    	
    	return degrees;
    }
    
	/**
	 * Static switch read by the next onCreate; this mode has no selection screen.
	 */
	public static void enableCardBackCropping()
	{
		mode = CROP_CARDBACK_MODE;
	}
	
	/**
	 * Makes the next activity start on the two-preview selection screen.
	 */
	public static void enableBackgroundCropping()
	{
		mode = SELECT_MODE;
	}

	/**
	 * The failure flag is set before finish, so it stands even if finish throws, which is
	 * swallowed. Public, and used by the error paths above.
	 */
	public void closeActivityWithMessage()
	{
		Preferences.showCropFailedMessage = true;
		 
		try
		{
			finish();
		}
		catch (Throwable t)
		{
		}
	}
	
    /**
     * Back is ignored while saving. During a background crop it acts like the crop cancel button,
     * returning to the selection screen with the matrix restored; on the selection screen or in
     * card-back mode the default handling runs.
     */
    @Override
    public void onBackPressed() 
    {
    	if (!savingBackgroundsToDisk)
    	{
	   		if (mode == CROP_PORTRAIT_MODE || mode == CROP_LANDSCAPE_MODE )
	   		{
	   			clickCropCancel();
	   		}
	   		else
	   			super.onBackPressed();
    	}
    }
}
