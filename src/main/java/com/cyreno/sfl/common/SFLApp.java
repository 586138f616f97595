/*
 * Keeps one SFLAppListener in a static field and forwards almost every static call to it on the
 * caller's thread, passing arguments unchanged and returning its result as is. Resource keys reach
 * app ids through the same listener's getResourceID, and their getString methods then resolve the
 * id through getContext. setListener has to run first: with no listener, Resource.getID returns 0,
 * but every other path, Resource.getString included, throws NullPointerException. The field is
 * neither volatile nor locked, so set it before other threads start using the facade.
 */
package com.cyreno.sfl.common;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.ViewGroup;

import com.cyreno.advertising.AdParams2;
import com.cyreno.sfl.dailychallenge.DailyCalendar;
import com.cyreno.sfl.dailychallenge.DailyChallengeArchive;
import com.cyreno.sfl.progression.SFLGoal;

import java.io.ObjectInputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Static facade between the shared SFL library and the app that hosts it. The app installs one
 * SFLAppListener (before any SFL code runs) and every static call here is handed on to it; library
 * code never names the app's classes or its generated R ids, it asks through this class instead.
 */
public final class SFLApp {

	/**
	 * Log tag for the missing-string errors written by Resource.getString.
	 */
	private static final String TAG = "SFLApp";

	/**
	 * The app's side of the bridge. Every facade method of the same name hands on to one of these.
	 */
	public interface SFLAppListener {
		/**
		 * Each method has a static twin in SFLApp with the same name and arguments. An abstract
		 * method added here must be implemented by every app before it compiles.
		 */
		void daily();
		void dailyCalendarDone(boolean dontShowResumingToast);
		AdParams2 getAdParams();
		String getAdvertisingId();
		List<Activity> getAllAliveActivities();
		/**
		 * Resource.getString and SFLApp.getString resolve ids through this. A null answer makes
		 * Resource.getString log and return "", while SFLApp.getString throws.
		 */
		Context getContext();
		String getCurrGameType();
		DailyCalendar getDailyCalendar();
		DailyChallengeArchive.DailyDate getDailyChallengeDate();
		ObjectInputStream getDailyMigrationInputStream();
		double getDensity();
		int getHeight();
		/**
		 * The facade passes foundationIndex through unchecked; its valid range is whatever the app
		 * accepts.
		 */
		int getHighestRankInFoundation(int foundationIndex);
		Activity getMainActivity();
		Class<?> getMainActivityClass();
		ViewGroup getMainViewGroup();
		SFLGoal getNewGoalFromTypeString(String typeString);
		int getNumDailyGameTypes();
		String getServerName();
		String getServerFolder();
		SharedPreferences getSharedPreferences();
		String getSharedPreferencesName();
		String getTempPhotoFileCB();
		int getToolbarHeight();
		int getWidth();
		boolean isInternalAdShowing();
		boolean isPaused();
		boolean isDailyCalendarShowing();
		boolean isFullscreen();
		boolean isFullscreenImmersive();
		boolean isGameDealt();
		boolean isGameNumberBeingPlayed(String gameNumber);
		boolean isLanguageSupported(String isoLanguage, String isoCountry);
		boolean isGamingShowing();
		boolean isPlayingDailyChallenge();
		boolean isSoundsEnabled();
		boolean isStoreAmazon();
		boolean isStoreGoogle();
		boolean isWinningShowing();
		/**
		 * The two convenience logEvent overloads always pass a fresh HashMap; the map overload
		 * passes the caller's map as given.
		 */
		void logEvent(String event, Map<String, String> params);
		int loadSoundPoolSound(int soundID);
		void newSettings();
		void onDailyToastCancelRequested();
		void onServerTimeRequestFinished(boolean successful);
		void requestDailyChallenge(DailyChallengeArchive.DailyDate date, boolean forDisplayOnly);
		/**
		 * Volume and loop count reach the app exactly as the library passes them.
		 */
		boolean playSoundPoolSound(int soundID, float volume, int numberOfLoops);
		void startShowMeHowToWin();
		void winning();
		/**
		 * Library code reads the debug* answers through the facade; nothing in this class
		 * interprets them.
		 */
		boolean debugFakeLongWinDealRequests();
		int debugFakeLongWinDealRequestsDelay();
		boolean debugDailyFakeOldArchives();
		boolean debugDailyFakeLastMonth();
		int debugDailyFakeLastMonthAmount();
		boolean debugDailyUseDeviceTime();
		/**
		 * Must return 0 for keys the app does not map: Resource.getID hands the value on, and
		 * getString treats 0 as missing.
		 */
		int getResourceID(SFLApp.Resource resourceID);
		void setPreferencesCropFailedMessageFlag(boolean showCropFailedMessage);
		void setPreferencesOpenBackgroundListFlag(boolean openBackgroundList);
		void setPreferencesOpenCardBackListFlag(boolean openCardBackList);
		void setPreferencesCustomBackground();
		void setPreferencesCustomCardBack();
		boolean isDebugOn();
	}

