/*
 * Shows a drop-down XP bar popup that slides in from above, displays the title, level and XP, and
 * animates the bar's fill from a starting progression record to the record reached after an XP
 * increase. show registers the popup with the popup manager and slides it in. showIncrease
 * schedules a fill over a time window and queues any call made while a fill runs. When the fill
 * crosses a level, its frame listener cancels it, doLevelUpAnimations plays a fade and burst
 * effects, and the fill restarts from where it stopped. hide cancels running animations, slides
 * out and removes the popup.
 */
package com.cyreno.sfl.progression;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.SystemClock;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;

import com.cyreno.sfl.common.SFLApp;
import com.cyreno.sfl.common.SFLFancyPants;
import com.cyreno.sfl.common.SFLParticleRendererView;
import com.cyreno.sfl.common.SFLPopupView;
import com.cyreno.sfl.common.SFLPopupViewManager;
import com.cyreno.sfl.common.SFLXmlLayout;
import com.cyreno.sfl.common.Shared;
import com.cyreno.sfl.progression.SFLProgressionManager.SFLProgressionRecord;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns off the base popup's standard dim, show and hide animations, and instead moves itself with
 * translationY.
 */
public class SFLXPEarnedPopup extends SFLPopupView
{
    private TextView            titleText;
    private TextView            levelText;
    private TextView            xpText;
    private ImageView           backgroundView;
    private ImageView           statsBarBackground;
    private ImageView           statsBarFill;
    private ImageView     		statsBarIcon;

    /**
     * Shared by every instance and read from the XP bar XML resource only once, by the first
     * setupViews call; aspect scaling is turned off right after loading.
     */
    private static SFLXmlLayout xmlLayout;

    /**
     * Milliseconds the fill takes to fade out at a level-up; the fill stays stopped during this
     * fade and restarts when it ends.
     */
    private static final int LEVEL_UP_PAUSE_DURATION = 500;
    /**
     * Milliseconds for both the slide in and the slide out.
     */
    private static final int SLIDE_DURATION = 300;

    private SFLParticleRendererView	sparkleFieldView;
    private NinePatchDrawable     	statsBarFillNinePatchDrawable;

    /**
     * Record the current fill starts from; show and showIncrease overwrite it, and the level-up
     * restart reads it again together with xpIncrease.
     */
    private SFLProgressionRecord    startXpRecord;
    /**
     * Record after the whole increase, used only to decide whether level-up views are needed.
     */
    private SFLProgressionRecord    endXpRecord;
    private int                     xpIncrease;

    /**
     * True from showIncrease until a fill ends without a level-up restart pending; while true, new
     * showIncrease calls are queued and cancelAnimations acts.
     */
    private boolean                 animating;
    /**
     * Uptime in milliseconds at which the fill should begin, and below it how long it should take;
     * showIncrease shortens the duration when called late, and the level-up restart subtracts the
     * elapsed play time from it.
     */
    private long                    animationStartTime;
    private long                    animationDuration;
    /**
     * True between show and hide; guards both against repeat calls.
     */
    private boolean                 showing;
    private boolean                 slideInComplete;
    private Runnable                onBarFillAnimationCompleteAction;
    private Runnable                allAnimationsCompleteAction;
    /**
     * Callbacks waiting for the current slide-in to finish; each runs once and the list is then
     * cleared.
     */
    private List<Runnable>          onSlideInCompleteActions;
    /**
     * showIncrease calls made while a fill was running, replayed one at a time, oldest first, each
     * time a fill ends without being canceled.
     */
    private List<Runnable>          queuedCallsToShow;
    /**
     * Last fill fraction drawn, so redundant redraws are skipped and layoutViews can redraw after
     * rebuilding the bitmap; a negative value means no fraction is current, and layoutViews then
     * skips the redraw.
     */
    private float                   lastStatsBarUpdatePercent;

    private ValueAnimator           statsBarFillAnimator;

    /**
     * Play time and animated value when the fill hit a level-up, plus whether the canceled fill is
     * about to restart; written by the frame listener and read by the fade listener in
     * doLevelUpAnimations and by the fill's end listener.
     */
    private long                    statsBarFillLevelUpTime;
    private float                   statsBarAnimValueAtLevelUp;
    private boolean                 animationWillRestart;

