/*
 * Shows a goal-completion toast made of a tappable background, a goal-number image, a one-line
 * description and the goal number as text, all inside one AbsoluteLayout. showNow adds the view to
 * the popup manager, schedules dismissRunnable for DEFAULT_DURATION_MILLIS later and plays the
 * goal toast sound. showViaQueue hands the toast to the toast queue instead of showing it
 * directly. dismiss cancels the pending timer and removes the view, so a tap and the timer both
 * end the toast the same way. layoutViews places children from in-game layout keys, then resizes
 * the background to fit the height the goal-number bitmap actually draws at.
 */
package com.cyreno.sfl.progression;

import android.animation.TimeInterpolator;
import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyreno.sfl.common.SFLFancyPants;
import com.cyreno.sfl.common.SFLPopupToastQueue;
import com.cyreno.sfl.common.SFLPopupView;
import com.cyreno.sfl.common.SFLPopupViewManager;
import com.cyreno.sfl.common.SFLXmlLayout;
import com.cyreno.sfl.common.Shared;

import java.util.Locale;

/**
 * Toast shown when a goal is completed. Can be queued through {@link SFLPopupToastQueue}.
 */
public class SFLPopupToastGoal extends SFLPopupView implements SFLPopupToastQueue.SFLPopupToastQueueable {
    /**
     * Milliseconds the toast stays up before dismissing itself if nobody taps it.
     */
    private static final int DEFAULT_DURATION_MILLIS = 4000;

    private SFLXmlLayout inGameLayout;
    private AbsoluteLayout contentLayout;
    /**
     * Set by showNow. It stays null if dismiss runs first, so dismiss checks it before removing
     * the callback.
     */
    private Handler handler;
    private TextView descriptionTextView;
    private TextView goalNumTextView;
    private int goalNum;
    private ImageView goalNumView;
    private ImageView backgroundView;
    private int contentY;
    /**
     * Kept as a single field so dismiss can remove exactly the instance that showNow posted.
     */
    private Runnable dismissRunnable = new Runnable() {
        @Override
        public void run() {
            dismiss();
        }
    };

