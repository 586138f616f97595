/*
 * Shows a popup offering the goals feature and passes the user's choice to a listener. The
 * constructor builds every child view once. Each layout pass then sizes and positions them from an
 * XML layout description that all instances share. The yes button, the later button and the back
 * key all remove the popup first and then call the listener. Once the show animation finishes, a
 * runnable keeps reposting itself to pulse a white filter over the yes button. Removal stops that
 * pulse and cancels the sparkle rotation.
 */
package com.cyreno.sfl.progression;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff.Mode;
import android.graphics.Rect;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;

import com.cyreno.sfl.common.SFLApp;
import com.cyreno.sfl.common.SFLApp.Resource;
import com.cyreno.sfl.common.SFLFancyPants;
import com.cyreno.sfl.common.SFLPopupView;
import com.cyreno.sfl.common.SFLPopupViewManager;
import com.cyreno.sfl.common.SFLXmlLayout;
import com.cyreno.sfl.common.Shared;

public class SFLProgressionOptInScreen extends SFLPopupView {
	/**
	 * Receives exactly one callback each time the popup is closed by a button or by the back key.
	 */
	private SFLProgressionOptInScreenListener listener;
	private ImageView backgroundView;
	private ImageView footerView;
	private ImageView starsSparkleView;
	private ImageView mainImageView;
	private ImageView headerView;
	private TextView headerText;
	private TextView noButton;
	private TextView yesButton;
	private TextView mainText;

	private final static int FLASH_CYCLE = 1000;
	private final static float FLASH_LENGTH = 0.2f;
	private final static int FLASH_COLOR = Color.argb(230, 255, 255, 255);
	private boolean isFlashing;
	private ObjectAnimator sparkleAnimation;
	/**
	 * Static, so the layout resource is parsed once and reused by every later instance of this
	 * popup.
	 */
	private static SFLXmlLayout xmlLayout;

	public interface SFLProgressionOptInScreenListener { 
		void onYesButtonClicked();		
		void onNoButtonClicked();
	}
	
	public SFLProgressionOptInScreen(Context context, SFLProgressionOptInScreenListener listener) {
		super(context);
		this.listener = listener;

		// Must run before setSounds, which dereferences the two buttons that setupViews creates.
		setupViews();
		setSounds(SFLApp.isSoundsEnabled());
	}

