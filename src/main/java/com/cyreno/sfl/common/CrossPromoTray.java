/*
 * Builds a panel of app buttons that slides up from just above the bottom toolbar and slides back
 * down when it is closed or flung downward. The constructor builds the view tree once. layoutViews
 * then sizes every view from the screen and toolbar size and renders a background bitmap, cached
 * per orientation, with the title and each app's name drawn into it. show, hide and toggle drive a
 * four-state displayState. Moving from a still state to an animating one starts a chain of Handler
 * frames that move contentLayout until it reaches its target, and a runnable from
 * setOnHidingFinishedAction runs once the tray is fully hidden.
 */
package com.cyreno.sfl.common;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

/** This class is for displaying the cross-promotion "tray" popup. */
public class CrossPromoTray {
   /**
    * Share of trayHeight moved per elapsed 16.67 ms frame; at 0.10 a full slide takes about ten
    * frames, roughly 167 ms.
    */
   private static final float ANIM_SPEED_FACTOR = 0.10f;
   private List<AppButton> appButtonList;
   private ViewGroup parentLayout;
   private AbsoluteLayout rootClipLayout;
   private AbsoluteLayout contentLayout;
   private ImageView backgroundView;
   private MWRoundedView closeButton;
   /**
    * Shared by contentLayout, the close button and every icon, so a downward fling on any of them
    * hides the tray.
    */
   private View.OnTouchListener gestureDetectorTouchListener;
   private int trayWidth, trayHeight;

   /**
    * Starts HIDDEN and is changed only by setDisplayState and doAnimationFrame.
    */
   private DisplayState displayState;
   private Handler animHandler;
   /**
    * Uptime when the pending frame was scheduled; doAnimationFrame scales its step by the time
    * elapsed since then.
    */
   private long lastAnimFrameTime;
   /**
    * Kept until a hide animation ends, then run once and cleared.
    */
   private Runnable onHidingFinishedAction;
   /**
    * One cache per orientation, so rotating back reuses the drawing as long as its size still
    * matches.
    */
   private Bitmap backgroundPortraitBitmap, backgroundLandscapeBitmap;

   // Cached bitmap used for all buttons that have a badge.
   private Bitmap freeBadgeBitmap;