	/**
	 * Abstract resource keys the library asks for; the app maps each to its own R id in
	 * SFLAppListener.getResourceID. A key the app does not map resolves to 0.
	 */
	public enum Resource {
		/**
		 * Keys are grouped by prefix. Library code knows them only by name, so renaming or
		 * removing one breaks every caller as well as the app's mapping.
		 */
		DRAWABLE_BADGE_RED_1,
		DRAWABLE_CLOSE_X_UP,
		DRAWABLE_CONGRATS_CROWN_JEWELED,
		DRAWABLE_CONGRATS_CROWN_PLAIN,
		DRAWABLE_CONGRATS_SHIELD_NORMAL_P,
		DRAWABLE_CROP_INSTRUCTIONS,
		DRAWABLE_DAILY_CALENDAR_NORMAL,
		DRAWABLE_DAILY_CALENDAR_PRESSED,
		DRAWABLE_DAILY_INFO_BUTTON_UP,
		DRAWABLE_DAILY_LEADERBOARDS_NORMAL,
		DRAWABLE_DAILY_LEADERBOARDS_PRESSED,
		DRAWABLE_DAILY_LOAD_ICON_HOURGLASS,
		DRAWABLE_DAILY_STYLE_TITLE_BAR,
		DRAWABLE_DAILY_TOOL_100,
		DRAWABLE_DAILY_TROPHY_BRONZE,
		DRAWABLE_DAILY_TROPHY_FRAME_GLOW_BG,
		DRAWABLE_DAILY_TROPHY_FRAME_GLOW_FG,
		DRAWABLE_DAILY_TROPHY_FRAME_GOLD,
		DRAWABLE_DAILY_TROPHY_FRAME_GRAY,
		DRAWABLE_DAILY_TROPHY_GOLD,
		DRAWABLE_DAILY_TROPHY_NONE,
		DRAWABLE_DAILY_TROPHY_ROOM_NORMAL,
		DRAWABLE_DAILY_TROPHY_ROOM_PRESSED,
		DRAWABLE_DAILY_TROPHY_SILVER,
		DRAWABLE_DAILY_TUTORIAL_BACKGROUND,
		DRAWABLE_DAILY_TUTORIAL_INFO,
		DRAWABLE_DAILY_TUTORIAL_PAGE1,
		DRAWABLE_DAILY_TUTORIAL_PAGE2,
		DRAWABLE_DAILY_TUTORIAL_PAGE3,
		DRAWABLE_DAILY_TUTORIAL_PAGE4,
		DRAWABLE_GREEN_FELT,
		DRAWABLE_ICON_CLUB,
		DRAWABLE_ICON_CLUB_WHITE,
		DRAWABLE_ICON_DIAMOND,
		DRAWABLE_ICON_DIAMOND_WHITE,
		DRAWABLE_ICON_HEART,
		DRAWABLE_ICON_HEART_WHITE,
		DRAWABLE_ICON_SPADE,
		DRAWABLE_ICON_SPADE_WHITE,
		DRAWABLE_MESSAGE_BOX_FRAME_BLACK,
		DRAWABLE_MESSAGE_BOX_FRAME_RED,
		DRAWABLE_STAT_NOTIFY,
		DRAWABLE_STAT_NOTIFY_LARGE,
		DRAWABLE_SUIT_CLUB,
		DRAWABLE_SUIT_DIAMOND,
		DRAWABLE_SUIT_HEART,
		DRAWABLE_SUIT_SPADE,
		ID_CROP_ACCEPT_BUTTON,
		ID_CROP_CANCEL_BUTTON,
		ID_CROP_CARD_BACK_OVERLAY_VIEW,
		ID_CROP_CARD_BACK_VIEW,
		ID_CROP_EDIT_BACKGROUND_HEADER,
		ID_CROP_LANDSCAPE_CONTAINER,
		ID_CROP_LANDSCAPE_TEXT,
		ID_CROP_LANDSCAPE_VIEW,
		ID_CROP_PORTRAIT_CONTAINER,
		ID_CROP_PORTRAIT_TEXT,
		ID_CROP_PORTRAIT_VIEW,
		ID_CROP_PROGRESS_BAR,
		ID_CROP_ROOT_VIEW,
		ID_CROP_VIEW_CANCEL_BUTTON,
		ID_CROP_VIEW_DONE_BUTTON,
		ID_CROP_VIEW_INSTRUCTIONS,
		ID_CROP_VIEW_ROTATE_BUTTON,
		ID_DAILY_TOAST_CLOSE_BUTTON,
		ID_DAILY_TOAST_FRAME_LAYOUT,
		ID_DAILY_TOAST_ICON,
		ID_DAILY_TOAST_ROOT_LAYOUT,
		ID_DAILY_TOAST_TEXT,
		LAYOUT_CROP,
		LAYOUT_DAILY_TOAST,
		LAYOUT_PROGRESSION_TITLE_ROW,
		LAYOUT_STATISTICS_GROUP,
		LAYOUT_STATISTICS_ITEM,
		RAW_PROGRESSION_GOALS,
		RAW_PROGRESSION_TITLES_FEMALE,
		RAW_PROGRESSION_TITLES_MALE,
		RAW_PROGRESSION_XP_LEVELS,
		SOUND_CROWN_APPEAR,
		SOUND_CROWN_DROP,
		SOUND_GOAL_BONUS_EARNED,
		SOUND_GOAL_COMPLETE_SHARP_1,
		SOUND_GOAL_COMPLETE_SHARP_2,
		SOUND_GOAL_COMPLETE_SHARP_3,
		SOUND_GOAL_COMPLETE_SOFT_1,
		SOUND_GOAL_COMPLETE_SOFT_2,
		SOUND_GOAL_COMPLETE_SOFT_3,
		SOUND_GOAL_FLIP,
		SOUND_GOAL_TOAST,
		SOUND_LEVEL_UP_POPUP,
		SOUND_LEVEL_UP_STAR,
		SOUND_NUMBER_CHANGE,
		SOUND_TOKEN_1,
		SOUND_TOKEN_2,
		SOUND_TOKEN_3,
		SOUND_TROPHY_DROP,
		SOUND_TROPHY_EARNED,
		SOUND_XP_LOOP,
		/**
		 * The STRING keys are the ones getString is meant for. On a key that names another kind of
		 * resource, Context.getString throws Resources.NotFoundException.
		 */
		STRING_ALL_TIME,
		STRING_APP_NAME,
		STRING_BACK,
		STRING_BRONZE_EARNED,
		STRING_CANCEL,
		STRING_CANT_VIEW_MONTH_FUTURE,
		STRING_CANT_VIEW_PAST_MONTH,
		STRING_CARD_ACE,
		STRING_CARD_ACE_PLURAL,
		STRING_CARD_ACE_SHORT,
		STRING_CARD_ACE_SHORT_PLURAL,
		STRING_CARD_CLUBS,
		STRING_CARD_DIAMONDS,
		STRING_CARD_HEARTS,
		STRING_CARD_JACK,
		STRING_CARD_JACK_PLURAL,
		STRING_CARD_JACK_SHORT,
		STRING_CARD_JACK_SHORT_PLURAL,
		STRING_CARD_KING,
		STRING_CARD_KING_PLURAL,
		STRING_CARD_KING_SHORT,
		STRING_CARD_KING_SHORT_PLURAL,
		STRING_CARD_QUEEN,
		STRING_CARD_QUEEN_PLURAL,
		STRING_CARD_QUEEN_SHORT,
		STRING_CARD_QUEEN_SHORT_PLURAL,
		STRING_CARD_SPADES,
		STRING_CLOSE,
		STRING_CROSS_PROMO_PLAY_APP,
		STRING_CROSS_PROMO_TRAY_TITLE,
		STRING_DAILY_ASK_TO_NOTIFY,
		STRING_DAILY_CHALLENGE_NOTIFICATION_MESSAGE,
		STRING_DAILY_EARNED_BRONZE_TROPHY,
		STRING_DAILY_EARNED_GOLD_TROPHY,
		STRING_DAILY_EARNED_SECOND_TROPHY,
		STRING_DAILY_EARNED_SILVER_TROPHY,
		STRING_DAILY_FIRST_NON_JEWELED,
		STRING_DAILY_FIRST_TIME_NOTIFY_MESSAGE,
		STRING_DAILY_NEW_DEAL_AVAILABLE_HOURS,
		STRING_DAILY_NEW_DEAL_AVAILABLE_SHORTLY,
		STRING_DAILY_REMIND_MESSAGE,
		STRING_DAILY_ROLLOVER_WARNING,
		STRING_DAILY_TUTORIAL_TEXT_PAGE1,
		STRING_DAILY_TUTORIAL_TEXT_PAGE2,
		STRING_DAILY_TUTORIAL_TEXT_PAGE3,
		STRING_DAILY_TUTORIAL_TEXT_PAGE4,
		STRING_DAILY_WILL_NOTIFY_YOU_AT,
		STRING_DONE,
		STRING_GOALS,
		STRING_GOALS_OPT_IN_BODY,
		STRING_GOALS_OPT_IN_SUB_TITLE,
		STRING_GOALS_OPT_IN_TITLE,
		STRING_GOALS_OPT_IN_YES_BUTTON,
		STRING_GOLD_EARNED,
		STRING_GOOD_JOB,
		STRING_IN_PROGRESS,
		STRING_LATER,
		STRING_LOADING,
		STRING_LOADING_PLEASE_WAIT,
		STRING_MENU,
		STRING_MENU_DAILY_CHALLENGE,
		STRING_MENU_PLAY,
		STRING_MENU_REPLAY,
		STRING_NO,
		STRING_NOTIFICATION_GOALS_1_LEFT,
		STRING_NOTIFICATION_GOALS_2_DAYS,
		STRING_NOTIFICATION_GOALS_2_LEFT,
		STRING_NOTIFICATION_GOALS_30_DAYS,
		STRING_NOTIFICATION_GOALS_3_DAYS,
		STRING_NOTIFICATION_GOALS_7_DAYS,
		STRING_NOTIFICATION_GOALS_NEW,
		STRING_NOTIFICATION_GOALS_PROMPT,
		STRING_NOTIFICATION_GOALS_PROMPT_NO,
		STRING_NOTIFICATION_GOALS_SOME_MET,
		STRING_NOTIFY_ME,
		STRING_NOTIFY_ME_ABOUT,
		STRING_NOT_NOW,
		STRING_NO_PREVIOUS_MONTH_VIEW,
		STRING_NO_THANKS,
		STRING_NO_TROPHY,
		STRING_NO_TROPHY_LOWERCASE,
		STRING_NUMBERED_DEAL,
		STRING_NUMBER_1,
		STRING_NUMBER_10,
		STRING_NUMBER_10_PLURAL,
		STRING_NUMBER_1_PLURAL,
		STRING_NUMBER_2,
		STRING_NUMBER_2_PLURAL,
		STRING_NUMBER_3,
		STRING_NUMBER_3_PLURAL,
		STRING_NUMBER_4,
		STRING_NUMBER_4_PLURAL,
		STRING_NUMBER_5,
		STRING_NUMBER_5_PLURAL,
		STRING_NUMBER_6,
		STRING_NUMBER_6_PLURAL,
		STRING_NUMBER_7,
		STRING_NUMBER_7_PLURAL,
		STRING_NUMBER_8,
		STRING_NUMBER_8_PLURAL,
		STRING_NUMBER_9,
		STRING_NUMBER_9_PLURAL,
		STRING_NUMBER_EIGHT,
		STRING_NUMBER_ELEVEN,
		STRING_NUMBER_FIVE,
		STRING_NUMBER_FOUR,
		STRING_NUMBER_FOURTEEN,
		STRING_NUMBER_NINE,
		STRING_NUMBER_ONE,
		STRING_NUMBER_SEVEN,
		STRING_NUMBER_SIX,
		STRING_NUMBER_TEN,
		STRING_NUMBER_THIRTEEN,
		STRING_NUMBER_THREE,
		STRING_NUMBER_TWELVE,
		STRING_NUMBER_TWO,
		STRING_OK,
		STRING_PLAY_NOW,
		STRING_PROGRESS,
		STRING_PROGRESSION_BONUS,
		STRING_PROGRESSION_BONUS_VALUE,
		STRING_PROGRESSION_COLLECT_TOKEN_TEXT,
		STRING_PROGRESSION_DAILY_GOALS,
		STRING_PROGRESSION_DAILY_GOALS_INFO_TEXT1,
		STRING_PROGRESSION_DAILY_GOALS_INFO_TITLE,
		STRING_PROGRESSION_EARNED,
		STRING_PROGRESSION_GOAL_COLLECT_X_TOKENS,
		STRING_PROGRESSION_GOAL_EARNED,
		STRING_PROGRESSION_GOAL_GET_ALL_OF_RANK_TO_FOUNDATION_MOVE_CONSTRAINT,
		STRING_PROGRESSION_GOAL_GET_ALL_OF_RANK_TO_FOUNDATION_TIME_CONSTRAINT_1,
		STRING_PROGRESSION_GOAL_GET_ALL_OF_RANK_TO_FOUNDATION_TIME_CONSTRAINT_X,
		STRING_PROGRESSION_GOAL_GET_ANY_OF_RANK_TO_FOUNDATION_MOVE_CONSTRAINT,
		STRING_PROGRESSION_GOAL_GET_ANY_OF_RANK_TO_FOUNDATION_TIME_CONSTRAINT_1,
		STRING_PROGRESSION_GOAL_GET_ANY_OF_RANK_TO_FOUNDATION_TIME_CONSTRAINT_X,
		STRING_PROGRESSION_GOAL_GET_NUM_CARDS_TO_FOUNDATIONS_MOVE_CONSTRAINT,
		STRING_PROGRESSION_GOAL_GET_NUM_CARDS_TO_FOUNDATIONS_TIME_CONSTRAINT_1,
		STRING_PROGRESSION_GOAL_GET_NUM_CARDS_TO_FOUNDATIONS_TIME_CONSTRAINT_X,
		STRING_PROGRESSION_GOAL_MOVE_RUN_OF_X_CARDS,
		STRING_PROGRESSION_GOAL_MOVE_X_OF_RANK_TO_FOUNDATION,
		STRING_PROGRESSION_GOAL_MOVE_X_OF_SUIT_TO_FOUNDATION,
		STRING_PROGRESSION_GOAL_REWARD,
		STRING_PROGRESSION_GOAL_USE_HINT,
		STRING_PROGRESSION_GOAL_USE_UNDO,
		STRING_PROGRESSION_GOAL_WIN_1_GAME_WITHOUT_USING_HINTS,
		STRING_PROGRESSION_GOAL_WIN_1_GAME_WITHOUT_USING_UNDO,
		STRING_PROGRESSION_GOAL_WIN_1_RANDOM_DEAL,
		STRING_PROGRESSION_GOAL_WIN_ANY_GAME_WITH_MOVE_CONSTRAINT,
		STRING_PROGRESSION_GOAL_WIN_ANY_GAME_WITH_SCORE_CONSTRAINT,
		STRING_PROGRESSION_GOAL_WIN_ANY_GAME_WITH_TIME_CONSTRAINT_1,
		STRING_PROGRESSION_GOAL_WIN_ANY_GAME_WITH_TIME_CONSTRAINT_X,
		STRING_PROGRESSION_GOAL_WIN_GAME_MOVING_1_CARD_AT_A_TIME,
		STRING_PROGRESSION_GOAL_WIN_GAME_MOVING_X_CARDS_AT_A_TIME,
		STRING_PROGRESSION_GOAL_WIN_GAME_NO_AUTO_COMPLETE,
		STRING_PROGRESSION_GOAL_WIN_GAME_REPLAY,
		STRING_PROGRESSION_GOAL_WIN_GAME_REPLAY_BETTER_MOVES,
		STRING_PROGRESSION_GOAL_WIN_GAME_REPLAY_BETTER_SCORE,
		STRING_PROGRESSION_GOAL_WIN_GAME_REPLAY_BETTER_TIME,
		STRING_PROGRESSION_GOAL_WIN_GAME_X,
		STRING_PROGRESSION_GOAL_WIN_GAME_X_IN_MOVES,
		STRING_PROGRESSION_GOAL_WIN_RANDOM_AND_NUMBERED,
		STRING_PROGRESSION_GOAL_WIN_X_GAMES,
		STRING_PROGRESSION_GOAL_WIN_X_GAMES_IN_A_ROW,
		STRING_PROGRESSION_GOAL_WIN_X_GAMES_WITHOUT_USING_HINTS,
		STRING_PROGRESSION_GOAL_WIN_X_GAMES_WITHOUT_USING_UNDO,
		STRING_PROGRESSION_GOAL_WIN_X_RANDOM_DEALS,
		STRING_PROGRESSION_LEVEL,
		STRING_PROGRESSION_LEVEL_TEXT,
		STRING_PROGRESSION_LEVEL_UP,
		STRING_PROGRESSION_NEXT_LEVEL_EXPERIENCE,
		STRING_PROGRESSION_STATS_BAR_LEVEL,
		STRING_PROGRESSION_TIMER_TEXT,
		STRING_PROGRESSION_TITLES_EARNED,
		STRING_PROGRESSION_TITLE_EARNED,
		STRING_PROGRESSION_TITLE_PREFERENCE_HEADER,
		STRING_PROGRESSION_TITLE_PREFERENCE_MESSAGE,
		STRING_PROGRESSION_TOTAL_EXPERIENCE,
		STRING_PROGRESSION_XP_TALLY_TEXT,
		STRING_RANDOM_DEAL,
		STRING_RESET,
		STRING_RESULTS,
		STRING_SHOW_ME,
		STRING_SILVER_EARNED,
		STRING_SOLVED,
		STRING_SOLVED_X_OUT_OF_X,
		STRING_STATISTICS,
		STRING_STUCK_PROMPT_MESSAGE,
		STRING_STUCK_PROMPT_TITLE,
		STRING_SURVEY_PROMPT_TEXT,
		STRING_TAKE_SURVEY,
		STRING_TELL_A_FRIEND,
		STRING_THIS_MONTH,
		STRING_TODAY,
		STRING_TOKENS_INFO_TEXT,
		STRING_TOKENS_INFO_TITLE,
		STRING_TROPHY_ROOM,
		STRING_UNSOLVED,
		STRING_UNTIL_BRONZE,
		STRING_UNTIL_GOLD,
		STRING_UNTIL_SILVER,
		STRING_WE_WILL_NOTIFY_YOU,
		STRING_WINNING_DEAL,
		STRING_YES,
		STRING_YOU_HAVE_REACHED,
		STRING_YOU_WIN_ANIM_CONGRATS,
		STRING_YOU_WIN_ANIM_YOU_WIN,
		STYLE_DAILY_STYLE_SCREEN_FADE,
		STYLE_DAILY_STYLE_SCREEN_POPUP,
		STYLE_DAILY_TOAST_FADE,
		STYLE_DAILY_TOAST_POPUP,
		XML_CROSS_PROMO_TRAY,
		XML_GOALS_INFO,
		XML_GOALS_OPT_IN_SCREEN,
		XML_GOAL_MENU,
		XML_IN_GAME_UI,
		XML_LEVEL_UP_SCREEN,
		XML_MESSAGE_BOX,
		XML_PLAY_MENU,
		XML_RESULTS_SCREEN,
		XML_STATS_SCREEN_FULLSCREEN,
		XML_STATS_SCREEN_POPUP,
		XML_TITLE_PREFERENCE_SCREEN,
		/**
		 * The semicolon after the last key is required because the enum declares methods.
		 */
		XML_XP_BAR;