    /**
     * Constructor
     * 
     * @param context Context to use
     * @param inGameLayout In-game XML layout
     * @param goalNum Goal number (between 1 and 3 incl.)
     * @param descriptionText Goal copy to display
     */
    public SFLPopupToastGoal(Context context, SFLXmlLayout inGameLayout, int goalNum, String descriptionText) {
        super(context);
        this.inGameLayout = inGameLayout;
        this.goalNum = goalNum;

        contentLayout = new AbsoluteLayout(context);
        addView(contentLayout);

        backgroundView = new ImageView(context);
        backgroundView.setScaleType(ImageView.ScaleType.FIT_XY);
        // Every touch is consumed by returning true, and only ACTION_DOWN dismisses, so a tap ends
        // the toast once.
        backgroundView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    dismiss();
                }
                return true;
            }
        });
        contentLayout.addView(backgroundView);

        goalNumView = new ImageView(context);
        goalNumView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        contentLayout.addView(goalNumView);

        descriptionTextView = new TextView(context);
        descriptionTextView.setSingleLine();
        descriptionTextView.setText(descriptionText);
        descriptionTextView.setGravity(Gravity.CENTER);
        contentLayout.addView(descriptionTextView);

        goalNumTextView = new TextView(context);
        goalNumTextView.setSingleLine();
        goalNumTextView.setText(String.valueOf(goalNum));
        goalNumTextView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
        contentLayout.addView(goalNumTextView);

        setClickable(false);
    }

    @Override
    public void showNow() {
        SFLPopupViewManager.instance().addPopupView(this);
        handler = Shared.postDelayed(dismissRunnable, DEFAULT_DURATION_MILLIS);

        SFLProgressionSounds.playSound(SFLProgressionSounds.goalToastSound);
    }

    public void showViaQueue() {
        SFLPopupToastQueue.inst().queueNewToast(this);
    }

    /**
     * Cancels auto dismissal and performs dismissal immediately
     */
    public void dismiss() {
        if (handler != null) {
            handler.removeCallbacks(dismissRunnable);
        }

        SFLPopupViewManager.instance().removePopupView(this);
    }

    @Override
    protected void layoutViews(int rootWidth, int rootHeight, boolean hasSizeChanged) {
        inGameLayout.setViewParams(contentLayout, "container_toast_goal_");
        // The root origin is moved to the container while its children are placed, then reset to
        // (0, 0) at the end so other users of inGameLayout are not shifted.
        inGameLayout.setRootOrigin(contentLayout);

        inGameLayout.setTextViewParams(descriptionTextView, "text_toast_goal_copy_", true);
        // Gravity is applied again after the text params, so the copy stays centred.
        descriptionTextView.setGravity(Gravity.CENTER);

        inGameLayout.setTextViewParams(goalNumTextView, "text_toast_goal_", false, false);
        // A goalNum outside 1 to 3 leaves the text colour as the layout set it.
        switch (goalNum) {
            case 1: {
                goalNumTextView.setTextColor(SFLGoalsScreen.GOAL_1_COLOR);
                break;
            }
            case 2: {
                goalNumTextView.setTextColor(SFLGoalsScreen.GOAL_2_COLOR);
                break;
            }
            case 3: {
                goalNumTextView.setTextColor(SFLGoalsScreen.GOAL_3_COLOR);
                break;
            }
        }

        // Stretch the goal number TextView from top to bottom (to make the XY layout easier)
        Rect containerRect = Shared.getAbsParamsRect(contentLayout);
        Rect goalNumTextRect = Shared.getAbsParamsRect(goalNumTextView);
        // The view now spans the container's full height at y = 0. Its TOP gravity then decides
        // where the digit sits.
        Shared.setAbsParams(goalNumTextView, goalNumTextRect.left, 0, goalNumTextRect.width(), containerRect.height());

        inGameLayout.setImageViewParams(backgroundView, "img_ingame_toast_goal_bg_");

        // Use XML layout to position things but then adjust them later (because the
        // XY layout will change based on the actual bitmap used)
        inGameLayout.setViewParams(goalNumView, "omit_img_ingame_toast_goal_");
        goalNumView
                .setImageDrawable(SFLFancyPants.getDrawable(String.format(Locale.US, "img_ingame_toast_goal_%d_",
                        goalNum), true, goalNumView));
        Rect goalNumViewRect = Shared.getAbsParamsRect(goalNumView);
        float drawableAspect = goalNumView.getDrawable().getIntrinsicWidth()
                / (float) goalNumView.getDrawable().getIntrinsicHeight();
        float goalNumViewAspect = goalNumViewRect.width() / (float) goalNumViewRect.height();
        int actualGoalNumViewHeight = goalNumViewRect.height();
        // FIT_CENTER shrinks a relatively wider drawable to the view's width, so its drawn height
        // drops. For example, a 200x100 view (aspect 2) showing a 400x100 drawable (aspect 4)
        // draws 100 * 2 / 4 = 50 high. Otherwise the drawn height equals the view height.
        if (drawableAspect > goalNumViewAspect) {
            actualGoalNumViewHeight = Math.round(goalNumViewRect.height() * goalNumViewAspect / drawableAspect);
        }

        Rect backgroundViewRect = Shared.getAbsParamsRect(backgroundView);
        // The background keeps the height ratio it had to the goal-number view in the layout. For
        // a 120 background, a 100 view and a drawn height of 50, the new height is 60. It is then
        // centred on the goal number's centerY, 30 above it.
        int adjustedBackgroundHeight = Math.round(actualGoalNumViewHeight
                * (backgroundViewRect.height() / (float) goalNumViewRect.height()));
        int adjustedBackgroundY = goalNumViewRect.centerY() - adjustedBackgroundHeight / 2;
        backgroundView.setLayoutParams(new AbsoluteLayout.LayoutParams(backgroundViewRect.width(),
                adjustedBackgroundHeight, backgroundViewRect.left, adjustedBackgroundY));

        inGameLayout.setRootOrigin(0, 0);
    }

    @Override
    protected TimeInterpolator getShowAnimationAlphaInterpolator() {
        // The fade-in starts slowly and speeds up, while the fade-out below starts fast and slows
        // down.
        return new AccelerateInterpolator(1.0f);
    }

    @Override
    protected TimeInterpolator getHideAnimationAlphaInterpolator() {
        return new DecelerateInterpolator(2.0f);
    }

    @Override
    protected boolean useStandardBackgroundDim() {
        // The toast draws no standard dimming behind itself.
        return false;
    }
}
