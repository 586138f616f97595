/*
 * Builds and drives the in-game bottom toolbar: one image button and one text label per
 * ToolbarButtonType, added with this background view to a shared AbsoluteLayout. Sizes and
 * positions come from the in-game XML layout through each type's layer and text names, and
 * layoutViews reruns whenever setSize sees new screen dimensions. Taps go through
 * toolbarButtonClicked to the ToolbarListener, a downward fling over any part hides the bar, and
 * show/hide slide the whole layout by translationY while asking the main view to refresh card
 * spreads. A Handler-driven FlashTask pulses a white tint on the menu or auto-complete button, and
 * optional badges sit on a button's top-right corner.
 */
package com.cyreno.freecell;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.animation.ValueAnimator.AnimatorUpdateListener;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyreno.sfl.common.CrossPromo;
import com.cyreno.sfl.common.SFLApp;
import com.cyreno.sfl.common.SFLFancyPants;
import com.cyreno.sfl.common.SFLPopupViewManager;
import com.cyreno.sfl.common.Shared;
import com.cyreno.tools.OnBoardingManager;

public class Toolbar extends View
{
	private static final float BADGE_HEIGHT_RATIO_OF_BUTTON_SIZE = 0.30f;	// Should be < 1. If > 1, the text won't fit inside the badge.
	private static final float BADGE_HEIGHT_RATIO = 1.0f;					// Scale the badge height compared to the original xml design. 
	private static final float BADGE_TEXT_PADDING_RATIO = 1.3f;				// Set padding so the text doesn't fill the badge.
	
	/**
	 * Each constant maps to names looked up in the in-game XML layout and to its label string; a
	 * constant's ordinal is its index in toolbarButtons.
	 */
	public enum ToolbarButtonType
	{
		MORE_GAMES,
		SETTINGS,
		GOALS,
		MENU,
		HINT,
		UNDO,
		AUTO_COMPLETE;

		public String getLayerName()
		{
			switch (this)
			{
			// MORE_GAMES and SETTINGS share a layer and text slot, as do UNDO and AUTO_COMPLETE,
			// so each pair occupies the same spot and only the visibility calls decide which one
			// is seen.
			case MORE_GAMES:
				return "OMIT_Btn_InGame_Toolbar_";
			case SETTINGS:
				return "OMIT_Btn_InGame_Toolbar_";
			case GOALS:
				return "OMIT_Btn_InGame_Toolbar_2";
			case MENU:
				return "OMIT_Btn_InGame_Toolbar_3";
			case HINT:
				return "OMIT_Btn_InGame_Toolbar_4";
			case UNDO:
				return "OMIT_Btn_InGame_Toolbar_5";
			case AUTO_COMPLETE:
				return "OMIT_Btn_InGame_Toolbar_5";
			}
			// Every constant has a case above, so this fallback is not reached.
			return "";
		}
		
		public String getImageName()
		{
			switch (this)
			{
			case MORE_GAMES:
				return "Btn_InGame_Bar_MoreGames_";
			case SETTINGS:
				return "Btn_InGame_Bar_Settings_";
			case GOALS:
				return "Btn_InGame_Bar_Goals_";
			case MENU:
				return "Btn_InGame_Bar_Menu_";
			case HINT:
				return "Btn_InGame_Bar_Hint_";
			case UNDO:
				return "Btn_InGame_Bar_Undo_";
			case AUTO_COMPLETE:
				return "Btn_InGame_Bar_AutoComplete_";
			}
			return "";
		}
		
		public String getTextViewName()
		{
			switch (this)
			{
			case MORE_GAMES:
				return "Text_Toolbar_";
			case SETTINGS:
				return "Text_Toolbar_";
			case GOALS:
				return "Text_Toolbar_2";
			case MENU:
				return "Text_Toolbar_3";
			case HINT:
				return "Text_Toolbar_4";
			case UNDO:
				return "Text_Toolbar_5";
			case AUTO_COMPLETE:
				return "Text_Toolbar_5";
			}
			return "";
		}
		
		public int getStringResourceId()
		{
			switch (this)
			{
			case MORE_GAMES:
				return R.string.toolbar_games;
			case SETTINGS:
				return R.string.menu_settings;
			case GOALS:
				return R.string.goals;
			case MENU:
				return R.string.menu_play;
			case HINT:
				return R.string.menu_hints;
			case UNDO:
				return R.string.menu_undo;
			case AUTO_COMPLETE:
				return R.string.menu_complete;
			}
			return 0;
		}
	}
	
