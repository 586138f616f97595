/*
 * Shows the level-up popup: a Level Up header, the new level read from SFLProgressionManager,
 * optionally the newly earned title or titles, a banner and an OK button over a radial vignette.
 * animateIn fades in the dim layer, then pops the popup in, then scales the banner, flashes two
 * full-screen shine images and fires a star burst. An optional XP Earned popup passed in is raised
 * above this one each time this one is reordered. OK and back only notify the listener; dismiss
 * does not remove the view itself.
 */
package com.cyreno.sfl.progression;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyreno.sfl.common.SFLApp;
import com.cyreno.sfl.common.SFLFancyPants;
import com.cyreno.sfl.common.SFLPopupView;
import com.cyreno.sfl.common.SFLXmlLayout;
import com.cyreno.sfl.common.Shared;

public class SFLLevelUpScreen extends SFLPopupView {
	private static final String TAG = "SFL.LevelUpScreen";

	private ImageView backgroundView;
	private ImageView headerView;
	private ImageView footerView;
	private TextView headerText;
	private TextView reachedText;
	private TextView levelText;
	private TextView earnedText;
	private TextView titleText;
	private ImageView levelUpImageBackground;
	private ImageView levelUpImage;
	private Button exitButton;

	/**
	 * Added first so they sit behind the popup art; sized to the whole root and faded out from
	 * full alpha during the intro.
	 */
	private ImageView backgroundAnimShineCircle;
	private ImageView backgroundAnimShine;

	/**
	 * May be null; when set, it is raised above this popup after each reordering.
	 */
	private SFLXPEarnedPopup xpEarnedPopup;
	private SFLLevelUpScreenListener listener;
	/**
	 * Also picks layout keys: false selects the "2" variants and leaves earnedText and titleText
	 * null.
	 */
	private boolean hasNewTitle = false;

	/**
	 * Static: the first instance parses the layout XML and later instances reuse it.
	 */
	private static SFLXmlLayout xmlLayout;

	public SFLLevelUpScreen(Context context, SFLXPEarnedPopup xpEarnedPopup, SFLLevelUpScreenListener listener,
			boolean hasNewTitle) {
		super(context);

		this.xpEarnedPopup = xpEarnedPopup;
		this.listener = listener;
		this.hasNewTitle = hasNewTitle;

		setupViews();
	}

	protected void setupViews() {
		if (xmlLayout == null) {
			xmlLayout = new SFLXmlLayout();
			xmlLayout.readXMLLayout(SFLApp.Resource.XML_LEVEL_UP_SCREEN.getID());
		}

		backgroundAnimShineCircle = new ImageView(context);
		backgroundAnimShineCircle.setScaleType(ImageView.ScaleType.FIT_CENTER);
		addView(backgroundAnimShineCircle);
		backgroundAnimShine = new ImageView(context);
		backgroundAnimShine.setScaleType(ImageView.ScaleType.FIT_CENTER);
		addView(backgroundAnimShine);

		backgroundView = new ImageView(context);
		backgroundView.setScaleType(ImageView.ScaleType.FIT_XY);
		addView(backgroundView);

		headerView = new ImageView(context);
		headerView.setScaleType(ImageView.ScaleType.FIT_XY);
		addView(headerView);
		footerView = new ImageView(context);
		footerView.setScaleType(ImageView.ScaleType.FIT_XY);
		addView(footerView);

		// Add "Level Up" header
		headerText = new TextView(context);
		headerText.setSingleLine();
		headerText.setText(SFLApp.Resource.STRING_PROGRESSION_LEVEL_UP.getString());
		addView(headerText);

		// Add "You have reached"
		int newLevel = SFLProgressionManager.instance().getCurrLevel();

		reachedText = new TextView(context);
		reachedText.setText(SFLApp.Resource.STRING_YOU_HAVE_REACHED.getString());
		addView(reachedText);

		// Add "Level <num>" with appropriate formatting
		levelText = new TextView(context);
		levelText.setText(String.format(SFLApp.Resource.STRING_PROGRESSION_LEVEL_TEXT.getString(), newLevel));
		addView(levelText);

		// Add "You have earned the title" or "You have earned the titles"
		if (hasNewTitle) {
			// Both title lists are read at the same index for the new level. If they give the same
			// string, one title is shown with the singular label; otherwise both are joined, e.g.
			// A and B become "A, B", with the plural label.
			int titleIndex = SFLProgressionManager.instance().getTitleIndexForLevel(newLevel);
			String titleA = SFLProgressionManager.instance().getTitle(titleIndex,
					SFLProgressionManager.instance().getCurrTitleList());
			String titleB = SFLProgressionManager.instance().getTitle(titleIndex,
					SFLProgressionManager.instance().getAlternateTitleList());

			boolean earnedMultipleTitles = !titleA.equals(titleB);

			earnedText = new TextView(context);
			earnedText.setText(earnedMultipleTitles ? SFLApp.Resource.STRING_PROGRESSION_TITLES_EARNED.getString()
					: SFLApp.Resource.STRING_PROGRESSION_TITLE_EARNED.getString());
			addView(earnedText);

			titleText = new TextView(context);
			titleText.setText(earnedMultipleTitles ? titleA + ", " + titleB : titleA);
			titleText.setSingleLine();
			addView(titleText);
		}

		levelUpImageBackground = new ImageView(context);
		levelUpImageBackground.setScaleType(ImageView.ScaleType.FIT_XY);
		addView(levelUpImageBackground);

		levelUpImage = new ImageView(context);
		levelUpImage.setScaleType(ImageView.ScaleType.FIT_XY);
		addView(levelUpImage);

		exitButton = new Button(context);
		exitButton.setText(SFLApp.Resource.STRING_OK.getString());
		// The sound setting is read once here; toggling sounds later doesn't affect this button.
		exitButton.setSoundEffectsEnabled(SFLApp.isSoundsEnabled());
		exitButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		addView(exitButton);
	}