		/** The app's resource id for this key, or 0 when the app has none. */
		public int getID() {
			// The only null-tolerant path: with no listener the key resolves to 0 instead of
			// throwing.
			return listener == null ? 0 : listener.getResourceID(this);
		}

		/** The string for this key; an empty string when the app maps no string to it. */
		public String getString() {
			int id = getID();
			// getContext still goes to the listener, so with no listener this line throws even
			// though getID already returned 0.
			Context context = getContext();
			if (id == 0 || context == null) {
				// Logged at error level with the key's name, for example "No string for resource
				// STRING_OK"; callers get "" rather than an exception.
				Log.e(TAG, "No string for resource " + this);
				return "";
			}
			// The string comes from the context's current locale and configuration.
			return context.getString(id);
		}

		/** The string for this key, formatted with the given arguments. */
		public String getString(Object... formatArgs) {
			// A call with no arguments binds to getString() above, so it never formats. With
			// arguments, Context.getString fills a format string such as "%1$d of %2$d" with (3,
			// 5) to give "3 of 5".
			int id = getID();
			Context context = getContext();
			if (id == 0 || context == null) {
				Log.e(TAG, "No string for resource " + this);
				return "";
			}
			// A format string that does not fit the arguments makes this throw a
			// java.util.IllegalFormatException.
			return context.getString(id, formatArgs);
		}
	}