    private ImageView               levelUpStar1View;
    private ImageView               levelUpStar2View;
    /**
     * Handed to the sparkle particle animation rather than shown in a view.
     */
    private Drawable        		levelUpSparkleFieldImage;
    private ImageView               levelUpShineView;
    private ImageView               levelUpHalo1View;
    private ImageView               levelUpHalo2View;

    /**
     * Built lazily by onCoinParticleLanding and then reused.
     */
    private AnimatorSet				xpIconBounceAnimation;

    /**
     * Every animator started since the last show, so cancelAnimations can stop them. It is created
     * in show, so show needs to have run before showIncrease starts a fill.
     */
    private List<Animator> allAnimations;
    

    /**
     * Child views are built at once; their sizes, positions and images are applied later in
     * layoutViews.
     */
    public SFLXPEarnedPopup(Context context)
    {
        super(context);
        setupViews();

        onSlideInCompleteActions      = new ArrayList<>();
        queuedCallsToShow             = new ArrayList<>();
    }

    /**
     * Later instances reuse the same parsed layout.
     */
    private static void loadXmlLayoutIfNeeded()
    {
        if (xmlLayout == null)
        {
            xmlLayout = new SFLXmlLayout();
            xmlLayout.readXMLLayout(SFLApp.Resource.XML_XP_BAR.getID());
            xmlLayout.turnAllAspectScalingOff();
        }
    }

    /**
     * Creates the child views in add order, which is their drawing order: background, bar
     * background, fill, icon, then the three text views, so the fill draws over the bar background
     * and the text over the bar.
     */
    protected void setupViews()
    {
        loadXmlLayoutIfNeeded();

        backgroundView = new ImageView(context);
        backgroundView.setScaleType(ScaleType.FIT_XY);
        addView(backgroundView);

        statsBarBackground = new ImageView(context);
        statsBarBackground.setScaleType(ScaleType.FIT_XY);
        addView(statsBarBackground);
        
        statsBarFill = new ImageView(context);
        statsBarFill.setScaleType(ScaleType.FIT_XY);
        addView(statsBarFill);
        
        statsBarIcon = new ImageView(context);
        statsBarIcon.setScaleType(ScaleType.FIT_CENTER);
        addView(statsBarIcon);

        titleText = new TextView(context);
        titleText.setSingleLine();
        addView(titleText);

        levelText = new TextView(context);
        levelText.setSingleLine();
        addView(levelText);

        xpText = new TextView(context);
        xpText.setSingleLine();
        addView(xpText);

        setClickable(false);
    }

    @Override
    protected void layoutViews(int width, int height, boolean sizeChanged)
    {
        // Sizes and positions all children from the XML entries for the new screen size. The fill
        // view gets params only, because its image is rendered below.
        xmlLayout.updateScreenDimensions(width, height);

        xmlLayout.setImageViewParams(backgroundView, "Img_DropDown_BG_");
        xmlLayout.setImageViewParams(statsBarIcon, "Img_Global_Token_"); 
        xmlLayout.setImageViewParams(statsBarBackground, "Img_Global_StatsBar_BG_");
        xmlLayout.setViewParams(statsBarFill, "Img_Global_StatsBar_Fill_");
        
        // The fill is a nine-patch rendered into a bitmap of the full fill size, so updateStatsBar
        // can later redraw it at any width into that same bitmap without allocating a new one.
        statsBarFillNinePatchDrawable = (NinePatchDrawable) SFLFancyPants.getDrawable("Img_Global_StatsBar_Fill_", isPortrait);
        Bitmap bitmap = SFLFancyPants.renderNinePatchToBitmap(statsBarFillNinePatchDrawable, null, statsBarFill.getLayoutParams().width, statsBarFill.getLayoutParams().height);
        statsBarFill.setImageDrawable(new BitmapDrawable(bitmap));
        
        // The new bitmap replaces the one that held the partial fill, so the last fraction is
        // redrawn with force, since its value has not changed.
        if (lastStatsBarUpdatePercent >= 0)
        {
            updateStatsBar(lastStatsBarUpdatePercent, true);
        }

        xmlLayout.setTextViewParams(titleText, "Text_Header_");
        xmlLayout.setTextViewParams(levelText, "Text_StatsBar_");
        xmlLayout.setTextViewParams(xpText, "Text_StatsBar_2");

        // Let the level text wrap its content and relayout it on the next pass
        levelText.getLayoutParams().width = LayoutParams.WRAP_CONTENT;
        // The request is deferred to a posted Runnable so that it is not issued in the middle of
        // this layout pass.
        Shared.post(new Runnable()
        {
            public void run()
            {
                levelText.requestLayout();
            }
        });
    }

