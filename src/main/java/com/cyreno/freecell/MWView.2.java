package com.cyreno.freecell;

import android.content.Context;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;
import android.widget.TextView;
import com.cyreno.sfl.common.CrossPromo;
import com.cyreno.sfl.common.SFLCrossPromoTray2;
import com.cyreno.sfl.common.SFLEvent;
import com.cyreno.sfl.common.SFLEventManager;
import com.cyreno.sfl.common.SFLFlurryEventQueue;
import com.cyreno.sfl.common.SFLSurveyPrompter;
import com.cyreno.sfl.common.Shared;
import com.cyreno.sfl.progression.SFLProgressionSounds;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

public class MWView extends View implements MediaPlayer.OnErrorListener, AnimationManager.AnimationListener {
	public static FreeCell activity;

	private ViewGroup main, toolbarLayout;
	private static Toolbar toolbar;

	private static int moves;
	private int backgroundIndex;
	public int dpi;

	public static Context context;
	public Resources resources;
	private static float density;
	public static int widthPixels;
	public static int heightPixels;

	public Card[] cards;
	private int cardCount;

	public int mw, mh;

	public static StatsDB statsDB;

	public static boolean sounds;
	public static boolean useNewSounds;
	public static int cardW, cardH;
	public static boolean stackMoved;

	public static boolean dealing;
	private long seedNum;

	public static boolean undoPressed;
	public static int celebrationIntensityLevel;

	public static int animationsAndSounds;
	private SoundPool soundPool;
	private MediaPlayer oldDealSound, newDealSound;
	public boolean soundsLoaded = false;
	private int classicCardMoveSound;
	private boolean loadingSounds = false;
	private boolean newSoundsLoaded = false;

	private static CardStack[] allStacks;
	private FoundationStack[] foundations;
	private CellStack[] cells;
	private TableauStack[] tableaus;
	private TableauStack t = null;
	private static Stack<Move> undos;
	private Stack<HintMove> hintMoves;
	private MediaPlayer shuffleSound;
	private int shakeSound;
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
	private int tapMoveSound;
	private int dropCardSound;
	private int undoSound;
	private int autoCompleteSound;

	protected Deck deck;
	private boolean gameOver;
	public boolean completing;

	private Score score;

	private TextView gameLabel;
	private TextView movesLabel;
	private TextView timeLabel;
	private TextView scoreLabel;

	private TextView msgLabel;
	private TextView hintLabel;

	private TextView scoreTextValue;
	private TextView movesTextValue;
	private TextView timeTextValue;

	private SFLCrossPromoTray2 crossPromoTray;
	public boolean crossPromoTrayBadged;
	private boolean hasGameEverBeenDealt = true;
	private boolean replay;
	private boolean timerStarted;

	private Boolean HW_ACCELERATION_ENABLED;
	public ImageManager imageManager;

	int tempnum = 0;
	int count = 0;