	/**
	 * Null until setListener is called. It is read on every facade call and never cached elsewhere
	 * in this class.
	 */
	private static SFLAppListener listener;

	private SFLApp() {
	}

	public static void setListener(SFLAppListener newListener) {
		// Replaces any earlier listener at once; passing null makes every facade call except
		// Resource.getID throw again.
		listener = newListener;
	}

	public static SFLAppListener getListener() {
		// Null until setListener has run.
		return listener;
	}

	/** Resolves an app string id through the current context. */
	public static String getString(int resId) {
		// Unlike Resource.getString, there is no check here: a null context throws
		// NullPointerException, and an unknown id throws Resources.NotFoundException.
		return getContext().getString(resId);
	}

	public static void logEvent(String event) {
		// Passes a fresh empty map, never null, so the app can add to or iterate it without a
		// check.
		listener.logEvent(event, new HashMap<String, String>());
	}

	public static void logEvent(String event, String key, String value) {
		Map<String, String> params = new HashMap<String, String>();
		// HashMap accepts a null key or value, so these reach the app as given.
		params.put(key, value);
		listener.logEvent(event, params);
	}

	public static void daily() {
		// Forwarded without any state of its own; what the call does is up to the app's listener.
		listener.daily();
	}

	public static void dailyCalendarDone(boolean dontShowResumingToast) {
		listener.dailyCalendarDone(dontShowResumingToast);
	}