    /**
     * Converts a record to its fraction of the way to the next level, then redraws only if that
     * fraction changed.
     */
    private void updateStatsBar(SFLProgressionRecord xpRecord)
    {
        float fillPercentage = SFLProgressionManager.instance().getPercentToNextLevel(xpRecord);
        updateStatsBar(fillPercentage, false);
    }

    /**
     * Redraws the fill bitmap at the given fraction and skips the work when the fraction equals
     * the last one drawn, unless force is set. Needs layoutViews to have installed the
     * BitmapDrawable and the nine-patch first.
     */
    private void updateStatsBar(float percent, boolean force)
    {
        if (force || lastStatsBarUpdatePercent != percent)
        {
            lastStatsBarUpdatePercent = percent;
            
            // The width runs from the bar's height at 0 to its full width at 1, so the nine-patch
            // is never narrower than it is tall: a 20 by 200 fill at 0.5 gives 20 + 180 × 0.5 =
            // 110 pixels.
            int pixelWidth       = Math.round(Shared.lerp(statsBarFill.getLayoutParams().height, statsBarFill.getLayoutParams().width, percent));
                      
            BitmapDrawable drable = ((BitmapDrawable) statsBarFill.getDrawable());  
            Bitmap bitmap = drable.getBitmap();
            // The bitmap is reused, so it is cleared first; otherwise a previous, wider fill would
            // stay visible.
            bitmap.eraseColor(Color.TRANSPARENT);
            SFLFancyPants.renderNinePatchIntoBitmap(statsBarFillNinePatchDrawable, bitmap, pixelWidth, statsBarFill.getLayoutParams().height);
  
            // Undoes the alpha fade that doLevelUpAnimations applies to the fill.
            statsBarFill.setAlpha(1.0f);
            statsBarFill.requestLayout();
            statsBarFill.invalidate();
        }       
    }

    private void updateStatsText(SFLProgressionRecord xpRecord)
    {
        levelText.setText(SFLProgressionManager.instance().getStatsBarLevelText(xpRecord.currLevel));
        xpText.setText(SFLProgressionManager.instance().getStatsBarXpText(xpRecord));
        updateTitleText(xpRecord.currLevel);
    }
    
    /**
     * A title the user has chosen wins over the one tied to the level; the result goes to
     * Shared.shrinkTextToFit with 97 percent of the title view's width as the limit.
     */
    public void updateTitleText(int level)
    {
        if (SFLProgressionManager.instance().userHasChosenTitle())
        {
            titleText.setText(SFLProgressionManager.instance().getCurrTitle());
        }
        else
        {
            titleText.setText(SFLProgressionManager.instance().getTitleForLevel(level));
        }
        
        Shared.shrinkTextToFit(0, titleText.getTextSize(), titleText.getLayoutParams().width * 0.97f, titleText);
    }
    
    /**
     * Slides the popup in. If it is already showing, only the callback is handled: it runs at once
     * when the slide-in has finished and otherwise waits in the list. A repeat call does not
     * redraw with the new record.
     */
    public void show(final SFLProgressionRecord startXpRecord, Runnable onSlideInCompleteAction)
    {
        if (showing)
        {
            if (onSlideInCompleteAction != null)
            {
                if (slideInComplete)
                {
                    onSlideInCompleteAction.run();
                }
                else
                {
                    onSlideInCompleteActions.add(onSlideInCompleteAction);
                }
            }
            return;
        }

        // A fresh list per show, so cancelAnimations only sees the animators from this showing.
        allAnimations = new ArrayList<>();

        showing = true;
        this.startXpRecord = startXpRecord;
        slideInComplete = false;
        SFLPopupViewManager.instance().addPopupView(this);
        // The bar and text are drawn from the start record before the slide begins, so the popup
        // arrives already showing it.
        updateStatsBar(startXpRecord);
        updateStatsText(startXpRecord);
        if (onSlideInCompleteAction != null)
        {
            onSlideInCompleteActions.add(onSlideInCompleteAction);
        }

        // Starts shifted up by the bar background's bottom coordinate, which places the bar fully
        // above the popup's top, then slides down to 0 at constant speed.
        ObjectAnimator anim = ObjectAnimator.ofFloat(this, "translationY", -Shared.getAbsParamsRect(statsBarBackground).bottom, 0);
        anim.setInterpolator(new LinearInterpolator());
        anim.setDuration(SLIDE_DURATION);
        anim.addListener(new Shared.AnimatorListenerAdaptor()
        {
            @Override
            public void onAnimationEnd(Animator animator)
            {
                onSlideInComplete();
            }
        });
        anim.start();
        allAnimations.add(anim);
    }

