/*
 * Shows the daily challenge reminder in one of two forms. In English or an unsupported language it
 * is a dimmed full-window popup with a square panel holding a close button, a graphic and a Play
 * Now button; otherwise it is a plain AlertDialog. The static prompt field holds the live popup
 * instance, and isShowing, dismiss and onSizeChanged act only on it. Both forms report the
 * player's choice through sendDismissEvent.
 */
package com.cyreno.sfl.dailychallenge;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.PopupWindow;

import com.cyreno.sfl.common.DeviceLanguage;
import com.cyreno.sfl.common.MWRoundedView;
import com.cyreno.sfl.common.SFLApp;
import com.cyreno.sfl.common.SFLApp.Resource;
import com.cyreno.sfl.common.Shared;

public class DailyChallengePrompt {
	
	/**
	 * Black at alpha 190 of 255, filling the whole window behind the panel.
	 */
	private static final int DIM_COLOR = Color.argb(190, 0, 0, 0);	
	/**
	 * Upper bound on the panel's side, turned into pixels in layoutViews as inches * 160 *
	 * density.
	 */
	private static final float MAX_SIZE_INCHES = 3.7f;

	/**
	 * The popup currently on screen, or null; cleared by dismissPrompt.
	 */
	private static DailyChallengePrompt prompt;
	
	private PopupWindow popupWindow;
	private AbsoluteLayout rootLayout;
	private AbsoluteLayout contentLayout;
	private MWRoundedView closeButton;
	private ImageView mainGraphic;
	private MWRoundedView playNowButton;
	/**
	 * Recomputed by each layoutViews call; the two are kept equal, so the panel is square.
	 */
	private int contentWidth;
	private int contentHeight;
		
