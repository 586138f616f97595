/*
 * Base class for the daily challenge screens: full-window popups holding a green felt layout with
 * a title banner, icon and optional info button. A static list tracks each screen from
 * construction until dismiss, so the static onSizeChanged, onPause and onResume can reach all open
 * screens. Subclasses call initViews once and override layoutViews, calling super.layoutViews
 * first to get the generic frames and shared sizes. getDisplayInfo fits the felt inside the window
 * under a physical size cap and an aspect-ratio range, and recomputes only when the window size
 * changes.
 */
package com.cyreno.sfl.dailychallenge;

import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cyreno.sfl.common.MWRoundedView;
import com.cyreno.sfl.common.SFLApp;
import com.cyreno.sfl.common.SFLApp.Resource;
import com.cyreno.sfl.common.Shared;

import java.util.ArrayList;
import java.util.List;

public abstract class DailyStyleScreen {
	
	/**
	 * Cap on the longer side of the felt; a window above it gets a smaller bordered layout.
	 */
	private static final float MAX_SIZE_INCHES = 4.75f;
	/**
	 * Long-to-short ratio given to a bordered layout.
	 */
	private static final float OPTIMAL_ASPECT_RATIO = 1.6f;
	/**
	 * Allowed long-to-short ratio range; windows outside it are clamped to the nearer bound.
	 */
	private static final float MIN_ASPECT_RATIO = 1.53f;
	private static final float MAX_ASPECT_RATIO = 1.95f;
	
	public static final int DONE_BUTTON_BLUE = Color.rgb(0, 117, 255);
	public static final int MAIN_CONTENT_BACKGROUND_COLOR = Color.argb(102, 255, 255, 255);
	public static final int DETAIL_BACKGROUND_COLOR = Color.argb(128, 0, 0, 0);
	public static final int DAILY_CHALLENGE_ORANGE = Color.rgb(0xf7, 0xae, 0x1e);
	public static final int DAILY_CHALLENGE_GREEN = Color.rgb(0x50, 0xc4, 0x19);
	public static final int DAILY_CHALLENGE_RED = Color.rgb(0xc0, 0x18, 0x00);
	public static final int DAILY_CALENDAR_DAY_BACKGROUND = Color.argb(35, 0, 0, 0);
	public static final int DAILY_CALENDAR_CROWN_BACKGROUND = Color.rgb(221, 221, 221);
	public static final int GREEN_FELT_GREEN = Color.rgb(29, 122, 24);
	public static final int SOLITAIRE_YELLOW = Color.rgb(253, 205, 5);

	/**
	 * Each screen is added in the constructor and removed in dismiss.
	 */
	private static List<DailyStyleScreen> activeScreens = new ArrayList<DailyStyleScreen>();
	
	/**
	 * Kept so turnOnAnimations can restore it after a pause.
	 */
	private int animationStyle;
	private boolean shouldDimBackground;
	protected PopupWindow popupWindow;
	protected AbsoluteLayout windowLayout; // The entire thing
	protected AbsoluteLayout rootLayout; // The green felt
	protected boolean useSounds;
	protected ImageView bannerBackgroundView;
	protected TextView bannerText;
	protected MWRoundedView bannerIcon;
	protected MWRoundedView infoButton;
	protected MWRoundedView roundedBorder;
	/**
	 * These spacing and size values are set in layoutViews for subclasses to use.
	 */
	protected float bannerHeight;
	protected float bottomButtonsHeight;
	protected float horizSpacing;
	protected float vertSpacing;
	protected int maxDimension;
	protected int minDimension;
	protected int windowWidth; // Size of the window
	protected int windowHeight;
	protected int layoutWidth; // Size of the rootlayout, which may be smaller than the window due to max device size or aspect constraints
	protected int layoutHeight;
	protected boolean isPortrait;
	/**
	 * Once true, dismiss does nothing more and initViews builds nothing.
	 */
	protected boolean dismissed = false;
	protected boolean forcedAspectLayout;
	protected boolean borderedLayout;

	// These allow us to test if the dimensions have actually changed since the last time we checked
	private int prevWindowWidth = 0;
	private int prevWindowHeight = 0;
	
	/**
	 * Registers before any views exist; initViews creates them.
	 */
	public DailyStyleScreen() {
		activeScreens.add(this);
	}
	
	public synchronized void dismiss() {
		if(!dismissed) {
			try {
				activeScreens.remove(this);
				popupWindow.dismiss();
				dismissed = true;
			} catch (Throwable t) {}
		}
	}
	