    /**
     * Marks the slide as done before running the callbacks, so a show call made from inside one
     * runs its own callback immediately instead of adding to the list being iterated.
     */
    private void onSlideInComplete()
    {
        slideInComplete = true;

        for (Runnable action : onSlideInCompleteActions)
        {
            action.run();
        }
        onSlideInCompleteActions.clear();
    }

    /**
     * Times the fill to the particle landings: it starts at the renderer's earliest end time and
     * lasts until its latest, so end times of 1000 and 1800 give a start of 1000 and a duration of
     * 800. The overload below compares that start with SystemClock.uptimeMillis.
     */
    public void showIncrease(final SFLProgressionRecord startXpRecord, int xpIncrease, Runnable onBarFillAnimationCompleteAction, SFLParticleRendererView particleRenderer)
    {
        long animationStartTime = particleRenderer.getMinEndTime();
        long animationEndTime = particleRenderer.getMaxEndTime();
        long animationDuration = animationEndTime - animationStartTime;
        showIncrease(startXpRecord, xpIncrease, onBarFillAnimationCompleteAction, animationStartTime, animationDuration);
    }

    /**
     * Animates the bar from startXpRecord by xpIncrease XP, beginning at animationStartTime in
     * uptime milliseconds. While another fill is running, the call is stored with its arguments
     * and replayed later; otherwise it takes over the shared fields, draws the start state and
     * posts the fill to begin at the start time.
     */
    public void showIncrease(final SFLProgressionRecord startXpRecord, int xpIncrease, Runnable onBarFillAnimationCompleteAction, long animationStartTime, long animationDuration)
    {
        if (animating)
        {
            queuedCallsToShow.add(new Runnable()
            {
                public void run()
                {
                    showIncrease(startXpRecord, xpIncrease, onBarFillAnimationCompleteAction, animationStartTime, animationDuration);
                }
            });
            return;
        }

        animating = true;
        this.animationStartTime = animationStartTime;
        this.animationDuration = animationDuration;
        this.startXpRecord = startXpRecord;
        // Computed up front only to know whether any level will be crossed.
        endXpRecord = SFLProgressionManager.instance().updateProgressionRecord(startXpRecord, xpIncrease);
        this.xpIncrease = xpIncrease;
        this.onBarFillAnimationCompleteAction = onBarFillAnimationCompleteAction;
        // Forces the start record's bar to be drawn even if its fraction matches the one drawn
        // before.
        lastStatsBarUpdatePercent = -1;

        // If it's been longer than the animation start time, adjust so that it continues to animate correctly
        long currTime = SystemClock.uptimeMillis();
        // A late call keeps the same end time: with start 1000, duration 800 and now 1300, the
        // duration becomes 500 and the start 1300.
        if (currTime > animationStartTime)
        {
            this.animationDuration -= SystemClock.uptimeMillis() - animationStartTime;
            this.animationStartTime = SystemClock.uptimeMillis();
        }
        // At least 1 ms, so a call arriving after its window has passed still runs a minimal fill,
        // and the fill's end listener still runs.
        this.animationDuration = Math.max(this.animationDuration, 1);

        updateStatsBar(startXpRecord);
        updateStatsText(startXpRecord);
        
        // Level-up views are created only when the full increase reaches a higher level.
        if (startXpRecord.currLevel < endXpRecord.currLevel)
        {
            setupLevelUpAnimationViews();
        }

        // The delay is the time left until the start, or about zero when the start was moved to
        // now above; the fill reads the possibly shortened duration from the field.
        Shared.postDelayed(new Runnable()
        {
            public void run()
            {
                startStatsBarAnimation(SFLXPEarnedPopup.this.animationDuration, startXpRecord, xpIncrease, 0.0f);
            }
        }, (int)(this.animationStartTime - SystemClock.uptimeMillis()));
    }

