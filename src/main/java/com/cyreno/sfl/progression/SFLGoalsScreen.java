/*
 * Shows the player's goal slots as tiles in a scrolling list, with a bonus meter holding one cell
 * per slot and a countdown to the next goal reset, all positioned from one shared XML layout.
 * Callers must call onBeforeScreenAdded before adding the screen. The first layoutViews pass fills
 * in goal data, and onShowAnimationFinished then flips in unseen goals and either runs the
 * game-won reward sequence or reports back to the listener. During the game-won sequence each
 * tile's displaySlot points at the pre-win goal state and is swapped to the post-win state as that
 * tile's completion animation ends; chained delayed runnables then run the goal rewards, the bonus
 * cell fills, the bonus-earned burst and finally onAllRewardAnimationsDone. While
 * anyAnimationsOccurring is set, buttons and back presses do nothing; when it clears, display
 * slots are reset and a timer expiry that happened meanwhile is replayed.
 */
package com.cyreno.sfl.progression;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Html;
import android.text.SpannableString;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cyreno.sfl.common.SFLApp;
import com.cyreno.sfl.common.SFLCard;
import com.cyreno.sfl.common.SFLFancyPants;
import com.cyreno.sfl.common.SFLParticleRendererView;
import com.cyreno.sfl.common.SFLPopupView;
import com.cyreno.sfl.common.SFLStorageManager;
import com.cyreno.sfl.common.SFLXmlLayout;
import com.cyreno.sfl.common.Shared;
import com.cyreno.sfl.progression.SFLProgressionManager.SFLProgressionRecord;

import java.util.ArrayList;
import java.util.List;

/**
 * Overrides the SFLPopupView hooks layoutViews, onBackPressed and onShowAnimationFinished; every
 * other entry point is a public method called by the owner of the screen.
 */
public class SFLGoalsScreen extends SFLPopupView
{
    private static final String TAG = "SFL.GoalsScreen";
    /**
     * Read from the XML resource only once, by the first instance's setupViews. Every instance
     * shares its screen dimensions and root origin, so layoutGoalView must reset the origin to 0,0
     * when it is done.
     */
    private static SFLXmlLayout xmlLayout; // shared amongst all goals screen instances

    public static final int GOAL_1_COLOR = Color.parseColor("#00A800");
    public static final int GOAL_2_COLOR = Color.parseColor("#F5A623");
    public static final int GOAL_3_COLOR = Color.parseColor("#C62020");

    /**
     * Storage key for the flag that the constructor reads and that showInfoScreen sets to true the
     * first time the info popup opens.
     */
    private static final String HAS_USER_SEEN_INFO_POPUP_KEY = "SFLGoalsScreen_HasUserSeenInfo";

    /**
     * Applied both to the goal description font size and to the size of the suit images inlined
     * into that text, so the images track the text.
     */
    private static final float GOALS_DESC_FONT_SCALE = 0.9f;

    /**
     * Delay in ms before the first goal flips, both after the show animation and when flipping in
     * new goals after an ad.
     */
    private static final int GOALS_FLIP_IN_START_DELAY = 1000; // ms
    /**
     * For example, a 100 px wide button gets Math.round(100 * 0.3) = 30 px added on every side,
     * giving a 160 px wide hit box.
     */
    private static final float HIT_BOX_EXTENSION_SIZE = 0.3f; // fraction of button width

    /**
     * The tag stored on each goal button; the shared click listener switches on it to pick the
     * listener callback, so the two values must differ.
     */
    private static final int GO_NOW_BUTTON_TAG = 1;
    private static final int SKIP_BUTTON_TAG = 2;

    public interface SFLGoalsScreenListener
    {
        /**
         * Called only outside the game-won case, after the show animation and any goal flips have
         * finished; the argument is true when the info popup was opened automatically.
         */
        void onScreenShownManuallyAnimsComplete(boolean isInfoPopupShown);

        /**
         * Called from dismiss once the text timer has been stopped.
         */
        void onScreenDismissed();

        /**
         * Receives the tile's real slot, captured in setupViews, not its displaySlot.
         */
        void onSkipButtonClicked(SFLGoalSlot slot);

        void onGoNowButtonClicked(SFLGoalSlot slot);

        // return true if level up screen to be shown
        boolean showLevelUpScreen();
    }

    private SFLGoalsScreenListener listener;
    /**
     * Receives the XP count-up for each completed goal and for the bonus; its
     * all-animations-complete action is what starts the bonus meter stage.
     */
    private SFLXPEarnedPopup xpEarnedPopup;
    private SFLGoalsInfoScreen goalsInfoScreen;

    // keep track if user ever hit the info button, used to auto show it the first time
    private boolean hasUserSeenInfoPopup;

    // back buttons and timer
    private boolean initialLayout;
    private ImageView screenBackgroundView;
    private ImageView headerView;
    private ImageView footerView;
    private ImageView infoButton;
    /**
     * Invisible view, larger than the info button, that forwards its touches to the button; its
     * size is recomputed on each layout.
     */
    private View infoButtonHitBox;
    private TextView titleText;
    private TextView timerText;
    private Button exitButton;
    private ImageView topScrollBar;
    private ScrollView scrollView;
    /**
     * Placed under the third tile row so the scroll content ends with one goalGap of empty space
     * below the last row.
     */
    private View scrollBottomGapView;

    // bonus meter views
    private class BonusMeterCell
    {
        private ImageView empty;
        private ImageView full;
        private TextView cellNumber;

        // there is a checkmark and overlay for the cells
        // the overlay is hidden when not in use
        private ImageView checkMark;
        /**
         * A white-tinted copy of the check mark, used only by the timer-expiry fade-out.
         */
        private ImageView checkMarkOverlay;

        private ImageView shineView;
        private ImageView shineCircleView;

        /**
         * Set in setupViews so that cell i points at goal view i.
         */
        private GoalView goalView;
    }

    private BonusMeterCell[] bonusMeterCells;
    /**
     * Set from bonusAwarded and cleared on timer expiry. While it is true and
     * showJustEarnedBonusAsEarned is false, updateBonusMeter draws the bonus as not yet earned, so
     * that the bonus animation can reveal it.
     */
    private boolean bonusJustEarned;

    // bar and box overlays are used in the white overlay animation
    private ImageView bonusMeterBarIncomplete;
    private ImageView bonusMeterBarComplete;
    private ImageView bonusMeterBarOverlay;
    private ImageView bonusMeterBoxIncomplete;
    private ImageView bonusMeterBoxComplete;
    private ImageView bonusMeterBoxOverlay;

    private TextView bonusTextIncomplete1;
    private TextView bonusTextIncomplete2;
    private TextView bonusTextComplete1;
    private TextView bonusTextComplete2;
    private ImageView bonusTextToken;

    private ImageView bonusEarnedStar1View;
    private ImageView bonusEarnedStar2View;
    private ImageView bonusEarnedShineView;
    private ImageView bonusEarnedShineCircle1View;
    private ImageView bonusEarnedShineCircle2View;

    // goal views
    private class GoalView
    {
        // The slot that's real at the moment and the one that's displayed.
        // These differ while an older goal state is displayed, for example the
        // goal states from before a game win.
        private SFLGoalSlot slot;
        /**
         * Before a game win it points at the matching entry of goalSlotsBeforeWin; otherwise it is
         * the same object as slot.
         */
        private SFLGoalSlot displaySlot;

        /**
         * Index into goalViews, bonusMeterCells and the before- and after-win lists.
         */
        private int index;
        /**
         * The tile container inside the scroll view; it is the view that is flipped, offset per
         * row and scrolled to.
         */
        private AbsoluteLayout rootView;
        private ImageView backgroundIncomplete;
        private ImageView backgroundComplete;
        private View skipButton;
        private View skipButtonHitBox;
        private View goNowButton;
        private TextView numberText;
        private TextView descTextIncomplete;
        private TextView descTextComplete;
        /**
         * The XML description rect, used when the progress bar shows under the text.
         */
        private Rect descTextRectWithProgress;
        /**
         * The same rect with its bottom stretched down to the progress bar's bottom, so that the
         * text can use the bar's space when the bar is hidden.
         */
        private Rect descTextRectNoProgress;
        private ImageView progressBarBackground;
        private ImageView progressBarFill;
        private TextView progressText;
        private TextView rewardTextIncomplete;
        private TextView rewardTextComplete;
        private TextView rewardValueTextIncomplete;
        private TextView rewardValueTextComplete;
        private ImageView rewardIconIncomplete;
        private ImageView rewardIconComplete;
        private ImageView checkMark;
        private View goNowButtonHitBox;
    }

    private GoalView[] goalViews;
    /**
     * The description text size read before the 0.9 scaling; it is overwritten by each
     * layoutGoalView call, and shrinkGoalDescText restores every description to it before
     * shrinking.
     */
    private float goalDescTextSizeOriginal;

    /**
     * Index-aligned with cardFlatImageIDs and cardFlatWhiteImageIDs:
     * replaceMultipleSubStringsWithImages swaps each string for the drawable at the same index, in
     * dark form on incomplete tiles and in white form on complete ones.
     */
    private String[] cardStrings = {SFLCard.getSuitString(3),
            SFLCard.getSuitString(2),
            SFLCard.getSuitString(4),
            SFLCard.getSuitString(1)};
    private int[] cardFlatImageIDs = {
            SFLCard.getSuitDrawableIDFlat(3),
            SFLCard.getSuitDrawableIDFlat(2),
            SFLCard.getSuitDrawableIDFlat(4),
            SFLCard.getSuitDrawableIDFlat(1)};
    private int[] cardFlatWhiteImageIDs = {
            SFLCard.getSuitDrawableIDFlatWhite(3),
            SFLCard.getSuitDrawableIDFlatWhite(2),
            SFLCard.getSuitDrawableIDFlatWhite(4),
            SFLCard.getSuitDrawableIDFlatWhite(1)};

    /**
     * Created on the UI thread by startTextUpdateTimer; null means the half-second refresh loop is
     * not running. dismiss removes its callbacks and sets it back to null.
     */
    private Handler timerHandler;
    private boolean anyAnimationsOccurring; // buttons and back are disabled during animations
    /**
     * When true, completed goals and bonus cells animate in, and the skip and go-now buttons are
     * hidden.
     */
    private boolean showingAtGameWon;
    /**
     * The XP record before any game-won rewards; startRewardAnimations advances copies of it one
     * goal at a time.
     */
    private SFLProgressionRecord startXpRecord;
    /**
     * Indexed by slot index; both lists are only read when showingAtGameWon is true.
     */
    private List<SFLGoalSlot> goalSlotsBeforeWin;
    private List<SFLGoalSlot> goalSlotsAfterWin;
    /**
     * The expiry time the screen currently reflects; the check that runs after animations compares
     * a fresh expiry time against it to detect resets it missed.
     */
    private long timeOfNextTimerExpire;
    /**
     * Flipped to true partway through the bonus-earned animation so that updateBonusMeter starts
     * drawing the just-earned bonus as earned.
     */
    private boolean showJustEarnedBonusAsEarned;

    public SFLGoalsScreen(Context context,
            SFLGoalsScreenListener listener,
            SFLXPEarnedPopup xpEarnedPopup)
    {
        // setupViews runs before setSounds because setSounds touches the buttons that setupViews
        // creates.
        super(context);

        this.listener = listener;
        this.xpEarnedPopup = xpEarnedPopup;

        // Read before the first show, so the info popup opens automatically only while the stored
        // flag is still false.
        hasUserSeenInfoPopup = SFLStorageManager.instance().getBoolean(HAS_USER_SEEN_INFO_POPUP_KEY, false);

        // Makes the first layoutViews pass call updateGoalsInfo instead of only refreshing text
        // sizes and offsets.
        initialLayout = true;

        setupViews();
        setSounds(SFLApp.isSoundsEnabled());
    }

    /**
     * Prepares the goals screen to be added as a child view. Note this must be called before
     * adding the screen as a child view.
     */
    public void onBeforeScreenAdded()
    {
        // Plain open with no game win: it uses the current XP record, passes no before or after
        // goal lists and no bonus, and asks the goal manager for the next expiry time.
        onBeforeScreenAdded(false, SFLProgressionManager.instance().getCurrProgressRecord(), null, null,
                false, SFLGoalManager.instance().getNextTimerExpireTime(System.currentTimeMillis()));
    }

