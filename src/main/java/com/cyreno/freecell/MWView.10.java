package com.cyreno.freecell;

import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.TextView;
import com.cyreno.sfl.common.SFLApp;
import com.cyreno.sfl.common.SFLCrossPromoTray2;
import com.cyreno.sfl.common.SFLFancyPants;
import com.cyreno.sfl.common.SFLPopupViewManager;
import com.cyreno.sfl.common.SFLXmlLayout;
import com.cyreno.sfl.common.Shared;
import java.util.Stack;

/**
 * Main game view: holds the header, score labels, toolbar tab, tableaus and on-boarding hint
 * state. Several fields are static, so the last constructed view owns them.
 */
public class MWView extends View implements MediaPlayer.OnErrorListener,
		AnimationManager.AnimationListener {

	int tempnum = 0;
	int count = 0;

	public static boolean	dealing = false;

	public static int cardW;
	public static int cardH;

	private long seedNum = 0;

	private int headerHeight;

	public static boolean sounds = false;
	public static boolean useNewSounds = false;

	private int cardCount;

	protected Deck deck;

	private ViewGroup main;

	private ImageView headerView;
	private ImageView settingsButton;
	private ImageView winningButton;
	private TextView  settingsLabel;
	private TextView  winningLabel;

	private static ImageView toolbarTab;
	private static ImageView toolbarTabArrow;
	private static int toolbarTabYPosition;
	private static Toolbar toolbar;

	private TextView scoreLabel;
	private TextView scoreTextValue;
	private TextView timeLabel;
	private TextView timeTextValue;
	private TextView movesLabel;
	private static TextView movesTextValue;
	private TextView gameLabel;

	private int cachedUpdateXmlWidth;
	private int cachedUpdateXmlHeight;

	private boolean gameOver;
	public int mw;
	public int mh;
	public static SFLXmlLayout inGameXmlLayout;		// To set custom screen layout for all devices
	public static SFLXmlLayout animXmlLayout;
	private TableauStack[] tableaus;
	private static CardStack[] allStacks;

	public boolean crossPromoTrayBadged;
	private String crossPromoTrayBadgeString;
	private SFLCrossPromoTray2 crossPromoTray;

	private TutorialOverlayScreen currTutorialOverlayScreen;

	private boolean shouldShowSettingsButtonOverlay;
	private boolean shouldShowWinningButtonOverlay;

	// Move hint stuff
	private Stack<HintMove> hintMoves;
	private Handler autoHintsHandler;

	private boolean replay;

	/**
	 * Returns null instead of throwing when allStacks is unset or the index is out of range;
	 * callers must check for null.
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

	/**
	 * Returns 0 when the toolbar is not built yet, because any failure is swallowed.
	 */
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

	/**
	 * Null when the toolbar is missing or the lookup throws.
	 */
	public Rect getToolbarButtonRect(int toolbarButtonConstant) {
		Rect toolbarButtonRect = null;

		try {
			toolbarButtonRect = toolbar.getTutorialToolbarButtonRect(toolbarButtonConstant);
		} catch (Throwable t) {
		}

		return toolbarButtonRect;
	}

	/**
	 * Null when the toolbar is missing or the lookup throws.
	 */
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
	 * Finds the first empty tableau of the eight and grows its rect outward by 4% of card width
	 * and 2.5% of card height. For a 100x140 card that is 4 px per side horizontally and 3 px
	 * vertically. Returns null when no tableau is empty or the tableaus are not set up.
	 */
	public RectF getEmptyTableauRect() 
	{
		RectF emptyTableauRect = null;

		try 
		{
			int x_buff = (int) (cardW * 0.04f), y_buff = (int) (cardH * 0.025f);
			for (int i = 0; i < 8; ++i) 
			{
				if (tableaus[i].size() == 0) 	
				{
					emptyTableauRect = new RectF(tableaus[i].getRect());
					// Negative insets enlarge the rect rather than shrinking it.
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
		
		long currentMillis = System.currentTimeMillis();
		long oldInstallMillis = FreeCell.settings.getLong("NewInstallTimestamp", 0);
		long deltaMillis = currentMillis - oldInstallMillis;
		// Integer division truncates, so 2.9 days counts as 2.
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
	 * Stores the current badge ID as viewed so the same badge is not shown again. Does nothing
	 * unless the badge is currently shown.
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
	 * The two shared layouts are static and read only once per process. The view lookups run on
	 * every call, so main must already hold these child views.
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

	private void updateXmlLayoutDimensions() {
		// Skips all the layout work unless the size has changed since the last call. The cache
		// starts at 0, so the first call with a real size always runs.
		if (cachedUpdateXmlWidth != mw ||cachedUpdateXmlHeight != mh) {

			cachedUpdateXmlWidth = mw;
			cachedUpdateXmlHeight = mh;

			inGameXmlLayout.updateScreenDimensions(mw, mh);
			animXmlLayout.updateScreenDimensions(mw, mh);
			inGameXmlLayout.setImageViewParams(headerView, "Img_InGame_Header_");

			// headerHeight comes from the params just applied, so it must be read after
			// setImageViewParams.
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

			// Both gravities are currently the same expression; landscape right-aligns the labels
			// and portrait centres them.
			int scoreLabelGravity = (mw > mh) ? Gravity.RIGHT | Gravity.CENTER_VERTICAL : Gravity.CENTER;
			int labelGravity = (mw > mh) ? Gravity.RIGHT | Gravity.CENTER_VERTICAL : Gravity.CENTER;
			scoreLabel.setGravity(scoreLabelGravity);
			timeLabel.setGravity(labelGravity);
			movesLabel.setGravity(labelGravity);
			gameLabel.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			
			scoreTextValue.setGravity(Gravity.CENTER);
			timeTextValue.setGravity(Gravity.CENTER);
			movesTextValue.setGravity(Gravity.CENTER);

			// Depends on deck, so deck must be set before the first layout update.
			updateGameLabelVisibility();
			updateWinningButtonVisibility();

			inGameXmlLayout.setImageViewParams(toolbarTab, "Img_InGame_Bar_Tab_");
			inGameXmlLayout.setImageViewParams(toolbarTabArrow, "Img_Global_Arrow_");

			// Centres the tab and its arrow horizontally within the view width.
			Shared.setAbsParamX(toolbarTab, (mw - toolbarTab.getLayoutParams().width) / 2);
			Shared.setAbsParamX(toolbarTabArrow, (mw - toolbarTabArrow.getLayoutParams().width) / 2);

			// Cached for getToolbarTabY; 0 there means the value has not been set yet.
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

	private void updateGameLabelVisibility() {
		// deck is used here without a null check, unlike updateWinningButtonVisibility.
		gameLabel.setVisibility((deck.playingAWinner || deck.playingASelected) ? View.VISIBLE : View.INVISIBLE);
	}

	private void updateWinningButtonVisibility() {
		if ((deck != null) && (deck.playingAWinner)) {
			winningButton.setVisibility(View.VISIBLE);
			// Square header buttons have no text label, so the label stays hidden even when the
			// button shows.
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

	public static int getToolbarTabY() {
		// Falls back to the screen height, placing the tab off-screen at the bottom before the
		// layout has run.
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

	public static int getToolbarOrTabCurrentY() {
		// Whichever of the toolbar and its tab sits higher on screen, since a smaller y is higher.
		return Math.min(getToolbarCurrY(), getToolbarTabY());
	}

	/**
	 * The winning-button overlay counts only while a winnable deal is in play; the settings
	 * overlay takes priority.
	 */
	private boolean anyTutorialOverlayNeedsToShow() {
		return shouldShowSettingsButtonOverlay || (shouldShowWinningButtonOverlay && deck.playingAWinner);
	}

	private void showAnyTutorialOverlaysNeeded() {
		if (shouldShowSettingsButtonOverlay) {
			showSettingsButtonOverlay();
		}
		else if (shouldShowWinningButtonOverlay && deck.playingAWinner) {
			showWinningButtonOverlay();
		}
	}

	/**
	 * The flag is cleared and saved before the overlay is shown, so it appears at most once even
	 * if the app is closed mid-overlay. On dismissal it chains to the winning overlay when that is
	 * still due.
	 */
	public void showSettingsButtonOverlay() {
		if (FreeCell.appInstance != null) {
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

	/**
	 * Sets both overlays to show again, in memory and in saved settings.
	 */
	public void debugResetTutorialOverlays() {
		shouldShowSettingsButtonOverlay = true;
		FreeCell.settings.edit().putBoolean("ShouldShowSettingsButtonOverlay", true).apply();
		shouldShowWinningButtonOverlay = true;
		FreeCell.settings.edit().putBoolean("ShouldShowWinningButtonOverlay", true).apply();
	}

	private static int highlightDelay = 8000;
	private static int highlightMoveCount = 1;
	private static CardStack highlightCardStackSource = null;
	private static CardStack highlightCardStackDest = null;
	private static boolean onBoardingHintActive = false;

	/**
	 * Deals a fixed seed so the on-boarding game always gets the same layout. Free cells are reset
	 * to 4 and any unfinished game is recorded as lost before the new deal.
	 */
	public void dealOnBoardingDeck()
	{
		CellStack.numFreeCells = 4;
		count = 0;
		tempnum = 0;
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

		seedNum = 25904;
		
		if (!gameOver) {
			// This must run before the deck flags below are reset, so the loss is recorded against
			// the previous game's state.
			loseCurrentGame();
		} 

		deck.setPlayingAWinner(false);
		deck.setShouldDisplayGreyStar(false);

		// shuffle cards
		deck.sortCards(seedNum, false);
		cardCount = 0;
		// With the new sounds the deal waits for the shuffle sound to finish; otherwise it deals
		// at once.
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
	 * Posted with no delay so the work runs on the view's UI thread after the current event. All
	 * failures inside are swallowed. A non-glow hint also schedules OnBoardingHighlightTask after
	 * highlightDelay ms; when delay is true the first animation is left to that task.
	 */
	public void showOnBoardingHighlight(final int moveCount, final CardStack source, final CardStack dest, final boolean glowOnly, final boolean delay)
	{
		this.postDelayed(new Runnable() {
			@Override
			public void run() 
			{
				try 
				{
					// Cancels any earlier hint and its pending task, so at most one on-boarding
					// hint is active and hintMoves.get(0) is the one just added.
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
	 * autoHintsHandler may still be null before the first non-glow hint; the catch covers that.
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
		// -1 makes onBoardingHintIsValid return false until a new hint is set.
		highlightMoveCount = -1;
		highlightCardStackSource = null;
		highlightCardStackDest = null;
	}

	public boolean onBoardingHintIsValid()
	{
		return (highlightMoveCount > 0 && highlightCardStackSource != null && highlightCardStackDest != null);
	}

	// Posted highlightDelay ms after a non-glow on-boarding highlight is shown
	private Runnable OnBoardingHighlightTask;
}