    /**
     * Runs one fill segment, animating a value from startAnimValue to 1 that maps to 0 to
     * xpIncrease XP added to animStartXp. Each frame rebuilds the record for the current XP. When
     * that record is a higher level than the one at the segment's start, the segment is canceled
     * and doLevelUpAnimations takes over, later calling back here with the value reached.
     */
    private void startStatsBarAnimation(long duration, final SFLProgressionRecord animStartXp, final int xpIncrease, final float startAnimValue)
    {
        statsBarFillAnimator = ValueAnimator.ofFloat(startAnimValue, 1.0f);
        statsBarFillAnimator.setDuration(duration);
        statsBarFillAnimator.setInterpolator(new LinearInterpolator());
        statsBarFillAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
        {
            // Never reassigned, so each frame compares against the record at this segment's start
            // value; after a level is crossed the next segment starts from the new level.
            float lastAnimValue = startAnimValue;

            public void onAnimationUpdate(ValueAnimator animation)
            {
                int lastAnimXp = Shared.lerp(0, xpIncrease, lastAnimValue);
                // For example, an xpIncrease of 100 and an animated value of 0.25 give 25 XP added
                // to the start record.
                int animXP = Shared.lerp(0, xpIncrease, (Float) animation.getAnimatedValue());
                SFLProgressionRecord oldXpRecord = SFLProgressionManager.instance().updateProgressionRecord(animStartXp, lastAnimXp);
                SFLProgressionRecord newXpRecord = SFLProgressionManager.instance().updateProgressionRecord(animStartXp, animXP);
                if (oldXpRecord.currLevel < newXpRecord.currLevel)
                {
                    // Kept for the restart: the play time shortens the remaining duration, and the
                    // value is where the next segment resumes.
                    statsBarFillLevelUpTime = animation.getCurrentPlayTime();
                    statsBarAnimValueAtLevelUp = (Float)animation.getAnimatedValue();
                    // Set before cancel, because the end listener copies this flag into animating,
                    // which keeps queued calls waiting through the level-up.
                    animationWillRestart = true;
                    animation.cancel();
                    doLevelUpAnimations(newXpRecord);
                }
                else
                {
                    updateStatsBar(newXpRecord);
                    updateStatsText(newXpRecord);
                }
            }
        });
        statsBarFillAnimator.addListener(new Shared.AnimatorListenerAdaptor()
        {
            // Tells a cancel, from a level-up or cancelAnimations, apart from a natural end; only
            // a natural end runs the completion callback and the queue.
            private boolean wasCanceled = false;

            public void onAnimationCancel(Animator animator)
            {
                wasCanceled = true;
            }

            public void onAnimationEnd(Animator animation)
            {
                // Stays true only when a level-up restart is coming.
                animating = animationWillRestart;

                if (!wasCanceled)
                {
                    if (onBarFillAnimationCompleteAction != null)
                    {
                        onBarFillAnimationCompleteAction.run();
                    }

                    // Only one queued call is started; it sets animating again, and the next call
                    // waits for that fill's end.
                    if (queuedCallsToShow.size() > 0)
                    {
                        Runnable queuedCall = queuedCallsToShow.remove(0);
                        queuedCall.run();
                    }
                }

                // Checked after the queued call, so the all-done action and the loop stop happen
                // only when no further fill has begun.
                if (!animating)
                {
                    if (allAnimationsCompleteAction != null)
                    {
                        allAnimationsCompleteAction.run();
                        // Cleared after use, so it runs only once per
                        // setAllAnimationsCompleteAction call.
                        allAnimationsCompleteAction = null;
                    }

                    SFLProgressionSounds.stopXpLoop();
                }
            }
        });
        statsBarFillAnimator.start();
        allAnimations.add(statsBarFillAnimator);

