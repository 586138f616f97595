/*
 * Lets the user pick and frame one image, either as a pair of portrait and landscape table
 * backgrounds or as a card back under a fixed overlay, then saves the crops and updates the app
 * settings. Callers set static state before launch: imageUri, the file path, the mode through
 * enableCardBackCropping or enableBackgroundCropping, and the card-back overlay values. onCreate
 * reads that state and lays out every view at absolute pixel positions derived from the display
 * size. It decodes the image on a worker thread and shows a loading dialog only if decoding takes
 * longer than half a second. In background mode, tapping a preview animates it to fill the screen,
 * locks the orientation and enters a crop mode with Cancel, Rotate and Done; leaving plays the
 * animation backwards, and Accept saves both crops on a thread and finishes. Static flags such as
 * mode, lockButtons and openSettingsList belong to the class, so they keep their values across
 * instances.
 */
package com.cyreno.sfl.tools;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyreno.sfl.common.MWRoundedView;
import com.cyreno.sfl.common.SFLApp;
import com.cyreno.sfl.common.SFLApp.Resource;
import com.cyreno.sfl.common.Shared;

/**
 * CropActivity
 *
 * The CropActivity class provides a user interface for allowing the user to
 * select, edit, and save a custom table background image.  An image is selected
 * by the user the output of this activity is a cropped image of the user's
 * choice saved to a file at the output path location.
 *
 */
public class CropActivity extends Activity
{
   /**
    * Duration in milliseconds of each part of the preview-to-fullscreen animation and of its
    * reverse; translate, scale and rotate all share it so they finish together.
    */
   private static final int ANIM_TIME = 700;

   /**
    * After a preview tap or a crop Cancel/Done, input stays locked this long unless the
    * animation's end unlocks it earlier; the 700 ms animation normally ends first.
    */
   private static final int BUTTON_LOCK_DURATION = 1000;
   /**
    * Delay, counted from the moment completeFullscreenAnimation runs, before crop buttons and
    * instructions appear and input unlocks; it falls after the 100 ms orientation delay posted at
    * the same moment.
    */
   private static final int CROP_BUTTON_DELAY = 200;
   /**
    * If the loading dialog is still up after this long, it is dismissed, and the activity closes
    * with the crop-failed flag unless the image has loaded.
    */
   private static final int LOADING_TIME_OUT = 30000;  // 30 seconds
   /**
    * Wait after the fullscreen layout is applied before the animation hold is cleared and the
    * screen orientation is forced.
    */
   private static final int ORIENTATION_DELAY = 100;
   /**
    * showLoadingScreenDialog checks success again when this delay expires, so a fast load never
    * shows the dialog.
    */
   private static final int LOADING_PROMPT_DELAY = 500;  // Don't prompt the user unless it takes more than 1/2 second to load.

   /**
    * SELECT_MODE shows both previews; the two crop modes show one preview fullscreen with crop
    * buttons; CROP_CARDBACK_MODE edits a single image under a centered overlay.
    */
   private static final int SELECT_MODE = 0;
   private static final int CROP_PORTRAIT_MODE = 1;
   private static final int CROP_LANDSCAPE_MODE = 2;
   private static final int CROP_CARDBACK_MODE = 3;

   private static final int WINDOW_ANIMATION_CONTROL_MIN_SDK_LEVEL = 18;  // android.os.Build.VERSION_CODES.JELLY_BEAN_MR2


	/**
	 * Opaque blue used for Accept and Cancel; the disabled variant uses alpha 100 of 255, about
	 * 39% opacity.
	 */
	public static final int BUTTON_BLUE = Color.argb(0xFF, 0, 0x75, 0xFF);
	public static final int BUTTON_BLUE_DISABLED = Color.argb(100, 0, 0x75, 0xFF);

   /**
    * Source of the pixels decoded by createDrawableWithSampleSize; it must be set before the
    * activity starts. If decoding yields no bitmap or throws, the activity closes with the
    * crop-failed flag.
    */
   public static Uri imageUri;
   /**
    * Static, so it keeps its value across instances and is read in onCreate. In background
    * cropping it goes from SELECT to PORTRAIT or LANDSCAPE and back as the user enters and leaves
    * fullscreen.
    */
   private static int mode = SELECT_MODE;
   /**
    * Used only to read the EXIF orientation; the pixels come from imageUri, so both must refer to
    * the same image for the rotation to match.
    */
   private static String imageFilePath = "";
   /**
    * Overlay resource id and its pixel size for card-back mode, set through setCardBackVariables;
    * the size is used as given to center the overlay and is not scaled to the screen.
    */
   private static int cardBackOverlayId = 0;
   private static int cardBackOverlayWidth = 0;
   private static int cardBackOverlayHeight = 0;
   /**
    * One-shot flag consumed by finish(). The cancel and back paths set it so that finish tells the
    * app to reopen the settings list for the current mode.
    */
   private static boolean openSettingsList = false;

   /**
    * Which preview is being animated into or out of fullscreen. These are static like mode and are
    * read again by the reverse animation when crop mode is left.
    */
   private static boolean animatePortrait = false;
   private static CropView animatedCropView;
   /**
    * True while a transition runs; clickAccept, clickCancel, clickCropViewImage and onBackPressed
    * ignore input while it is set.
    */
   private static boolean lockButtons = false;

   /**
    * Screen geometry in pixels from the current display metrics. minDimension and maxDimension
    * stay the same across rotation, while screenWidth, screenHeight and landscape swap.
    */
   private int screenWidth;
   private int screenHeight;
   private int minDimension;
   private int maxDimension;
   private boolean landscape;

   /**
    * EXIF rotation in degrees (0, 90, 180 or 270) of the loaded image, handed to each CropView
    * before its drawable.
    */
   private float startRotationOffset;

   /**
    * Layout metrics set by initTextViews and initContainerViews; later layout steps read them, so
    * those two must run first.
    */
   private int imageViewContainerWidth;
   private int imageViewContainerHeight;
   private int containerXBuffer;
   private int portraitContainerY;
   private int landscapeContainerY;

   /**
    * Selection-mode positions of the two previews. applySelectionLayout reuses them, and
    * startAnimation uses them as its start geometry.
    */
   private AbsoluteLayout.LayoutParams landscapeViewDefaultLayoutParams;
   private AbsoluteLayout.LayoutParams portraitViewDefaultLayoutParams;
   private AbsoluteLayout.LayoutParams cropButtonDefaultLayoutParams;
   private AbsoluteLayout.LayoutParams cardBackOverlayLayoutParams;
   private AbsoluteLayout.LayoutParams instructionsLayoutParams;

   private ProgressBar progressBar;
   private AbsoluteLayout rootView;
   private TextView header;
   private int headerHeight;
   private TextView portraitText;
   private int portraitTextHeight;
   private TextView landscapeText;
   private int landscapeTextHeight;
   private View portraitContainer;
   private View landscapeContainer;
   private CropView portraitView;
   private CropView landscapeView;
   private CropView cardBackView;
   private ImageView cardBackOverlayView;
   private int buttonSectionHeight;
   private MWRoundedView acceptButton;
   private MWRoundedView cancelButton;
   private MWRoundedView cropCancelButton;
   private MWRoundedView cropRotateButton;
   private MWRoundedView cropDoneButton;
   private TextView instructionsView;

   /**
    * Created on the UI thread in setupLoadingScreenDialog; it runs the delayed dialog and the
    * loading timeout.
    */
   private Handler handler;
   private ProgressDialog progressDialog;

   /**
    * Set when Accept starts writing files and never cleared; it blocks Accept, Cancel, preview
    * taps and back from then on.
    */
   private boolean savingBackgroundsToDisk = false;
   /**
    * Set once the first layout exists, so size and configuration callbacks relayout only after
    * onCreate has placed the views.
    */
   private boolean initialized = false;
   /**
    * Cleared by hideCropInstructions, so the instructions panel appears at most during the first
    * crop session of this instance.
    */
   private boolean showInstructions = true;
   private boolean instructionFadeTimerSet = false;
   /**
    * Set by the loader thread once both drawables decode. It gates Accept, Cancel and back, and it
    * stops the loading dialog from appearing or from closing the activity.
    */
   private boolean success = false;

