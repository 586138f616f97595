/*
 * Shows a one-page info popup about daily goals: a header, body text with token icons placed
 * inline, three stacked goal images cycling in a looping fade sequence, an outline frame and an OK
 * button. show() registers the popup with the popup manager and sets the page alphas without
 * animating. Once the base class reports that its show animation has finished, startAnimations
 * begins a timeline that reposts itself through a Handler every 87 frames. layoutViews positions
 * everything from a layout XML that is read once into a static SFLXmlLayout shared by all
 * instances. dismiss and back both stop the loop before removing the popup.
 */
package com.cyreno.sfl.progression;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyreno.sfl.common.SFLApp;
import com.cyreno.sfl.common.SFLFancyPants;
import com.cyreno.sfl.common.SFLPopupView;
import com.cyreno.sfl.common.SFLPopupViewManager;
import com.cyreno.sfl.common.SFLXmlLayout;
import com.cyreno.sfl.common.Shared;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SFLGoalsInfoScreen extends SFLPopupView {

	private static final String TAG = "SFL.GoalsInfoScreen";

	/**
	 * Number of title/content pairs; with 1, currPage is held at 0 and every page loop below runs
	 * once.
	 */
	private static final int NUM_PAGES = 1;
	/**
	 * Length of a page cross-fade on the 24 fps timebase of framesToMillis: 8 frames is 333 ms.
	 */
	private static final int CROSS_FADE_DURATION_FRAMES = 8;

	/**
	 * Loop AnimatorSets that stopAnimations must cancel; page cross-fades started by updateAlpha
	 * are not added here.
	 */
	private List<Animator> allAnimations = new ArrayList<Animator>();
	
	private ImageView backgroundView;
	private ImageView headerView;
	private ImageView footerView;
	private TextView[] titleTexts;
	private TextView[] contentTexts;
	private ImageView[] goalViews;
	private ImageView outlineView;
	private Button exitButton;
	
	/**
	 * Created lazily on the first startAnimations call, on that call's thread; it holds the
	 * pending repeat of the loop.
	 */
	private Handler animRepeatHandler;

	private int currPage = 0;

	/**
	 * Static so the layout file is parsed once and reused by every instance; each size change
	 * pushes the new screen dimensions into it.
	 */
	private static SFLXmlLayout xmlLayout;

	public SFLGoalsInfoScreen(Context context) {
		super(context);
		setupViews();
	}

	public void show() {
		SFLPopupViewManager.instance().addPopupView(this);
		// Alphas are applied directly, without cross-fade or a loop restart, because the loop is
		// started later from onShowAnimationFinished.
		setupCurrPage(false, false);
		setSounds(SFLApp.isSoundsEnabled());
	}

	@Override
	protected void onShowAnimationFinished() {
		startAnimations();
	}

	private void setupViews() {
		if (xmlLayout == null) {
			xmlLayout = new SFLXmlLayout();
			xmlLayout.readXMLLayout(SFLApp.Resource.XML_GOALS_INFO.getID());
		}
		
		backgroundView = new ImageView(context);
		backgroundView.setScaleType(ImageView.ScaleType.FIT_XY);
		addView(backgroundView);
		headerView = new ImageView(context);
		headerView.setScaleType(ImageView.ScaleType.FIT_XY);
		addView(headerView);
		footerView = new ImageView(context);
		footerView.setScaleType(ImageView.ScaleType.FIT_XY);
		addView(footerView);

		// Each page's title and body sit in the same place as the other pages' and are shown or
		// hidden only by alpha in setupCurrPage.
		titleTexts = new TextView[NUM_PAGES];
		contentTexts = new TextView[NUM_PAGES];
		for (int i = 0; i < NUM_PAGES; i++) {
			titleTexts[i] = new TextView(context);
			titleTexts[i].setSingleLine();
			addView(titleTexts[i]);
			contentTexts[i] = new TextView(context);
			addView(contentTexts[i]);
			if (i == 0) {
				titleTexts[i].setText(SFLApp.Resource.STRING_PROGRESSION_DAILY_GOALS_INFO_TITLE.getString());
				contentTexts[i].setText(SFLApp.Resource.STRING_PROGRESSION_DAILY_GOALS_INFO_TEXT1.getString());
			} else if (i == 1) {
				titleTexts[i].setText(SFLApp.Resource.STRING_TOKENS_INFO_TITLE.getString());
				contentTexts[i].setText(SFLApp.Resource.STRING_TOKENS_INFO_TEXT.getString());
			}
		}

		goalViews = new ImageView[3];
		for (int i = 0; i < goalViews.length; i++) {
			goalViews[i] = new ImageView(context);
			goalViews[i].setScaleType(ImageView.ScaleType.FIT_XY);
			// Goal images start hidden; setupCurrPage makes only the first visible, and the loop
			// fades the other two in over it.
			goalViews[i].setAlpha(0.0f);
			addView(goalViews[i]);
		}
		outlineView = new ImageView(context);
		outlineView.setScaleType(ImageView.ScaleType.FIT_XY);
		addView(outlineView);
		
		exitButton = new Button(context);
		exitButton.setText(SFLApp.Resource.STRING_OK.getID());
		exitButton.setSingleLine();
		exitButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		addView(exitButton);
	}

	private void setSounds(boolean sounds) {
		exitButton.setSoundEffectsEnabled(sounds);
	}

	/**
	 * Gives currPage's texts alpha 1 and the rest 0, animating only when the page actually
	 * changed, and resets the goal images to the first one. Passing true for stopStartAnimations
	 * cancels and restarts the loop so it begins from frame 0 with the reset alphas.
	 */
	private void setupCurrPage(boolean stopStartAnimations, boolean pageChanged) {
		if (stopStartAnimations) {
			stopAnimations();
		}
		for (int i = 0; i < NUM_PAGES; i++) {
			updateAlpha(titleTexts[i], currPage == i ? 1.0f : 0.0f, pageChanged);
			updateAlpha(contentTexts[i], currPage == i ? 1.0f : 0.0f, pageChanged);
		}

		for (ImageView goalView : goalViews) {
			goalView.setAlpha(0.0f);
		}
		goalViews[0].setAlpha(1.0f);

		if (stopStartAnimations) {
			startAnimations();
		}
	}

	/**
	 * Views already at the target are skipped, so repeated calls don't restart a fade; an animated
	 * fade starts from the current alpha, e.g. 0.4 to 1 over 333 ms if interrupted midway.
	 */
	private void updateAlpha(View view, float newAlpha, boolean animate) {
		if (view.getAlpha() != newAlpha) {
			if (animate) {
				ObjectAnimator animator = createAlphaAnimator(view, view.getAlpha(), newAlpha, CROSS_FADE_DURATION_FRAMES, 0);
				animator.setInterpolator(new LinearInterpolator());
				animator.start();
			} else {
				view.setAlpha(newAlpha);
			}
		}
	}

	@SuppressWarnings("unused")
	private void pageLeft() {
		int oldPage = currPage;
		// Clamped to 0..NUM_PAGES-1; at an edge pageChanged is false, so no cross-fade runs.
		currPage = Math.max(currPage - 1, 0);
		setupCurrPage(true, currPage != oldPage);
	}

	@SuppressWarnings("unused")
	private void pageRight() {
		int oldPage = currPage;
		currPage = Math.min(currPage + 1, NUM_PAGES - 1);
		setupCurrPage(true, currPage != oldPage);
	}

	@Override
	protected void layoutViews(int rootWidth, int rootHeight, boolean hasSizeChanged) {
		// Sizing runs only when the root size changed; otherwise earlier params stay in place.
		if (hasSizeChanged) {
			xmlLayout.updateScreenDimensions(rootWidth, rootHeight);
			
			xmlLayout.setImageViewParams(headerView, "Img_Global_PopUp_Header_");
			xmlLayout.setImageViewParams(footerView, "Img_Global_PopUp_Footer_");
			xmlLayout.setImageViewParams(backgroundView, "Img_Global_PopUp_BG_");

			for (TextView textView : titleTexts) {
				xmlLayout.setTextViewParams(textView, "Text_Popup_Header_", true);
			}
			for (TextView textView : contentTexts) {
				xmlLayout.setViewParams(textView, "omit_content_");
				xmlLayout.setTextAttributes(textView, "text_copy_default_");

				// mutate gives this icon its own state, so the tint below does not alter other
				// users of the same drawable.
				Drawable drawable = SFLFancyPants.getDrawable("Img_Global_Icon_Token_", isPortrait).mutate();
				drawable.setColorFilter(textView.getCurrentTextColor(), PorterDuff.Mode.SRC_ATOP);
				
				// Each literal XP in the body becomes the tinted icon at 90% of the text size,
				// e.g. a 40 px font gives a 36 px icon; the text is then shrunk until it fits the
				// height set above.
				textView.setText(Shared.replaceSubStringWithImage(textView.getText().toString(), "XP", drawable,
						Math.round(textView.getTextSize() * 0.9f)));
				
				Shared.shrinkTextToFitVertically(textView);
			}

			for (int i = 0; i < goalViews.length; i++) {
				xmlLayout.setViewParams(goalViews[i], "omit_anim_popup_info_");
				goalViews[i].setImageDrawable(SFLFancyPants.getDrawable(
						String.format(Locale.US, "anim_popup_info_goals_0%d_", i), isPortrait));
			}
			xmlLayout.setImageViewParams(outlineView, "Img_Popup_Info_Goals_Anim_Outline_");
			xmlLayout.setButtonParams(exitButton, "container_btn_0_", "btn_global_blue_", "Text_Btn_");
		}
	}

	private static ObjectAnimator createAlphaAnimator(View view, float startAlpha, float endAlpha,
			int durationInFrames, int startDelayInFrames) {
		ObjectAnimator anim = ObjectAnimator
				.ofFloat(view, "alpha", new float[] { startAlpha, endAlpha }).setDuration(framesToMillis(durationInFrames));
		anim.setStartDelay(framesToMillis(startDelayInFrames));
		return anim;
	}

	/**
	 * One cycle: goal 1 fades in at frame 23 (958 ms) over 6 frames, goal 2 at frame 41 over 5,
	 * and both fade out from frame 82, ending at frame 87, while goal 0 stays at alpha 1
	 * underneath. The set's interpolator is applied to every child. A repeat is posted for 87
	 * frames (3625 ms); it clears the finished set and starts the next cycle, so the loop runs
	 * until stopAnimations removes the pending callback.
	 */
	private void startAnimations() {
		List<Animator> animators = new ArrayList<Animator>();
		int totalDuration = 0;
		
		animators.add(ValueAnimator.ofFloat(0.0f, 1.0f));
		animators.add(createAlphaAnimator(goalViews[1], 0.0f, 1.0f, 6, 23));
		animators.add(createAlphaAnimator(goalViews[2], 0.0f, 1.0f, 5, 41));
		animators.add(createAlphaAnimator(goalViews[1], 1.0f, 0.0f, 5, 82));
		animators.add(createAlphaAnimator(goalViews[2], 1.0f, 0.0f, 5, 82));
		totalDuration = 87;

		AnimatorSet animSet = new AnimatorSet();
		animSet.setInterpolator(new LinearInterpolator());
		animSet.playTogether(animators);
		animSet.start();

		allAnimations.add(animSet);

		if (animRepeatHandler == null) {
			animRepeatHandler = new Handler();
		}
		// Drops any earlier pending repeat so that overlapping calls leave only one loop running.
		animRepeatHandler.removeCallbacksAndMessages(null);
		animRepeatHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				allAnimations.clear();
				startAnimations();
			}
		}, framesToMillis(totalDuration));
	}

	private void stopAnimations() {
		if (animRepeatHandler != null) {
			animRepeatHandler.removeCallbacksAndMessages(null);
		}
		Shared.cancelAllAnimators(allAnimations);
		allAnimations.clear();
	}

	@Override
	protected boolean onBackPressed() {
		dismiss();
		return true;
	}

	public void dismiss() {
		// Stops first so a queued repeat cannot restart animations on a removed view.
		stopAnimations();
		SFLPopupViewManager.instance().removePopupView(this);
	}

	private static int framesToMillis(int frames) {
		// Converts frames at 24 per second to whole milliseconds, rounded: 5 frames is 208 ms.
		return Math.round(frames / 24.0f * 1000.0f);
	}
}