	public static void show() {
		// English (or unsupported) languages get the custom popup prompt; other languages get a plain dialog
		if(DeviceLanguage.isEnglishOrUnsupported()) {
			prompt = new DailyChallengePrompt();
		} else {
			// Not now and cancel (back or touch outside) both log a Dismissed event; Play logs
			// Played before starting the challenge.
			Dialog builder = new AlertDialog.Builder(SFLApp.getContext())
											.setTitle(Resource.STRING_MENU_DAILY_CHALLENGE.getID())
											.setMessage(Resource.STRING_DAILY_REMIND_MESSAGE.getID())
											.setNegativeButton(Resource.STRING_NOT_NOW.getID(), new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													sendDismissEvent(false);
												}
											})
											.setPositiveButton(Resource.STRING_MENU_PLAY.getID(), new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													sendDismissEvent(true);
													SFLApp.daily();
												}
											})
											.setOnCancelListener(new DialogInterface.OnCancelListener() {
												@Override
												public void onCancel(DialogInterface dialog) {
													sendDismissEvent(false);	
												}
											})
				                    		.create();
			// On this path prompt stays null, so isShowing reports false and dismiss() has no
			// effect on the dialog.
			Shared.showDialog(builder);
		}
	}
	
	public static boolean isShowing() {
		return prompt != null;
	}
	
	public static void dismiss() {
		if(prompt != null) {
			prompt.dismissPrompt(false);
		}
	}

	public static void onSizeChanged() {
		if(prompt != null) {
			prompt.layoutViews();
		}
	}
	
	/**
	 * Logs only while DailyCalendar reports that no daily challenge has been tried, e.g.
	 * DailyPromptFirstTime_Played.
	 */
	private static void sendDismissEvent(boolean playSelected) {
		if(!DailyCalendar.hasTriedDailyChallenges()) {
			SFLApp.logEvent("DailyPromptFirstTime_" + (playSelected ? "Played" : "Dismissed"));
		}
	}
	
	/**
	 * The popup is shown with only the dimmed root before initViews and layoutViews fill it. Any
	 * failure is logged and the popup is torn down, which also logs a Dismissed event.
	 */
	private DailyChallengePrompt() {
		try {
			rootLayout = new AbsoluteLayout(SFLApp.getContext());
			rootLayout.setBackgroundColor(DIM_COLOR);

			// Fills the parent in both directions; the false argument leaves the popup
			// non-focusable.
			popupWindow = new PopupWindow(rootLayout, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT, false);
			popupWindow.setAnimationStyle(Resource.STYLE_DAILY_TOAST_FADE.getID());
			popupWindow.showAtLocation(SFLApp.getMainActivity().getWindow().getDecorView(), Gravity.NO_GRAVITY, 0, 0);

			initViews();
			layoutViews();
		} catch (Throwable t) {
			Log.e("DailyChallengePrompt", "Exception", t);
			dismissPrompt(false);
		}
	}

	/**
	 * Builds the view tree without sizes or size-dependent images; layoutViews must run afterwards
	 * to set frames and pick drawables.
	 */
	private void initViews() {
		contentLayout = new AbsoluteLayout(SFLApp.getContext());
		contentLayout.setBackgroundResource(Resource.DRAWABLE_CONGRATS_SHIELD_NORMAL_P.getID());
		rootLayout.addView(contentLayout);

		closeButton = new MWRoundedView(SFLApp.getContext());
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismissPrompt(false);
			}
		});
		contentLayout.addView(closeButton);

		mainGraphic = new ImageView(SFLApp.getContext());
		mainGraphic.setScaleType(ScaleType.FIT_CENTER);
		contentLayout.addView(mainGraphic);

		playNowButton = new MWRoundedView(SFLApp.getContext());
		String playNowText = Resource.STRING_PLAY_NOW.getString();
		playNowButton.setText(playNowText.toUpperCase());
		playNowButton.setTypeface(null, Typeface.BOLD);
		// The text colors mirror the background colors, so the two swap between the button's
		// states.
		playNowButton.setBackgroundColors(DailyStyleScreen.DONE_BUTTON_BLUE, Color.WHITE, 0);
		playNowButton.setTextColors(Color.WHITE, DailyStyleScreen.DONE_BUTTON_BLUE, 0);
		// layoutViews sets .45 on every pass, replacing this value.
		playNowButton.setTextSizePercentage(.70f);
		playNowButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The popup is closed and Played logged before the daily challenge starts.
				dismissPrompt(true);
				SFLApp.daily();
			}
		});
		contentLayout.addView(playNowButton);
		
		// The sound setting is read once, so a later change does not reach these buttons.
		playNowButton.setSoundEffectsEnabled(SFLApp.isSoundsEnabled());
		closeButton.setSoundEffectsEnabled(SFLApp.isSoundsEnabled());
	}
	
	/**
	 * Example at 1080x1920, density 3: the cap is 3.7*160*3 = 1776, so the panel is 1080*.9 = 972
	 * square at (54, 474). The close button is about 126 px at (831, 19), the graphic is about 826
	 * px square at (73, 0), and Play is about 389x126 at (292, 739).
	 */
	private void layoutViews() {
		try {
			int appWidth = SFLApp.getWidth();
			int appHeight = SFLApp.getHeight();
			int smallerDim = Math.min(appWidth, appHeight);
			int maxSizePixels = (int) (DailyChallengePrompt.MAX_SIZE_INCHES * 160 * SFLApp.getDensity());

			contentWidth = (int) (smallerDim * .9f);
			if (contentWidth > maxSizePixels) {
				contentWidth = maxSizePixels;
			}
			contentHeight = contentWidth;

			float contentX = (appWidth - contentWidth) / 2F;
			float contentY = (appHeight - contentHeight) / 2F;
			setFrame(contentLayout, contentX, contentY, contentWidth, contentHeight);
			
			// These positions are relative to contentLayout, because the buttons are its children.
			float closeButtonSize = contentWidth * .13f;
			float closeButtonX = contentWidth * .855f;
			float closeButtonY = contentHeight * .02f;
			setFrame(closeButton, closeButtonX, closeButtonY, closeButtonSize, closeButtonSize);
			// Shared picks among drawables with this prefix and the listed size suffixes, using
			// the button's pixel size.
			closeButton.setImage(Shared.getDrawableIDBestForSize(SFLApp.getContext(), "daily_prompt_x_", new int[] {40, 80, 120, 160}, (int) closeButtonSize), true);

			float mainGraphicWidth = contentWidth * .85f;
			float mainGraphicHeight = mainGraphicWidth;
			float mainGraphicX = (contentWidth - mainGraphicWidth) / 2F; 
			float mainGraphicY = 0f;
			setFrame(mainGraphic, mainGraphicX, mainGraphicY, mainGraphicWidth, mainGraphicHeight);
			mainGraphic.setImageResource(Shared.getDrawableIDBestForSize(SFLApp.getContext(), "daily_prompt_graphic_", new int[] {270, 360, 540, 720}, (int)mainGraphicHeight));

			playNowButton.setTextSizePercentage(.45f);
			playNowButton.setRounded(contentWidth * .02f, false);
			float playWidth = contentWidth * .4f;
			float playHeight = contentHeight * .13f;
			float playX = (contentWidth - playWidth) / 2F;
			// Top at 76% plus a height of 13% keeps the button inside the panel, ending at 89%.
			float playY = contentHeight * .76f;
			setFrame(playNowButton, playX, playY, playWidth, playHeight);

			// Pushes the new child layout into the shown popup.
			Shared.updatePopupWindow(popupWindow);
			
		} catch (Throwable t) {
			// A failure here is only logged; the popup stays open.
			Log.i("DailyChallengePrompt", "Exception", t);
		}
	}
	
	/**
	 * Clears the static reference and logs the choice. An exception while dismissing skips both,
	 * since everything shares one try.
	 */
	public synchronized void dismissPrompt(boolean playSelected) {
		try {
			if(popupWindow != null) {
				popupWindow.dismiss();
			}

			prompt = null;
			sendDismissEvent(playSelected);
		} catch (Throwable t) {}
	}
	
    /**
     * Null views are ignored. AbsoluteLayout.LayoutParams takes width and height before x and y.
     */
    protected void setFrame(View view, int x, int y, int w, int h) {
        if(view != null) {
            view.setLayoutParams(new AbsoluteLayout.LayoutParams(w, h, x, y));
        }
    }
    
    /**
     * Each value is rounded to the nearest pixel, e.g. 831.06 becomes 831.
     */
    protected void setFrame(View view, float x, float y, float w, float h) {
        setFrame(view, Math.round(x), Math.round(y), Math.round(w), Math.round(h));
    }

}