        // A zero-length segment, which a restart gets once the level-up time reaches the duration,
        // plays no loop sound.
        if (duration > 0)
        {
            SFLProgressionSounds.playXpLoop(duration);
        }
    }

    /**
     * Builds the level-up effect views invisible and adds them on top of the existing children;
     * doLevelUpAnimations sizes, positions and reveals them. The second star and second halo reuse
     * the first ones' drawables. Orientation is worked out from the app's width and height here.
     */
    private void setupLevelUpAnimationViews()
    {
        boolean isPortrait = (SFLApp.getWidth() < SFLApp.getHeight()) ? true : false;

        levelUpStar1View = new ImageView(context);
        levelUpStar1View.setScaleType(ScaleType.FIT_CENTER);
        levelUpStar1View.setAlpha(0);
        levelUpStar1View.setImageDrawable(SFLFancyPants.getDrawable("anim_star_", isPortrait));
        addView(levelUpStar1View);

        levelUpStar2View = new ImageView(context);
        levelUpStar2View.setScaleType(ScaleType.FIT_CENTER);
        levelUpStar2View.setAlpha(0);
        levelUpStar2View.setImageDrawable(levelUpStar1View.getDrawable());
        addView(levelUpStar2View);

        levelUpSparkleFieldImage = SFLFancyPants.getDrawable("anim_glitter_", isPortrait);
        
        levelUpShineView = new ImageView(context);
        levelUpShineView.setScaleType(ScaleType.FIT_CENTER);
        levelUpShineView.setAlpha(0);
        levelUpShineView.setImageDrawable(SFLFancyPants.getDrawable("anim_shine_", isPortrait));
        addView(levelUpShineView);

        levelUpHalo1View = new ImageView(context);
        levelUpHalo1View.setScaleType(ScaleType.FIT_CENTER);
        levelUpHalo1View.setAlpha(0);
        levelUpHalo1View.setImageDrawable(SFLFancyPants.getDrawable("anim_shine_circle_", isPortrait));
        addView(levelUpHalo1View);

        levelUpHalo2View = new ImageView(context);
        levelUpHalo2View.setScaleType(ScaleType.FIT_CENTER);
        levelUpHalo2View.setAlpha(0);
        levelUpHalo2View.setImageDrawable(levelUpHalo1View.getDrawable());
        addView(levelUpHalo2View);
    }

    /**
     * Handles one level crossed during a fill: it shows the bar full with the new level's text,
     * fades the fill out over LEVEL_UP_PAUSE_DURATION and, when the fade ends, restarts the fill
     * at the stored value with the time left. For example, a duration of 800 and a level-up at 300
     * ms of play restart the fill with 500 ms. The effects are centred on the XP text's right
     * edge, at the bar's vertical middle.
     */
    public void doLevelUpAnimations(SFLProgressionRecord currXpRecord)
    {
        updateStatsBar(1, false);
        updateStatsText(currXpRecord);
        ObjectAnimator fillFadeAnim = ObjectAnimator.ofFloat(statsBarFill, "alpha", 1.0f, 0.0f);
        fillFadeAnim.setInterpolator(new LinearInterpolator());
        fillFadeAnim.setDuration(LEVEL_UP_PAUSE_DURATION);
        fillFadeAnim.addListener(new Shared.AnimatorListenerAdaptor()
        {
            public void onAnimationEnd(Animator animator)
            {
                // Cleared before restarting, so the new segment's natural end lets animating fall
                // to false.
                animationWillRestart = false;
                startStatsBarAnimation(Math.max(0, animationDuration - statsBarFillLevelUpTime), startXpRecord, xpIncrease, statsBarAnimValueAtLevelUp);
            }
        });
        fillFadeAnim.start();
        allAnimations.add(fillFadeAnim);

        // Starbursts
        int explosionCenterX    = Shared.getAbsParamsRect(xpText).right;
        int explosionCenterY    = Shared.getAbsParamsRect(statsBarBackground).centerY();

        float starburstSizeMult = 1.75f;
        // All effect sizes scale from the bar height: with a 40 px bar the stars are 70 px, the
        // halos 77, the shine 560, the sparkle field 210 and each sparkle particle 105.
        int starburstSize = Math.round(statsBarBackground.getLayoutParams().height * starburstSizeMult);
        setAbsParams(levelUpStar1View, explosionCenterX - starburstSize / 2, explosionCenterY - starburstSize / 2, starburstSize, starburstSize);
        setAbsParams(levelUpStar2View, explosionCenterX - starburstSize / 2, explosionCenterY - starburstSize / 2, starburstSize, starburstSize);
        levelUpStar1View.setAlpha(1.0f);
        levelUpStar2View.setAlpha(1.0f);

        float starburstHaloSizeMult = 1.1f;
        int  starburstHaloSize = Math.round(starburstSize * starburstHaloSizeMult);
        setAbsParams(levelUpHalo1View, explosionCenterX - starburstHaloSize / 2, explosionCenterY - starburstHaloSize / 2, starburstHaloSize, starburstHaloSize);
        setAbsParams(levelUpHalo2View, explosionCenterX - starburstHaloSize / 2, explosionCenterY - starburstHaloSize / 2, starburstHaloSize, starburstHaloSize);
        levelUpHalo1View.setAlpha(1.0f);
        levelUpHalo2View.setAlpha(1.0f);

        // Frame counts at 24 frames per second: 11 frames is 458 ms and 15 frames is 625 ms.
        int duration0 = framesToMillis(11);
        int duration1 = framesToMillis(15);

        float growScale1 = 1.2f;
        float growScale2 = 1.74f;
        float minGrowScale1 = 0.7f;
        float maxGrowScale1 = 5.0f;
        float minGrowScale2 = 0.7f;
        float maxGrowScale2 = 1.8f;

        // The first star and both halos fade out together, the star growing to 1.2 times and the
        // halos growing from 0.7 to 5 and 1.8 times their size.
        AnimatorSet set0 = new AnimatorSet();
        set0.setDuration(duration0);
        set0.setInterpolator(new DecelerateInterpolator(0.5f));
        set0.play(ObjectAnimator.ofFloat(levelUpStar1View, "alpha", 1.0f, 0.0f)).
                with(ObjectAnimator.ofFloat(levelUpStar1View, "scaleX", 1.0f, growScale1)).
                with(ObjectAnimator.ofFloat(levelUpStar1View, "scaleY", 1.0f, growScale1)).
                with(ObjectAnimator.ofFloat(levelUpHalo1View, "alpha", 1.0f, 0.0f)).
                with(ObjectAnimator.ofFloat(levelUpHalo1View, "scaleX", minGrowScale1, maxGrowScale1)).
                with(ObjectAnimator.ofFloat(levelUpHalo1View, "scaleY", minGrowScale1, maxGrowScale1)).
                with(ObjectAnimator.ofFloat(levelUpHalo2View, "alpha", 1.0f, 0.0f)).
                with(ObjectAnimator.ofFloat(levelUpHalo2View, "scaleX", minGrowScale2, maxGrowScale2)).
                with(ObjectAnimator.ofFloat(levelUpHalo2View, "scaleY", minGrowScale2, maxGrowScale2));

        // The second star fades more slowly and grows further, to 1.74 times.
        AnimatorSet set1 = new AnimatorSet();
        set1.setDuration(duration1);
        set1.setInterpolator(new DecelerateInterpolator(0.5f));
        set1.play(ObjectAnimator.ofFloat(levelUpStar2View, "alpha", 1.0f, 0.0f)).
                with(ObjectAnimator.ofFloat(levelUpStar2View, "scaleX", 1.0f, growScale2)).
                with(ObjectAnimator.ofFloat(levelUpStar2View, "scaleY", 1.0f, growScale2));

        AnimatorSet starHaloAnims = new AnimatorSet();
        starHaloAnims.playTogether(set0, set1);
        starHaloAnims.start();
        allAnimations.add(starHaloAnims);

        // Star shines
        levelUpShineView.setAlpha(1.0f);
        int starShineSize = starburstSize * 8;
        setAbsParams(levelUpShineView, explosionCenterX - starShineSize / 2, explosionCenterY - starShineSize / 2, starShineSize, starShineSize);

        // 6 frames, which is 250 ms.
        int duration2 = framesToMillis(6);

        AnimatorSet set2 = new AnimatorSet();
        // Starts once set1's duration has passed, so the shine follows the second star's fade; it
        // fades while turning 40 degrees.
        set2.setStartDelay(set1.getDuration());
        set2.setDuration(duration2);
        set2.setInterpolator(new LinearInterpolator());
        set2.play(ObjectAnimator.ofFloat(levelUpShineView, "alpha", 1.0f, 0.0f)).
                with(ObjectAnimator.ofFloat(levelUpShineView, "rotation", 0.0f, 40.0f));
        set2.start();
        allAnimations.add(set2);

        // Sparkles
        int sparkleFieldSize = starburstSize * 3;
        // A zero-size rect at the centre, which the negative inset grows by half the field size on
        // each side into a square around the burst.
        Rect sourceRect = new Rect(explosionCenterX, explosionCenterY, explosionCenterX, explosionCenterY);
        sourceRect.inset(-sparkleFieldSize / 2, -sparkleFieldSize / 2);

        int particleSize = Math.round(starburstSize * 1.5f);

        int numSparkles = 5;
        // 19 frames is 792 ms, and the cursor duration is 30 percent of that with integer
        // division: 2376 / 10 = 237 ms.
        int sparkleBurstDuration = framesToMillis(19);
        int sparkleCursorDuration = sparkleBurstDuration * 3 / 10;

        // The returned view is kept so cancelAnimations can kill its particles.
        sparkleFieldView = SFLProgressionAnimations.startSparkleFieldAnimation(
                sourceRect, levelUpSparkleFieldImage,
                particleSize, numSparkles,
                sparkleBurstDuration, sparkleCursorDuration);

        SFLProgressionSounds.playSound(SFLProgressionSounds.levelUpStarSound);
    }

    /**
     * Does nothing unless a fill is running. The canceled fill's end listener then sees a cancel,
     * so neither the completion callback nor the queue runs.
     */
    public void cancelAnimations()
    {
        if (animating)
        {
            animating = false;
            Shared.cancelAllAnimators(allAnimations);
            if (sparkleFieldView != null)
            {
                sparkleFieldView.killAllParticles();
            }
        }
    }

    /**
     * Clears showing first so the slide-out's end listener can tell whether show was called again
     * in the meantime. The popup is removed only if it is still hidden and still attached. The
     * slide is the reverse of the one in show.
     */
    public void hide()
    {
        if (!showing)
        {
            return;
        }

        showing = false;

        cancelAnimations();

        ObjectAnimator anim = ObjectAnimator.ofFloat(this, "translationY", 0, -Shared.getAbsParamsRect(statsBarBackground).bottom);
        anim.setInterpolator(new LinearInterpolator());
        anim.setDuration(SLIDE_DURATION);
        anim.addListener(new Shared.AnimatorListenerAdaptor()
        {
            public void onAnimationEnd(Animator animator)
            {
                if (!showing && getParent() != null)
                {
                    SFLPopupViewManager.instance().removePopupView(SFLXPEarnedPopup.this);
                }
            }
        });
        anim.start();

        SFLProgressionSounds.stopXpLoop();
    }

    public boolean isAnimating()
    {
        return animating;
    }

    /**
     * Pulses the XP icon to 1.4 times its size and back over 150 ms. The animation is built once,
     * and a landing while it runs is ignored, so rapid landings do not restart it.
     */
    public void onCoinParticleLanding()
    {
        if (xpIconBounceAnimation == null)
        {
            xpIconBounceAnimation = new AnimatorSet();
	        xpIconBounceAnimation.setInterpolator(new LinearInterpolator());
	        xpIconBounceAnimation.setDuration(150);
	        xpIconBounceAnimation.play(ObjectAnimator.ofFloat(statsBarIcon, "scaleX", 1.0f, 1.4f, 1.0f)).with(ObjectAnimator.ofFloat(statsBarIcon, "scaleY", 1.0f, 1.4f, 1.0f));
        }
        
        if(!xpIconBounceAnimation.isRunning())
        {
        	xpIconBounceAnimation.start();
        }
    }

    /**
     * The action runs once, the next time a fill stops with no further fill started from the
     * queue, and is then cleared.
     */
    public void setAllAnimationsCompleteAction(Runnable action)
    {
        allAnimationsCompleteAction = action;
    }

    /**
     * This popup uses no standard dim and moves itself with its own slide animations instead of
     * the standard ones.
     */
    @Override
    protected boolean useStandardBackgroundDim()
    {
        return false;
    }

    @Override
    protected boolean useStandardShowAnimation()
    {
        return false;
    }

    @Override
    protected boolean useStandardHideAnimation()
    {
        return false;
    }

    /**
     * Smaller of the icon rectangle's width and height, so a square of this size fits inside it.
     */
    public int getXPIconSize()
    {
        Rect r = Shared.getAbsParamsRect(statsBarIcon);
        int size = Math.min(r.width(), r.height());
        return size;
    }

    /**
     * Top-left corner taken from the icon's layout params through Shared.
     */
    public Point getXPIconPosition()
    {
        return statsBarIcon == null ? null : new Point(Shared.getAbsParamX(statsBarIcon), Shared.getAbsParamY(statsBarIcon));
    }

    public Drawable getXPIconDrawable()
    {
        return statsBarIcon == null ? null : statsBarIcon.getDrawable();
    }

    /**
     * True while showIncrease calls are waiting for the running fill to end.
     */
    public boolean hasQueuedCallsToShow()
    {
        return queuedCallsToShow != null && queuedCallsToShow.size() > 0;
    }

    /**
     * Converts frames at 24 per second to milliseconds, rounded: 11 frames is 458.33, so 458.
     */
    private static int framesToMillis(int numFrames)
    {
        return Math.round(numFrames / 24.0f * 1000.0f);
    }
}
