/*
 * Runs a FreeCell table as one Android view: it creates the eight tableaus, four free cells, four
 * foundations and 52 card views inside the parent layout, deals games, turns touch gestures into
 * drags, taps and double taps, and keeps the score, move and time labels current. Much of the game
 * state lives in static fields (the stack array, the undo stack, the toolbar, the deal and
 * on-boarding flags) that other classes read and that posted Handler tasks update. setMain has to
 * run first, because it builds the stacks, deck, sound pool, labels and toolbar that the rest of
 * the code uses. A deal runs from deal through finishDeal and the repeating dealNextCard task to
 * onDealFinished; after a move, incMoves and checkGameOver refresh the counters and either offer
 * auto-completion or finish a won game. Hints, on-boarding highlights, the solution player and the
 * celebration effects share the same handlers and are torn down by stopHintsIfActive,
 * endSolutionPlayer and stopTimer.
 */
package com.cyreno.freecell;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import com.cyreno.sfl.animation.MWViewPropertyAnimator;
import com.cyreno.sfl.animation.MWViewPropertyAnimatorManager;
import com.cyreno.sfl.animation.RandomUtil;
import com.cyreno.sfl.common.CrossPromo;
import com.cyreno.sfl.common.SFLApp;
import com.cyreno.sfl.common.SFLCrossPromoTray2;
import com.cyreno.sfl.common.SFLEvent;
import com.cyreno.sfl.common.SFLEventManager;
import com.cyreno.sfl.common.SFLFancyPants;
import com.cyreno.sfl.common.SFLFlurryEventQueue;
import com.cyreno.sfl.common.SFLPopupMessageBox;
import com.cyreno.sfl.common.SFLPopupToastQueue;
import com.cyreno.sfl.common.SFLPopupViewManager;
import com.cyreno.sfl.common.SFLSurveyPrompter;
import com.cyreno.sfl.common.SFLXmlLayout;
import com.cyreno.sfl.common.Shared;
import com.cyreno.sfl.dailychallenge.DailyChallengeArchive;
import com.cyreno.sfl.progression.SFLPopupToastGoal;
import com.cyreno.sfl.progression.SFLProgressionManager;
import com.cyreno.sfl.progression.SFLProgressionSounds;
import com.cyreno.sfl.progression.SFLProgressionToken;
import com.cyreno.tools.OnBoardingManager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

public class MWView extends View implements MediaPlayer.OnErrorListener, AnimationManager.AnimationListener {
    private static final String TAG = "FreeCell.MWView";
    /**
     * Inclusive bounds that isGidValid checks deal numbers against; askNumberedDeal and
     * dealNextDealFromResultsScreen wrap from MAX_GAME_NUM back to 1 when they advance to the next
     * number.
     */
    public static final int MIN_GAME_NUM = 1;
    public static final int MAX_GAME_NUM = 1000000;
    private final static boolean DEBUG_WND = false;
    /**
     * Quiet time after the last touch before AutoHintStartTask shows a glowing hint. The same span
     * must also have passed since the last ad, or the task re-posts itself for whatever remains.
     */
    static final int AUTO_HINT_DELAY = 15000; //15 seconds (in milliseconds)
    /**
     * How long the too-many-moves message stays up before HintTextTask fades it.
     */
    private static final int HINT_DELAY = 1300; //1.3 seconds (in milliseconds)
    /**
     * HintTimerTask stops after this many hints in one hints() run, removes the views of the hints
     * still left and shows the too-many-moves message instead.
     */
    private static final int MAX_SHOWN_HINTS = 5;
    private static final boolean SMART_AUTO_TAP = true;
    /**
     * Deal number played on a new install; deal() asks sortCards for the first-deal ordering when
     * this number is dealt while hasGameEverBeenDealt is still false.
     */
    private static final int FTUE_SEED = 25904;
    /**
     * Deal number that dealOnBoardingDeck always passes to sortCards for the tutorial deal.
     */
    private static final int ONBOARDING_SEED = 25904;
    public static final int MAX_SOUND_STREAMS = 8;

    /**
     * Sizes of the three stack groups; allStacks holds them back to back, 8 + 4 + 4 = 16 entries.
     */
    public final static int CELL_COUNT = 4;
    public final static int FOUNDATION_COUNT = 4;
    public final static int TABLEAU_COUNT = 8;
    /**
     * Start index of each group in allStacks: tableaus 0-7, cells 8-11, foundations 12-15.
     * Move.fromStack and Move.toStack use the same numbering, which undo and sendCardFromToEvent
     * rely on when they compare indexes against 8 and 12.
     */
    public final static int TABLEAU = 0;
    public final static int CELL = 8;
    public final static int FOUNDATION = 12;
    public static final int MAX_CELEBRATION_INTENSITY = 9;

    private static final String ADPARAMS_CROSS_PROMO_TRAY_BADGE_STRING_ID = "TrayBadgeStringID";
    private static final String TRAY_BADGE_VIEWED_ID = "TrayBadgeViewedID";
    private static final String HAS_GAME_EVER_BEEN_DEALT_KEY = "hasGameEverBeenDealt";
    private static final String DONT_INCREMENT_GID_KEY = "DontIncrementGid";

    /**
     * Deal numbers that getRandomGameID skips when asked to avoid impossible games. After 100
     * draws it takes whatever number came up, so a listed number can still be returned.
     */
    public static final long[] IMPOSSIBLE_GAME_NUMS = {11982, 146692, 186216, 455889, 495505, 512118, 517776, 781948};
    private static final int TRAY_BADGE_DAYS_SINCE_INSTALL_DELAY = 3; // Show the tray badge after 3 days

    public static Boolean isClassic;
    /**
     * stackMoved is set by setTableauMoveState after a group lands on a tableau; undoPressed is
     * set when undo is called. A touch down clears both.
     */
    public static boolean stackMoved = false;
    public static boolean undoPressed = false;
    /**
     * Number of empty tableaus, written by checkTabCell; tabMultiplier turns it into the power of
     * two that scales how many cards may move at once.
     */
    public static int numTabCells;
    /**
     * On a new install setMain deals FTUE_SEED and resets the hasGameEverBeenDealt and what's-new
     * flags, loadSettings defaults both button overlays to off, and sendUserSettingsEvents logs
     * nothing.
     */
    public static boolean isNewInstall = false;

    /**
     * Set in onSizeChanged when the view is wider than it is tall; it chooses between the portrait
     * and landscape stack layouts.
     */
    static boolean isLandscape;
    /**
     * True while a glow-only automatic hint is on screen. While it is set, AutoHintStartTask won't
     * start another one and animationFinished won't chain HintTimerTask.
     */
    static boolean autoHintActive = false;
    /**
     * True from setupSolutionControls until endSolutionPlayer. Meanwhile onTouchEvent ignores
     * touches, updateMoves leaves the labels alone, incMoves sends no move events and dimCards
     * does nothing.
     */
    private static boolean solutionPlaying = false;

    // Activity used to launch a variety of activities depending on the user
    public static FreeCell activity;
    // All the stacks
    // All card stacks
    // these are combined so we can process them with a single loop
    private static CardStack[] allStacks;
    /**
     * Move history handed to every stack constructor, so the stacks and this view share one
     * instance; the top entry is the latest move. undo pops from it, and saveUndos and loadUndos
     * store it bottom first.
     */
    private static Stack<Move> undos;
    // toolbar tab
    private static ImageView toolbarTab;
    private static ImageView toolbarTabArrow;
    // Toolbar
    private static Toolbar toolbar;
    /**
     * Y of the toolbar tab from the XML layout. The solution buttons sit just above it, and
     * getToolbarTabY falls back to the screen height while it is still 0.
     */
    private static int toolbarTabYPosition;

    // WhatsNewDialog
    private static WhatsNewDialog wnd = null;
    //used for internal bookkeeping
    private static int moves;
    private static TextView movesTextValue;
    /**
     * On-boarding highlight timing in ms: the first repeat comes highlightDelay after
     * showOnBoardingHighlight (or half of that after resetAutoHintTimer), and later repeats come
     * every highlightDuration.
     */
    private static int highlightDelay = 8000;
    private static int highlightDuration = 2500;
    /**
     * Cards in the on-boarding highlight. clearOnBoardingHintVariables sets it to -1, which
     * onBoardingHintIsValid treats as no highlight.
     */
    private static int highlightMoveCount = 1;
    //Used for Tutorial Overlays
    private static boolean onBoardingHintActive = false;
    // Whether the user is going through the On Boarding process.
    public static boolean onBoardingInProgress = false;
    // Tells the tapping code that we're in the middle of a tap move.
    public static boolean onBoardingTapMoveActive = false;
    /**
     * Permits one undo during on-boarding. undo clears it once past its guard, so each permission
     * covers a single undo.
     */
    public static boolean onBoardingUndoAllowed = false;
    /**
     * True while the tutorial deal is being played. checkGameOver then skips the auto-complete
     * offer, shows the empty-tableau page once, and logs tutorial completion on a win.
     */
    public static boolean onBoardingDealInProgress = false;
    public static boolean onBoardingDealEmptyTableauPageShown = false;

    /**
     * Screen size in pixels. setMain and onSizeChanged swap the values so that widthPixels is the
     * shorter side whatever the orientation.
     */
    public static int heightPixels;
    public static int widthPixels;
    /**
     * dpi / 160, set in setMain; convertToDp and convertToPixel scale by it, so they give
     * meaningful results only after setMain has run.
     */
    private static float density;
    // This boolean is used to denote when the view is in the process of being dealt
    public static boolean dealing;
    // The width and height of the card - adjust depending on screen size
    public static int cardW;
    public static int cardH;
    // 1 when dealing and moves are animated
    public static int animationsAndSounds;
    public static boolean sounds;
    public static boolean useNewSounds;
    public static boolean showCongrats;
    // Celebration intensity
    public static int celebrationIntensityLevel;
    /**
     * Set by getScoreSoundToPlay when celebrationIntensityLevel reaches its cap; playScoreSound
     * then keeps that stream's id so checkGameOver can stop it on a win.
     */
    public boolean highestIntensity;
    public static Context context;
    public static StatsDB statsDB;
    /**
     * gameOver is true when no game is in play: before the first deal, after a win and after
     * playSolution. gameCompleted is set by updateGameCompleted when every foundation tops out at
     * rank 13.
     */
    private boolean gameOver;
    private boolean gameCompleted;

    // To set custom screen layout for all devices
    public static SFLXmlLayout inGameXmlLayout, animXmlLayout;
    private static CardStack highlightCardStackSource;
    private static CardStack highlightCardStackDest;

    protected Deck deck;
    // 52 cards
    public Card[] cards;
    private CellStack cells[];
    private FoundationStack foundations[];
    // 8 Tableau piles and 4 Freecells.
    private TableauStack[] tableaus;
    /**
     * Tableau the current gesture started on; on release it is used to stop the return animation
     * of a tapped group that isn't a valid run.
     */
    private TableauStack touchedTableau = null;

    // used to properly handle orientation change while dealing
    private boolean orientationChanged;
    // which hint should be shown now
    private int hintNum;
    // Moves
    // Move hint stuff
    private Stack<HintMove> hintMoves;

    private Card c;
    /**
     * Single card released by the last gesture and that release's event time. A second release on
     * the same card within 750 ms counts as a double tap toward the foundations.
     */
    private Card prevCard;
    private int offsetX;
    private int offsetY;
    private int prevX;
    private int prevY;
    private long prevDownTime;
    // number of move events since the touch went down
    private int moved;
    /**
     * Scratch flag written by checkGameOver, isMovable and the move helpers; it holds whether the
     * last tableau checked was in order.
     */
    boolean isLegal;

    public Resources resources;
    // Supplies card and background images
    public ImageManager imageManager;
    // number of pixels moved before it wont count as a
    // tap
    private int tolerance;
    /**
     * Background setting; 3 means a custom image, which loadSettings and onSizeChanged rebuild at
     * the current view size.
     */
    private int backgroundIndex;
    /**
     * Captured from isHardwareAccelerated after setMain requests a hardware layer. It stays null
     * until then, so isHardwareAccelerationEnabled must not be called before setMain.
     */
    private Boolean HW_ACCELERATION_ENABLED;

    private boolean paused;
    /**
     * True while cleanupTask is moving cards to the foundations. Touches, undo, hints and new
     * deals are refused while it is set.
     */
    public boolean completing;
    /**
     * useAutoHints mirrors the Hints setting; hintsActive is true while a hints() run is stepping
     * through hintMoves.
     */
    private boolean useAutoHints;
    // auto hinting
    private boolean hintsActive;
    /**
     * Set when the auto-complete prompt is shown, so checkGameOver asks only once per ordered
     * position. It is cleared when the tableaus fall out of order, when a new deal finishes, or
     * when cleanupTask aborts on pause.
     */
    private boolean autoCompleteAsked;
    /**
     * Set by findAllTableauMoves when it skips a move that would leave behind a card of the same
     * rank and color as the one it lands on. showNoMoves then reports no useful moves instead of
     * no moves.
     */
    private boolean noUsefulMoves;
    /**
     * Number of animated deal landings seen by animationFinished; reaching 52 ends the animation
     * phase of a deal.
     */
    private int cardCount;
    /**
     * Number of tableaus that checkGameOver found in order; eight triggers the auto-complete
     * offer.
     */
    private int orderedTableauCount;
    /**
     * Display density in dots per inch; at 120 or below the congratulations screen and the
     * leaderboard win text are skipped.
     */
    public int dpi;
    // touch data
    private int downX;
    private int downY;
    public boolean showDimming;
    private boolean movedTooFar;
    private boolean tapMove;
    /**
     * timerStarted is true while TimerTask is posted; timerPaused records that pauseTimer folded
     * the clock, so resume leaves gameTimeStarted at 0.
     */
    private boolean timerStarted;
    private boolean timerPaused;
    /**
     * gameTimeElapsed holds milliseconds from earlier running spans; gameTimeStarted is the uptime
     * when the current span began, or 0 while the clock is stopped.
     */
    private long gameTimeElapsed;
    private long gameTimeStarted;
    /**
     * uuid and alias are read by aliasChanged just before a win is reported to the deck.
     */
    private String uuid;
    /**
     * Current deal number, or -1 for a random deal; saved under GameNum.
     */
    private long seedNum;
    private String alias;
    /**
     * When true, the next numbered deal isn't the current number plus one; setDontIncrementGid
     * persists changes under DontIncrementGid.
     */
    private boolean dontIncrementGid;
    private SFLCrossPromoTray2 crossPromoTray;
    /**
     * Badge id read from the ad parameters. hideCrossPromoTrayBadge stores it as
     * TrayBadgeViewedID, so the same id isn't badged again.
     */
    private String crossPromoTrayBadgeString;
    public boolean crossPromoTrayBadged;
    /**
     * Tips setting; displayToast shows nothing while it is false.
     */
    private boolean showToast;

    private boolean replay;
    /**
     * Set by newSettings so the onSizeChanged call that follows skips rebuilding a custom
     * background that loadSettings has just built; onSizeChanged clears it.
     */
    private boolean avoidLoadingCustomBackground = false;
    private boolean hasGameEverBeenDealt = true;
    /**
     * Game time in seconds at the win, shown on the results screen.
     */
    private int congratsTime = 0;
    /**
     * Leaderboard placements that deck.reportWinner returned for the last win;
     * didPlaceOnLeaderboard and the achievement check read it.
     */
    private static int placedLeaderboardCount = 0;
    private String winText = "";

    // variables use for layout and resizing
    public int mh;
    // The width of the view
    // Dimensions of view (in pixels)
    public int mw;
    /**
     * View size that updateXmlLayoutDimensions last laid out for; an unchanged size skips the
     * whole relayout.
     */
    private int cachedUpdateXmlHeight;
    private int cachedUpdateXmlWidth;
    /**
     * Height of the header image from the XML layout; the stacks start below it.
     */
    private int headerHeight;

    private ViewGroup main;
    // Used for laying out scores and timer
    private ViewGroup toolbarLayout;
    private ImageView headerView;
    private TextView gameLabel;
    // The hint label at the bottom of the screen
    private TextView hintLabel;
    /**
     * Running fade of the hint label. displayHintMessage cancels it so that a new message isn't
     * faded by an old animation.
     */
    private ObjectAnimator hintLabelAnimator;
    private TextView movesLabel;
    // messages (win, lose, etc) are generated here
    private TextView msgLabel;
    private TextView scoreLabel;
    private TextView scoreTextValue;
    private TextView timeLabel;
    private TextView timeTextValue;
    // Control Buttons
    private ImageView settingsButton;
    private TextView settingsLabel;
    private ImageView winningButton;
    private TextView winningLabel;
    /**
     * Whether the one-time overlays pointing at the settings and leaderboard buttons are still
     * owed; showing one clears its flag and persists that.
     */
    private boolean shouldShowSettingsButtonOverlay;
    private boolean shouldShowWinningButtonOverlay;
    private TutorialOverlayScreen currTutorialOverlayScreen;
    private Score score;

    // Solution Player Buttons
    ImageButton solFastFwd;
    ImageButton solFwd;
    ImageButton solPause;
    ImageButton solPlay;
    ImageButton solStop;
    private SolutionPlayer solutionPlayer;

    /**
     * Cards picked up by the current gesture, or null. undo refuses to run while it is set, and
     * ACTION_UP and ACTION_CANCEL clear it.
     */
    private CardGroup movingCardGroup = null;

    /**
     * Pool for short effects, created in setMain with room for 8 streams; the int fields below
     * hold the sound ids that loadSounds gets from it.
     */
    private SoundPool soundPool;
    /**
     * Longer clips played through MediaPlayer; playMediaPlayerSound rewinds each one before
     * starting it.
     */
    private MediaPlayer newDealSound;
    private MediaPlayer oldDealSound;
    private MediaPlayer shuffleSound;
    private int shakeSound;
    private int dropCardSound;
    private int tapMoveSound;
    private int undoSound;
    private int victorySound;
    private int scoreSound1;
    private int scoreSound2;
    private int scoreSound3;
    private int scoreSound4;
    private int scoreSound5;
    private int scoreSound6;
    private int scoreSound7;
    private int scoreSound8;
    private int scoreSound9;
    private int scoreSound10;
    /**
     * Stream id of the last score sound played at top intensity; checkGameOver stops it so the
     * victory sound isn't layered on top of it.
     */
    private int lastAutoCompleteStreamPlayed;
    private int autoCompleteSound;
    private int classicCardMoveSound;
    public boolean soundsLoaded;
    private int lastStreamPlayed;

    /**
     * Runs TimerTask, HintTimerTask and HintTextTask. stopTimer and TimerTask null it, and the
     * hint code creates a new one when it is missing.
     */
    private Handler handler;
    /**
     * Exists only while a deal is placing cards; dealNextCardTask keeps re-posting on it until
     * onDealFinished nulls it.
     */
    private Handler dealHandler;
    /**
     * Runs AutoHintStartTask and OnBoardingHighlightTask; it is created on first use.
     */
    private Handler autoHintsHandler;

    /**
     * Created for each auto-complete run by autoComplete, and nulled by cleanupTask once no card
     * can move.
     */
    private Handler cleanupHandler;

    private WinningAnimation winAnim;

    private Drawable spadeParticleDrawable;
    private Drawable diamondParticleDrawable;
    private Drawable heartParticleDrawable;
    private Drawable clubParticleDrawable;
    private Drawable redGlowDrawable;
    private Drawable blackGlowDrawable;
    /**
     * Per-suit pools of reusable particle views, filled by loadParticlesAndGlows.
     */
    private ArrayList<ImageView> spadeParticles;
    private ArrayList<ImageView> diamondParticles;
    private ArrayList<ImageView> heartParticles;
    private ArrayList<ImageView> clubParticles;

    private boolean loadingSounds = false;
    private boolean newSoundsLoaded = false;
    // Number of cards dealt so far and index of the next card to deal
    int dealtCardCount = 0;
    int count = 0;
    /**
     * Gap after which incrementCelebrationIntensityLevel starts over from 0;
     * lastIntensityChangeTime is when the level last changed.
     */
    long millisecondsBeforeReset = 8000;//ms
    long lastIntensityChangeTime = SystemClock.elapsedRealtime();

    // Auto-completion: moves one card to a foundation per tick until no more can go
    private Runnable cleanupTask = new Runnable() {
        @Override
        public void run() {
            // A tick still queued after auto-complete has ended does nothing.
            if (!completing) return;
            // Pausing before the game is won aborts auto-complete, and clearing autoCompleteAsked
            // lets checkGameOver offer it again later.
            if (paused && !gameCompleted) {
                completing = false;
                autoCompleteAsked = false;
                return;
            }
            // Tableau tops are tried first. After one successful foundation add the task re-posts
            // itself 150 ms later and returns, so the cards travel one at a time.
            for (int i = 0; i < TABLEAU_COUNT; i++) {
                Card card = tableaus[i].getLastCard();
                if (card != null) {
                    for (int j = 0; j < FOUNDATION_COUNT; j++) {
                        if (foundations[j].add(new CardGroup(card), true)) {
                            incMoves();
                            updateScoreLabel();
                            updateMoves();
                            updateScoreLabel();
                            cleanupHandler.postDelayed(cleanupTask, 150);
                            return;
                        }
                    }
                }
            }
            // The free cells are tried only when no tableau top can go up.
            for (int i = 0; i < CELL_COUNT; i++) {
                Card card = cells[i].getLastCard();
                if (card != null) {
                    for (int j = 0; j < FOUNDATION_COUNT; j++) {
                        if (foundations[j].add(new CardGroup(card), true)) {
                            incMoves();
                            updateScoreLabel();
                            updateMoves();
                            updateScoreLabel();
                            cleanupHandler.postDelayed(cleanupTask, 150);
                            return;
                        }
                    }
                }
            }
            // No card could move: repaint the foundations and let checkGameOver detect the win,
            // then drop the handler and clear completing, which also stops the score-sound loop
            // started in autoComplete.
            for (int i = 0; i < FOUNDATION_COUNT; i++) {
                foundations[i].repaint();
            }
            checkGameOver();
            try {
                cleanupHandler.removeCallbacks(cleanupTask);
            } catch (Exception e) {
            }
            cleanupHandler = null;
            completing = false;
        }
    };

    /**
     * Orientation seen at the last configuration change; onConfigurationChanged compares against
     * it to clear card animations when the screen turns.
     */
    private int oldOrientation = getResources().getConfiguration().orientation;

    /**
     * Posted by finishDealAfterShuffle so that the cards go out after the shuffle sound.
     */
    private Runnable finishDealTask = new Runnable() {
        @Override
        public void run() {
            finishDeal();
        }
    };

    // Repeatedly lays out the cards every 10 ms while dealHandler is set
    /**
     * The task re-posts itself every 10 ms until dealHandler is set to null. Because onDealFinished
     * nulls dealHandler and removes the callbacks, the loop stops once dealing is done.
     */
    private Runnable dealNextCardTask = new Runnable() {
        @Override
        public void run() {
            dealNextCard();
            if (dealHandler != null) {
                dealHandler.postDelayed(this, 10);
            }
        }
    };

    /**
     * Color and rank of the last card that dontMoveToFoundation judged; most moves reset both to
     * -1. A repeat tap on the same card lets checkPreviousMove consider other destinations.
     */
    private int prevMoveColor = -1;
    private int prevMoveRank = -1;

    /**
     * Burst tuning values; loadParticlesAndGlows sizes each suit's view pool from
     * MAX_PARTICLES_PER_BURST, which bounds how many particles one burst can use.
     */
    private final int MIN_PARTICLES_PER_BURST;
    private final int MAX_PARTICLES_PER_BURST;
    private final int MIN_ARCSIZE;
    private final int MAX_ARCSIZE;
    private final int MIN_DISTANCE;
    private final int MAX_DISTANCE;
    private final int MIN_DURATION;
    private final int MAX_DURATION;
    private final float MIN_SCALE;
    private final float MAX_SCALE;

    // Runnable posted by the timer.
    private Runnable TimerTask;
    private Runnable AutoHintStartTask;
    private long debugLastHintTime;
    private Runnable HintTimerTask;
    private Runnable HintTextTask;
    /**
     * Actions passed to showOnBoardingPrompt by the learn-to-play and game-in-progress prompts.
     */
    private Runnable learnToPlayPromptRunnable;
    private Runnable showOnBoardingInSettingsPromptRunnable;
    private Runnable promptGameInProgressPromptRunnable;
    private Runnable dismissPromptRunnable;
    // Posted highlightDelay ms after a non-glow on-boarding highlight is shown
    private Runnable OnBoardingHighlightTask;
    /**
     * Orientation setting: 1 portrait, 2 landscape, anything else full sensor. It is -1 until
     * loadSettings first reads it, so a stored 0, 1 or 2 differs and is applied on the first read.
     */
    private int orientation;

	/**
	 * Cap for celebrationIntensityLevel. At the cap, getScoreSoundToPlay flags highestIntensity
	 * and the auto-complete score loop waits 2500 ms instead of 750.
	 */
	private static final int MAX_CELEBRATION_INTENSITY_LEVEL = 9;

    /**
     * Sets the particle tuning constants and builds the Runnables; the stacks, sounds and layout
     * are set up later by setMain, which has to be called before the view is used.
     */
    public MWView(Context mContext, AttributeSet aSet) {
        super(mContext, aSet);

        MIN_PARTICLES_PER_BURST = 8;
        MAX_PARTICLES_PER_BURST = 16;
        MIN_ARCSIZE = 5;
        MAX_ARCSIZE = 20;
        MIN_DISTANCE = 20;
        MAX_DISTANCE = 40;

        MIN_DURATION = 900;
        MAX_DURATION = 1400;
        MIN_SCALE = 0.9f;
        MAX_SCALE = 1.9f;

        // Updates the time label once a second until the game is over
        TimerTask = new Runnable() {
            @Override
            public void run() {
                // While a game is running the label is refreshed and the task re-posts itself.
                // Once gameOver is set it removes itself and drops the handler, so startTimer will
                // create a new one.
                if (!gameOver) {
                    updateTimeLabel();
                    handler.postDelayed(TimerTask, 1000);
                } else {
                    try {
                        handler.removeCallbacks(TimerTask);
                    } catch (Exception e) {
                    }
                    handler = null;
                }
            }
        };

        noUsefulMoves = false;

        AutoHintStartTask = new Runnable() {
            @Override
            public void run() {
                // An auto hint starts only when nothing else is using the table: no manual hints,
                // on-boarding, deal, auto-complete or pause, and no game over.
                if (useAutoHints && !autoHintActive && !onBoardingInProgress && !hintsActive && !gameOver
                        && !dealing && !completing && !paused) {
                    try {
                        // Wait until the auto hint delay has passed since the last ad
                        if (FreeCell.appInstance != null && FreeCell.appInstance.adControl != null) {
                            // If an ad was shown less than AUTO_HINT_DELAY ago, the task waits out
                            // the rest; for example, an ad shown 5000 ms ago re-posts the task
                            // 10000 ms later.
                            int timeSinceLastAd = (int) (SystemClock.uptimeMillis()
                                    - FreeCell.appInstance.adControl.getLastAdTime());
                            if (timeSinceLastAd < AUTO_HINT_DELAY) {
                                autoHintsHandler.postDelayed(AutoHintStartTask, AUTO_HINT_DELAY - timeSinceLastAd);
                                return;
                            }
                        }
                        // The full hint search runs, but only the first move found glows;
                        // autoHintActive keeps it up until stopHintsIfActive clears it.
                        hintMoves.clear();
                        findAllTableauMoves();
                        if (hintMoves.size() > 0) {
                            hintMoves.get(0).animateGlowOnly(true);
                        }
                        autoHintActive = true;
                    } catch (Throwable e) {
                    }
                }
            }
        };

        debugLastHintTime = 0;

        // Shows the hints one after another, up to MAX_SHOWN_HINTS
        HintTimerTask = new Runnable() {
            @Override
            public void run() {
                // Removes the previous hint's views before deciding what comes next.
                if (hintNum > 0 && hintMoves.size() > hintNum - 1) {
                    HintMove previousHint = hintMoves.get(hintNum - 1);
                    previousHint.remove(main);
                }
                // Every hint has been shown: stop and arm the auto-hint timer again.
                if (hintMoves.size() <= hintNum) {
                    hintsActive = false;
                    try {
                        handler.removeCallbacks(HintTimerTask);
                    } catch (Exception e) {
                    }
                    resetAutoHintTimer();
                } else if (hintNum >= MAX_SHOWN_HINTS) {
                    hintsActive = false;
                    try {
                        handler.removeCallbacks(HintTimerTask);
                    } catch (Exception e) {
                    }
                    displayHintMessage(resources.getString(R.string.toomanymoves), HINT_DELAY, true);
                    for (int i = hintNum; i < hintMoves.size(); i++) {
                        hintMoves.get(i).remove(main);
                    }
                    resetAutoHintTimer();
                } else {
                    // Otherwise show the next hint; showMove advances hintNum, and
                    // animationFinished re-posts this task when the hint animation ends.
                    HintMove hm = hintMoves.get(hintNum);
                    showMove(hm);
                }
            }
        };

        // Fades the hint label once the delay set by setHintTextLength has passed.
        HintTextTask = new Runnable() {
            @Override
            public void run() {
                fadeOutHintText();
                try {
                    handler.removeCallbacks(HintTextTask);
                } catch (Exception e) {
                }
            }
        };

        // Yes action of the learn-to-play prompt. If a game is in progress it first warns that the
        // game will be lost; otherwise, on a new install that never stored the choice,
        // highlighting of movable cards is switched on, and then on-boarding starts.
        learnToPlayPromptRunnable = new Runnable() {
            @Override
            public void run() {
                if (!gameOver) {
                    promptGameInProgress();
                } else {
                    // The setting is written both to the app settings and to the default
                    // preferences behind the settings-screen checkbox, so the two agree.
                    if (isNewInstall && FreeCell.settings != null
                            && !FreeCell.settings.contains("HighlightMovableCards")) {
                        FreeCell.settings.edit().putBoolean("HighlightMovableCards", true).commit();
                        showDimming = true;
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(FreeCell.appInstance.getBaseContext());
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean("highlightMovesCheckBox", true);
                        editor.commit();
                    }
                    startOnBoarding();
                }
            }
        };

        // No action of the learn-to-play prompt: a new install without a stored choice gets
        // highlighting switched off, and then the user is shown where the tutorial lives in
        // settings.
        showOnBoardingInSettingsPromptRunnable = new Runnable() {
            @Override
            public void run() {
                if (isNewInstall && FreeCell.settings != null
                        && !FreeCell.settings.contains("HighlightMovableCards")) {
                    FreeCell.settings.edit().putBoolean("HighlightMovableCards", false).commit();
                    showDimming = false;
                }
                promptOnBoardingInSettings();
            }
        };

        // Yes on the game-in-progress warning starts on-boarding, which deals the tutorial deck
        // over the current game.
        promptGameInProgressPromptRunnable = new Runnable() {
            @Override
            public void run() {
                startOnBoarding();
            }
        };

        // Does nothing; it is passed as the No and cancel action so that those buttons just close
        // the prompt.
        dismissPromptRunnable = new Runnable() {
            @Override
            public void run() {
            }
        };

        // Repeats the onboarding hint highlight while onboarding is running
        OnBoardingHighlightTask = new Runnable() {
            @Override
            public void run() {
                // Repeats only while on-boarding runs and a complete highlight (count, source and
                // destination) is stored; it redraws the hint and re-posts itself every
                // highlightDuration.
                if (onBoardingInProgress && hintMoves != null && onBoardingHintIsValid()) {
                    clearOnBoardingHighlight();
                    try {
                        addHintMove(highlightMoveCount, highlightCardStackSource, highlightCardStackDest);
                        HintMove hm = hintMoves.get(0);
                        hm.animateHint();
                        autoHintsHandler.postDelayed(OnBoardingHighlightTask, highlightDuration);
                    } catch (Exception e) {
                    }
                }
            }
        };

        // -1 marks both settings as not yet loaded; loadSettings compares orientation against it
        // to decide whether to apply the orientation.
        orientation = -1;
        animationsAndSounds = -1;
    }