	/**
	 * From here on each method is a one-line forward: it throws NullPointerException when no
	 * listener is set and returns the app's answer as is, null included.
	 */
	public static AdParams2 getAdParams() {
		return listener.getAdParams();
	}

	public static String getAdvertisingId() {
		return listener.getAdvertisingId();
	}

	public static List<Activity> getAllAliveActivities() {
		return listener.getAllAliveActivities();
	}

	public static Context getContext() {
		// Also used by getString and Resource.getString, so the context returned here decides
		// which strings the library shows.
		return listener.getContext();
	}

	public static String getCurrGameType() {
		return listener.getCurrGameType();
	}

	public static DailyCalendar getDailyCalendar() {
		// The facade keeps no reference to the calendar it hands out.
		return listener.getDailyCalendar();
	}

	public static DailyChallengeArchive.DailyDate getDailyChallengeDate() {
		return listener.getDailyChallengeDate();
	}

	public static ObjectInputStream getDailyMigrationInputStream() {
		// The stream belongs to the app; nothing here opens, reads or closes it.
		return listener.getDailyMigrationInputStream();
	}

	public static double getDensity() {
		// Returned as a double, unlike the int width, height and toolbar height.
		return listener.getDensity();
	}

	public static int getHeight() {
		return listener.getHeight();
	}