	private void setupViews() {
		if (xmlLayout == null) {
			xmlLayout = new SFLXmlLayout();
			xmlLayout.readXMLLayout(Resource.XML_GOALS_OPT_IN_SCREEN.getID());
		}

		backgroundView = new ImageView(context);
		backgroundView.setScaleType(ScaleType.FIT_XY);
		addView(backgroundView);

		footerView = new ImageView(context);
		footerView.setScaleType(ScaleType.FIT_XY);
		addView(footerView);

		starsSparkleView = new ImageView(context);
		starsSparkleView.setScaleType(ScaleType.FIT_XY);
		addView(starsSparkleView);

		mainImageView = new ImageView(context);
		mainImageView.setScaleType(ScaleType.FIT_CENTER);
		addView(mainImageView);

		headerView = new ImageView(context);
		headerView.setScaleType(ScaleType.FIT_XY);
		addView(headerView);

		headerText = new TextView(context);
		headerText.setSingleLine();
		headerText.setText(Resource.STRING_GOALS_OPT_IN_TITLE.getID());
		addView(headerText);

		mainText = new TextView(context);
		addView(mainText);

		yesButton = new TextView(context);
		yesButton.setText(Resource.STRING_GOALS_OPT_IN_YES_BUTTON.getID());
		yesButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The popup is removed before the listener runs, so a listener that opens another
				// popup does so with this one already gone.
				dismiss();
				listener.onYesButtonClicked();
			}
		});
		addView(yesButton);

		noButton = new TextView(context);
		noButton.setText(Resource.STRING_LATER.getID());
		noButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				listener.onNoButtonClicked();
			}
		});
		addView(noButton);
	}

	/**
	 * Every sizing call below depends on updateScreenDimensions running first, since the shared
	 * layout is reused across screen sizes and orientations.
	 */
	@Override
	protected void layoutViews(int rootWidth, int rootHeight, boolean hasSizeChanged) {
		// Background
		xmlLayout.updateScreenDimensions(rootWidth, rootHeight);

		xmlLayout.setImageViewParams(backgroundView, "Img_Results_PopUp_BG_");

		// Header
		xmlLayout.setImageViewParams(headerView, "Img_Results_PopUp_Header_");

		// Footer
		xmlLayout.setImageViewParams(footerView, "Img_Results_PopUp_Footer_");

		// Header Text
		xmlLayout.setTextViewParams(headerText, "Text_Popup_Header_");

		// Sparkle
		xmlLayout.setImageViewParams(starsSparkleView, "Img_Results_PopUp_Star_Sparkle_");

		// Stars
		Rect rc = xmlLayout.getRect("Img_Results_PopUp_Star_");
		// A negative vertical inset grows the rect by 5% of its height on each side; for a height
		// of 200 that is 10 px up and 10 px down, giving 220.
		rc.inset(0, -Math.round(rc.height() * 0.05f));
		Shared.setAbsParams(mainImageView, rc);
		mainImageView.setImageDrawable(SFLFancyPants.getDrawable("img_popup_optin_", isPortrait));

		// No button
		xmlLayout.setButtonParams(noButton, "Container_btn_1_", "Btn_Global_Blue_", "Text_Btn_");

		// Yes button
		xmlLayout.setButtonParams(yesButton, "Container_btn_2_", "Btn_Global_Green_", "Text_Btn_2");

		// Header Text
		Shared.setAbsParams(headerText, getAbsParamX(headerView), getAbsParamY(headerText), headerView.getLayoutParams().width, headerText.getLayoutParams().height);
		// Text size is reduced until the text fits 90% of the header width.
		Shared.shrinkTextToFit(0, headerText.getTextSize(), headerText.getLayoutParams().width * 0.9f, headerText);

		// Main Text
		xmlLayout.setTextAttributes(mainText, "Text_Game_Number_");
		rc = xmlLayout.getRect("Btn_Results_Crosspromo_BG_");
		// The body text uses the cross-promo background's left, right and bottom edges, but its
		// top comes from the "text_this_" rect.
		rc.top = xmlLayout.getRect("text_this_").top;
		Shared.setAbsParams(mainText, rc);

		final String subtitle = Resource.STRING_GOALS_OPT_IN_SUB_TITLE.getString();
		// The subtitle and body are joined into one string, and the subtitle is passed separately
		// with a 1.35x relative size span.
		mainText.setText(Shared.createSpannableString(subtitle + Resource.STRING_GOALS_OPT_IN_BODY.getString(), subtitle, new RelativeSizeSpan(1.35f)));
		Shared.shrinkTextToFitVertically(mainText);
		
		// A full-turn rotation taking 60 s and looping forever is started once per showing, on
		// its first layout pass.
		if (sparkleAnimation == null) {
			sparkleAnimation = ObjectAnimator.ofFloat(starsSparkleView, "rotation", 0.0f, 360.0f);
			sparkleAnimation.setDuration(60000);
			sparkleAnimation.setInterpolator(new LinearInterpolator());
			sparkleAnimation.setRepeatCount(ValueAnimator.INFINITE);
			sparkleAnimation.start();
		}
	}

	@Override
	protected boolean onBackPressed() {
		dismiss();
		listener.onNoButtonClicked();
		return true;
	}

	private void dismiss() {
		SFLPopupViewManager.instance().removePopupView(this);
	}

	public void setSounds(boolean enabled) {
		noButton.setSoundEffectsEnabled(enabled);
		yesButton.setSoundEffectsEnabled(enabled);
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.cyreno.sfl.common.SFLPopupView#onShowAnimationFinished()
	 */
	@Override
	protected void onShowAnimationFinished() {
		startFlashing();
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.cyreno.sfl.common.SFLPopupView#onRemovePopupViewFinished()
	 */
	@Override
	protected void onRemovePopupViewFinished() {
		stopFlashing();
		// The animator is cleared so that the next layout pass after a new showing builds and
		// starts a fresh rotation.
		if (sparkleAnimation != null) {
			sparkleAnimation.cancel();
			sparkleAnimation = null;
		}
	}

	public void startFlashing() {
		// The guard keeps a second call from posting a second copy of the flash loop.
		if (! isFlashing) {
			isFlashing = true;
			post(FlashTask);
		}
	}

	public void stopFlashing() {
		// Clearing the flag ends the loop at its next run; the filter is removed right away so the
		// button doesn't stay tinted mid-pulse.
		clearColorFilter();
		isFlashing = false;
	}
	
	public void clearColorFilter() {
		// Throwable is caught so that a button with no background, or any drawable failure,
		// doesn't crash teardown.
		try {
			yesButton.getBackground().clearColorFilter();
			yesButton.invalidate();
		}
		catch (Throwable e) {
			// ignore
		}		
	}
	
	// Pulses a color filter over the yes button while the popup is shown
	private Runnable FlashTask = new Runnable() {
		@Override
		public void run() {
			// The loop ends by not reposting itself once flashing is off or the view is no longer
			// shown.
			if (isFlashing && isShown()) {
				long ms = System.currentTimeMillis();
				// The fraction of the current 1000 ms period; for example, 1234 ms gives 0.234.
				float flashCycle = (ms % FLASH_CYCLE) / (float) FLASH_CYCLE;
				float scale;

				if (flashCycle > (FLASH_LENGTH * 2)) {
					scale = 0;
				}
				else {
					// A triangle wave over the first 40% of each period: 0 at fraction 0, 1 at
					// 0.2, and 0 again at 0.4. At 0.1, scale is 1 - 0.1*5 = 0.5, so the filter
					// alpha is 0.5*230 = 115.
					scale = (float) (1.0 - (Math.abs(FLASH_LENGTH - flashCycle) * 5));
				}

				try {
					yesButton.getBackground().setColorFilter(Shared.getColorWithAlpha(FLASH_COLOR, (int) (scale * Color.alpha(FLASH_COLOR))), Mode.SRC_ATOP);
					yesButton.invalidate();
				}
				catch (Throwable e) {
					// ignore
				}
				
				// Reposting every 15 ms gives a smooth pulse without a dedicated animator.
				postDelayed(FlashTask, 15);
			}
		}
	};
}
