/*
 * Adds a full-size overlay to the parent view, plays a grow-then-fade animation on two centred
 * lines of text, then removes the overlay. start stores the action, builds the views and starts an
 * AnimatorSet whose end calls finish, and cancel ends it early. finish removes the overlay and
 * runs the stored action, clearing it first so the action runs at most once whether the animation
 * ends by itself, by cancel or both. running is true only between the start of the animation and
 * finish.
 */
package com.cyreno.freecell;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyreno.sfl.common.Shared;

/**
 * The "You Win!" banner that opens the end of a won game (FreeCell.startEndGameFlow): over the
 * board, "Congratulations!" and "You Win!" grow in, stay a moment and fade out. Then the action
 * given to start() runs (the cards' winning animation). A tap on the board cancels the banner
 * (MWView.onTouchEvent), which ends it at once and still runs the action.
 */
public class YouWinAnimation
{
    /**
     * Durations in milliseconds at normal speed; few animations halve each one, so the 900 ms hold
     * becomes 450 ms.
     */
    private static final long GROW_DURATION = 450;
    private static final long HOLD_DURATION = 900;
    private static final long FADE_DURATION = 350;

    private final Context context;
    private final ViewGroup parent;
    private FrameLayout layout;
    private AnimatorSet animatorSet;
    private Runnable onFinished;
    private boolean running = false;

    public YouWinAnimation(Context context, ViewGroup parent)
    {
        this.context = context;
        this.parent = parent;
    }

    public void start(Runnable onFinished)
    {
        this.onFinished = onFinished;

        // With no parent there is nowhere to show the banner, so the action runs at once.
        if (parent == null) {
            finish();
            return;
        }

        // Before the parent is laid out its size is 0, so the game's screen size is used instead.
        int w = parent.getWidth() > 0 ? parent.getWidth() : FreeCell.width;
        int h = parent.getHeight() > 0 ? parent.getHeight() : FreeCell.height;
        // Text sizes scale with the shorter side, kept at 1 or more; on a 1080 x 1920 screen the
        // two lines are 75.6 and 151.2 px.
        float base = Math.max(Math.min(w, h), 1);

        layout = new FrameLayout(context);
        // Not clickable, so the overlay does not take taps meant for the board.
        layout.setClickable(false);

        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(LinearLayout.VERTICAL);
        texts.setGravity(Gravity.CENTER);

        TextView congratsText = makeText(context.getString(R.string.youWinAnimCongrats), base * 0.07f);
        TextView youWinText = makeText(context.getString(R.string.youWinAnimYouWin), base * 0.14f);
        texts.addView(congratsText, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        texts.addView(youWinText, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        layout.addView(texts, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        Shared.setAbsParams(layout, 0, 0, w, h);
        parent.addView(layout);
        // Brought to the front so it is drawn over the board's other views.
        layout.bringToFront();

        // Few animations: the banner only shows and fades, in half the time.
        boolean few = FreeCell.settings != null && FreeCell.settings.getInt(Settings.ANIMATIONS_AND_SOUNDS, Settings.AAS_MANY) == Settings.AAS_FEW;
        float speed = few ? 0.5f : 1.0f;

        AnimatorSet grow = new AnimatorSet();
        grow.playTogether(
                ObjectAnimator.ofFloat(texts, "scaleX", few ? 1f : 0.2f, 1f),
                ObjectAnimator.ofFloat(texts, "scaleY", few ? 1f : 0.2f, 1f),
                ObjectAnimator.ofFloat(texts, "alpha", 0f, 1f));
        // The overshoot makes the text swell briefly past full size before it settles.
        grow.setInterpolator(new OvershootInterpolator());
        grow.setDuration((long) (GROW_DURATION * speed));

        ObjectAnimator fade = ObjectAnimator.ofFloat(texts, "alpha", 1f, 0f);
        fade.setInterpolator(new DecelerateInterpolator());
        fade.setDuration((long) (FADE_DURATION * speed));
        // The start delay is the hold: once grown, the text stays fully shown this long before it
        // fades; the whole run is 450 + 900 + 350 = 1700 ms, or 850 ms with few animations.
        fade.setStartDelay((long) (HOLD_DURATION * speed));

        animatorSet = new AnimatorSet();
        animatorSet.playSequentially(grow, fade);
        // The end listener is the normal way to reach finish; end() in cancel also fires it.
        animatorSet.addListener(new Shared.AnimatorListenerAdaptor() {
            @Override
            public void onAnimationEnd(Animator animation) {
                finish();
            }
        });

        running = true;
        animatorSet.start();
    }

    private TextView makeText(String text, float sizePx)
    {
        TextView tv = new TextView(context);
        tv.setText(text);
        tv.setSingleLine();
        tv.setGravity(Gravity.CENTER);
        tv.setTextColor(Color.rgb(255, 215, 0));
        tv.setTypeface(Typeface.DEFAULT_BOLD);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizePx);
        // Shadow blur and offset scale with the text size.
        tv.setShadowLayer(sizePx * 0.08f, 0, sizePx * 0.05f, Color.BLACK);
        return tv;
    }

    public boolean isRunning()
    {
        return running;
    }

    /**
     * Ends the banner now; the action given to start() still runs.
     */
    public void cancel()
    {
        // Cancelling when not running does nothing, so a tap after the banner is gone cannot run
        // the action again.
        if (!running)
            return;
        // end() jumps to the final values and fires onAnimationEnd, which already calls finish;
        // the second finish below then finds nothing left to do.
        if (animatorSet != null)
            animatorSet.end();
        finish();
    }

    private void finish()
    {
        running = false;

        if (layout != null) {
            // Removed from whatever parent it has now, and skipped if it is already detached.
            if (layout.getParent() instanceof ViewGroup)
                ((ViewGroup) layout.getParent()).removeView(layout);
            layout = null;
        }

        // Cleared before running, so a second finish, whether from cancel or from inside the
        // action, does not run it twice.
        Runnable action = onFinished;
        onFinished = null;
        if (action != null)
            action.run();
    }
}