   public CrossPromoTray(ViewGroup parentLayout) {
      this.parentLayout = parentLayout;
      this.displayState = DisplayState.HIDDEN;

      // Catch exceptions so that errors here do not cause the app to fail to load.
      try {

         // Created with no Looper argument, so it binds to the constructing thread, and every
         // animation frame runs on that thread.
         animHandler = new Handler();

         // Gesture detection for hiding when flinging down.
         final GestureDetector gestureDetector = new GestureDetector(SFLApp.getContext(), new FlingGestureListener());
         gestureDetectorTouchListener = new View.OnTouchListener() {
            @Override public boolean onTouch(View v, MotionEvent event) {
               // Returning the detector's result means the view's own click handling is skipped
               // for any event the detector reports as handled.
               return gestureDetector.onTouchEvent(event);
            }
         };

         // Sits at the tray's on-screen frame; content moved below its bottom edge is clipped
         // away, which produces the slide effect.
         rootClipLayout = new AbsoluteLayout(SFLApp.getContext());
         // Stays invisible until show(), and doAnimationFrame sets it invisible again when hiding
         // ends.
         rootClipLayout.setVisibility(View.INVISIBLE);

         // When the "slide show/hide" animation is playing this is the view whose position is being changed.
         // This and contained views should be in a block that does not overlap the toolbar area at the bottom of the screen.
         contentLayout = new AbsoluteLayout(SFLApp.getContext());

         // Make the layout clickable to catch click events, so that background views in the parentLayout will not be clicked on.
         // Also include touch listener for flinging down (to hide).
         contentLayout.setClickable(true);
         contentLayout.setOnTouchListener(gestureDetectorTouchListener);

         closeButton = new MWRoundedView(SFLApp.getContext());
         closeButton.setText(SFLApp.Resource.STRING_CLOSE.getID());
         closeButton.setTextColor(Color.rgb(128, 128, 128));
         closeButton.setBackgroundColors(Color.BLACK, Color.rgb(50, 50, 50));
         closeButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
               hide();
            }
         });
         closeButton.setOnTouchListener(gestureDetectorTouchListener);

         backgroundView = new ImageView(SFLApp.getContext());
         backgroundView.setScaleType(ImageView.ScaleType.FIT_XY);

         // The order of addView sets the drawing order: background first, then the close button,
         // then the app buttons added by setupAppButtons.
         parentLayout.addView(rootClipLayout);
         rootClipLayout.addView(contentLayout);
         contentLayout.addView(backgroundView);
         contentLayout.addView(closeButton);

         // The app buttons are added at the end so that they will be on top of the background.
         setupAppButtons();

         // Both calls read appButtonList, so they must follow setupAppButtons.
         setSounds(SFLApp.isSoundsEnabled());
         layoutViews();
      }
      catch (Throwable e) {
         // The failure is only logged, and the fields assigned before it keep their values.
         Log.i("CrossPromoTray", "Exception", e);
      }
   }

   /**
    * Creates one AppButton per tray entry, each with a clickable icon, an overlay and, for badged
    * entries only, a badge view; layoutViews assigns their sizes and images later.
    */
   private void setupAppButtons() {
      appButtonList = new ArrayList<AppButton>();
      for (CrossPromoButtonData data: CrossPromo.instance().getTrayButtons()) {
         AppButton button = new AppButton();
         appButtonList.add(button);

         button.data = data;

         // Final copy so the anonymous listener can capture this button.
         final AppButton listenerButton = button;
         button.iconView = new MWRoundedView(SFLApp.getContext());
         button.iconView.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
               listenerButton.data.launch();
            }
         });
         button.iconView.setOnTouchListener(gestureDetectorTouchListener);
         contentLayout.addView(button.iconView);

         String overlayResName = button.data.isTypeTrayFeatured() ? "cross_promo_tray_button_overlay_featured" : "cross_promo_tray_button_overlay";
         button.overlayView = new ImageView(SFLApp.getContext());
         button.overlayView.setImageDrawable(Shared.getDrawableFromResourceName(SFLApp.getContext(), overlayResName));
         button.overlayView.setScaleType(ImageView.ScaleType.FIT_XY);
         contentLayout.addView(button.overlayView);

         // Unbadged entries keep a null badgeView, which layoutViews checks before placing a
         // badge.
         if (button.data.getBadgeType() != CrossPromoButtonData.BadgeType.NONE) {
            button.badgeView = new ImageView(SFLApp.getContext());
            button.badgeView.setScaleType(ImageView.ScaleType.FIT_XY);
            contentLayout.addView(button.badgeView);
         }
      }
   }

   public void setSounds(boolean enabled) {
      for (AppButton button: appButtonList) {
         button.iconView.setSoundEffectsEnabled(enabled);
      }
      closeButton.setSoundEffectsEnabled(enabled);
   }

   /**
    * Example: 1080x1920 portrait with a 150 px toolbar gives trayHeight 300 and trayY 1470. The
    * close button is 165 x 47.7 with an 18 px margin, which puts it at x 897, y 18.
    */
   public void layoutViews() {
      boolean isPortrait = SFLApp.getWidth() < SFLApp.getHeight();
      float density = Shared.getDisplayDensity();

      trayWidth = SFLApp.getWidth();
      trayHeight = SFLApp.getToolbarHeight() * 2;
      int trayY = SFLApp.getHeight() - SFLApp.getToolbarHeight() - trayHeight;
      float x, y, w, h;

      w = trayHeight * 0.55f;
      h = w * 0.289f;
      float closeMargin = trayHeight * 0.06f;
      x = trayWidth - w - closeMargin;
      y = closeMargin;

      setAbsFrame(rootClipLayout, 0, trayY, trayWidth, trayHeight);
      // Any showing state, ANIM_SHOWING included, snaps the content to 0, and a running show
      // animation then ends on its next frame; otherwise the content sits a full trayHeight down,
      // clipped out of view.
      setAbsFrame(contentLayout, 0, isShowing() ? 0 : trayHeight, trayWidth, trayHeight);
      setAbsFrame(backgroundView, 0, 0, trayWidth, trayHeight);
      setAbsFrame(closeButton, x, y, w, h);
      Shared.shrinkTextToFit(0, h * 0.70f, w * 0.75f, closeButton);
      closeButton.setRounded(h * 0.5f, false);

      Canvas backgroundCanvas = null;
      Paint backgroundPaint = null;

      // Create the background drawing.
      // If the size has changed then need to recreate the background.
      Bitmap backgroundBitmap = isPortrait ? backgroundPortraitBitmap : backgroundLandscapeBitmap;
      // The background is redrawn only when this orientation has no cached bitmap or the tray size
      // has changed.
      boolean renderBackground = backgroundBitmap == null || backgroundBitmap.getWidth() != trayWidth || backgroundBitmap.getHeight() != trayHeight;
      if (renderBackground) {
         backgroundBitmap = Bitmap.createBitmap(trayWidth, trayHeight, Bitmap.Config.ARGB_8888);

         backgroundCanvas = new Canvas(backgroundBitmap);

         backgroundPaint = new Paint();
         backgroundPaint.setColor(Color.WHITE);
         backgroundPaint.setShadowLayer(density * 0.75f, density * 1.25f, density * 1.25f, Color.BLACK);
         backgroundPaint.setTextAlign(Paint.Align.CENTER);
         backgroundPaint.setAntiAlias(true);

         // A 7 dp tile repeated over the whole tray, then the vignette and the top strip are drawn
         // over it.
         int bgTileSize = (int)Shared.convertDpToPixel(7);
         int bgTileDrawID = Shared.getDrawableID(SFLApp.getContext(), "cross_promo_tray_background_tile");
         Bitmap bgTileBmp = Shared.getBitmapFromID(bgTileDrawID, bgTileSize, 0);
         BitmapDrawable bgTileDraw = new BitmapDrawable(SFLApp.getContext().getResources(), bgTileBmp);
         bgTileDraw.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
         bgTileDraw.setBounds(0, 0, trayWidth, trayHeight);
         bgTileDraw.draw(backgroundCanvas);

         Drawable bgVignette = Shared.getDrawableFromResourceName(SFLApp.getContext(), "cross_promo_tray_vignette");
         bgVignette.setBounds(0, 0, trayWidth, trayHeight);
         bgVignette.draw(backgroundCanvas);

         // The top strip is 4% of the height, rounded up so it keeps at least one pixel.
         int bgTopHeight = (int)Math.ceil(trayHeight * 0.04);
         Drawable bgTop = Shared.getDrawableFromResourceName(SFLApp.getContext(), "cross_promo_tray_top");
         bgTop.setBounds(0, 0, trayWidth, bgTopHeight);
         bgTop.draw(backgroundCanvas);

         float textSize = trayHeight * 0.15f;
         // The centered title spans from trayWidth - 0.95x to 0.95x, so it ends before the close
         // button at x. Example: 1.9*897 - 1080 = 624.3 px.
         float textWidth = 1.9f * x - trayWidth;
         String title = SFLApp.Resource.STRING_CROSS_PROMO_TRAY_TITLE.getString();
         drawTrayText(title, backgroundCanvas, backgroundPaint, textSize, textWidth, trayWidth / 2.0f, trayHeight * 0.095f);
      }

      // Featured buttons are twice as wide as normal buttons, and the text underneath
      // may span the button width plus part of the spacing on each side.

      float BUTTON_SPACING_MIN = trayHeight * 0.10f;
      float BUTTON_SPACING_MAX = trayHeight * 0.252f;
      float BUTTON_SIZE_FACTOR = 0.40f;
      float BUTTON_BADGE_SIZE_FACTOR = 0.43f;

      // Counts the gaps: one before each button plus one after the last.
      int spacesNeed;
      float allButSpacingWidth;
      float buttonSize;
      float buttonSpacing;

      // Shrink the buttons until the spacing between them is large enough or they reach the minimum size.
      do {
         // Example: trayHeight 300, width 1080, three normal buttons and one featured. buttonSize
         // is 120 and the buttons take 600 px; spacing is min(480/5, 75.6) = 75.6, which is at
         // least the minimum of 30, so the loop stops after one pass. The factor shrinks by 5% per
         // pass and is below 0.20 after 14 passes.
         buttonSize = trayHeight * BUTTON_SIZE_FACTOR;
         allButSpacingWidth = 0.0f;
         spacesNeed = 1;

         for (AppButton button: appButtonList) {
            allButSpacingWidth += (button.data.isTypeTrayFeatured()) ? buttonSize * 2 : buttonSize;
            spacesNeed++;
         }

         buttonSpacing = Math.min((trayWidth - allButSpacingWidth) / spacesNeed, BUTTON_SPACING_MAX);
         // This runs on the final pass as well, so after the loop the factor is 0.95 times the one
         // that sized the buttons (0.38 in the example).
         BUTTON_SIZE_FACTOR *= 0.95f;
      } while (buttonSpacing < BUTTON_SPACING_MIN && BUTTON_SIZE_FACTOR > 0.20f);

      // Only the inner gaps (button count minus one) are counted, so the row is centered. Example:
      // 600 + 75.6*3 = 826.8, so x starts at 126.6.
      float totalWidth = allButSpacingWidth + buttonSpacing * (spacesNeed - 2);
      x = (trayWidth - totalWidth) / 2.0f;
      // Lowers the row by half of the size lost to shrinking. Example: 300*(0.35 + 0.01) = 108.
      y = trayHeight * (0.35f + (0.40f - BUTTON_SIZE_FACTOR) * 0.5f);

      float bw, bh;

      for (AppButton button: appButtonList) {
         // The overlay is a little larger than the icon, centered horizontally and top-aligned.
         // Example: a 120 px normal icon gets an overlay 133.7 px wide starting 6.86 px left of
         // the icon.
         final float BUTTON_OVERLAY_FACTOR_X = button.data.isTypeTrayFeatured() ? 1.0567f : 1.1143f;
         final float BUTTON_OVERLAY_FACTOR_Y = button.data.isTypeTrayFeatured() ? 1.12f : BUTTON_OVERLAY_FACTOR_X;
         w = bw = button.data.isTypeTrayFeatured() ? buttonSize * 2 : buttonSize;
         h = bh = buttonSize;
         setAbsFrame(button.iconView, x, y, bw, bh);
         // The icon image is loaded only on the first layout, and later layouts keep it even when
         // the size changes.
         if (button.iconView.getImage() == null) {
            button.iconView.setImage(button.data.getButtonGraphic().getBitmap(Math.round(bw), Math.round(bh)), true);
         }
         setAbsFrame(button.overlayView, x - (w * BUTTON_OVERLAY_FACTOR_X - w) / 2.0f, y, w * BUTTON_OVERLAY_FACTOR_X, h * BUTTON_OVERLAY_FACTOR_Y);
         if (button.badgeView != null) {
            w = BUTTON_BADGE_SIZE_FACTOR * buttonSize;
            h = BUTTON_BADGE_SIZE_FACTOR * buttonSize;
            // Built once at the first badge size and shared by all badge views; 26 and 53 are
            // passed to MWImage as its width sizes.
            if (freeBadgeBitmap == null) {
               freeBadgeBitmap = new MWImage("cross_promo_tray_badge_free_", 26, 53).getBitmap(Math.round(w));
            }
            button.badgeView.setImageBitmap(freeBadgeBitmap);
            // Shifted up and left by 23% of its size so that it overlaps the icon's top-left
            // corner.
            setAbsFrame(button.badgeView, x - w * 0.23f, y - h * 0.23f, w, h);
         }

         if (renderBackground) {
            // Draw the name of the app as text.

            float margin = buttonSpacing * 0.45f;

            float textSize = buttonSize * 0.30f;
            // Lets the name run into 45% of the gap on each side.
            float textWidth = bw + margin * 2;
            String dispName = SFLApp.getString(button.data.getAppDisplayNameID());

            drawTrayText(dispName, backgroundCanvas, backgroundPaint, textSize, textWidth, x + bw / 2.0f, y + buttonSize * 1.15f);
         }

         x += buttonSpacing + bw;
      }

      // Caches the freshly drawn bitmap under the current orientation.
      if (renderBackground) {
         if (isPortrait) {
            backgroundPortraitBitmap = backgroundBitmap;
         }
         else {
            backgroundLandscapeBitmap = backgroundBitmap;
         }
      }
      backgroundView.setImageBitmap(backgroundBitmap);
   }

   /**
    * desiredWidth is used as the starting text size; the text shrinks to fit maxWidth and is
    * centered on centerX by the paint's CENTER alignment.
    */
   private static void drawTrayText(String text, Canvas canvas, Paint paint, float desiredWidth, float maxWidth,
                                    float centerX, float topY) {
      float size = Shared.shrinkTextToFit(0, desiredWidth, maxWidth, text);
      paint.setTextSize(size);
      Rect bounds = new Rect();
      paint.getTextBounds(text, 0, text.length(), bounds);
      float yAdj = (desiredWidth - paint.getTextSize()) * 0.4f;
      // Subtracting bounds.top, which is negative, turns topY into a baseline. yAdj moves shrunken
      // text down by 40% of the size it lost.
      canvas.drawText(text, Math.round(centerX), Math.round(topY - bounds.top + yAdj), paint);
   }

   public void toggle() {
      if (isShowing()) {
         hide();
      }
      else {
         show();
      }
   }

   /**
    * From ANIM_HIDING this reverses the slide from its current position, because the running frame
    * chain picks up the new state.
    */
   public void show() {
      if (!isShowing()) {
         rootClipLayout.setVisibility(View.VISIBLE);
         rootClipLayout.bringToFront();
         setDisplayState(DisplayState.ANIM_SHOWING);
      }
   }

   public void hide() {
      if (isShowing()) {
         setDisplayState(DisplayState.ANIM_HIDING);
      }
   }

   /**
    * A HIDDEN tray runs the action at once; otherwise the action replaces any stored one, so only
    * the latest runs when hiding ends.
    */
   public void setOnHidingFinishedAction(Runnable hideFinishedAction) {
      if (displayState == DisplayState.HIDDEN) {
         hideFinishedAction.run();
      }
      else {
         onHidingFinishedAction = hideFinishedAction;
      }
   }

   public boolean isShowing() {
      return displayState == DisplayState.ANIM_SHOWING || displayState == DisplayState.SHOWING;
   }

   public boolean isAnimating() {
      return displayState == DisplayState.ANIM_SHOWING || displayState == DisplayState.ANIM_HIDING;
   }

   private void setDisplayState(DisplayState newState) {
      // The frame chain starts only on a change from a still state to an animating one; while
      // already animating, the pending frame continues with the new state. Clearing the Handler
      // first drops any stale frame.
      if (!isAnimating() && (newState == DisplayState.ANIM_SHOWING || newState == DisplayState.ANIM_HIDING)) {
         animHandler.removeCallbacksAndMessages(null);
         scheduleAnimFrame();
      }

      // Assigned after scheduling, but the frame runs 15 ms later and reads this new state.
      displayState = newState;
   }

   private void scheduleAnimFrame() {
      lastAnimFrameTime = SystemClock.uptimeMillis();
      animHandler.postDelayed(new Runnable() {
         public void run() {
            doAnimationFrame();
         }
      }, 15);
   }

   private void doAnimationFrame() {
      int destinationY = 0;

      if (isAnimating()) {

         AbsoluteLayout.LayoutParams contentFrame = (AbsoluteLayout.LayoutParams)contentLayout.getLayoutParams();
         boolean isShow = displayState == DisplayState.ANIM_SHOWING;

         destinationY = !isShow ? trayHeight : 0;

         int y = contentFrame.y;
         // Elapsed time in 60 Hz frames, capped at 2 so a stall moves at most 20% of the tray.
         // Example: 33 ms gives 1.98, a step of round(0.1*1.98*300) = 59 px.
         float framesPassed = Math.min((SystemClock.uptimeMillis() - lastAnimFrameTime) / 16.6667f, 2.0f);
         y += Math.round((isShow ? -1 : 1) * ANIM_SPEED_FACTOR * framesPassed * trayHeight);

         // Any overshoot is clamped to the destination.
         if ((isShow && y <= destinationY) || (!isShow && y >= destinationY)) {
            // Animation complete.
            y = destinationY;
            displayState = isShow ? DisplayState.SHOWING : DisplayState.HIDDEN;
            if (displayState == DisplayState.HIDDEN) {
               // The action runs and is cleared before the tray becomes invisible.
               if (onHidingFinishedAction != null) {
                  onHidingFinishedAction.run();
                  onHidingFinishedAction = null;
               }
               rootClipLayout.setVisibility(View.INVISIBLE);
            }
         }
         else {
            // Not done.
            scheduleAnimFrame();
         }

         // The new y takes effect only once the layout params are set again.
         contentFrame.y = y;
         contentLayout.setLayoutParams(contentFrame);
      }
   }

   public void bringToFront() {
      rootClipLayout.bringToFront();
   }

   /**
    * A null view is ignored.
    */
   private static void setAbsFrame(View view, int x, int y, int w, int h) {
      if (view != null) {
         view.setLayoutParams(new AbsoluteLayout.LayoutParams(w, h, x, y));
      }
   }

   private static void setAbsFrame(View view, float x, float y, float w, float h) {
      setAbsFrame(view, Math.round(x), Math.round(y), Math.round(w), Math.round(h));
   }

   private class AppButton {
      CrossPromoButtonData data;
      MWRoundedView iconView;
      ImageView overlayView, badgeView;
   }

   private enum DisplayState {
      HIDDEN, ANIM_SHOWING, SHOWING, ANIM_HIDING
   }

   private class FlingGestureListener extends GestureDetector.SimpleOnGestureListener {
      @Override
      public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
         // Hides only on a downward fling that is faster vertically than horizontally.
         if (velocityY > 0) {
            if (velocityY > Math.abs(velocityX)) {
               hide();
            }
         }
         return super.onFling(e1, e2, velocityX, velocityY);
      }
   }

}