	public boolean wasDismissed() {
		return dismissed;
	}
	
	/**
	 * Creates the popup window, the felt layout, the title banner and the optional info button.
	 */
	protected void initViews(int titleTextID, int titleIconID, int animationStyle, boolean shouldDimBackground, boolean showInfoButton) {
		this.animationStyle = animationStyle;
		this.shouldDimBackground = shouldDimBackground;
		
		// As in DailyChallengePrompt, the popup is shown empty first and the children are added
		// afterwards.
		if(!dismissed) {
			try {
				windowLayout = new AbsoluteLayout(SFLApp.getContext());
				popupWindow = new PopupWindow(windowLayout, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT, false);
				popupWindow.setAnimationStyle(animationStyle);
				popupWindow.setClippingEnabled(Shared.shouldPopupWindowClippingBeEnabled());
				popupWindow.showAtLocation(SFLApp.getMainActivity().getWindow().getDecorView(), Gravity.NO_GRAVITY, 0, 0);
				// The sound setting is read once here and applied to every button this class
				// makes.
				useSounds = SFLApp.isSoundsEnabled();
			
				rootLayout = new AbsoluteLayout(SFLApp.getContext());
				rootLayout.setBackgroundResource(Resource.DRAWABLE_GREEN_FELT.getID());
				windowLayout.addView(rootLayout);
				
				bannerBackgroundView = new ImageView(SFLApp.getContext());
				bannerBackgroundView.setImageResource(Resource.DRAWABLE_DAILY_STYLE_TITLE_BAR.getID());
				bannerBackgroundView.setScaleType(ScaleType.FIT_XY);		
				rootLayout.addView(bannerBackgroundView);
				
				bannerText = new TextView(SFLApp.getContext());
				bannerText.setText(titleTextID);
				bannerText.setTextColor(Color.WHITE);
				bannerText.setIncludeFontPadding(false);
				rootLayout.addView(bannerText);
				
				bannerIcon = new MWRoundedView(SFLApp.getContext());
				bannerIcon.setImage(titleIconID);
				bannerIcon.setImageZoom((float) -0.25);
				bannerIcon.setKeepImageAspectRatio(true);
				rootLayout.addView(bannerIcon);
		
				if(showInfoButton) {
					infoButton = new MWRoundedView(SFLApp.getContext());
					infoButton.setImage(Resource.DRAWABLE_DAILY_INFO_BUTTON_UP.getID(), true);
					infoButton.setImageZoom((float) -0.4);
					infoButton.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							onInfoButtonClicked();
						}
					});
					infoButton.setSoundEffectsEnabled(useSounds);
					rootLayout.addView(infoButton);
				}
			} catch(Throwable t) {
				Log.e("DailyStyleScreen", "initViews()", t);
				dismiss();
			}
		}
	}

	/**
	 * Call this in the subclass implementation if a simple Done button is desired.
	 */
	protected MWRoundedView createDoneButton() {
		// The button is added to rootLayout but given no frame; the subclass positions it. It
		// needs initViews to have created rootLayout first.
		MWRoundedView button = new MWRoundedView(SFLApp.getContext());
		button.setText(Resource.STRING_DONE.getID());
		button.setRounded(0, true);
		button.setBackgroundColors(DailyStyleScreen.DONE_BUTTON_BLUE, Color.WHITE, 0);
		button.setTextColors(Color.WHITE, DailyStyleScreen.DONE_BUTTON_BLUE, 0);
		button.setTextSizePercentage(.55f);
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onDoneClicked();
			}
		});
		button.setSoundEffectsEnabled(useSounds);
		rootLayout.addView(button);
		return button;
	}
	
	public static void onSizeChanged() {
		// A layoutViews failure calls dismiss(), which removes from this list, so a copy is
		// iterated.
		for(DailyStyleScreen screen : new ArrayList<DailyStyleScreen>(activeScreens)) {
			// Each screen's layoutViews runs, which includes subclass overrides.
			screen.layoutViews();
		}
	}
	
	private static void turnOffAnimations() {
		try {
			// The try wraps the whole loop, so an exception ends it for the remaining screens.
			for(DailyStyleScreen screen : activeScreens) {
				screen.popupWindow.setAnimationStyle(0);
				screen.popupWindow.update();
			}
		} catch (Throwable t) {}
	}

	private static void turnOnAnimations() {
		try {
			for(DailyStyleScreen screen : activeScreens) {
				screen.popupWindow.setAnimationStyle(screen.animationStyle);
				screen.popupWindow.update();
			}
		} catch (Throwable t) {}
	}
	
	/**
	 * Turn off the animations before the views are paused, and turn them back on after.
	 */
	public static void onPause() {
		turnOffAnimations();
	}
	
	public static void onResume() {
		// Subclass resume hooks run before the animations are turned back on.
		for(DailyStyleScreen screen : activeScreens) {
			screen.onActivityResume();
		}
		
		turnOnAnimations();		
	}

	public static int numActiveScreens() {
		return activeScreens.size();
	}
	
	public static boolean isAnyScreenActive() {
		return !activeScreens.isEmpty();
	}
	
	/**
	 * It is necessary to call super.layoutViews() in subclass implementations to do the generic layout.
	 */
	public void layoutViews() {
		try {
			getDisplayInfo();

			float layoutX = (windowWidth - layoutWidth) / 2F;
			float layoutY = (windowHeight - layoutHeight) / 2F;
			setFrame(rootLayout, layoutX, layoutY, layoutWidth, layoutHeight);
			// The window is dimmed only when the subclass asked for it and the felt is smaller
			// than the window; a forced-aspect layout uses the more opaque black.
			if (shouldDimBackground && (borderedLayout || forcedAspectLayout)) {
				windowLayout.setBackgroundColor(forcedAspectLayout ? 0xe6000000 : 0xd0000000);
			} else {
				windowLayout.setBackgroundColor(Color.TRANSPARENT);
			}
			if (borderedLayout) {
				// Created once and inserted at index 0, so it sits behind rootLayout. Its stroke
				// width comes from the first layoutWidth only.
				if (roundedBorder == null) {
					roundedBorder = new MWRoundedView(SFLApp.getContext());
					roundedBorder.setRounded(0, true);
					roundedBorder.setBackgroundColor(Color.GRAY);
					roundedBorder.setBorder(layoutWidth * .003f, 0xffffffff);
					windowLayout.addView(roundedBorder, 0);
				}
				// With a 921-wide felt the padding is 13.815, giving a border about 949x1502 at
				// (325.7, 529.2).
				float borderPadding = (Math.min(layoutWidth, layoutHeight) * .015f);
				float borderWidth = layoutWidth + borderPadding * 2f;
				float borderHeight = layoutHeight + borderPadding * 2f;
				float borderX = layoutX - borderPadding;
				float borderY = layoutY - borderPadding;
				setFrame(roundedBorder, borderX, borderY, borderWidth, borderHeight);
			}
			bannerHeight = Math.min(layoutWidth, layoutHeight) * .135f;
			setFrame(bannerBackgroundView, 0, 0, layoutWidth, bannerHeight);
			
			float bannerIconSize = bannerHeight;
			// The title is fitted to the banner width left after the icon slot and, if present,
			// the info button slot.
			Shared.shrinkTextToFit(0, bannerHeight * .5f, (layoutWidth - bannerIconSize - (infoButton != null ? bannerHeight : 0)), new TextView[] { bannerText });
			
			// Zero measure specs are UNSPECIFIED, so this gives the text's natural size after
			// shrinking.
			bannerText.measure(0, 0);
			float bannerTextX = (layoutWidth - bannerText.getMeasuredWidth()) / 2F; 
			float bannerTextY = (bannerHeight - bannerText.getMeasuredHeight()) / 2F;
			setFrame(bannerText, bannerTextX, bannerTextY, bannerText.getMeasuredWidth(), bannerText.getMeasuredHeight());
			// The icon sits just left of the centered title, as a square of banner height.
			setFrame(bannerIcon, bannerTextX - bannerIconSize, 0, bannerIconSize, bannerIconSize);
			// setFrame ignores a null infoButton.
			setFrame(infoButton, layoutWidth - bannerHeight, 0, bannerHeight, bannerHeight);
			horizSpacing = layoutWidth * .03f;
			vertSpacing = minDimension * .018f;
			
			bottomButtonsHeight = minDimension * .13f;
			// Set through a static method, so the value is shared rather than held per screen.
			MWRoundedView.setGlobalRoundedRadius(minDimension * .02f);
			Shared.updatePopupWindow(popupWindow);
		} catch (Throwable t) {
			Log.e("DailyStyleScreen", "layoutViews()", t);
			dismiss();
		}
	}
	
    protected void setFrame(View view, int x, int y, int w, int h) {
        if(view != null) {
            view.setLayoutParams(new AbsoluteLayout.LayoutParams(w, h, x, y));
        }
    }
    
    protected void setFrame(View view, float x, float y, float w, float h) {
        setFrame(view, Math.round(x), Math.round(y), Math.round(w), Math.round(h));
    }
    
    /**
     * The default hooks do nothing; subclasses override the ones they use.
     */
    protected void onInfoButtonClicked() {}
    
    protected void onDoneClicked() {}
    
    protected void onActivityResume() {}
	
	/**
	 * Returns whether the window size changed; when it has not, every derived field keeps its
	 * earlier value. Since the previous size starts at 0, the first call recomputes unless the
	 * window is 0x0.
	 */
	private boolean getDisplayInfo() {
		
		boolean changed = false;
		
		windowWidth = SFLApp.getWidth();
		windowHeight = SFLApp.getHeight();
		
		if(prevWindowWidth != windowWidth || prevWindowHeight != windowHeight) {
			changed = true;
			prevWindowWidth = windowWidth;
			prevWindowHeight = windowHeight;

			borderedLayout = false;
			layoutWidth = windowWidth;
			layoutHeight = windowHeight;
			
			// Taken from the window before any resizing; later steps do not change it.
			isPortrait = layoutWidth < layoutHeight;
			
			// Limit the layout to a maximum physical size in either orientation
			float dpi = (float) SFLApp.getDensity() * 160f;
			maxDimension = Math.max(layoutWidth, layoutHeight);

			// The cap is checked against the longer side, height in portrait and width in
			// landscape.
			if(isPortrait && (layoutHeight / dpi) > MAX_SIZE_INCHES) {
				// The bordered size is 97% of the cap, 4.75 * .97 = 4.6075 in, and the other side
				// follows from the 1.6 ratio.
				layoutHeight = (int) (MAX_SIZE_INCHES * .97f * dpi);
				layoutWidth = (int) (layoutHeight / OPTIMAL_ASPECT_RATIO);
				borderedLayout = true;
			} else if(!isPortrait && (layoutWidth / dpi) > MAX_SIZE_INCHES) {
				layoutWidth = (int) (MAX_SIZE_INCHES * .97f * dpi);
				layoutHeight = (int) (layoutWidth / OPTIMAL_ASPECT_RATIO);
				borderedLayout = true;
			}

			float forcedAspectRatio = -1f;
			if(!borderedLayout) {

				// If the device's aspect ratio is outside the allowed range, clamp the layout to the nearest bound
				float aspectRatio = (float)Math.max(windowWidth, windowHeight)/Math.min(windowWidth, windowHeight);
				if(aspectRatio < MIN_ASPECT_RATIO) {
					forcedAspectRatio = MIN_ASPECT_RATIO;
				}
				else if(aspectRatio > MAX_ASPECT_RATIO) {
					forcedAspectRatio = MAX_ASPECT_RATIO;
				}
				if (forcedAspectRatio > 0) {
					forcedAspectLayout = true;
					// At 600x800 the ratio is 1.33, too square, so the width becomes
					// (int)(800/1.53) = 522. At 1080x2400, density 3.5, the ratio is 2.22, so the
					// height becomes (int)(1080*1.95) = 2106.
					if (aspectRatio < forcedAspectRatio) {
						// Too square: shrink the shorter side
						if (layoutWidth < layoutHeight) {
							layoutWidth = (int)(layoutHeight / forcedAspectRatio);
						} else {
							layoutHeight = (int)(layoutWidth / forcedAspectRatio);
						}
					} else {
						// Too elongated: shrink the longer side
						if (layoutWidth < layoutHeight) {
							layoutHeight = (int)(layoutWidth * forcedAspectRatio);
						} else {
							layoutWidth = (int)(layoutHeight * forcedAspectRatio);
						}
					}
				}
			}

			// Scales down uniformly if a side still exceeds the window. E.g. 3000x400 at density 1
			// gives 737x460 bordered, so the factor is 460/400 = 1.15 and the result is 640x400.
			if(layoutWidth > windowWidth || layoutHeight > windowHeight) {
				float scaleFactor = Math.max((float) layoutWidth / (float) windowWidth, (float) layoutHeight / (float) windowHeight);  
				layoutWidth = (int) (layoutWidth / scaleFactor);
				layoutHeight = (int) (layoutHeight / scaleFactor);
			}
			
			// Derived from the final sizes, replacing the window-based maxDimension set above.
			minDimension = Math.min(layoutWidth, layoutHeight);
			maxDimension = Math.max(layoutWidth, layoutHeight);
		}
		return changed;
	}
}