	/**
	 * Holds the views for one button type; badge stays null until addBadge creates it and returns
	 * to null in removeBadge.
	 */
	private static class ToolbarButton
	{
		public ToolbarButtonType type;
		public ImageView button;
		public TextView label;
		public TextView badge;
		
		public ToolbarButton(ToolbarButtonType type)
		{
			this.type = type;
		}
	}
	
	/**
	 * Length of one flash period in milliseconds.
	 */
	private static final int FLASH_CYCLE = 1000;
	/**
	 * Fraction of the cycle spent brightening, and again fading, so a flash lasts 0.4 of the cycle
	 * (400 ms) and the rest is dark.
	 */
	private static final float FLASH_LENGTH = 0.2f;
	/**
	 * Peak alpha (out of 255) of the white overlay at the top of a flash.
	 */
	private static final int FLASH_OPACITY = 230;
	/**
	 * Item id accepted by the tutorial lookup methods at the end of the class.
	 */
	public static final int HINT_BUTTON_ID = 0;
	
	/**
	 * Last size passed to setSize; both start at 0, so the first nonzero size triggers a layout
	 * pass.
	 */
	private int screenWidth;
	private int screenHeight;
	/**
	 * Copied from the background's layout params in layoutViews; height is also the distance hide
	 * slides the bar down.
	 */
	private int width;
	private int height;

	/**
	 * Set by show and hide; clicks are ignored while false.
	 */
	public boolean visible;
	
	private ViewGroup layout;
	private Context context;
	private ToolbarListener listener;
	private ToolbarButton[] toolbarButtons;
	/**
	 * Chooses which button FlashTask tints: the menu button when true, otherwise the auto-complete
	 * button.
	 */
	private boolean playFlashing;
	/**
	 * Static, so it is shared by every Toolbar instance; the constructor resets it.
	 */
	public static boolean autoCompleteShown;
	/**
	 * Null when no flash loop is running; FlashTask nulls it when it stops itself.
	 */
	private Handler animHandler;