    /**
     * Prepares the goals screen to be added as a child view. Note this must be called before
     * adding the screen as a child view.
     *
     * @param showingAtGameWon                  Is the screen being shown when the game is won? If so,
     *                                          reward animations are played over the goals.
     * @param startXpRecord                     The SFLProgressionRecord at the time the screen is shown.
     * @param originalGoalStates                Goal states prior to the player winning the game. Only needed if
     *                                          showing at game won.
     * @param currentGoalStates                 Goals states after winning the game. Only needed if showing
     *                                          at game won.
     * @param bonusAwarded                      Was a bonus awarded during this game win. Only needed if showing
     *                                          at game won.
     * @param timeOfNextExpire                  The time when the "next" goal set expires, returned from
     *                                          SFLGoalManager.instance().getNextTimerExpireTime(System.currentTimeMillis()).
     */
    public void onBeforeScreenAdded(boolean showingAtGameWon,
            SFLProgressionRecord startXpRecord,
            List<SFLGoalSlot> originalGoalStates,
            List<SFLGoalSlot> currentGoalStates,
            boolean bonusAwarded,
            long timeOfNextExpire)
    {
        // determine goal states to show initially
        this.showingAtGameWon = showingAtGameWon;
        this.startXpRecord = startXpRecord;
        this.goalSlotsBeforeWin = originalGoalStates;
        this.goalSlotsAfterWin = currentGoalStates;
        this.bonusJustEarned = bonusAwarded;
        this.showJustEarnedBonusAsEarned = false;
        this.timeOfNextTimerExpire = timeOfNextExpire;

        // Disables input right away, so that taps made before the show animation ends are ignored;
        // the flag is cleared by startFlipInAnimations or, in the game-won case, by
        // onAllRewardAnimationsDone.
        if (showingAtGameWon || needToFlipInAnyGoals()) {
            setAnyAnimationsOccurring(true);
        }

        // When showing at game won, originalGoalStates must hold an entry for every goal slot.
        // Each tile then renders the pre-win state until its reward animation swaps in the
        // post-win slot.
        if (showingAtGameWon) {
            for (GoalView goalView : goalViews) {
                goalView.displaySlot = goalSlotsBeforeWin.get(goalView.index);
            }
        }

        exitButton.setText(showingAtGameWon ? SFLApp.Resource.STRING_OK.getString() :
                SFLApp.Resource.STRING_BACK.getString());
    }