    /**
     * Preloads MAX_PARTICLES_PER_BURST image views per suit into main at size 0, so a burst reuses
     * views instead of adding new ones; generateParticleBurst indexes these lists. main and
     * resources must already be set, as setMain arranges.
     */
    private void loadParticlesAndGlows() {
        spadeParticleDrawable = resources.getDrawable(R.drawable.spadeparticle);
        diamondParticleDrawable = resources.getDrawable(R.drawable.diamondparticle);
        heartParticleDrawable = resources.getDrawable(R.drawable.heartparticle);
        clubParticleDrawable = resources.getDrawable(R.drawable.clubparticle);

        redGlowDrawable = resources.getDrawable(R.drawable.foundationglowred);
        blackGlowDrawable = resources.getDrawable(R.drawable.foundationglowblack);

        spadeParticles = new ArrayList<ImageView>();
        diamondParticles = new ArrayList<ImageView>();
        heartParticles = new ArrayList<ImageView>();
        clubParticles = new ArrayList<ImageView>();

        for (int ii = 0; ii < MAX_PARTICLES_PER_BURST; ii++) {
            ImageView spadePart = new ImageView(getContext());
            spadePart.setImageDrawable(spadeParticleDrawable);
            spadePart.setVisibility(View.VISIBLE);
            main.addView(spadePart, new AbsoluteLayout.LayoutParams(0, 0, -1, -1));
            spadeParticles.add(spadePart);

            ImageView diamondPart = new ImageView(getContext());
            diamondPart.setImageDrawable(diamondParticleDrawable);
            diamondPart.setVisibility(View.VISIBLE);
            main.addView(diamondPart, new AbsoluteLayout.LayoutParams(0, 0, -1, -1));
            diamondParticles.add(diamondPart);

            ImageView heartPart = new ImageView(getContext());
            heartPart.setImageDrawable(heartParticleDrawable);
            heartPart.setVisibility(View.VISIBLE);
            main.addView(heartPart, new AbsoluteLayout.LayoutParams(0, 0, -1, -1));
            heartParticles.add(heartPart);

            ImageView clubPart = new ImageView(getContext());
            clubPart.setImageDrawable(clubParticleDrawable);
            clubPart.setVisibility(View.VISIBLE);
            main.addView(clubPart, new AbsoluteLayout.LayoutParams(0, 0, -1, -1));
            clubParticles.add(clubPart);
        }
    }

