/*
 * Runs FreeCell's main activity. On creation it reads settings, measures the screen to size the
 * cards, and starts play services, the rating and tell-a-friend prompters and the ad controller,
 * then inflates the main layout once and hands it to the game view. Later it swaps that layout for
 * the Google Play games or winning deal screen and back through setMainContentView, holding queued
 * game-screen actions until the game screen is active and not paused. A win runs as a chain: the
 * "you win" animation, the view's card animation, then continueEndGameFlow steps through
 * progression screens by the static endGameStep before the results screen, whose close picks the
 * next deal or prompt. Most state is static so other classes can reach it without the activity. A
 * main-looper timer, armed by startProcessKillTimer and cancelled by clearProcessKillTimer, ends
 * the process when it runs out.
 */
package com.cyreno.freecell;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;

import com.cyreno.advertising.AdControl2;
import com.cyreno.advertising.AdParams2;
import com.cyreno.advertising.MWActivity;
import com.cyreno.sfl.common.CrossPromo;
import com.cyreno.sfl.common.CrossPromoButtonData;
import com.cyreno.sfl.common.MWImage;
import com.cyreno.sfl.common.SFLApp;
import com.cyreno.sfl.common.SFLFancyPants;
import com.cyreno.sfl.common.SFLFlurryEventQueue;
import com.cyreno.sfl.common.SFLPlayMenu;
import com.cyreno.sfl.common.SFLPopupViewManager;
import com.cyreno.sfl.common.SFLStatsScreen;
import com.cyreno.sfl.progression.SFLGoalManager;
import com.cyreno.sfl.progression.SFLGoalSlot;
import com.cyreno.sfl.progression.SFLProgressionManager;
import com.google.android.gms.games.achievement.Achievement;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * The game's main activity. It owns the settings, the screen metrics and card size, the game view
 * (MWView, declared in the main layout), the play menu and results screen shown over it, the
 * Google Play games and winning deal screens it swaps in as its content, the ad controller, and
 * the process kill timer that ends the process when no activity of the app has come back for a
 * while.
 */