	public Toolbar(Context context, ViewGroup layout, int width, int height, ToolbarListener listener)
	{
		super(context);
		
		this.context = context;
		this.layout = layout;
		this.listener = listener;
		
		autoCompleteShown = false;
		
		///// Setup buttons
		toolbarButtons = new ToolbarButton[ToolbarButtonType.values().length];
		
		for (final ToolbarButtonType buttonType : ToolbarButtonType.values())
		{
			toolbarButtons[buttonType.ordinal()] = new ToolbarButton(buttonType);
		}
		
		// A tap on the bar's background only closes the cross-promo tray.
		setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) {
				MWView.hideCrossPromoTray();
			}
		});
		
		final GestureDetector gestureDetector = new GestureDetector(SFLApp.getContext(), new FlingGestureListener());
		
		gestureDetectorTouchListener = new OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				return gestureDetector.onTouchEvent(event);
			}
		};
		
		// Must be assigned before setupViews, because setupButtons attaches this same listener to
		// every button and label.
		setOnTouchListener(gestureDetectorTouchListener);
		
		setupViews();
		
		setSize(width, height);
	}
	
	/**
	 * Shared fling detector hook for the background, buttons and labels, so a downward fling over
	 * any of them hides the toolbar.
	 */
	private View.OnTouchListener gestureDetectorTouchListener;
	
	private class FlingGestureListener extends GestureDetector.SimpleOnGestureListener
	{
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
		{
			// Don't hide on upwards flings.
			if (velocityY > 0) {
				// Screen y grows downward, so positive velocityY is a downward fling; it must also
				// be mostly vertical, e.g. vx=300, vy=800 hides but vx=900, vy=800 does not.
				if (velocityY > Math.abs(velocityX))
					hide(true);
			}

			// Returns the base class result, so the fling is not reported as consumed.
			return super.onFling(e1, e2, velocityX, velocityY);
		}
	};
	
	private void setupViews()
	{
		// Added first so it is the bottom child, drawn under the buttons; it is also shifted by
		// offSetAllChildViews like the others.
		layout.addView(this);
		
		setupButtons();
		// Starting state: auto-complete hidden and undo disabled until enableUndoButton is called.
		removeAutoComplete();
		disableToolbarButton(ToolbarButtonType.UNDO);
	}
	
	private void setupButtons()
	{
		for (final ToolbarButton toolbarButton : toolbarButtons)
		{
			toolbarButton.button = new ImageView(context)
			{
				@Override
				public boolean onTouchEvent(MotionEvent event)
				{
					// The framework skips OnTouchListener on disabled views but still calls
					// onTouchEvent, so disabled buttons forward here to keep fling detection;
					// enabled ones get it through the listener set below.
					if (!isEnabled())
						return gestureDetectorTouchListener.onTouch(this, event);
					else
						return super.onTouchEvent(event);
				}
			};
			toolbarButton.button.setScaleType(ImageView.ScaleType.FIT_CENTER);
			// When the button is disabled, there are no touch events. So we pass the values to detect up/down swipes.
			toolbarButton.button.setOnTouchListener(gestureDetectorTouchListener);
			toolbarButton.button.setOnClickListener(new OnClickListener()
			{
				public void onClick(View v)
				{
					// Icon and label both route to the same handler, so either can be tapped.
					toolbarButtonClicked(toolbarButton.type);
				}
			});
			layout.addView(toolbarButton.button);
			
			toolbarButton.label = new TextView(context);
			toolbarButton.label.setSingleLine();
			// Text is set once here; size and position are applied later in layoutViews.
			toolbarButton.label.setText(toolbarButton.type.getStringResourceId());
			// When the button is disabled, there are no touch events. So we pass the values to detect up/down swipes.
			toolbarButton.label.setOnTouchListener(gestureDetectorTouchListener);
			toolbarButton.label.setOnClickListener(new OnClickListener()
			{
				public void onClick(View v)
				{
					toolbarButtonClicked(toolbarButton.type);
				}
			});

			layout.addView(toolbarButton.label);
		}
		
		// If the cross promo tray is enabled, the MORE_GAMES button takes the place of the SETTINGS button.
		if (CrossPromo.instance().isTrayEnabled())
		{
			removeToolbarButton(ToolbarButtonType.SETTINGS);
		}
		else
		{
			removeToolbarButton(ToolbarButtonType.MORE_GAMES);
		}
	}

	private void layoutViews()
	{
		// Background
		MWView.inGameXmlLayout.setViewParams(this, "Img_InGame_Toolbar_BG_", true);
		
		// Read after setViewParams so width, height and the offset reflect the current
		// orientation.
		AbsoluteLayout.LayoutParams toolbarParams = (AbsoluteLayout.LayoutParams) getLayoutParams();
		width = toolbarParams.width;
		height = toolbarParams.height;
		
		int x = toolbarParams.x;
		// Top of the background in the XML design; every child is shifted up by this so the
		// layout's own top becomes y=0.
		int yOffset = toolbarParams.y;
		
		
		float minTextSize = Float.MAX_VALUE;
		float maxTextSize = Float.MIN_VALUE;
		
		// Set up the size of the buttons
		for(final ToolbarButton toolbarButton : toolbarButtons)
		{
			// Set the button size and position.
			MWView.inGameXmlLayout.setViewParams(toolbarButton.button, toolbarButton.type.getLayerName());
			// screenWidth < screenHeight selects the portrait variant of the drawables.
			toolbarButton.button.setImageDrawable(SFLFancyPants.getButtonDrawables(toolbarButton.button, toolbarButton.type.getImageName(), screenWidth < screenHeight, true));
			
			// Set the label parameters and position.
			MWView.inGameXmlLayout.setTextViewParams(toolbarButton.label, toolbarButton.type.getTextViewName(), true);
			
			minTextSize = Math.min(minTextSize, toolbarButton.label.getTextSize());
			maxTextSize = Math.max(maxTextSize, toolbarButton.label.getTextSize());

			// Existing badges are re-laid out so they follow the button's new position and size.
			if (toolbarButton.badge != null)
				layoutBadge(toolbarButton);
		}

		// If the saved textViewSizes are within 0.25f, ignore it, otherwise change to lower text size. This is done so that button labels are consistent on all buttons.
		if (Math.abs(maxTextSize - minTextSize) > 0.25f)
		{
			for(final ToolbarButton toolbarButton : toolbarButtons)
			{
				toolbarButton.label.setTextSize(TypedValue.COMPLEX_UNIT_PX, minTextSize);
			}
		}

		// Change all the child views y's by a single value so the layout is in the correct place.
		offSetAllChildViews(yOffset);
		
		// Set the absolute layout
		layout.setLayoutParams(new AbsoluteLayout.LayoutParams(screenWidth, height, 0, screenHeight - height));
	}
	
	/**
	 * Edits each child's existing params in place, including this view and any badges.
	 */
	private void offSetAllChildViews(int yOffset)
	{
		for (int i = 0; i < layout.getChildCount(); i++)
		{
			((AbsoluteLayout.LayoutParams)(layout.getChildAt(i).getLayoutParams())).y -= yOffset;
		}
	}
	
	private void toolbarButtonClicked(final ToolbarButtonType buttonType)
	{
		// Clicks are dropped without a listener, while the bar is hidden, or while cards are being
		// dealt.
		if (listener != null && visible && !MWView.dealing)
		{			
			// Every button except MORE_GAMES closes the cross-promo tray before acting.
			if (buttonType != ToolbarButtonType.MORE_GAMES)
				MWView.hideCrossPromoTray();
			
			switch (buttonType)
			{
			case MORE_GAMES:
				listener.moreGames();
				break;
			case SETTINGS:
				listener.settings();
				break;
			case GOALS:
				listener.goals();
		        FreeCell.logEvent("ToolBarGoals");
				break;
			case MENU:
				listener.play();
				break;
			case HINT:
				listener.hints();
				break;
			case UNDO:
				listener.undo();
				break;
			case AUTO_COMPLETE:
				listener.autoComplete();
		        FreeCell.logEvent("ToolBarComplete");
		        break;
			}
		}
	}
	
	private void disableToolbarButton(ToolbarButtonType button)
	{
		// A disabled button stays visible, but its click listener no longer fires.
		toolbarButtons[button.ordinal()].button.setEnabled(false);
	}
	
	private void enableToolbarButton(ToolbarButtonType button)
	{
		toolbarButtons[button.ordinal()].button.setEnabled(true);
	}
	
	public int getToolbarHeight()
	{
		// Background height from the last layout pass; 0 until a layout has run.
		return height;
	}
	
	public void setSounds(boolean play)
	{
		// Loop through the buttons, setting the sounds, if required, for each button.
		for(final ToolbarButton button : toolbarButtons) {
			button.button.setSoundEffectsEnabled(play);
			button.label.setSoundEffectsEnabled(play);
		}
	}
	
	public void showCompleteButton()
	{
		try
		{
			// Acts only on the first call until removeAutoComplete clears the flag; any exception
			// is swallowed.
			if (!autoCompleteShown)
			{
				autoCompleteShown = true;
				showToolbarButton(ToolbarButtonType.AUTO_COMPLETE);
				
				// Restarts the flash loop, which tints auto-complete unless the play button is
				// flashing.
				startFlashingButtons();
			}
		}
		catch(Throwable ignored){}
	}
	
	public void removeAutoComplete()
	{
		removeToolbarButton(ToolbarButtonType.AUTO_COMPLETE);
		autoCompleteShown = false;
	}
	
	public void enableHintButton()
	{
		enableToolbarButton(ToolbarButtonType.HINT);
	}

	public void disableHintButton()
	{
		disableToolbarButton(ToolbarButtonType.HINT);
	}
	
	public void enableUndoButton()
	{
		enableToolbarButton(ToolbarButtonType.UNDO);
	}

	public void disableUndoButton()
	{
		disableToolbarButton(ToolbarButtonType.UNDO);
	}
	
	public void showUndo()
	{
		showToolbarButton(ToolbarButtonType.UNDO);
	}
	
	public void removeUndo()
	{
		removeToolbarButton(ToolbarButtonType.UNDO);
	}
	
	private void showToolbarButton(ToolbarButtonType button)
	{
		// VISIBLE and INVISIBLE keep layout space, so the other buttons never shift.
		toolbarButtons[button.ordinal()].button.setVisibility(View.VISIBLE);
		toolbarButtons[button.ordinal()].label.setVisibility(View.VISIBLE);
	}
	
	private void removeToolbarButton(ToolbarButtonType button)
	{
		toolbarButtons[button.ordinal()].button.setVisibility(View.INVISIBLE);
		toolbarButtons[button.ordinal()].label.setVisibility(View.INVISIBLE);
	}
	
	public void addBadge(ToolbarButtonType button, String text)
	{
		ToolbarButton toolbarButton = getToolbarButton(button);
		
		// The badge view is created once and reused; later calls only replace its text and redo
		// the layout.
		if (toolbarButton.badge == null) {
			toolbarButton.badge = new TextView(context);
			toolbarButton.badge.setSingleLine();
			toolbarButton.badge.setTextColor(Color.WHITE);
			toolbarButton.badge.setGravity(Gravity.CENTER);
			toolbarButton.badge.setTypeface(Typeface.DEFAULT_BOLD);
			toolbarButton.badge.setIncludeFontPadding(false); // Don't pad the top and bottom of text, otherwise it gets clipped
			layout.addView(toolbarButton.badge);
		}
		
		toolbarButton.badge.setText(text);
		layoutBadge(toolbarButton);
	}
	
	/*
	 * Method to layout badge size and position
	 */
	
	private void layoutBadge(ToolbarButton toolbarButton)
	{
		// Sizes the badge to the drawn icon, not the button bounds, because FIT_CENTER letterboxes
		// the drawable; e.g. a 100x100 button with a 200x100 drawable draws an icon 50 high,
		// giving font 15px, badge height half the indicator height, and y moved down 25px to the
		// icon's top edge.
		if(toolbarButton.badge != null) {
			// Get button's absolute position and size.
			Rect buttonAbsolutePos = Shared.getAbsParamsRect(toolbarButton.button);

			// The button can resize and fit to the width or height, this factors in this ratio and resizes the icon accordingly.
			float drawableAspectRatio = (float) toolbarButton.button.getDrawable().getIntrinsicWidth() / (float)toolbarButton.button.getDrawable().getIntrinsicHeight();
			float buttonAspectRatio = (float)buttonAbsolutePos.width() / (float) buttonAbsolutePos.height();
		
			int effectiveButtonHeight = buttonAbsolutePos.height();
			// Only a wider-than-button drawable shrinks the drawn height; a taller one fills the
			// full height.
			if(drawableAspectRatio > buttonAspectRatio)
				effectiveButtonHeight = Math.round(((float)buttonAbsolutePos.height() * buttonAspectRatio) / drawableAspectRatio);
			
			// At ratio 0.30 a 50px icon gets a 15px font.
			float badgeFontSize = effectiveButtonHeight * BADGE_HEIGHT_RATIO_OF_BUTTON_SIZE;
			
			toolbarButton.badge.setTextSize(TypedValue.COMPLEX_UNIT_PX, badgeFontSize);
			
			// Set badge size.		
			float iconToOriginalButtonRatio = (float) effectiveButtonHeight / (float)buttonAbsolutePos.height();
		
			int badgeHeight = Math.round(MWView.inGameXmlLayout.getRect("img_global_indicator_").height() * BADGE_HEIGHT_RATIO * iconToOriginalButtonRatio);
		
			int textWidth = Math.round(toolbarButton.badge.getPaint().measureText(toolbarButton.badge.getText().toString()) * BADGE_TEXT_PADDING_RATIO);
			// At least as wide as tall, so short text such as one digit gives a square badge.
			int badgeWidth = Math.max(textWidth, badgeHeight);

			// Place the badge at the top right corner of the button.
			int badgeXPos = buttonAbsolutePos.right - badgeWidth;
			int badgeYPos = buttonAbsolutePos.top;

			// Check the aspect ratios of the button. If the drawable has been scaled to fit the ratio of the button, then adjust the position of the badge accordingly.
			if(drawableAspectRatio < buttonAspectRatio) {
				// A narrower drawable is centred horizontally, so the badge moves left by half the
				// empty width; the else branch moves it down by half the empty height, which is 0
				// when the ratios are equal.
				badgeXPos -= Math.round((float)buttonAbsolutePos.width() * 0.5f * (1.0f - (drawableAspectRatio / buttonAspectRatio)));
			} else {
				badgeYPos += Math.round((float)buttonAbsolutePos.height() * 0.5f * (1.0f - (buttonAspectRatio / drawableAspectRatio)));
			}

			AbsoluteLayout.LayoutParams badgeLayoutParams = new AbsoluteLayout.LayoutParams(badgeWidth, badgeHeight, badgeXPos, badgeYPos);
			toolbarButton.badge.setLayoutParams(badgeLayoutParams);

			// The indicator background is fetched again on each layout, so it matches the current
			// orientation.
			toolbarButton.badge.setBackgroundDrawable(SFLFancyPants.getDrawable("img_global_indicator_", screenWidth < screenHeight, toolbarButton.badge));
		}
	}
	
	public void removeBadge(ToolbarButtonType button)
	{
		ToolbarButton toolbarButton = getToolbarButton(button);
		
		if (toolbarButton.badge != null)
		{
			// Removed from the layout and dropped, so a later addBadge builds a fresh view.
			layout.removeView(toolbarButton.badge);
			toolbarButton.badge = null;
		}
	}
	
	public ToolbarButton getToolbarButton(ToolbarButtonType button)
	{
		// The constructor fills every type, so this search always finds a match.
		for(ToolbarButton toolbarButton : toolbarButtons)
		{
			if(toolbarButton.type == button)
			{
				return toolbarButton;
			}
		}
		
		return null;
	}
	
	public void toggle()
	{
		// The toolbar cannot be toggled while a solution is playing.
		if (MWView.solutionIsPlaying())
			return;
		
		if (visible)
			hide(true);
		else
			show(true);
	}
	
	public void setSize(int screenWidth, int screenHeight)
	{
		// A repeated size skips the layout pass, since layoutViews shifts child params by the
		// offset each time it runs.
		if (this.screenWidth != screenWidth || this.screenHeight != screenHeight)
		{
			this.screenWidth = screenWidth;
			this.screenHeight = screenHeight;
			layoutViews();
			invalidate();
		}
	}
	
	public void hide(final boolean animate)
	{
		Runnable hideAction = new Runnable()
		{
			@Override
			public void run()
			{
				// Translating by its own height moves the layout from screenHeight - height down
				// to screenHeight, just below the screen.
				int toY = height;
				moveToolbar(animate, false,  toY);
				visible = false;
			}
		};
		
		// With a cross-promo tray present, sliding down waits until the tray has finished hiding;
		// otherwise it happens immediately.
		if (FreeCell.mwview != null && FreeCell.mwview.getCrossPromoTray() != null)
		{
			FreeCell.mwview.getCrossPromoTray().setOnHidingFinishedAction(hideAction);
			FreeCell.mwview.getCrossPromoTray().hide();
		} 
		else
			hideAction.run();
	}
	
	public void show(boolean animate)
	{
		// While onboarding locks the toolbar, show does nothing and visible stays unchanged.
		if (!OnBoardingManager.lockToolbar)
		{
			moveToolbar(animate, true, 0);
			bringToFront();
			visible = true;
		}
	}
	
	private void moveToolbar(boolean animate, final boolean show, int yTranslation)
	{
		// visible still holds the old state here, so animation runs only on a real change;
		// repeated calls jump straight to the target.
		if (animate && visible != show)
		{
			ObjectAnimator anim = ObjectAnimator.ofFloat(layout, "translationY", yTranslation);
			anim.setDuration(200);
		    anim.addUpdateListener(new AnimatorUpdateListener()
		    {
		        @Override
		        public void onAnimationUpdate(ValueAnimator animation)
		        {
		            // Each frame refreshes tableau spreads, which can follow the bar's position
		            // through getCurrY.
		            onYPositionChanged();
		        }
		    });
		    anim.start();
		} 
		else
		{
			layout.setTranslationY(yTranslation);
			onYPositionChanged();
		}
	}
	
	public int getCurrY()
	{
		// Base y plus current translation, so it tracks the bar during the slide.
		return Math.round(((AbsoluteLayout.LayoutParams)layout.getLayoutParams()).y + layout.getTranslationY());
	}
	
	private void onYPositionChanged()
	{
		if (FreeCell.mwview != null)
			FreeCell.mwview.refreshAllTableauCardSpreads();
	}
	
	@Override
	public void bringToFront()
	{
		// Each bringToFront moves a view to the top of its parent's children, so this order leaves
		// the tray, then the toolbar, then popups on top where they share a parent.
		if (FreeCell.mwview != null && FreeCell.mwview.getCrossPromoTray() != null)
			FreeCell.mwview.getCrossPromoTray().bringToFront();
		
		layout.bringToFront();
		SFLPopupViewManager.instance().bringPopupsToFront();
	}
	
	public void startFlashingPlayButton()
	{
		// Switches FlashTask to the menu button and restarts the loop.
		playFlashing = true;
		
		startFlashingButtons();
	}
	
	public void stopFlashingPlayButton()
	{
		playFlashing = false;
		
		// Clears the tint at once; the next FlashTask tick moves to auto-complete or stops if it
		// is hidden.
		toolbarButtons[ToolbarButtonType.MENU.ordinal()].button.getDrawable().clearColorFilter();
		toolbarButtons[ToolbarButtonType.MENU.ordinal()].button.invalidate();
	}
	
	public void startFlashingButtons()
	{
		if (animHandler == null)
		{
			animHandler = new Handler();
		}
		else
		{
			// Drops any pending tick so only one FlashTask chain runs at a time.
			animHandler.removeCallbacksAndMessages(null);
		}
		
		animHandler.post(FlashTask);
	}
	
	/**
	 * Self-reposting tick, about every 15 ms, that sets the flashing button's white overlay from
	 * the wall clock.
	 */
	private Runnable FlashTask = new Runnable()
	{
		public void run()
		{
			// range 0 .. 1
			float t = (System.currentTimeMillis() % FLASH_CYCLE) / (float)FLASH_CYCLE;
			
			if (t > FLASH_LENGTH * 2)
			{
				t = 0;
			}
			else
			{
				// this gives a range of
				// FLASH_LENGTH .. 0 .. FLASH_LENGTH
				t = Math.abs(FLASH_LENGTH - t);

				// gives us a range from
				// 0 .. 1 .. 0
				t = (float) (1.0 - (t * (1.0f / FLASH_LENGTH)));
			}

			ImageView button;
			
			if (playFlashing)
			{
				button = toolbarButtons[ToolbarButtonType.MENU.ordinal()].button;
				
				// Animate the play button, but hide if the play menu is open.
				if (FreeCell.getPlayMenu() != null && FreeCell.getPlayMenu().isShown())
					t = 0;
			}
			else
			{
				// Stop if autocomplete isn't shown.
				if(!autoCompleteShown) {
					// Nulling the handler lets the next startFlashingButtons create a fresh one.
					animHandler = null;
					return;
				}			
				
				button = toolbarButtons[ToolbarButtonType.AUTO_COMPLETE.ordinal()].button;
			}

			try
			{
				// SRC_ATOP paints the white only over the drawable's opaque pixels, keeping the
				// icon's shape.
				button.getDrawable().setColorFilter(Color.argb((int) (t * FLASH_OPACITY) ,255 ,255 ,255), PorterDuff.Mode.SRC_ATOP);
				button.invalidate();
			}
			catch (Throwable ignored)
			{}

			// The loop also ends when the app or main view is gone or paused; startFlashingButtons
			// must be called again to resume it.
			if (FreeCell.appInstance != null && FreeCell.mwview != null && !FreeCell.mwview.isPaused())
				animHandler.postDelayed(FlashTask, 15);
		}
	};

	/**
	 * Only HINT_BUTTON_ID is handled; any other item, or any exception, returns null.
	 */
	public Rect getTutorialToolbarButtonRect(int item) {
		Rect rect = null;
		
		try
		{
			AbsoluteLayout.LayoutParams params = null;
			
			switch(item)
			{
			case HINT_BUTTON_ID:
				params = (AbsoluteLayout.LayoutParams) toolbarButtons[ToolbarButtonType.HINT.ordinal()].button.getLayoutParams();
				break;
			}
			
			if (params != null)
			{
				// Built from layout params, so the rect is in the toolbar layout's coordinates,
				// not the screen's.
				int left = params.x;
				int right = params.x + params.width;
				int top = params.y;
				int bottom = params.y + params.height;
				
				rect = new Rect(left, top, right, bottom);
			}
		}
		catch(Throwable ignored){}
		
		return rect;
	}

	/**
	 * Only HINT_BUTTON_ID returns a drawable; other items return null.
	 */
	public Drawable getToolbarButtonDrawable(int item) {
		Drawable result = null;
		
		switch(item)
		{
		case HINT_BUTTON_ID:
			try
			{
				result = ((toolbarButtons[ToolbarButtonType.HINT.ordinal()].button.getDrawable()));
			}
			catch(Throwable ignored){}
			break;
		}
		
		return result;	
	}
}