	public static int getHighestRankInFoundation(int foundationIndex) {
		// foundationIndex is not range-checked here.
		return listener.getHighestRankInFoundation(foundationIndex);
	}

	public static Activity getMainActivity() {
		return listener.getMainActivity();
	}

	public static Class<?> getMainActivityClass() {
		return listener.getMainActivityClass();
	}

	public static ViewGroup getMainViewGroup() {
		return listener.getMainViewGroup();
	}

	public static SFLGoal getNewGoalFromTypeString(String typeString) {
		// typeString passes through unchanged; what an unknown type string yields is decided by
		// the app.
		return listener.getNewGoalFromTypeString(typeString);
	}

	public static int getNumDailyGameTypes() {
		return listener.getNumDailyGameTypes();
	}

	public static String getServerName() {
		return listener.getServerName();
	}

	public static String getServerFolder() {
		return listener.getServerFolder();
	}

	public static SharedPreferences getSharedPreferences() {
		return listener.getSharedPreferences();
	}

	public static String getSharedPreferencesName() {
		return listener.getSharedPreferencesName();
	}

	public static String getTempPhotoFileCB() {
		return listener.getTempPhotoFileCB();
	}

	public static int getToolbarHeight() {
		return listener.getToolbarHeight();
	}

	public static int getWidth() {
		return listener.getWidth();
	}