	/**
	 * Loads the sound effects on a background thread. loadingSounds keeps a second thread from
	 * starting, and soundsLoaded and newSoundsLoaded let a later call load only the new set once
	 * that setting is turned on. soundPool must already exist; setMain creates it before
	 * loadSettings calls here.
	 */
	private void loadSounds() {
		if (sounds) {
			if (!loadingSounds && (!soundsLoaded || (!newSoundsLoaded && ((animationsAndSounds == 1))))) {
				loadingSounds = true;
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							// The same conditions are checked again on the worker thread before
							// anything is loaded.
							if (sounds && (!soundsLoaded || (!newSoundsLoaded && (animationsAndSounds == 1)))) {
								if (!soundsLoaded) {
									// The classic set loads only once. The new set loads whenever
									// the setting is 1 and it isn't loaded yet, so switching to
									// many animations later loads it on the next call.
									oldDealSound = MediaPlayer.create(getContext(), R.raw.shuffle1);
									classicCardMoveSound = soundPool.load(getContext(), R.raw.classiccardmovesound, 1);
								}
								if (animationsAndSounds == 1) {
									shuffleSound = MediaPlayer.create(getContext(), R.raw.newshuffle1);
									newDealSound = MediaPlayer.create(getContext(), R.raw.newdeal);
									tapMoveSound = soundPool.load(getContext(), R.raw.flingcard1, 1);
									dropCardSound = soundPool.load(getContext(), R.raw.dropcard, 1);
									undoSound = soundPool.load(getContext(), R.raw.undo, 1);
									victorySound = soundPool.load(getContext(), R.raw.victory, 1);
									shakeSound = soundPool.load(getContext(), R.raw.error, 1);
									autoCompleteSound = soundPool.load(getContext(), R.raw.harp_flourish_1, 1);

									scoreSound1 = soundPool.load(getContext(), R.raw.score1, 1);
									scoreSound2 = soundPool.load(getContext(), R.raw.score2, 1);
									scoreSound3 = soundPool.load(getContext(), R.raw.score3, 1);
									scoreSound4 = soundPool.load(getContext(), R.raw.score4, 1);
									scoreSound5 = soundPool.load(getContext(), R.raw.score5, 1);
									scoreSound6 = soundPool.load(getContext(), R.raw.score6, 1);
									scoreSound7 = soundPool.load(getContext(), R.raw.score7, 1);
									scoreSound8 = soundPool.load(getContext(), R.raw.score8, 1);
									scoreSound9 = soundPool.load(getContext(), R.raw.score9, 1);
									scoreSound10 = soundPool.load(getContext(), R.raw.score10, 1);
									newSoundsLoaded = true;
								}
								soundsLoaded = true;
							}
						} catch (Throwable e) {
							Log.e("FreeCell.MWView", "loadSounds() : ", e);
						}

						// Cleared even after a failure, so a later call can try again.
						loadingSounds = false;
					}
				}).start();
			}

			// Progression sounds are initialized on every call while sounds are on, whether or not
			// a thread was started.
			SFLProgressionSounds.init();
		}
	}

	/**
	 * Raises the level by one per celebration, capped at 9. If more than millisecondsBeforeReset
	 * (8000 ms) passed since the last change, the level first drops to 0; for example, level 4
	 * with the next foundation card 9 s later becomes 1.
	 */
	public void incrementCelebrationIntensityLevel() {
		long now = SystemClock.elapsedRealtime();
		if (now - lastIntensityChangeTime > millisecondsBeforeReset) {
			celebrationIntensityLevel = 0;
		}
		lastIntensityChangeTime = now;
		celebrationIntensityLevel = celebrationIntensityLevel + 1 <= MAX_CELEBRATION_INTENSITY_LEVEL ? celebrationIntensityLevel + 1
				: MAX_CELEBRATION_INTENSITY_LEVEL;
	}

	/**
	 * Lowers the level by one, never below 0, and restarts the reset window.
	 */
	public void decrementCelebrationIntensityLevel() {
		lastIntensityChangeTime = SystemClock.elapsedRealtime();
		celebrationIntensityLevel = celebrationIntensityLevel - 1 < 0 ? 0 : celebrationIntensityLevel - 1;
	}

	/**
	 * Pixels to dp; e.g. at 480 dpi (density 3), 300 px is 100 dp.
	 */
	private static float convertToDp(float px) {
		return px / density;
	}

	/**
	 * dp to whole pixels, rounded; e.g. 5 dp at density 1.5 is 7.5, rounded to 8.
	 */
	private int convertToPixel(float dp) {
		return Math.round(density * dp);
	}

	/**
	 * One-time setup with the parent layout, an initial card size and the activity. It reads the
	 * display, builds the stacks, cards, labels and toolbar, restores a saved game, then deals the
	 * first-install game, shows the play menu, or resumes. The order matters: resources and the
	 * sound pool come before loadSettings, which loads sounds and the background, and the stacks
	 * must exist before loadGame fills them.
	 */
	public void setMain(ViewGroup main, int w, int h, FreeCell activity0) {
		cardW = w;
		cardH = h;
		context = getContext();
		statsDB = new StatsDB(context);

		timerStarted = false;
		this.main = main;
		activity = activity0;

		score = new Score(activity);

		Statistics.instance();

		try {
			// Any failure in requesting a hardware layer is ignored; the next line records whether
			// acceleration is actually on.
			this.setLayerType(View.LAYER_TYPE_HARDWARE, null);
		} catch (final Throwable e) {
		}

		HW_ACCELERATION_ENABLED = this.isHardwareAccelerated();

		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		dpi = metrics.densityDpi;
		// density is dpi over the 160 baseline, e.g. 480 dpi gives 3.0.
		density = dpi / 160.0f;

		final Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		widthPixels = display.getWidth();
		heightPixels = display.getHeight();
		Log.d("DPI", "WIDTH = " + widthPixels + "HEIGHT = " + heightPixels);
		// Keeps widthPixels as the shorter side, so later size math doesn't depend on the
		// orientation.
		if (widthPixels > heightPixels) {
			int temp = heightPixels;
			heightPixels = widthPixels;
			widthPixels = temp;
		}

		resources = context.getResources();

		// Eight simultaneous streams on the music stream; it must exist before loadSettings, whose
		// loadSounds fills it.
		soundPool = new SoundPool(8, AudioManager.STREAM_MUSIC, 0);

		loadSettings();
		loadParticlesAndGlows();

		imageManager = new ImageManager(context, w, h, backgroundIndex);
		setBackgroundDrawable(imageManager.getBackground());

		undos = new Stack<Move>();
		hintMoves = new Stack<HintMove>();
		deck = new Deck(context, imageManager, activity);
		cards = deck.getCards();

		gameOver = true;
		stackMoved = false;
		undoPressed = false;

		// The index passed to each stack constructor equals its allStacks slot, so a stored stack
		// index (as in saveGame and loadGame) can address allStacks directly.
		allStacks = new CardStack[16];

		tableaus = new TableauStack[TABLEAU_COUNT];
		for (int i = 0; i < TABLEAU_COUNT; i++) {
			tableaus[i] = new TableauStack(getContext(), imageManager, i + 0, undos);
			allStacks[0 + i] = tableaus[i];
			main.addView(tableaus[i]);
		}
		cells = new CellStack[CELL_COUNT];
		for (int i = 0; i < CELL_COUNT; i++) {
			cells[i] = new CellStack(getContext(), imageManager, i + 8, undos);
			allStacks[8 + i] = cells[i];
			main.addView(cells[i]);
		}
		foundations = new FoundationStack[FOUNDATION_COUNT];
		for (int i = 0; i < FOUNDATION_COUNT; i++) {
			foundations[i] = new FoundationStack(getContext(), imageManager, i + 12, undos);
			allStacks[12 + i] = foundations[i];
			main.addView(foundations[i]);
		}
		// Cards are added after the stacks, so they are drawn above them; onTouchEvent relies on
		// that when it scans children from the top down.
		for (int i = 0; i < 52; i++) {
			main.addView(cards[i], new AbsoluteLayout.LayoutParams(0, 0, 43, 64));
		}

		movesLabel = (TextView) main.findViewById(R.id.movesLabel);
		timeLabel = (TextView) main.findViewById(R.id.timeLabel);
		scoreLabel = (TextView) main.findViewById(R.id.scoreLabel);
		gameLabel = (TextView) main.findViewById(R.id.gameLabel);
		msgLabel = (TextView) main.findViewById(R.id.msg);
		hintLabel = (TextView) main.findViewById(R.id.hint);
		movesTextValue = (TextView) main.findViewById(R.id.movesValue);
		timeTextValue = (TextView) main.findViewById(R.id.timeValue);
		scoreTextValue = (TextView) main.findViewById(R.id.scoreValue);
		movesLabel.setSingleLine();
		movesTextValue.setSingleLine();
		timeLabel.setSingleLine();
		timeTextValue.setSingleLine();
		scoreLabel.setSingleLine();
		scoreTextValue.setSingleLine();
		gameLabel.setSingleLine();

		// Message text size is 5% of the shorter side in dp, at most 23; e.g. 1080 px at density 3
		// is 360 dp, giving 18, so the message gets 25.2 dp and the hint 21.6 dp.
		final float ts = Math.min(convertToDp(Math.min(heightPixels, widthPixels)) * 0.05f, 23);
		msgLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ts * 1.4f);
		hintLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ts * 1.2f);

		// While onSizeChanged hasn't delivered a size yet, the size FreeCell recorded is used.
		if (mw == 0 || mh == 0) {
			mw = FreeCell.width;
			mh = FreeCell.height;
		}

		initXmlLayout();
		updateXmlLayoutDimensions();

		FreeCell.appInstance.initCrossPromo();

		toolbarLayout = (ViewGroup) main.findViewById(R.id.toolbar);
		toolbar = new Toolbar(context, toolbarLayout, mw, mh, activity);

		// The tray is badged only when shouldShowCrossPromoBadge finds a new badge id at least
		// three days after install.
		if (CrossPromo.instance().isTrayEnabled()) {
			crossPromoTray = new SFLCrossPromoTray2(FreeCell.appInstance, (AbsoluteLayout) main, R.string.moreGames);
			crossPromoTrayBadged = shouldShowCrossPromoBadge();

			if (crossPromoTrayBadged) {
				toolbar.addBadge(Toolbar.ToolbarButtonType.MORE_GAMES, "1");
			}
		}

		toolbar.show(false);

		// A restored numbered or winning deal keeps its number for the label.
		if (deck.playingAWinner || deck.playingASelected) {
			seedNum = deck.getGid();
			updateGameLabel();
		}

		Progression.refreshBadges();

		// loadGame sets gameOver to false when a full 52-card save was restored and to true
		// otherwise; the branches below depend on it.
		loadGame();

		dimCards();

		// A new install starts with no dealt game and won't see the what's-new dialog; later
		// launches read the stored flag.
		if (isNewInstall) {
			setHasGameBeenDealt(false);

			FreeCell.settings.edit().putBoolean("whatsnew-5", false).apply();
		} else {
			hasGameEverBeenDealt = FreeCell.settings.getBoolean("hasGameEverBeenDealt", true);
		}

		toolbar.setSounds(sounds);

		invalidate();

		whatsNew();

		// When the launch intent carries NotificationIDKey 2, the goals screen opens instead of
		// the play menu.
		boolean startedFromGoalNotification = false;
		if (FreeCell.appInstance.getIntent() != null) {
			Bundle extras = FreeCell.appInstance.getIntent().getExtras();
			startedFromGoalNotification = extras != null && extras.getInt("NotificationIDKey", -1) == 2;
		}

		celebrationIntensityLevel = 0;

		if (!undos.isEmpty()) {
			toolbar.showUndo();
			toolbar.enableUndoButton();
		}
		// The first-install deal is posted rather than run here, so it happens after setup
		// returns; it then marks the game so the next numbered deal isn't this number plus one.
		if (isNewInstall && gameOver) {
			Shared.post(new Runnable() {
				@Override
				public void run() {
					deal(FTUE_SEED, false);
					MWView.this.setDontIncrementGid(true);
				}
			});
		} else if (gameOver) {
			if (FreeCell.appInstance.isMainGameScreenActive()) {
				if (!startedFromGoalNotification) {
					FreeCell.showPlayMenu(false);
				} else {
					FreeCell.appInstance.goals();
				}
			}
			toolbar.startFlashingPlayButton();
			toolbar.disableHintButton();
			toolbar.disableUndoButton();
		} else {
			if (startedFromGoalNotification && FreeCell.appInstance.isMainGameScreenActive()) {
				FreeCell.appInstance.goals();
			}
			toolbar.enableHintButton();
		}

		SFLSurveyPrompter.instance().setSurveyUrl(resources.getString(R.string.surveyUrl));
		SFLSurveyPrompter.instance().attemptShowSurveyPrompt();
		// User settings are logged ten seconds after setup.
		postDelayed(new Runnable() {
			public void run() {
				sendUserSettingsEvents();
			}
		}, 10L * Shared.MILLIS_IN_A_SECOND);

		SFLFlurryEventQueue.sendQueuedEvents();
	}

	public static CardStack[] getAllStacks() {
		return allStacks;
	}

	public FoundationStack[] getFoundationStacks() {
		return foundations;
	}

	public TableauStack[] getTableauStacks() {
		return tableaus;
	}

	public CellStack[] getFreeCellStacks() {
		return cells;
	}

	/**
	 * Centers msgLabel. In landscape the width shrinks by two card widths plus 20 dp of margins;
	 * e.g. mw 1920, card 150 and density 2 give a width of 1920 - 340 = 1580 and x = 170. The top
	 * sits one text height above mid-screen.
	 */
	private void setMsg(String msg) {
		int width = mw;
		if (mw > mh) {
			width -= (getCardW() * 2 + convertToPixel(5) * 4);
		}

		final int x = mw / 2 - width / 2;
		final int y = mh / 2 - (int) msgLabel.getTextSize();
		msgLabel.setLayoutParams(new AbsoluteLayout.LayoutParams(width, AbsoluteLayout.LayoutParams.WRAP_CONTENT, x, y));
		msgLabel.setText(msg);
		msgLabel.setGravity(Gravity.CENTER_HORIZONTAL);
	}

	/**
	 * Numbered-deal entry: stores the number and always takes the selected-deal path, not as a
	 * replay.
	 */
	public void deal(int gameID, boolean playingWinner) {
		seedNum = gameID;
		deal(playingWinner, true, false);
	}

	/**
	 * Starts one of three kinds of deal: numbered (playingSelected, from seedNum), winning
	 * (playingWinner, from the deck's winnable set) or random; replay re-deals the current order.
	 * It records a loss for an unfinished game, clears hints, toasts, solution controls and the
	 * table, orders the deck, then hands off to finishDeal, either directly or after the shuffle
	 * sound.
	 */
	public void deal(boolean playingWinner, boolean playingSelected, boolean replay) {
		this.replay = replay;

		// Refused during auto-complete, leaving dealing false.
		if (completing) {
			dealing = false;
			return;
		}

		// Each new deal starts with numbering enabled; the fallback below and the first-install
		// path turn it off again.
		setDontIncrementGid(false);

		// Leaving an unfinished game counts it as a loss, before the deck takes the next deal.
		if (!gameOver) {
			loseCurrentGame();
		}

		// When the deck has no winning deal available, fall back to a random numbered deal that
		// avoids the impossible numbers, and mark it so the next deal isn't this number plus one.
		if (playingWinner && !playingSelected && !replay) {
			if (!deck.getAWinner()) {
				seedNum = getRandomGameID(true);
				playingWinner = false;
				playingSelected = true;
				setDontIncrementGid(true);
			}
		}

		FreeCell.hidePlayMenu();
		stopHintsIfActive();
		CustomToast.clearAll();
		endSolutionPlayer();
		toolbar.removeAutoComplete();

		resetTableau();

		hintLabel.setText("");

		stopTimer();

		clearCards();

		// Counters are reset before the deal loop starts: all four cells free, no cards dealt, no
		// animated landings counted.
		CellStack.numFreeCells = 4;
		count = 0;
		dealtCardCount = 0;
		cardCount = 0;
		dealing = true;
		onBoardingDealInProgress = false;

		if (playingSelected) {
			// A numbered deal that is also in the winnable set takes that ordering and no grey
			// star; otherwise the deck is sorted from the number, and the grey star is shown only
			// when the network is available.
			if (playingWinner && deck.getASelectedWinner((int) seedNum)) {
				deck.setShouldDisplayGreyStar(false);
			} else {
				deck.setPlayingAWinner(false);
				deck.setShouldDisplayGreyStar(Shared.isNetworkAvailable());

				// Only the first-install number, on a device that has never dealt, gets the
				// special first-deal ordering.
				boolean isFirstDeal = !hasGameEverBeenDealt && seedNum == FTUE_SEED;
				deck.sortCards(seedNum, isFirstDeal);
			}
		} else if (playingWinner) {
			seedNum = deck.getGid();
		} else if (!replay) {
			deck.shuffle();
		}

		// With the new sounds, except on replays, the cards start going out only after the shuffle
		// sound ends.
		if (!replay && useNewSounds) {
			playShuffleSound();
			// do not finish deal until shuffle is done
			finishDealAfterShuffle();
		} else {
			finishDeal();
		}

		// The label, events and toolbar are updated at once, before the cards finish dealing.
		updateGameLabel();
		sendGameDealtEvents();

		Progression.onGameDealt();

		toolbar.enableHintButton();
		toolbar.show(true);
		toolbar.disableUndoButton();
		if (FreeCell.appInstance != null) {
			FreeCell.hideResultsScreen(false);
			FreeCell.appInstance.winGameDone(null);
			FreeCell.appInstance.gamingDone(false);
		}
	}

	/**
	 * Waits for the shuffle sound's length in ms (0 when sounds are off or the player isn't
	 * loaded), then runs finishDealTask on a handler made for this call.
	 */
	private void finishDealAfterShuffle() {
		Handler handler = new Handler();
		// waits for the shuffle sound before finishing the deal
		int shuffleDuration = 0;
		if (sounds && shuffleSound != null) {
			shuffleDuration = shuffleSound.getDuration();
		}
		handler.postDelayed(finishDealTask, shuffleDuration);
	}

	/**
	 * Sends the dealt analytics event and an SFL.GameDealt event; GameID is added only for
	 * numbered and winning deals, since getCurrGameID returns -1 for random ones.
	 */
	private void sendGameDealtEvents() {
		sendAnalyticsGameEvent("Game dealt");

		SFLEvent e = new SFLEvent("SFL.GameDealt");
		e.setProperty("GameType", getCurrEventGameType());
		e.setProperty("IsReplay", replay);
		if (getCurrGameID() > 0L) {
			e.setProperty("GameID", getCurrGameID());
		}

		SFLEventManager.instance().sendEvent(e);
	}

	/**
	 * Deal number for numbered and winning deals, -1 for a random one.
	 */
	public long getCurrGameID() {
		return ((!deck.playingAWinner) && (!deck.playingASelected)) ? -1L : seedNum;
	}

	/**
	 * Numbered takes precedence over Winning when both deck flags are set.
	 */
	public String getCurrEventGameType() {
		return (deck.playingASelected) ? "Numbered" : (deck.playingAWinner) ? "Winning" : "Random";
	}

	/**
	 * Won event carrying the score, seconds, moves, undos, hints and the most free cells used at
	 * once.
	 */
	private void sendGameWonEvents() {
		sendAnalyticsGameEvent("Game won");

		SFLEvent e = new SFLEvent("SFL.GameWon");
		e.setProperty("GameType", getCurrEventGameType());

		if (getCurrGameID() > 0L) {
			e.setProperty("GameID", getCurrGameID());
		}

		e.setProperty("IsReplay", replay);
		e.setProperty("Score", Score.score);
		e.setProperty("Time", getGameTime());
		e.setProperty("Moves", moves);
		e.setProperty("UndosUsed", Score.undos);
		e.setProperty("HintsUsed", Score.hints);
		e.setProperty("FreeCellsUsed", Score.getMaxFreeCellsUsed());

		SFLEventManager.instance().sendEvent(e);
	}

	/**
	 * Logs game_event with the orientation and a shuffle label: Replay first, Numbered only for
	 * the dealt event, otherwise Winning or Random, so a won numbered deal is logged as Winning or
	 * Random.
	 */
	private void sendAnalyticsGameEvent(String game_event) {
		Map<String, String> params = new HashMap<String, String>();

		params.put("orientation", (FreeCell.width < FreeCell.height ? "portrait" : "landscape"));

		String shuffle;
		if (replay) {
			shuffle = "Replay";
		} else if (deck.playingASelected && game_event.equals("Game dealt")) {
			shuffle = "Numbered";
		} else {
			shuffle = deck.playingAWinner ? "Winning" : "Random";
		}

		params.put("shuffle", shuffle);

		FreeCell.logEvent(game_event, params);
	}

	/**
	 * Logs a milestone event for the 1st and 100th win; other counts only go to the log.
	 */
	public void sendGamesWonXEvent(int gamesWon) {
		if (gamesWon == 1 || gamesWon == 100) {
			FreeCell.logEvent("Games Won: " + Integer.toString(gamesWon));
		} else {
			Log.i("MWView", "sendGamesWonXEvent() with value: " + gamesWon + ", should only be 1 or 100");
		}
	}

    // Logs the user settings analytics events at most once a day.
    public void sendUserSettingsEvents() {
    	
    	// Skipped on a new install and when the app instance doesn't exist.
    	if (FreeCell.appInstance != null && !isNewInstall) {
    		
    		// The stored date is parsed back; a missing value counts as not logged today.
    		DailyChallengeArchive.DailyDate lastDate = DailyChallengeArchive.DailyDate.parseFromString(FreeCell.settings.getString("UserSettingsLastDate", null));
    		if (lastDate == null || !lastDate.isSameDay(DailyChallengeArchive.DailyDate.today())) {
    			// User Settings was not logged today.  Continue on.
    			FreeCell.settings.edit().putString("UserSettingsLastDate", DailyChallengeArchive.DailyDate.today().toParsableString()).apply();
    			
    			// Screen Orientation
    	    	String screenOrientationStr = "Auto";
    	    	// The orientation setting is compared with the Configuration constants, whose
    	    	// values 1 and 2 match settings 1 and 2; setting 0 reports Auto.
    	    	if (orientation == Configuration.ORIENTATION_PORTRAIT)
    	    		screenOrientationStr = "Portrait";
    	    	else if (orientation == Configuration.ORIENTATION_LANDSCAPE)
    	    		screenOrientationStr = "Landscape";
    			
    			// Game Settings
    			// get google play status
                String googlePlayState = "Unknown";
                if (FreeCell.playServices == null)
                    googlePlayState = "Unknown";
                else if (!FreeCell.playServices.isAvailable())
                    googlePlayState = "Unavailable";
                else
                    googlePlayState = (FreeCell.playServices.isConnected()) ? "LoggedIn" : "LoggedOut";

    			// Background 3 is reported as Custom, any other index as its number.
    			int imageId = FreeCell.settings.getInt("Background", 0);
                String imageIdStr = Integer.toString(imageId);
                if (imageId == 3)
                    imageIdStr = "Custom";

                String nicknameSet = FreeCell.settings.getString("Alias", null);

                Map<String, String> params = new HashMap<String, String>();
                params.put("orientation", screenOrientationStr);
                params.put("sounds", sounds ? "On" : "Off");
                params.put("animAndSounds", animationsAndSounds == 1 ? "Many" : "Fewer");
                params.put("congratsScreen", FreeCell.congratsOff ? "Off" : "On");
                params.put("tapToMove", tapMove ? "On" : "Off");
                params.put("autoHints", useAutoHints ? "On" : "Off");
                params.put("goalAnimations", SFLProgressionManager.instance().isUiEnabled() ? "On" : "Off");
                params.put("goalNotifications", SFLProgressionManager.instance().isNotificationsEnabled() ? "On" : "Off");
    			// The settings are split into two events, and the params map is cleared and reused
    			// between them.
    			FreeCell.logEvent("User_Settings_1", params);

                params.clear();
                params.put("fullscreen", FreeCell.appInstance.isFullscreen() ? "OldOn" : "OldOff");
                params.put("backgroundIndex", imageIdStr);
                params.put("cardFaceIndex", FreeCell.settings.getString("cfValue", "STD_BOLD"));
                // A nickname counts as created only when it is longer than one character.
                params.put("nicknameCreated", ((nicknameSet != null) && (nicknameSet.length() > 1)) ? "Yes" : "No");
                params.put("googlePlayLoggedIn", googlePlayState);
                params.put("dontKeepActivities", FreeCell.isDontKeepActivitiesOptionSet(FreeCell.appInstance) ? "On" : "Off");
                params.put("freecellTips", showToast ? "On" : "Off");
                params.put("highlightMovable", showDimming ? "On" : "Off");
                FreeCell.logEvent("User_Settings_2", params);
    		}
    	}
    }

    /**
     * Records a loss in Statistics with the current moves and time, marks a numbered or winning
     * deal as dealt but not won, and sends SFL.GameLost; called whenever an unfinished game is
     * replaced.
     */
    private void loseCurrentGame()
    {
        Statistics.instance().gameLost(moves, getGameTime());
        if (deck.playingAWinner || deck.playingASelected)
            statsDB.updateDBWithDealtGame(deck.getDisplayGid(), false);
        SFLEventManager.instance().sendEvent(new SFLEvent("SFL.GameLost"));
    }

    /**
     * Counts empty tableaus into numTabCells and returns the index of the first empty one, or -1
     * when none is empty; e.g. with tableaus 2 and 5 empty, numTabCells becomes 2 and the result
     * is 2.
     */
    private int checkTabCell()
    {
        int foundTab = -1;
        numTabCells = 0;
        ArrayList<Card> cs;
        for (int j = 0; j < TABLEAU_COUNT; j++)
        {
            cs = tableaus[j].getCards();
            if (cs.size() == 0)
            {
                numTabCells++;
                if (foundTab < 0)
                    foundTab = j;
            }
        }
        return foundTab;
    }

    public void resetMsg()
    {
        setMsg("");
    }

    /**
     * Whole seconds played: the saved milliseconds plus the running span if the clock is going;
     * e.g. 61500 ms saved plus a span that started 2000 ms ago gives 63.
     */
    public int getGameTime() {
        if (gameTimeStarted == 0)
            return (int) gameTimeElapsed / 1000;
        else
            return (int) (gameTimeElapsed + (SystemClock.uptimeMillis() - gameTimeStarted)) / 1000;
    }

    /**
     * Called after every move and undo. On a win it stops hints and the timer, scores and reports
     * the game, picks the congratulations text, updates statistics and starts the end-game flow.
     * Otherwise it counts ordered tableaus, passes free-cell and multi-card usage to scoring,
     * shows the empty-tableau tutorial page, and offers or withdraws auto-completion.
     */
    private void checkGameOver()
    {
        updateGameCompleted();
        orderedTableauCount = 0;

        if (gameCompleted)
        {
            // Stops the looping top-intensity score sound, if there is one, before the victory
            // sound.
            soundPool.stop(lastAutoCompleteStreamPlayed);
            playVictorySound();

            if (FreeCell.appRater != null) {
                FreeCell.appRater.newSignificantEvent();
            }

            if (FreeCell.friendPrompter != null) {
                FreeCell.friendPrompter.newSignificantEvent();
            }

            stopHintsIfActive();
            setGameOver();
			toolbar.removeAutoComplete();
            toolbar.startFlashingPlayButton();
            toolbar.disableHintButton();
            toolbar.showUndo();
            toolbar.disableUndoButton();
            // The timer was already stopped by setGameOver, so this time is final.
            int time = getGameTime();
            score.endGame(time, moves);
            // Alias and uuid are refreshed just before the win is reported.
            aliasChanged();

            // For a winning deal, whether it was dealt before is looked up and passed to
            // reportWinner.
            boolean auxGameDealt = false;
            if (deck.playingAWinner)
                auxGameDealt = statsDB.hasBeenDealt(deck.getDisplayGid());
            placedLeaderboardCount = deck.reportWinner(Score.undos, Score.hints, uuid,
                    new WinDealScore(alias, Score.score, moves, time), auxGameDealt);
            if (getCurrGameID() > 0L)
                statsDB.updateDBWithDealtGame(getCurrGameID(), true);
            updateScoreLabel();

            // Congrats msg.
            congratsTime = time;
            // A stored low of 0 or less means there was no earlier win; it is treated as
            // infinitely slow so this win beats it. Moves are handled the same way.
            int timeWinLow = Statistics.getIntStat(Statistics.Stat.WIN_TIME_LOW);
            if (timeWinLow <= 0)
                timeWinLow = Integer.MAX_VALUE;

            int movesLow = Statistics.getIntStat(Statistics.Stat.WIN_MOVES_LOW);
            if (movesLow <= 0)
                movesLow = Integer.MAX_VALUE;

            int congratsMsgScore = Statistics.getIntStat(Statistics.Stat.WIN_SCORE_HIGH);

            // Most specific message first: score, time and moves all at least as good as the
            // personal records, then the pairs, then single records, and empty when none apply.
            if (Score.score >= congratsMsgScore && congratsTime <= timeWinLow && moves <= movesLow)
                winText = resources.getString(R.string.personalscoretimemoves);
            else if (Score.score >= congratsMsgScore && congratsTime <= timeWinLow)
                winText = resources.getString(R.string.personalscoretime);
            else if (Score.score >= congratsMsgScore && moves <= movesLow)
                winText = resources.getString(R.string.personalscoremoves);
            else if (Score.score >= congratsMsgScore)
                winText = resources.getString(R.string.personalscore);
            else if (congratsTime <= timeWinLow && moves <= movesLow)
                winText = resources.getString(R.string.personaltimemoves);
            else if (congratsTime <= timeWinLow)
                winText = resources.getString(R.string.personaltime);
            else if (moves <= movesLow)
                winText = resources.getString(R.string.personalmoves);
            else
                winText = "";

            // On a winning deal with a leaderboard placement, on screens above 120 dpi, the win
            // text becomes the rank on the best board whose entry has this game's score; ties go
            // to first plays, then best score, then fewest moves.
            if (deck.playingAWinner && dpi > 120) {
                if (placedLeaderboardCount > 0) {
                    WinGame.LeaderboardEntry first = WinGame.getPlayerLeaderboardEntry(deck.getFirstPlays());
                    WinGame.LeaderboardEntry best = WinGame.getPlayerLeaderboardEntry(deck.getBestScores());
                    WinGame.LeaderboardEntry moves = WinGame.getPlayerLeaderboardEntry(deck.getFewestMoveScores());

                    if (first.rank <= best.rank && first.rank <= moves.rank && first.wds.score == Score.score)
                        winText = resources.getString(R.string.leaderboardRanked, first.rank, resources.getString(R.string.firstPlay));
                    else if (best.rank <= moves.rank && best.wds.score == Score.score)
                        winText = resources.getString(R.string.leaderboardRanked, best.rank, resources.getString(R.string.bestScore));
                    else
                        winText = resources.getString(R.string.leaderboardRanked, moves.rank, resources.getString(R.string.fewestMoves));
                }
            }

            // With the congratulations screen on and dpi above 120, the label just says the game
            // was won; otherwise it shows the personal-record text when there is one.
            if (!FreeCell.congratsOff && dpi > 120)
                setMsg(resources.getString(R.string.you_won));
            else
                setMsg(winText.length() != 0 ? winText : resources.getString(R.string.you_won));

            // Progression is told of the win both before and after the won event is sent.
            Progression.onGameWonBeforeGoalsUpdated();

            sendGameWonEvents();

            Progression.onGameWonAfterGoalsUpdated();

            // Statistics is updated only after the record comparisons above, which read the old
            // records.
            Statistics.instance().gameWon(moves, time);

            int totalWins = Statistics.getIntStat(Statistics.Stat.WINS);
            if (totalWins == 1 || totalWins == 100) {
                sendGamesWonXEvent(totalWins);
            }

            if (placedLeaderboardCount > 0 && FreeCell.playServices != null) {
                FreeCell.playServices.unlockAchievement(R.string.achievement_on_the_board);
            }

            checkBetterSolution();

            if (onBoardingDealInProgress) {
                FreeCell.logEvent("Tutorial_Settings_Complete_Deal");
                SFLEventManager.instance().sendEvent(new SFLEvent("SFL.TutorialCompleted"));
            }

            FreeCell.startEndGameFlow();

            toolbar.hide(true);

            if (deck.playingAWinner || deck.playingASelected)
                updateGameLabel();
        } else {
            boolean emptyTableau = false;
            for (int j = 0; j < TABLEAU_COUNT; j++) {
                ArrayList<Card> cs = tableaus[j].getCards();

                // Tableaus with zero or one card count as ordered.
                if (cs.size() == 1 || cs.size() == 0) {
                    isLegal = true;
                    orderedTableauCount++;
                }

                if (cs.size() > 1) {
                    // A longer tableau counts as ordered when no card has a lower rank than the
                    // card after it in the pile; colors aren't checked here.
                    for (int i = 0; i < cs.size() - 1; i++) {
                        if (cs.get(i).getRank() < cs.get(i + 1).getRank()) {
                            isLegal = false;
                            break;
                        } else
                            isLegal = true;
                    }

                    if (isLegal) {
                        orderedTableauCount++;
                    }
                }

                if (cs.size() == 0)
                    emptyTableau = true;
            }

            // Counts occupied cells and passes that, with the history size, to scoring.
            int numFreeCellsUsed = 0;
            for (int i = 0; i < CELL_COUNT; i++)
                numFreeCellsUsed += (((cells[i].size()) > 0) ? 1 : 0);
            Score.setCurrFreeCellsUsed(numFreeCellsUsed, undos.size());

            // A last move of more than one card is reported as a multi-card move.
            if (undos != null && undos.size() > 0 && undos.lastElement().count > 1)
                Score.multipleCardMoveMade(undos.size());

            // The tutorial's empty-tableau page is shown once per tutorial deal, the first time a
            // tableau empties.
            if (onBoardingDealInProgress && !onBoardingDealEmptyTableauPageShown && emptyTableau) {
                addOnBoardingView(18);
                onBoardingDealEmptyTableauPageShown = true;
            }

            // All eight tableaus ordered and not yet asked: offer auto-complete, except in the
            // tutorial deal. If order is lost while the auto-complete button is showing, the
            // button is withdrawn and the offer can come again.
            if (orderedTableauCount == TABLEAU_COUNT && !autoCompleteAsked) {
                if (!onBoardingDealInProgress)
                    askAutoComplete();
            } else if (orderedTableauCount != TABLEAU_COUNT && Toolbar.autoCompleteShown) {
                toolbar.removeAutoComplete();
                autoCompleteAsked = false;
            }
        }
    }

    /**
     * Unlocks the achievement when a winning deal is won in fewer moves than its stored solution,
     * each undo taking two moves off; e.g. 60 moves with 3 undos counts as 54, which beats a
     * 58-move solution.
     */
    public void checkBetterSolution() {

        // won a winnable deal in fewer effective moves than its stored solution
        if (deck.playingAWinner && moves - (Score.undos * 2) < deck.getSolutionLength()
                && FreeCell.playServices != null) {
            FreeCell.playServices.unlockAchievement(R.string.achievement_prospector);
        }
    }

    /**
     * Builds the results table, or goes straight to onResultsScreenFinished when congratulations
     * are off or dpi is 120 or less. helpTexts is 4 rows by 3 columns: row 0 holds column headings
     * and rows 1 to 3 score, time and moves; column 0 is the label, 1 this game and 2 the best.
     */
    public void showResultsScreen() {
        if (FreeCell.appInstance != null) {
            if (FreeCell.congratsOff || dpi <= 120) {
                FreeCell.onResultsScreenFinished(false, false);
            } else {
                String[][] helpTexts = new String[4][3];

                int bestScore, bestTime, bestMoves;
                // A winning deal compares with that deal's best recorded results, lowered to this
                // game's time and moves when those are better; other deals compare with the
                // player's own records.
                if (deck.playingAWinner) {

                    helpTexts[0][1] = FreeCell.appInstance.getString(R.string.you);
                    helpTexts[0][2] = FreeCell.appInstance.getString(R.string.best);

                    // best results recorded for this deal
                    bestScore = deck.getBestScore();
                    bestTime = deck.getBestTime();
                    bestMoves = deck.getBestMoves();

                    if (congratsTime < bestTime)
                        bestTime = congratsTime;

                    if (moves < bestMoves)
                        bestMoves = moves;

                    if (congratsTime < bestTime)
                        bestTime = congratsTime;

                    if (moves < bestMoves)
                        bestMoves = moves;
                } else {

                    helpTexts[0][1] = FreeCell.appInstance.getString(R.string.thisDeal);
                    helpTexts[0][2] = FreeCell.appInstance.getString(R.string.yourBest);

                    // the player's own best results
                    bestScore = Statistics.getIntStat(Statistics.Stat.WIN_SCORE_HIGH);
                    bestTime = Statistics.getIntStat(Statistics.Stat.WIN_TIME_LOW);
                    bestMoves = Statistics.getIntStat(Statistics.Stat.WIN_MOVES_LOW);
                }

                String message;

                // The title shows the deal number when there is a valid one, otherwise a plain win
                // message.
                if ((deck.playingAWinner || deck.playingASelected) && isGidValid(getGid()))
                    message = FreeCell.appInstance.getString(R.string.gameNumber, getGid());
                else
                    message = FreeCell.appInstance.getString(R.string.youwon);

                String newDealString;

                // The button reads next deal only when it will advance a valid numbered deal,
                // matching what dealNextDealFromResultsScreen does.
                if (!deck.playingASelected || dontIncrementGid || !isGidValid(getGid()))
                    newDealString = FreeCell.appInstance.getString(R.string.newDeal);
                else
                    newDealString = FreeCell.appInstance.getString(R.string.nextDeal);

                helpTexts[1][0] = FreeCell.appInstance.getString(R.string.scoreLabel);
                helpTexts[2][0] = FreeCell.appInstance.getString(R.string.timeLabel);
                helpTexts[3][0] = FreeCell.appInstance.getString(R.string.movesLabel);

                helpTexts[1][1] = Integer.toString(Score.score);
                // Seconds shown as m:ss, e.g. 125 becomes 2:05.
                helpTexts[2][1] = String.valueOf(String.format("%d:%02d", congratsTime / 60, congratsTime % 60));
                helpTexts[3][1] = Integer.toString(moves);

                helpTexts[1][2] = Integer.toString(bestScore);
                helpTexts[2][2] = String.valueOf(String.format("%d:%02d", bestTime / 60, bestTime % 60));
                helpTexts[3][2] = Integer.toString(bestMoves);

                FreeCell.showResultsScreen(helpTexts, message, newDealString, placedLeaderboardCount);
            }
        }
    }

    /**
     * Re-applies settings after the settings screen: reloads them, redims the cards, re-lays the
     * table at the same size and updates the sound flags on every screen.
     */
    public void newSettings() {
        loadSettings();

        // Keeps the following onSizeChanged from rebuilding the custom background that
        // loadSettings may have just built.
        avoidLoadingCustomBackground = true;
        dimCards();
        onSizeChanged(mw, mh, mw, mh);
        updateSounds();
    }

    private void updateSounds() {
        // adjust sound effects on toolbar, buttons and screens
        if (Build.MODEL.compareToIgnoreCase("kftt") == 0) {
            toolbar.setSounds(false);
        } else {
            toolbar.setSounds(sounds);
        }

        settingsButton.setSoundEffectsEnabled(sounds);
        winningButton.setSoundEffectsEnabled(sounds);

        if (FreeCell.getPlayMenu() != null) {
            FreeCell.getPlayMenu().setSounds(sounds);
        }

        if (FreeCell.getResultsScreen() != null) {
            FreeCell.getResultsScreen().setSounds(sounds);
        }

        if (FreeCell.getStatsScreen() != null) {
            FreeCell.getStatsScreen().setSounds(sounds);
        }

        if (Progression.getGoalsScreen() != null) {
            Progression.getGoalsScreen().setSounds(sounds);
        }

        if (crossPromoTray != null) {
            crossPromoTray.setSounds(sounds);
        }
    }

    /**
     * Deletes the saved cards and undo list and empties the table.
     */
    private void deleteSaveGame(GameDB gameDB) {
        gameDB.deleteSaveGame();
        gameDB.deleteUndos();
        clearCards();
    }

    /**
     * Restores a saved game: the deck is reordered from 52 saved cards, each of the 16 stacks is
     * refilled in saved order, the undo history and counters are reloaded, and gameOver is
     * cleared. Without a complete save the stored data is deleted and gameOver is set.
     */
    public void loadGame()
    {
        GameDB gameDB = new GameDB(getContext());
        gameDB.open();

        ArrayList<SaveGameCard> scards = gameDB.loadGame();

        if (scards != null && scards.size() == 52)
        {
            deck.orderCards(scards);

            // Score.loadingGame is raised while the stacks are refilled and lowered afterwards.
            Score.loadingGame = true;
            for (int i = 0; i < 16; i++)
            {
                // A stack with no saved cards gets null and stays empty.
                int[] indexes = gameDB.getCardIndexesForStack(i);
                if (indexes != null)
                {
                    for (int idx : indexes)
                        allStacks[i].add(cards[idx]);
                }
                allStacks[i].repaint();
            }
            Score.loadingGame = false;

            loadUndos(gameDB);
            gameDB.close();

            // FreeCells defaults to 0 here, not the 4 a new deal uses; onTouchEvent recounts it on
            // the next touch.
            moves = FreeCell.settings.getInt("Moves", 0);
            gameTimeElapsed = FreeCell.settings.getLong("Elapsed", 0);
            CellStack.numFreeCells = FreeCell.settings.getInt("FreeCells", 0);
            seedNum = FreeCell.settings.getLong("GameNum", 0);
            replay = FreeCell.settings.getBoolean("Replay", replay);

            if (seedNum > 0)
                updateGameLabel();

            // The clock stays stopped until the next touch down, which starts a new span.
            gameTimeStarted = 0;
            Move.moves = moves;

            // Counts over 99999 are shown as dashes so they fit the label.
            if (moves > 99999)
                movesTextValue.setText("-----");
            else
                movesTextValue.setText(String.valueOf(moves));

            updateTimeLabel();
            updateScoreLabel();
            deck.show();
            gameOver = false;
            Progression.layoutTokenViews();
        }
        else
        {
            deleteSaveGame(gameDB);
            gameDB.close();
            gameOver = true;
        }
    }

    /**
     * Pushes the stored moves in list order; saveUndos stores the bottom first, so the original
     * order comes back.
     */
    private void loadUndos(GameDB gameDB) {
        ArrayList<Move> moves = gameDB.loadUndos();

        if (moves != null) {
            for (Move m : moves) {
                undos.push(m);
            }
        }
    }

    /**
     * Stops playback and highlights the pause button.
     */
    public void pauseSolutionPlayer() {
        if (solutionPlayer != null) {
            setSolutionButtonsColor();

            if (solPause != null) {
                solPause.setBackgroundColor(-14774017);
            }

            solutionPlayer.stop();
        }
    }

    /**
     * Stops the timer task, folds the running span into gameTimeElapsed, and stops hints and
     * solution playback; resume reverses this.
     */
    public void pause() {
        stopTimer();
        paused = true;

        if (!gameOver && gameTimeStarted != 0) {
            gameTimeElapsed += SystemClock.uptimeMillis() - gameTimeStarted;
            gameTimeStarted = 0;
        }

        stopHintsIfActive();
        pauseSolutionPlayer();
    }

    /**
     * Restarts the clock only for a game that has already run for some time; a game that never
     * started waits for its first touch. If pauseTimer had paused the clock, gameTimeStarted stays
     * 0.
     */
    public void resume()
    {
        if (paused)
        {
            paused = false;

            if (!gameOver && gameTimeElapsed > 0)
            {
                gameTimeStarted = (timerPaused) ? 0 : SystemClock.uptimeMillis();
                startTimer();
                resetAutoHintTimer();
            }

            toolbar.startFlashingButtons();
        }
    }

    /**
     * Writes the counters, replay flag and deck state to settings; a deal without a number stores
     * GameNum -1, which loadGame then ignores for the label.
     */
    public void saveGamePrefs()
    {
        SharedPreferences.Editor editor = FreeCell.settings.edit();

        editor.putInt("Moves", moves);

        editor.putInt("FreeCells", CellStack.numFreeCells);

        editor.putLong("Elapsed", gameTimeElapsed);
        editor.putBoolean("Congrats", FreeCell.congratsOff);
        editor.putBoolean("Replay", replay);

        if (deck != null)
            deck.save();

        if (seedNum > 0)
            editor.putLong("GameNum", seedNum);
        else
            editor.putLong("GameNum", -1);

        editor.commit();
    }

    /**
     * Saves the score and deck and, for a game in play, all 52 cards with their stack and position
     * plus the undo list; after a finished game the saved data is deleted instead.
     */
    public void saveGame()
    {
        if (score != null)
            score.saveScore();

        if (cards != null && cards[0] != null)
        {
            if (deck != null)
                deck.save();

            ArrayList<SaveGameCard> scards = new ArrayList<SaveGameCard>(52);

            GameDB gameDB = new GameDB(getContext());
            gameDB.open();

            if (!gameOver)
            {
                int cardIndex = 0;

                gameDB.beginTransaction();

                // Collection stops at the first card that isn't on a stack, and nothing is written
                // unless all 52 were collected, so a partly dealt table isn't saved.
                for (Card c : cards)
                {
                    if (c.getStack() == null)
                        break;

                    scards.add(new SaveGameCard(cardIndex,
                            c.getSuit(),
                            c.getRank(),
                            c.getStack().getIndex(),
                            c.getStackIndex(),
                            1));

                    cardIndex++;
                }

                if (scards.size() == 52) {
                    gameDB.saveGame(scards);
                    saveUndos(gameDB);
                }
                gameDB.endTransaction();
                gameDB.close();

                saveGamePrefs();
            } else {
                gameDB.deleteSaveGame();
                gameDB.deleteUndos();
                gameDB.close();
            }
        }
    }

	/**
	 * Writes the history bottom first by popping into the front of a list, then pushes it back to
	 * restore the stack. E.g. a history of a, b, c with c on top pops c, b, a, each inserted at
	 * index 0, giving [a, b, c]; pushing a, b, c restores c on top.
	 */
	private void saveUndos(GameDB gameDB) {
        if (undos == null || undos.empty()) {
            gameDB.deleteUndos();
        } else {
            ArrayList<Move> undoList = new ArrayList<Move>();
            while (!undos.empty()) {
                Move move = undos.pop();
                undoList.add(0, move);
            }
            gameDB.saveUndos(undoList);
            for (Move undoMove : undoList) {
                undos.push(undoMove);
            }
        }
    }

	/**
	 * Empties all 16 stacks, hides the deck and clears progression tokens; with no game in play
	 * the play button flashes.
	 */
	public void clearCards() {
		Progression.clearAllTokens();
		int i;
		for (i = 0; i < 4; i++) {
			foundations[i].clear();
			cells[i].clear();
		}
		for (i = 0; i < TABLEAU_COUNT; i++) {
			tableaus[i].clear();
		}
		deck.hide();
		if (gameOver) {
			toolbar.startFlashingPlayButton();
		}
	}

	// On our move being made, check to see if our game has ended.
	private void updateGameCompleted() {
		gameCompleted = false;
		Card topCard;
		// Stops at the first foundation that is empty or not topped by rank 13; gameCompleted ends
		// true only when all four are topped by rank 13.
		for (int i = 0; i < FOUNDATION_COUNT; i++) {
			topCard = foundations[i].getLastCard();
			if (topCard == null) {
				gameCompleted = false;
				break;
			} else if (topCard.getRank() < 13) {
				gameCompleted = false;
				break;
			} else {
				gameCompleted = true;
			}
		}
	}

	/**
	 * Stops the clock before setting gameOver, so the final label shows the stopped time.
	 */
	private void setGameOver() {
		stopTimer();
		gameOver = true;
		updateTimeLabel();
	}

	/**
	 * True while a game is in play.
	 */
	public boolean isGameDealt() {
		return gameOver == false;
	}

	/**
	 * Answer to the auto-complete prompt. Yes starts cleanupTask and a score-sound loop on a new
	 * handler; No swaps the undo button for the complete button so the player can start it later.
	 */
	public void autoComplete(boolean yes) {
		if (! completing) {
			if (yes) {
				toolbar.removeAutoComplete();
				// Progression tokens stop pulling cards to the front, and queued goal toasts are
				// dropped, before the cards start moving.
				for (SFLProgressionToken token : SFLProgressionManager.instance().getCurrGameTokens())
				{
					token.preventBringCardToFront();
				}
				SFLPopupToastQueue.inst().removeToastTypeFromQueue(SFLPopupToastGoal.class);
				completing = true;
				cleanupHandler = new Handler();
				cleanupHandler.post(cleanupTask);
				// Score-sound loop that runs alongside cleanupTask while completing: each tick
				// raises the intensity and plays a sound, then waits 750 ms, or 2500 ms once
				// intensity is at its cap.
				cleanupHandler.post (new Runnable() {
					@Override
					public void run() {
						if (completing) {
							incrementCelebrationIntensityLevel();
							playScoreSound();
							long delay = 750;
							if (celebrationIntensityLevel == MAX_CELEBRATION_INTENSITY_LEVEL) {
								delay = 2500;
							}
							cleanupHandler.postDelayed(this, delay);
						}
					}
				});

				SFLEventManager.instance().sendEvent(new SFLEvent("SFL.AutocompleteStarted"));
			} else {
				toolbar.removeUndo();
				toolbar.showCompleteButton();
				gameCompleted = false;
			}
		}
	}

	/**
	 * The flag is set before the popup so checkGameOver doesn't ask again; Complete starts
	 * auto-completion, while Cancel or dismissal shows the complete button. Any failure to show
	 * the popup is ignored.
	 */
	private void askAutoComplete() {
		try{
		autoCompleteAsked = true;
		new SFLPopupMessageBox.Builder(FreeCell.appInstance)
		.setTitle(R.string.autoComplete)
		.setMessage(resources.getString(R.string.autoCompleteMessage))
		.setButton2(R.string.autoComplete, new Runnable() {
			@Override
            public void run() {
				autoComplete(true);
            }
        })
		.setButton1(R.string.cancel, new Runnable() {
			@Override
            public void run() {
				autoComplete(false);
            }
        })
		.setOnCanceledAction(new Runnable() {
			@Override
			public void run() {
				autoComplete(false);
			}
		})
		.setIconFancyPants("img_popup_icon_messagebox_autocomplete_")
		.create()
		.show();
		} catch (Throwable e ) {
		}
	}

	/**
	 * The message depends on whether the deck has scores for this deal.
	 */
	public void greyStarSolution() {
		if (FreeCell.appInstance != null) {
			int messageID = deck.hasScores() ? R.string.justSolvedGreyStar : R.string.noSolutionYet;
			new SFLPopupMessageBox.Builder(FreeCell.appInstance)
					.setMessage(messageID)
					.setButton1(R.string.ok, null)
					.setCancelableTouchOutside(true)
					.create()
					.show();
		}
	}

	/**
	 * Offered when a played solution ends: a new game, or a replay of the same deal.
	 */
	private void replayWinningDeal() {
		if (FreeCell.appInstance != null) {
			new SFLPopupMessageBox.Builder(FreeCell.appInstance)
					.setMessage(R.string.alertReplayWinning)
					.setButton1(R.string.newGame, new Runnable() {
						@Override
						public void run() {
							if (FreeCell.appInstance != null) {
								FreeCell.appInstance.play();
							}
						}
					})
					.setButton2(R.string.replay, new Runnable() {
						@Override
						public void run() {
							dealReplayDeal();
						}
					})
					.setIconFancyPants("img_popup_icon_messagebox_replaywinningdeal_")
					.setCancelableTouchOutside(true)
					.create()
					.show();
		}
	}

	/**
	 * Picks a deal number through RandomUtil.randIntInRange(1, 1000001); with avoidImpossibleGames
	 * it redraws listed impossible numbers, giving up after 100 draws.
	 */
	private long getRandomGameID(boolean avoidImpossibleGames) {
	    int iterations = 0;
		long gameID;
		while (true) {
			gameID = RandomUtil.randIntInRange(1, 1000001);
			if (avoidImpossibleGames) {
				boolean badGameID = false;
				for (long impossibleGameNum : IMPOSSIBLE_GAME_NUMS) {
					if (impossibleGameNum == gameID) {
						badGameID = true;
						break;
					}
				}

				if (badGameID && ++iterations < 100) {
					continue;
				}
			}
			break;
		}
		return gameID;
	}

	/**
	 * Deal number from the deck, else seedNum, else -1 when neither is in range.
	 */
	public long getGid() {
		long gid = deck.getGid();
		if (!isGidValid(gid)) {
			gid = seedNum;
		}
		if (!isGidValid(gid)) {
			gid = -1;
		}
		return gid;
	}

	public static boolean isGidValid(long gid) {
		return  (gid >= MIN_GAME_NUM && gid <= MAX_GAME_NUM);
	}

	/**
	 * Writes to settings only when the value changes.
	 */
	public void setDontIncrementGid(boolean dontIncrementGid) {
		if (this.dontIncrementGid != dontIncrementGid) {
			this.dontIncrementGid = dontIncrementGid;
			FreeCell.settings.edit().putBoolean("DontIncrementGid", dontIncrementGid).apply();
		}
	}

	/**
	 * Prompts for a deal number. The field is pre-filled with a random number, or with the next
	 * number after a numbered deal (1000000 wraps to 1). OK deals a valid number; anything else
	 * shows an error whose OK reopens this prompt.
	 */
	public void askNumberedDeal() {
		long presetGid = getRandomGameID(false);
		if (deck.playingASelected && !dontIncrementGid) {
			long currGid = getGid();
			if (isGidValid(currGid)) {
				if (currGid < MAX_GAME_NUM) {
					presetGid = currGid + 1;
				} else {
					presetGid = 1;
				}
			}
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(FreeCell.appInstance);
		builder.setTitle(resources.getString(R.string.alertTitle));
		builder.setMessage(resources.getString(R.string.alertMessage));

		final EditText input = new EditText(FreeCell.appInstance);
		input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_NORMAL);
		input.setText(Long.toString(presetGid));
		builder.setView(input);

		input.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Touching the field clears it for typing; returning false lets the touch reach
				// the field as usual.
				input.setText("");
				return false;
			}
		} );

		builder.setPositiveButton(resources.getString(R.string.ok), new DialogInterface.OnClickListener() {
			@Override
            public void onClick(DialogInterface dialog, int whichButton) {
				// Empty or unparsable input stays -1, which isGidValid rejects.
				long seedNumInput = -1;
				if (input.getText().length() > 0) {
					try{
						seedNumInput = Long.parseLong(input.getText().toString());
					} catch (NumberFormatException e ) {
					}
				}
				if (isGidValid(seedNumInput)) {
					// A valid number is at most MAX_GAME_NUM, so the cast to int keeps its value.
					deal((int) seedNumInput, true);
				} else {
					dealing = false;
					new SFLPopupMessageBox.Builder(FreeCell.appInstance)
							.setMessage(R.string.seedPrompt)
							.setButton1(R.string.ok, new Runnable() {
								@Override
								public void run() {
									askNumberedDeal();
								}
							})
							.create()
							.show();
				}
			}
		});

		builder.setNegativeButton(resources.getString(R.string.cancel), null);
		builder.setCancelable(true);

		try {
            AlertDialog alertSeed = builder.create();
            alertSeed.setCanceledOnTouchOutside(true);
            alertSeed.show();
        } catch (Throwable e ) {
        }
	}

	/**
	 * seedNum -1 leaves the game label empty for a random deal.
	 */
	public void dealRandomDeal() {
		deck.setShouldDisplayGreyStar(false);
		seedNum = -1;
		deal(false, false, false);
	}

    public void dealWinningDeal() {
		deck.setShouldDisplayGreyStar(false);
		deal(true, false, false);
    }

	/**
	 * Re-deals the current order with the same kind of deal.
	 */
	public void dealReplayDeal() {
		deal(deck.playingAWinner, deck.playingASelected, true);
	}

	/**
	 * After a numbered deal with numbering enabled, deals the next number (wrapping to 1);
	 * otherwise deals another winning or random deal, like the last one.
	 */
	public void dealNextDealFromResultsScreen() {
		if (deck.playingASelected && !dontIncrementGid) {
			long gid = getGid();
			if (isGidValid(gid)) {
				if (gid < MAX_GAME_NUM) {
					gid += 1;
				} else {
					gid = 1;
				}
				deal((int) gid, deck.playingAWinner);
			} else {
				dealRandomDeal();
			}
		} else if (deck.playingAWinner) {
			dealWinningDeal();
		} else {
			dealRandomDeal();
		}
	}

	/**
	 * Only Random and Winning are handled; any other string does nothing.
	 */
	public void dealGameType(String gameType) {
		switch (gameType) {
			case "Random":
				dealRandomDeal();
				break;
			case "Winning":
				dealWinningDeal();
				break;
		}
	}

	private void updateScoreLabel() {
		// Scores over 99999 are shown as dashes.
		if (Score.score > 99999) {
			scoreTextValue.setText("-----");
		} else {
			scoreTextValue.setText(String.valueOf(Score.score));
		}
	}

    /**
     * Shows # plus the number on wide phones in landscape, the full label otherwise, and nothing
     * for a random deal; then refreshes the visibility of the label and the leaderboard button.
     */
    private void updateGameLabel() {
        if (seedNum > 0) {
            if (isFullGameLabelUnsupported()) {
                gameLabel.setText("#" + String.valueOf(seedNum));
            } else {
                gameLabel.setText(FreeCell.appInstance.getString(R.string.gameLabel) + " " + String.valueOf(seedNum));
            }
        } else {
            gameLabel.setText("");
        }

		updateGameLabelVisibility();
		updateWinningButtonVisibility();
    }

	/**
	 * Runs dealAction at once when no game is in play, otherwise after the player confirms giving
	 * up the current game; the icon depends on whether the new deal is random.
	 */
	public void promptForNewDealIfNeeded(final Runnable dealAction, final String dealType) {
		if (gameOver) {
			dealAction.run();
		} else {
			SFLPopupMessageBox.Builder builder =
					new SFLPopupMessageBox.Builder(FreeCell.appInstance)
							.setTitle(R.string.dealInProgress)
							.setMessage(R.string.newDealPromptMessage)
							.setButton1(R.string.cancel, null)
							.setButton2(R.string.newDeal, new Runnable() {
								@Override
								public void run() {
									dealAction.run();
								}
							});
			builder.setIconFancyPants("Random".equals(dealType)
					? "img_popup_icon_messagebox_newdealgameinprogress_"
					: "img_popup_icon_messagebox_winningdealgameinprogress_");
			builder.create().show();
		}
	}

	/**
	 * Stacks the deck and places all 52 cards round-robin without animation, then clears the undo
	 * list; playSolution uses it to reset the table. The local count hides the field of the same
	 * name.
	 */
	private void layoutCards() {
		int count = 0;

		deck.stack();

		// lay cards out in row fashion
        for (int i=0; i<52; i++) {
            tableaus[i % TABLEAU_COUNT].add(cards[count]);
            count++;
        }
		undos.clear();
	}

	/**
	 * True when moveCard can go on baseCard: suits of different parity and a base one rank higher.
	 * Parity stands for color, as in makeGlowBehindCard, where suits 2 and 4 take the red glow;
	 * e.g. a rank 7 of suit 1 onto a rank 8 of suit 2 gives true.
	 */
	private boolean wouldAdd(Card moveCard, Card baseCard) {
		return moveCard.getSuit() % 2 != baseCard.getSuit() % 2 && baseCard.getRank() == moveCard.getRank() +1;
	}

	private boolean dropCardGroup(CardGroup cg) {
		// Try the drop targets in order: foundations, non-empty tableaus, empty tableaus, then free cells.

		if (cg == null || cg.size() == 0) {
			return false;
		}

		int i;
		// Foundations first: the group's first card must overlap the foundation. During
		// on-boarding, a tap move ignores overlap and only the destination the tutorial expects is
		// allowed.
		for (i = 0; i < FOUNDATION_COUNT; i++) {
			boolean allowFoundationMove = foundations[i].intersects(cg.getFirst().getRect());
			if (onBoardingInProgress) {
				if (onBoardingTapMoveActive) {
					allowFoundationMove = OnBoardingManager.isCorrectFoundationDest(i);
				} else {
					allowFoundationMove = allowFoundationMove & OnBoardingManager.isCorrectFoundationDest(i);
				}
			}
			if (allowFoundationMove && foundations[i].add(cg, true)) {
				incMoves();
				playDropCardSound();
				updateScoreLabel();
				cg.getFirst().notifyWhenAnimateFinish(this);
				cg.getFirst().movingToFoundation = true;
				return true;
			}
		}

        // Cards that may move at once: (free cells + 1), doubled for each empty tableau, and half
        // that into an empty tableau, which can't count itself. E.g. 2 free cells and 1 empty
        // tableau allow 6, or 3 into the empty tableau.
        int maxMoveCards = (CellStack.numFreeCells + 1) * tabMultiplier();
        int maxMoveEmptyCards = (maxMoveCards / 2);
		boolean tooManyCards = false;
		boolean destIsEmptyTableau = false;

		for (i = 0; i < TABLEAU_COUNT; i++) {
			if (tableaus[i].size() > 0) {
				boolean allowNonEmptyTableauMove = tableaus[i].intersects(cg.getFirst().getRect());
				if (onBoardingInProgress) {
					if (onBoardingTapMoveActive) {
						allowNonEmptyTableauMove = OnBoardingManager.isCorrectTableauDest(i);
					} else {
						allowNonEmptyTableauMove = allowNonEmptyTableauMove & OnBoardingManager.isCorrectTableauDest(i);
					}
				}
				if (allowNonEmptyTableauMove) {
					// A group too long for the free space that would otherwise fit here is held
					// back, so the free-cells message can be shown instead.
					if (movingCardGroup.size() > maxMoveCards && movingCardGroup.getFirst() != null && wouldAdd(movingCardGroup.getFirst(), tableaus[i].getLastCard())) {
						tooManyCards = true;
					} else if (tableaus[i].add(cg, true)) {
						setTableauMoveState();
						playDropCardSound();
						updateScoreLabel();
						return true;
					}
				}
			}
		}

		// Empty tableaus are tried after all the non-empty ones, with the halved limit.
		for (i = 0; i < TABLEAU_COUNT; i++) {
			boolean allowEmptyTableauMove = (tableaus[i].size() == 0 && tableaus[i].intersects(cg.getFirst().getRect()));
			if (onBoardingInProgress) {
				if (onBoardingTapMoveActive) {
					allowEmptyTableauMove = tableaus[i].size() == 0 && OnBoardingManager.isCorrectTableauDest(i);
				} else {
					allowEmptyTableauMove = allowEmptyTableauMove & OnBoardingManager.isCorrectTableauDest(i);
				}
			}
			if (allowEmptyTableauMove){
				if (movingCardGroup.size() > maxMoveEmptyCards) {
					tooManyCards = true;
					destIsEmptyTableau = true;
				} else if (tableaus[i].add(cg, true)) {
					setTableauMoveState();
					playDropCardSound();
					updateScoreLabel();
					return true;
				}
			}
		}

		// The message is shown before the free cells are tried.
		if (tooManyCards) {
			showNotEnoughFreeCellsMessage(destIsEmptyTableau);
		}

		// Free cells last; the first overlapping cell that accepts the group takes it.
		for (i = 0; i < CELL_COUNT; i++) {
			boolean allowFreeCellMove = (cells[i].intersects(cg.getFirst().getRect()));
			if (onBoardingInProgress) {
				if (onBoardingTapMoveActive) {
					allowFreeCellMove = (OnBoardingManager.isCorrectFreeCellDest(i));
				} else {
					allowFreeCellMove = (allowFreeCellMove & OnBoardingManager.isCorrectFreeCellDest(i));
				}
			}
			if (allowFreeCellMove && cells[i].add(cg, true)) {
				playDropCardSound();
				incMoves();
				updateScoreLabel();
				return true;
			}
		}
		return false;
	}

	private void loadSettings() {
		// Everything that can potentially be customized in the "Settings" option is initialized here.
		sounds = FreeCell.settings.getBoolean("Sounds", true);
		tapMove = FreeCell.settings.getBoolean("TapMove", true);
		showToast = FreeCell.settings.getBoolean("Toast", true);
		showDimming = FreeCell.settings.getBoolean("HighlightMovableCards", false);
		showCongrats = FreeCell.settings.getBoolean("Congrats", true);

		// Many animations (1) also selects the new sounds; loadSounds then loads whatever is still
		// missing.
		animationsAndSounds = FreeCell.settings.getInt("AnimationsAndSounds", 1);
		useNewSounds = animationsAndSounds == 1;
		loadSounds();

		useAutoHints = FreeCell.settings.getBoolean("Hints", true);

		// Animations are turned off only when the setting is 0.
		MWViewPropertyAnimatorManager am = MWViewPropertyAnimatorManager.getSharedInstance();
		am.setKillswitch(animationsAndSounds == 0);

		// Orientation is applied only on a change, so repeated calls from newSettings don't
		// request it again.
		int oldOrientation = orientation;
		orientation = FreeCell.settings.getInt("Orientation", 0);
		if (orientation != oldOrientation) {
			setOrientation();
		}

		// The background is reloaded when its index changed, and on every call for a custom image
		// (3).
		if (FreeCell.settings.getInt("Background", 0) != backgroundIndex || 
			FreeCell.settings.getInt("Background", 0) == 3) {
			
			backgroundIndex = FreeCell.settings.getInt("Background", 0);

            // The image manager may not be initialized yet.
            if (imageManager != null) {
                imageManager.setBackground(backgroundIndex, mw, mh);
                setBackgroundDrawable(imageManager.getBackground());
            }
		}
		// congratsOff reads the Congrats key with a default of false; saveGamePrefs writes it back
		// under the same key.
		FreeCell.congratsOff = FreeCell.settings.getBoolean("Congrats", false);

		dontIncrementGid = FreeCell.settings.getBoolean("DontIncrementGid", false);

		// Both overlays default to off on a new install and to on otherwise.
		shouldShowSettingsButtonOverlay = FreeCell.settings.getBoolean("ShouldShowSettingsButtonOverlay", !isNewInstall);
		boolean showOverlayByDefault = true;
		shouldShowWinningButtonOverlay = FreeCell.settings.getBoolean("ShouldShowWinningButtonOverlay", isNewInstall ? false : showOverlayByDefault);
    }

	/**
	 * Card size from the image manager, -1 before setMain creates it.
	 */
	public int getCardW() {
		return (imageManager != null)?imageManager.getCardW():-1;
	}

	public int getCardH() {
		return (imageManager != null)?imageManager.getCardH():-1;
	}

	/**
	 * On a rotation, every card's running animation is cleared before the framework handles the
	 * change.
	 */
	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		if (oldOrientation != newConfig.orientation) {
			if (allStacks != null) {
				for (CardStack cs : allStacks) {
					for (Card c : cs.cards) {
						c.clearAnimation();
					}
				}
			}
		}
		oldOrientation = newConfig.orientation;
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Requests the orientation for the setting, except on small screens or before setMain has set
	 * the activity.
	 */
	private void setOrientation() {
		if (!FreeCell.smallScreen) {
			if (activity == null) {
				return;
			}
			activity.setRequestedOrientation(getDesiredOrientationFlags(orientation));
		}
	}

	/**
	 * Called at the end of onSizeChanged to request the orientation again when the activity's
	 * current request no longer matches the setting.
	 */
	private void verifyOrientationIsSet() {
		if (FreeCell.appInstance != null) {
			int currentFlags = FreeCell.appInstance.getRequestedOrientation();
			int desiredFlags = getDesiredOrientationFlags(orientation);
			if (currentFlags != desiredFlags) {
				setOrientation();
			}
		}
	}

	/**
	 * Setting 1 maps to sensor portrait, 2 to sensor landscape, and anything else to full sensor.
	 */
	private static int getDesiredOrientationFlags(int orientationSetting) {
		int desiredFlags;
		switch(orientationSetting) {
			case 1:
				desiredFlags = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
				break;
			case 2:
				desiredFlags = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
				break;
			default:
				desiredFlags = ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR;
				break;
		}
		return desiredFlags;
	}

	/**
	 * Static so that stacks can call it, and skipped while a solution plays. Copies Move.moves
	 * into moves and the label, and shows undo once the history is non-empty, unless the
	 * auto-complete button is showing.
	 */
	public static void updateMoves() {
		if (!dealing) {}
		if (!solutionPlaying) {
			if (!undos.isEmpty() && !Toolbar.autoCompleteShown) {
				toolbar.showUndo();
				toolbar.enableUndoButton();
			}
			moves = Move.moves;
			if (moves > 99999) {
				movesTextValue.setText("-----");
			} else {
				movesTextValue.setText(String.valueOf(Move.moves));
			}
		}
	}

    public static void incMoves() {
        incMoves(false);
    }

    /**
     * Redims the table, counts a move when the latest history entry counts toward moves, then
     * sends a move event and the to and from events for that entry. undo calls this with isUndo
     * true before popping, so the entry read is the one being undone.
     */
    public static void incMoves(boolean isUndo) {
		if (FreeCell.mwview != null) {
			FreeCell.mwview.dimCards();
		}
		Move lastMove = undos.peek();
		if (lastMove == null || lastMove.countsTowardsMoves()) {
			Move.moves++;
			updateMoves();
		}
		if (!solutionPlaying) {
			SFLEvent moveEvent = new SFLEvent("SFL.MoveMade");
			moveEvent.setProperty("NumCardsMoved", lastMove != null ? lastMove.count : 0);
			moveEvent.setProperty("Time", FreeCell.mwview != null ? FreeCell.mwview.getGameTime() : 0);
			moveEvent.setProperty("Moves", Move.moves);
			SFLEventManager.instance().sendEvent(moveEvent);

			if (lastMove != null) {
				sendCardFromToEvent(lastMove.fromStack, lastMove.toStack, isUndo, true);
			}
			if (lastMove != null) {
				sendCardFromToEvent(lastMove.fromStack, lastMove.toStack, isUndo, false);
			}
		}
	}

    /**
     * Sends a foundation or free-cell event for one end of a move; tableau ends send nothing. Undo
     * swaps the ends. E.g. a move from tableau 3 to cell 9 (not an undo): the to-event uses index
     * 9, so SFL.CardToFreeCell with StackIndex 1; the from-event uses index 3, a tableau, so
     * nothing. The card reported is always toStack's top.
     */
    private static void sendCardFromToEvent(int fromStack, int toStack, boolean isUndo, boolean lookForToEvent) {
        int index;
        if (!isUndo) {
            index = (lookForToEvent) ? toStack : fromStack;
        } else {
            index = (lookForToEvent) ? fromStack : toStack;
        }

        String eventName = "";
        int eventCategoryStart = 0;
        if ((index >= 12) && (index < 16)) {
            eventName = (lookForToEvent) ? "SFL.CardToFoundation" : "SFL.CardFromFoundation";
            eventCategoryStart = 12;
        } else if ((index >= 8) && (index < 12)) {
            eventName = (lookForToEvent) ? "SFL.CardToFreeCell" : "SFL.CardFromFreeCell";
            eventCategoryStart = 8;
        } else {
            // category is tableau -- no event is sent
            return;
        }

        Card cardJustMoved = allStacks[toStack].getLastCard();
        SFLEvent e = new SFLEvent(eventName);
        e.setProperty("StackIndex", (index - eventCategoryStart));
        if (cardJustMoved != null) {
            e.setProperty("CardSuit", cardJustMoved.getSuit());
            e.setProperty("CardRank", cardJustMoved.getRank());
        }
        SFLEventManager.instance().sendEvent(e);
    }

    /**
     * Latest move, or null when the history is empty.
     */
    public Move getLastMove() {
    	if (undos != null && undos.size() > 0) {
    		return undos.peek();
    	} 
    	return null;
    }

    /**
     * Plays the deal sound, clears the message, stacks the deck, and starts the dealNextCardTask
     * loop on a new dealHandler.
     */
    private void finishDeal() {
        playDealSound();
        celebrationIntensityLevel = 0;
        msgLabel.setText("");

        deck.stack();

        dealHandler = new Handler();
        dealHandler.post(dealNextCardTask);


        toolbar.stopFlashingPlayButton();

    }

    // Deals the next card onto the tableaus; finishes the deal once all 52 cards are placed
    public void dealNextCard() {
        // Deals one card per call. The card at dealtCardCount goes to tableau dealtCardCount % 8, so cards 0..51
        // fill the eight tableaus round-robin: stacks 0-3 end with 7 cards and stacks 4-7 with 6.
        if (dealtCardCount < 52) {
            cards[count].bringToFront();

            // Animated deals count landings in animationFinished; without animation the card is
            // placed and every stack is re-laid at once.
            if (animationsAndSounds == 1) {
                Card currentCard = cards[count];
                tableaus[dealtCardCount % TABLEAU_COUNT].animateAdd(currentCard, false);
                currentCard.notifyWhenAnimateFinish(this);
            } else {
                tableaus[dealtCardCount % TABLEAU_COUNT].add(cards[count]);
                refresh();
            }

            count++;
            dealtCardCount++;
        }

        // This is checked after the increment, so the call that places the 52nd card finishes the
        // deal at once. Later calls of this method do nothing more, because dealtCardCount stays at 52.
        if (dealtCardCount == 52) {
            onDealFinished();
        }
    }

    // called when a game is finished being dealt (after the animation of cards being placed is complete or after cards are set in place if animation is off).
    private void onDealFinished() {
        if (dealHandler != null) {
            try {
                dealHandler.removeCallbacks(dealNextCardTask);

            } catch (Exception e) {
            	
            }
            dealHandler = null;
        }

        // A fresh deal has no history, no moves and a stopped clock at 0:00; the clock starts on
        // the first touch.
        undos.clear();
        deck.show();

        msgLabel.setText("");
        Move.resetMoves();
        MWView.updateMoves();
        autoCompleteAsked = false;
        dealing = false;

        gameOver = false;
        gameTimeElapsed = 0;
        gameTimeStarted = 0;
        timeTextValue.setText("0:00");

        for (CardStack cs : allStacks) {
            cs.repaint();
        }
        this.dimCards();
        Score.onNewGame();
        updateScoreLabel();
        resetAutoHintTimer();


        // Afterwards exactly one follow-up runs: the tutorial page (after 250 ms when animated, 50
        // ms otherwise), the learn-to-play prompt for a first deal, any owed button overlays, or
        // an ad.
        if (onBoardingInProgress) {
            long delay = 50;
            if (animationsAndSounds == 1) {
                delay = 250;
            }
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    addOnBoardingView();
                }
            }, delay);
        } else if (!hasGameEverBeenDealt) {
                // onboarding not enabled, and game was just dealt -- set hasGameBeenDealt to true
                setHasGameBeenDealt(true);
                // Asked once the last dealt card has landed (a card moves for 250 ms) and its pile is
                // raised, so the cards stay under the question.
                if (ABTestHelper.shouldUserSeeTutorialPrompt())
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showOnBoardingPrompt(resources.getString(R.string.app_name), resources.getString(R.string.learnToPlayPrompt),
                                    resources.getString(R.string.yes), resources.getString(R.string.no), new Runnable() {
                                        @Override
                                        public void run() {
                                            // the first deal, not played yet (the prompt is over it), is no game in progress to warn of
                                            gameOver = true;
                                            learnToPlayPromptRunnable.run();
                                        }
                                    }, showOnBoardingInSettingsPromptRunnable, showOnBoardingInSettingsPromptRunnable, null);
                        }
                    }, 500);
        } else if (anyTutorialOverlayNeedsToShow()) {
            showAnyTutorialOverlaysNeeded();
        }else {
            // no onboarding View will be added -- will directly show the Ad
            activity.displayAd();

        }

        SFLEvent event = new SFLEvent("SFL.GameDealFinished");
        SFLEventManager.instance().sendEvent(event);
    }

    /**
     * Stores the flag in memory and settings; failures writing settings are ignored.
     */
    private void setHasGameBeenDealt(boolean b) {
        hasGameEverBeenDealt = b;
        try {
        SharedPreferences.Editor edit = FreeCell.settings.edit();
        edit.putBoolean("hasGameEverBeenDealt", hasGameEverBeenDealt);
        edit.commit();
        } catch (Throwable t) {}
    }

    // Lays out the stacks and views for the new view size
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    	FreeCell.width = w;
    	FreeCell.height = h;

        isLandscape = w > h;
        FreeCell.landscape = isLandscape;
        // Before setMain has built the labels, only the size is recorded.
        if(msgLabel == null)
        {
            return;
        }

        // Running animations are stopped, since positions are about to change.
        FreeCell.animationManager.stopAnimations();

        // A size change in the middle of a deal is noted, so animationFinished re-lays the cards
        // after the last one lands.
        if (dealing) {
            orientationChanged = true;
        }

        mw = w;
        mh = h;
        // most layout changes will be done here.

        updateXmlLayoutDimensions();

        updateGameLabel();

        if (widthPixels>heightPixels){
            int oldHeight = heightPixels;
            heightPixels = widthPixels;
            widthPixels = oldHeight;
        }

        // Tap tolerance is 3% of the shorter side, capped at 20 px; e.g. 1080 wide in portrait
        // gives 32, capped to 20.
        if (mw > mh) {
            tolerance = mh * 3 / 100;
        } else {
            tolerance = mw * 3 / 100;
        }
        if (tolerance > 20){
            tolerance = 20;
        }

        Log.d("FreeCell.MWView","w="+w+" h="+h+" oldw="+oldw+" oldh="+oldh+" tolerance="+tolerance);
        // Margins
        int stackXMargin = convertToPixel(1);
        int stackYMargin = convertToPixel(5);
        int freecellReserveWidth = convertToPixel(13);

        // Card and stack sizes must be updated before positions are computed from them.
        changeCardSize();

        int foundationYMargin = headerHeight + stackYMargin;
        int topStackRowHeight = foundationYMargin;

        int xCardMargin = stackXMargin;
        // The tableau gap starts at one fifteenth of a card width.
        int foundationTopgapW = tableaus[0].getW() / 15;
        int foundationGapW = stackXMargin;

        // Left edge that centers eight tableaus and seven gaps; e.g. mw 1080, width 120 and gap 8
        // give (1080 - 960 - 56) / 2 = 32.
        int startX = (mw - tableaus[0].getW()*8 - foundationTopgapW*7)/2;
        int locY;
        int foundationStartX;
        int cellStartX;

        // Portrait: free cells across the left half, foundations centered on the three-quarter
        // point, and tableaus below with 13 dp to spare. The gap narrows to 2 dp when the row
        // doesn't fit, and widens when the row would start right of the foundations.
        if (!isLandscape) {
            locY = foundations[0].getH() + foundationYMargin + freecellReserveWidth;
            foundationStartX = (mw * 3 / 4) - ((foundations[0].getW() * 4 + foundationGapW * 3) / 2);
            cellStartX = (mw / 2 - cells[0].getW() * 4 - xCardMargin *3)  /2;
            if (startX < stackXMargin) {
                foundationTopgapW = convertToPixel(2);
                startX = (mw - tableaus[0].getW()*8 - foundationTopgapW*7)/2;
            } else if (startX > foundationStartX) {
                foundationTopgapW = (startX - foundationStartX) / 7;
                startX = (mw - tableaus[0].getW()*8 - foundationTopgapW*7)/2;
            }
        } else {
            locY = headerHeight + stackYMargin;
            foundationStartX = mw - foundations[0].getW() - stackYMargin;
            cellStartX = stackYMargin;
        }

        // Portrait steps the cells and foundations to the right; landscape steps them down.
        for (int i = 0; i < FOUNDATION_COUNT; i ++) {
            // Move cells over
            foundations[i].setLocation(foundationStartX, foundationYMargin);
            foundations[i].invalidate();

            cells[i].setLocation(cellStartX, topStackRowHeight);
            cells[i].invalidate();

            if (!isLandscape) {
                foundationStartX += foundations[i].getW() + foundationGapW;

                cellStartX += cells[i].getW() + xCardMargin;


            } else {

                foundationYMargin += foundations[i].getH() + foundationGapW;

                topStackRowHeight += cells[i].getH() + xCardMargin;

            }
        }


        for (int i = 0; i < TABLEAU_COUNT; i++) {
            // Move tableaus over

            tableaus[i].setLocation(startX, locY);
            tableaus[i].invalidate();
            startX += tableaus[i].getW() + foundationTopgapW;


        }

        // if msglabel is changing size, it's text is reset.
        String msg = msgLabel.getText().toString();
        if (msg != null) {
            if (!msg.equals("")) {
                setMsg(msg);
            }
        }
        msgLabel.bringToFront();


        hintCardLayoutChanged();

        if (winAnim != null) {
            winAnim.stopAnimation();
        }

        resetAutoHintTimer();
        if (wnd != null) {
            wnd.onSizeChanged(mw, mh);
        }
        //hide the toolbar and reposition this mainly for rotation
        toolbarLayout.setVisibility(View.INVISIBLE);
        postDelayed(new Runnable() {
            public void run() {

                if (toolbar != null) {
                    toolbar.setSize(mw, mh);
                    positionSolutionControls();

                    if (!toolbar.visible) {
                        toolbar.hide(false);
                    } else {
                        toolbar.show(false);
                    }
                    toolbarLayout.setVisibility(View.VISIBLE);
                    bringToolbarToFront();

                    if (onBoardingInProgress) {
                        OnBoardingManager.updateTutorialToolbarPages();
                    }
                }

            }
        }, 0);

        // Laying out Cross Promo Tray
        if (crossPromoTray != null) {
            crossPromoTray.layoutViews();
        }

        // custom background is rebuilt for the new size
        if (!avoidLoadingCustomBackground && imageManager != null && backgroundIndex == 3) {
            imageManager.setBackground(backgroundIndex, mw, mh);
            setBackgroundDrawable(imageManager.getBackground());
        }
        avoidLoadingCustomBackground = false;
        Progression.layoutTokenViews();

        if (onBoardingInProgress) {
            OnBoardingManager.onSizeChanged(mw, mh);
        }

        SFLPopupViewManager.instance().layoutViews();

        // Re-requests the orientation when the activity's request no longer matches the setting.
        verifyOrientationIsSet();

    }

    // Change card size to fit the view width
    public void changeCardSize() {

        if(isLandscape && mw>500){
            cardW = (int)(mw*10.0/100.0);
        }else {
            cardW = (int)(mw*8.0/100.0);
        }
        //Card height
        if (cardW > 72) {
            cardH = (int)(cardW * 1.394); //Fullsize height
        } else {
            cardH = (int)(cardW * 1.488); //Halfsize height
        }

        cardW = imageManager.getCardW(FreeCell.landscape);

        deck.resizeDeck();



        // Resize all the stacks
        for (int i = 0; i < TABLEAU_COUNT; i++) {
            tableaus[i].refreshStackSize(imageManager);
        }

        for (int i = 0; i < FOUNDATION_COUNT; i++) {
            foundations[i].refreshStackSize(imageManager);
        }

        for (int i = 0; i < CELL_COUNT; i++) {
            cells[i].refreshStackSize(imageManager);
        }
    }

    /**
     * Raises the toolbar tab, arrow and toolbar above the cards, and then any on-boarding views
     * above those.
     */
    public static void bringToolbarToFront() {
        if (toolbar != null) {
            toolbarTab.bringToFront();
            toolbarTabArrow.bringToFront();
            toolbar.bringToFront();
        }

        if (onBoardingInProgress) {
            OnBoardingManager.bringOnBoardingToFront();
        }

    }

    public static Toolbar getToolbar() {
        return toolbar;
    }

	/**
	 * True when card is part of the group currently picked up.
	 */
	public boolean isCardBeingDragged(Card card) {
		if (card != null && FreeCell.mwview.movingCardGroup != null) {
			for (Card c:FreeCell.mwview.movingCardGroup.cards) {
				if (c==card) {
					return true;
				}
			}		
		}
		return false;	
	}

	public void startWinningAnimation() {
		winAnim = WinningAnimation.generateRandomAnimation(cards, foundations);	

	}

	/**
	 * Stops the win animation when it is running and not already being stopped.
	 */
	public void killWinningAnimation() {
		if (FreeCell.blocked && winAnim != null && !winAnim.killingWinAnimation()) {
			winAnim.stopAnimation();
		}		
	}

	public boolean isWinningAnimationRunning() {
		return FreeCell.blocked && winAnim != null;
	}

	/**
	 * Ends a manual hint run (removing its views, clearing card hint flags and listeners, and
	 * cancelling queued hint tasks), and removes any automatic or on-boarding hint; the list is
	 * cleared only in the second case.
	 */
	public void stopHintsIfActive() {

		if (hintsActive) {
			if (hintNum > 0 && hintMoves.size() > hintNum - 1) {
				HintMove phm = hintMoves.get(hintNum - 1);
				phm.remove(main);
			}

			hintsActive = false;
			autoHintActive = false;
			if (hintLabel != null) {
				hintLabel.setText("");
			}
			
			try {
				handler.removeCallbacks(HintTimerTask);
				handler.removeCallbacks(HintTextTask);
			} catch (Exception e) {			
			}
			
			for (int i=0;i<hintMoves.size();i++) {
				hintMoves.get(i).remove(main);
				for (int j=0; j<hintMoves.get(i).cards.length; j++) {
					hintMoves.get(i).cards[j].hint = false;
					hintMoves.get(i).cards[j].setAnimationListener(null);
				}
				hintMoves.get(i).setAnimationListener(null);
			}
		} 
		
		
		if (autoHintActive || onBoardingHintActive) {
			for (HintMove hm:hintMoves) {
				hm.remove(main);
			}
			hintMoves.clear();

			autoHintActive = false;
			onBoardingHintActive = false;
		}



		
	}

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {   
    	// On-boarding overlays take every touch.
    	if(onBoardingInProgress && OnBoardingManager.overlayIsVisible()) {
    		return true;
    	}
    	

        int x, y, i;


        // The free-cell count is recomputed on each touch, before anything else reads it.
        int tempFree = 0;
        for( int j=0;j<CELL_COUNT;j++ ) {
            if(cells[j].size()==0) {
                tempFree++;
            }
        }
        CellStack.numFreeCells = tempFree;



        if (solutionPlaying)
            return true;

        boolean isActionDown = false;
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            isActionDown = true;
        }

		// A touch down first skips a running win or XP animation, and any touch while the table
		// win animation runs stops it; such touches go no further.
		if (isActionDown && FreeCell.getYouWinAnimation() != null && FreeCell.getYouWinAnimation().isRunning()) {
            FreeCell.getYouWinAnimation().cancel();
            return true;
        }
		else if (FreeCell.blocked && winAnim != null && !winAnim.killingWinAnimation()) {
			killWinningAnimation();
			return true;
		}
		else if (winAnim != null && winAnim.killingWinAnimation())
			return true;
        else if (isActionDown && Progression.getXpCollectAnimation() != null && Progression.getXpCollectAnimation().isRunning()) {
            Progression.getXpCollectAnimation().cancel();
            return true;
        }

        // Any other touch cancels hints, restarts the auto-hint wait and closes the cross-promo
        // tray.
        stopHintsIfActive();
        resetAutoHintTimer();

        hideCrossPromoTray();

        // With no game in play, a touch down only toggles the toolbar.
        if (gameOver) {
            if (isActionDown)
                toolbar.toggle();
            return true;
        }

        if (dealing || completing)
        	return true;
        
        // The label lets successful foundation and free-cell moves inside nested loops leave the
        // whole switch.
        touchSwitch:
        switch (event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                undoPressed = false;
                stackMoved = false;
                checkTabCell();
                // The game clock starts at the first touch after a deal or restore.
                if (this.gameTimeStarted == 0 && !gameOver) {
                    this.gameTimeStarted = SystemClock.uptimeMillis();
                    startTimer();

                }
                moved = 0;
                x = (int)event.getX();
                y = (int)event.getY();
                prevX = x;
                prevY = y;
                downX = x;
                downY = y;
                movedTooFar = false;

                int cnt = main.getChildCount();
                movingCardGroup = null;
                // Children are scanned from the top of the drawing order down, stopping before
                // child 0, so the card drawn on top wins; the group from that card to the end of
                // its stack is picked up.
                for (i = cnt - 1; i >= 1; i--)
                {
                    View obj = main.getChildAt(i);
                    if (obj.getClass().equals(Card.class))
                    {
                        obj = (Card)obj;
                        c = (Card)obj;

                        if (c.hit(x, y) && c.getStack() != null)
                        {
                            checkTabCell();
                            if (c.getStack() instanceof TableauStack)
                                touchedTableau = (TableauStack) c.getStack();
                            movingCardGroup = c.getStack().getCardGroup(c);
                            movingCardGroup.bringToFront();
                            offsetX = x - c.getCardX();
                            offsetY = y - c.getCardY();
                            bringToolbarToFront();
      
                            // During on-boarding only the card the tutorial expects may be picked
                            // up.
                            if(onBoardingInProgress) {
                            	 if(!OnBoardingManager.correctCardClicked(c))
                            		movingCardGroup = null;
                            }

                            FreeCell.clearCustomToast();
                            break;
                        }
                    }

                }
                // Cards on a foundation can't be picked up.
                if (movingCardGroup!=null && movingCardGroup.getFirst()!=null && movingCardGroup.getFirst().getStack() instanceof FoundationStack) {
                    movingCardGroup = null;
                }
                // A touch in the lower half that missed every card toggles the toolbar.
                if (movingCardGroup == null && y > this.mh - (this.mh / 2))
                {
                    toolbar.toggle();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                moved++;
                // Batched history points count as move events too; dragging starts after 6.
                moved += event.getHistorySize();
                if (moved >= 6)
                {
                    x = (int)event.getX();
                    y = (int)event.getY();

                    // Moves smaller than a third of the tolerance since the last handled point are
                    // ignored.
                    if (Math.abs(prevX - x) < tolerance / 3 && Math.abs(prevY - y) < tolerance / 3)
                        break;
                    prevMoveColor = -1;
                    prevMoveRank = -1;
                    if (!movedTooFar) {
                        int absx = Math.abs(downX-x);
                        int absy = Math.abs(downY-y);
                        if (absx > tolerance || absy > tolerance) {
                            movedTooFar = true;
                        }
                    }

                    if (movingCardGroup != null)
                    {
                        // Once a drag leaves the tap area, shaking left over from an earlier
                        // invalid tap is cancelled.
                        if(movedTooFar) {
                            for(Card c : movingCardGroup.cards) {
                                if(c.shaking) {
                                    c.cancelShake();
                                }
                            }
                        }
                        // Only single cards and valid runs follow the finger.
                        if (isMovable() || movingCardGroup.size() == 1)
                            movingCardGroup.setLocation((int)event.getX() - offsetX, (int)event.getY() - offsetY);
                    }
                    prevX = x;
                    prevY = y;

                }

                break;
            case MotionEvent.ACTION_UP:
                long eventTime = event.getEventTime();
                onBoardingTapMoveActive = false;
                if (movingCardGroup != null)
                {
                	
                	// During on-boarding a tap is treated as a drop, so dropCardGroup can send it
                	// to the tutorial's destination.
                	if(onBoardingInProgress && tapMove && !movedTooFar && movingCardGroup.getFirst() != null && !movingCardGroup.getFirst().animating) {	
                		onBoardingTapMoveActive = true;
                		}
                	// A real drag, tap-to-move turned off, or an on-boarding tap: try to drop the
                	// group where it is.
                	if (movedTooFar || !tapMove || onBoardingTapMoveActive) {
                        if (dropCardGroup(movingCardGroup)) {
                            movingCardGroup = null;
                                orderedTableauCount = 0;
                            updateScoreLabel();
                            if(onBoardingInProgress)
                            	OnBoardingManager.cycleToNextPage(true);
                            checkGameOver();
                            break;
                        }
                        //double tap to foundation
                        if (eventTime-prevDownTime < 750 && prevCard != null && prevCard == movingCardGroup.getFirst()) {
                            Card cd = movingCardGroup.getCards().get(0);
                            for (i=0;i<FOUNDATION_COUNT;i++) {
                                // An ace goes only to its suit's slot (suit 1 to 0, 4 to 1, 2 to
                                // 2, 3 to 3) while that slot is empty; during on-boarding only the
                                // expected foundation is tried.
                                if (!onBoardingInProgress && (cd.getRank() == 1 && ((1 != cd.getSuit() && i == 0) || (4 != cd.getSuit() && i == 1) || (2 != cd.getSuit() && i == 2) || (3 != cd.getSuit() && i == 3)) && ((1 == cd.getSuit() && foundations[0].size() == 0) || (4 == cd.getSuit() && foundations[1].size() == 0) || (2 == cd.getSuit() && foundations[2].size() == 0) || (3 == cd.getSuit() && foundations[3].size() == 0))) || (onBoardingInProgress && !OnBoardingManager.isCorrectFoundationDest(i))) {
                                    continue;
                                }
                                if (foundations[i].add(movingCardGroup, true)) {
                                    prevMoveColor = -1;
                                    prevMoveRank = -1;
                                    movingCardGroup.getFirst().notifyWhenAnimateFinish(this);
                                    movingCardGroup.getFirst().movingToFoundation = true;
                                    movingCardGroup = null;
                                    incMoves();
                                    updateScoreLabel();
                                    orderedTableauCount = 0;
                                    checkGameOver();
                                    updateScoreLabel();
                                    if(onBoardingInProgress)
                                    	OnBoardingManager.cycleToNextPage(true);
                                    break touchSwitch;
                                }
                            }
                        }
                    }
                    boolean breakTableau = false;
                    boolean breakCell = false;
                    // Tap to move: a still, non-animating tap more than 250 ms after the previous
                    // release picks a destination itself, trying foundation, then tableau, then
                    // free cell.
                    if (tapMove && !movedTooFar && movingCardGroup.getFirst()!=null && !movingCardGroup.getFirst().animating && (eventTime-prevDownTime) > 250)    //test move
                    {
                        //quick move to foundation
                        if (movingCardGroup.getCards()!=null && movingCardGroup.size()>0 && !(movingCardGroup.cards.get(0).getStack() instanceof FoundationStack)) {
                            Card cd = movingCardGroup.getCards().get(0);
                            for (i=0;i<FOUNDATION_COUNT;i++) {
                                if ((cd.getRank() == 1 && ((1 != cd.getSuit() && i == 0) || (4 != cd.getSuit() && i == 1) || (2 != cd.getSuit() && i == 2) || (3 != cd.getSuit() && i == 3)) && ((1 == cd.getSuit() && foundations[0].size() == 0) || (4 == cd.getSuit() && foundations[1].size() == 0) || (2 == cd.getSuit() && foundations[2].size() == 0) || (3 == cd.getSuit() && foundations[3].size() == 0)))) {
                                    continue;
                                } else { //is a legit move, is better than the previous move
                                    // For a single card above rank 2 that wasn't judged on the
                                    // previous tap, the foundation loop ends when the card is
                                    // better kept for a tableau or has no foundation to go to.
                                    if (movingCardGroup.size()==1 && (cd.getRank()>2 && (cd.getRank()!=prevMoveRank || cd.getColor()!=prevMoveColor))) {
                                            boolean dontMove = dontMoveToFoundation(cd.getColor(), cd.getRank());
                                            if (fromAFreeCell(cd) || fromAnEmptyTableau(cd, movingCardGroup.size())) {
                                                prevMoveColor = -1;
                                                prevMoveRank = -1;
                                            }
                                            if (dontMove || !canGoToFoundation(cd))
                                                break;
                                        }
                                    // When the group can't go up (or holds several cards) and the
                                    // same card was judged on the previous tap with more than one
                                    // tableau fit, an open free cell (for a single card) or an
                                    // empty tableau is preferred and the foundation loop ends.
                                    if ((movingCardGroup.size() > 1 || !canGoToFoundation(cd)) && checkPreviousMove(cd,movingCardGroup.size())) { //checkPrevious move runs the risk of a card staying in a FC for an undue amount of time if it can't auto-home (which means it will not be able to be home )
                                        if (movingCardGroup.size()==1) {
                                            for(int k=0;k<CELL_COUNT;k++) {
                                                if(cells[k].size()==0) {
                                                    breakCell = true;
                                                }
                                            }
                                        }
                                        if (!breakCell) {
                                            for(int k=0;k<TABLEAU_COUNT;k++) {
                                                if(tableaus[k].size()==0) {
                                                    breakTableau = true;
                                                }
                                            }
                                        }
                                        if (breakCell || breakTableau)
                                            break;
                                    }
                                    if (foundations[i].add(movingCardGroup, true)) {
                                        prevMoveColor = -1;
                                        prevMoveRank = -1;
                                        movingCardGroup.getFirst().notifyWhenAnimateFinish(this);
                                        movingCardGroup.getFirst().movingToFoundation = true;
                                        movingCardGroup = null;
                                        playTapMoveSound();
                                        incMoves();
                                        updateScoreLabel();
                                        orderedTableauCount = 0;
                                        checkGameOver();
                                        updateScoreLabel();
                                        break touchSwitch;
                                    }
                                }
                            }

                        }

                        //quick move to tableau        
                        if (!breakCell && checkAndMoveCards(movingCardGroup, breakTableau))
                        {
                            playTapMoveSound();
                            updateScoreLabel();
                            movingCardGroup = null;
                            orderedTableauCount = 0;
                            checkGameOver();
                            break;
                        }
                        //quick move to free cell
                        if (movingCardGroup.size() > 0 && !(movingCardGroup.cards.get(0).getStack() instanceof FoundationStack) && !(movingCardGroup.cards.get(0).getStack() instanceof CellStack))
                        for (i = 0; i < CELL_COUNT; i++)
                            if(cells[i].add(movingCardGroup, true))
                        {
                            prevMoveColor = -1;
                            prevMoveRank = -1;

                            movingCardGroup = null;
                            checkTabCell();
                            incMoves();
                            playTapMoveSound();
                            isLegal = true;
                            orderedTableauCount = 0;
                            checkGameOver();
                            break touchSwitch;

                        }
                        // A tutorial tap on a run that can't move as a whole also shakes.
                        boolean shakeDisabledScrunchCards = false;
                        if(onBoardingDealInProgress && !movedTooFar && touchedTableau != null && !isMovable() && movingCardGroup.size() > 1) {
                            shakeDisabledScrunchCards = true;
                        }
                        // No destination found: shake the group once with the error sound; a group
                        // whose cards are all already shaking is left alone.
                        if ( (movingCardGroup.size()>0 && !movedTooFar) || shakeDisabledScrunchCards) {//must be a scrunch card, shake cards
                            movingCardGroup.getStack().repaint();
                            boolean allShaking = true;
                            for(Card c : movingCardGroup.cards) {
                                if(!c.shaking) {
                                    allShaking = false;
                                    break;
                                }
                            }
                            if(!allShaking) {
                                for (Card c : movingCardGroup.cards) {
                                    if (c.shaking) {
                                        c.cancelShake();
                                    }
                                    c.shake();
                                    if (c == movingCardGroup.getFirst()) {
                                        playShakeSound();
                                    }
                                }
                            }

                            movingCardGroup = null;
                            bringToolbarToFront();
                            break;
                        }

                    }
                    // Anything not moved returns to its stack; a single card is remembered for the
                    // double-tap check.
                    movingCardGroup.animateToDest();
                    if(movingCardGroup.size() == 1)
                    	prevCard = movingCardGroup.getFirst();
                    else
                    	prevCard = null;
                    prevDownTime = eventTime;
                    // A tapped multi-card group that can't move as a whole stops its return
                    // animation, and touchedTableau is cleared for the next gesture.
                    if (!movedTooFar && touchedTableau != null &&  !isMovable() && movingCardGroup.size() > 1) {
                        movingCardGroup.stopAnimation();
                        touchedTableau = null;
                    }
                }

                movingCardGroup = null;
                break;
            // A cancelled gesture puts the group back by repainting its stack.
            case MotionEvent.ACTION_CANCEL:
                if (movingCardGroup != null)
                {
                    CardStack stack = movingCardGroup.getStack();
                    if (stack != null)
                        stack.repaint();
                }
                movingCardGroup = null;
                break;
        }
        return true;

    }

    /**
     * True when the card is better kept for a tableau: some tableau card or cell card of the other
     * color sits more than one rank below it, and some tableau's last card could take it. E.g. a
     * red 7 with a black 4 on the table and a black 8 topping a tableau gives true. It also stores
     * this card in prevMoveColor and prevMoveRank.
     */
    private boolean dontMoveToFoundation(int color, int rank) {
        int k;
        boolean lesserRankExists = false, canMakeMove = false;
        prevMoveColor = -1;
        prevMoveRank = -1;

        for (k=0;k<TABLEAU_COUNT;k++) {
            for (int u=0;u<tableaus[k].size();u++) {
                if (rank> tableaus[k].get(u).getRank()+1 && color != tableaus[k].get(u).getColor())
                    lesserRankExists = true;
            }
        }
        for (k=0;k<TABLEAU_COUNT;k++) {
            //last card in a tableau is one rank higher and of the other color
            if (tableaus[k].getLastCard()!=null && tableaus[k].getLastCard().getRank()==rank+1 && color != tableaus[k].getLastCard().getColor())
                canMakeMove = true;
        }
        for (k=0;k<CELL_COUNT;k++) {
            if (cells[k].getFirstCard() != null && rank > cells[k].getFirstCard().getRank()+1 && color != cells[k].getFirstCard().getColor())
                lesserRankExists = true;
        }
        prevMoveRank = rank;
        prevMoveColor = color;
        if (lesserRankExists && canMakeMove) {
            //wouldn't make a move
            return true;
        } else {
            return false;
        }
    }

    /**
     * True when a non-empty foundation of the same suit tops out one rank lower; an ace always
     * gives false.
     */
    private boolean canGoToFoundation(Card cd) {
        for (int i=0;i<FOUNDATION_COUNT;i++) {
            if (foundations[i].size()>0 && foundations[i].getLastCard().getRank()+1 == cd.getRank() && foundations[i].getLastCard().getSuit() == cd.getSuit()) {
                //foundations are set for that card group
                return true;
            }
        }
        return false;

    }

    /**
     * True when a free cell holds a card of the same rank and suit.
     */
    private boolean fromAFreeCell(Card cd) {
        for (int k=0; k<CELL_COUNT; k++) {
            if (cells[k].size() > 0 && cells[k].getLastCard().getRank() == cd.getRank() && cells[k].getLastCard().getSuit()==cd.getSuit()) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when some tableau holds exactly size cards and starts with cd's rank and suit, so
     * moving the group would empty it.
     */
    private boolean fromAnEmptyTableau(Card cd, int size) {
        for (int k=0; k<TABLEAU_COUNT; k++) {
            if (tableaus[k].size() >= size) {
                Card tCard = tableaus[k].get(tableaus[k].size()-size);
                if (tableaus[k].size() == size && tCard.getRank() == cd.getRank() && tCard.getSuit()==cd.getSuit()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True only when cd is the card dontMoveToFoundation last judged and at least two tableau
     * placements count: each tableau whose last card takes cd, plus a tableau where cd already
     * heads its top size cards on a card that takes it.
     */
    private boolean checkPreviousMove(Card cd, int size) {
        boolean result = false;
        if (prevMoveColor==cd.getColor() && prevMoveRank==cd.getRank()) {
            result = true;
            int count = 0;
            for (int i=0;i<TABLEAU_COUNT;i++) {
                if (tableaus[i].size() > 0) {
                    if (wouldAdd(cd, tableaus[i].getLastCard())) {
                        count++;
                    }
                    if (tableaus[i].size()-size >= 1) {
                        Card tCard=tableaus[i].get(tableaus[i].size()-size);
                        if (tableaus[i].size()>1 && cd.getRank() == tCard.getRank() && cd.getSuit()==tCard.getSuit()) {
                            if (wouldAdd(cd, tableaus[i].get(tableaus[i].size()-1-size))) {
                                count++;
                            }
                        }
                    }
                }


            }
            if (count <= 1) {
                result = false;
            }
        }

        return result;
    }

    /**
     * Runs when a card finishes flying to a foundation with animations on: raises intensity, shows
     * a glow and a particle burst, and plays the score sound.
     */
    private void finishFoundationAnimation(Card c) {
        if (animationsAndSounds == 1) {
            MWViewPropertyAnimatorManager.getSharedInstance();

            incrementCelebrationIntensityLevel();

            Log.d("MWView","finishedFoundationAnimation");
            try {
                makeGlowBehindCard(c);
                generateParticleBurst(c);
            } catch (Throwable e) {

            }

            if (useNewSounds) {
                playScoreSound();
            }

        }
    }

    /**
     * Shows a fading glow behind the card
     */
    @SuppressLint("NewApi")
	private void makeGlowBehindCard(Card c) {
        Drawable imageDrawable;

        switch (c.getSuit()) {
            case 2:
            case 4:
                imageDrawable = redGlowDrawable;
                break;
            default:
                imageDrawable = blackGlowDrawable;
                break;
        }


        final ImageView glow = new ImageView(main.getContext());
        glow.setImageDrawable(imageDrawable);

        // The glow extends 15% of the larger card side past each edge; e.g. a 100 by 140 card gets
        // 21 px margins and a 142 by 182 glow.
        int glowMargin = (int)((Card.w>Card.h ? Card.w : Card.h) * .15);
        main.addView(glow, new AbsoluteLayout.LayoutParams(Card.w+(2*glowMargin), Card.h+(2*glowMargin), c.getCardX()-glowMargin, c.getCardY()-glowMargin));
        c.bringToFront();

        MWViewPropertyAnimatorManager am = MWViewPropertyAnimatorManager.getSharedInstance();
        // The start alpha comes from a 0.5-1.0 slice chosen by intensity and fades to 0 over 1000
        // ms, after which the view is removed.
        float initialAlpha = RandomUtil.getRandomFloatFromSlice(.5f, 1.0f, 10, celebrationIntensityLevel);
        if (!MWViewPropertyAnimatorManager.useFallback)
            glow.setAlpha(initialAlpha);
        MWViewPropertyAnimator fade = am.makeAnimation(glow, null, "").setDuration(1000).alpha(0f, initialAlpha).onCompletion(new Runnable() {
            @Override
            public void run() {
                main.removeView(glow);
            }
        });
        fade.start();

    }

	/**
	 * Sends particle views from the card's four edges along quadratic curves while they fade. The
	 * count comes from 8 to 16 by intensity / 2 and is split across four sides, so 13 gives 3 per
	 * side; the index ii * perSide + jj stays below 16, the pool size.
	 */
	private void generateParticleBurst(Card cardOwner) {

		final int x = cardOwner.getCardX();
		final int y = cardOwner.getCardY();

		final int randomDist = RandomUtil.randIntInRange(20, 40);
		final int numParticles = RandomUtil.getRandomIntFromSlice(
				8, 16, 5, celebrationIntensityLevel/2); 
		final int numParticlesPerSide = numParticles / 4;  // animating all sides of card

		int cardDimWidth;
		int cardDimHeight;
		int cardDominantDimSize;
		cardDimWidth = Card.w;
		cardDimHeight = Card.h;
		if(cardDimWidth > cardDimHeight) {
			cardDominantDimSize = cardDimWidth;
		}
		else {
			cardDominantDimSize = cardDimHeight;
		}
		
		for (int ii= 0; ii < 4; 
				ii++) {  // run particle generation for each side of the card
			
			final MWViewPropertyAnimatorManager am = MWViewPropertyAnimatorManager.getSharedInstance();
			for (int jj = 0; jj < numParticlesPerSide; jj++) {  // number of particles per side
				final ImageView part;
				switch(cardOwner.getSuit()) {
				default:
					part = spadeParticles.get(ii*numParticlesPerSide + jj);
					break;
				case 4:
					part = heartParticles.get(ii*numParticlesPerSide + jj);
					break;
				case 2:
					part = diamondParticles.get(ii*numParticlesPerSide + jj);
					break;
				case 3:
					part = clubParticles.get(ii*numParticlesPerSide + jj);
					break;
				}
				// A pooled view may still be flying from an earlier burst; its animations end
				// before it is reused.
				am.endAllAnimationsOnView(part);
				final float scale = 
						RandomUtil.getRandomFloatFromSlice(0.9f, 1.9f, 10, celebrationIntensityLevel);
				final int particleDim = (int)(cardDominantDimSize * 0.15f * scale);
					part.setLayoutParams(new AbsoluteLayout.LayoutParams(
							particleDim, particleDim, 0, 0));
					if(!MWViewPropertyAnimatorManager.useFallback) {
						part.setAlpha(1f);
					}
					part.bringToFront();
					
					final int mid;
					// mid and mid2 are random x and y within the card grown by one particle on
					// each side, used as curve control coordinates.
					mid = RandomUtil.randIntInRange(0, Card.w + particleDim*2) + x - particleDim;

					final int mid2 = RandomUtil.randIntInRange(0, Card.h + particleDim*2) + y - particleDim;
					final int endY;
					final int endX;
					final int startY;
					final int startX;
					final int animationDuration =
							RandomUtil.getRandomIntFromSlice(900, 1400, 10, celebrationIntensityLevel);
					final int arcCenterDelta = RandomUtil.getRandomIntFromSlice(5, 20, 10, celebrationIntensityLevel);
					final Point startPoint;
					final Point controlPoint;
					final Point endPoint;
					final int cardTop = y;
					final int cardBottom = y + Card.h;
					final int cardLeft = x;
					final int cardRight = x + Card.w;
					// Each side's particle starts on that edge and ends randomDist plus one
					// particle outside it, with the control point bowing arcCenterDelta outward.
					switch (ii%4) {
					default:
					case 0: // top
						startX = RandomUtil.randIntInRange(cardLeft, cardRight - particleDim);
						startY = cardTop;
						endX = RandomUtil.randIntInRange(cardLeft, cardRight - particleDim);
						endY = cardTop;
						startPoint = new Point(startX, startY);
						controlPoint = new Point(mid, endY - arcCenterDelta);
						endPoint =  new Point(endX, endY - randomDist - particleDim);
						break;
					case 1: // bottom
						startX = RandomUtil.randIntInRange(cardLeft, cardRight - particleDim);
						startY = cardBottom - particleDim;
						endX = RandomUtil.randIntInRange(cardLeft, cardRight - particleDim);
						endY = cardBottom - particleDim;
						startPoint = new Point(startX, startY);
						controlPoint = new Point(mid, endY + arcCenterDelta + particleDim);
						endPoint =  new Point(endX, endY + randomDist + particleDim);
						break;
					case 2: // left
						startX = cardLeft;
						startY = RandomUtil.randIntInRange(cardTop, cardBottom - particleDim);
						endX = cardLeft;
						endY = RandomUtil.randIntInRange(cardTop, cardBottom - particleDim);
						startPoint = new Point(startX, startY);
						controlPoint = new Point(endX - arcCenterDelta, mid2);
						endPoint =  new Point(endX - randomDist - particleDim, endY);
						break;
					case 3: // right
						startX =  cardRight - particleDim;
						startY = RandomUtil.randIntInRange(cardTop, cardBottom - particleDim);
						endX = cardRight - particleDim;
						endY = RandomUtil.randIntInRange(cardTop, cardBottom - particleDim);
						startPoint = new Point(startX, startY);
						controlPoint = new Point(endX + arcCenterDelta + particleDim, endY);
						endPoint =  new Point(endX + randomDist + particleDim, endY);
						break;
					}
					final MWViewPropertyAnimator partMotion =
							am.makeAnimation(part, null, "");
					partMotion.setDuration(animationDuration).
					alongQuadCurve(startPoint, controlPoint, endPoint)
					.alpha(0f, 1f);

					final ImageView view = part;
					// A finished particle shrinks to 0 and parks at -1 until the next burst.
					partMotion.onCompletion(new Runnable() {			
						@Override
						public void run() {
							view.setLayoutParams(new AbsoluteLayout.LayoutParams(0, 0, -1, -1));
							if(!MWViewPropertyAnimatorManager.useFallback) {
								view.setX(-1f);
								view.setY(-1f);
							}
						}
					});
					partMotion.start();
			}
		}
		System.nanoTime();

	}

	/**
	 * Tap-to-move onto a tableau. Order: an empty tableau first when breakTableau asks and the
	 * group fits; then any non-empty tableau within the limit; a single card not already in a cell
	 * stays put while a cell is free; then empty tableaus. A group that is too long gets the
	 * not-enough-free-cells toast.
	 */
	private boolean checkAndMoveCards(CardGroup cg, boolean breakTableau) {
		
		if (cg == null)
			return false;

		if (!cg.isLegal())
			return false;

		boolean forceDestToNonEmpty = false;
		// Limits as in dropCardGroup: (cells + 1) times 2 to the number of empty tableaus, halved
		// for an empty destination.
		int mul = tabMultiplier();
		int maxCards = (CellStack.numFreeCells + 1) * mul;
		// The max number of cards that can be moved when attempting to place in
		// an empty pile
		int maxEmptyCards = maxCards / 2;

		boolean isOverMaxmove = false;

		boolean viableMoveToEmpty = false;
		if (movingCardGroup.size() <= maxEmptyCards) {// if more than the
			// empty pile move
			// max, don't even
			// bother trying
			// empty piles
			
			for(int tab=0;tab<TABLEAU_COUNT;tab++){
				if (movingCardGroup.getStack() != null
						&& !(movingCardGroup.getStack() instanceof FoundationStack)
						&& tableaus[tab].size() == 0
						&& tableaus[tab].canAdd(cg)) {
					viableMoveToEmpty = true;
				}
			}
		}
		
		// test if they want to break a tabstack and branch if can fit into an empty pile
		if (breakTableau && viableMoveToEmpty) {
			for(int tab=0;tab<TABLEAU_COUNT;tab++){
				if (movingCardGroup.getStack() != null
						&& !(movingCardGroup.getStack() instanceof FoundationStack)
						&& tableaus[tab].size() == 0
						&& tableaus[tab].add(cg, true)) {
					prevMoveColor = -1;
					prevMoveRank = -1;
					bringToolbarToFront();
					setTableauMoveState();
					return true;
				}
			}
		}

		if (movingCardGroup.size() <= maxCards) {
			// check for a pile that it can be moved on to:
			for(int tab=0;tab<TABLEAU_COUNT;tab++){
				if (tableaus[tab].size() > 0) {
					if (tableaus[tab].add(cg, true)) {
						bringToolbarToFront();
						setTableauMoveState();
						return true;
					}
				}
			}
		}
		// A too-long group that would fit on some non-empty tableau marks isOverMaxmove, so the
		// toast describes a non-empty destination.
		if (movingCardGroup.size() > maxCards) {// only checks for a pile if greater than max number of cards
			// allowed to move:
			for(int tab=0;tab<TABLEAU_COUNT;tab++){
				if (tableaus[tab].size() > 0) {
					if (movingCardGroup.size() > maxCards) {
						if (movingCardGroup.getFirst() != null
								&& wouldAdd(movingCardGroup.getFirst(),
										tableaus[tab].getLastCard()))
							isOverMaxmove = true;
					}
				}
			}	
		}

		// alreadyInCell compares each occupied cell's first card by rank and suit.
		if (movingCardGroup.size() == 1) {
			Card movingCard = null;
			boolean alreadyInCell = false;
			
			movingCard = movingCardGroup.getFirst();
			
			for(int cell=0;cell<CELL_COUNT;cell++){
				if (cells[cell].size() > 0) {
					Card c = cells[cell].getFirstCard();
					if (c.getRank() == movingCard.getRank()
							&& c.getSuit() == movingCard.getSuit())
						alreadyInCell = true;
				}
			}
			
			// if not already in a free cell, don't move it while a free cell is open
			if (!alreadyInCell) {
				for(int i=0;i<CELL_COUNT;i++){
					if (cells[i].size() == 0) {
						return false;
					}
				}
			}
		}
		if (isOverMaxmove) {
			forceDestToNonEmpty = true;
		}
		
		// Last: any empty tableau within the halved limit.
		for(int tab=0;tab<TABLEAU_COUNT;tab++){
			if (tableaus[tab].size() == 0) {
				if (movingCardGroup.size() > maxEmptyCards) {
					isOverMaxmove = true;
				} 
				else { // pile is available and has enough room,
					// so add to pile
					if (tableaus[tab].add(cg, true)) {
						prevMoveColor = -1;
						prevMoveRank = -1;
						bringToolbarToFront();
						setTableauMoveState();
						return true;
					}
				}
			}
		}
		
		// forceDestToNonEmpty picks the message; false describes an empty destination.
		if (isOverMaxmove)
			showNotEnoughFreeCellsMessage(!forceDestToNonEmpty);

		return false;
	}

	/**
	 * True when the picked-up group descends one rank at a time with alternating colors. A single
	 * card gives false, so callers test size() == 1 separately.
	 */
	private boolean isMovable() {
		boolean movable=false;
		for (int j = 0; j < 8; j++) {
			ArrayList<Card> cs = movingCardGroup.getCards();
			if (cs.size() == 1 || cs.size() == 0) {
				isLegal=true;
			}

			// cards must descend in rank and alternate in color
			if (cs.size() > 1) {
				for (int i=0; i < cs.size()-1; i++) {
					if (cs.get(i).getRank() == cs.get(i+1).getRank()+1) {
						if (cs.get(i).getColor() != cs.get(i+1).getColor()) {
							movable = true;
						} else {
							movable = false;
							break;
						}
					} else {
						movable = false;
						break;
					}
				}
			}
		}
		return movable;
	}

	/**
	 * Bookkeeping after a group lands on a tableau: flags the move and runs checkGameOver.
	 */
	private void setTableauMoveState() {
		stackMoved = true;
		orderedTableauCount = 0;
		checkGameOver();
		isLegal = true;
	}

	private void setSolutionButtonsColor() {
		solStop.setBackgroundColor(0xFFE6E8FA);
		solPause.setBackgroundColor(0xFFE6E8FA);
		solPlay.setBackgroundColor(0xFFE6E8FA);
		solFwd.setBackgroundColor(0xFFE6E8FA);
		solFastFwd.setBackgroundColor(0xFFE6E8FA);
	}

	public void removeAutoComplete()
	{
		toolbar.removeAutoComplete();
	}

	/**
	 * Stops the player, removes its five buttons and toggles the toolbar back; without a player
	 * nothing happens.
	 */
	private void removeSolutionControls()
	{
		if (solutionPlayer != null) {
			solutionPlayer.stop();
			solutionPlayer = null;
			main.removeView(solStop);
			main.removeView(solPause);
			main.removeView(solPlay);
			main.removeView(solFwd);
			main.removeView(solFastFwd);
			solStop = null;
			solPause = null;
			solPlay = null;
			solFwd = null;
			solFastFwd = null;
			toolbar.toggle();
		}
	}

	/**
	 * Ends playback and offers a new game or a replay.
	 */
	public void solutionComplete()
	{
		if (solutionPlayer != null) {
			endSolutionPlayer();
			replayWinningDeal();
		}
	}

	/**
	 * Switches the pause button to single stepping.
	 */
	public void setPauseIconToOneStep()
	{
		solutionPlayer.setOneStep(true);
		solPause.setImageResource(R.drawable.playersinglestep);
	}

	private void resetPauseIcon()
	{
		solutionPlayer.setOneStep(false);
		solPause.setImageResource(R.drawable.playerpause);
	}

	private void temporarilySetOneStepColor()
	{
		setSolutionButtonsColor();
		solPause.setBackgroundColor(0xFF1E90FF);
	}

	/**
	 * Adds stop, pause/step, play, forward and fast-forward buttons, and disables the header
	 * buttons and dims their labels until endSolutionPlayer. Play, forward and fast-forward
	 * restart playback at slow, normal or fast speed; pause stops it, or steps one move in
	 * one-step mode.
	 */
	private void setupSolutionControls()
	{
		if (context == null)
			return;

		toolbar.removeAutoComplete();

		solStop = new ImageButton(context);
		solStop.setSoundEffectsEnabled(sounds);
		solStop.setImageResource(R.drawable.playerstop);
		main.addView(solStop);
		solStop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view)
			{
				if (solutionPlayer != null) {
					solutionPlayer.stop();
					solutionComplete();
					clearCards();
				}
			}
		});

		solPause = new ImageButton(context);
		solPause.setSoundEffectsEnabled(sounds);
		solPause.setImageResource(R.drawable.playerpause);
		main.addView(solPause);
		solPause.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (solutionPlayer != null) {
					if (solutionPlayer.isOneStep()) {
						solutionPlayer.oneStep();
						if (solutionPlayer != null) {
							setSolutionButtonsColor();
							solPause.setBackgroundColor(0xFF1E90FF);
						}
					} else {
						solutionPlayer.stop();
					}
					if (solutionPlayer != null) {
						temporarilySetOneStepColor();
					}
				}
			}
		});

		solPlay = new ImageButton(context);
		solPlay.setSoundEffectsEnabled(sounds);
		solPlay.setImageResource(R.drawable.playerplay);
		main.addView(solPlay);
		solPlay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (solutionPlayer != null) {
					resetPauseIcon();
					solutionPlayer.setSpeed(SolutionPlayer.SPEED.SLOW);
					solutionPlayer.restart();
					setSolutionButtonsColor();
					solPlay.setBackgroundColor(0xFF1E90FF);
				}
			}
		});

		solFwd = new ImageButton(context);
		solFwd.setSoundEffectsEnabled(sounds);
		solFwd.setImageResource(R.drawable.playerfwd);
		main.addView(solFwd);
		solFwd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (solutionPlayer != null) {
					resetPauseIcon();
					solutionPlayer.setSpeed(SolutionPlayer.SPEED.NORMAL);
					solutionPlayer.restart();
					setSolutionButtonsColor();
					solFwd.setBackgroundColor(0xFF1E90FF);
				}
			}
		});

		solFastFwd = new ImageButton(context);
		solFastFwd.setSoundEffectsEnabled(sounds);
		solFastFwd.setImageResource(R.drawable.playerfastfwd);
		main.addView(solFastFwd);
		solFastFwd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (solutionPlayer != null) {
					resetPauseIcon();
					solutionPlayer.setSpeed(SolutionPlayer.SPEED.FAST);
					solutionPlayer.restart();
					setSolutionButtonsColor();
					solFastFwd.setBackgroundColor(0xFF1E90FF);
				}
			}
		});

		solutionPlaying = true;

		settingsButton.setEnabled(false);
		winningButton.setEnabled(false);

		settingsLabel.setAlpha(0.65f);
		winningLabel.setAlpha(0.65f);

		positionSolutionControls();
		setSolutionButtonsColor();
		solPlay.setBackgroundColor(0xFF1E90FF);

		if (deck.playingAWinner || deck.playingASelected)
			seedNum = deck.getGid();

		updateGameLabel();
	}

	/**
	 * Lays the five buttons in a centered row above the toolbar tab, between 1.9 and 2.5 inches
	 * wide in total. E.g. portrait mw 1080 at 420 dpi: 10% gives 108, which is 1.29 in for five,
	 * so bw becomes round(420 * 1.9 / 5) = 160, bh 128 and x = (1080 - 800) / 2 = 140.
	 */
	private void positionSolutionControls()
	{
		if (solutionPlaying && solStop != null && solPause != null && solPlay != null && solFwd != null
				&& solFastFwd != null) {
			float f;

			if (mw > mh)
				f = 0.0625f;
			else
				f = 0.1f;

			float minAllButtonWidthInches = 1.9f;
			float maxAllButtonWidthInches = 2.5f;
			int bw = Math.round(mw * f);
			// keep the row of five buttons between the min and max physical width
			float widthInches = bw * 5.0f / dpi;
			if (widthInches > maxAllButtonWidthInches)
				bw = Math.round(dpi * maxAllButtonWidthInches / 5.0f);
			else if (widthInches < minAllButtonWidthInches)
				bw = Math.round(dpi * minAllButtonWidthInches / 5.0f);

			if (bw * 5 > mw)
				bw = (int) Math.floor(mw / 5.0);

			int bh = Math.round(bw * 0.8f);
			int x = (int) Math.round((mw - (bw * 5)) / 2.0);
			int y = toolbarTabYPosition - bh - convertToPixel(5);

			solStop.setLayoutParams(new AbsoluteLayout.LayoutParams(bw, bh, x, y));
			x += bw;
			solPause.setLayoutParams(new AbsoluteLayout.LayoutParams(bw, bh, x, y));
			x += bw;
			solPlay.setLayoutParams(new AbsoluteLayout.LayoutParams(bw, bh, x, y));
			x += bw;
			solFwd.setLayoutParams(new AbsoluteLayout.LayoutParams(bw, bh, x, y));
			x += bw;
			solFastFwd.setLayoutParams(new AbsoluteLayout.LayoutParams(bw, bh, x, y));
		}
	}

	public void bringSolutionControlsToFront()
	{
		if (solutionPlayer != null && solStop != null) {
			solStop.bringToFront();
			solPlay.bringToFront();
			solPause.bringToFront();
			solFwd.bringToFront();
			solFastFwd.bringToFront();
		}
	}

	/**
	 * Shows the stored solution: the table is reset to the deal's layout, an unfinished game is
	 * counted as lost, and a new SolutionPlayer moves the cards while touches are ignored.
	 */
	public void playSolution()
	{
		if (deck.solutionReady()) {
			msgLabel.setText("");
			clearCards();
			layoutCards();
			if (!gameOver) {
				loseCurrentGame();
				gameOver = true;
			}
			resetTableau();
			CellStack.numFreeCells = 4;
			dealtCardCount = 0;
			count = 0;
			refresh();
			removeSolutionControls();
			solutionPlayer = new SolutionPlayer(this, deck, allStacks);
			setupSolutionControls();
			toolbar.hide(false);
			solutionPlayer.start();
			FreeCell.logEvent("SMHTW");
			SFLEventManager.instance().sendEvent(new SFLEvent("SFL.SMHTWStarted"));
		}
	}

	/**
	 * Asks whether to show how to win; refused while dealing or completing.
	 */
	public void askWinning() {
		if (!dealing && !completing && FreeCell.appInstance != null) {
			try {
				new SFLPopupMessageBox.Builder(FreeCell.appInstance)
						.setMessage(R.string.howtowin)
						.setButton1(R.string.no, null)
						.setButton2(R.string.yes, new Runnable(){
							public void run(){
								FreeCell.showHowToWinWithoutDisplay();
							}
						}).create().show();
			} catch (Throwable e) {
			}
		}
	}

	/**
	 * 2 to the power of the number of empty tableaus, from 1 with none to 256 with all eight.
	 */
	private int tabMultiplier()
	{
		switch (numTabCells) {
			case 1: return 2;
			case 2: return 4;
			case 3: return 8;
			case 4: return 16;
			case 5: return 32;
			case 6: return 64;
			case 7: return 128;
			case 8: return 256;
			default: return 1;
		}
	}

	private void resetTableau()
	{
		for(int i=0;i<TABLEAU_COUNT;i++){
			tableaus[i].repaint();
		}
	}

	/**
	 * m:ss below an hour, h:mm:ss up to 9:59:59, and dashes from 36000 s; e.g. 3725 gives 1:02:05.
	 */
	private void updateTimeLabel()
	{
		int tot = getGameTime();
		int mins = tot / 60;
		int hrs = mins / 60;
		mins = mins % 60;
		int secs = tot % 60;
		if (tot > 35999)
			timeTextValue.setText("-:--:--");
		else if (hrs > 0)
			timeTextValue.setText(hrs + ":" + String.format("%02d",mins) + ":" + String.format("%02d",secs));
		else
			timeTextValue.setText(mins + ":" + String.format("%02d",secs));
	}

	/**
	 * Posts TimerTask unless it is already running for a game in play; a missing handler is
	 * created, and after a game ends a new handler is made.
	 */
	public void startTimer() {
		if (handler == null || gameOver || !timerStarted) {
			if (handler != null && !gameOver){
				handler.post(TimerTask);
				timerStarted = true;
			}else{
				handler = new Handler();
				handler.post(TimerTask);
				timerStarted = true;
			}
		}	
	}

	/**
	 * Removes the timer task and drops the handler; the clock values are left alone.
	 */
	public void stopTimer() {
		if (handler != null){
			try {
				handler.removeCallbacks(TimerTask);
			} catch(Exception e) {}
			handler = null;
		}
		timerStarted = false;
	}

	/**
	 * Folds the running span into gameTimeElapsed and marks the clock paused, while the timer task
	 * keeps posting.
	 */
	public void pauseTimer() {
		if (timerStarted) {
			if (gameTimeStarted > 0) {
				gameTimeElapsed += SystemClock.uptimeMillis() - gameTimeStarted;
				gameTimeStarted = 0;
				timerPaused = true;
			}
		}
	}

	/**
	 * Starts a new span after pauseTimer and updates the label.
	 */
	public void resumeTimer() {
		if (timerStarted) {
			if (gameTimeStarted == 0) {
				gameTimeStarted = SystemClock.uptimeMillis();
				timerPaused = false;
				updateTimeLabel();
			}
		}
	}

    /**
     * Re-positions the cards on all 16 stacks.
     */
    private void refresh() {
    	for (int i = 0; i < allStacks.length; i++) {
    		allStacks[i].refreshLocation();
    	}
    }

    // AnimationListener 
    
	@Override
	public void animationFinished(Card card) {
		if (card != null && card.hint) {
			card.hint = false;
			
			if (handler == null)
				handler = new Handler();
						
			setHintTextLength(650);
			if (!autoHintActive && !onBoardingInProgress)
				handler.postDelayed(HintTimerTask, 650);
		} else if (card != null && card.movingToFoundation) {
			card.movingToFoundation = false;
			finishFoundationAnimation(card);
		} else {
			cardCount++;
			card.notifyWhenAnimateFinish(null);
			
			if (cardCount >= 52) {
				if (card.getStack() != null)
					card.getStack().repaint();
				
				dealing = false;
				if (orientationChanged) {
					orientationChanged = false;
					refresh();
				}
				// Lay out the Progression token views after the deal
				Progression.layoutTokenViews();
			}
		}
	}

	// MediaPlayer.OnErrorListener
	@Override
	public boolean onError(MediaPlayer arg0, int arg1, int arg2) {
		// Logs the error and resets the player; returning true marks the error as handled.
		Log.e("FreeCell.MWView", "MediaPlayer Error occurred: " + arg1 + " , " + arg2);
		arg0.reset();
		return true;		//Return true if you have prevented the completion listener
							//from being called due to this error.
	}

	//****************************************************************************
	//undo()
	//
	//Undo the most recent move that was stored. The undo button is disabled when
	//no moves remain in the array.
	//****************************************************************************
	public void undo() {

		undoPressed = true;
		
		// Undo is refused with no game, while completing, dealing or dragging, and during
		// on-boarding unless allowed; undoPressed is set even then.
		if (gameOver || completing || dealing || movingCardGroup != null || (onBoardingInProgress && !onBoardingUndoAllowed))
			return;
			
		onBoardingUndoAllowed = false;
		
		stopHintsIfActive();
		updateScoreLabel();
		if (undos != null && !undos.empty()) {
			prevMoveColor = -1;
			prevMoveRank = -1;
			// incMoves runs before the pop, so it reads the move being undone.
			incMoves(true);
			Move move = undos.pop();
			
			// Moves that count toward the total also count as undos, and those with a
			// non-foundation destination also revert the score.
			if (move.countsTowardsMoves())
			{
				Score.undos++;			
				SFLEvent e = new SFLEvent("SFL.Events.UndoUsed");
				e.setProperty("UndosUsed", Score.undos);
				SFLEventManager.instance().sendEvent(e);
			}
					
			if (move.toStack < 12 && move.countsTowardsMoves()) {
				Score.undo();
			}
			
			// Undoing a foundation move lowers the celebration level.
			if(move.toStack >= 12)
				decrementCelebrationIntensityLevel();			
			
			Score.undoUpdateAchievements(undos.size());

					
			//Case for moving to and from the same spot
			if (move.toStack == move.fromStack) {
			    if (allStacks[move.toStack].size() == 0) {
			    	//The undo list is corrupted, so all undos are cleared
					undos.clear();
					Log.d("undo", "corrupted: from="+move.fromStack+" to="+move.toStack+" count="+move.count);
					return;
				} else if (undos.empty()) {
					Log.d("undo", "corrupted undos,missing undo after card flip");
					return;
				}
			}
			//check number of cards on stack to make sure it mirrors undo
			int ssize = allStacks[move.toStack].size();
			if (ssize < move.count){
				undos.clear();
				Log.d("undo", "corrupted2: from="+move.fromStack+" to="+move.toStack+" count="+move.count);
				return;				
			}
			// Get the CardGroup to be undone...
			ArrayList<Card> cs = new ArrayList<Card>(ssize);
			// The top move.count cards are collected in stack order, with any running animation
			// stopped, and handed back to the source stack.
			for (int i = 0; i < move.count; i++) {
				Card card;
			    card = allStacks[move.toStack].get(ssize - 1 - i);
			    
			    if (card.cardGroup != null && card.cardGroup.animating)
					card.cardGroup.stopAnimation();
			    if (card.animating)
			    	card.stopAnimation();
				cs.add(0, card);
			}
			
			CardGroup cg = new CardGroup();
			cg.add(cs);

			// ...and add it back to where it came from
			allStacks[move.fromStack].undoAdd(cg);
				
			dimCards();
			updateMoves();
			updateScoreLabel();
		}
		
		if (undos.empty()) {
			toolbar.disableUndoButton();
		}
		
		playUndoSound();
		checkGameOver();
		bringToolbarToFront();
		
	}

	//****************************************************************************
	//playMediaPlayerSound(MediaPlayer sound, String logTag)
	//
	//This method handles playing the sounds that are loaded as MediaPlayers. It
	//takes a passed in MediaPlayer and attempts to play the sound represented by
	//that. The logTag String is used to log any Exceptions that are thrown; it
	//should be the same as the name of the MediaPlayer object being passed in. A
	//boolean is returned to indicate if all went well.
	//****************************************************************************
	public boolean playMediaPlayerSound(MediaPlayer sound, String logTag) {
		boolean done = false;
		 if (sounds && !paused) {
			 try {
				 sound.seekTo(0); //Moves a MediaPlayer to the beginning of the sound to be ready for repeated replay
				 sound.start();  
				 sound.setOnErrorListener(this);
				 done = true;
			 } catch (Exception e) {  
				 Log.e(logTag, "Exception", e);
			 }
		 }
        return(done);
	}

	//****************************************************************************
	//loadSoundPoolSound(int resourceID)
	//
	//This method is a convenience for loading a new SoundPool sound.
	//****************************************************************************
	public int loadSoundPoolSound(int resourceID) {
		return soundPool.load(getContext(), resourceID, 1);
	}

	//****************************************************************************
	//playSoundPoolSound(int sound, float volume, int numberOfLoops)
	//
	//This method handles playing the sounds that are loaded into the SoundPool.
	//It takes a sound ID returned by loadSoundPoolSound and attempts to play the
	//sound represented by that. It takes a desired volume as well as if the sound
	//should be looped or not. 0 = no loop, -1 = loop forever, x = loop x number
	//of times. A boolean is returned to indicate if all went well.
	//****************************************************************************
	public boolean playSoundPoolSound(int sound, float volume, int numberOfLoops) {
		boolean done = false;
		// Plays only while sounds are on and the view isn't paused; lastStreamPlayed keeps the
		// stream id.
		if (sounds && !paused) {
			try {
				lastStreamPlayed = soundPool.play(sound, volume, volume, 1, numberOfLoops, 1.0f);
			} catch(Throwable t) {}
			done = true;
        }
        return(done);
	}

	//****************************************************************************
	//playDealSound()
	//
	//This method plays the appropriate deal sound. This is based on using the new
	//sound feature or not.
	//****************************************************************************
	public boolean playDealSound() {
		boolean done = false;
		if (useNewSounds)
			done = playMediaPlayerSound(newDealSound, "newDealSound");
		else
			done = playMediaPlayerSound(oldDealSound, "oldDealSound");
		return done;
	}

	private boolean playShuffleSound() {
		boolean done = false;
		if (useNewSounds) {
			done = playMediaPlayerSound(shuffleSound, "shuffleSound");
		}
		return done;
	}

	//****************************************************************************
	//playScoreSound()
	//
	//This method plays the appropriate card sound. This is based on using the new
	//sound feature or not.
	//****************************************************************************
	public boolean playScoreSound() {
		// New sounds use the intensity sound, and at top intensity the stream is remembered;
		// otherwise the classic card sound plays.
		boolean done = false;
		if (useNewSounds) {
			done = playSoundPoolSound(getScoreSoundToPlay(), 1.0f, 0);
			if (highestIntensity)
				lastAutoCompleteStreamPlayed = lastStreamPlayed;
		} else {
			done = playSoundPoolSound(classicCardMoveSound, 1.0f, 0);
		}
		return done;
	}

	public boolean playDropCardSound() {
		boolean done = false;
		if (useNewSounds) {
			done = playSoundPoolSound(dropCardSound, 1.0f, 0);
		} else {
			done = playSoundPoolSound(classicCardMoveSound, 1.0f, 0);
		}
		return done;
	}

	public boolean playShakeSound() {
		boolean done = false;
		if (useNewSounds) {
			done = playSoundPoolSound(shakeSound, 1.0f, 0);
		}
		return done;
	}

	public boolean playTapMoveSound() {
		boolean done = false;
		if (useNewSounds) {
			done = playSoundPoolSound(tapMoveSound, 1.0f, 0);
		} else {
			done = playSoundPoolSound(classicCardMoveSound, 1.0f, 0);
		}
		return done;
	}

	public boolean playUndoSound() {
		boolean done = false;
		if (useNewSounds) {
			done = playSoundPoolSound(undoSound, 1.0f, 0);
		}
		return done;
	}

	public boolean playVictorySound() {
		boolean done = false;
		if (useNewSounds) {
			done = playSoundPoolSound(victorySound, 1.0f, 0);
		}
		return done;
	}

	/**
	 * Intensity 2 to 9 picks the matching score sound and anything else the first; during
	 * auto-complete at intensity 9 the auto-complete flourish is used instead.
	 */
	private int getScoreSoundToPlay() {
		int scoreSoundToPlay;		
		
		if(celebrationIntensityLevel < MAX_CELEBRATION_INTENSITY_LEVEL)	
			highestIntensity = false;
		else
			highestIntensity = true;
		
		if(completing == true && highestIntensity == true)
			scoreSoundToPlay = autoCompleteSound;
		else {
			switch (celebrationIntensityLevel) {
		        case 2: scoreSoundToPlay = scoreSound2;
		                break;
		        case 3: scoreSoundToPlay = scoreSound3;
		                break;
		        case 4: scoreSoundToPlay = scoreSound4;
		                break;
		        case 5: scoreSoundToPlay = scoreSound5;
		                break;
		        case 6: scoreSoundToPlay = scoreSound6;
		                break;
		        case 7: scoreSoundToPlay = scoreSound7;
		                break;
		        case 8: scoreSoundToPlay = scoreSound8;
		                break;
		        case 9: scoreSoundToPlay = scoreSound9;
		                break;
		        case 10: scoreSoundToPlay = scoreSound10;
		                break;
			
		        default: scoreSoundToPlay = scoreSound1;
		                break;
			}
		}
		
		return scoreSoundToPlay;
	}

	/**
	 * Shows a 7-second toast when tips are on.
	 */
	private void displayToast(CharSequence message) {
		if (showToast && FreeCell.appInstance != null)		// check flag for showing toast
			FreeCell.appInstance.makeToast(message, 7000L).show();		// pass toast message to main app with a 7 second duration
	}

	//****************************************************************************
	//hasFoundationMove(int rank, int suit)
	//
	//This method takes in a rank and a suit and uses that information to check if any
	//foundations exist that a card with the specified rank and suit can move to.
	//Returns true if there is a foundation that is looking for this card
	//****************************************************************************
	public boolean hasFoundationMove(int rank, int suit) {
		for(int i = 0; i < FOUNDATION_COUNT; i++) {
			if(foundations[i].size() > 0 && (rank == foundations[i].getLastCard().getRank() + 1) && (suit == foundations[i].getLastCard().getSuit()))
				return true;
		}	
		return false;
	}

	//****************************************************************************
	//findAllHoldMoves()
	//
	//This method handles checking all holding cells for moves and then calls the
	//addHintMove method. No information is returned from this method.
	//****************************************************************************

	public void findAllHoldMoves() {
		int[] topCard = new int[4];
		int[] botCard = new int[8];
		int[] movCount = new int[8];
		int[] cardSuit = new int[8];
		int tempFree = 0;		// local CNT of free cells

		
		//loop through holding cells and get count of empty cells.
		for (int i = 0; i < CELL_COUNT; i++) {
			if (cells[i].size() == 0)
				tempFree++;				
		}
		
		CellStack.numFreeCells = tempFree;		
		
		//for each holding cell i, grab property values:
		//last card of tableau i: botCard = rank, cardSuit = suit
		//card in holding cell: topCard = card rank
		
		for (int i = 0; i < CELL_COUNT; i++) {
			//makes sure only occupied stacks are analyzed
			if(cells[i] != null && cells[i].size() >= 1) {
		
				if(tableaus[i].size() > 0) {
					int prevSuit = tableaus[i].getLastCard().getSuit();
            		int prevRank = tableaus[i].getLastCard().getRank();
            		
            		//Stores the prevRank of the last tableau card into botCard to check move conditions later on.
            		botCard[i] = prevRank;	            		
            		cardSuit[i] = prevSuit;	            	
            	}
				
				topCard[i] = cells[i].getFirstCard().getRank();	     //topmost card in holding stack.       
        		movCount[i] = 1;                              			//movCount tracks the number of cards being moved.
        		
        		//check each stack - even 1 card stacks
        		//store movCount for each stack
        		for(int j = cells[i].size() - 2; j >= 0; j--) {         //cells[i].size() - 2 initially to start the for loop directly on the card with index just beneath the top card.        		
	                int rank = cells[i].get(j).getRank();
	                topCard[i] = rank;									//updating topmost holding card rank.
	                movCount[i]++; 										//increments movCount for every card added to cards being moved.	            		
        		}
			} else {
				topCard[i] = -1;
				botCard[i] = -1;
				movCount[i] = 0;
				cardSuit[i] = -1;
			}
		}
		    
		ArrayList<Integer> badMovesToFoundation = new ArrayList<Integer>(); 
		ArrayList<Integer> badMovesToTableau = new ArrayList<Integer>();
		
		// For each occupied cell, tableau moves are checked first, then foundation moves.
		for(int a = 0; a < CELL_COUNT; a++){
			if(cells[a].size() == 0)
				continue;
			
			int topColor = cells[a].getFirstCard().getColor();
            int topSuit = cells[a].getFirstCard().getSuit();
            
            //compare all holding stack cards to the bottom cards of all tableaus.
            for(int b = 0; b < TABLEAU_COUNT; b++) {
            	//a 2 whose suit already has a foundation is left for the foundation check below
				if(topCard[a] == 2 && ( (1 == topSuit && foundations[0].size() > 0) || (4 == topSuit && foundations[1].size() > 0) ||
						  (2 == topSuit && foundations[2].size() > 0) || (3 == topSuit && foundations[3].size() > 0) ) )
					continue;
            	 	    
            	if (tableaus[b].size() > 0) {
            		int botColor = tableaus[b].getLastCard().getColor();
            		
            		// Tests for a move from the holding cell to the tableau
            		if((topCard[a] + 1) == tableaus[b].getLastCard().getRank() && topColor != botColor && topCard[a] != 1){
            			boolean dontMove = dontMoveToFoundation(topColor, topCard[a]);
            			// A single card that shouldn't be held for the tableau is listed last.
            			if (movCount[a] == 1 && !dontMove){
	            			if (!dontMove) {
	            				badMovesToTableau.add(a);
	            				badMovesToTableau.add(b);
	            			}
            			
            			}else{
            				addHintMove(movCount[a], cells[a], tableaus[b]);
                		}
            		}
                }
			}
            topSuit = cells[a].getFirstCard().getSuit();
            //test for move to the foundation only
            for (int c = 0; c < FOUNDATION_COUNT; c++){
            	// An ace goes to its suit's slot when that slot is empty, or to any empty
            	// foundation if its suit already has one; there is one hint per ace.
            	if(topCard[a] == 1) {
					boolean filled = false;
					
					if( (1 == topSuit && foundations[0].size() > 0) || (4 == topSuit && foundations[1].size() > 0) ||
							(2 == topSuit && foundations[2].size() > 0) || (3 == topSuit && foundations[3].size() > 0) )
						filled = true;
					//look for empty foundation to move to, as long as there are no foundations containing the suit
					
					for(int a1 = 0; a1 < FOUNDATION_COUNT; a1++) {
						if((filled && foundations[a1].size() == 0) || ((1 == topSuit && a1 == 0) && foundations[0].size() == 0) || ((4 == topSuit && a1 == 1) && foundations[1].size() == 0 ) || ((2 == topSuit && a1 == 2) && foundations[2].size() == 0 ) || ((3 == topSuit && a1 == 3) && foundations[3].size() == 0)) {
							addHintMove(movCount[a], cells[a], foundations[a1]);
							break;
						}
					}
					
					break;
            	}
            	
            	// Other cards go to a same-suit foundation one rank lower; if dontMoveToFoundation
            	// says to keep the card, the hint is listed last.
            	if(topCard[a] != 1 && foundations[c].size() > 0){     
            		int botSuit = foundations[c].getLastCard().getSuit();
        			        			
            		// test for move to the foundation only
        			if(topCard[a] == (foundations[c].getLastCard().getRank() + 1) && (topSuit == botSuit)) {
        				if (!dontMoveToFoundation(topColor, topCard[a])){
        					addHintMove(movCount[a], cells[a], foundations[c]);
        				} else {
        					// Save cell and foundation index to add as a later hint
        					badMovesToFoundation.add(a); 
        					badMovesToFoundation.add(c);
        				}
        			}
            	}
            }
    	}
		
		// Moves held back above are added at the end
		for(int i = 0; i < badMovesToFoundation.size(); i+=2){
			addHintMove(1, cells[badMovesToFoundation.get(i)], foundations[badMovesToFoundation.get(i+1)]);
		}
		
		// bad move to tableau
		for(int i = 0; i < badMovesToTableau.size(); i+=2){
			addHintMove(1, cells[badMovesToTableau.get(i)], tableaus[badMovesToTableau.get(i+1)]);
		}
	}

	/**
	 * Fills hintMoves in priority order: tableau runs onto other tableaus and aces to foundations,
	 * tableau tops to foundations, partial runs onto tableaus, then free-cell moves, then the
	 * held-back foundation and single-card tableau moves. hintMoves is read from index 0, so push
	 * order is display order.
	 */
	public void findAllTableauMoves() {
		noUsefulMoves = false;
		
		//local integer objects for all tableau moves
		int[] topCard = new int[TABLEAU_COUNT]; 
		int[] botCard = new int[TABLEAU_COUNT]; 
		int[] movCount = new int[TABLEAU_COUNT]; 
		int[] cardColor = new int[TABLEAU_COUNT];
		int[] cardSuit = new int[TABLEAU_COUNT];
		
		//contains data for moving pieces in multi-move tableaus, later used in tableau to tableau moves
		ArrayList<Integer> pieceTopCard = new ArrayList<Integer>(); 
		ArrayList<Integer> pieceMoveCount = new ArrayList<Integer>(); 
		ArrayList<Integer> pieceColor = new ArrayList<Integer>(); 
		ArrayList<Integer> pieceTableau = new ArrayList<Integer>();
		
		int emptyCount = 0;		// local CNT of empty tableaus

		//loop through tableaus and get count of empty stacks.
		for (int i = 0; i < TABLEAU_COUNT; i++) {
			if (tableaus[i].size() == 0)
				emptyCount++;
		}
		
		int tempFree = 0;		// local CNT of free cells
		// loop through holding cells and get count of empty cells.
		for (int i = 0; i < CELL_COUNT; i++) {
			if (cells[i].size() == 0)
				tempFree++;
		}
		CellStack.numFreeCells = tempFree;		
		
		checkTabCell();
		
	    //******
		// CALC AVAILABLE EMPTY CELLS
		//******
			
		int numFreeCells = CellStack.numFreeCells;
		
			
		//Max number of cards that may be moved
		int maxMoveCards = (numFreeCells + 1) * (int) Math.pow(2, emptyCount);
            
		/*grab bottom cards on all tableaus in the game for comparison to other cards in other tableaus (for bot cards suit,color,rank method)*/
       	for (int i = 0; i < TABLEAU_COUNT; i++) {
       		if (tableaus[i] != null && tableaus[i].size() >= 1) {
        		int prevSuit = tableaus[i].getLastCard().getSuit();
        		int prevColor = tableaus[i].getLastCard().getColor();
        		int prevRank = tableaus[i].getLastCard().getRank();

        		//Stores the prevRank of the last tableau card into botCard to check move conditions later on.
        		botCard[i] = prevRank;
        		cardColor[i] = prevColor;
        		cardSuit[i] = prevSuit;

        		//stores the rank of the uppermost card in the sequence
        		topCard[i] = tableaus[i].getFirstCard().getRank();
        		
        		//movCount tracks the number of cards being moved.
                movCount[i] = 1;
                
                //checks for valid sequences the size of the column, bottom to top.
                for(int j = tableaus[i].size() - 2; j >= 0; j--) {
                	int suit = tableaus[i].getLastCard().getSuit();
                	int color = tableaus[i].get(j).getColor();
	                int rank = tableaus[i].get(j).getRank();
	                
	                if(color == prevColor || rank != ( prevRank + 1 ) || movCount[i] >= maxMoveCards || prevRank == 1) {
		                topCard[i] = prevRank;
		                cardColor[i] = prevColor;
		                cardSuit[i] = prevSuit;
		                
		                break;				//card can't be added to column's move so stop searching.
		            }
	
		            //card is added to the complete piece of the column.
		            pieceMoveCount.add(movCount[i]);
		            
		            pieceColor.add(prevColor);
		            pieceTopCard.add(prevRank);
		            pieceTableau.add(i);
		            
		            prevSuit = suit;
		            prevColor = color;
		            prevRank = rank;
		            
		            cardSuit[i] = suit;
		            cardColor[i] = color;
		            
		            movCount[i]++; 										//increments movCount for every card added to cards being moved.
            	}
			}
        }
       	
		ArrayList<Integer> badMovesToTableau = new ArrayList<Integer>();
       	
       	// ************************************************************************
    	
    	//check if card top on current tableau sequence can fit on another tableau's bottom card, or if that card can fit on the foundation.
    	//check correct color and rank to make sure valid move can be made.                  
    	for(int a = 0; a < TABLEAU_COUNT; a++) {
    		//skip empty tableaus
    		if(movCount[a] == 0)
            	continue;
		
    		// First: Tableaus to Tableaus
    		for(int b = 0; b < TABLEAU_COUNT; b++) {
    			
    			// A 2 whose suit already has a foundation is left to the foundation pass.
    			if((topCard[a] == 2) && ( (1 == cardSuit[a] && foundations[0].size() > 0) || (4 == cardSuit[a] && foundations[1].size() > 0) ||
						( 2 == cardSuit[a] && foundations[2].size() > 0) || (3 == cardSuit[a] && foundations[3].size() > 0)))
					continue;
    			
    			// Skip b unless its last card is one rank above the run's top with the other
    			// color; an ace run is never skipped here.
    			if((!((botCard[b] == (topCard[a] + 1)) && ((tableaus[b].size() == 0) || ((cardColor[a] % 2) != (tableaus[b].getLastCard().getColor() % 2)))) && !(topCard[a] == 1))) 
    				continue;
			
    			// An ace run gets one foundation hint and ends the b loop.
    			if(topCard[a] == 1) {
					boolean filled = false;
					
					if( ( 1 == cardSuit[a] && foundations[0].size() > 0) || (4 == cardSuit[a] && foundations[1].size() > 0) ||
							( 2 == cardSuit[a] && foundations[2].size() > 0) ||	(3 == cardSuit[a] && foundations[3].size() > 0))
						filled = true;
					
					//look for empty foundation to move to, as long as there are no foundations containing the suit
					for(int i = 0; i < FOUNDATION_COUNT; i++) {
						if((filled && foundations[i].size() == 0) || ((1 == cardSuit[a] && i == 0) && foundations[0].size() == 0) || 
								((4 == cardSuit[a] && i == 1) && foundations[1].size() == 0 ) || ((2 == cardSuit[a] && i == 2) && foundations[2].size() == 0 ) || 
								((3 == cardSuit[a] && i == 3) && foundations[3].size() == 0)) {
							addHintMove(movCount[a], tableaus[a], foundations[i]);
							break;
						}
					}
					
					break;
				} else {
       				// A single card that could also go to a foundation is held to the end.
       				boolean dontMove = dontMoveToFoundation(cardColor[a], topCard[a]);
       				
					//A single card that can also go to a foundation is suggested last
            		if((movCount[a] == 1) && !dontMove && hasFoundationMove(topCard[a], cardSuit[a]) ) {
            			badMovesToTableau.add(a); 
            			badMovesToTableau.add(b);
            		} else if (tableaus[a].size() >= movCount[a] + 1 && tableaus[b].size() > 0 && tableaus[a].get(tableaus[a].size() - 1 - movCount[a]).getRank() == tableaus[b].get(tableaus[b].size() - 1).getRank() &&
            				tableaus[a].get(tableaus[a].size() - 1 - movCount[a]).getColor() == tableaus[b].get(tableaus[b].size() - 1).getColor()) {
            			//the card left behind matches the destination's card, so the move gains nothing
            			noUsefulMoves = true;
            		} else {
						addHintMove(movCount[a], tableaus[a], tableaus[b]);
					}
				}
			}
    	}
    	
    	ArrayList<Integer> badMovesToFoundation = new ArrayList<Integer>();
    	
    	// Second: moves from tableaus to foundations
    	for(int i = 0; i < FOUNDATION_COUNT; i++) {
			for(int j = 0; j < TABLEAU_COUNT; j++) {
				if(foundations[i].size() > 0 && (botCard[j] == (foundations[i].getLastCard().getRank() + 1)) && (tableaus[j].getLastCard().getSuit() == foundations[i].getLastCard().getSuit()) ) {
					if (!dontMoveToFoundation(tableaus[j].getLastCard().getColor(), botCard[j])) {
						addHintMove(1, tableaus[j], foundations[i]);
					} else {
						badMovesToFoundation.add(j);
						badMovesToFoundation.add(i);
					}
				}
			}
		}
	
    	//Third: add good moves to tableaus before the ones that lead to D moves.
    	for (int i = 0; i < TABLEAU_COUNT; i++) {
    		if(tableaus[i] == null || tableaus[i].size() < 1) {
    			continue;
    		}
    		
    		for(int j = 0; j < pieceMoveCount.size(); j++){
    			if (botCard[i] == (pieceTopCard.get(j)+1) && ((pieceColor.get(j) % 2) != (tableaus[i].getLastCard().getColor() % 2))){
        			int tSize = tableaus[pieceTableau.get(j)].size() - pieceMoveCount.get(j) - 1;

        			if (tableaus[pieceTableau.get(j)].size() >= pieceMoveCount.get(j) + 1 && tableaus[i].size() > 0 && 
    						tableaus[pieceTableau.get(j)].get(tSize).getRank() == tableaus[i].get(tableaus[i].size() - 1).getRank() &&
    								tableaus[pieceTableau.get(j)].get(tSize).getColor() == tableaus[i].get(tableaus[i].size() - 1).getColor()) {
	        			noUsefulMoves = true;
	        		} else {
        			
        				addHintMove(pieceMoveCount.get(j), tableaus[pieceTableau.get(j)], tableaus[i]);
        			}
	        	}
    		}
    	}
    	
    	//**********************
    	//***  CHECKS ALL CELLS, TABLEAUS, FOUNDATIONS FOR MOVABLE CARDS  ***
    	findAllHoldMoves();
    	
    	// Fourth: Add D moves at end of moves list.
    	for(int i = 0; i < badMovesToFoundation.size(); i+=2){
    		addHintMove(1, tableaus[badMovesToFoundation.get(i)], foundations[badMovesToFoundation.get(i+1)]);
    	}
    	
    	// bad move to tableau needs to be done after all moves from tableaus and holds
    	for(int i = 0; i < badMovesToTableau.size(); i+=2){
    		addHintMove(1, tableaus[badMovesToTableau.get(i)], tableaus[badMovesToTableau.get(i+1)]);
    	}
    	
    	// The previous-move memory that dontMoveToFoundation set during the search is cleared.
    	prevMoveColor = -1;
    	prevMoveRank= -1;
    }

    private void debugWinCheck() {
    }

    /**
     * Debug shortcut: moves every card up without animation, fakes 150 moves and 3 minutes of
     * play, and runs checkGameOver 750 ms later.
     */
    public void debugWin() {
        if(!gameOver) {
            stopHintsIfActive();
            for( SFLProgressionToken token : SFLProgressionManager.instance().getCurrGameTokens()) {
                token.preventBringCardToFront();
            }
            int oldAnimSetting = animationsAndSounds;
            animationsAndSounds = 0;
            int cardsLeft;
            // Each pass moves at most one card per stack, and passes repeat until no card remains
            // outside the foundations.
            do {
                cardsLeft = 0;
                for (CardStack cs : allStacks) {
                    if (cs.getClass().equals(FoundationStack.class))
                        continue;
                    cardsLeft += cs.cards.size();

                    for (int i = 0; i < cs.cards.size(); i++) {
                        boolean breakOut = false;
                        for (FoundationStack f : foundations) {
                            if (f.add(new CardGroup(cs.cards.get(i)), true)) {
                                breakOut = true;
                                break;
                            }
                        }
                        if (breakOut)
                            break;
                    }
                }
            } while (cardsLeft > 0);
            moves = 150;
            gameTimeStarted = SystemClock.uptimeMillis() - 180000;
            animationsAndSounds = oldAnimSetting;
            Shared.postDelayed(new Runnable() {
                @Override
                public void run() {
                    checkGameOver();
                }
            }, 750);
        }
    }

    /**
     * Wraps the top cardCnt cards of source in a HintMove to dest and pushes it; cardCnt 0 gives
     * an empty group, which showNoMoves uses to point at a target.
     */
    public void addHintMove(int cardCnt, CardStack source, CardStack dest) {
        CardGroup cg = new CardGroup();
        if(cardCnt > 0) {
            for(int i = source.size() - cardCnt; i < source.size(); i++) {
                cg.add(source.get(i));
            }
        }
        HintMove hm = new HintMove(cg, source, dest, imageManager, getContext(), main);
        hm.setAnimationListener(this);
        hintMoves.push(hm);
    }

    /**
     * Restarts the idle wait: the on-boarding highlight after half of highlightDelay unless one is
     * active, otherwise the auto hint after AUTO_HINT_DELAY.
     */
    public void resetAutoHintTimer() {
        try {
            if(this.autoHintsHandler == null)
                this.autoHintsHandler = new Handler();
            if(onBoardingInProgress) {
                if(!onBoardingHintActive) {
                    autoHintsHandler.removeCallbacks(OnBoardingHighlightTask);
                    autoHintsHandler.postDelayed(OnBoardingHighlightTask, highlightDelay / 2);
                }
            }
            else {
                autoHintsHandler.removeCallbacks(AutoHintStartTask);
                autoHintsHandler.postDelayed(AutoHintStartTask, AUTO_HINT_DELAY);
            }
        } catch (Throwable t) {}
    }

    /**
     * Manual hint: rebuilds the hint list, counts a hint used and starts showing moves.
     */
    public void hints() {
        if (gameOver || dealing || completing || onBoardingInProgress)
            return;

        stopHintsIfActive();
        if (hintMoves.size() > 0)
            hintMoves.clear();

        findAllTableauMoves();
        Score.hints++;
        hintNum = 0 ;
        hintTimer();
        SFLEvent e = new SFLEvent("SFL.HintUsed");
        e.setProperty("HintsUsed", Score.hints);
        SFLEventManager.instance().sendEvent(e);
        debugWinCheck();
    }

    /**
     * Shows a move n of total message unless the hint points at an empty stack or back at its own
     * source.
     */
    public void showMove(HintMove hm) {
        if(!hm.isEmptyStackHint && hm.destStack != hm.sourceStack) {
            displayHintMessage(getContext().getString(R.string.move) + " " + (hintNum + 1) + " " + getContext().getString(R.string.of) + " " + hintMoves.size(), 13 * 100, false);
        }

        hm.animateHint();

        hintNum++;
    }

    /**
     * No hints were found: points at free cells or empty tableaus with a message, or explains that
     * there are no useful moves or no moves at all; those last two fade after a delay.
     */
    public void showNoMoves() {
        boolean needDelay = false;
        String hintMessage = "";
        int tempFree = 0;
        int firstFreeCell = -1;
        for(int j = 0 ; j < CELL_COUNT ; j++) {
            if(cells[j].size() == 0) {
                tempFree++;
                if(firstFreeCell < 0)
                    firstFreeCell = j;
            }
        }

        CellStack.numFreeCells = tempFree;
        int firstFreeTableau = checkTabCell();
        if(CellStack.numFreeCells > 1) {
            addHintMove(0, tableaus[0], cells[firstFreeCell]);
            hintMessage = context.getString(R.string.movetofrees);
        }
        else if(CellStack.numFreeCells == 1) {
            addHintMove(0, tableaus[0], cells[firstFreeCell]);
            hintMessage = context.getString(R.string.movetofree);
        }
        else if(numTabCells > 1) {
            addHintMove(0, tableaus[0], tableaus[firstFreeTableau]);
            hintMessage = context.getString(R.string.moveToEmptyTabs);
        }
        else if(numTabCells == 1) {
            addHintMove(0, tableaus[0], tableaus[firstFreeTableau]);
            hintMessage = context.getString(R.string.moveToEmptyTab);
        }
        else if(noUsefulMoves) {
            hintMessage = context.getString(R.string.noUsefulMoves);
            needDelay = true;
        }
        else {
            hintMessage = context.getString(R.string.nomoremoves);
            needDelay = true;
        }

        displayHintMessage(hintMessage, 13 * 100, needDelay);
    }

    /**
     * showNoMoves may add a pointing hint, so the size is checked again before the first hint is
     * shown.
     */
    public void hintTimer() {
        if(handler == null)
            handler = new Handler();

        if(hintMoves.size() == 0)
            showNoMoves();

        if(hintMoves.size() > 0) {
            hintsActive = true;
            HintMove hm = hintMoves.get(0);
            showMove(hm);
        }
    }

    /**
     * Centers the text above the toolbar or tab by 1.3 text heights; e.g. mw 1000 and text 400 px
     * wide give msgx 300, so the label is 700 wide at x 150. With delay set, the text fades after
     * duration ms.
     */
    private void displayHintMessage(String s, int duration, boolean delay) {
        Paint p = new Paint();
        int yPos = mh * 4 / 5;
        p.setTextSize(hintLabel.getTextSize());
        float msgx = mw / 2 - p.measureText(s) / 2;
        if(msgx < 0)
            msgx = 0;

        if(toolbar != null)
            yPos = getToolbarOrTabCurrentY() - Math.round(p.getTextSize() * 1.3f);

        AbsoluteLayout.LayoutParams hintTextParams = new AbsoluteLayout.LayoutParams(mw - (int)msgx, -2, (int)msgx / 2,yPos);
        hintLabel.setLayoutParams(hintTextParams);


        hintLabel.setText(s);
        hintLabel.bringToFront();
        if(hintLabelAnimator != null) {
            hintLabelAnimator.cancel();
            hintLabelAnimator = null;
        }
        hintLabel.setAlpha(1.0f);

        if(delay)
            setHintTextLength(duration);
    }

    private void hintCardLayoutChanged() {
        for(HintMove hm : hintMoves) {
            hm.redrawCards(imageManager);
        }
    }

    /**
     * Fades the hint label after duration ms.
     */
    public void setHintTextLength(int duration) {
        if(handler == null)
            handler = new Handler();

        handler.postDelayed(HintTextTask, duration);
    }

    public void fadeOutHintText() {
        hintLabelAnimator = ObjectAnimator.ofFloat(hintLabel, "alpha", 0);
        hintLabelAnimator.setDuration(200);
        hintLabelAnimator.start();
    }

    public boolean isHardwareAccelerationEnabled() {
        return HW_ACCELERATION_ENABLED;
    }

    /**
     * Alias defaults to a single dot; uuid prefers Alias_UUID over UUID.
     */
    public void aliasChanged() {
        alias = FreeCell.settings.getString("Alias", null);
        if (alias == null) {
            alias = ".";
        }
        uuid = FreeCell.settings.getString("Alias_UUID", null);
        if (uuid == null) {
            uuid = FreeCell.settings.getString("UUID", null);
        }
    }

    /**
     * Re-enables the header buttons, restores their labels and removes the solution controls.
     */
    public void endSolutionPlayer() {
        solutionPlaying = false;
        settingsButton.setEnabled(true);
        winningButton.setEnabled(true);
        settingsLabel.setAlpha(1.0f);
        winningLabel.setAlpha(1.0f);
        removeSolutionControls();
    }

    /**
     * Closes the dialog; when it wasn't opened from settings and no game is in play, the play menu
     * opens.
     */
    static public void dismissWhatsNew() {
        if(wnd != null) {
            if(!wnd.openedFromSettings()) {
                if(FreeCell.mwview != null && FreeCell.mwview.gameOver) {
                    FreeCell.showPlayMenu();
                }
            }

            wnd.dismiss();
            wnd = null;
        }
    }

    /**
     * Shown while the whatsnew-5 flag is set, or when forced; both flags are cleared before it
     * opens.
     */
    public void whatsNew() {
        boolean forceShow = FreeCell.settings.getBoolean("whatsnewforceshow", false);
        if(FreeCell.settings.getBoolean("whatsnew-5", true) || forceShow) {
            setWhatsNewShown();
            wnd = new WhatsNewDialog(getContext(), mw, mh, forceShow);
            final Button  wnBut = (Button)wnd.findViewById(R.id.whatsNewDoneButton);
            wnBut.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                        dismissWhatsNew();
                        }
                    }
            );
            wnd.show();
        }
    }

    public void setWhatsNewShown() {
        try {
            FreeCell.settings.edit().putBoolean("whatsnew-5", false)
                    .putBoolean("whatsnewforceshow", false).apply();
        } catch (Throwable t) {}
    }

    public static boolean isWhatsNewShowing() {
        return wnd != null;
    }

    /**
     * Label size in dp: 5% of the shorter screen side in dp, at most 23; e.g. 360 dp gives 18.
     */
    public static float labelTextSize() {
        int smallestDimension = Math.min(FreeCell.calculateWidth(),FreeCell.calculateHeight());
        float highestReasonableResult = convertToDp(smallestDimension) * 0.05f;
        float lowestReasonableResult = 23;
        return Math.min(highestReasonableResult, lowestReasonableResult);
    }

    public static int getNumberOfCardsInStack(int stack) {
        return allStacks[stack].getCards().size();
    }

    public boolean isPaused() {
        return paused;
    }

    public static boolean solutionIsPlaying(){
        return solutionPlaying;
    }

    /**
     * Dims the tableau cards that can't move with the current free space, when highlighting is on.
     * From each tableau's last card upward, cards stay lit while they continue the run and stay
     * within (free cells + 1) times 2 to the number of empty tableaus. E.g. 1 free cell and no
     * empty tableau: the last two run cards are lit and the third is dimmed.
     */
    public void dimCards() {
        if(solutionPlaying || dealing || !showDimming)
            return;

        try {
            int freeCellCnt = 0;
            int i;
            int j;
            for (i = 0; i < CELL_COUNT; i++) {
                if (cells[i].size() == 0)
                    freeCellCnt++;
            }

            checkTabCell();

            int maxMoveable = (freeCellCnt + 1) * tabMultiplier();
            for (i = 0; i < TABLEAU_COUNT; i++) {
                if (tableaus[i].size() == 0)
                    continue;
                ArrayList<Card> cards = tableaus[i].getCards();

                int lastColor = -1, lastRank = -1;
                boolean dimRestOfCards = false;
                Card card;

                for (j = 0; j < cards.size(); j ++) {
                    card = cards.get(cards.size() - 1 - j);
                    if (j == 0) {
                        card.dimCard = false;
                        lastColor = card.getColor();
                        lastRank = card.getRank();
                    } else if (dimRestOfCards)
                        card.dimCard = true;
                    else {
                        if (j+1 > maxMoveable)
                            dimRestOfCards = true;

                        if (!dimRestOfCards && //dimRestOfCards might be true by the check above, so needs to be checked
                                card.getRank() == lastRank + 1 && card.getColor() != lastColor) {
                            card.dimCard = false;
                            lastColor = card.getColor();
                            lastRank = card.getRank();
                        } else {
                            dimRestOfCards = true;
                            card.dimCard = true;
                        }
                    }
                }
            }
            for(TableauStack ts : tableaus) {
                ts.invalidateCards();
            }
        } catch (Throwable t) {}
    }

    /**
     * Builds the not-enough-free-cells toast for the current counts and bolds the limit phrase.
     * The phrase is found by searching the formatted text for fixed wording; an exception there is
     * caught and no toast is shown.
     */
    private void showNotEnoughFreeCellsMessage(boolean destIsEmptyTableau) {
        int numFreeCells = 0;
        int numEmptyTableaus = 0;
        int i;
        try {
            for (i = 0; i < CELL_COUNT; i++) {
                if (cells[i].size() == 0)
                    numFreeCells++;
            }

            for (i = 0; i < TABLEAU_COUNT; i++) {
                if (tableaus[i].size() == 0)
                    numEmptyTableaus++;
            }

            // Limit as in dropCardGroup, halved for an empty destination; e.g. 1 free cell and 1
            // empty tableau as the destination give (1 + 1) * 2 / 2 = 2.
            int numMovableCards = (numFreeCells + 1) * tabMultiplier();
            if(destIsEmptyTableau)
                numMovableCards /= 2;

            String message, snippet;
            SpannableStringBuilder ssb;

            if(numFreeCells == 0 && numEmptyTableaus == 0) {
                // no free cells and no empty Tableaus
                message = resources.getString(R.string.badMoveCase5);
                snippet = message.substring(message.indexOf("you can only"),message.length() - 1);
                ssb = OnBoardingManager.applyBoldToText(message, new String[]{snippet});
            }
            else if (numEmptyTableaus == 0){
                message = String.format(resources.getString(R.string.badMoveCase1),
                        numFreeCells, numFreeCells == 1 ? "" : "s",
                        numMovableCards);

                snippet = message.substring(message.indexOf("move up to"),message.length() - 1);
                ssb = OnBoardingManager.applyBoldToText(message, new String[]{snippet});
            }
            else if(numEmptyTableaus == 1 && destIsEmptyTableau) {
                // destination is the only empty Tableau
                message = String.format(resources.getString(R.string.badMoveCase3),
                        numFreeCells, numFreeCells == 1 ? "" : "s",
                        numMovableCards,
                        numMovableCards == 1 ? "" : "s");
                snippet = message.substring(message.indexOf("move up to"), message.indexOf("into") - 1);

                ssb = OnBoardingManager.applyBoldToText(message, new String[]{snippet});
            }
            else {
                if(!destIsEmptyTableau) {
                    // destination is not an empty Tableau
                    message = String.format(resources.getString(R.string.badMoveCase2),
                            numFreeCells, numFreeCells == 1 ? "" : "s",
                            numEmptyTableaus,
                            numEmptyTableaus == 1 ? "" : "s",
                            numMovableCards);
                    snippet = message.substring(message.indexOf("move up to"), message.length() - 1);

                    ssb = OnBoardingManager.applyBoldToText(message, new String[]{snippet});
                }
                else {
                    // the destination empty Tableau doesnt count
                    numEmptyTableaus--;

                    message = String.format(resources.getString(R.string.badMoveCase4),
                            numFreeCells, numFreeCells == 1 ? "" : "s",
                            numEmptyTableaus,
                            numEmptyTableaus == 1 ? "" : "s",
                            numMovableCards);
                    snippet = message.substring(message.indexOf("move up to"), message.indexOf("to this Tableau") - 1);

                    ssb = OnBoardingManager.applyBoldToText(message, new String[]{snippet});
                }
            }
            displayToast(ssb);
        } catch (Throwable t) {}
    }

    /**
     * Hides the play menu and runs the learn-to-play yes action.
     */
    public void promptLearnToPlay() {
        try {
            FreeCell.hidePlayMenu();
            learnToPlayPromptRunnable.run();
        } catch (Throwable t) {
        }
    }

    public void promptGameInProgress() {
        try {
            showOnBoardingPrompt(
                    FreeCell.appInstance.getString(R.string.warning),
                    FreeCell.appInstance.getString(R.string.warningLoseProgress),
                    FreeCell.appInstance.getString(R.string.yes),
                    FreeCell.appInstance.getString(R.string.no),
                    promptGameInProgressPromptRunnable,
                    dismissPromptRunnable,
                    dismissPromptRunnable, "img_popup_icon_messagebox_newdealgameinprogress_");
        } catch (Throwable t) {}
    }

    /**
     * After tutorial setup, shows the tutorial's settings page; otherwise starts the pages at 0.
     */
    public void promptOnBoardingInSettings () {
        try {
            if (OnBoardingManager.setupComplete)
                OnBoardingManager.showAccessTutorialInSettingsPage();
            else
                addOnBoardingView(0);
        } catch (Throwable t) {}
    }

    public void promptExitTutorial() {
        try {
            showOnBoardingPrompt(
                    FreeCell.appInstance.getString(R.string.app_name),
                    FreeCell.appInstance.getString(R.string.tutorialExitPrompt),
                    FreeCell.appInstance.getString(R.string.yes),
                    FreeCell.appInstance.getString(R.string.no),
                    new Runnable() {
                        @Override
                        public void run() {
                            onBoardingDealInProgress = false;
                            promptOnBoardingInSettings();
                        }
                    },
                    dismissPromptRunnable,
                    dismissPromptRunnable, null);
        } catch (Throwable t ) {}
    }

    public void showOnBoardingPrompt(String title, String message, String button1, String button2, Runnable button1Action, Runnable button2Action, Runnable onCanceledAction, String fancyPants) {
        SFLPopupMessageBox.Builder adb =  new SFLPopupMessageBox.Builder(FreeCell.appInstance)
                .setTitle(title)
                .setMessage(message)
                .setButton1(button1, button1Action)
                .setButton2(button2, button2Action)
                .setOnCanceledAction(onCanceledAction)
                .setIconFancyPants(fancyPants);
        adb.create().show();
    }

    /**
     * Turns on-boarding on, clears hint and highlight state, and deals the tutorial deck.
     */
    private void startOnBoarding() {
        onBoardingInProgress = true;
        onBoardingDealInProgress = true;
        onBoardingDealEmptyTableauPageShown = false;
        stopHintsIfActive();
        clearOnBoardingHintVariables();
        dealOnBoardingDeck();
        FreeCell.logEvent("Tutorial_Settings_Start");
    }

    /**
     * Removes the tutorial views and restores the toolbar and auto hints.
     */
    public void endOnBoarding() {
        onBoardingInProgress = false;

        stopHintsIfActive();
        resetAutoHintTimer();
        removeOnBoardingView();
        showToolbar(true);
    }

    public void showToolbar(boolean animate) {
        toolbar.show(animate);
    }

    public void hideToolbar(boolean animate) {
        toolbar.hide(animate);
    }

    public void addOnBoardingView() {
        addOnBoardingView(1);
    }

    /**
     * Sets the tutorial resources, builds the pages from startPage and adds their root view;
     * failures are logged.
     */
    public void addOnBoardingView(int startPage) {
        try {
            OnBoardingManager.setupOnBoardingResourceIds(
                    R.drawable.hintglow,
                    R.drawable.arrow,
                    R.drawable.highlight,
                    R.drawable.hinttool100,
                    R.string.tutorialInSettingsMessage);
            OnBoardingManager.setupOnBoardingPages(FreeCell.appInstance, mw, mh, startPage);
            onBoardingInProgress = true;
            View onBoardingPage = OnBoardingManager.getPagesRootLayout();
            if (onBoardingPage != null) {
                main.addView(onBoardingPage);
            }
        } catch (Throwable t) {
            Log.e("FreeCell", "addOnBoardingView() error : ", t);
        }
    }

    public void removeOnBoardingView() {
        try {
            View onBoardingPage = OnBoardingManager.getPagesRootLayout();
            if (onBoardingPage != null) {
                main.removeView(onBoardingPage);
            }
        } catch (Throwable t) {
            Log.e("FreeCell", "removeOnBoardingView() error : ", t);
        }
    }

    /**
     * Box around the four foundations with margins of 4% of card width and 2.5% of card height,
     * from foundation 0's corner to foundation 3's far corner, so it spans a row in portrait and a
     * column in landscape.
     */
    public RectF getFoundationRect() {
        int xBuffer = (int) (cardW * 0.04f);
        int yBuffer = (int) (cardH * 0.025f);
        return new RectF(
                foundations[0].getStackX() - xBuffer,
                foundations[0].getStackY() - yBuffer,
                (foundations[3].getStackX() + foundations[3].getW()) + xBuffer,
                (foundations[3].getStackY() + foundations[3].getH()) + yBuffer);
    }

    /**
     * Same box for the four free cells.
     */
    public RectF getFreeCellRect() {
        int xBuffer = (int) (cardW * 0.04f);
        int yBuffer = (int) (cardH * 0.025f);
        return new RectF(
                cells[0].getStackX() - xBuffer,
                cells[0].getStackY() - yBuffer,
                (cells[3].getStackX() + cells[3].getW()) + xBuffer,
                (cells[3].getStackY() + cells[3].getH()) + yBuffer);
    }

    /**
     * The bottom comes from the tallest tableau.
     */
    public RectF getTableauRect() {
        int xBuffer = (int) (cardW * 0.04f);
        int yBuffer = (int) (cardH * 0.025f);
        return new RectF(
                tableaus[0].getStackX() - xBuffer,
                tableaus[0].getStackY() - yBuffer,
                (tableaus[7].getStackX() + tableaus[7].getW()) + xBuffer,
                findTableauRectBottom() + yBuffer);
    }

    /**
     * Bottom of the tallest tableau's intersection rect; ties go to the lower index, and tableau 0
     * is used when all are empty.
     */
    public int findTableauRectBottom() {
        int highestTabIndex = 0;
        int highestTabCard = 0;
        for (int i = 0; i < TABLEAU_COUNT; i++) {
            if (tableaus[i].size() > highestTabCard) {
                highestTabCard = tableaus[i].size();
                highestTabIndex = i;
            }
        }
        return tableaus[highestTabIndex].getOnBoardingIntersectionRect().bottom;
    }

	/**
	 * Null for an index outside 0-15.
	 */
	public CardStack getCardStack(int cardStackIndex) 
	{
		CardStack cardStack = null;

		try 
		{
			cardStack = allStacks[cardStackIndex];
		} 
		catch (Throwable t) 
		{
		}

		return cardStack;
	}

	public void refreshAllTableauCardSpreads() {
		for (TableauStack stack : tableaus) {
			stack.recalculateCurrSpread(true);
		}
	}

	public int getToolbarHeight() 
	{
		int toolbarHeight = 0;

		try 
		{
			toolbarHeight = toolbar.getToolbarHeight();
		} 
		catch (Throwable t) 
		{
		}

		return toolbarHeight;
	}

	public Rect getToolbarButtonRect(int toolbarButtonConstant) {
		Rect toolbarButtonRect = null;

		try {
			toolbarButtonRect = toolbar.getTutorialToolbarButtonRect(toolbarButtonConstant);
		} catch (Throwable t) {
		}

		return toolbarButtonRect;
	}

	public Drawable getToolbarButtonDrawable(int toolbarButtonConstant) 
	{
		Drawable toolbarButtonDrawable = null;

		try 
		{
			toolbarButtonDrawable = toolbar.getToolbarButtonDrawable(toolbarButtonConstant);
		} 
		catch (Throwable t) 
		{
		}

		return toolbarButtonDrawable;
	}

	/**
	 * First empty tableau grown by the margins, or null when none is empty.
	 */
	public RectF getEmptyTableauRect() 
	{
		RectF emptyTableauRect = null;

		try 
		{
			int x_buff = (int) (cardW * 0.04f), y_buff = (int) (cardH * 0.025f);
			for (int i = 0; i < TABLEAU_COUNT; ++i) 
			{
				if (tableaus[i].size() == 0) 	
				{
					emptyTableauRect = new RectF(tableaus[i].getRect());
					emptyTableauRect.inset(-x_buff, -y_buff);
					break;
				}
			}
		} 
		catch (Throwable t) 
		{
		}

		return emptyTableauRect; 
	}

	public SFLCrossPromoTray2 getCrossPromoTray() {
		return crossPromoTray;
	}

	public static void hideCrossPromoTray() {
		if (FreeCell.mwview != null && FreeCell.mwview.getCrossPromoTray() != null) {
			FreeCell.mwview.getCrossPromoTray().hide();
		}
	}

	// returns true if it is a new badge
	private boolean shouldShowCrossPromoBadge() {
		
		// Days since NewInstallTimestamp; a missing timestamp reads as 0 and gives a large count.
		// From day 3 on, a badge id that differs from the last viewed one counts as new.
		long currentMillis = System.currentTimeMillis();
		long oldInstallMillis = FreeCell.settings.getLong("NewInstallTimestamp", 0);
		long deltaMillis = currentMillis - oldInstallMillis;
		int deltaDays = (int) (deltaMillis / Shared.MILLIS_IN_A_DAY);

		if (deltaDays >= 3) {
			crossPromoTrayBadgeString = FreeCell.getAdParams().getString("TrayBadgeStringID", null);
			String badgeIDSaved = FreeCell.settings.getString("TrayBadgeViewedID", null);

			if (crossPromoTrayBadgeString != null && !crossPromoTrayBadgeString.equals(badgeIDSaved)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Removes the badge and stores its id as viewed.
	 */
	public void hideCrossPromoTrayBadge() {
		if (crossPromoTrayBadged) {
			crossPromoTrayBadged = false;
			toolbar.removeBadge(Toolbar.ToolbarButtonType.MORE_GAMES);
			if (crossPromoTrayBadgeString != null) {
				FreeCell.settings.edit().putString("TrayBadgeViewedID", crossPromoTrayBadgeString).apply();
			}
		}
	}

	/**
	 * The XML layouts are loaded once into static fields and reused; the header views and their
	 * click handlers are bound on each call.
	 */
	private void initXmlLayout() {

		if (inGameXmlLayout == null) {
			inGameXmlLayout = new SFLXmlLayout();
			inGameXmlLayout.readXMLLayout(SFLApp.Resource.XML_IN_GAME_UI.getID()); 
			inGameXmlLayout.turnAllAspectScalingOff();
		}

		if (animXmlLayout == null) {
			animXmlLayout = new SFLXmlLayout();
			animXmlLayout.readXMLLayout(R.xml.anim_global); 
			animXmlLayout.turnAllAspectScalingOff();
		}

		headerView = (ImageView) main.findViewById(R.id.labelHeader);
		headerView.setScaleType(ImageView.ScaleType.FIT_XY);

		settingsButton = (ImageView) main.findViewById(R.id.settingsButton);
		settingsButton.setScaleType(ImageView.ScaleType.FIT_CENTER);

		settingsButton.setSoundEffectsEnabled(sounds);
		settingsButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (FreeCell.appInstance != null) {
					FreeCell.appInstance.settings();
					FreeCell.logEvent("InGameSettings");
				}
			}
		});

		winningButton = (ImageView) main.findViewById(R.id.winningButton);
		winningButton.setScaleType(ImageView.ScaleType.FIT_CENTER);

		winningButton.setSoundEffectsEnabled(sounds);
		winningButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (FreeCell.appInstance != null) {
					FreeCell.appInstance.winning();
					FreeCell.logEvent("InGameLeaderBoard");
				}

			}
		});

		settingsLabel = (TextView) main.findViewById(R.id.settingsLabel);
		winningLabel = (TextView) main.findViewById(R.id.winningLabel);

		toolbarTab = (ImageView) main.findViewById(R.id.toolbarTab);
		toolbarTab.setScaleType(ImageView.ScaleType.FIT_XY);

		toolbarTabArrow = (ImageView) main.findViewById(R.id.toolbarTabArrow);
		toolbarTabArrow.setScaleType(ImageView.ScaleType.FIT_CENTER);
	}

	/**
	 * Does nothing when the size hasn't changed; otherwise re-lays the header, labels and buttons
	 * and records the tab's y.
	 */
	private void updateXmlLayoutDimensions() {
		if (cachedUpdateXmlWidth != mw ||cachedUpdateXmlHeight != mh) {

			cachedUpdateXmlWidth = mw;
			cachedUpdateXmlHeight = mh;

			inGameXmlLayout.updateScreenDimensions(mw, mh);
			animXmlLayout.updateScreenDimensions(mw, mh);
			inGameXmlLayout.setImageViewParams(headerView, "Img_InGame_Header_");

			headerHeight = headerView.getLayoutParams().height;

			inGameXmlLayout.setTextViewParams(scoreLabel, "Text_Score_", true);
			inGameXmlLayout.setTextViewParams(scoreTextValue, "Text_Score_Counter_");
			inGameXmlLayout.setTextViewParams(timeLabel, "Text_Time_", true);
			inGameXmlLayout.setTextViewParams(timeTextValue, "Text_Time_Counter_");
			inGameXmlLayout.setTextViewParams(movesLabel, "Text_Moves_", true);
			inGameXmlLayout.setTextViewParams(movesTextValue, "Text_Moves_Counter_");
			inGameXmlLayout.setTextViewParams(gameLabel, "Text_Game_", true);

			if (useSquareHeaderButtons()) {

				inGameXmlLayout.setViewParams(settingsButton, "Btn_InGame_Header_Square_Settings_");
				inGameXmlLayout.setViewParams(winningButton, "Btn_InGame_Header_Square_Leaderboard_");
				settingsButton.setImageDrawable(SFLFancyPants.getButtonDrawables(settingsButton, "Btn_InGame_Header_Square_Settings_", mw < mh, true));
				winningButton.setImageDrawable(SFLFancyPants.getButtonDrawables(winningButton, "Btn_InGame_Header_Square_Leaderboard_", mw < mh, true));

				settingsLabel.setVisibility(View.INVISIBLE);
				winningLabel.setVisibility(View.INVISIBLE);
			}
			else {

				inGameXmlLayout.setViewParams(settingsButton, "Btn_InGame_Header_Wide_Settings_");
				inGameXmlLayout.setViewParams(winningButton, "Btn_InGame_Header_Wide_Leaderboard_");
				settingsButton.setImageDrawable(SFLFancyPants.getButtonDrawables(settingsButton, "Btn_InGame_Header_Wide_Settings_", mw < mh, true));
				winningButton.setImageDrawable(SFLFancyPants.getButtonDrawables(winningButton, "Btn_InGame_Header_Wide_Leaderboard_", mw < mh, true));

				inGameXmlLayout.setTextViewParams(settingsLabel, "Text_Settings_", true);
				inGameXmlLayout.setTextViewParams(winningLabel, "Text_Leaderboard_", true);

				settingsLabel.setVisibility(View.VISIBLE);
				winningLabel.setVisibility(View.VISIBLE);
			}

			int scoreLabelGravity = (mw > mh) ? Gravity.RIGHT | Gravity.CENTER_VERTICAL : Gravity.CENTER;
			int labelGravity = (mw > mh) ? Gravity.RIGHT | Gravity.CENTER_VERTICAL : Gravity.CENTER;
			scoreLabel.setGravity(scoreLabelGravity);
			timeLabel.setGravity(labelGravity);
			movesLabel.setGravity(labelGravity);
			gameLabel.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			
			scoreTextValue.setGravity(Gravity.CENTER);
			timeTextValue.setGravity(Gravity.CENTER);
			movesTextValue.setGravity(Gravity.CENTER);

			updateGameLabelVisibility();
			updateWinningButtonVisibility();

			inGameXmlLayout.setImageViewParams(toolbarTab, "Img_InGame_Bar_Tab_");
			inGameXmlLayout.setImageViewParams(toolbarTabArrow, "Img_Global_Arrow_");

			// The tab and its arrow are centered horizontally.
			Shared.setAbsParamX(toolbarTab, (mw - toolbarTab.getLayoutParams().width) / 2);
			Shared.setAbsParamX(toolbarTabArrow, (mw - toolbarTabArrow.getLayoutParams().width) / 2);

			toolbarTabYPosition = Shared.getAbsParamY(toolbarTab);
		}
	}

	// True for wide phones in landscape orientation.
	private boolean isFullGameLabelUnsupported() {
		return ((SFLFancyPants.getDeviceType() == SFLFancyPants.DeviceType.PHONE_WIDE) && mw >= mh);
	}

	private boolean useSquareHeaderButtons() {
		// Square buttons are used on wide phones in all orientations and on other phones in portrait mode.
		return (SFLFancyPants.getDeviceType() == SFLFancyPants.DeviceType.PHONE_WIDE ||
				(SFLFancyPants.getDeviceType() == SFLFancyPants.DeviceType.PHONE && mw < mh));
	}

	/**
	 * The game number shows only for numbered and winning deals.
	 */
	private void updateGameLabelVisibility() {
		gameLabel.setVisibility((deck.playingAWinner || deck.playingASelected) ? View.VISIBLE : View.INVISIBLE);
	}

	/**
	 * The leaderboard button shows only for winning deals, and its text label is hidden when
	 * square buttons are used.
	 */
	private void updateWinningButtonVisibility() {
		if ((deck != null) && (deck.playingAWinner)) {
			winningButton.setVisibility(View.VISIBLE);
			winningLabel.setVisibility(useSquareHeaderButtons() ? View.INVISIBLE : View.VISIBLE);
		}
		else {
			winningButton.setVisibility(View.INVISIBLE);
			winningLabel.setVisibility(View.INVISIBLE);
		}
	}

	public ImageView getSettingsButton() {
		return settingsButton;
	}

	public ImageView getWinningButton() {
		return winningButton;
	}

	public TextView getSettingsLabel() {
		return settingsLabel;
	}

	public TextView getWinningLabel() {
		return winningLabel;
	}

	/**
	 * Falls back to the view height while no tab position is known.
	 */
	public static int getToolbarTabY() {
		return toolbarTabYPosition != 0 ? toolbarTabYPosition : FreeCell.height;
	}

	public static int getToolbarX() {
		return toolbar != null ? ((AbsoluteLayout.LayoutParams)toolbar.getLayoutParams()).x : 0;
	}

	public static int getToolbarWidth() {
		return toolbar != null ? ((AbsoluteLayout.LayoutParams)toolbar.getLayoutParams()).width : FreeCell.width;
	}

	public static int getToolbarCurrY() {
		return toolbar != null ? toolbar.getCurrY() : FreeCell.height;
	}

	/**
	 * Whichever of the toolbar and tab is higher on screen.
	 */
	public static int getToolbarOrTabCurrentY() {
		return Math.min(getToolbarCurrY(), getToolbarTabY());
	}

	/**
	 * An overlay is owed for settings, or for the leaderboard button on a winning deal.
	 */
	private boolean anyTutorialOverlayNeedsToShow() {
		return shouldShowSettingsButtonOverlay || (shouldShowWinningButtonOverlay && deck.playingAWinner);
	}

	/**
	 * Settings comes first; the leaderboard overlay follows when the settings overlay is
	 * dismissed.
	 */
	private void showAnyTutorialOverlaysNeeded() {
		if (shouldShowSettingsButtonOverlay) {
			showSettingsButtonOverlay();
		}
		else if (shouldShowWinningButtonOverlay && deck.playingAWinner) {
			showWinningButtonOverlay();
		}
	}

	public void showSettingsButtonOverlay() {
		if (FreeCell.appInstance != null) {
			// The overlay is marked shown, and that is persisted, before it is displayed.
			shouldShowSettingsButtonOverlay = false;
			FreeCell.settings.edit().putBoolean("ShouldShowSettingsButtonOverlay", false).apply();

			currTutorialOverlayScreen = new TutorialOverlayScreen(FreeCell.appInstance, TutorialOverlayScreen.Type.NEW_SETTINGS_LOCATION, new TutorialOverlayScreen.TutorialOverlayScreenListener() {
				@Override
				public void onDismissed() {
					if (shouldShowWinningButtonOverlay && deck.playingAWinner) {
						showWinningButtonOverlay();
					}
				}
			});
			SFLPopupViewManager.instance().addPopupView(currTutorialOverlayScreen);

			FreeCell.logEvent("FTUE_Settings");
		}

	}

	private void showWinningButtonOverlay() {
		if (FreeCell.appInstance != null) {
			shouldShowWinningButtonOverlay = false;
			FreeCell.settings.edit().putBoolean("ShouldShowWinningButtonOverlay", false).apply();

			currTutorialOverlayScreen = new TutorialOverlayScreen(FreeCell.appInstance, TutorialOverlayScreen.Type.NEW_WINNING_DEAL_LOCATION, null);
			SFLPopupViewManager.instance().addPopupView(currTutorialOverlayScreen);

			FreeCell.logEvent("FTUE_Winning");
		}
	}

	public void debugResetTutorialOverlays() {
		shouldShowSettingsButtonOverlay = true;
		FreeCell.settings.edit().putBoolean("ShouldShowSettingsButtonOverlay", true).apply();
		shouldShowWinningButtonOverlay = true;
		FreeCell.settings.edit().putBoolean("ShouldShowWinningButtonOverlay", true).apply();
	}

	/**
	 * Deals the fixed tutorial deck: resets counters, clears the table and controls, counts an
	 * unfinished game as lost, sorts by ONBOARDING_SEED and runs the same finishDeal path with the
	 * toolbar hidden.
	 */
	public void dealOnBoardingDeck()
	{
		CellStack.numFreeCells = 4;
		count = 0;
		dealtCardCount = 0;
		dealing = true;
		CustomToast.clearAll();
		resetTableau();
		replay = false;
		endSolutionPlayer();

		toolbar.enableHintButton();
		toolbar.showUndo();
		toolbar.disableUndoButton();
		toolbar.removeAutoComplete();
		clearCards();
		deck.hide();

		seedNum = ONBOARDING_SEED;
		
		if (!gameOver) {
			loseCurrentGame();
		} 

		deck.setPlayingAWinner(false);
		deck.setShouldDisplayGreyStar(false);

		// shuffle cards
		deck.sortCards(seedNum, false);
		cardCount = 0;
		if (useNewSounds) {
			playShuffleSound();
			finishDealAfterShuffle();
		} else {
			finishDeal();
		}

		updateGameLabel();
		toolbar.hide(false);
	}

	/**
	 * Runs on the next loop pass and replaces any highlight with one hint from source to dest.
	 * Glow-only highlights stay put; others animate at once unless delay is set, and repeat
	 * through OnBoardingHighlightTask after highlightDelay.
	 */
	public void showOnBoardingHighlight(final int moveCount, final CardStack source, final CardStack dest, final boolean glowOnly, final boolean delay)
	{
		this.postDelayed(new Runnable() {
			@Override
			public void run() 
			{
				try 
				{
					clearOnBoardingHighlight();
					highlightMoveCount = moveCount;
					highlightCardStackSource = source;
					highlightCardStackDest = dest;
					addHintMove(highlightMoveCount,highlightCardStackSource,highlightCardStackDest);
					HintMove hm = hintMoves.get(0);

					if (glowOnly) {
						hm.glowOnlyTutorial = true;
						hm.animateGlowOnly(true);
					} else {
						if (!delay) {
							hm.animateHint();
						}

						if (autoHintsHandler == null) {
							autoHintsHandler = new Handler();
						}
						autoHintsHandler.postDelayed(OnBoardingHighlightTask, highlightDelay);
					}
					
					onBoardingHintActive = true;

				} 
				catch (Throwable e) {}
			}
		},0);
	}

	/**
	 * Cancels and drops every hint and removes the repeat task.
	 */
	public void clearOnBoardingHighlight()
	{
		for (HintMove hm:hintMoves) {
			hm.cancel();
		}
		hintMoves.clear();
		try {
			autoHintsHandler.removeCallbacks(OnBoardingHighlightTask);
		} catch (Exception e) {}
	}

	public void clearOnBoardingHintVariables()
	{
		highlightMoveCount = -1;
		highlightCardStackSource = null;
		highlightCardStackDest = null;
	}

	public boolean onBoardingHintIsValid()
	{
		return (highlightMoveCount > 0 && highlightCardStackSource != null && highlightCardStackDest != null);
	}

    public static boolean didPlaceOnLeaderboard() {
        return placedLeaderboardCount > 0;
    }

}
