package com.cyreno.freecell;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import com.cyreno.sfl.common.SFLCrossPromoTray2;
import com.cyreno.sfl.common.SFLXmlLayout;
import java.util.ArrayList;
import java.util.Stack;

/**
 * Game board view. Many fields are static, so their values are shared by every instance and
 * persist when the view is recreated.
 */
public class MWView extends View implements MediaPlayer.OnErrorListener, AnimationManager.AnimationListener {
    private static final String TAG = "FreeCell.MWView";
    public static final int MIN_GAME_NUM = 1;
    public static final int MAX_GAME_NUM = 1000000;
    private final static boolean DEBUG_WND = false;
    static final int AUTO_HINT_DELAY = 15000; //15 seconds (in milliseconds)
    private static final int HINT_DELAY = 1300; //1.3 seconds (in milliseconds)
    private static final int MAX_SHOWN_HINTS = 5;
    private static final boolean SMART_AUTO_TAP = true;
    private static final int FTUE_SEED = 25904;
    private static final int ONBOARDING_SEED = 25904;
    public static final int MAX_SOUND_STREAMS = 8;

    public final static int CELL_COUNT = 4;
    public final static int FOUNDATION_COUNT = 4;
    public final static int TABLEAU_COUNT = 8;
    public final static int TABLEAU = 0;
    /**
     * Index offsets into a combined stack numbering: tableaus take 0..7, cells 8..11 (TABLEAU +
     * TABLEAU_COUNT) and foundations 12..15 (CELL + CELL_COUNT). Changing a count means shifting
     * the offsets after it.
     */
    public final static int CELL = 8;
    public final static int FOUNDATION = 12;
    public static final int MAX_CELEBRATION_INTENSITY = 9;

    private static final String ADPARAMS_CROSS_PROMO_TRAY_BADGE_STRING_ID = "TrayBadgeStringID";
    private static final String TRAY_BADGE_VIEWED_ID = "TrayBadgeViewedID";
    private static final String HAS_GAME_EVER_BEEN_DEALT_KEY = "hasGameEverBeenDealt";
    private static final String DONT_INCREMENT_GID_KEY = "DontIncrementGid";

    /**
     * Deal numbers treated as unwinnable. Every entry lies within MIN_GAME_NUM..MAX_GAME_NUM.
     */
    public static final long[] IMPOSSIBLE_GAME_NUMS = {11982, 146692, 186216, 455889, 495505, 512118, 517776, 781948};
    private static final int TRAY_BADGE_DAYS_SINCE_INSTALL_DELAY = 3; // Show the tray badge after 3 days

    public static Boolean isClassic;
    public static boolean stackMoved = false;
    public static boolean undoPressed = false;
    public static int numTabCells;
    public static boolean isNewInstall = false;

    static boolean isLandscape;
    static boolean autoHintActive = false;
    private static boolean solutionPlaying = false;

    public static FreeCell activity;
    private static CardStack[] allStacks;
    private static Stack<Move> undos;
    private static ImageView toolbarTab;
    private static ImageView toolbarTabArrow;
    private static Toolbar toolbar;
    private static int toolbarTabYPosition;

    private static WhatsNewDialog wnd = null;
    private static int moves;
    private static TextView movesTextValue;
    private static int highlightDelay = 8000;
    private static int highlightDuration = 2500;
    private static int highlightMoveCount = 1;
    private static boolean onBoardingHintActive = false;
    public static boolean onBoardingInProgress = false;
    public static boolean onBoardingTapMoveActive = false;
    public static boolean onBoardingUndoAllowed = false;
    public static boolean onBoardingDealInProgress = false;
    public static boolean onBoardingDealEmptyTableauPageShown = false;

    public static int heightPixels;
    public static int widthPixels;
    private static float density;
    public static boolean dealing;
    public static int cardW;
    public static int cardH;
    public static int animationsAndSounds;
    public static boolean sounds;
    public static boolean useNewSounds;
    public static boolean showCongrats;
    public static int celebrationIntensityLevel;
    public boolean highestIntensity;
    public static Context context;
    public static StatsDB statsDB;
    private boolean gameOver;
    private boolean gameCompleted;

    public static SFLXmlLayout inGameXmlLayout, animXmlLayout;
    private static CardStack highlightCardStackSource;
    private static CardStack highlightCardStackDest;

    protected Deck deck;
    public Card[] cards;
    private CellStack cells[];
    private FoundationStack foundations[];
    private TableauStack[] tableaus;
    private TableauStack t = null;

    private boolean orientationChanged;
    private int hintNum;
    private Stack<HintMove> hintMoves;

    private Card c;
    private Card prevCard;
    private int offsetX;
    private int offsetY;
    private int prevX;
    private int prevY;
    private long prevDownTime;
    private int moved;
    boolean isLegal;