public class FreeCell extends Activity implements ToolbarListener, MWActivity,
		PlayServices.PlayServicesListener, SFLPlayMenu.SFLPlayMenuListener
{
	private static final String TAG = "FreeCell";

	// 0 = Google store build, 1 = Amazon store build
	public static final int STORE = 0;

	// host prefix of the deal and stats servers
	public static String serverName = "www";

	// name of the ad parameter set of this app

	// settings key holding the time the current version was first run
	private static final String CURR_VERSION_FIRST_RUN_TIME = "CurrVersionFirstRunTime";

	// the process is ended when no activity of the app resumes within this time
	private static final long PROCESS_KILL_TIMEOUT = 15 * 60 * 1000L;

	/**
	 * Request code of the alias config screen; onActivityResult handles results with this code
	 * itself and does not pass them on to play services or the ad controller.
	 */
	private static final int REQUEST_ALIAS = 7001;

	/**
	 * The current activity, set in onCreate and cleared in onDestroy only by that same instance,
	 * so an older instance destroyed late does not clear a newer one. Static helpers check it for
	 * null because they can run while no activity exists.
	 */
	public static FreeCell appInstance;
	/**
	 * The game view, looked up from the main layout at the end of onCreate; it is null before that
	 * and after onDestroy, which is why every caller tests it first.
	 */
	public static MWView mwview;
	public static SharedPreferences settings;
	public static AdParams2 adParams;
	public static AnimationManager animationManager;
	public static AppRater appRater;
	public static TellAFriendPrompter friendPrompter;
	public static PlayServices playServices;
	public static View congratsDim;

	public static boolean congratsOff;
	public static boolean blocked;			// true while the win animation runs
	public static boolean landscape;
	public static boolean smallScreen;
	public static int width, height;		// size of the game view
	public static int cardW;				// card width in portrait
	public static int cardFacePortrait;		// card width that picks the card face artwork
	public static int tafs, tafp;			// tell a friend from settings / from the prompt

	public AdControl2 adControl;

	/**
	 * Set in onResume and onPause; it holds back runGameScreenActions and stops adDismissed from
	 * resuming the view while the activity is in the background.
	 */
	private static boolean paused;
	/**
	 * Non-null only while the menu is on the popup manager; showPlayMenu refuses a second menu,
	 * and hidePlayMenu and onDismissed set it back to null.
	 */
	private static SFLPlayMenu playMenu;
	private static ResultsScreen resultsScreen;
	private static YouWinAnimation youWinAnimation;

	/**
	 * Created on first use and bound to the main looper, so the kill task runs on the UI thread
	 * whatever thread arms the timer.
	 */
	private static Handler processKillHandler;
	/**
	 * Multiplies PROCESS_KILL_TIMEOUT for the next arming; with 3 the timer runs 45 minutes.
	 * clearProcessKillTimer puts it back to 1.
	 */
	private static int processKillTimeoutFactor = 1;
	/**
	 * Weak, so a pending timer does not keep the activity the user left from being collected.
	 */
	private static WeakReference<Activity> processKillActivity;

	/**
	 * How far the end-of-game chain has got, from 0 to 5. Each step stores its number before it
	 * shows its screen, so when that screen calls back the chain goes on at the next step and does
	 * not show it again.
	 */
	private static int endGameStep;

	/**
	 * Inflated once and kept, so the game view and its state survive the other screens replacing
	 * the content.
	 */
	private ViewGroup mainLayout;
	private Gaming gaming;
	/**
	 * Set before the Gaming screen is built, so a screen that fails can clear it (through
	 * setMainContentView) while still inside its constructor.
	 */
	private boolean showingGaming;
	private WinGame winGame;
	private boolean fullscreen;
	/**
	 * Set by setNoStartStop before an ad opens its own screen; onStop then skips play services and
	 * the next onStart clears the flag without calling them, so the ad's round trip is not taken
	 * as the user leaving.
	 */
	private boolean noStartStop;
	/**
	 * One-shot callbacks: adDismissed and adRewarded clear each field before running what it held.
	 */
	private Runnable onAdDismissedAction;
	private Runnable onAdRewardedAction;
	/**
	 * Actions that must wait for the game screen, kept in the order they were added.
	 */
	private final List<Runnable> gameScreenActions = new LinkedList<Runnable>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content is set, so this comes before
		// super.onCreate and setMainContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		// Set first, because getMetrics and the helpers started below read appInstance.
		appInstance = this;
		// Cleared so nothing uses a view from an earlier instance until this instance looks up its
		// own at the end of onCreate.
		mwview = null;
		settings = getSharedPreferences("MWFreeCell", Context.MODE_PRIVATE);

		// The listener is set once per process; a later instance keeps the first one.
		if (SFLApp.getListener() == null) {
			SFLApp.setListener(new SFLAppListener());
		}

		// screen metrics and card size
		width = calculateWidth();
		// Width and height come from the activity's own display metrics, since appInstance is
		// already set.
		height = calculateHeight();
		landscape = width > height;
		// A short side under 300 dp counts as small: 720 px at density 2 is 360 dp, so not small;
		// 600 dp and over is passed on as a large device.
		smallScreen = Math.min(width, height) / calculateDensity() < 300;
		SFLFancyPants.calcAssetSizeForDevice(width, height, Math.min(width, height) / calculateDensity() >= 600);
		// Only the width is kept. For a 1080 px short side it is (int)(1080 × 0.115) = 124.
		cardW = determineCardSizePortrait()[0];
		// Must follow cardW, since chooseCardFace copies it into cardFacePortrait.
		chooseCardFace(settings.getString("cfValue", "STD_BOLD"));

		// Needs settings loaded and has to run before ABTestHelper.initialize, which reads the
		// result.
		MWView.isNewInstall = checkNewInstall();

		animationManager = new AnimationManager();

		playServices = new PlayServices();
		playServices.onCreate(this, this);

		friendPrompter = new TellAFriendPrompter(this, 3, 7, 5);
		friendPrompter.appLaunched();
		appRater = new AppRater(this, 3, 7, 5);
		appRater.appLaunched();

		// Throwable is caught so an ad SDK that fails to start does not stop the game; adControl
		// and adParams then stay null, and every user of them tests for that.
		try {
			adControl = new AdControl2(this, getString(R.string.adparams_app_name), null, true, false);
			adParams = adControl.getAdParams();
		} catch (Throwable t) {
			Log.e(TAG, "Ad controller not started", t);
		}

		ABTestHelper.initialize(MWView.isNewInstall);
		UAEventTracking.connect(this);
		UAEventTracking.checkForDayXRetention(UAEventTracking.EVENT_FIRST_DAY_RETENTION);
		UAEventTracking.checkForDayXRetention(UAEventTracking.EVENT_SEVEN_DAY_RETENTION);

		Progression.init();

		// Fullscreen is on unless the player turned it off.
		setFullscreen(settings.getBoolean(Settings.FULLSCREEN, true));

		// The layout must be the content before findViewById below, or the lookups would return
		// null.
		setMainContentView();
		mwview = (MWView) findViewById(R.id.main_view);
		congratsDim = findViewById(R.id.congratsDim);
		// The view gets the layout and the screen size measured above.
		mwview.setMain(mainLayout, width, height, this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The round trip through an ad screen is not the user leaving the app.
		if (noStartStop)
			noStartStop = false;
		else
			playServices.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		paused = false;
		if (mwview != null)
			mwview.resume();

		// The Google Play games screen, if it is showing, checks again whether it is supported on
		// this device.
		if (gaming != null)
			gaming.checkForSupport();

		// Settings asks for the Google Play games screen by setting a flag and finishing.
		if (settings.getBoolean(Settings.SHOW_GAMING_FLAG, false)) {
			// The flag is committed back to false first, so a later resume does not open the
			// screen again.
			settings.edit().putBoolean(Settings.SHOW_GAMING_FLAG, false).commit();
			gaming();
		}

		// Runs the actions queued while the activity was paused.
		runGameScreenActions();
	}

	@Override
	protected void onPause() {
		// Set before the view pauses, so actions added from here on wait for onResume.
		paused = true;
		if (mwview != null) {
			mwview.pause();
			// The game and the progression data are saved on every pause, because the process may
			// be ended without any later callback.
			mwview.saveGame();
		}
		SFLGoalManager.instance().saveData();
		SFLProgressionManager.instance().saveData();
		super.onPause();
	}

	@Override
	protected void onStop() {
		// Skipped while an ad's own screen is up; onStart then clears the flag.
		if (!noStartStop)
			playServices.onStop();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Only the instance still stored as current clears the shared statics.
		if (appInstance == this) {
			hidePlayMenu();
			resultsScreen = null;
			youWinAnimation = null;
			appInstance = null;
			mwview = null;
		}
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The alias may have changed: the game view and any open winning deal screen refresh, and
		// the result goes nowhere else.
		if (requestCode == REQUEST_ALIAS) {
			if (mwview != null)
				mwview.aliasChanged();
			if (winGame != null)
				winGame.onAliasChanged();
			return;
		}
		// Every other result goes to play services and then, if it started, the ad controller.
		playServices.onActivityResult(requestCode, resultCode, data);
		if (adControl != null)
			adControl.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		// Back is offered in turn to the ad controller, open popups, the tutorial, the Google Play
		// games screen and the winning deal screen; only if none takes it does the activity
		// finish.
		if (adControl != null && adControl.onBackPressed())
			return;
		if (SFLPopupViewManager.instance().onBackPressed())
			return;
		// In the tutorial Back steps to the previous page, taking back the move made for it; page 1 asks to leave.
		if (MWView.onBoardingInProgress && com.cyreno.tools.OnBoardingManager.currentPage != null) {
			// The stored result says whether stepping back may undo the move; on page 1 nothing is
			// undone.
			MWView.onBoardingUndoAllowed = com.cyreno.tools.OnBoardingManager.cycleToPreviousPage();
			if (MWView.onBoardingUndoAllowed && mwview != null)
				mwview.undo();
			return;
		}
		if (showingGaming) {
			gamingDone(false);
			return;
		}
		if (winGame != null) {
			winGameDone(null);
			return;
		}
		super.onBackPressed();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The winning deal screen lays its views out again for the new size.
		if (winGame != null)
			winGame.layoutViews();
	}

	/*****************************************************************************************
	 * Start-up
	 *****************************************************************************************/

	/**
	 * A new install has never run any version. The install time is kept, and the version keys are
	 * updated when a new version runs for the first time.
	 */
	private boolean checkNewInstall() {
		// An earlier run leaves either key in the settings, so a file with neither counts as a new
		// install.
		boolean newInstall = !settings.contains(Settings.LAST_RUN_VERSION_CODE) && !settings.contains("GameNum");
		long now = System.currentTimeMillis();
		SharedPreferences.Editor editor = settings.edit();
		if (newInstall)
			editor.putLong(Settings.NEW_INSTALL_TIMESTAMP, now);
		// the player's id for win reports until a nickname gives its own (MWView.aliasChanged)
		if (!settings.contains("UUID"))
			editor.putString("UUID", java.util.UUID.randomUUID().toString());

		// If the package info cannot be read, version 0 and an empty name are stored.
		int versionCode = 0;
		String versionName = "";
		try {
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
			versionCode = info.versionCode;
			versionName = info.versionName;
		} catch (Throwable t) {
		}
		// The version keys and the first run time are rewritten only on a version change: a stored
		// code of 41 while running 42 resets the first run time to now.
		if (newInstall || settings.getInt(Settings.LAST_RUN_VERSION_CODE, -1) != versionCode) {
			editor.putInt(Settings.LAST_RUN_VERSION_CODE, versionCode);
			editor.putString(Settings.LAST_RUN_VERSION_NAME, versionName);
			editor.putLong(CURR_VERSION_FIRST_RUN_TIME, now);
		}
		// commit writes synchronously, so the new keys are there for the checks that follow in
		// onCreate.
		editor.commit();
		return newInstall;
	}

	public static long getCurrVersionFirstRunTime() {
		// Returns the current time when the key was never stored.
		return settings.getLong(CURR_VERSION_FIRST_RUN_TIME, System.currentTimeMillis());
	}

	/**
	 * Puts the main game layout back as the content, after the Google Play games or winning deal
	 * screen had replaced it. The layout is inflated once, so the game view keeps its state.
	 */
	public void setMainContentView() {
		if (mainLayout == null) {
			mainLayout = (ViewGroup) getLayoutInflater().inflate(R.layout.main, null);
		} else {
			// A view that still has a parent cannot be added again (setContentView would throw),
			// so it is taken off the content it was placed in before.
			ViewParent parent = mainLayout.getParent();
			if (parent instanceof ViewGroup)
				((ViewGroup) parent).removeView(mainLayout);
		}
		setContentView(mainLayout);
		// Whichever other screen was up is forgotten, so the game screen counts as active again.
		gaming = null;
		showingGaming = false;
		winGame = null;
		// Actions held while another screen was showing run now.
		runGameScreenActions();
	}

	public ViewGroup getViewGroup() {
		return mainLayout;
	}

	public void initCrossPromo() {
		// The more games tray lists the maker's other games, and the toolbar shows its button in
		// place of the settings button.
		ArrayList<CrossPromoButtonData> apps = new ArrayList<CrossPromoButtonData>();
		// Each tray entry gives a key, a title, the package to open and the image of its button.
		apps.add(new CrossPromoButtonData("solitaire", R.string.solitaire, "com.cyreno.solitaire", CrossPromoButtonData.ButtonType.TRAY, new MWImage(R.drawable.cross_promo_solitaire)));
		apps.add(new CrossPromoButtonData("spider", R.string.spider, "com.cyreno.spider", CrossPromoButtonData.ButtonType.TRAY, new MWImage(R.drawable.cross_promo_spider)));
		// The key list "solitaire spider" matches the keys of the two entries above.
		CrossPromo.instance().init(true, false, "solitaire spider", "", apps);
	}

	/*****************************************************************************************
	 * Screen metrics and card size
	 *****************************************************************************************/

	private static DisplayMetrics getMetrics() {
		DisplayMetrics metrics = new DisplayMetrics();
		// Uses the activity's display when there is one; before any activity exists, the
		// system-wide metrics.
		if (appInstance != null)
			appInstance.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		else
			metrics.setTo(Resources.getSystem().getDisplayMetrics());
		return metrics;
	}

	public static int calculateWidth() {
		return getMetrics().widthPixels;
	}

	public static int calculateHeight() {
		return getMetrics().heightPixels;
	}

	public static double calculateDensity() {
		return getMetrics().density;
	}

	// screen diagonal in inches
	public static double calculateScreenDiagonal() {
		DisplayMetrics dm = getMetrics();
		// Size in inches from pixels and dpi: 1080 × 1920 px at 400 dpi is 2.7 by 4.8, so the
		// diagonal is √(7.29 + 23.04) ≈ 5.5.
		double x = dm.widthPixels / (double) dm.xdpi;
		double y = dm.heightPixels / (double) dm.ydpi;
		return Math.sqrt(x * x + y * y);
	}

	public static int getWidth() {
		// The size stored in onCreate is used unless it is still 0.
		return width > 0 ? width : calculateWidth();
	}

	public static int getHeight() {
		return height > 0 ? height : calculateHeight();
	}

	/**
	 * In portrait eight tableau columns and the row of four cells plus four foundations share the
	 * short side of the screen.
	 */
	public int[] determineCardSizePortrait() {
		int shortSide = Math.min(calculateWidth(), calculateHeight());
		// 11.5% of the short side per card: 1080 px gives 124 wide and (int)(124 × 1.394) = 172
		// high.
		return cardSize((int) (shortSide * 0.115));
	}

	/**
	 * In landscape the cells run down the left edge and the foundations down the right, so ten
	 * columns share the long side and four cards (plus the header) must fit the short side.
	 */
	public int[] determineCardSizeLandscape() {
		int shortSide = Math.min(calculateWidth(), calculateHeight());
		int longSide = Math.max(calculateWidth(), calculateHeight());
		// The smaller of 9.4% of the long side and 15.5% of the short side: on 1920 × 1080 that is
		// min(180.48, 167.4), so 167 wide and 232 high.
		return cardSize((int) Math.min(longSide * 0.094, shortSide * 0.155));
	}

	// full size cards are 1.394 times as high as wide, small ones 1.488
	private static int[] cardSize(int w) {
		// The ratio changes above 72 px: 72 gives (int)(72 × 1.488) = 107, while 73 gives (int)(73
		// × 1.394) = 101.
		int h = (int) (w > 72 ? w * 1.394 : w * 1.488);
		return new int[] { w, h };
	}

	/**
	 * Picks the card face set ("STD_BOLD", "CLASSIC", ...); its artwork size follows the portrait
	 * card width.
	 */
	public static void chooseCardFace(String cardFace) {
		// Any set whose name starts with "CLASSIC" counts as classic; null does not.
		MWView.isClassic = cardFace != null && cardFace.startsWith("CLASSIC");
		// The artwork always follows the portrait width whatever face is chosen, so cardW must be
		// set before this runs.
		cardFacePortrait = cardW;
	}

	public static boolean isDontKeepActivitiesOptionSet(Context context) {
		try {
			// Reads the "don't keep activities" developer option; any failure reading it counts as
			// off.
			return android.provider.Settings.Global.getInt(context.getContentResolver(),
					android.provider.Settings.Global.ALWAYS_FINISH_ACTIVITIES, 0) != 0;
		} catch (Throwable t) {
			return false;
		}
	}

	public boolean isTV() {
		UiModeManager uiModeManager = (UiModeManager) getSystemService(Context.UI_MODE_SERVICE);
		// True only when the UI mode service exists and reports a television.
		return uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
	}

	public boolean isHardwareAccelerationEnabled() {
		return mwview != null && mwview.isHardwareAccelerationEnabled();
	}

	public void setFullscreen(boolean on) {
		fullscreen = on;
		if (on)
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		else
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	public boolean isFullscreen() {
		return fullscreen;
	}

	/*****************************************************************************************
	 * Settings, messages, events
	 *****************************************************************************************/

	public static void newSettings() {
		if (mwview != null)
			mwview.newSettings();
	}

	public boolean isSoundOn() {
		// Sound counts as on until settings are loaded, and by default after.
		return settings == null || settings.getBoolean(Settings.SOUNDS, true);
	}

	public static boolean isPaused() {
		return paused;
	}

	public static void resetMsg() {
		if (mwview != null)
			mwview.resetMsg();
	}

	public static void bringSolutionControlsToFront() {
		if (mwview != null)
			mwview.bringSolutionControlsToFront();
	}

	public CustomToast makeToast(CharSequence text, long duration) {
		return CustomToast.makeText(this, text, duration);
	}

	public static void clearCustomToast() {
		CustomToast.clearAll();
	}

	public static void logEvent(String event) {
		logEvent(event, null);
	}

	public static void logEvent(String event, String key, String value) {
		// Wraps a single key and value in a map for the call below.
		Map<String, String> params = new HashMap<String, String>();
		params.put(key, value);
		logEvent(event, params);
	}

	/**
	 * Events are queued and sent in order; any the analytics service can't take yet stay queued.
	 */
	public static void logEvent(String event, Map<String, String> params) {
		// The event is queued first and the queue is then flushed, so events stay in order and one
		// the service refuses is sent again with the next.
		SFLFlurryEventQueue.queueFlurryEvent(event, params);
		SFLFlurryEventQueue.sendQueuedEvents();
	}

	/**
	 * Parameters of the URL the app was launched with, e.g. freecell://open?key=value.
	 */
	public Map<String, String> getUrlLaunchParametersMap() {
		Map<String, String> map = new HashMap<String, String>();
		// Without an intent or a data URI the map is empty; opaque URIs are skipped because
		// reading query parameters from them throws.
		Uri uri = getIntent() != null ? getIntent().getData() : null;
		if (uri != null && uri.isHierarchical()) {
			for (String name : uri.getQueryParameterNames()) {
				map.put(name, uri.getQueryParameter(name));
			}
		}
		return map;
	}

	public static Map<String, String> getURLLaunchParametersMap() {
		// An empty map when no activity exists, so callers need not test for null.
		return appInstance != null ? appInstance.getUrlLaunchParametersMap() : new HashMap<String, String>();
	}

	/*****************************************************************************************
	 * Process kill timer
	 *****************************************************************************************/

	private static final Runnable processKillTask = new Runnable() {
		// Saves the game before finishing anything, then finishes the activity the user left and
		// the main activity, and kills the process last.
		public void run() {
			Log.i(TAG, "No activity came back in time, ending the process");
			if (mwview != null)
				mwview.saveGame();
			Activity activity = processKillActivity != null ? processKillActivity.get() : null;
			if (activity != null)
				activity.finish();
			if (appInstance != null)
				appInstance.finish();
			Process.killProcess(Process.myPid());
		}
	};

	public static void startProcessKillTimer() {
		startProcessKillTimer(null);
	}

	/**
	 * Arms the timer; the activity given (the one the user left) is finished when it runs out.
	 */
	public static void startProcessKillTimer(Activity activity) {
		if (processKillHandler == null)
			processKillHandler = new Handler(Looper.getMainLooper());
		// Arming again replaces any pending run, so only the last call's timeout and activity
		// count.
		processKillHandler.removeCallbacks(processKillTask);
		processKillActivity = activity != null ? new WeakReference<Activity>(activity) : null;
		// The default is 15 minutes; with a factor of 2 it is 30.
		processKillHandler.postDelayed(processKillTask, PROCESS_KILL_TIMEOUT * processKillTimeoutFactor);
	}

	public static void clearProcessKillTimer() {
		if (processKillHandler != null)
			processKillHandler.removeCallbacks(processKillTask);
		// Drops the stored activity and puts the factor back, so the next arming uses the plain
		// timeout.
		processKillActivity = null;
		processKillTimeoutFactor = 1;
	}

	/**
	 * Lengthens the next timeout, for a trip to another app (mail, picker, Play games) that may
	 * take longer. It is back to 1 once an activity of the app resumes.
	 */
	public static void setProcessKillTempTimeoutFactor(int factor) {
		// Values below 1 are raised to 1, so the timeout never gets shorter than the default.
		processKillTimeoutFactor = Math.max(1, factor);
	}

	/*****************************************************************************************
	 * Toolbar
	 *****************************************************************************************/

	public void moreGames() {
		// Opening or closing the tray also clears its badge.
		if (mwview != null && mwview.getCrossPromoTray() != null) {
			mwview.getCrossPromoTray().toggle();
			mwview.hideCrossPromoTrayBadge();
		}
	}

	public void settings() {
		// The menu is taken down first so it is not still up when the player returns from the
		// settings.
		hidePlayMenu();
		startActivity(new Intent(this, Preferences.class));
	}

	public void goals() {
		// the goals screen asks for the opt-in itself once its animations are done
		Progression.showGoalsScreen(null, false);
	}

	public void play() {
		showPlayMenu();
	}

	public void hints() {
		if (mwview != null)
			mwview.hints();
	}

	public void undo() {
		if (mwview != null)
			mwview.undo();
	}

	public void autoComplete() {
		if (mwview != null)
			mwview.autoComplete(true);
	}

	/**
	 * Shows the leaderboards of the winning deal in play.
	 */
	public void winning() {
		// Does nothing if the view is gone or the winning deal screen is already up.
		if (mwview == null || winGame != null)
			return;
		hidePlayMenu();
		MWView.hideCrossPromoTray();
		winGame = new WinGame(this, mwview.deck);
	}

	/**
	 * Shows the Google Play games screen.
	 */
	public void gaming() {
		// A second call while the screen shows does nothing.
		if (showingGaming)
			return;
		hidePlayMenu();
		MWView.hideCrossPromoTray();
		showingGaming = true;
		Gaming screen = new Gaming(this);
		// a screen that failed to set up has already put the game back
		gaming = showingGaming ? screen : null;
	}

	/**
	 * Leaves the Google Play games screen; back to settings when that is where it was opened from.
	 */
	public void gamingDone(boolean backToSettings) {
		// Does nothing unless the Google Play games screen is up.
		if (!showingGaming)
			return;
		// The game layout is restored before the settings open, so Back from the settings lands on
		// the game.
		setMainContentView();
		if (backToSettings)
			settings();
	}

	// Done button of the Google Play games screen
	public void googleDone(View view) {
		gamingDone(true);
	}

	// Done button of the winning deal screen
	public void winGameDone(View view) {
		if (winGame == null)
			return;
		setMainContentView();
	}

	// Show me button of the winning deal screen
	public void showHowToWin(View view) {
		// Closes the winning deal screen and the results screen (without animation) before the
		// solution plays on the board.
		winGameDone(null);
		hideResultsScreen(false);
		showHowToWinWithoutDisplay();
	}

	public static void showHowToWinWithoutDisplay() {
		hidePlayMenu();
		if (mwview != null)
			mwview.playSolution();
	}

	// Create/update alias button of the winning deal screen
	public void displayAliasConfig(View view) {
		// The result comes back through onActivityResult under REQUEST_ALIAS.
		startActivityForResult(new Intent(this, AliasConfig.class), REQUEST_ALIAS);
	}

	public boolean isGamingShowing() {
		return showingGaming;
	}

	public boolean isWinningShowing() {
		return winGame != null;
	}

	public boolean isMainGameScreenActive() {
		return !showingGaming && winGame == null;
	}

	/**
	 * Runs the action now if the game screen is showing, otherwise when it shows again.
	 */
	public void addGameScreenAction(Runnable action) {
		gameScreenActions.add(action);
		runGameScreenActions();
	}

	private void runGameScreenActions() {
		// While paused, without a view or with another screen showing, the actions stay queued for
		// the next call.
		if (paused || mwview == null || !isMainGameScreenActive())
			return;
		while (!gameScreenActions.isEmpty()) {
			// Each action is posted to the view, so it runs after the current pass and in the
			// order it was added.
			final Runnable action = gameScreenActions.remove(0);
			mwview.post(action);
		}
	}

	/*****************************************************************************************
	 * Play menu
	 *****************************************************************************************/

	public static void showPlayMenu() {
		showPlayMenu(true);
	}

	/**
	 * Puts the play menu over the game; without animation when the game shows it by itself at
	 * start-up.
	 */
	public static void showPlayMenu(final boolean animate) {
		// Only one menu at a time; a call while one is showing does nothing.
		if (appInstance == null || playMenu != null)
			return;
		MWView.hideCrossPromoTray();
		// The anonymous subclass captures animate to decide whether the standard show animation
		// runs.
		playMenu = new SFLPlayMenu(appInstance, new SFLPlayMenu.ButtonType[] {
				SFLPlayMenu.ButtonType.RANDOM_DEAL,
				SFLPlayMenu.ButtonType.WINNING_DEAL,
				SFLPlayMenu.ButtonType.REPLAY_DEAL,
				SFLPlayMenu.ButtonType.NUMBERED_DEAL }, appInstance) {
			@Override
			protected boolean useStandardShowAnimation() {
				return animate;
			}
		};
		SFLPopupViewManager.instance().addPopupView(playMenu);
		Progression.onPlayMenuShown();
	}

	public static void hidePlayMenu() {
		if (playMenu != null) {
			// The field is cleared before removal, so a dismissal callback or nested call made
			// during removal sees no menu.
			SFLPlayMenu menu = playMenu;
			playMenu = null;
			SFLPopupViewManager.instance().removePopupView(menu);
		}
	}

	public static SFLPlayMenu getPlayMenu() {
		return playMenu;
	}

	public void onButtonClicked(SFLPlayMenu.ButtonType buttonType) {
		if (mwview == null)
			return;
		// The deal buttons close the menu and let the view prompt before leaving the current game;
		// the label passed names the kind of deal, and the deal runs in the callback.
		switch (buttonType) {
			case RANDOM_DEAL:
				hidePlayMenu();
				mwview.promptForNewDealIfNeeded(new Runnable() {
					public void run() {
						mwview.dealRandomDeal();
					}
				}, "Random");
				break;
			case WINNING_DEAL:
				hidePlayMenu();
				mwview.promptForNewDealIfNeeded(new Runnable() {
					public void run() {
						mwview.dealWinningDeal();
					}
				}, "Winning");
				break;
			case REPLAY_DEAL:
				hidePlayMenu();
				mwview.promptForNewDealIfNeeded(new Runnable() {
					public void run() {
						mwview.dealReplayDeal();
					}
				}, "Replay");
				break;
			case NUMBERED_DEAL:
				hidePlayMenu();
				// A numbered deal asks for its number first, without the new-deal prompt used
				// above.
				mwview.askNumberedDeal();
				break;
			default:
				break;
		}
	}

	public void onSettingsButtonClicked() {
		settings();
	}

	/**
	 * Statistics are shown full screen in their own activity, as from the settings.
	 */
	public void onStatsButtonClicked() {
		hidePlayMenu();
		Progression.onStatsScreenShown();
		SFLStatsScreen.setFullScreenLayout(true);
		startActivity(new Intent(this, StatisticsActivity.class));
	}

	public void onDismissed() {
		// The menu closed itself, so the field is cleared without removing it again.
		playMenu = null;
	}

	public int getStatsButtonBadgeCount() {
		// One badge while there are new titles to see, none otherwise.
		return Progression.isPlayMenuStatsBadgedForNewTitles() ? 1 : 0;
	}

	// There is no statistics popup over the game; see onStatsButtonClicked.
	public static SFLStatsScreen getStatsScreen() {
		return null;
	}

	/*****************************************************************************************
	 * End of game: "you win", win animation, progression screens, results
	 *****************************************************************************************/

	/**
	 * Called once the last card is on the foundations.
	 */
	public static void startEndGameFlow() {
		// Needs both the activity and the view; without them the flow does not start.
		if (appInstance == null || mwview == null)
			return;
		hidePlayMenu();
		// The animation is drawn over the main layout.
		youWinAnimation = new YouWinAnimation(appInstance, appInstance.getViewGroup());
		youWinAnimation.start(new Runnable() {
			public void run() {
				// Cleared before the cards start moving, so getYouWinAnimation reports none from
				// then on.
				youWinAnimation = null;
				if (mwview != null)
					mwview.startWinningAnimation();
			}
		});
	}

	public static YouWinAnimation getYouWinAnimation() {
		return youWinAnimation;
	}

	/**
	 * After the cards have flown: the XP tally, the level up and goals screens the win earned,
	 * then the results.
	 */
	public static void onWinningAnimationFinished() {
		// Reset so each win starts the chain from its first step.
		endGameStep = 0;
		continueEndGameFlow();
	}

	private static void continueEndGameFlow() {
		if (appInstance == null || mwview == null)
			return;
		// Passed to each screen so closing it comes back here to try the next step.
		Runnable next = new Runnable() {
			public void run() {
				continueEndGameFlow();
			}
		};
		// Each step runs at most once per win; one whose condition is false falls straight through
		// to the next.
		if (endGameStep < 1) {
			endGameStep = 1;
			if (Progression.shouldShowXPTallyUpScreen()) {
				Progression.showXPTallyUpScreen(next);
				return;
			}
		}
		if (endGameStep < 2) {
			endGameStep = 2;
			// A level up is shown here only when it should come before the goals; otherwise step 4
			// shows it if it is still pending then.
			if (Progression.isLevelUpNotifyPending() && Progression.isLevelUpNotifyBeforeGoals()) {
				Progression.showLevelUpScreen(next);
				return;
			}
		}
		if (endGameStep < 3) {
			endGameStep = 3;
			if (Progression.shouldShowGoalsScreen()) {
				Progression.showGoalsScreen(next, true);
				return;
			}
		}
		if (endGameStep < 4) {
			endGameStep = 4;
			if (Progression.isLevelUpNotifyPending()) {
				Progression.showLevelUpScreen(next);
				return;
			}
		}
		// The last step hides any XP popup still up and asks the view for the results screen.
		if (endGameStep < 5) {
			endGameStep = 5;
			if (Progression.getXpEarnedPopup() != null)
				Progression.getXpEarnedPopup().hide();
			mwview.showResultsScreen();
		}
	}

	public static void showResultsScreen(String[][] helpTexts, String message, String newDealString, int placedLeaderboardCount) {
		if (appInstance == null)
			return;
		// Any results screen already up is replaced.
		hideResultsScreen(false);
		resultsScreen = new ResultsScreen(appInstance, helpTexts, message, newDealString, placedLeaderboardCount);
		resultsScreen.show();
	}

	public static void hideResultsScreen(boolean animate) {
		if (resultsScreen != null) {
			// Cleared before hiding, so a callback during the hide sees no screen.
			ResultsScreen screen = resultsScreen;
			resultsScreen = null;
			screen.hide(animate);
		}
	}

	public static ResultsScreen getResultsScreen() {
		return resultsScreen;
	}

	/**
	 * The results screen has closed (or was not shown): deal the next game, or open the winning
	 * deal leaderboards, or leave the finished board with the toolbar inviting a new deal.
	 */
	public static void onResultsScreenFinished(boolean dealNext, boolean showLeaderboards) {
		// Cleared in every case, also when the screen was not shown.
		resultsScreen = null;
		if (appInstance == null || mwview == null)
			return;
		if (dealNext) {
			mwview.dealNextDealFromResultsScreen();
		} else if (showLeaderboards) {
			appInstance.winning();
		} else {
			mwview.showToolbar(true);
			if (MWView.getToolbar() != null)
				MWView.getToolbar().startFlashingPlayButton();
		}
		// at most one prompt after a game
		if (!Progression.attemptShowUIOptInDuringEndGame() && !Progression.attemptShowEnjoyingAnimationsPrompt()
				&& !appRater.showPromptIfConditionsMet())
			friendPrompter.showPromptIfConditionsMet();
	}

	/*****************************************************************************************
	 * Ads
	 *****************************************************************************************/

	public static AdControl2 getAdControl() {
		return appInstance != null ? appInstance.adControl : null;
	}

	public static AdParams2 getAdParams() {
		return adParams;
	}

	public static String getDeviceAdvertisingID() {
		try {
			// Null when there is no activity or no ad controller, or when asking for the ID
			// throws.
			return appInstance != null && appInstance.adControl != null ? appInstance.adControl.getAdvertisingID() : null;
		} catch (Throwable t) {
			return null;
		}
	}

	// interstitial between deals
	public void displayAd() {
		if (adControl != null)
			adControl.displayAd();
	}

	public void setOnAdDismissedAction(Runnable action) {
		onAdDismissedAction = action;
	}

	public void setOnAdRewardedAction(Runnable action) {
		onAdRewardedAction = action;
	}

	/**
	 * Time a rewarded ad must have been up before its dismissal without a reward still earns the
	 * reward; negative = never.
	 */
	public static long getAdDismissedMinTimeReward() {
		// The parameter is in seconds: 20 gives 20000 ms, and a negative value stays negative (−1
		// gives −1000). Without ad parameters it is 15 s.
		return adParams != null ? adParams.getInt("AdDismissedMinTimeReward", 15) * 1000L : 15000L;
	}

	/**
	 * Time a rewarded ad must have been up for its reward to count; negative = any time.
	 */
	public static long getAdRewardedMinTimeReward() {
		// The default −1 becomes −1000 ms, so any time counts.
		return adParams != null ? adParams.getInt("AdRewardedMinTimeReward", -1) * 1000L : -1L;
	}

	public Activity getActivity() {
		return this;
	}

	public void adWasDisplayed() {
		if (mwview != null)
			mwview.pause();
	}

	public void adDismissed() {
		// back to the game: undo adWasDisplayed's pause (an ad drawn over this Activity never pauses it)
		if (mwview != null && !paused)
			mwview.resume();
		// Cleared before running, so the action runs only once and can set a new action of its
		// own.
		Runnable action = onAdDismissedAction;
		onAdDismissedAction = null;
		if (action != null)
			action.run();
	}

	public void adRewarded(int status) {
		Runnable action = onAdRewardedAction;
		onAdRewardedAction = null;
		// The action is cleared whatever the status, but runs only when the status is 0.
		if (status == 0 && action != null)
			action.run();
	}

	// no offerwall in this game
	public void offerwallCredits(int credits, int totalCredits) {
	}

	public void firstInterstitialLoaded() {
	}

	public void setCrashString(String key, String data) {
		Log.i(TAG, "ad " + key + ": " + data);
	}

	// old style house ads are not used: no layout and no ads
	public int getInternalAdLayout() {
		return 0;
	}

	public int getInternalAdLayoutId() {
		return 0;
	}

	public int getInternalAdButton() {
		return 0;
	}

	public ArrayList<String> getInternalAdInfo(int index) {
		return null;
	}

	public int getMaxInternalAds() {
		return 0;
	}

	public void internalAdSkipAction(View view) {
		if (adControl != null)
			adControl.internalAdDismiss();
		setMainContentView();
	}

	public void setNoStartStop() {
		// See noStartStop.
		noStartStop = true;
	}

	public void onMWIDReceived(String mwid) {
		Log.i(TAG, "MWID " + mwid);
	}

	/*****************************************************************************************
	 * Google Play games
	 *****************************************************************************************/

	public void onAchievementsLoaded(Map<String, Achievement> map) {
	}

	public void onSignInSucceeded(boolean userInitiated) {
		// The first argument tells the screen whether sign-in failed.
		if (gaming != null)
			gaming.onSignInFinished(false, userInitiated, false);
	}

	public void onSignInFailed(boolean userInitiated, boolean wasCancelled) {
		if (gaming != null)
			gaming.onSignInFinished(true, userInitiated, wasCancelled);
	}

	public void onSignOut() {
		if (gaming != null)
			gaming.onSignOutFinished();
	}

	public void onPlayerScoreLoaded(int gid, int score) {
	}

	public void onGooglePlayActivityReturn() {
		if (gaming != null)
			gaming.onGooglePlayActivityReturn();
	}

	/*****************************************************************************************
	 * Debug settings (the app's debug mode is off and nothing opens a debug menu)
	 *****************************************************************************************/

	public static class Debug
	{
		public static Dialog menuDialog;
		public static boolean winOnHint;
		public static boolean displayFlurryEvents;

		public static void saveSettings() {
			// Stores both debug flags under their own keys.
			settings.edit()
					.putBoolean("DebugWinOnHint", winOnHint)
					.putBoolean("DebugDisplayFlurryEvents", displayFlurryEvents)
					.commit();
		}

		// lists the goal of each goal slot
		public static void showCurrentGoalsMenu() {
			List<SFLGoalSlot> slots = SFLGoalManager.instance().getGoalSlots();
			String[] items = new String[slots.size()];
			for (int i = 0; i < items.length; i++) {
				// Slots are numbered from 1 in the list.
				items[i] = (i + 1) + ": " + slots.get(i).getCurrentGoal();
			}
			new AlertDialog.Builder(appInstance)
					.setTitle("Current goals")
					.setItems(items, null)
					.setPositiveButton(android.R.string.ok, null)
					.show();
		}

		public static void debugCrashApp() {
			throw new RuntimeException("Debug crash");
		}
	}
}