	public static boolean isInternalAdShowing() {
		return listener.isInternalAdShowing();
	}

	public static boolean isPaused() {
		return listener.isPaused();
	}

	public static boolean isDailyCalendarShowing() {
		return listener.isDailyCalendarShowing();
	}

	public static boolean isFullscreen() {
		return listener.isFullscreen();
	}

	public static boolean isFullscreenImmersive() {
		return listener.isFullscreenImmersive();
	}

	public static boolean isGameDealt() {
		return listener.isGameDealt();
	}

	public static boolean isGameNumberBeingPlayed(String gameNumber) {
		// gameNumber is a String, passed without parsing or trimming.
		return listener.isGameNumberBeingPlayed(gameNumber);
	}

	public static boolean isLanguageSupported(String isoLanguage, String isoCountry) {
		// Language and country codes pass through with no case change or validation.
		return listener.isLanguageSupported(isoLanguage, isoCountry);
	}

	public static boolean isGamingShowing() {
		return listener.isGamingShowing();
	}

	public static boolean isPlayingDailyChallenge() {
		return listener.isPlayingDailyChallenge();
	}

	public static boolean isSoundsEnabled() {
		return listener.isSoundsEnabled();
	}

	public static boolean isStoreAmazon() {
		return listener.isStoreAmazon();
	}