    public Resources resources;
    public ImageManager imageManager;
    private int tolerance;
    private int backgroundIndex;
    private Boolean HW_ACCELERATION_ENABLED;

    private boolean paused;
    public boolean completing;
    private boolean useAutoHints;
    private boolean hintsActive;
    private boolean autoCompleteAsked;
    private boolean noUsefulMoves;
    private int cardCount;
    private int trueCount;
    public int dpi;
    private int downX;
    private int downY;
    public boolean showDimming;
    private boolean movedTooFar;
    private boolean tapMove;
    private boolean timerStarted;
    private boolean timerPaused;
    private long gameTimeElapsed;
    private long gameTimeStarted;
    private String uuid;
    private long seedNum;
    private String alias;
    private boolean dontIncrementGid;
    private SFLCrossPromoTray2 crossPromoTray;
    private String crossPromoTrayBadgeString;
    public boolean crossPromoTrayBadged;
    private boolean showToast;

    private boolean replay;
    private boolean avoidLoadingCustomBackground = false;
    private boolean hasGameEverBeenDealt = true;
    private int congratsTime = 0;
    private int placedLeaderboardCount = 0;
    private String winText = "";

    public int mh;
    public int mw;
    private int cachedUpdateXmlHeight;
    private int cachedUpdateXmlWidth;
    private int headerHeight;

    private ViewGroup main;
    private ViewGroup toolbarLayout;
    private ImageView headerView;
    private TextView gameLabel;
    private TextView hintLabel;
    private ObjectAnimator hintLabelAnimator;
    private TextView movesLabel;
    private TextView msgLabel;
    private TextView scoreLabel;
    private TextView scoreTextValue;
    private TextView timeLabel;
    private TextView timeTextValue;
    private ImageView settingsButton;
    private TextView settingsLabel;
    private ImageView winningButton;
    private TextView winningLabel;
    private boolean shouldShowSettingsButtonOverlay;
    private boolean shouldShowWinningButtonOverlay;
    private TutorialOverlayScreen currTutorialOverlayScreen;
    private Score score;

    ImageButton solFastFwd;
    ImageButton solFwd;
    ImageButton solPause;
    ImageButton solPlay;
    ImageButton solStop;
    private SolutionPlayer solutionPlayer;

    private CardGroup movingCardGroup = null;

    private SoundPool soundPool;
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
    private int lastAutoCompleteStreamPlayed;
    private int autoCompleteSound;
    private int classicCardMoveSound;
    public boolean soundsLoaded;
    private int lastStreamPlayed;

    private Handler handler;
    private Handler handler2;
    private Handler autoHintsHandler;

    private Handler cleanupHandler;

    private WinningAnimation winAnim;

    private Drawable spadeParticleDrawable;
    private Drawable diamondParticleDrawable;
    private Drawable heartParticleDrawable;
    private Drawable clubParticleDrawable;
    private Drawable redGlowDrawable;
    private Drawable blackGlowDrawable;
    private ArrayList<ImageView> spadeParticles;
    private ArrayList<ImageView> diamondParticles;
    private ArrayList<ImageView> heartParticles;
    private ArrayList<ImageView> clubParticles;

    private boolean loadingSounds = false;
    private boolean newSoundsLoaded = false;
    int tempnum = 0;
    int count = 0;
    long millisecondsBeforeReset = 8000;//ms
    long lastIntensityChangeTime = SystemClock.elapsedRealtime();