    /**
     * Builds every view once. The addView order sets the child order, and the bringToFront calls
     * at the end lift the shines and check marks above the bonus bar and box.
     */
    protected void setupViews()
    {
        if (xmlLayout == null) {
            xmlLayout = new SFLXmlLayout();
            xmlLayout.readXMLLayout(SFLApp.Resource.XML_GOAL_MENU.getID());
        }

        screenBackgroundView = new ImageView(context);
        screenBackgroundView.setScaleType(ScaleType.FIT_XY);
        addView(screenBackgroundView);
        headerView = new ImageView(context);
        headerView.setScaleType(ScaleType.FIT_XY);
        addView(headerView);
        footerView = new ImageView(context);
        footerView.setScaleType(ScaleType.FIT_XY);
        addView(footerView);
        infoButton = new ImageView(context);
        infoButton.setScaleType(ScaleType.FIT_CENTER);
        infoButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showInfoScreen();
            }
        });
        addView(infoButton);
        // Added right after its target; as a bare View it draws nothing and only forwards touches
        // through createViewToExtendHitBox.
        infoButtonHitBox = createViewToExtendHitBox(infoButton);
        addView(infoButtonHitBox);
        titleText = new TextView(context);
        titleText.setText(SFLApp.Resource.STRING_PROGRESSION_DAILY_GOALS.getString());
        titleText.setSingleLine();
        addView(titleText);
        timerText = new TextView(context);
        timerText.setSingleLine();
        addView(timerText);
        // Fills in the countdown at once, so it is not blank until the first half-second tick.
        updateTimeLeftTimer();

        topScrollBar = new ImageView(context);
        topScrollBar.setScaleType(ScaleType.FIT_XY);
        addView(topScrollBar);

        int i;

        // The meter has one cell per goal slot; goalViews below is sized the same way, so index i
        // refers to the same slot in both arrays.
        bonusMeterCells = new BonusMeterCell[SFLGoalManager.instance().getNumGoalSlots()];

        for (i = 0; i < bonusMeterCells.length; i++) {
            bonusMeterCells[i] = new BonusMeterCell();

            bonusMeterCells[i].empty = new ImageView(context);
            bonusMeterCells[i].empty.setScaleType(ScaleType.FIT_XY);
            addView(bonusMeterCells[i].empty);

            bonusMeterCells[i].cellNumber = new TextView(context);
            // Cell labels are 1-based: cell 0 reads "1".
            bonusMeterCells[i].cellNumber.setText(String.valueOf(i + 1));
            addView(bonusMeterCells[i].cellNumber);

            bonusMeterCells[i].full = new ImageView(context);
            bonusMeterCells[i].full.setScaleType(ScaleType.FIT_XY);
            addView(bonusMeterCells[i].full);

            bonusMeterCells[i].shineView = new ImageView(context);
            bonusMeterCells[i].shineView.setScaleType(ScaleType.FIT_CENTER);
            bonusMeterCells[i].shineView.setVisibility(View.INVISIBLE);
            addView(bonusMeterCells[i].shineView);

            bonusMeterCells[i].shineCircleView = new ImageView(context);
            bonusMeterCells[i].shineCircleView.setScaleType(ScaleType.FIT_CENTER);
            bonusMeterCells[i].shineCircleView.setVisibility(View.INVISIBLE);
            addView(bonusMeterCells[i].shineCircleView);
        }

        bonusMeterBarIncomplete = new ImageView(context);
        bonusMeterBarIncomplete.setScaleType(ScaleType.FIT_XY);
        addView(bonusMeterBarIncomplete);
        bonusMeterBarComplete = new ImageView(context);
        bonusMeterBarComplete.setScaleType(ScaleType.FIT_XY);
        addView(bonusMeterBarComplete);
        bonusMeterBoxIncomplete = new ImageView(context);
        bonusMeterBoxIncomplete.setScaleType(ScaleType.FIT_XY);
        addView(bonusMeterBoxIncomplete);
        bonusMeterBoxComplete = new ImageView(context);
        bonusMeterBoxComplete.setScaleType(ScaleType.FIT_XY);
        addView(bonusMeterBoxComplete);

        bonusTextIncomplete1 = new TextView(context);
        bonusTextIncomplete1.setText(SFLApp.Resource.STRING_PROGRESSION_BONUS.getString());
        bonusTextIncomplete1.setSingleLine();
        addView(bonusTextIncomplete1);
        bonusTextComplete1 = new TextView(context);
        bonusTextComplete1.setText(SFLApp.Resource.STRING_PROGRESSION_EARNED.getString());
        bonusTextComplete1.setSingleLine();
        addView(bonusTextComplete1);
        bonusTextIncomplete2 = new TextView(context);
        // Both bonus value texts hold the same formatted bonus XP. Only one of each pair is
        // visible at a time, depending on whether the bonus has been earned.
        bonusTextIncomplete2.setText(String.format(SFLApp.Resource.STRING_PROGRESSION_BONUS_VALUE.getString(),
                SFLProgressionManager.instance().getBonusXp()));
        bonusTextIncomplete2.setSingleLine();
        addView(bonusTextIncomplete2);
        bonusTextComplete2 = new TextView(context);
        bonusTextComplete2.setText(String.format(SFLApp.Resource.STRING_PROGRESSION_BONUS_VALUE.getString(),
                SFLProgressionManager.instance().getBonusXp()));
        bonusTextComplete2.setSingleLine();
        addView(bonusTextComplete2);
        bonusTextToken = new ImageView(context);
        bonusTextToken.setScaleType(ScaleType.FIT_CENTER);
        addView(bonusTextToken);

        // White overlays laid over the filled bar and box; they are positioned only when a bonus
        // was just earned, and they fade in and out during startBonusEarnedAnimations.
        bonusMeterBarOverlay = new ImageView(context);
        bonusMeterBarOverlay.setScaleType(ScaleType.FIT_XY);
        addView(bonusMeterBarOverlay);
        bonusMeterBoxOverlay = new ImageView(context);
        bonusMeterBoxOverlay.setScaleType(ScaleType.FIT_XY);
        addView(bonusMeterBoxOverlay);

        // The earned-bonus star and shine views stay invisible until doBonusExplosion sizes them
        // around the bonus box.
        bonusEarnedStar1View = new ImageView(context);
        bonusEarnedStar1View.setScaleType(ScaleType.FIT_CENTER);
        bonusEarnedStar1View.setVisibility(View.INVISIBLE);
        addView(bonusEarnedStar1View);
        bonusEarnedStar2View = new ImageView(context);
        bonusEarnedStar2View.setScaleType(ScaleType.FIT_CENTER);
        bonusEarnedStar2View.setVisibility(View.INVISIBLE);
        addView(bonusEarnedStar2View);
        bonusEarnedShineView = new ImageView(context);
        bonusEarnedShineView.setScaleType(ScaleType.FIT_CENTER);
        bonusEarnedShineView.setVisibility(View.INVISIBLE);
        addView(bonusEarnedShineView);
        bonusEarnedShineCircle1View = new ImageView(context);
        bonusEarnedShineCircle1View.setScaleType(ScaleType.FIT_CENTER);
        bonusEarnedShineCircle1View.setVisibility(View.INVISIBLE);
        addView(bonusEarnedShineCircle1View);
        bonusEarnedShineCircle2View = new ImageView(context);
        bonusEarnedShineCircle2View.setScaleType(ScaleType.FIT_CENTER);
        bonusEarnedShineCircle2View.setVisibility(View.INVISIBLE);
        addView(bonusEarnedShineCircle2View);

        // Check marks are created after the bar, box and bonus effects so that they are stacked
        // above them.
        for (i = 0; i < bonusMeterCells.length; i++) {
            bonusMeterCells[i].checkMark = new ImageView(context);
            bonusMeterCells[i].checkMark.setScaleType(ScaleType.FIT_XY);
            addView(bonusMeterCells[i].checkMark);
            bonusMeterCells[i].checkMarkOverlay = new ImageView(context);
            bonusMeterCells[i].checkMarkOverlay.setScaleType(ScaleType.FIT_XY);
            addView(bonusMeterCells[i].checkMarkOverlay);
            // The overlay stays hidden until onTimerExpired flashes it during the check mark
            // fade-out.
            setViewVisibility(false, bonusMeterCells[i].checkMarkOverlay);
        }

        scrollView = new ScrollView(context);
        scrollView.setBackgroundColor(0);
        scrollView.setVerticalFadingEdgeEnabled(false);
        scrollView.setVerticalScrollBarEnabled(false);
        // Turning off over-scroll, the fading edge and the scroll bar leaves the custom rule image
        // as the only scroll decoration.
        scrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        addView(scrollView);

        // The single child of the scroll view, holding all the tiles and the bottom gap view; its
        // height is compared with the scroll view's height to decide whether scrolling is needed.
        AbsoluteLayout scrollViewContainer = new AbsoluteLayout(context);
        scrollViewContainer.setLayoutParams(
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        scrollView.addView(scrollViewContainer);

        exitButton = new Button(context);
        exitButton.setSingleLine();
        exitButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dismiss();
            }
        });
        addView(exitButton);

        // goal views
        if (SFLGoalManager.instance().getNumGoalSlots() < 1) {
            Log.e(TAG, "Error: SFLGoalsScreen, goal manager needs to be initialized " +
                    "before creating the goals screen");
        }

        goalViews = new GoalView[SFLGoalManager.instance().getNumGoalSlots()];

        for (i = 0; i < goalViews.length; i++) {
            goalViews[i] = new GoalView();
            final GoalView goalView = goalViews[i];
            goalView.index = i;
            goalView.slot = SFLGoalManager.instance().getGoalSlotWithIndex(i);
            // Display and real slot start out as the same object; onBeforeScreenAdded repoints
            // displaySlot when showing at game won.
            goalView.displaySlot = goalView.slot; // view references same goal
            // stuff in the XML
            goalView.rootView = new AbsoluteLayout(context);
            scrollViewContainer.addView(goalView.rootView);
            goalView.backgroundIncomplete = new ImageView(context);
            goalView.backgroundIncomplete.setScaleType(ScaleType.FIT_XY);
            goalView.rootView.addView(goalView.backgroundIncomplete);
            goalView.backgroundComplete = new ImageView(context);
            goalView.backgroundComplete.setScaleType(ScaleType.FIT_XY);
            goalView.rootView.addView(goalView.backgroundComplete);
            goalView.numberText = new TextView(context);
            goalView.numberText.setText(Integer.toString(i + 1));
            goalView.rootView.addView(goalView.numberText);
            goalView.descTextIncomplete = new TextView(context);
            goalView.rootView.addView(goalView.descTextIncomplete);
            goalView.descTextComplete = new TextView(context);
            goalView.rootView.addView(goalView.descTextComplete);
            goalView.progressBarBackground = new ImageView(context);
            goalView.progressBarBackground.setScaleType(ScaleType.FIT_XY);
            goalView.rootView.addView(goalView.progressBarBackground);
            goalView.progressBarFill = new ImageView(context);
            goalView.progressBarFill.setScaleType(ScaleType.FIT_XY);
            goalView.rootView.addView(goalView.progressBarFill);
            goalView.progressText = new TextView(context);
            goalView.rootView.addView(goalView.progressText);
            goalView.rewardTextIncomplete = new TextView(context);
            goalView.rewardTextIncomplete.setText(SFLApp.Resource.STRING_PROGRESSION_GOAL_REWARD.getString());
            goalView.rootView.addView(goalView.rewardTextIncomplete);
            goalView.rewardTextComplete = new TextView(context);
            goalView.rewardTextComplete.setText(SFLApp.Resource.STRING_PROGRESSION_GOAL_EARNED.getString());
            goalView.rootView.addView(goalView.rewardTextComplete);
            goalView.rewardValueTextIncomplete = new TextView(context);
            goalView.rootView.addView(goalView.rewardValueTextIncomplete);
            goalView.rewardValueTextComplete = new TextView(context);
            goalView.rootView.addView(goalView.rewardValueTextComplete);
            goalView.rewardIconIncomplete = new ImageView(context);
            goalView.rewardIconIncomplete.setScaleType(ScaleType.FIT_CENTER);
            goalView.rootView.addView(goalView.rewardIconIncomplete);
            goalView.rewardIconComplete = new ImageView(context);
            goalView.rewardIconComplete.setScaleType(ScaleType.FIT_CENTER);
            goalView.rootView.addView(goalView.rewardIconComplete);
            goalView.skipButton = new TextView(context);
            goalView.skipButton.setTag(SKIP_BUTTON_TAG);
            // Each button gets its own listener instance, and so its own debounce clock, capturing
            // the real slot; the tag set just above chooses the callback.
            goalView.skipButton.setOnClickListener(getGoalButtonClickListener(goalView.slot));
            goalView.rootView.addView(goalView.skipButton);
            goalView.skipButtonHitBox = createViewToExtendHitBox(goalView.skipButton);
            goalView.rootView.addView(goalView.skipButtonHitBox);
            goalView.goNowButton = new TextView(context);
            goalView.goNowButton.setTag(GO_NOW_BUTTON_TAG);
            goalView.goNowButton.setOnClickListener(getGoalButtonClickListener(goalView.slot));
            goalView.rootView.addView(goalView.goNowButton);
            goalView.goNowButtonHitBox = createViewToExtendHitBox(goalView.goNowButton);
            goalView.rootView.addView(goalView.goNowButtonHitBox);
            goalView.checkMark = new ImageView(context);
            goalView.checkMark.setScaleType(ScaleType.FIT_CENTER);
            goalView.rootView.addView(goalView.checkMark);

            // Links the meter cell to its tile so that updateBonusMeter can read the tile's
            // displaySlot.
            bonusMeterCells[i].goalView = goalView;
        }

        // Sized and placed in layoutViews.
        scrollBottomGapView = new View(context);
        scrollViewContainer.addView(scrollBottomGapView);

        // Lifts the cell shines and check marks above the bonus bar and box that were added after
        // them.
        for (BonusMeterCell bonusMeterCell : bonusMeterCells) {
            bonusMeterCell.shineView.bringToFront();
            bonusMeterCell.shineCircleView.bringToFront();
            bonusMeterCell.checkMark.bringToFront();
            bonusMeterCell.checkMarkOverlay.bringToFront();
        }
        bonusEarnedShineView.bringToFront();
        bonusEarnedStar1View.bringToFront();
        bonusEarnedStar2View.bringToFront();
        bonusEarnedShineView.bringToFront();
    }

    /**
     * Applies the app's sound setting to the click sounds of every clickable view, including each
     * tile's skip and go-now buttons.
     */
    public void setSounds(boolean enable)
    {
        infoButton.setSoundEffectsEnabled(enable);
        exitButton.setSoundEffectsEnabled(enable);
        for (GoalView goalView : goalViews) {
            goalView.skipButton.setSoundEffectsEnabled(enable);
            goalView.goNowButton.setSoundEffectsEnabled(enable);
        }
    }

    /**
     * Creates the info screen lazily, shows it only if it is not already showing, and stores the
     * seen flag the first time. The commit() makes the flag persist, so the popup does not open
     * automatically on later visits.
     */
    private void showInfoScreen()
    {
        if (goalsInfoScreen == null) {
            goalsInfoScreen = new SFLGoalsInfoScreen(context);
        }
        if (!goalsInfoScreen.isShown()) {
            goalsInfoScreen.show();
        }
        if (!hasUserSeenInfoPopup) {
            hasUserSeenInfoPopup = true;
            SFLStorageManager.instance().putBoolean(HAS_USER_SEEN_INFO_POPUP_KEY, true).commit();
        }
    }

    /**
     * Creates a view that passes its touch events on to targetView, scaled to targetView's size,
     * so that it works as an extended hit box for targetView.
     */
    private View createViewToExtendHitBox(final View targetView)
    {
        return new View(context)
        {
            @Override
            public boolean onTouchEvent(MotionEvent event)
            {
                boolean didHandle = false;
                // Guards the division against a box that has not been laid out yet, and passes no
                // touches to a hidden target; returning false leaves the event unconsumed.
                if (getWidth() != 0 && getHeight() != 0 &&
                        targetView.getVisibility() == View.VISIBLE) {
                    float x = event.getX() * targetView.getWidth() / getWidth();
                    float y = event.getY() * targetView.getHeight() / getHeight();
                    // Changes the event in place before handing it to the target's own
                    // onTouchEvent.
                    event.setLocation(x, y);
                    didHandle = targetView.onTouchEvent(event);
                }
                return didHandle;
            }
        };
    }

    @Override
    protected void layoutViews(int screenWidth, int screenHeight, boolean screenSizeChanged)
    {
        // Updates the shared layout to the new screen size before any params are read, because
        // every rect below is derived from it.
        xmlLayout.updateScreenDimensions(screenWidth, screenHeight);

        // background stuff
        xmlLayout.setImageViewParams(screenBackgroundView, "Img_Global_PopUp_BG_");
        xmlLayout.setImageViewParams(headerView, "Img_Global_PopUp_Header_");
        xmlLayout.setImageViewParams(footerView, "Img_Global_PopUp_Footer_");
        // "i" button
        xmlLayout.setViewParams(infoButton, "Btn_Goals_Info_");
        infoButton.setImageDrawable(SFLFancyPants.getButtonDrawables(infoButton,
                "Btn_Goals_Info_", isPortrait, true));
        // Based on the layout width that setViewParams just assigned to the info button; a
        // negative inset grows the rect outward on all four sides.
        int hitBoxExtension = Math.round(infoButton.getLayoutParams().width * HIT_BOX_EXTENSION_SIZE);
        Rect infoHitRect = Shared.getAbsParamsRect(infoButton);
        infoHitRect.inset(-hitBoxExtension, -hitBoxExtension);
        Shared.setAbsParams(infoButtonHitBox, infoHitRect);
        // title
        xmlLayout.setTextViewParams(titleText, "Text_Popup_Header_", true);
        xmlLayout.setTextViewParams(timerText, "Text_TimeLeft_", true);
        // exit button at bottom
        xmlLayout.setButtonParams(exitButton, "omit_btn_global_", "btn_global_blue_", "Text_Btn_");

        // bonus meter
        Drawable shineDrawable = null, shineCircleDrawable = null;
        if (showingAtGameWon) {
            shineDrawable = SFLFancyPants.getDrawable("anim_shine_", isPortrait);
            shineCircleDrawable = SFLFancyPants.getDrawable("anim_shine_circle_", isPortrait);
        }
        int i;
        for (i = 0; i < bonusMeterCells.length; i++) {
            xmlLayout.setImageViewParams(bonusMeterCells[i].full, "Img_Goals_Progress_Fill_" + (i + 1) + "_");
            xmlLayout.setImageViewParams(bonusMeterCells[i].empty, "Img_Goals_Progress_Line_" + (i + 1) + "_");
            xmlLayout.setImageViewParams(bonusMeterCells[i].checkMark, "Img_Goals_Progress_Check_" + (i + 1) + "_");
            xmlLayout.setTextViewParams(bonusMeterCells[i].cellNumber, "Text_Tile_Number_" + (i + 1) + "_");
            if (showingAtGameWon) {
                bonusMeterCells[i].shineView.setImageDrawable(shineDrawable);
                bonusMeterCells[i].shineCircleView.setImageDrawable(shineCircleDrawable);
            }
        }

        xmlLayout.setViewParams(bonusMeterBarIncomplete, "Img_Goals_Progress_Bar_Line_");
        xmlLayout.setViewParams(bonusMeterBarComplete, "Img_Goals_Progress_Bar_Fill_");
        xmlLayout.setViewParams(bonusMeterBoxIncomplete, "Img_Goals_Progress_Box_Line_");
        xmlLayout.setViewParams(bonusMeterBoxComplete, "Img_Goals_Progress_Box_Fill_");

        xmlLayout.setTextViewParams(bonusTextIncomplete1, "Text_Progress_Line1_", true);
        xmlLayout.setTextViewParams(bonusTextComplete1, "Text_Progress_Line1_", true);
        xmlLayout.setTextViewParams(bonusTextIncomplete2, "Text_Progress_Line2_", true);
        xmlLayout.setTextViewParams(bonusTextComplete2, "Text_Progress_Line2_", true);

        xmlLayout.setImageViewParams(bonusTextToken, "img_global_token_");

        bonusTextIncomplete1.setTextColor(Color.rgb(0, 85, 153));
        bonusTextIncomplete2.setTextColor(Color.rgb(0, 85, 153));

        // top scroll bar
        xmlLayout.setImageViewParams(topScrollBar, "Img_Global_PopUp_Rule_");

        // scroll
        xmlLayout.setViewParams(scrollView, "OMIT_ScrollArea_");
        // goalGap is the space between the top of the scroll area and the first tile. For example,
        // with 200 px tiles and a 20 px gap, the gap view sits at y = 3*(200+20) = 660 and is 20
        // px high, so the content extends to 680.
        Rect scrollArea = Shared.getAbsParamsRect(scrollView);
        Rect goalTileRect = xmlLayout.getRect("OMIT_Img_Goals_Tile_Line_Fill_");
        float goalGap = goalTileRect.top - scrollArea.top;
        setAbsParams(scrollBottomGapView,
                0, 3 * (goalTileRect.height() + goalGap),
                goalTileRect.width(), goalGap);

        // Each tile is placed one row lower than the one before; see layoutGoalView.
        for (i = 0; i < goalViews.length; i++) {
            layoutGoalView(i, scrollArea, goalTileRect, goalGap);
        }

        // Puts the white overlays over the filled bar and box only when they will be needed by the
        // bonus-earned animation.
        if (bonusJustEarned) {
            xmlLayout.setImageViewParams(bonusMeterBarOverlay, "Img_Goals_Progress_Bar_Fill_");
            xmlLayout.setImageViewParams(bonusMeterBoxOverlay, "Img_Goals_Progress_Box_Fill_");
        }

        // update goals initially
        if (initialLayout) {
            initialLayout = false;
            updateGoalsInfo();
        } else {
            // just update the dynamically created stuff
            for (GoalView goalView : goalViews) {
                // Chooses the description rect from the progress bar's current visibility, as set
                // by the last updateGoalInfo.
                Shared.setAbsParams(goalView.descTextIncomplete, goalView.progressBarBackground.getVisibility() ==
                        View.VISIBLE ? goalView.descTextRectWithProgress : goalView.descTextRectNoProgress);
                shrinkGoalDescText(goalView.descTextIncomplete, cardFlatImageIDs);
                shrinkGoalDescText(goalView.descTextComplete, cardFlatWhiteImageIDs);
                updateRewardTextOffsets(goalView);
                updateProgressBar(goalView);
            }
        }

        // Safe to call on every layout: the loop is created only while timerHandler is null.
        startTextUpdateTimer();
    }

    /**
     * Lays out tile i. It also decides which tile background drawables are loaded now, scales the
     * description font, builds the two description rects and shifts the tile down to its row.
     */
    private void layoutGoalView(int i, Rect scrollArea, Rect goalTileRect, float goalGap)
    {
        GoalView goalView = goalViews[i];

        // The origin is set to the scroll area's corner before the tile itself is positioned, then
        // moved to the corner plus the tile's position before its children are positioned. The
        // reset to 0,0 afterwards keeps this offset out of any later layout calls on the shared
        // layout.
        xmlLayout.setRootOrigin(scrollArea.left, scrollArea.top);
        xmlLayout.setViewParams(goalView.rootView, "OMIT_Img_Goals_Tile_Line_Fill_");
        // make new root pass along and lose offset
        xmlLayout.setRootOrigin(scrollArea.left + Shared.getAbsParamX(goalView.rootView),
                scrollArea.top + Shared.getAbsParamY(goalView.rootView));
        xmlLayout.setViewParams(goalView.backgroundIncomplete, "OMIT_Img_Goals_Tile_Line_Fill_");
        xmlLayout.setViewParams(goalView.backgroundComplete, "OMIT_Img_Goals_Tile_Line_Fill_");
        xmlLayout.setViewParams(goalView.progressBarFill, "Img_Goals_ProgressBar_Fill_");
        // set button layout params and transform layout params into actual rect
        xmlLayout.setViewParams(goalView.skipButton, "Btn_Goals_Skip_");
        xmlLayout.setViewParams(goalView.goNowButton, "Btn_Goals_Play_");
        extendSkipAndGoNowHitBoxes(goalView);
        xmlLayout.setTextViewParams(goalView.numberText, "Text_Tile_Number_");
        xmlLayout.setTextViewParams(goalView.descTextIncomplete, "Text_Tile_Description_", false, false);
        xmlLayout.setTextViewParams(goalView.descTextComplete, "Text_Tile_Description_", false, false);
        xmlLayout.setTextViewParams(goalView.progressText, "Text_Tile_Progressbar_");
        xmlLayout.setTextViewParams(goalView.rewardTextIncomplete, "Text_Tile_Reward");
        xmlLayout.setTextViewParams(goalView.rewardTextComplete, "Text_Tile_Reward");
        xmlLayout.setTextViewParams(goalView.rewardValueTextIncomplete, "Text_Tile_Reward_Value_");
        xmlLayout.setTextViewParams(goalView.rewardValueTextComplete, "Text_Tile_Reward_Value_");
        xmlLayout.setImageViewParams(goalView.rewardIconIncomplete, "Img_Global_Icon_Token_");
        xmlLayout.setImageViewParams(goalView.rewardIconComplete, "Img_Global_Icon_Token_");
        xmlLayout.setImageViewParams(goalView.progressBarBackground, "Img_Goals_ProgressBar_BG_");
        xmlLayout.setImageViewParams(goalView.checkMark, "Img_Goals_Check_White_");

        xmlLayout.setRootOrigin(0, 0);

        // Captured before the 0.9 scaling below, so shrinkGoalDescText starts each description
        // from this unscaled size.
        goalDescTextSizeOriginal = goalView.descTextIncomplete.getTextSize();

        // The goal tile drawables are loaded lazily: only the rectangle drawable(s) this
        // goal view needs right now are loaded here, and the incomplete rectangle of a goal
        // that flips in is loaded when its flip animation starts.
        boolean loadIncompleteDrawable = false, loadCompleteDrawable = false;
        // An unseen goal shows its last seen goal until it flips, so the background for that last
        // seen state is needed.
        if (!goalView.displaySlot.isCurrentGoalSeen()) {
            if (goalView.displaySlot.getLastGoalSeenState() != SFLGoalSlot.State.GOAL_COMPLETE) {
                loadIncompleteDrawable = true;
            } else {
                loadCompleteDrawable = true;
            }
        }
        // A goal completed during this game win starts on the incomplete face and crossfades to
        // the complete face, so it needs both backgrounds.
        if (goalView.displaySlot.getCurrentGoalState() != SFLGoalSlot.State.GOAL_COMPLETE ||
                wasGoalJustCompleted(i)) {
            loadIncompleteDrawable = true;
        }
        if (goalView.displaySlot.getCurrentGoalState() == SFLGoalSlot.State.GOAL_COMPLETE ||
                wasGoalJustCompleted(i)) {
            loadCompleteDrawable = true;
        }
        loadGoalViewBackgroundDrawables(goalView, loadIncompleteDrawable, loadCompleteDrawable);

        float descTextSize = goalView.descTextIncomplete.getTextSize() * GOALS_DESC_FONT_SCALE;
        goalView.descTextIncomplete.setTextSize(TypedValue.COMPLEX_UNIT_PX, descTextSize);
        goalView.descTextComplete.setTextSize(TypedValue.COMPLEX_UNIT_PX, descTextSize);
        goalView.descTextIncomplete.setGravity(Gravity.CENTER);
        goalView.descTextComplete.setGravity(Gravity.CENTER);

        // get and adjust desc text size to fit
        goalView.descTextRectWithProgress = Shared.getAbsParamsRect(goalView.descTextIncomplete);
        goalView.descTextRectNoProgress = Shared.getAbsParamsRect(goalView.descTextIncomplete);
        goalView.descTextRectNoProgress.bottom = Shared.getAbsParamsRect(goalView.progressBarBackground).bottom;
        // The complete face never shows a progress bar, so its description always uses the taller
        // rect.
        Shared.setAbsParams(goalView.descTextComplete, goalView.descTextRectNoProgress);
        goalView.descTextComplete.setTextColor(Color.WHITE);

        // calculate offset of each row, and lose offset by shifting that much back
        if (i > 0) {
            Shared.offsetAbsLayoutRect(goalView.rootView, 0,
                    Math.round(i * (goalTileRect.height() + goalGap)));
        }

        goalView.skipButton.setBackgroundDrawable(
                SFLFancyPants.getButtonDrawables(goalView.skipButton, "btn_goals_skip_",
                        isPortrait, true));
        goalView.goNowButton.setBackgroundDrawable(
                SFLFancyPants.getButtonDrawables(goalView.goNowButton, "btn_goals_play_",
                        isPortrait, true));
    }

    /**
     * Loads the outline or filled tile image named after the 1-based tile index, only for the
     * faces requested.
     */
    private void loadGoalViewBackgroundDrawables(GoalView goalView, boolean incomplete, boolean complete)
    {
        if (incomplete) {
            goalView.backgroundIncomplete.setImageDrawable(
                    SFLFancyPants.getDrawable("img_goals_tile_line_" + (goalView.index + 1) + "_",
                            isPortrait, goalView.backgroundIncomplete));
        }
        if (complete) {
            goalView.backgroundComplete.setImageDrawable(
                    SFLFancyPants.getDrawable("img_goals_tile_fill_" + (goalView.index + 1) + "_",
                            isPortrait, goalView.backgroundComplete));
        }
    }

    /**
     * Grows both hit boxes by 30% of the skip button's width. If the go-now box reaches past the
     * skip box's left edge, the overlap is split evenly. For example, a go-now right edge at 300
     * and a skip left edge at 260 give an offset of 40, and both edges move to 280.
     */
    private void extendSkipAndGoNowHitBoxes(GoalView goalView)
    {
        // extend button hit boxes if needed
        int hitBoxExtension = Math.round(goalView.skipButton.getLayoutParams().width * HIT_BOX_EXTENSION_SIZE);
        Rect skipHitRect = Shared.getAbsParamsRect(goalView.skipButton);
        Rect goNowHitRect = Shared.getAbsParamsRect(goalView.goNowButton);
        skipHitRect.inset(-hitBoxExtension, -hitBoxExtension);
        goNowHitRect.inset(-hitBoxExtension, -hitBoxExtension);
        // if they overlap, then pull them back and find a middle ground
        if (goNowHitRect.right > skipHitRect.left) {
            int offset = goNowHitRect.right - skipHitRect.left;
            goNowHitRect.right -= offset / 2;
            skipHitRect.left += offset / 2;
        }
        Shared.setAbsParams(goalView.skipButtonHitBox, skipHitRect);
        Shared.setAbsParams(goalView.goNowButtonHitBox, goNowHitRect);
    }

    @Override
    protected boolean onBackPressed()
    {
        // Back is ignored while animations run, but the press is still consumed, so it never
        // reaches whatever sits under the popup.
        if (!anyAnimationsOccurring) {
            dismiss();
        }

        // "consume" back button presses always
        return true;
    }

    /**
     * Stops the countdown refresh loop and then tells the listener.
     */
    public void dismiss()
    {
        if (timerHandler != null) {
            timerHandler.removeCallbacksAndMessages(null);
            timerHandler = null;
        }

        listener.onScreenDismissed();
        // reset the game won state
        showingAtGameWon = false;
    }

    /**
     * Ignores a second click within 500 ms of the last accepted one on the same button.
     * lastClickTime starts at 0, so the first click passes once uptime exceeds 500 ms. Any
     * exception from the listener is logged and swallowed.
     */
    private View.OnClickListener getGoalButtonClickListener(final SFLGoalSlot slot)
    {
        return new View.OnClickListener()
        {
            private long lastClickTime = 0;
            private static final long CLICK_TIME_BUFFER = 500; // ms

            @Override
            public void onClick(View view)
            {
                if (SystemClock.uptimeMillis() - lastClickTime >= CLICK_TIME_BUFFER) {
                    lastClickTime = SystemClock.uptimeMillis();
                    try {
                        // The tag is unboxed from the Integer set in setupViews; a tag matching
                        // neither constant does nothing.
                        switch ((Integer)view.getTag()) {
                            case GO_NOW_BUTTON_TAG:
                                listener.onGoNowButtonClicked(slot);
                                break;
                            case SKIP_BUTTON_TAG:
                                listener.onSkipButtonClicked(slot);
                                break;
                        }
                    } catch (Throwable t) {
                        Log.e(TAG, "Exception", t);
                    }
                }
            }
        };
    }

    /**
     * Creates the Handler inside runOnUiThread so it binds to the main thread's looper, where the
     * text view can be updated. If no main activity is available, the countdown stays as last set.
     */
    private void startTextUpdateTimer()
    {
        Activity mainActivity = SFLApp.getMainActivity();
        if (mainActivity != null) {
            mainActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    if (timerHandler == null) {
                        timerHandler = new Handler();
                        scheduleTextUpdate();
                    }
                }
            });
        }
        // Note that if main activity not available, then the timer is not started here.
    }

    /**
     * Reposts itself every 500 ms for as long as the handler lives, but updates the text only
     * while the screen is shown; dismiss ends the loop by removing the pending callbacks.
     */
    private void scheduleTextUpdate()
    {
        timerHandler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                if (isShown()) {
                    updateTimeLeftTimer();
                }
                scheduleTextUpdate();
            }
        }, 500); // update "time left" string every half second
    }

    /**
     * Ignored while animations are running; the check posted when setAnyAnimationsOccurring(false)
     * runs finds the newer expiry and calls back here.
     */
    public void onTimerExpired()
    {
        if (!anyAnimationsOccurring) {
            // Records the new expiry first, so the post-animation check does not fire a second
            // time for the same reset.
            timeOfNextTimerExpire = SFLGoalManager.instance().getNextTimerExpireTime(System.currentTimeMillis());

            setAnyAnimationsOccurring(true);

            bonusJustEarned = false; // turn off "just earned" style since goals are
            // getting completely reset
            boolean[] bonusMeterCellVisible = new boolean[bonusMeterCells.length];
            int i;
            boolean bonusMeterBarVisible = false;
            for (i = 0; i < bonusMeterCells.length; i++) {
                if (bonusMeterCells[i].checkMark.getVisibility() == View.VISIBLE &&
                        bonusMeterCells[i].checkMark.getAlpha() > 0) {
                    bonusMeterCellVisible[i] = true;
                }
            }
            if (bonusMeterBarComplete.getVisibility() == View.VISIBLE &&
                    bonusMeterBarComplete.getAlpha() > 0) {
                bonusMeterBarVisible = true;
            }

            // update goal data and flip in the new goals
            updateGoalsInfo(false, true);
            SFLGoalManager.instance().clearNewGoalsAvailable();

            // fade out the bonus meter check marks and bar that were shown
            for (i = 0; i < bonusMeterCells.length; i++) {
                if (bonusMeterCellVisible[i]) {
                    setViewVisibility(true, bonusMeterCells[i].checkMark);
                    setViewVisibility(true, bonusMeterCells[i].checkMarkOverlay);
                    // The overlay is positioned here because it takes no params during layout.
                    xmlLayout.setImageViewParams(bonusMeterCells[i].checkMarkOverlay, "Img_Goals_Progress_Check_" + (i + 1) + "_");
                    bonusMeterCells[i].checkMarkOverlay.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
                    bonusMeterCells[i].checkMarkOverlay.setAlpha(0f);

                    AnimatorSet checkMarkAnim = new AnimatorSet();
                    checkMarkAnim.setDuration(framesToMillis(5));
                    checkMarkAnim.setInterpolator(new LinearInterpolator());
                    checkMarkAnim.play(ObjectAnimator.ofFloat(bonusMeterCells[i].checkMark, "scaleX", 1f, 1.4f)).
                            with(ObjectAnimator.ofFloat(bonusMeterCells[i].checkMark, "scaleY", 1f, 1.4f)).
                            with(ObjectAnimator.ofFloat(bonusMeterCells[i].checkMarkOverlay, "alpha", 0f, 1f)).
                            with(ObjectAnimator.ofFloat(bonusMeterCells[i].checkMarkOverlay, "scaleX", 1f, 1.4f)).
                            with(ObjectAnimator.ofFloat(bonusMeterCells[i].checkMarkOverlay, "scaleY", 1f, 1.4f));
                    checkMarkAnim.start();
                    AnimatorSet fadeCheckMarkAnim = new AnimatorSet();
                    fadeCheckMarkAnim.setStartDelay(framesToMillis(5));
                    fadeCheckMarkAnim.setDuration(framesToMillis(3));
                    fadeCheckMarkAnim.setInterpolator(new LinearInterpolator());
                    fadeCheckMarkAnim.play(ObjectAnimator.ofFloat(bonusMeterCells[i].checkMark, "scaleX", 1f)).
                            with(ObjectAnimator.ofFloat(bonusMeterCells[i].checkMark, "scaleY", 1f)).
                            with(ObjectAnimator.ofFloat(bonusMeterCells[i].checkMark, "alpha", 1f, 0f)).
                            with(ObjectAnimator.ofFloat(bonusMeterCells[i].checkMarkOverlay, "scaleX", 1f)).
                            with(ObjectAnimator.ofFloat(bonusMeterCells[i].checkMarkOverlay, "scaleY", 1f)).
                            with(ObjectAnimator.ofFloat(bonusMeterCells[i].checkMarkOverlay, "alpha", 1f, 0f));
                    fadeCheckMarkAnim.start();
                }
            }
            // The earned bar, box and texts are made visible again at full alpha so they can fade
            // out over 8 frames (333 ms), uncovering the incomplete meter that updateGoalsInfo
            // just showed.
            if (bonusMeterBarVisible) {
                setViewVisibility(true, bonusMeterBarComplete);
                setViewVisibility(true, bonusMeterBoxComplete);
                setViewVisibility(true, bonusTextComplete1);
                setViewVisibility(true, bonusTextComplete2);

                AnimatorSet bonusAnim = new AnimatorSet();
                bonusAnim.play(ObjectAnimator.ofFloat(bonusMeterBarComplete, "alpha", 1f, 0f)).
                        with(ObjectAnimator.ofFloat(bonusMeterBoxComplete, "alpha", 1f, 0f)).
                        with(ObjectAnimator.ofFloat(bonusTextComplete1, "alpha", 1f, 0f)).
                        with(ObjectAnimator.ofFloat(bonusTextComplete2, "alpha", 1f, 0f));
                bonusAnim.setDuration(framesToMillis(8));
                bonusAnim.setInterpolator(new LinearInterpolator());
                bonusAnim.start();
            }
        }
    }

    public void updateGoalsInfo()
    {
        updateGoalsInfo(false, false);
    }

    /**
     * With either flag set, the full info update of each tile waits until the flips finish, while
     * flipping tiles update themselves mid-flip; without them, every tile updates at once. The
     * countdown and bonus meter are refreshed immediately in both cases.
     */
    public void updateGoalsInfo(boolean flipInNewGoalsAfterAd, boolean flipInNewGoalsOnTimerExpired)
    {
        Runnable updateAllGoalInfoAction = new Runnable()
        {
            @Override
            public void run()
            {
                // update goal data
                for (GoalView goalView : goalViews) {
                    updateGoalInfo(goalView);
                }
            }
        };

        // Flips start 1000 ms later after an ad and at once on timer expiry.
        if (flipInNewGoalsAfterAd || flipInNewGoalsOnTimerExpired) {
            startFlipInAnimations(updateAllGoalInfoAction,
                    flipInNewGoalsAfterAd ? GOALS_FLIP_IN_START_DELAY : 0);
        } else {
            updateAllGoalInfoAction.run();
        }
        updateTimeLeftTimer();

        updateBonusMeter();
    }

    /**
     * Fills one tile from its displaySlot and sets the visibility of each of its views.
     */
    private void updateGoalInfo(GoalView goalView)
    {
        SFLGoal goal = goalView.displaySlot.getCurrentGoal();

        // Until a new goal flips in, the tile keeps showing the goal the player last saw.
        if (!goalView.displaySlot.isCurrentGoalSeen()) {
            // unseen goal, show the last seen goal until the new one is flipped in
            goal = goalView.displaySlot.getLastGoalSeen();
        }
        // Completion is taken from the last seen state, so a goal that is complete but not yet
        // shown as complete keeps its incomplete face until it is marked seen.
        boolean isGoalComplete = (goalView.displaySlot.getLastGoalSeenState() ==
                SFLGoalSlot.State.GOAL_COMPLETE);

        int drawableSize = Math.round(goalView.descTextIncomplete.getTextSize() * GOALS_DESC_FONT_SCALE);

        // desc text
        CharSequence rawDescText = Html.fromHtml((goal != null ? goal.toString() : ""));
        goalView.descTextIncomplete.setText(Shared.replaceMultipleSubStringsWithImages(
                new SpannableString(rawDescText), rawDescText.toString(), cardStrings,
                cardFlatImageIDs, drawableSize));
        goalView.descTextComplete.setText(Shared.replaceMultipleSubStringsWithImages(
                new SpannableString(rawDescText), rawDescText.toString(), cardStrings,
                cardFlatWhiteImageIDs, drawableSize));

        // progress bar
        boolean showProgressBar = false;
        boolean progressBarFillVisible = false;
        // A bar shows for goals with several steps or that don't need a win. A 1-step goal that
        // needs a win gets none; a 1-step goal that doesn't reads "0/1" or "1/1".
        if (goal != null && (goal.getTotalSteps() > 1 || !goal.doesGoalRequireWin())) {
            showProgressBar = true;
            // Clamps progress so that overshooting steps never exceed the total.
            int currSteps = Math.min(goal.getCurrSteps(), goal.getTotalSteps());
            // if the displayed current goal is no longer incomplete, show it as full
            if (goal == goalView.displaySlot.getCurrentGoal() &&
                    goalView.displaySlot.getCurrentGoalState() != SFLGoalSlot.State.GOAL_INCOMPLETE) {
                currSteps = goal.getTotalSteps();
            }
            if (currSteps > 0) {
                progressBarFillVisible = true;
            }
        }

        // updateProgressBar reads the slot's current goal, not the last seen goal chosen above.
        if (showProgressBar) {
            updateProgressBar(goalView);
        }

        // The skip button depends on the real slot: it disappears once that slot has completed any
        // goal, and during the game-won sequence.
        setViewVisibility(!goalView.slot.isCompletedAnyGoal() && !showingAtGameWon, goalView.skipButton);

        boolean showGoNowButton = false;

        // completed goals show no progress bar and no go now button
        if (goalView.displaySlot.getLastGoalSeenState() == SFLGoalSlot.State.GOAL_COMPLETE) {
            showProgressBar = false;
            progressBarFillVisible = false;
        } else {
            showGoNowButton = (goal != null ? goal.hasSpecificAction() : false);
        }
        progressBarFillVisible &= showProgressBar;

        setViewsVisibilityOpposite(isGoalComplete, goalView.backgroundComplete, goalView.backgroundIncomplete);
        setViewsVisibilityOpposite(isGoalComplete, goalView.descTextComplete, goalView.descTextIncomplete);
        setViewVisibility(isGoalComplete, goalView.checkMark);
        setViewVisibility(!isGoalComplete, goalView.numberText);
        setViewsVisibilityOpposite(isGoalComplete, goalView.rewardTextComplete, goalView.rewardTextIncomplete);
        setViewsVisibilityOpposite(isGoalComplete, goalView.rewardValueTextComplete, goalView.rewardValueTextIncomplete);
        setViewsVisibilityOpposite(isGoalComplete, goalView.rewardIconComplete, goalView.rewardIconIncomplete);

        setViewVisibility(showProgressBar, goalView.progressBarBackground);
        setViewVisibility(showProgressBar, goalView.progressText);
        setViewVisibility(progressBarFillVisible, goalView.progressBarFill);

        // desc text area depends on whether the progress bar is shown
        Shared.setAbsParams(goalView.descTextIncomplete, showProgressBar ?
                goalView.descTextRectWithProgress : goalView.descTextRectNoProgress);
        goalView.descTextIncomplete.invalidate();
        // shrink to see if we need a smaller font size
        shrinkGoalDescText(goalView.descTextIncomplete, cardFlatImageIDs);
        shrinkGoalDescText(goalView.descTextComplete, cardFlatWhiteImageIDs);

        goalView.rewardValueTextIncomplete.setText(goal != null ? String.valueOf(goal.getXpReward()) : "");
        // Both reward values show the same text, so the crossfade between faces shows no change in
        // number.
        goalView.rewardValueTextComplete.setText(goalView.rewardValueTextIncomplete.getText());
        updateRewardTextOffsets(goalView);

        if (showingAtGameWon) {
            showGoNowButton = false;
        }
        setViewVisibility(showGoNowButton, goalView.goNowButton);
    }

    /**
     * Sizes the fill from progress. The minimum fill width equals the bar's height. For example, 3
     * of 5 steps gives a fillPercent of 0.6, a width between the height and the full width, and
     * the text "3/5".
     */
    private void updateProgressBar(GoalView goalView)
    {
        SFLGoal goal = goalView.displaySlot.getCurrentGoal();

        // don't do anything if goal doesn't exist or it has no progress to show
        if (goal != null && (goal.getTotalSteps() > 1 || !goal.doesGoalRequireWin())) {
            int currSteps = Math.min(goal.getCurrSteps(), goal.getTotalSteps());
            // if the current goal of a slot and the slot state is not incomplete, then it has been completed
            if (goalView.displaySlot.getCurrentGoalState() != SFLGoalSlot.State.GOAL_INCOMPLETE) {
                currSteps = goal.getTotalSteps();
            }

            int minFillWidth = goalView.progressBarBackground.getLayoutParams().height;
            int fullFillWidth = goalView.progressBarBackground.getLayoutParams().width;
            float fillPercent = (float)currSteps / goal.getTotalSteps();
            goalView.progressBarFill.getLayoutParams().width =
                    Math.round(Shared.lerp(minFillWidth, fullFillWidth, fillPercent));
            // The fill drawable is set only for non-zero progress; updateGoalInfo hides the fill
            // at zero.
            if (fillPercent > 0) {
                goalView.progressBarFill.setImageDrawable(
                        SFLFancyPants.getDrawable("Img_Goals_ProgressBar_Fill_", isPortrait,
                                goalView.progressBarFill));
            }

            goalView.progressText.setText(
                    String.format("%d/%d", currSteps, goal.getTotalSteps()));
        }
    }

    /**
     * Runs for both faces because their reward texts differ in width.
     */
    private void updateRewardTextOffsets(GoalView goalView)
    {
        setRewardTextOffsets(goalView.rewardTextIncomplete, goalView.rewardValueTextIncomplete, goalView.rewardIconIncomplete);
        setRewardTextOffsets(goalView.rewardTextComplete, goalView.rewardValueTextComplete, goalView.rewardIconComplete);
    }

    /**
     * Keeps the XML gap between icon and value and places the icon and value after the measured
     * label. For example, with the value at x=150 and a 30 px icon at x=100, the gap is 20; a 60
     * px label at x=10 moves the icon to 90 and the value to 140.
     */
    private void setRewardTextOffsets(TextView rewardTextView, TextView rewardValueTextView, View rewardIconView)
    {
        AbsoluteLayout.LayoutParams rewardValueTextParams =
                (AbsoluteLayout.LayoutParams) rewardValueTextView.getLayoutParams();
        AbsoluteLayout.LayoutParams rewardIconParams =
                (AbsoluteLayout.LayoutParams) rewardIconView.getLayoutParams();
        // Read from the current params, so repeated calls keep the same gap.
        int xBuffer = rewardValueTextParams.x - (rewardIconParams.x + rewardIconParams.width);
        // place icon and value right after the measured reward text
        int rewardTextWidth = Math.round(rewardTextView.getPaint().measureText(rewardTextView.getText().toString()));
        // Changes the params objects in place rather than setting new ones.
        rewardIconParams.x = Shared.getAbsParamX(rewardTextView) + rewardTextWidth + xBuffer;
        rewardValueTextParams.x = rewardIconParams.x + rewardIconParams.width + xBuffer;
    }

    /**  If firstViewIsVisible is true, secondView will be set to be invisible. */
    private void setViewsVisibilityOpposite(boolean firstViewIsVisible, View firstView, View secondView)
    {
        setViewVisibility(firstViewIsVisible, firstView);
        setViewVisibility(!firstViewIsVisible, secondView);
    }

    /**
     * INVISIBLE rather than GONE keeps every view's place in the absolute layouts.
     */
    private void setViewVisibility(boolean shown, View view)
    {
        // when a view is re-shown, the alpha level might not be reset properly
        // during some of the animations, make sure it's correct when re-shown
        view.setVisibility(shown ? View.VISIBLE : View.INVISIBLE);
        if (shown) {
            view.setAlpha(1);
        }
    }

    /**
     * Restores the unscaled size so that text which shrank before can grow back, then shrinks it
     * to fit its rect. The suit images are rebuilt only when the size changed, since their size is
     * tied to the text size.
     */
    private void shrinkGoalDescText(TextView descTextView, int[] suitDrawableIDs)
    {
        // reset text size to large size
        descTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, goalDescTextSizeOriginal);
        if (Shared.shrinkTextToFitVertically(descTextView)) {
            // sizing changed, so need to update
            int drawableSize = Math.round(descTextView.getTextSize() * GOALS_DESC_FONT_SCALE);
            CharSequence rawDescText = descTextView.getText();
            descTextView.setText(Shared.replaceMultipleSubStringsWithImages(
                    new SpannableString(rawDescText), rawDescText.toString(),
                    cardStrings, suitDrawableIDs, drawableSize));
        }
    }

    /**
     * Compares the current goal state before and after the win for one slot index; it is false
     * outside the game-won sequence.
     */
    private boolean wasGoalJustCompleted(int goalIndex)
    {
        return (showingAtGameWon &&
                goalSlotsBeforeWin.get(goalIndex).getCurrentGoalState() !=
                        SFLGoalSlot.State.GOAL_COMPLETE &&
                goalSlotsAfterWin.get(goalIndex).getCurrentGoalState() ==
                        SFLGoalSlot.State.GOAL_COMPLETE);
    }

    /**
     * The slot-level version: true when the slot had not completed any goal before the win but has
     * after it. It drives the bonus meter cells.
     */
    private boolean wasGoalSlotJustCompleted(SFLGoalSlot slot)
    {
        return (showingAtGameWon &&
               !goalSlotsBeforeWin.get(slot.getIndex()).isCompletedAnyGoal() &&
                goalSlotsAfterWin.get(slot.getIndex()).isCompletedAnyGoal());
    }

    private void updateTimeLeftTimer()
    {
        timerText.setText(String.format(SFLApp.Resource.STRING_PROGRESSION_TIMER_TEXT.getString(),
                SFLGoalManager.instance().getNextTimerExpireInTimeString()));
    }

    /**
     * Refreshes the bonus meter from the tiles' display slots and the earned state.
     */
    private void updateBonusMeter()
    {
        // For example, with bonusJustEarned true and showJustEarnedBonusAsEarned false, the meter
        // draws unearned until the bonus animation sets the second flag and calls here again.
        boolean bonusEarned = SFLGoalManager.instance().hasBonusBeenEarned() || bonusJustEarned;
        if (bonusJustEarned && !showJustEarnedBonusAsEarned) {
            bonusEarned = false;
        }

        for (BonusMeterCell bonusMeterCell : bonusMeterCells) {
            boolean goalSlotCompleted = bonusMeterCell.goalView.displaySlot.isCompletedAnyGoal();
            setViewVisibility(!goalSlotCompleted, bonusMeterCell.empty);
            setViewVisibility(!goalSlotCompleted, bonusMeterCell.cellNumber);
            setViewVisibility(goalSlotCompleted, bonusMeterCell.full);
            setViewVisibility(goalSlotCompleted, bonusMeterCell.checkMark);
            // Once the bonus is earned, the filled bar and box stand for the cells, so both cell
            // images are hidden; the number and the check mark still follow the slot.
            if (bonusEarned) {
                bonusMeterCell.empty.setVisibility(View.INVISIBLE);
                bonusMeterCell.full.setVisibility(View.INVISIBLE);
            }
        }

        // Earned state from the goal manager loads the filled drawables even while a just-earned
        // bonus is drawn as unearned, so they are ready when it flips.
        if (SFLGoalManager.instance().hasBonusBeenEarned()) {
            // lazy load the complete meter if needed
            ensureBonusMeterDrawablesLoaded(true);
        }

        // opposite bonus views
        setViewsVisibilityOpposite(bonusEarned, bonusMeterBarComplete, bonusMeterBarIncomplete);
        setViewsVisibilityOpposite(bonusEarned, bonusMeterBoxComplete, bonusMeterBoxIncomplete);
        setViewsVisibilityOpposite(bonusEarned, bonusTextComplete1, bonusTextIncomplete1);
        setViewsVisibilityOpposite(bonusEarned, bonusTextComplete2, bonusTextIncomplete2);

        // Loads only the pair of drawables that is visible now, unless it is already loaded.
        ensureBonusMeterDrawablesLoaded(bonusEarned);

        // Hides the overlays and preloads the star and shine images before the bonus-earned
        // animation runs.
        if (!bonusEarned && bonusJustEarned) {
            bonusMeterBarOverlay.setVisibility(View.INVISIBLE);
            bonusMeterBoxOverlay.setVisibility(View.INVISIBLE);
            bonusEarnedStar1View.setImageDrawable(SFLFancyPants.getDrawable("anim_star_", isPortrait));
            bonusEarnedStar2View.setImageDrawable(bonusEarnedStar1View.getDrawable());
            bonusEarnedShineView.setImageDrawable(SFLFancyPants.getDrawable("anim_shine_", isPortrait));
            bonusEarnedShineCircle1View.setImageDrawable(SFLFancyPants.getDrawable("anim_shine_circle_", isPortrait));
            bonusEarnedShineCircle2View.setImageDrawable(bonusEarnedShineCircle1View.getDrawable());
        }
    }

    /**
     * Loads the filled or outline bar and box drawables when either of the pair is missing.
     */
    private void ensureBonusMeterDrawablesLoaded(boolean loadComplete)
    {
        if (loadComplete) {
            if (bonusMeterBarComplete.getDrawable() == null ||
                    bonusMeterBoxComplete.getDrawable() == null) {
                bonusMeterBarComplete.setImageDrawable(
                        SFLFancyPants.getDrawable("Img_Goals_Progress_Bar_Fill_", isPortrait));
                bonusMeterBoxComplete.setImageDrawable(
                        SFLFancyPants.getDrawable("Img_Goals_Progress_Box_Fill_", isPortrait));
            }
        } else {
            if (bonusMeterBarIncomplete.getDrawable() == null ||
                    bonusMeterBoxIncomplete.getDrawable() == null) {
                bonusMeterBarIncomplete.setImageDrawable(
                        SFLFancyPants.getDrawable("Img_Goals_Progress_Bar_Line_", isPortrait));
                bonusMeterBoxIncomplete.setImageDrawable(
                        SFLFancyPants.getDrawable("Img_Goals_Progress_Box_Line_", isPortrait));
            }
        }
    }

    @Override
    protected void onShowAnimationFinished()
    {
        // Starts the flips after the show animation. The runnable continues with rewards when
        // showing at game won; otherwise it may open the info popup and then tells the listener.
        startFlipInAnimations(new Runnable()
        {
            @Override
            public void run()
            {
                if (showingAtGameWon) {
                    startRewardAnimations();
                } else {
                    boolean showInfoPopupAutomatically = !hasUserSeenInfoPopup;
                    if (showInfoPopupAutomatically) {
                        showInfoScreen();
                    }
                    // called after the screen shown animation and goal flip animations are done
                    listener.onScreenShownManuallyAnimsComplete(showInfoPopupAutomatically);
                }
            }
        }, GOALS_FLIP_IN_START_DELAY);
    }

    /**
     * True when any tile's displaySlot holds a goal the player has not yet seen.
     */
    private boolean needToFlipInAnyGoals()
    {
        boolean needToFlip = false;
        for (GoalView goalView : goalViews) {
            if (!goalView.displaySlot.isCurrentGoalSeen()) {
                needToFlip = true;
                break;
            }
        }
        return needToFlip;
    }

    /**
     * Flips unseen tiles 250 ms apart and runs the action 700 ms after the last start. For
     * example, with a 1000 ms delay and two unseen goals, the flips start at 1000 and 1250 and the
     * action runs at 2200, after the second flip's two 333 ms halves have ended at 1917.
     */
    private void startFlipInAnimations(final Runnable actionWhenDone, int startDelay)
    {
        if (needToFlipInAnyGoals()) {
            for (GoalView goalView : goalViews) {
                if (!goalView.displaySlot.isCurrentGoalSeen()) {
                    flipInNewGoal(goalView, startDelay);
                    startDelay += 250;
                }
            }

            // wait a little after the flip in animations before calling action when done
            Shared.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    // Input is enabled again before the action runs; startRewardAnimations
                    // disables it again for the game-won case.
                    setAnyAnimationsOccurring(false);
                    actionWhenDone.run();
                }
            }, startDelay + 700);
        } else {
            // no anims needs doing, do immediately
            setAnyAnimationsOccurring(false);
            actionWhenDone.run();
        }
    }

    /**
     * Rotates the tile to edge-on, then back from the other side; the content swap happens as the
     * second half starts.
     */
    private void flipInNewGoal(final GoalView goalView, int startDelay)
    {
        // lazy load stuff needed for this goal (see function layoutGoalView())
        if (goalView.backgroundIncomplete.getDrawable() == null) {
            loadGoalViewBackgroundDrawables(goalView, true, false);
        }

        ObjectAnimator rotationA = ObjectAnimator.ofFloat(goalView.rootView, "rotationX", 0, 90);
        rotationA.addListener(new Shared.AnimatorListenerAdaptor()
        {
            @Override
            public void onAnimationStart(Animator animation)
            {
                SFLProgressionSounds.playSound(SFLProgressionSounds.goalFlipSound);
            }
        });
        ObjectAnimator rotationB = ObjectAnimator.ofFloat(goalView.rootView, "rotationX", -90, 0);
        rotationB.addListener(new Shared.AnimatorListenerAdaptor()
        {
            @Override
            public void onAnimationStart(Animator animation)
            {
                // Runs when the tile is edge-on. By then the goal was already marked seen below,
                // so updateGoalInfo shows the new goal rather than the last seen one.
                updateGoalInfo(goalView);
            }
        });

        AnimatorSet animSet = new AnimatorSet();
        animSet.setInterpolator(new LinearInterpolator());
        animSet.play(rotationA).before(rotationB);
        animSet.setStartDelay(startDelay);
        animSet.setDuration(framesToMillis(8));
        animSet.start();

        // Marked seen at once, not when the animation ends, so that the loop in
        // startFlipInAnimations and the mid-flip update both see it as seen.
        setLastGoalSeenToCurrentDisplayGoal(goalView);
    }

    /**
     * Plays each completed goal's reward in turn, each starting after the previous one. The last
     * goal's XP count-up hands on to startBonusProgressAnimations.
     */
    private void startRewardAnimations()
    {
        if (showingAtGameWon) {
            setAnyAnimationsOccurring(true);
            // Each goal gets copies of the XP record before and after its reward, so every popup
            // increase starts where the previous one ended.
            SFLProgressionRecord currXpRecord = startXpRecord;
            int startDelay = 0;
            int i = 0;
            final List<GoalView> goalViewsCompleted = new ArrayList<>();
            for (GoalView goalView : goalViews) {
                if (wasGoalJustCompleted(goalView.slot.getIndex())) {
                    goalViewsCompleted.add(goalView);
                }
            }
            for (final GoalView goalView : goalViewsCompleted) {
                final int goalViewIndex = i;
                final SFLProgressionRecord goalStartXp = new SFLProgressionRecord(currXpRecord);
                // The reward is read from the real slot's current goal, that is, the post-win
                // state.
                currXpRecord = SFLProgressionManager.instance().updateProgressionRecord(
                        currXpRecord, goalView.slot.getCurrentGoal().getXpReward());
                final SFLProgressionRecord goalEndXp = new SFLProgressionRecord(currXpRecord);
                // The complete face is made visible at zero alpha so the animation below can
                // crossfade it in.
                goalView.backgroundComplete.setVisibility(View.VISIBLE);
                goalView.backgroundComplete.setAlpha(0f);
                goalView.descTextComplete.setVisibility(View.VISIBLE);
                goalView.descTextComplete.setAlpha(0f);
                goalView.rewardTextComplete.setVisibility(View.VISIBLE);
                goalView.rewardTextComplete.setAlpha(0f);
                goalView.rewardValueTextComplete.setVisibility(View.VISIBLE);
                goalView.rewardValueTextComplete.setAlpha(0f);
                goalView.rewardIconComplete.setVisibility(View.VISIBLE);
                goalView.rewardIconComplete.setAlpha(0f);
                goalView.checkMark.setVisibility(View.VISIBLE);
                goalView.checkMark.setAlpha(0f);

                // The scroll ends when the crossfade starts. The first goal has a start delay of
                // 0, so it is given 8 frames (333 ms) instead, leaving the scroll time to run.
                scrollToGoalViewIfNeeded(goalView, startDelay != 0 ? startDelay : framesToMillis(8), framesToMillis(8));

                AnimatorSet animSet = new AnimatorSet();
                animSet.setInterpolator(new LinearInterpolator());
                animSet.setStartDelay(startDelay);
                animSet.setDuration(framesToMillis(6));
                // A 6-frame (250 ms) crossfade from the incomplete face to the complete face.
                animSet.play(ObjectAnimator.ofFloat(goalView.backgroundIncomplete, "alpha", 1f, 0f)).
                        with(ObjectAnimator.ofFloat(goalView.backgroundComplete, "alpha", 0f, 1f)).
                        with(ObjectAnimator.ofFloat(goalView.numberText, "alpha", 1f, 0f)).
                        with(ObjectAnimator.ofFloat(goalView.descTextIncomplete, "alpha", 1f, 0f)).
                        with(ObjectAnimator.ofFloat(goalView.descTextComplete, "alpha", 0f, 1f)).
                        with(ObjectAnimator.ofFloat(goalView.progressBarBackground, "alpha", 1f, 0f)).
                        with(ObjectAnimator.ofFloat(goalView.progressBarFill, "alpha", 1f, 0f)).
                        with(ObjectAnimator.ofFloat(goalView.progressText, "alpha", 1f, 0f)).
                        with(ObjectAnimator.ofFloat(goalView.rewardTextIncomplete, "alpha", 1f, 0f)).
                        with(ObjectAnimator.ofFloat(goalView.rewardTextComplete, "alpha", 0f, 1f)).
                        with(ObjectAnimator.ofFloat(goalView.rewardIconIncomplete, "alpha", 1f, 0f)).
                        with(ObjectAnimator.ofFloat(goalView.rewardIconComplete, "alpha", 0f, 1f)).
                        with(ObjectAnimator.ofFloat(goalView.rewardValueTextIncomplete, "alpha", 1f, 0f)).
                        with(ObjectAnimator.ofFloat(goalView.rewardValueTextComplete, "alpha", 0f, 1f));
                animSet.addListener(new Shared.AnimatorListenerAdaptor()
                {
                    @Override
                    public void onAnimationEnd(Animator animation)
                    {
                        // Once the crossfade ends, the tile switches to the post-win slot and
                        // copies it into the real slot's last seen data; updateGoalInfo then
                        // rebuilds the tile from that state.
                        goalView.displaySlot = goalSlotsAfterWin.get(goalView.index);
                        setLastGoalSeenToCurrentDisplayGoal(goalView);
                        updateGoalInfo(goalView);
                        // make the incomplete stuff re-appear in case it's reused
                        // animation set called above will only re-appear the complete stuff
                        goalView.rewardTextIncomplete.setAlpha(1f);
                        goalView.rewardIconIncomplete.setAlpha(1f);
                        goalView.rewardValueTextIncomplete.setAlpha(1f);
                    }
                });
                animSet.start();
                AnimatorSet checkMarkAnim = new AnimatorSet();
                checkMarkAnim.setInterpolator(new LinearInterpolator());
                checkMarkAnim.setDuration(framesToMillis(6));
                checkMarkAnim.setStartDelay(startDelay);
                // The check mark fades in while growing to 1.8x, then shrinks back over 3 frames;
                // its end also launches the XP fly-over.
                checkMarkAnim.
                        play(ObjectAnimator.ofFloat(goalView.checkMark, "alpha", 0f, 1f)).
                        with(ObjectAnimator.ofFloat(goalView.checkMark, "scaleX", 1f, 1.8f)).
                        with(ObjectAnimator.ofFloat(goalView.checkMark, "scaleY", 1f, 1.8f));
                checkMarkAnim.addListener(new Shared.AnimatorListenerAdaptor()
                {
                    @Override
                    public void onAnimationEnd(Animator animation)
                    {
                        AnimatorSet fadeCheckMarkAnim = new AnimatorSet();
                        fadeCheckMarkAnim.setInterpolator(new LinearInterpolator());
                        fadeCheckMarkAnim.setDuration(framesToMillis(3));
                        fadeCheckMarkAnim.
                                play(ObjectAnimator.ofFloat(goalView.checkMark, "scaleX", 1f)).
                                with(ObjectAnimator.ofFloat(goalView.checkMark, "scaleY", 1f));
                        fadeCheckMarkAnim.start();

                        // fly the goal's XP reward over to the XP popup and count it up
                        Point point = getGoalViewPointOnScreen(goalView, goalView.rewardIconIncomplete);
                        SFLParticleRendererView xpCollectView =
                                SFLProgressionAnimations.startXPCollectAnimation(point.x, point.y,
                                        xpEarnedPopup, goalView.slot.getCurrentGoal().getXpReward(),
                                        1800, false);
                        xpEarnedPopup.showIncrease(goalStartXp, goalView.slot.getCurrentGoal().getXpReward(),
                                null, xpCollectView);

                        // Only the last completed goal sets the popup's completion action, so the
                        // bonus meter stage waits for every goal's XP to finish counting.
                        if (goalViewIndex == goalViewsCompleted.size() - 1) {
                            // after the last goal's XP is counted, continue with the bonus meter
                            xpEarnedPopup.setAllAnimationsCompleteAction(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    // start "bonus" progress animations now that goal
                                    // reward animations have finished
                                    startBonusProgressAnimations(goalEndXp);
                                }
                            });
                        }
                    }
                });
                checkMarkAnim.start();

                Shared.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        SFLProgressionSounds.playGoalCompleteSoftSound(goalView.slot.getIndex());
                    }
                }, startDelay);

                // Goals start 13 frames (542 ms) apart when everything fits. When the list
                // scrolls, the gap after the first goal is 35 frames (1458 ms) and later gaps are
                // 20 frames (833 ms).
                int delay = framesToMillis(13);
                // longer pause between goals when the goals need scrolling
                if (scrollView.getChildAt(0).getHeight() > scrollView.getLayoutParams().height) {
                    delay = framesToMillis(i == 0 ? 35 : 20);
                }

                startDelay += delay;
                i++;
            }
        }
    }

    /**
     * Marks the displayed goal as seen and, when the tile shows a pre-win copy, copies that goal
     * and its state into the real slot as well.
     */
    private void setLastGoalSeenToCurrentDisplayGoal(GoalView goalView)
    {
        goalView.displaySlot.setLastGoalSeenToCurrentGoal();
        if (goalView.displaySlot != goalView.slot) {
            goalView.slot.setLastGoalSeen(goalView.displaySlot.getCurrentGoal());
            goalView.slot.setLastGoalSeenState(goalView.displaySlot.getCurrentGoalState());
        }
    }

    /**
     * Runs the scroll so that it ends at scrollFinishedInTime, lasting at most scrollDuration. For
     * example, a finish at 542 with a duration of 333 is posted at 209. It scrolls only when the
     * tile is not fully in view, centring it within the allowed range.
     */
    private void scrollToGoalViewIfNeeded(
            final GoalView goalView, int scrollFinishedInTime, int scrollDuration)
    {
        final int finishedInTime = Math.max(scrollFinishedInTime, 0);
        final int duration = Math.min(scrollDuration, finishedInTime);

        Shared.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                Rect scrollViewRect = Shared.getAbsParamsRect(scrollView);
                Rect goalViewRect = Shared.getAbsParamsRect(goalView.rootView);
                int scrollY = scrollView.getScrollY();
                int maxScrollY = scrollView.getChildAt(0).getHeight() - scrollView.getLayoutParams().height;
                // For example, with a 600 px viewport at scrollY 0 and a tile spanning 660 to 860,
                // the bottom is out of view, so distToScroll = 760 - 300 = 460.
                if (scrollY > goalViewRect.top ||
                        scrollViewRect.height() + scrollY < goalViewRect.bottom) {
                    // bottom of goal view not in bottom of scroll rect or vice versa, do scroll
                    int distToScroll = goalViewRect.centerY() - (scrollViewRect.height() / 2 + scrollY);
                    // Caps the target at the content height minus the viewport height, so the
                    // scroll never passes the end of the content.
                    if (scrollY + distToScroll > maxScrollY) {
                        distToScroll = maxScrollY - scrollY;
                    }

                    ObjectAnimator animator = ObjectAnimator.ofInt(scrollView, "scrollY",
                            scrollY, scrollY + distToScroll);
                    animator.setInterpolator(new DecelerateInterpolator(1.0f));
                    animator.setDuration(duration);
                    animator.start();
                }
            }
        }, finishedInTime - duration);
    }

    /**
     * Scrolls to a slot's tile over 8 frames, finishing 1000 ms from now.
     */
    public void scrollToGoalSlotIfNeeded(SFLGoalSlot slot)
    {
        scrollToGoalViewIfNeeded(goalViews[slot.getIndex()], 1000, framesToMillis(8));
    }

    /**
     * Fills the meter cell of each slot completed by this win, 9 frames (375 ms) apart starting at
     * 375 ms, then continues with the bonus-earned stage or finishes.
     */
    private void startBonusProgressAnimations(final SFLProgressionRecord bonusStartXpRecord)
    {
        int currStartDelay = framesToMillis(9);
        for (final BonusMeterCell bonusMeterCell : bonusMeterCells) {
            if (wasGoalSlotJustCompleted(bonusMeterCell.goalView.slot)) {
                bonusMeterCell.full.setVisibility(View.VISIBLE);
                bonusMeterCell.full.setAlpha(0f);
                bonusMeterCell.checkMark.setVisibility(View.VISIBLE);
                bonusMeterCell.checkMark.setAlpha(0f);
                bonusMeterCell.shineView.setVisibility(View.VISIBLE);
                bonusMeterCell.shineView.setAlpha(0f);
                bonusMeterCell.shineCircleView.setVisibility(View.VISIBLE);
                bonusMeterCell.shineCircleView.setAlpha(0f);
                Rect shineRect = Shared.getAbsParamsRect(bonusMeterCell.full);
                // Stretches the shine vertically by width minus half the height on each side. For
                // a 40x20 cell, that is 40 - 10 = 30 px per side, giving a 40x80 rect.
                shineRect.inset(0, -(shineRect.width() - shineRect.height() / 2));
                Shared.setAbsParams(bonusMeterCell.shineView, shineRect);
                Shared.setAbsParams(bonusMeterCell.shineCircleView, shineRect);

                AnimatorSet fadeCheckMarkAnim = new AnimatorSet();
                fadeCheckMarkAnim.setStartDelay(currStartDelay);
                fadeCheckMarkAnim.setInterpolator(new LinearInterpolator());
                fadeCheckMarkAnim.setDuration(framesToMillis(4));
                // A shine circle bursts out to 2.2x while fading, over 4 frames.
                fadeCheckMarkAnim.play(ObjectAnimator.ofFloat(bonusMeterCell.shineCircleView, "alpha", 1f, 0f)).
                        with(ObjectAnimator.ofFloat(bonusMeterCell.shineCircleView, "scaleX", 1f, 2.2f)).
                        with(ObjectAnimator.ofFloat(bonusMeterCell.shineCircleView, "scaleY", 1f, 2.2f));
                fadeCheckMarkAnim.start();
                AnimatorSet checkMarkAnim = new AnimatorSet();
                checkMarkAnim.setInterpolator(new LinearInterpolator());
                checkMarkAnim.setStartDelay(currStartDelay);
                checkMarkAnim.setDuration(framesToMillis(3));
                // The cell fill and check mark fade in over 3 frames while the check grows to
                // 1.3x. On the end, the check shrinks back and the shine fades out.
                checkMarkAnim.
                        play(ObjectAnimator.ofFloat(bonusMeterCell.full, "alpha", 0f, 1f)).
                        with(ObjectAnimator.ofFloat(bonusMeterCell.checkMark, "alpha", 0f, 1f)).
                        with(ObjectAnimator.ofFloat(bonusMeterCell.checkMark, "scaleX", 1f, 1.3f)).
                        with(ObjectAnimator.ofFloat(bonusMeterCell.checkMark, "scaleY", 1f, 1.3f));
                checkMarkAnim.addListener(new Shared.AnimatorListenerAdaptor()
                {
                    @Override
                    public void onAnimationEnd(Animator animation)
                    {
                        AnimatorSet fadeCheckMarkAnim = new AnimatorSet();
                        fadeCheckMarkAnim.setInterpolator(new LinearInterpolator());
                        fadeCheckMarkAnim.
                                play(ObjectAnimator.ofFloat(bonusMeterCell.checkMark, "scaleX", 1f).setDuration(framesToMillis(2))).
                                with(ObjectAnimator.ofFloat(bonusMeterCell.checkMark, "scaleY", 1f).setDuration(framesToMillis(2))).
                                with(ObjectAnimator.ofFloat(bonusMeterCell.shineView, "alpha", 1f, 0f).setDuration(framesToMillis(4))).
                                with(ObjectAnimator.ofFloat(bonusMeterCell.shineView, "scaleX", 6f, 6f).setDuration(framesToMillis(4))).
                                with(ObjectAnimator.ofFloat(bonusMeterCell.shineView, "scaleY", 6f, 6f).setDuration(framesToMillis(4)));
                        fadeCheckMarkAnim.start();
                    }
                });
                checkMarkAnim.start();

                Shared.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        SFLProgressionSounds.playGoalCompleteSharpSound(bonusMeterCell.goalView.index);
                    }
                }, currStartDelay);

                currStartDelay += framesToMillis(9);
            }
        }

        // Runs after the last cell's start delay, so the bonus stage follows the final cell fill.
        Shared.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                if (bonusJustEarned) {
                    startBonusEarnedAnimations(bonusStartXpRecord);
                } else {
                    // goal reward animations finished and no bonus earned animations
                    onAllRewardAnimationsDone();
                }
            }
        }, currStartDelay);
    }

    /**
     * Pops every meter check mark to 1.8x, 3 frames apart, and plays the bonus sound. After 14
     * frames it flashes the white overlays and starts the explosion 3 frames into the flash. The
     * end of the fade-in switches the meter to earned and counts up the bonus XP.
     */
    private void startBonusEarnedAnimations(final SFLProgressionRecord bonusStartXpRecord)
    {
        int currStartDelay = 0;
        for (final BonusMeterCell bonusMeterCell : bonusMeterCells) {
            AnimatorSet checkMarkAnim1 = new AnimatorSet();
            checkMarkAnim1.setInterpolator(new DecelerateInterpolator(0.5f));
            checkMarkAnim1.setStartDelay(currStartDelay);
            checkMarkAnim1.setDuration(framesToMillis(5));
            checkMarkAnim1.
                    play(ObjectAnimator.ofFloat(bonusMeterCell.checkMark, "scaleX", 1f, 1.8f)).
                    with(ObjectAnimator.ofFloat(bonusMeterCell.checkMark, "scaleY", 1f, 1.8f));
            checkMarkAnim1.addListener(new Shared.AnimatorListenerAdaptor()
            {
                @Override
                public void onAnimationEnd(Animator animation)
                {
                    AnimatorSet checkMarkAnim2 = new AnimatorSet();
                    checkMarkAnim2.setInterpolator(new LinearInterpolator());
                    checkMarkAnim2.setDuration(framesToMillis(3));
                    checkMarkAnim2.
                            play(ObjectAnimator.ofFloat(bonusMeterCell.checkMark, "scaleX", 1f)).
                            with(ObjectAnimator.ofFloat(bonusMeterCell.checkMark, "scaleY", 1f));
                    checkMarkAnim2.start();
                }
            });
            checkMarkAnim1.start();

            currStartDelay += framesToMillis(3);
        }

        Shared.post(new Runnable()
        {
            @Override
            public void run()
            {
                SFLProgressionSounds.playSound(SFLProgressionSounds.goalBonusEarned);
            }
        });

        // called once the bonus XP has been counted up in the XP popup
        final Runnable allBonusAnimationsDoneRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                onAllRewardAnimationsDone();
            }
        };

        Shared.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                bonusMeterBarOverlay.setVisibility(View.VISIBLE);
                bonusMeterBarOverlay.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
                bonusMeterBoxOverlay.setVisibility(View.VISIBLE);
                bonusMeterBoxOverlay.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
                AnimatorSet overlayFadeIn = new AnimatorSet();
                overlayFadeIn.setInterpolator(new LinearInterpolator());
                overlayFadeIn.setDuration(framesToMillis(8));
                overlayFadeIn.play(ObjectAnimator.ofFloat(bonusMeterBarOverlay, "alpha", 0f, 1f)).
                        with(ObjectAnimator.ofFloat(bonusMeterBoxOverlay, "alpha", 0f, 1f));
                overlayFadeIn.addListener(new Shared.AnimatorListenerAdaptor()
                {
                    @Override
                    public void onAnimationEnd(Animator animation)
                    {
                        AnimatorSet overlayFadeOut = new AnimatorSet();
                        overlayFadeOut.setInterpolator(new LinearInterpolator());
                        overlayFadeOut.setDuration(framesToMillis(8));
                        overlayFadeOut.play(ObjectAnimator.ofFloat(bonusMeterBarOverlay, "alpha", 1f, 0f)).
                                with(ObjectAnimator.ofFloat(bonusMeterBoxOverlay, "alpha", 1f, 0f));
                        overlayFadeOut.start();

                        // update again, but this time display the bonus as earned
                        showJustEarnedBonusAsEarned = true;
                        updateBonusMeter();

                        // final just earned bonus animation, do xp collect animation and popup
                        int bonusXp = SFLProgressionManager.instance().getBonusXp();
                        // The bonus XP flies from the centre of the token image beside the bonus
                        // text.
                        Rect bonusBoxRect = Shared.getAbsParamsRect(bonusTextToken);
                        SFLParticleRendererView xpCollectView =
                                SFLProgressionAnimations.startXPCollectAnimation(bonusBoxRect.centerX(),
                                        bonusBoxRect.centerY(), xpEarnedPopup, bonusXp, true);
                        xpEarnedPopup.showIncrease(bonusStartXpRecord, bonusXp,
                                allBonusAnimationsDoneRunnable, xpCollectView);
                    }
                });
                overlayFadeIn.start();

                Shared.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        doBonusExplosion();
                    }
                }, framesToMillis(3));
            }
        }, framesToMillis(14));
    }

    /**
     * Sizes and centres the burst views on the bonus box. For a 50 px high box, the stars are 50
     * px, the shine circles Math.round(55.0) = 55 px and the shine 800 px.
     */
    private void doBonusExplosion()
    {
        bonusEarnedShineCircle1View.setVisibility(View.VISIBLE);
        bonusEarnedShineCircle1View.setAlpha(0f);
        bonusEarnedShineCircle2View.setVisibility(View.VISIBLE);
        bonusEarnedShineCircle2View.setAlpha(0f);
        bonusEarnedShineView.setVisibility(View.VISIBLE);
        bonusEarnedShineView.setAlpha(0f);
        bonusEarnedShineView.setRotation(40f);
        bonusEarnedStar1View.setVisibility(View.VISIBLE);
        bonusEarnedStar1View.setAlpha(0f);
        bonusEarnedStar2View.setVisibility(View.VISIBLE);
        bonusEarnedStar2View.setAlpha(0f);

        Rect bonusBoxRect = Shared.getAbsParamsRect(bonusMeterBoxIncomplete);
        int starSize = Math.round(bonusBoxRect.height());
        setAbsParams(bonusEarnedStar1View, bonusBoxRect.centerX() - starSize / 2,
                bonusBoxRect.centerY() - starSize / 2, starSize, starSize);
        setAbsParams(bonusEarnedStar2View, bonusBoxRect.centerX() - starSize / 2,
                bonusBoxRect.centerY() - starSize / 2, starSize, starSize);
        int shineCircleSize = Math.round(starSize * 1.1f);
        setAbsParams(bonusEarnedShineCircle1View, bonusBoxRect.centerX() - shineCircleSize / 2,
                bonusBoxRect.centerY() - shineCircleSize / 2,
                shineCircleSize, shineCircleSize);
        setAbsParams(bonusEarnedShineCircle2View, bonusBoxRect.centerX() - shineCircleSize / 2,
                bonusBoxRect.centerY() - shineCircleSize / 2,
                shineCircleSize, shineCircleSize);
        int shineSize = starSize * 16;
        setAbsParams(bonusEarnedShineView, bonusBoxRect.centerX() - shineSize / 2,
                bonusBoxRect.centerY() - shineSize / 2,
                shineSize, shineSize);

        // After a 2-frame delay the first star fades while growing to 1.2x over 11 frames, and the
        // second fades while growing to 1.74x over 15 frames; the circles spread to 5x and 1.88x.
        AnimatorSet starAnim7 = new AnimatorSet();
        starAnim7.setStartDelay(framesToMillis(2));
        starAnim7.setDuration(framesToMillis(11));
        starAnim7.setInterpolator(new DecelerateInterpolator(0.5f));
        starAnim7.play(ObjectAnimator.ofFloat(bonusEarnedStar1View, "alpha", 1f, 0f)).
                with(ObjectAnimator.ofFloat(bonusEarnedStar1View, "scaleX", 1f, 1.2f)).
                with(ObjectAnimator.ofFloat(bonusEarnedStar1View, "scaleY", 1f, 1.2f)).
                with(ObjectAnimator.ofFloat(bonusEarnedStar2View, "alpha", 1f, 0f).setDuration(framesToMillis(15))).
                with(ObjectAnimator.ofFloat(bonusEarnedStar2View, "scaleX", 1f, 1.74f).setDuration(framesToMillis(15))).
                with(ObjectAnimator.ofFloat(bonusEarnedStar2View, "scaleY", 1f, 1.74f).setDuration(framesToMillis(15))).
                with(ObjectAnimator.ofFloat(bonusEarnedShineCircle1View, "alpha", 1f, 0f)).
                with(ObjectAnimator.ofFloat(bonusEarnedShineCircle1View, "scaleX", 0.7f, 5f)).
                with(ObjectAnimator.ofFloat(bonusEarnedShineCircle1View, "scaleY", 0.7f, 5f)).
                with(ObjectAnimator.ofFloat(bonusEarnedShineCircle2View, "alpha", 1f, 0f)).
                with(ObjectAnimator.ofFloat(bonusEarnedShineCircle2View, "scaleX", 0.7f, 1.88f)).
                with(ObjectAnimator.ofFloat(bonusEarnedShineCircle2View, "scaleY", 0.7f, 1.88f)).
                with(ObjectAnimator.ofFloat(bonusEarnedShineView, "alpha", 1f, 1f));
        starAnim7.addListener(new Shared.AnimatorListenerAdaptor()
        {
            @Override
            public void onAnimationEnd(Animator animation)
            {
                // Once the burst ends, the shine fades out over 6 frames while rotating from 40
                // degrees back to 0.
                AnimatorSet starAnim9 = new AnimatorSet();
                starAnim9.setDuration(framesToMillis(6));
                starAnim9.setInterpolator(new LinearInterpolator());
                starAnim9.
                        play(ObjectAnimator.ofFloat(bonusEarnedShineView, "alpha", 1f, 0f)).
                        with(ObjectAnimator.ofFloat(bonusEarnedShineView, "rotation", 40f, 0f));
                starAnim9.start();
            }
        });
        starAnim7.start();
    }

    /**
     * Waits 12 frames (500 ms), enables input again and asks the listener about the level-up
     * screen. When none is shown, it hides the XP popup and lets the progression manager prompt
     * for notifications.
     */
    private void onAllRewardAnimationsDone()
    {
        Shared.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                setAnyAnimationsOccurring(false);
                if (!listener.showLevelUpScreen()) {
                    xpEarnedPopup.hide();
                    // if level up screen not shown, then look for pending prompt for
                    // notifications
                    SFLProgressionManager.instance().promptForNotificationsIfNeeded();
                }
            }
        }, framesToMillis(12));
    }

    /**
     * Enables or disables every clickable view and records the flag that onBackPressed and
     * onTimerExpired check.
     */
    public void setAnyAnimationsOccurring(boolean anyAnimationsOccurring)
    {
        this.anyAnimationsOccurring = anyAnimationsOccurring;
        if (infoButton != null) {
            infoButton.setEnabled(!anyAnimationsOccurring);
        }
        if (exitButton != null) {
            exitButton.setEnabled(!anyAnimationsOccurring);
        }
        if (goalViews != null) {
            for (GoalView goalView : goalViews) {
                goalView.skipButton.setEnabled(!anyAnimationsOccurring);
                goalView.goNowButton.setEnabled(!anyAnimationsOccurring);
            }
        }

        // 250 ms after animations end, if none have restarted, every tile returns to its real slot
        // and a timer expiry missed during the animations is replayed through onTimerExpired.
        if (!anyAnimationsOccurring) {
            Shared.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    if (SFLGoalsScreen.this.anyAnimationsOccurring == false) {
                        // animations no longer occurring, set display slots to actual for safety
                        for (GoalView goalView : goalViews) {
                            goalView.displaySlot = goalView.slot;
                        }
                        // check if another timer expired since showing screen
                        long newTimeOfNextTimerExpire =
                                SFLGoalManager.instance().getNextTimerExpireTime(System.currentTimeMillis());
                        // Only a strictly later expiry counts, so an expiry already handled is not
                        // replayed.
                        if (newTimeOfNextTimerExpire > timeOfNextTimerExpire) {
                            timeOfNextTimerExpire = newTimeOfNextTimerExpire;
                            onTimerExpired();
                        }
                    }
                }
            }, 250);
        }
    }

    /**
     * Adds up the target's position within its tile, the tile's position in the scroll content and
     * the scroll view's position, minus the scroll offset. For example, an icon at (20,30) in a
     * tile at (0,440) inside a scroll view at (40,200) scrolled by 100 gives (60,570).
     */
    private Point getGoalViewPointOnScreen(GoalView goalView, View targetView)
    {
        return new Point(
                Shared.getAbsParamX(targetView) + Shared.getAbsParamX(goalView.rootView) +
                        Shared.getAbsParamX(scrollView),
                Shared.getAbsParamY(targetView) + Shared.getAbsParamY(goalView.rootView) +
                        Shared.getAbsParamY(scrollView) - scrollView.getScrollY());
    }

    /**
     * Converts frames at 24 per second to milliseconds: 3 frames give 125, 5 give 208, 8 give 333
     * and 12 give 500.
     */
    private static int framesToMillis(int frames)
    {
        return Math.round(((float)frames / 24.0f) * 1000f);
    }
}