   /**
    * Called for configuration changes the activity handles itself; the relayout waits until
    * onCreate has finished the initial layout.
    */
   @Override
   public void onConfigurationChanged(Configuration newConfig)
   {
      super.onConfigurationChanged(newConfig);

      if (initialized)
         updateScreenSizeVariables(); 
   }

   /**
    * Builds the screen in a fixed order. Display metrics come first because every layout step
    * derives from them, then the instructions panel and the size watcher, then either the
    * card-back screen or the two previews. Any exception closes the activity with the crop-failed
    * flag set.
    */
   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      try
      {
         setContentView(Resource.LAYOUT_CROP.getID());

         rootView = (AbsoluteLayout) findViewById(Resource.ID_CROP_ROOT_VIEW.getID());
         header = (TextView) findViewById(Resource.ID_CROP_EDIT_BACKGROUND_HEADER.getID());
         portraitText = (TextView) findViewById(Resource.ID_CROP_PORTRAIT_TEXT.getID());
         landscapeText = (TextView) findViewById(Resource.ID_CROP_LANDSCAPE_TEXT.getID());
         portraitContainer = findViewById(Resource.ID_CROP_PORTRAIT_CONTAINER.getID());
         landscapeContainer = findViewById(Resource.ID_CROP_LANDSCAPE_CONTAINER.getID());
         portraitView = (CropView) findViewById(Resource.ID_CROP_PORTRAIT_VIEW.getID());
         landscapeView = (CropView) findViewById(Resource.ID_CROP_LANDSCAPE_VIEW.getID());
         cardBackView = (CropView) findViewById(Resource.ID_CROP_CARD_BACK_VIEW.getID());
         cardBackOverlayView = (ImageView) findViewById(Resource.ID_CROP_CARD_BACK_OVERLAY_VIEW.getID());
         instructionsView = (TextView) findViewById(Resource.ID_CROP_VIEW_INSTRUCTIONS.getID());
         acceptButton = (MWRoundedView) findViewById(Resource.ID_CROP_ACCEPT_BUTTON.getID());
         cancelButton = (MWRoundedView) findViewById(Resource.ID_CROP_CANCEL_BUTTON.getID());
         cropCancelButton = (MWRoundedView) findViewById(Resource.ID_CROP_VIEW_CANCEL_BUTTON.getID());
         cropRotateButton = (MWRoundedView) findViewById(Resource.ID_CROP_VIEW_ROTATE_BUTTON.getID());
         cropDoneButton = (MWRoundedView) findViewById(Resource.ID_CROP_VIEW_DONE_BUTTON.getID());
         progressBar = (ProgressBar) findViewById(Resource.ID_CROP_PROGRESS_BAR.getID());
         progressBar.setVisibility(View.INVISIBLE);
         getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

         updateScreenDimensionVariables();
         initInstructionsView();
         addOnSizeChangedView();

         // Card-back mode decodes on a thread and sets initialized right away; its views are laid
         // out on the UI thread after decoding. The card-back view is minDimension wide by
         // maxDimension tall, matching the portrait orientation requested here.
         if (mode == CROP_CARDBACK_MODE)
         {
            initCardBackScreen();
            initialized = true;
            setupLoadingScreenDialog();
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
         }
         else
         {
            // initViews runs before the loader thread starts, because the loader's UI runnable
            // calls initImageMatrices on previews that must already have their layout params.
            initViews();
            initialized = true;
            initBackgroundCropViewAsync();
            setupLoadingScreenDialog();

            // The rotationAnimation window attribute is only available from API 18.
            if (Build.VERSION.SDK_INT >= WINDOW_ANIMATION_CONTROL_MIN_SDK_LEVEL)
            {
               Window window = getWindow();
               WindowManager.LayoutParams winParams = window.getAttributes();
               winParams.rotationAnimation = WindowManager.LayoutParams.ROTATION_ANIMATION_JUMPCUT;
               window.setAttributes(winParams);
            }
         }
      }
      catch (Throwable t)
      {
         Log.e("CropActivity", "onCreate()", t);

         closeActivityWithMessage();
      }
   }

   /**
    * Decodes off the UI thread; initBackgroundCropViews posts all its view changes back with
    * runOnUiThread, and any error closes the activity.
    */
   private void initBackgroundCropViewAsync()
   {
      new Thread(new Runnable()
      {
         public void run()
         {
            try
            {
               initBackgroundCropViews();
            }
            catch (Throwable t)
            {
               Log.e("CropActivity", "onCreate()", t);

               closeActivityWithMessage();
            }
         }
      }).start();
   }

   /**
    * Schedules the loading dialog after LOADING_PROMPT_DELAY. The handler is created here on the
    * UI thread and reused for the timeout task.
    */
   private void setupLoadingScreenDialog()
   {
      if (handler == null)
         handler = new Handler();

      handler.postDelayed(new Runnable()
      {
         @Override
         public void run()
         {
            showLoadingScreenDialog();
         }
      }, LOADING_PROMPT_DELAY);
   }

   /**
    * Shows a cancelable spinner only if loading has not yet succeeded, and arms the 30 s timeout.
    * The dismiss listener nulls progressDialog and cancels the timeout; updateScreenSizeVariables
    * treats a non-null dialog as still loading.
    */
   private void showLoadingScreenDialog()
   {
      try
      {
         if (!success)
         {
            progressDialog = new ProgressDialog(this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(Resource.STRING_LOADING_PLEASE_WAIT.getString());
            progressDialog.setIndeterminate(true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setButton(Resource.STRING_CANCEL.getString(), new DialogInterface.OnClickListener()
            {
               public void onClick(DialogInterface dialog, int which)
               {
                  // Once success is set, pressing Cancel no longer finishes the activity.
                  if (!success)
                  {
                     try
                     {
                        finish();
                     }
                     catch (Throwable t)
                     {
                        Log.e("CropActivity", "progressDialog click", t);
                     }
                  }
               }
            });
            progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
            {
               @Override
               public void onDismiss(DialogInterface dialog)
               {
                  try
                  {
                     progressDialog = null;

                     if (handler != null)
                        handler.removeCallbacks(dismissLoadingDialogTask);
                  }
                  catch (Throwable t)
                  {
                     Log.e("CropActivity", "showLoadingScreenDialog()", t);
                  }
               }
            });
            progressDialog.show();

            if (handler == null)
               handler = new Handler();

            // Removing the task first keeps only one timeout pending if the dialog is shown again.
            handler.removeCallbacks(dismissLoadingDialogTask);
            handler.postDelayed(dismissLoadingDialogTask, LOADING_TIME_OUT);
         }
      }
      catch (Throwable t)
      {
         Log.e("CropActivity", "showLoadingScreenDialog()", t);
      }
   }

   /**
    * Loading timeout. Dismissing runs the dismiss listener, which nulls progressDialog; the
    * activity closes only if decoding still has not succeeded.
    */
   private Runnable dismissLoadingDialogTask = new Runnable()
   {
      @Override
      public void run()
      {
         try
         {
            if (progressDialog != null)
            {
               progressDialog.dismiss();

               if (!success)
                  closeActivityWithMessage();
            }
         }
         catch (Throwable t)
         {
            Log.e("CropActivity", "dismissLoadingDialogTask()", t);
         }
      }
   };

   /**
    * Adds an invisible child that fills the root layout. Its onSizeChanged reports window size
    * changes, giving a second relayout trigger besides onConfigurationChanged.
    */
   private void addOnSizeChangedView()
   {
      // Give a way to detect device orientation changes based on window dimension changes.
      View sizeChangedView = new View(this)
      {
         @Override
         protected void onSizeChanged(int w, int h, int oldw, int oldh)
         {
            // Comparing with the stored size skips a relayout when the new size matches the last
            // recorded metrics.
            if (initialized && (w != screenWidth || h != screenHeight))
               updateScreenSizeVariables();
         }
      };
      sizeChangedView.setLayoutParams(new AbsoluteLayout.LayoutParams(AbsoluteLayout.LayoutParams.MATCH_PARENT, AbsoluteLayout.LayoutParams.MATCH_PARENT, 0, 0));
      sizeChangedView.setVisibility(View.INVISIBLE);
      rootView.addView(sizeChangedView);
   }

   // Init ---------------------------------------------------------------------

   private void updateScreenSizeVariables()
   {
      // Metrics are refreshed first because every later step, including the instructions position,
      // reads them.
      updateScreenDimensionVariables();
      updateInstructionsLocation();

      // In card-back mode nothing else is redone while the dialog exists. In background mode the
      // layout is rebuilt, but animations, matrices and fullscreen state are touched only once the
      // dialog is gone.
      if (mode == CROP_CARDBACK_MODE)
      {
         if (progressDialog == null)
            updateCardBackScreen();
      }
      else
      {
         initViews();

         if (progressDialog == null)
         {
            // Fill-after transforms are cleared first so the rebuilt layout is not drawn with an
            // old offset and scale. A crop mode then re-expands its view to fill the new screen
            // shape.
            clearAnimations();

            portraitView.updateImageMatrix();
            landscapeView.updateImageMatrix();

            if (mode == CROP_PORTRAIT_MODE)
               applyFullscreenLayout(true);
            else if (mode == CROP_LANDSCAPE_MODE)
               applyFullscreenLayout(false);

            if (mode != SELECT_MODE)
               showCropButtons();
         }
      }
   }

   private void updateScreenDimensionVariables()
   {
      // Update screen dimension variables.
      DisplayMetrics metrics = new DisplayMetrics();
      getWindowManager().getDefaultDisplay().getMetrics(metrics);

      screenWidth = metrics.widthPixels;
      screenHeight = metrics.heightPixels;
      minDimension = Math.min(screenWidth, screenHeight);
      maxDimension = Math.max(screenWidth, screenHeight);
      // landscape is true only when the width strictly exceeds the height; a square display counts
      // as portrait.
      landscape = screenWidth > screenHeight;
   }

   /**
    * Order matters. initTextViews sets the header, label and button-section heights and
    * imageViewContainerHeight, which the container, button and preview steps read; initProgressBar
    * copies the Accept button's params, so it must follow initRoundButtons.
    */
   private void initViews()
   {
      rootView.setBackgroundColor(Color.LTGRAY);

      try
      {
         initTextViews();
         initContainerViews();
         initRoundButtons();
         initBackgroundCropViewDimensions();
         initProgressBar();
      }
      catch (Throwable t)
      {
         Log.e("CropActivity", "initViews()", t);

         closeActivityWithMessage();
      }
   }

   private void initContainerViews()
   { 
      // Example on 1080×1920 with heights 84, 129, 129 and container 695: the buffer is
      // round(32.4)=32 and containers are 1016 wide. The portrait container sits at y 213, and the
      // landscape one is stacked below at y 84+129+695+129=1037.
      containerXBuffer = Math.round(screenWidth * 0.03f);
      imageViewContainerWidth = screenWidth - containerXBuffer*2;
      portraitContainerY = headerHeight + portraitTextHeight;
      landscapeContainerY = headerHeight + portraitTextHeight + imageViewContainerHeight + landscapeTextHeight;
      int landscapeContainerX = containerXBuffer;
      // Landscape places the containers side by side. On 1920×1080 the buffer is 58 and each
      // container is (1920−232)/2=844 wide; the second starts at x 960+58=1018 and shares the
      // first one's y.
      if (landscape)
      {
         imageViewContainerWidth = (screenWidth - containerXBuffer*4)/2;
         landscapeContainerX = screenWidth / 2 + containerXBuffer;
         landscapeContainerY = portraitContainerY;
      }

      portraitContainer.setBackgroundColor(Color.WHITE);
      portraitContainer.setLayoutParams(new AbsoluteLayout.LayoutParams(imageViewContainerWidth, imageViewContainerHeight, containerXBuffer, portraitContainerY));

      landscapeContainer.setBackgroundColor(Color.WHITE);
      landscapeContainer.setLayoutParams(new AbsoluteLayout.LayoutParams(imageViewContainerWidth, imageViewContainerHeight, landscapeContainerX, landscapeContainerY));
   }

   /**
    * Runs on the worker thread. It decodes at sample size 1, falling back up to 8 on
    * out-of-memory, then a possibly downsampled copy; the first is handed to the views as the
    * original drawable and the second as the shown image.
    */
   private void initBackgroundCropViews() 
   {
      try
      {
         startRotationOffset = getImageExifRotation(imageFilePath);
         final Drawable origImageDrawable = createDrawableWithSampleSize(this, 1, 8);
         final Drawable drawable = getDrawableForDisplay(origImageDrawable);

         // If either decode returns null, the activity closes with the crop-failed flag.
         if (origImageDrawable != null && drawable != null)
         {
            // success is set before the UI runnable runs, so from here the loading dialog no
            // longer appears, and Accept, Cancel and back become usable.
            success = true;

            if (progressDialog != null)
               progressDialog.dismiss();

            runOnUiThread(new Runnable()
            {
               public void run()
               {
                  portraitView.setStartRotationOffset(startRotationOffset);
                  portraitView.setOrigImageDrawable(origImageDrawable);
                  portraitView.setImageDrawable(drawable);
                  portraitView.setBackgroundColor(Color.BLACK);
                  portraitView.setScaleType(ImageView.ScaleType.MATRIX);
                  portraitView.setOnClickListener(new View.OnClickListener()
                  {
                     public void onClick(View v)
                     {
                        clickCropViewImage(true);
                     }
                  });

                  landscapeView.setStartRotationOffset(startRotationOffset);
                  landscapeView.setOrigImageDrawable(origImageDrawable);
                  landscapeView.setImageDrawable(drawable);
                  landscapeView.setBackgroundColor(Color.BLACK);
                  landscapeView.setScaleType(ImageView.ScaleType.MATRIX);
                  landscapeView.setOnClickListener(new View.OnClickListener()
                  {
                     public void onClick(View v)
                     {
                        clickCropViewImage(false);
                     }
                  });

                  cardBackView.setVisibility(View.INVISIBLE);
                  cardBackOverlayView.setVisibility(View.INVISIBLE);

                  // Called last, after both previews have their drawables, rotation offset and
                  // matrix scale type.
                  initImageMatrices();
               }
            });
         }
         else
            closeActivityWithMessage();
      }
      catch (Throwable t)
      {
         Log.e("CropActivity", "initBackgroundCropViews()", t);

         closeActivityWithMessage();
      }
   }

   /**
    * Each preview takes 89% of its container's height (portrait) or width (landscape) and keeps
    * the screen's short-to-long ratio. On 1080×1920 with a 1016×695 container the ratio is 0.5625,
    * giving a portrait preview of 348×619 at (366, 251) and a landscape preview of 904×509 at (88,
    * 1130).
    */
   private void initBackgroundCropViewDimensions()
   {
      float aspectRatio = (float)minDimension/(float)maxDimension;

      portraitViewDefaultLayoutParams = new AbsoluteLayout.LayoutParams(0, 0, 0, 0);
      portraitViewDefaultLayoutParams.height = Math.round(imageViewContainerHeight * 0.89f);
      portraitViewDefaultLayoutParams.width = Math.round(portraitViewDefaultLayoutParams.height * aspectRatio);
      // In landscape the portrait preview is centered within the left half of the screen.
      portraitViewDefaultLayoutParams.x = (Math.round(screenWidth * (landscape ? 0.5f : 1.0f)) - portraitViewDefaultLayoutParams.width) / 2;
      portraitViewDefaultLayoutParams.y = portraitContainerY + (imageViewContainerHeight - portraitViewDefaultLayoutParams.height) / 2;
      portraitView.setLayoutParams(portraitViewDefaultLayoutParams);

      landscapeViewDefaultLayoutParams = new AbsoluteLayout.LayoutParams(0, 0, 0, 0);
      landscapeViewDefaultLayoutParams.width = Math.round(imageViewContainerWidth * 0.89f);
      landscapeViewDefaultLayoutParams.height = Math.round(landscapeViewDefaultLayoutParams.width * aspectRatio);
      // If the width-based height would exceed 89% of the container height, the landscape preview
      // is fitted by height instead, and its width is derived from the ratio.
      if (landscapeViewDefaultLayoutParams.height > imageViewContainerHeight * 0.89f)
      {
         landscapeViewDefaultLayoutParams.height = Math.round(imageViewContainerHeight * 0.89f);
         landscapeViewDefaultLayoutParams.width = Math.round((float)landscapeViewDefaultLayoutParams.height / aspectRatio);
      }
      landscapeViewDefaultLayoutParams.x = (screenWidth - landscapeViewDefaultLayoutParams.width) / 2;
      if (landscape)
      {
         // In landscape it is centered on three quarters of the screen width, the middle of the
         // right half.
         landscapeViewDefaultLayoutParams.x = Math.round(screenWidth * 0.75f - landscapeViewDefaultLayoutParams.width * 0.5f);
      }
      landscapeViewDefaultLayoutParams.y = landscapeContainerY + (imageViewContainerHeight - landscapeViewDefaultLayoutParams.height) / 2;
      landscapeView.setLayoutParams(landscapeViewDefaultLayoutParams);
   }

   private void initRoundButtons()
   {
      // Example on 1080×1920 with a 188 px button section: buttons are 378×113, yBuffer is 37 and
      // y is 1920−37−113=1770. Cancel sits at x 32 and Accept at 1080−32−378=670; landscape
      // narrows both to 26% of the width.
      int buttonWidth = Math.round(screenWidth * 0.35f);
      int buttonHeight = Math.round(buttonSectionHeight * 0.6f);
      int xBuffer = containerXBuffer;
      int yBuffer = (buttonSectionHeight - buttonHeight) / 2;
      int buttonY = screenHeight - yBuffer - buttonHeight;
      if (landscape)
         buttonWidth = Math.round(screenWidth*0.26f);
      int xAccept = screenWidth - xBuffer - buttonWidth;

      acceptButton.setRounded(minDimension*0.02f, false);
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
      acceptButton.setLayoutParams(new AbsoluteLayout.LayoutParams(buttonWidth, buttonHeight, xAccept, buttonY));

		cancelButton.setRounded(minDimension*0.02f, false);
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
      cancelButton.setLayoutParams(new AbsoluteLayout.LayoutParams(buttonWidth, buttonHeight, xBuffer, buttonY));

      initCropButtons();
   }

   private void initCropButtons()
   {
      // Crop buttons scale with the short side: on 1080×1920 each is 270×140, with a 32 px margin
      // and an 8.1 px border. The default params store only size and margin;
      // updateCropButtonLayoutParams turns them into positions.
      int cropButtonWidth = Math.round(minDimension*0.25f);
      int cropButtonHeight = Math.round(cropButtonWidth*0.52f);
      int cropButtonBuffer = Math.round(screenWidth*0.03f);
      float borderSize = cropButtonWidth * 0.03f;

      cropButtonDefaultLayoutParams = new AbsoluteLayout.LayoutParams(cropButtonWidth, cropButtonHeight, cropButtonBuffer, cropButtonBuffer);

      updateCropButtonLayoutParams();

      cropDoneButton.setRounded(minDimension*0.02f, false);
      cropDoneButton.setBackgroundColors(Color.BLACK, Color.WHITE, Color.TRANSPARENT);
      cropDoneButton.setBorder(borderSize, Color.WHITE);
      cropDoneButton.setTextColors(Color.WHITE, Color.BLACK, Color.TRANSPARENT);
      cropDoneButton.setOnClickListener(new View.OnClickListener()
      {
         public void onClick(View v)
         {
            clickCropDone();
         }
      });

      cropCancelButton.setRounded(minDimension*0.02f, false);
      cropCancelButton.setBackgroundColors(Color.BLACK, Color.WHITE, Color.TRANSPARENT);
      cropCancelButton.setBorder(borderSize, Color.WHITE);
      cropCancelButton.setTextColors(Color.WHITE, Color.BLACK, Color.TRANSPARENT);
      cropCancelButton.setOnClickListener(new View.OnClickListener()
      {
         public void onClick(View v)
         {
            clickCropCancel();
         }
      });

      cropRotateButton.setRounded(minDimension*0.02f, false);
      cropRotateButton.setBackgroundColors(Color.BLACK, Color.WHITE, Color.TRANSPARENT);
      cropRotateButton.setBorder(borderSize, Color.WHITE);
      cropRotateButton.setTextColors(Color.WHITE, Color.BLACK, Color.TRANSPARENT);
      cropRotateButton.setOnClickListener(new View.OnClickListener()
      {
         public void onClick(View v)
         {
            clickCropRotate();
         }
      });

      // Visibility follows the static mode, so the buttons reappear after a relayout in a crop
      // mode.
      if (mode == SELECT_MODE)
         hideCropButtons();
      else
         showCropButtons();
   }

   /**
    * Places Done at bottom right, Cancel at bottom left and Rotate centered, each one margin above
    * the bottom edge. On 1080×1920 that is x 778, 32 and 405 at y 1748; nothing happens until
    * initCropButtons has stored the defaults.
    */
   private void updateCropButtonLayoutParams()
   {
      if (cropButtonDefaultLayoutParams != null)
      {
         int width = cropButtonDefaultLayoutParams.width;
         int height = cropButtonDefaultLayoutParams.height;
         int cropButtonBuffer = cropButtonDefaultLayoutParams.x;

         cropDoneButton.setLayoutParams(new AbsoluteLayout.LayoutParams(width, height, screenWidth-cropButtonDefaultLayoutParams.width-cropButtonDefaultLayoutParams.x, screenHeight-height-cropButtonBuffer));
         cropCancelButton.setLayoutParams(new AbsoluteLayout.LayoutParams(width, height, cropButtonBuffer, screenHeight-height-cropButtonBuffer));
         cropRotateButton.setLayoutParams(new AbsoluteLayout.LayoutParams(width, height, Math.round((screenWidth-width)*0.5f), screenHeight-height-cropButtonBuffer));

         Shared.shrinkTextToFit(0, height * 0.55f, width * 0.93f, new TextView[] { cropDoneButton, cropCancelButton, cropRotateButton });

         // Brought to the front so the buttons stay above the fullscreen crop view.
         cropDoneButton.bringToFront();
         cropCancelButton.bringToFront();
         cropRotateButton.bringToFront();
      }
   }

   private void initTextViews()
   {
      // Portrait stacks the header, portrait label, portrait container, landscape label, landscape
      // container and buttons, and the two containers split what remains. On 1080×1920 the header
      // is 84, the labels 129 each, the buttons 188 and each container
      // (1920−84−129−129−188)/2=695.
      float textSize = screenHeight * 0.02f;
      headerHeight = Math.round(screenHeight * 0.044f);
      portraitTextHeight = Math.round(screenHeight * 0.067f);
      buttonSectionHeight = Math.round(screenHeight * 0.098f);
      landscapeTextHeight = portraitTextHeight;
      imageViewContainerHeight = (screenHeight - headerHeight - portraitTextHeight - landscapeTextHeight - buttonSectionHeight) / 2;

      int landscapeTextX = 0;
      int landscapeTextY = headerHeight + portraitTextHeight + imageViewContainerHeight;
      int textViewWidth = screenWidth;

      // Landscape puts the two labels side by side under the header, each half the width, and
      // gives a single row of containers all the remaining height: on 1920×1080 that is
      // 1080−98−148−216=618.
      if (landscape)
      {
         textSize = screenHeight * 0.04f;
         headerHeight = Math.round(screenHeight * 0.091f);
         portraitTextHeight = Math.round(screenHeight * 0.137f);
         buttonSectionHeight = Math.round(screenHeight * 0.20f);
         landscapeTextHeight = portraitTextHeight;
         imageViewContainerHeight = screenHeight - headerHeight - portraitTextHeight - buttonSectionHeight;
         textViewWidth = screenWidth / 2;
         landscapeTextX = textViewWidth;
         landscapeTextY = headerHeight;
      }

      header.setIncludeFontPadding(false);
      header.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
      header.setTextColor(Color.BLACK);
      header.setBackgroundColor(Color.WHITE);
      header.setGravity(Gravity.CENTER);
      header.setLayoutParams(new AbsoluteLayout.LayoutParams(screenWidth, headerHeight, 0, 0));

      portraitText.setIncludeFontPadding(false);
      portraitText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
      portraitText.setTextColor(Color.BLACK);
      portraitText.setGravity(Gravity.CENTER);
      portraitText.setLayoutParams(new AbsoluteLayout.LayoutParams(textViewWidth, portraitTextHeight, 0, headerHeight));

      landscapeText.setIncludeFontPadding(false);
      landscapeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
      landscapeText.setTextColor(Color.BLACK);
      landscapeText.setGravity(Gravity.CENTER);
      landscapeText.setLayoutParams(new AbsoluteLayout.LayoutParams(textViewWidth, landscapeTextHeight, landscapeTextX, landscapeTextY));
   }

   /**
    * Card-back counterpart of initBackgroundCropViewAsync; any exception from decoding or setup
    * closes the activity.
    */
   private void initCardBackScreen()
   {
      new Thread(new Runnable()
      {
         public void run()
         {
            try
            {
               initCardBackCropView();
            }
            catch (Throwable t)
            {
               Log.e("CropActivity", "initCardBackScreen()", t);

               closeActivityWithMessage();
            }
         }
      }).start();
   }

   /**
    * Card-back relayout after a size change. Each step brings its views to the front, so the
    * overlay draws above the crop buttons and the instructions, when shown, above everything; the
    * image matrix is recalculated for the new view size last.
    */
   private void updateCardBackScreen()
   {
      try
      {
         updateCardBackViewLayoutParams();
         updateCropButtonLayoutParams();
         updateCardBackOverlayLayoutParams();
         displayCropInstructions();

         cardBackView.updateImageMatrix();
      }
      catch (Throwable t)
      {
         Log.e("CropActivity", "updateCardBackScreen()", t);

         closeActivityWithMessage();
      }
   }

   private void initCardBackCropView()
   {
      // Same decode sequence as initBackgroundCropViews. On the UI thread the view is sized before
      // initImageMatrix is called.
      startRotationOffset = getImageExifRotation(imageFilePath);
      final Drawable origImageDrawable = createDrawableWithSampleSize(this, 1, 8);
      final Drawable drawable = getDrawableForDisplay(origImageDrawable);

      if (origImageDrawable != null && drawable != null)
      {
         success = true;

         if (progressDialog != null)
            progressDialog.dismiss();

         runOnUiThread(new Runnable()
         {
            public void run()
            {
               cardBackView.setBackgroundColor(Color.WHITE);
               cardBackView.setStartRotationOffset(startRotationOffset);
               cardBackView.setImageDrawable(drawable);
               cardBackView.setOrigImageDrawable(origImageDrawable);
               cardBackView.setScaleType(ImageView.ScaleType.MATRIX);
               // Scaling is enabled immediately because card-back mode has no selection step.
               cardBackView.canScale = true;
               updateCardBackViewLayoutParams();
               initCropButtons();
               initCardBackOverlayView();
               displayCropInstructions();

               cardBackView.initImageMatrix();
            }
         });
      }
      else
         closeActivityWithMessage();
   }

   private void updateCardBackViewLayoutParams()
   {
      // The view fills a portrait-shaped area at the origin and is brought above the other views.
      cardBackView.setLayoutParams(new AbsoluteLayout.LayoutParams(minDimension, maxDimension, 0, 0));
      cardBackView.bringToFront();
   }

   private void initCardBackOverlayView()
   {
      cardBackOverlayView.setImageResource(cardBackOverlayId);
      updateCardBackOverlayLayoutParams();
   }

   private void updateCardBackOverlayLayoutParams()
   {
      // Centers the overlay using its given size; for example, a 600 px wide overlay on a 1080 px
      // screen gets x = round(480/2) = 240. The params are kept because clickCropDone passes them
      // to the save call.
      int x = Math.round((screenWidth - cardBackOverlayWidth)/(float)2);
      int y = Math.round((screenHeight - cardBackOverlayHeight)/(float)2);

      cardBackOverlayLayoutParams = new AbsoluteLayout.LayoutParams(cardBackOverlayWidth, cardBackOverlayHeight, x, y);
      cardBackOverlayView.setLayoutParams(cardBackOverlayLayoutParams);
      cardBackOverlayView.bringToFront();
   }

   private void initProgressBar()
   {
      AbsoluteLayout.LayoutParams acceptButtonParams = (AbsoluteLayout.LayoutParams)acceptButton.getLayoutParams();
      // Builds a square spinner as tall as the Accept button, centered horizontally on the button
      // row: on 1080×1920 it is 113 px at x 483, y 1770.
      AbsoluteLayout.LayoutParams lp = new AbsoluteLayout.LayoutParams(acceptButtonParams.height, acceptButtonParams.height, (screenWidth - acceptButtonParams.height) / 2, acceptButtonParams.y);
      progressBar.setLayoutParams(lp);
   }

   private void initInstructionsView()
   {
      // A square panel half the short side. On 1080×1920 it is 540 px with 27 px padding and 54 px
      // text, centered at (270, 690), and it stays invisible until displayCropInstructions.
      int width = Math.round(minDimension*0.5f);
      int height = width;
      int padding = Math.round(height*0.05f);
      float textSize = height*0.1f;

      instructionsView.setBackgroundResource(Resource.DRAWABLE_CROP_INSTRUCTIONS.getID());
      instructionsView.setIncludeFontPadding(false);
      instructionsView.setPadding(padding, padding, padding, padding);
      instructionsView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
      instructionsView.setTextColor(Color.BLACK);
      instructionsView.setGravity(Gravity.TOP);
      instructionsLayoutParams = new AbsoluteLayout.LayoutParams(width, height, (screenWidth - width)/2, (screenHeight - height)/2);
      instructionsView.setLayoutParams(instructionsLayoutParams);
      instructionsView.setVisibility(View.INVISIBLE);
   }

   private void updateInstructionsLocation()
   {
      // The size derives from minDimension and does not change on rotation, so only the position
      // is recentered; the same params object is changed and reapplied.
      int x = (screenWidth - instructionsLayoutParams.width)/2;
      int y = (screenHeight - instructionsLayoutParams.height)/2;

      instructionsLayoutParams.x = x;
      instructionsLayoutParams.y = y;
      instructionsView.setLayoutParams(instructionsLayoutParams);
   }

   // Crop Activity Finish -----------------------------------------------------

   @Override
   public void finish()
   {
      // Consumes openSettingsList once and records which settings list the app should reopen,
      // chosen by the current mode.
      if (openSettingsList)
      {
         openSettingsList = false;

         if (mode == CROP_CARDBACK_MODE)
            SFLApp.setPreferencesOpenCardBackListFlag(true);
         else
            SFLApp.setPreferencesOpenBackgroundListFlag(true);
      }

      try
      {
         // Dismissing here also runs the dismiss listener, which cancels the pending timeout.
         if (progressDialog != null)
            progressDialog.dismiss();
      }
      catch (Throwable t)
      {
         Log.e("CropActivity", "finish()", t);
      }

      super.finish();
   }

   // Buttons ------------------------------------------------------------------

   private void clickAccept()
   {
      // Runs only after the image has loaded, outside a transition, and once:
      // savingBackgroundsToDisk blocks any repeat.
      if (!savingBackgroundsToDisk && !lockButtons && success)
      {
         acceptButton.setEnabled(false);
         cancelButton.setEnabled(false);
         progressBar.setVisibility(View.VISIBLE);
         savingBackgroundsToDisk = true;
         final CropActivity activity = this;

         // The portrait output is minDimension wide by maxDimension tall, and the landscape output
         // the reverse. A failure in either save sets the crop-failed flag, but the thread still
         // goes on to apply the custom background setting and finish.
         Thread saveImagesThread = new Thread(new Runnable()
         {
            public void run()
            {
               try
               {
                  portraitView.saveCroppedBackgroundImage(activity, minDimension, maxDimension, "custom_portrait.png");
                  landscapeView.saveCroppedBackgroundImage(activity, maxDimension, minDimension, "custom_landscape.png");
               }
               catch (Throwable t)
               {
                  Log.e("CropActivity", "Saving cropped background image error: ", t);

                  SFLApp.setPreferencesCropFailedMessageFlag(true);
               }

               try
               {
                  // Settings are applied on the main activity's UI thread; a failure there is only
                  // logged.
                  SFLApp.getMainActivity().runOnUiThread(new Runnable()
                  {
                     public void run()
                     {
                        try
                        {
                           SFLApp.setPreferencesCustomBackground();
                           SFLApp.newSettings();
                        }
                        catch (Throwable t)
                        {
                           Log.e("CropActivity", "SFLApp.newSettings()", t);
                        }
                     }
                  });
               }
               catch (Throwable t)
               {
                  Log.e("CropActivity", "SFLApp.getMainActivity().runOnUiThread()", t);
               }

               // Reached whether or not saving succeeded.
               finish();
            }
         });

         saveImagesThread.start();
      }
   }

   private void clickCancel()
   {
      if (!savingBackgroundsToDisk && !lockButtons && success)
      {
         // Makes finish ask for the background settings list to reopen.
         openSettingsList = true;

         finish();
      }
   }

   // Image View ---------------------------------------------------------------

   private void clickCropViewImage(boolean portraitClicked)
   {
      // Works only in selection mode. It records the tapped preview in static fields read by the
      // animation callbacks, raises it above the other, locks input for up to 1 s and animates it
      // to fill the screen; mode stays SELECT_MODE until the animation ends.
      if (!lockButtons && mode == SELECT_MODE && !savingBackgroundsToDisk)
      {
         animatePortrait = portraitClicked;
         if (portraitClicked)
         {
            animatedCropView = portraitView;
            portraitView.bringToFront();
         }
         else
         {
            animatedCropView = landscapeView;
            landscapeView.bringToFront();
         }

         lockButtons();
         startAnimation(false);
      }
   }

   private void applyFullscreenLayout(boolean portraitLayout)
   {
      try
      {
         // Saves the current matrix before resizing so Cancel can restore it. The view is then
         // sized to the full screen in its own shape, minDimension×maxDimension for portrait and
         // the reverse for landscape, and scaling is enabled.
         if (portraitLayout)
         {
            portraitView.saveCurrentImageMatrix();
            portraitView.bringToFront();
            portraitView.setLayoutParams(new AbsoluteLayout.LayoutParams(minDimension, maxDimension, 0, 0));
            portraitView.updateImageMatrix();
            portraitView.canScale = true;
         }
         else
         {
            landscapeView.saveCurrentImageMatrix();
            landscapeView.bringToFront();
            landscapeView.setLayoutParams(new AbsoluteLayout.LayoutParams(maxDimension, minDimension, 0, 0));
            landscapeView.updateImageMatrix();
            landscapeView.canScale = true;
         }
      }
      catch (Throwable t)
      {
         Log.e("CropActivity", "applyFullscreenLayout()", t);

         closeActivityWithMessage();
      }
   }

   private void applySelectionLayout(boolean portraitLayout)
   {
      try
      {
         // Returns the view to its selection-mode params and disables scaling. Hiding the crop
         // instructions here also stops them from showing again.
         if (portraitLayout)
         {
            portraitView.bringToFront();
            portraitView.setLayoutParams(portraitViewDefaultLayoutParams);
            portraitView.updateImageMatrix();
            portraitView.canScale = false;
         }
         else
         {
            landscapeView.bringToFront();
            landscapeView.setLayoutParams(landscapeViewDefaultLayoutParams);
            landscapeView.updateImageMatrix();
            landscapeView.canScale = false;
         }
         
         hideCropButtons();
         hideCropInstructions();
      }
      catch (Throwable t)
      {
         Log.e("CropActivity", "applySelectionLayout()", t);

         closeActivityWithMessage();
      }
   }

   private void initImageMatrices()
   {
      portraitView.initImageMatrix();
      landscapeView.initImageMatrix();
   }


   // Crop Buttons -------------------------------------------------------------

   private void showCropButtons()
   {
      cropCancelButton.setVisibility(View.VISIBLE);
      cropRotateButton.setVisibility(View.VISIBLE);
      cropDoneButton.setVisibility(View.VISIBLE);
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

   private void clickCropCancel()
   {
      // Card-back mode has no selection screen, so Cancel leaves the activity and asks for the
      // card-back list. Otherwise the edited matrix is discarded and the preview animates back.
      if (mode == CROP_CARDBACK_MODE)
      {
         openSettingsList = true;
         finish();
      }
      else
      {
         leaveFullscreenMode(true);
         lockButtons();
      }
   }

   private void clickCropRotate()
   {
      // Does nothing in SELECT_MODE; otherwise rotateImage is called on the view for the current
      // mode.
      if (mode == CROP_PORTRAIT_MODE)
         portraitView.rotateImage();
      else if (mode == CROP_LANDSCAPE_MODE)
         landscapeView.rotateImage();
      else if (mode == CROP_CARDBACK_MODE)
         cardBackView.rotateImage();
   }

   private void clickCropDone()
   {
      try
      {
         // Card-back Done saves on the UI thread, applies the setting and finishes, and any
         // exception from the save closes the activity with the crop-failed flag. Background Done
         // keeps the edited matrix and returns to selection.
         if (mode == CROP_CARDBACK_MODE)
         {
            cardBackView.saveCroppedCardBackImage(screenWidth, screenHeight, cardBackOverlayLayoutParams, cardBackOverlayId);

            try
            {
               SFLApp.setPreferencesCustomCardBack();
               SFLApp.newSettings();
            }
            catch (Throwable t)
            {
               Log.e("CropActivity", "SFLApp.newSettings()", t);
            }

            finish();
         }
         else
         {
            leaveFullscreenMode(false);
            lockButtons();
         }
      }
      catch (Throwable t)
      {
         Log.e("CropActivity", "clickCropDone()", t);

         closeActivityWithMessage();
      }
   }

   private void leaveFullscreenMode(boolean restoreMatrix)
   {
      // Restores the pre-crop matrix only for Cancel, then resets the layout and switches to
      // SELECT_MODE. It then runs the animation in reverse, which restores sensor orientation and
      // unlocks input when it ends.
      if (mode == CROP_PORTRAIT_MODE)
      {
         if (restoreMatrix)
            portraitView.restoreSavedImageMatrix();

         applySelectionLayout(true);
      }
      else if (mode == CROP_LANDSCAPE_MODE)
      {
         if (restoreMatrix)
            landscapeView.restoreSavedImageMatrix();

         applySelectionLayout(false);
      }

      mode = SELECT_MODE;
      startAnimation(true);
   }

   private void displayCropInstructions()
   {
      // Timeline from the first call: the panel holds at 80% opacity, at 2.5 s a 1.5 s fade from
      // 0.8 to 0 begins, and at 4 s the panel is hidden and showInstructions cleared. The timer
      // flag lets only one timeline be scheduled per instance.
      if (showInstructions)
      {
         instructionsView.setVisibility(View.VISIBLE);
         instructionsView.bringToFront();

         if (!instructionFadeTimerSet)
         {
            instructionFadeTimerSet = true;

            AlphaAnimation staticAlphaAnim = new AlphaAnimation(0.8f, 0.8f);
            staticAlphaAnim.setDuration(4000);
            instructionsView.startAnimation(staticAlphaAnim);

            instructionsView.postDelayed(new Runnable()
            {
               public void run()
               {
                  instructionsView.clearAnimation();

                  // Skipped if the panel was already hidden, for example by leaving crop mode
                  // within 2.5 s.
                  if (instructionsView.getVisibility() == View.VISIBLE)
                  {
                     AlphaAnimation fadeOutAnim = new AlphaAnimation(0.8f, 0f);
                     fadeOutAnim.setDuration(1500);
                     instructionsView.startAnimation(fadeOutAnim);
                  }
               }
            }, 2500);

            instructionsView.postDelayed(new Runnable()
            {
               public void run()
               {
                  hideCropInstructions();
               }
            }, 4000);
         }
      }
   }

   private void hideCropInstructions()
   {
      instructionsView.clearAnimation();
      instructionsView.setVisibility(View.INVISIBLE);
      showInstructions = false;
   }

   // Bitmap Actions -----------------------------------------------------------

   public static Drawable createDrawableWithSampleSize(Context context, int sampleSize, int maxSampleSize)
   {
      // Decodes imageUri at the given sample size. On OutOfMemoryError it retries at double the
      // size while that stays within maxSampleSize, so a max of 8 tries 1, 2, 4 and 8. It returns
      // null if no bitmap results, any other error occurs or the retries run out.
      Drawable drawable = null;

      try
      {
         BitmapFactory.Options o = new BitmapFactory.Options();
         o.inSampleSize = sampleSize;
         Bitmap bitmap = BitmapFactory.decodeStream(context.getContentResolver().openInputStream(imageUri), null, o);
         if (bitmap != null)
            drawable = new BitmapDrawable(context.getResources(), bitmap);
      }
      catch (OutOfMemoryError oom)
      {
         Log.e("CropActivity", "CropActivity.createDrawableWithSampleSize(" + sampleSize + ", " + maxSampleSize + ")", oom);

         if (sampleSize*2 <= maxSampleSize)
            drawable = createDrawableWithSampleSize(context, sampleSize*2, maxSampleSize);
      }
      catch (Throwable t)
      {
         Log.e("CropActivity", "CropActivity.createDrawableWithSampleSize()", t);
      }

      return drawable;
   }

   private static int roundUpToNextPowerOf2(int num)
   {
      // Gives the smallest power of two at or above num via log2 and ceil: 1920 gives log2 ≈
      // 10.91, ceil 11, result 2048.
      return 1 << (int)Math.ceil(Math.log(num)/Math.log(2));
   }

   private static int getResampleFactor(int origSize, int maxSize)
   {
      // Counts halvings until origSize fits within maxSize: 4000 against 2048 halves once to 2000,
      // so the factor is 2. A size already within maxSize gives 1, and a size of 0 ends the loop.
      int factor = 1;

      while (origSize > maxSize && origSize != 0)
      {
         origSize = origSize / 2;
         factor *= 2;
      }

      return factor;
   }

   private Drawable getDrawableForDisplay(Drawable origDrawable)
   {
      // Keeps the decoded image if its longest side fits the power of two at or above the screen's
      // long side; otherwise it decodes again with a power-of-two sample size. A 4000 px image on
      // a 1920 px screen has a 2048 limit, so it is reloaded with sample size 2 and a max of 16; a
      // null result makes the callers close the activity.
      Drawable drawable = origDrawable;

      if (origDrawable == null)
         drawable = null;
      else
      {
         int maxImageSizeAllowed = roundUpToNextPowerOf2(maxDimension);
         int maxImageDimension = Math.max(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());

         if (maxImageDimension > maxImageSizeAllowed)
         {
            int resampleFactor = getResampleFactor(maxImageDimension, maxImageSizeAllowed);
            drawable = createDrawableWithSampleSize(this, resampleFactor, resampleFactor*8);
         }
      }

      return drawable;
   }

   public static void setImageFilePath(String path)
   {
       // Must be called before the activity starts; only getImageExifRotation reads it, on the
       // loader thread.
       imageFilePath = path;
   }

   public static void setCardBackVariables(int id, int width, int height)
   {
      // Overlay values for card-back mode; the width and height are used directly as pixel sizes.
      cardBackOverlayId = id;
      cardBackOverlayWidth = width;
      cardBackOverlayHeight = height;
   }

   private static int getImageExifRotation(String filePath)
   {
      try
      {
         // Maps the EXIF orientation to 90, 180 or 270 degrees. Any other value, including
         // mirrored orientations, a missing tag or an unreadable file, gives 0.
         int orientation = (new ExifInterface(filePath)).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

         switch (orientation)
         {
            case ExifInterface.ORIENTATION_ROTATE_90:
               return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
               return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
               return 270;
         }
      }
      catch (Throwable t)
      {
         Log.i("CropActivity", "Error getting Exif orientation", t);
      }

      return 0;
   }

   public static void enableCardBackCropping()
   {
      // Selects the flow for the next launch; mode is static and read in onCreate.
      mode = CROP_CARDBACK_MODE;
   }

   public static void enableBackgroundCropping()
   {
      mode = SELECT_MODE;
   }

   public void closeActivityWithMessage()
   {
      // Sets the crop-failed preference flag before finishing; exceptions from finish are only
      // logged.
      SFLApp.setPreferencesCropFailedMessageFlag(true);

      try
      {
         finish();
      }
      catch (Throwable t)
      {
         Log.e("CropActivity", "closeActivityWithMessage()", t);
      }
   }

   // Input Handling -----------------------------------------------------------

   @Override
   public void onBackPressed()
   {
      // Ignored while loading, saving or animating. In a fullscreen crop mode back acts as crop
      // Cancel; in selection or card-back mode it requests the matching settings list and leaves
      // through super.onBackPressed.
      if (!savingBackgroundsToDisk && !lockButtons && success)
      {
         if (mode == CROP_PORTRAIT_MODE || mode == CROP_LANDSCAPE_MODE)
            clickCropCancel();
         else
         {
            openSettingsList = true;

            super.onBackPressed();
         }
      }
   }

   private void lockButtons()
   {
      // Sets the static lock and schedules its release on portraitView after 1 s. Any pending
      // release is removed first, so repeated calls restart the timer.
      lockButtons = true;
      portraitView.removeCallbacks(unlockButtonsRunnable);
      portraitView.postDelayed(unlockButtonsRunnable, BUTTON_LOCK_DURATION);
   }

   private Runnable unlockButtonsRunnable = new Runnable()
   {
      public void run()
      {
         lockButtons = false;
      }
   };

   private void unlockButtons()
   {
      // Clears the lock at once and cancels the pending timed release.
      lockButtons = false;
      portraitView.removeCallbacks(unlockButtonsRunnable);
   }

   // Animations ---------------------------------------------------------------

   private void clearAnimations()
   {
      portraitView.clearAnimation();
      landscapeView.clearAnimation();
   }

   private void startAnimation(final boolean reverse)
   {
      // Rotation is needed when the tapped preview's shape differs from the screen's: the portrait
      // preview on a landscape screen, or the landscape preview on a portrait one. The reverse
      // animation never rotates.
      boolean rotate = ((animatePortrait && landscape) || (!animatePortrait && !landscape));
      if (reverse)
         rotate = false;

      // This local shadows the landscapeView field and only records which preview is animated.
      boolean landscapeView = !animatePortrait;
      AbsoluteLayout.LayoutParams animatedCropViewDefaultLayoutParams = landscapeView ? landscapeViewDefaultLayoutParams : portraitViewDefaultLayoutParams;

      // Pivot is the view's center in its own coordinates; the integer division truncates, so a
      // 509 px height gives 254.
      float pivotX = animatedCropViewDefaultLayoutParams.width / 2;
      float pivotY = animatedCropViewDefaultLayoutParams.height / 2;

      // The scales take the preview's short and long sides to the screen's short and long sides.
      // For the 348×619 portrait preview at (366, 251) on 1080×1920, the x scale is 1080/348 ≈
      // 3.103 and the y scale 1920/619 ≈ 3.102.
      float minDimensionScale = (float)minDimension / (float)Math.min(animatedCropViewDefaultLayoutParams.width, animatedCropViewDefaultLayoutParams.height);
      float maxDimensionScale = (float)maxDimension / (float)Math.max(animatedCropViewDefaultLayoutParams.width, animatedCropViewDefaultLayoutParams.height);
      float finalScaleX = landscapeView ? maxDimensionScale : minDimensionScale;
      float finalScaleY = landscapeView ? minDimensionScale : maxDimensionScale;

      // Calculate scale distance from center
      float xTranslate, yTranslate;
      // Scaling about the center leaves the center fixed, so the scaled left and top edges follow
      // from it, and translating by their negatives moves the scaled view to the screen origin. In
      // the example the center is (540, 560.5), the left edge is 0 and the top edge about −399.5,
      // giving a translation of (0, 399).
      float viewCenterX = animatedCropViewDefaultLayoutParams.x + animatedCropViewDefaultLayoutParams.width * 0.5f;
      float viewCenterY = animatedCropViewDefaultLayoutParams.y + animatedCropViewDefaultLayoutParams.height * 0.5f;
      float scaledLeftEdge = viewCenterX - animatedCropViewDefaultLayoutParams.width * finalScaleX * 0.5f;
      float scaledTopEdge = viewCenterY - animatedCropViewDefaultLayoutParams.height * finalScaleY * 0.5f;

      xTranslate = -Math.round(scaledLeftEdge);
      yTranslate = -Math.round(scaledTopEdge);

      if (rotate)
      {
         // A 90 degree turn swaps the view's extents on screen, so the edges come from the swapped
         // sizes. For the 904×509 landscape preview at (88, 1130) on 1080×1920, the scales are ≈
         // 2.124 and 2.122, the center is (540, 1384.5), the rotated top about 424.5, and the
         // translation (0, −424).
         float rotatedScaledLeftEdge = viewCenterX - animatedCropViewDefaultLayoutParams.height * finalScaleY * 0.5f;
         float rotatedScaledTopEdge = viewCenterY - animatedCropViewDefaultLayoutParams.width * finalScaleX * 0.5f;

         xTranslate = Math.round(-rotatedScaledLeftEdge);
         yTranslate = Math.round(-rotatedScaledTopEdge);
      }

      // Start and end values.
      float startX = 0, startY = 0;
      float endX = xTranslate, endY = yTranslate;
      float startScaleX = 1, startScaleY = 1;
      float endScaleX = finalScaleX, endScaleY = finalScaleY;
      // Reverse swaps start and end, so the view shrinks from its fullscreen transform back to
      // identity.
      if (reverse)
      {
         startX = endX;     startY = endY;     endX = 0;         endY = 0;
         startScaleX = endScaleX;   startScaleY = endScaleY;   endScaleX = 1;    endScaleY = 1;
      }

      TranslateAnimation t = new TranslateAnimation(TranslateAnimation.ABSOLUTE, startX, TranslateAnimation.ABSOLUTE, endX, TranslateAnimation.ABSOLUTE, startY, TranslateAnimation.ABSOLUTE, endY);
      t.setDuration(ANIM_TIME);
      t.setFillAfter(true);

      ScaleAnimation s = new ScaleAnimation(startScaleX, endScaleX, startScaleY, endScaleY, pivotX, pivotY);
      s.setDuration(ANIM_TIME);
      s.setFillAfter(true);

      // Rotate, scale and translate run in one set with a shared interpolator; fill-after keeps
      // the final transform until the end callback clears it.
      AnimationSet set = new AnimationSet(true);
      if (rotate)
      {
         // The portrait preview turns −90 degrees and the landscape preview +90.
         int i = animatePortrait ? -1 : 1;
         RotateAnimation r = new RotateAnimation(0, i*90, pivotX, pivotY);
         r.setDuration(ANIM_TIME);
         r.setFillAfter(true);
         set.addAnimation(r);
      }
      set.addAnimation(s);
      set.addAnimation(t);
      set.setFillAfter(true);
      set.setAnimationListener(new Animation.AnimationListener()
      {
         public void onAnimationEnd(Animation animation)
         {
            // Posted so that clearing the animation and switching the layout happen after the end
            // callback has returned.
            animatedCropView.post(new Runnable()
            {
               @Override
               public void run()
               {
                  animatedCropView.clearAnimation();
                  animatedCropView.setDrawingCacheEnabled(false);
                  if (reverse)
                  {
                     setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                     unlockButtons();
                  }
                  else
                     completeFullscreenAnimation();
               }
            });
         }

         public void onAnimationRepeat(Animation animation)
         {
         }

         public void onAnimationStart(Animation animation)
         {
            // The drawing cache is on only while the animation runs; the end callback turns it
            // off.
            animatedCropView.setDrawingCacheEnabled(true);
         }
      });
      animatedCropView.startAnimation(set);
   }

   private void completeFullscreenAnimation()
   {
      // Enters the crop mode for the animated preview and swaps its animated transform for a real
      // fullscreen layout. In the rotated case the view is held turned; at 100 ms the hold is
      // cleared and orientation forced, and at 200 ms buttons and instructions appear and input
      // unlocks.
      if (animatePortrait)
      {
         mode = CROP_PORTRAIT_MODE;
         applyFullscreenLayout(true);
      }
      else
      {
         mode = CROP_LANDSCAPE_MODE;
         applyFullscreenLayout(false);
      }

      // True exactly when the forward animation rotated: portrait preview on a landscape screen,
      // or landscape preview on a portrait screen.
      if (animatePortrait == landscape)
         startAdjustmentAnimation();

      final CropView cropView = animatePortrait ? portraitView : landscapeView;

      cropView.postDelayed(new Runnable()
      {
         public void run()
         {
            cropView.clearAnimation();
            forceOrientationAfterAnimating(animatePortrait);
         }
      }, ORIENTATION_DELAY);

      cropView.postDelayed(new Runnable()
      {
         public void run()
         {
            showCropButtons();
            displayCropInstructions();
            unlockButtons();
         }
      }, CROP_BUTTON_DELAY);
   }

   // Holds the animated view at a fixed 90 degree rotation and offset.
   private void startAdjustmentAnimation()
   {
      // Applies a fixed translation to (x, y) and a fixed ±90 degree turn about that point. The 10
      // ms duration with fill-after makes it a static hold until completeFullscreenAnimation
      // clears it at 100 ms.
      float x = animatePortrait ? 0 : screenWidth;
      float y = animatePortrait ? screenHeight : 0;

      TranslateAnimation t = new TranslateAnimation(TranslateAnimation.ABSOLUTE, x, TranslateAnimation.ABSOLUTE, x, TranslateAnimation.ABSOLUTE, y, TranslateAnimation.ABSOLUTE, y);
      t.setDuration(10);
      t.setFillAfter(true);

      int i = animatePortrait ? -1 : 1;
      RotateAnimation r = new RotateAnimation(i*90, i*90, x, y);
      r.setDuration(10);
      r.setFillAfter(true);

      AnimationSet set = new AnimationSet(true);
      set.addAnimation(t);
      set.addAnimation(r);
      set.setFillAfter(true);

      animatedCropView.startAnimation(set);
   }

   private void forceOrientationAfterAnimating(boolean forcePortrait)
   {
      // Requests the orientation matching the preview and chooses the reverse variant from the
      // display's current rotation. For example, a landscape screen at ROTATION_270 with the
      // portrait preview gives REVERSE_PORTRAIT, while ROTATION_90 gives PORTRAIT.
      int deviceRotation = getWindowManager().getDefaultDisplay().getRotation();

      boolean reverse = false;
      if (landscape)
      {
         if (deviceRotation == Surface.ROTATION_180 || deviceRotation == Surface.ROTATION_270)
            reverse = true;
      }
      else
      {
         if (deviceRotation == Surface.ROTATION_90 || deviceRotation == Surface.ROTATION_180)
            reverse = true;
      }

      if (forcePortrait)
      {
         if (reverse)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
         else
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
      }
      else
      {
         if (reverse)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
         else
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
      }
   }
}