	public static boolean isStoreGoogle() {
		return listener.isStoreGoogle();
	}

	public static boolean isWinningShowing() {
		return listener.isWinningShowing();
	}

	public static void logEvent(String event, Map<String, String> params) {
		// Unlike the two overloads above, params reaches the app as given, so it may be null.
		listener.logEvent(event, params);
	}

	public static int loadSoundPoolSound(int soundID) {
		return listener.loadSoundPoolSound(soundID);
	}

	public static void newSettings() {
		listener.newSettings();
	}

	public static void onDailyToastCancelRequested() {
		listener.onDailyToastCancelRequested();
	}

	public static void onServerTimeRequestFinished(boolean successful) {
		listener.onServerTimeRequestFinished(successful);
	}

	public static void requestDailyChallenge(DailyChallengeArchive.DailyDate date, boolean forDisplayOnly) {
		// The same DailyDate object reaches the app; the facade makes no copy.
		listener.requestDailyChallenge(date, forDisplayOnly);
	}

	public static boolean playSoundPoolSound(int soundID, float volume, int numberOfLoops) {
		// volume and numberOfLoops are not clamped here.
		return listener.playSoundPoolSound(soundID, volume, numberOfLoops);
	}

	public static void startShowMeHowToWin() {
		listener.startShowMeHowToWin();
	}

	public static void winning() {
		listener.winning();
	}

	public static boolean debugFakeLongWinDealRequests() {
		// The debug queries have no fallback value of their own.
		return listener.debugFakeLongWinDealRequests();
	}

	public static int debugFakeLongWinDealRequestsDelay() {
		return listener.debugFakeLongWinDealRequestsDelay();
	}

	public static boolean debugDailyFakeOldArchives() {
		return listener.debugDailyFakeOldArchives();
	}

	public static boolean debugDailyFakeLastMonth() {
		return listener.debugDailyFakeLastMonth();
	}

	public static int debugDailyFakeLastMonthAmount() {
		return listener.debugDailyFakeLastMonthAmount();
	}

	public static boolean debugDailyUseDeviceTime() {
		return listener.debugDailyUseDeviceTime();
	}

	public static void setPreferencesCropFailedMessageFlag(boolean showCropFailedMessage) {
		// The preference setters write nothing here; storing the flag is left to the app.
		listener.setPreferencesCropFailedMessageFlag(showCropFailedMessage);
	}

	public static void setPreferencesOpenBackgroundListFlag(boolean openBackgroundList) {
		listener.setPreferencesOpenBackgroundListFlag(openBackgroundList);
	}

	public static void setPreferencesOpenCardBackListFlag(boolean openCardBackList) {
		listener.setPreferencesOpenCardBackListFlag(openCardBackList);
	}

	public static void setPreferencesCustomBackground() {
		listener.setPreferencesCustomBackground();
	}

	public static void setPreferencesCustomCardBack() {
		listener.setPreferencesCustomCardBack();
	}

	public static boolean isDebugOn() {
		// Like every forward above, this needs a listener; there is no default of false.
		return listener.isDebugOn();
	}
}
