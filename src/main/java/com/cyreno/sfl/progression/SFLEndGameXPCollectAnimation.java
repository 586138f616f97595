/*
 * Plays the end-of-game XP collect sequence. start checks its arguments and builds a layered text
 * label showing the XP won. It then asks the XP popup to show itself; when the popup calls back,
 * it launches the coin particle burst, the popup's increase animation and the label's scale-in,
 * then rise-and-fade animation. Completion needs two signals: the label's animator set has ended
 * and the popup no longer reports animating. Whichever of the two callbacks fires last triggers
 * finish, which removes the label and runs the caller's callback. cancel stops the particles and
 * recorded animators and then goes through the same finish path.
 */
package com.cyreno.sfl.progression;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.AbsoluteLayout;

import com.cyreno.sfl.common.SFLApp;
import com.cyreno.sfl.common.SFLFancyPants;
import com.cyreno.sfl.common.SFLFancyTextView;
import com.cyreno.sfl.common.SFLParticleRendererView;
import com.cyreno.sfl.common.SFLXmlLayout;
import com.cyreno.sfl.common.Shared;

import java.util.ArrayList;
import java.util.List;

public class SFLEndGameXPCollectAnimation
{
    /**
     * Frame counts are converted at 24 fps: 4 frames gives round(166.67) = 167 ms for the intro,
     * and 27 frames gives 1125 ms in total, leaving 958 ms for the outro.
     */
    private static final int INTRO_TIME = framesToMillis(4); // at 24 fps
    private static final int TOTAL_TIME = framesToMillis(27); // at 24 fps
    /**
     * The label rises by this fraction of the screen height during the outro; on a 1920 px tall
     * screen that is 230.4 px upward.
     */
    private static final float Y_DELTA_RATIO_SCREEN_HEIGHT = 0.12f;

    private Context context;
    /**
     * True from a successful start until finish runs, and it guards finish so the label removal
     * and caller callback happen at most once per run.
     */
    private boolean isRunning;
    /**
     * Set only by the label animation's end listener; it is one of the two conditions the
     * completion check needs.
     */
    private boolean textAnimationFinished;
    private SFLXPEarnedPopup xpEarnedPopup;
    private SFLXmlLayout animXmlLayout;
    private SFLXmlLayout inGameLayout;
    private AbsoluteLayout mainLayout;
    private SFLFancyTextView xpText;

    /**
     * Holds the animators that cancel must stop; only the label's animator set is added to it
     * here.
     */
    private List<Animator> allAnimations;
    private Runnable actionWhenDone;
    /**
     * Checked inside the popup callback, so a cancel that arrives before the popup finishes
     * showing prevents any animation from starting.
     */
    private boolean canceled;
    /**
     * Stays null until the popup callback has run, which is why cancel checks it before killing
     * particles.
     */
    private SFLParticleRendererView coinRendererView;