    // Auto-completion: moves one card to a foundation per tick until no more can go
    private Runnable cleanupTask = new Runnable() {
        @Override
        public void run() {
            // A tick that runs after completion was cleared does nothing. Stopping only needs the
            // flag reset.
            if (!completing) return;
            // Pausing cancels an unfinished completion and lets it be offered again. After the
            // game is completed, ticks keep running even while paused.
            if (paused && !gameCompleted) {
                completing = false;
                autoCompleteAsked = false;
                return;
            }
            for (int i = 0; i < TABLEAU_COUNT; i++) {
                Card card = tableaus[i].getLastCard();
                if (card != null) {
                    for (int j = 0; j < FOUNDATION_COUNT; j++) {
                        // The true argument goes to the foundation's own add. A false result means
                        // the card does not fit that foundation, and the next one is tried.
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
            for (int i = 0; i < FOUNDATION_COUNT; i++) {
                foundations[i].repaint();
            }
            checkGameOver();
            try {
                cleanupHandler.removeCallbacks(cleanupTask);
            } catch (Exception e) {
            }
            // The handler is dropped when completion ends. Whatever starts completion again must
            // give cleanupHandler a fresh Handler before posting, or the post fails on null.
            cleanupHandler = null;
            completing = false;
        }
    };

    /**
     * Read during construction, before the constructor body runs. It holds the orientation the
     * view was created in.
     */
    private int oldOrientation = getResources().getConfiguration().orientation;

    private Runnable finishDealTask = new Runnable() {
        @Override
        public void run() {
            finishDeal();
        }
    };

    // Repeatedly lays out the cards every 10 ms while handler2 is set
    private Runnable Task = new Runnable() {
        @Override
        public void run() {
            layoutCards2();
            if (handler2 != null) {
                handler2.postDelayed(this, 10);
            }
        }
    };

    /**
     * -1 means no previous move has been recorded yet.
     */
    private int prevMoveColor = -1;
    private int prevMoveRank = -1;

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

    private Runnable TimerTask;
    private Runnable AutoHintStartTask;
    private long debugLastHintTime;
    private Runnable HintTimerTask;
    private Runnable HintTextTask;
    private Runnable learnToPlayPromptRunnable;
    private Runnable showOnBoardingInSettingsPromptRunnable;
    private Runnable promptGameInProgressPromptRunnable;
    private Runnable dismissPromptRunnable;
    private Runnable OnBoardingHighlightTask;
    private int orientation;

    public MWView(Context mContext, AttributeSet aSet) {
        super(mContext, aSet);

        // Burst tuning ranges. Each MIN must not exceed its MAX: 8–16 particles, arc 5–20,
        // distance 20–40, duration 900–1400 ms, scale 0.9–1.9.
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

        // Shows an auto hint only when nothing else owns the board. Hints, onboarding, dealing,
        // completion, pause and game over all block it.
        AutoHintStartTask = new Runnable() {
            @Override
            public void run() {
                if (useAutoHints && !autoHintActive && !onBoardingInProgress && !hintsActive && !gameOver
                        && !dealing && !completing && !paused) {
                    try {
                        // Wait until the auto hint delay has passed since the last ad
                        if (FreeCell.appInstance != null && FreeCell.appInstance.adControl != null) {
                            int timeSinceLastAd = (int) (SystemClock.uptimeMillis()
                                    - FreeCell.appInstance.adControl.getLastAdTime());
                            if (timeSinceLastAd < AUTO_HINT_DELAY) {
                                autoHintsHandler.postDelayed(AutoHintStartTask, AUTO_HINT_DELAY - timeSinceLastAd);
                                return;
                            }
                        }
                        // Only tableau moves are collected for the auto hint. Only the first one
                        // glows, and it is not animated as a move.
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
                // The guard covers the first run (hintNum 0) and a list that shrank since the last
                // run.
                if (hintNum > 0 && hintMoves.size() > hintNum - 1) {
                    HintMove previousHint = hintMoves.get(hintNum - 1);
                    previousHint.remove(main);
                }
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
                    // Removes every hint from hintNum up to the end of the list, so no leftover
                    // views stay in main.
                    for (int i = hintNum; i < hintMoves.size(); i++) {
                        hintMoves.get(i).remove(main);
                    }
                    resetAutoHintTimer();
                } else {
                    HintMove hm = hintMoves.get(hintNum);
                    showMove(hm);
                }
            }
        };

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

        // If a game is in progress, the player is asked about it first. Otherwise onboarding
        // starts directly. On a new install, the first visit here turns on movable-card
        // highlighting. It is stored both in FreeCell.settings and in the default preferences read
        // by the settings check box. Because the key then exists, later visits leave the user's
        // choice alone.
        learnToPlayPromptRunnable = new Runnable() {
            @Override
            public void run() {
                if (!gameOver) {
                    promptGameInProgress();
                } else {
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

        // Stores the key as false, so a later learn-to-play run on this install no longer forces
        // highlighting on.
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

        promptGameInProgressPromptRunnable = new Runnable() {
            @Override
            public void run() {
                startOnBoarding();
            }
        };

        // Intentionally empty, so dismissing the prompt does nothing further.
        dismissPromptRunnable = new Runnable() {
            @Override
            public void run() {
            }
        };

        // Repeats the onboarding hint highlight while onboarding is running
        OnBoardingHighlightTask = new Runnable() {
            @Override
            public void run() {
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

        // -1 here means not yet set. A real value replaces it later.
        orientation = -1;
        animationsAndSounds = -1;
    }

    /**
     * Builds a fixed pool of MAX_PARTICLES_PER_BURST (16) views per suit, so even the largest
     * burst needs no new views at run time. main must already be set, because the views are added
     * to it here. Each view is added with zero width and height at (-1, -1), so nothing shows
     * until a burst positions and sizes it.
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

        // Four views per pass, one per suit. That gives 4 × 16 = 64 child views added to main by
        // one call. Calling this again adds another full set.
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

}