	@Override
	protected void layoutViews(int rootWidth, int rootHeight, boolean hasSizeChanged) {
		if (hasSizeChanged) {
			xmlLayout.updateScreenDimensions(rootWidth, rootHeight);
			
			xmlLayout.setImageViewParams(backgroundView, "Img_Global_PopUp_BG_");
			xmlLayout.setImageViewParams(headerView, "Img_Global_PopUp_Header_");
			xmlLayout.setImageViewParams(footerView, "Img_Global_PopUp_Footer_");

			xmlLayout.setTextViewParams(headerText, "Text_Popup_Header_", true);
			xmlLayout.setTextViewParams(reachedText, "Text_Level_" + (hasNewTitle ? "" : "2"));
			xmlLayout.setTextViewParams(levelText, "Text_Reached_" + (hasNewTitle ? "" : "2"));
			// These views exist only when a title was earned, so they are positioned only then.
			if (hasNewTitle) {
				xmlLayout.setTextViewParams(earnedText, "Text_Earned_");
				xmlLayout.setTextViewParams(titleText, "Text_Title_", true);
			}

			xmlLayout.setImageViewParams(levelUpImageBackground, "img_popup_levelup_icon_bg_");
			xmlLayout.setImageViewParams(levelUpImage, "img_popup_levelup_banner_");

			// Radial vignette on the dim view: 50% black (alpha 128) at the center and halfway
			// out, 75% (alpha 192) at the rim. The radius is half the longer side, e.g. 1080x1920
			// gives 960 px.
			GradientDrawable vignetteDrawable = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
					new int[] { Color.argb(128, 0, 0, 0), Color.argb(128, 0, 0, 0), Color.argb(192, 0, 0, 0) });
			vignetteDrawable.setGradientType(GradientDrawable.RADIAL_GRADIENT);
			vignetteDrawable.setGradientCenter(0.5f, 0.5f);
			vignetteDrawable.setGradientRadius(Math.max(rootWidth, rootHeight) / 2.0f);
			vignetteDrawable.setShape(GradientDrawable.RECTANGLE);
			vignetteDrawable.setSize(rootWidth, rootHeight);
			getDimView().setBackgroundDrawable(vignetteDrawable);

			backgroundAnimShineCircle.setImageDrawable(SFLFancyPants.getDrawable("anim_shine_circle_", isPortrait));
			backgroundAnimShine.setImageDrawable(SFLFancyPants.getDrawable("anim_shine_", isPortrait));

			// Both shines cover the full root, so the large start scales set in animateIn spread
			// them well past the screen edges.
			Shared.setAbsParams(backgroundAnimShine, 0, 0, rootWidth, rootHeight);
			Shared.setAbsParams(backgroundAnimShineCircle, 0, 0, rootWidth, rootHeight);

			xmlLayout.setButtonParams(exitButton, "OMIT_Btn_Global_", "Btn_Global_Blue_", "Text_Btn_");
		}
	}

	/**
	 * Relies on layoutViews having run, since the end callback reads the layout params of the
	 * background, header and footer.
	 */
	public void animateIn() {
		if (xpEarnedPopup != null) {
			// Keep the "XP Earned" popup above this level up popup
			xpEarnedPopup.bringToFront();
		}

		// Start state: popup invisible, banner at 120%, and shines invisible but enlarged 7x and
		// 5x; the shines are only faded later, never scaled back.
		setAlpha(0.0f);

		levelUpImage.setScaleX(1.2f);
		levelUpImage.setScaleY(1.2f);

		backgroundAnimShine.setAlpha(0.0f);
		backgroundAnimShineCircle.setAlpha(0.0f);

		backgroundAnimShine.setScaleX(7.0f);
		backgroundAnimShine.setScaleY(7.0f);

		backgroundAnimShineCircle.setScaleX(5.0f);
		backgroundAnimShineCircle.setScaleY(5.0f);

		AnimatorSet popupAppear = new AnimatorSet();
		popupAppear.setInterpolator(new LinearInterpolator());
		// The set-level duration overrides each child's, so all three run for 5 frames (208 ms).
		popupAppear.setDuration(framesToMillis(5));
		// @formatter:off
		popupAppear.play(ObjectAnimator.ofFloat(this, "alpha", 0.0f, 1.0f))
		           .with(ObjectAnimator.ofFloat(this, "scaleX", 0.4f, 1.0f))
		           .with(ObjectAnimator.ofFloat(this, "scaleY", 0.4f, 1.0f));
		// @formatter:on
		popupAppear.addListener(new Shared.AnimatorListenerAdaptor() {

			@Override
			public void onAnimationStart(Animator animation) {
				SFLProgressionSounds.playSound(SFLProgressionSounds.levelUpPopupSound);
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				// Check if the level up screen hasn't been dismissed
				if (getParent() != null) {
					// Single-value animators start from the current value, so the banner shrinks
					// from 1.2 to 1 over 208 ms while both shines flash from full alpha to 0 over
					// 11 frames (458 ms).
					AnimatorSet animSet = new AnimatorSet();
					animSet.setInterpolator(new LinearInterpolator());
					// @formatter:off	
					animSet.play(ObjectAnimator.ofFloat(levelUpImage, "scaleX", 1.0f).setDuration(framesToMillis(5)))
					           .with(ObjectAnimator.ofFloat(levelUpImage, "scaleY", 1.0f).setDuration(framesToMillis(5)))
					           .with(ObjectAnimator.ofFloat(backgroundAnimShine, "alpha", 1.0f, 0.0f).setDuration(framesToMillis(11)))
					           .with(ObjectAnimator.ofFloat(backgroundAnimShineCircle, "alpha", 1.0f, 0.0f).setDuration(framesToMillis(11)));
					// @formatter:on	
					animSet.start();

					// Start the star explosion animation
					Rect backgroundRect = Shared.getAbsParamsRect(backgroundView);
					// The burst area spans the background's width and runs from the header's top
					// to the footer's bottom.
					Rect rect = new Rect(backgroundRect.left, Shared.getAbsParamY(headerView), backgroundRect.right,
							Shared.getAbsParamsRect(footerView).bottom);
					Drawable drawable = SFLFancyPants.getDrawable("img_global_icon_star_", isPortrait);
					// Star size scales with the header: an 80 px header gives particles from 20 to
					// 50 px.
					int minParticleSize = Math.round(headerView.getLayoutParams().height * 0.25f);
					int maxParticleSize = Math.round(minParticleSize * 2.5f);
					SFLProgressionAnimations.startExplodeFromRect(rect, drawable, minParticleSize, maxParticleSize,
							framesToMillis(11));

					// Move this popup to the front, keeping the "XP Earned" popup above it
					bringToFront();
					if (xpEarnedPopup != null) {
						xpEarnedPopup.bringToFront();
					}
				}
			}
		});

		// The dim layer fades in over 5 frames first; before() starts popupAppear only after it
		// ends, so the end callback fires about 10 frames (417 ms) after this start.
		AnimatorSet introSet = new AnimatorSet();
		introSet.setInterpolator(new LinearInterpolator());
		// @formatter:off
		introSet.play(ObjectAnimator.ofFloat(getDimView(), "alpha", 0.0f, 1.0f).setDuration(framesToMillis(5)))
		        .before(popupAppear);
		// @formatter:on
		introSet.start();
	}

	@Override
	protected boolean onBackPressed() {
		dismiss();
		return true;
	}

	@Override
	protected boolean useStandardShowAnimation() {
		// False makes the base class skip its own show animation; animateIn supplies the intro
		// instead.
		return false;
	}

	public void dismiss() {
		// Only notifies the listener, which must be non-null since the constructor does not check
		// it; nothing is removed or cancelled here.
		listener.onScreenDismissed();
	}

	private static int framesToMillis(int frames) {
		return Math.round(frames / 24.0f * 1000.0f);
	}

	/**
	 * Callback through which this popup reports an OK tap or a back press.
	 */
	public static interface SFLLevelUpScreenListener {
		public void onScreenDismissed();
	}
}