    public void start(Context context, AbsoluteLayout mainLayout, SFLXmlLayout inGameLayout, SFLXmlLayout animXmlLayout,
                      SFLXPEarnedPopup xpEarnedPopup, Runnable actionWhenDone, SFLProgressionManager.SFLProgressionRecord startXpRecord)
    {
        // If any required argument is null, the caller's callback runs at once and no state is
        // set, so isRunning stays false and a later cancel does nothing.
        if (context == null || mainLayout == null || inGameLayout == null || animXmlLayout == null || xpEarnedPopup == null || startXpRecord == null)
        {
            if (actionWhenDone != null)
            {
                actionWhenDone.run();
            }
            return;
        }

        this.context = context;
        this.mainLayout = mainLayout;
        this.inGameLayout = inGameLayout;
        this.animXmlLayout = animXmlLayout;
        this.xpEarnedPopup = xpEarnedPopup;
        this.actionWhenDone = actionWhenDone;
        // A fresh list per run, so cancel only stops animators started by this run.
        this.allAnimations = new ArrayList<>();

        isRunning = true;
        canceled = false;
        textAnimationFinished = false;

		// add text and set its position and XML attributes.
        final float screenHeight = SFLApp.getHeight();
        int xpTextY;
        // This height is used only as the vertical origin of the coin burst, not for the label,
        // whose position comes from the layout rect; e.g. a 1920 px phone screen gives
        // round(768.0) = 768.
        if (SFLFancyPants.isDeviceTablet())
        {
            xpTextY = Math.round(screenHeight * 0.43f);
        }
        else
        {
            xpTextY = Math.round(screenHeight * 0.4f);
        }
        final int xpTextYFinal = xpTextY;
        final int xpToCollect = SFLProgressionManager.instance().getGameWonXp();
        xpText = new SFLFancyTextView(context);
        xpText.setText(SFLApp.Resource.STRING_PROGRESSION_XP_TALLY_TEXT.getString(xpToCollect));
        // The label is added now but stays invisible until the popup callback starts its intro
        // animation.
        xpText.setVisibility(View.INVISIBLE);
        mainLayout.addView(xpText);
        Rect xpTextRect = animXmlLayout.getRect("container_text_100_");
        // After the inset by -0.5, the left and right edges are clamped to 0 and the screen width,
        // so the label never extends past the horizontal screen edges and the text-fit below uses
        // the clamped width.
        Shared.insetRectByPercent(xpTextRect, -0.5f);
        xpTextRect.left = Math.max(xpTextRect.left, 0);
        xpTextRect.right = Math.min(xpTextRect.right, SFLApp.getWidth());
        Shared.setAbsParams(xpText, xpTextRect);
        animXmlLayout.setTextAttributes(xpText, "text_outline_color_");
        // The current size is shrunk as needed so the single line of text fits the rect width, and
        // it is applied in pixels.
        xpText.setTextSize(TypedValue.COMPLEX_UNIT_PX, Shared.shrinkTextToFit(0, xpText.getTextSize(), xpTextRect.width(), new CharSequence[]{xpText.getText()}));
        xpText.addLayer(Color.parseColor("#0f2e44"), 50, 0, Color.parseColor("#0f2e44"), 0, 0.08800001f);
        xpText.addLayer(Color.parseColor("#153e5b"), 50, 0, Color.parseColor("#153e5b"), 0, 0.056f);
        xpText.addLayer(Color.parseColor("#3c72a5"), 50, 0, Color.parseColor("#3c72a5"), 0, 0.014f);
        xpText.addLayer(Color.parseColor("#d8d8fe"), 50, 0, Color.parseColor("#d8d8fe"), 0, -0.006f);
        xpText.addLayer(Color.parseColor("#0a1c40"), 50, 0, Color.parseColor("#0a1c40"), 0, 0.004f);
        xpText.addLayer(Color.parseColor("#061127"), 25, 0, 0, 0, 0.012f);
        xpText.addLayer(Color.parseColor("#6e7278"), 13, 0, 0, 0, 0.006f);
        xpText.addLayer(0, 0, 0, Color.parseColor("#c1c6cd"), 0, 0);
        xpText.addLayer(Color.parseColor("#eff4ef"), 8, 0, 0, 0, 0);
        // Called only after all layers above have been added.
        xpText.preRender();

        // Run from two places, the popup's completion and the label's end listener; only the one
        // that runs after both conditions hold calls finish.
        final Runnable allAnimationsFinishedAction = new Runnable()
        {
            public void run()
            {
                if (!xpEarnedPopup.isAnimating() && textAnimationFinished) {
                    finish();
                }
            }
        };
        // Handed to the popup's show call and run once the popup is ready; it does nothing if
        // cancel ran in the meantime.
        Runnable coinAndTextAnimationRunnable = new Runnable()
        {
            public void run()
            {
                if (!canceled)
                {
                    // show the renderer view
                    coinRendererView = SFLProgressionAnimations.startXPCollectAnimation(SFLApp.getWidth()/2, xpTextYFinal, xpEarnedPopup, xpToCollect, false);
                    xpEarnedPopup.showIncrease(startXpRecord, xpToCollect, allAnimationsFinishedAction, coinRendererView);

                    // show the XP Text
                    xpText.setVisibility(View.VISIBLE);
                    // Made visible but fully transparent so the intro fades it in instead of
                    // popping it on screen.
                    xpText.setAlpha(0f);
                    AnimatorSet introAnim = new AnimatorSet();
                    // Intro over 167 ms: scale from 0.5 to 1 on both axes while alpha goes from 0
                    // to 1.
                    introAnim.setDuration(INTRO_TIME);
                    introAnim.play(ObjectAnimator.ofFloat(xpText, "scaleX", 0.5f, 1.0f))
                             .with(ObjectAnimator.ofFloat(xpText, "scaleY", 0.5f, 1.0f))
                             .with(ObjectAnimator.ofFloat(xpText, "alpha", 0.0f, 1.0f));
                    AnimatorSet outroAnim = new AnimatorSet();
                    // Outro over 958 ms: the label moves up by 12% of the screen height while
                    // fading from 1 to 0.
                    outroAnim.setDuration(TOTAL_TIME - INTRO_TIME);
                    outroAnim.play(ObjectAnimator.ofFloat(xpText, "translationY", 0, -SFLApp.getHeight() * Y_DELTA_RATIO_SCREEN_HEIGHT))
                             .with(ObjectAnimator.ofFloat(xpText, "alpha", 1f, 0f));
                    AnimatorSet animSet = new AnimatorSet();
                    // The outer set is linear and plays the intro then the outro, 1125 ms end to
                    // end.
                    animSet.setInterpolator(new LinearInterpolator());
                    animSet.playSequentially(introAnim, outroAnim);
                    animSet.addListener(new Shared.AnimatorListenerAdaptor()
                    {
                        @Override
                        public void onAnimationEnd(Animator animation)
                        {
                            // The flag must be set before the check runs, or the check would see
                            // the text as still animating.
                            textAnimationFinished = true;
                            allAnimationsFinishedAction.run();
                        }
                    });
                    animSet.start();
                    // Recorded so cancel can stop it.
                    allAnimations.add(animSet);
                }
            }
        };
        // Entry point of the visible sequence; everything else waits for the popup to invoke the
        // callback.
        xpEarnedPopup.show(startXpRecord, coinAndTextAnimationRunnable);
    }

    public boolean isRunning()
    {
        return isRunning;
    }

    /**
     * Removes the label and runs the caller's callback once; later calls see isRunning false and
     * return.
     */
    private void finish()
    {
        if(isRunning)
        {
            isRunning = false;
            mainLayout.removeView(xpText);
            if (actionWhenDone != null)
            {
                actionWhenDone.run();
            }
        }
    }

    /**
     * Only acts while running and not already canceled. It kills particles, cancels the recorded
     * animators, then finishes directly instead of waiting for the completion check.
     */
    public void cancel()
    {
        if (isRunning && !canceled)
        {
            canceled = true;
            if (coinRendererView != null)
            {
                coinRendererView.killAllParticles();
            }
            Shared.cancelAllAnimators(allAnimations);
            finish();
        }
    }

    /**
     * Converts 24 fps frame counts to milliseconds, rounded; e.g. 27 frames → 1.125 s → 1125 ms.
     */
    private static int framesToMillis(final int frames)
    {
        return Math.round((frames / 24.0f) * 1000.0f);
    }
}