	private void loadSounds() {
		if (sounds) {
			// animationsAndSounds == 1 selects the extended sound set; the classic set is loaded
			// in every case when sounds are on.
			if (!loadingSounds && (!soundsLoaded || (!newSoundsLoaded && ((animationsAndSounds == 1))))) {
				loadingSounds = true;
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							// Re-checked on the worker thread because the settings may have
							// changed between scheduling and running; the outer check on the
							// calling thread guards only against starting a second loader while
							// one is running.
							if (sounds && (!soundsLoaded || (!newSoundsLoaded && (animationsAndSounds == 1)))) {
								// The classic sounds are loaded once per view; later calls load
								// only the new sound set when animationsAndSounds switches to 1.
								if (!soundsLoaded) {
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

						// Cleared outside the try so a failed load does not block every later
						// loadSounds call.
						loadingSounds = false;
					}
				}).start();
			}

			SFLProgressionSounds.init();
		}
	}

	public static boolean isNewInstall = false;
	public static boolean onBoardingDealInProgress = false;
	private Runnable finishDealTask = new Runnable() {
		public void run() {
			finishDeal();
		}
	};

	private static final int MAX_CELEBRATION_INTENSITY_LEVEL = 9;

	public void incrementCelebrationIntensityLevel() {
		long now = SystemClock.elapsedRealtime();
		// The level falls back to 0 when more than millisecondsBeforeReset (8000 ms) pass between
		// increments, so a streak must continue within 8 seconds to keep building.
		if (now - lastIntensityChangeTime > millisecondsBeforeReset) {
			celebrationIntensityLevel = 0;
		}
		lastIntensityChangeTime = now;
		// Clamped to MAX_CELEBRATION_INTENSITY_LEVEL: at level 9 a further increment stays 9.
		celebrationIntensityLevel = celebrationIntensityLevel + 1 <= MAX_CELEBRATION_INTENSITY_LEVEL ? celebrationIntensityLevel + 1
				: MAX_CELEBRATION_INTENSITY_LEVEL;
	}

	long millisecondsBeforeReset = 8000;
	long lastIntensityChangeTime = SystemClock.elapsedRealtime();

	public void decrementCelebrationIntensityLevel() {
		lastIntensityChangeTime = SystemClock.elapsedRealtime();
		// Never drops below 0; it also refreshes the timestamp so a decrement counts as activity
		// for the reset window.
		celebrationIntensityLevel = celebrationIntensityLevel - 1 < 0 ? 0 : celebrationIntensityLevel - 1;
	}

	/**
	 * density is dpi / 160, so at 480 dpi (density 3.0) 300 px becomes 100 dp. Only valid after
	 * setMain has set density.
	 */
	private static float convertToDp(float px) {
		return px / density;
	}

	private int convertToPixel(float dp) {
		return Math.round(density * dp);
	}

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

		// Some platform versions can throw here; the view still works without a hardware layer, so
		// the failure is ignored and the real state is read on the next line.
		try {
			this.setLayerType(View.LAYER_TYPE_HARDWARE, null);
		} catch (final Throwable e) {
		}

		HW_ACCELERATION_ENABLED = this.isHardwareAccelerated();

		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		dpi = metrics.densityDpi;
		// Android's baseline density is 160 dpi, so 320 dpi gives a density of 2.0.
		density = dpi / 160.0f;

		final Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		widthPixels = display.getWidth();
		heightPixels = display.getHeight();
		Log.d("DPI", "WIDTH = " + widthPixels + "HEIGHT = " + heightPixels);
		// Width and height are stored as the short and long side regardless of the current
		// orientation, so later sizing does not change when the device rotates.
		if (widthPixels > heightPixels) {
			int temp = heightPixels;
			heightPixels = widthPixels;
			widthPixels = temp;
		}

		resources = context.getResources();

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

		// Index layout of allStacks: 0-7 tableaus, 8-11 free cells, 12-15 foundations. Each stack
		// receives the same index as its id, so the ranges must stay in step with the loops below.
		allStacks = new CardStack[16];

		tableaus = new TableauStack[8];
		for (int i = 0; i < 8; i++) {
			tableaus[i] = new TableauStack(getContext(), imageManager, i + 0, undos);
			allStacks[0 + i] = tableaus[i];
			main.addView(tableaus[i]);
		}
		cells = new CellStack[4];
		for (int i = 0; i < 4; i++) {
			cells[i] = new CellStack(getContext(), imageManager, i + 8, undos);
			allStacks[8 + i] = cells[i];
			main.addView(cells[i]);
		}
		foundations = new FoundationStack[4];
		for (int i = 0; i < 4; i++) {
			foundations[i] = new FoundationStack(getContext(), imageManager, i + 12, undos);
			allStacks[12 + i] = foundations[i];
			main.addView(foundations[i]);
		}
		// Cards are added after the stacks so they draw above them; the initial 43x64 size is
		// replaced once layout runs.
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

		// Base text size is 5% of the short side in dp, capped at 23: a 360 dp wide screen gives
		// 18, and a 600 dp wide one gives 23 instead of 30.
		final float ts = Math.min(convertToDp(Math.min(heightPixels, widthPixels)) * 0.05f, 23);
		msgLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ts * 1.4f);
		hintLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ts * 1.2f);

		// Falls back to the activity's size only when no view size has been set yet.
		if (mw == 0 || mh == 0) {
			mw = FreeCell.width;
			mh = FreeCell.height;
		}

		initXmlLayout();
		updateXmlLayoutDimensions();

		FreeCell.appInstance.initCrossPromo();

		toolbarLayout = (ViewGroup) main.findViewById(R.id.toolbar);
		toolbar = new Toolbar(context, toolbarLayout, mw, mh, activity);

		if (CrossPromo.instance().isTrayEnabled()) {
			crossPromoTray = new SFLCrossPromoTray2(FreeCell.appInstance, (AbsoluteLayout) main, R.string.moreGames);
			crossPromoTrayBadged = shouldShowCrossPromoBadge();

			if (crossPromoTrayBadged) {
				toolbar.addBadge(Toolbar.ToolbarButtonType.MORE_GAMES, "1");
			}
		}

		toolbar.show(false);

		if (deck.playingAWinner || deck.playingASelected) {
			seedNum = deck.getGid();
			updateGameLabel();
		}

		Progression.refreshBadges();

		// loadGame may restore a game in progress, which sets gameOver and fills undos; the checks
		// below depend on that having run first.
		loadGame();

		dimCards();

		if (isNewInstall) {
			setHasGameBeenDealt(false);

			FreeCell.settings.edit().putBoolean("whatsnew-5", false).apply();
		} else {
			hasGameEverBeenDealt = FreeCell.settings.getBoolean("hasGameEverBeenDealt", true);
		}

		toolbar.setSounds(sounds);

		invalidate();

		whatsNew();

		boolean startedFromGoalNotification = false;
		if (FreeCell.appInstance.getIntent() != null) {
			Bundle extras = FreeCell.appInstance.getIntent().getExtras();
			// Notification id 2 marks a launch from a goal notification, which opens goals instead
			// of the play menu.
			startedFromGoalNotification = extras != null && extras.getInt("NotificationIDKey", -1) == 2;
		}

		celebrationIntensityLevel = 0;

		if (!undos.isEmpty()) {
			toolbar.showUndo();
			toolbar.enableUndoButton();
		}
		// A new install with no saved game starts straight into game 25904 and keeps the gid from
		// advancing for this deal.
		if (isNewInstall && gameOver) {
			Shared.post(new Runnable() {
				@Override
				public void run() {
					// Posted so the deal runs after setMain returns and the layout is in place.
					deal(25904, false);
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

		SFLSurveyPrompter.instance().attemptShowSurveyPrompt();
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

	private void setMsg(String msg) {
		int width = mw;
		if (mw > mh) {
			// In landscape the message is narrowed by two card widths plus four 5 dp gaps so it
			// does not run under the side columns.
			width -= (getCardW() * 2 + convertToPixel(5) * 4);
		}

		final int x = mw / 2 - width / 2;
		// Placed one text height above the centre line.
		final int y = mh / 2 - (int) msgLabel.getTextSize();
		msgLabel.setLayoutParams(new AbsoluteLayout.LayoutParams(width, AbsoluteLayout.LayoutParams.WRAP_CONTENT, x, y));
		msgLabel.setText(msg);
		msgLabel.setGravity(Gravity.CENTER_HORIZONTAL);
	}

	public void deal(int gameID, boolean playingWinner) {
		seedNum = gameID;
		deal(playingWinner, true, false);
	}

	public void deal(boolean playingWinner, boolean playingSelected, boolean replay) {
		this.replay = replay;

		// A deal is refused while auto-complete is running; dealing is cleared so nothing waits
		// for a deal that will not happen.
		if (completing) {
			dealing = false;
			return;
		}

		setDontIncrementGid(false);

		// When no winning deal is available, a random game id is played as a numbered game
		// instead, and the gid is not advanced.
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

		// Leaving an unfinished game counts it as a loss before the cards are cleared.
		if (!gameOver) {
			loseCurrentGame();
		}

		clearCards();

		// All four free cells start empty on every deal.
		CellStack.numFreeCells = 4;
		count = 0;
		tempnum = 0;
		cardCount = 0;
		dealing = true;
		onBoardingDealInProgress = false;

		if (playingSelected) {
			if (playingWinner && deck.getASelectedWinner((int) seedNum)) {
				deck.setShouldDisplayGreyStar(false);
			} else {
				deck.setPlayingAWinner(false);
				deck.setShouldDisplayGreyStar(Shared.isNetworkAvailable());

				// The first-ever deal of game 25904 is sorted with a special flag; any later deal
				// of the same id uses the normal order.
				boolean isFirstDeal = !hasGameEverBeenDealt && seedNum == 25904L;
				deck.sortCards(seedNum, isFirstDeal);
			}
		} else if (playingWinner) {
			seedNum = deck.getGid();
		} else if (!replay) {
			deck.shuffle();
		}

		// A replay keeps the previous order and skips the shuffle sound, so it finishes at once.
		if (!replay && useNewSounds) {
			playShuffleSound();
			// do not finish deal until shuffle is done
			finishDealAfterShuffle();
		} else {
			finishDeal();
		}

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

	private void finishDealAfterShuffle() {
		Handler handler = new Handler();
		// waits for the shuffle sound before finishing the deal
		int shuffleDuration = 0;
		// With sounds off or the clip not yet loaded, the delay is 0 and the deal finishes on the
		// next message loop pass.
		if (sounds && shuffleSound != null) {
			shuffleDuration = shuffleSound.getDuration();
		}
		handler.postDelayed(finishDealTask, shuffleDuration);
	}

	private void sendGameDealtEvents() {
		sendAnalyticsGameEvent("Game dealt");

		SFLEvent e = new SFLEvent("SFL.GameDealt");
		e.setProperty("GameType", getCurrEventGameType());
		e.setProperty("IsReplay", replay);
		// Random deals report -1 from getCurrGameID, so GameID is sent only for numbered or
		// winning games.
		if (getCurrGameID() > 0L) {
			e.setProperty("GameID", getCurrGameID());
		}

		SFLEventManager.instance().sendEvent(e);
	}

	public long getCurrGameID() {
		// A random deal has no reproducible id, so -1 is returned.
		return ((!deck.playingAWinner) && (!deck.playingASelected)) ? -1L : seedNum;
	}

	public String getCurrEventGameType() {
		// Numbered takes priority over Winning when both flags are set.
		return (deck.playingASelected) ? "Numbered" : (deck.playingAWinner) ? "Winning" : "Random";
	}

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

	public void sendGamesWonXEvent(int gamesWon) {
		// Only the milestones 1 and 100 are logged; any other value is just written to the debug
		// log.
		if (gamesWon == 1 || gamesWon == 100) {
			FreeCell.logEvent("Games Won: " + Integer.toString(gamesWon));
		} else {
			Log.i("MWView", "sendGamesWonXEvent() with value: " + gamesWon + ", should only be 1 or 100");
		}
	}
}
