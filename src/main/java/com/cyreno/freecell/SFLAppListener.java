/*
 * Implements the shared library's app-listener interface for this game, so library code can query
 * and drive the app without knowing its classes. Nearly every answer is read from static state on
 * FreeCell: appInstance (the main activity), mwview (the game view), settings, width, height,
 * serverName and STORE. Actions are forwarded to those same objects. Methods that dereference
 * appInstance or mwview test it for null first and fall back to null, false or 0, so calls made
 * while either is absent still return instead of throwing. The daily-challenge hooks, apart from
 * getNumDailyGameTypes, return null or false or do nothing, and getResourceID translates the
 * library's resource enum into this app's R identifiers.
 */
package com.cyreno.freecell;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ViewGroup;

import com.cyreno.advertising.AdParams2;
import com.cyreno.sfl.common.SFLApp;
import com.cyreno.sfl.common.Shared;
import com.cyreno.sfl.dailychallenge.DailyCalendar;
import com.cyreno.sfl.dailychallenge.DailyChallengeArchive;
import com.cyreno.sfl.progression.SFLGoal;

import java.io.ObjectInputStream;
import java.util.List;
import java.util.Map;

/**
 * Declares no fields of its own, so every instance reads the same static state and gives identical
 * answers.
 */
public class SFLAppListener implements SFLApp.SFLAppListener {

	/**
	 * Empty, like dailyCalendarDone, onDailyToastCancelRequested, onServerTimeRequestFinished and
	 * requestDailyChallenge below: a call returns at once with no effect.
	 */
	@Override
	public void daily() {
	}

	@Override
	public void dailyCalendarDone(boolean dontShowResumingToast) {
	}

	@Override
	public AdParams2 getAdParams() {
		return FreeCell.getAdParams();
	}

	@Override
	public String getAdvertisingId() {
		return FreeCell.getDeviceAdvertisingID();
	}

	@Override
	public List<Activity> getAllAliveActivities() {
		return FreeCellApplication.getAliveActivityList();
	}

	/**
	 * Prefers the main activity. When FreeCell.appInstance is null it falls back to any activity
	 * Shared reports as alive, and it still returns null if there is none, so callers must check
	 * the result.
	 */
	@Override
	public Context getContext() {
		Context context = FreeCell.appInstance;

		if (context == null) {
			context = Shared.getAnyAliveActivity();
		}

		return context;
	}

	/**
	 * Returns null both when there is no game view and when a view exists but no game is dealt, so
	 * a null result does not say which case applied. isGameDealt runs the same test as a boolean.
	 */
	@Override
	public String getCurrGameType() {

		if (FreeCell.mwview != null && FreeCell.mwview.isGameDealt()) {
			return FreeCell.mwview.getCurrEventGameType();
		}

		return null;
	}

	@Override
	public DailyCalendar getDailyCalendar() {
		return null;
	}

	@Override
	public DailyChallengeArchive.DailyDate getDailyChallengeDate() {
		return null;
	}

	@Override
	public ObjectInputStream getDailyMigrationInputStream() {
		return null;
	}

	@Override
	public double getDensity() {
		return FreeCell.calculateDensity();
	}

	@Override
	public int getHeight() {
		// Returns the static field FreeCell.height without measuring anything, so it reflects
		// whatever value FreeCell last stored there; getWidth works the same way.
		return FreeCell.height;
	}

	/**
	 * Reports the number of cards in one foundation stack, for example 3 for a stack holding three
	 * cards, and 0 when there is no view or no stacks array. foundationIndex must be a valid index
	 * into the array returned by getFoundationStacks, or Java throws
	 * ArrayIndexOutOfBoundsException.
	 */
	@Override
	public int getHighestRankInFoundation(int foundationIndex) {

		if (FreeCell.mwview != null && FreeCell.mwview.getFoundationStacks() != null) {
			return FreeCell.mwview.getFoundationStacks()[foundationIndex].size();
		}

		return 0;
	}

	@Override
	public Activity getMainActivity() {
		return FreeCell.appInstance;
	}

	/**
	 * Needs no live instance, unlike getMainActivity, which returns null whenever
	 * FreeCell.appInstance is null.
	 */
	@Override
	public Class<?> getMainActivityClass() {
		return FreeCell.class;
	}

	/**
	 * Returns null rather than throwing when the main activity is absent, matching the null
	 * fallbacks of the other getters.
	 */
	@Override
	public ViewGroup getMainViewGroup() {
		return FreeCell.appInstance != null ? FreeCell.appInstance.getViewGroup() : null;
	}

	/**
	 * Parsing of the type string is left entirely to Goals, so what an unknown or null string
	 * yields depends on that method.
	 */
	@Override
	public SFLGoal getNewGoalFromTypeString(String typeString) {
		return Goals.getNewGoalFromTypeString(typeString);
	}

	@Override
	public int getNumDailyGameTypes() {
		return 1;
	}

	@Override
	public String getServerName() {
		return FreeCell.serverName;
	}

	/**
	 * A fixed literal, unlike getServerName, which returns whatever FreeCell.serverName holds at
	 * the moment of the call.
	 */
	@Override
	public String getServerFolder() {
		return "FreeCell";
	}

	/**
	 * Uses FreeCell.settings when set. Otherwise it opens the preferences file named by
	 * getSharedPreferencesName in private mode through any alive activity, and returns null when
	 * neither source is available.
	 */
	@Override
	public SharedPreferences getSharedPreferences() {

		SharedPreferences sharedPreferences = FreeCell.settings;

		if (sharedPreferences == null) {
			Activity activity = Shared.getAnyAliveActivity();
			if (activity != null) {
				sharedPreferences = activity.getSharedPreferences(getSharedPreferencesName(), Context.MODE_PRIVATE);
			}
		}

		return sharedPreferences;
	}

	/**
	 * The fallback in getSharedPreferences opens the file with this name, so changing it changes
	 * which stored values that fallback reads.
	 */
	@Override
	public String getSharedPreferencesName() {
		return "MWFreeCell";
	}

	/**
	 * The value begins with a slash, so it is a path suffix rather than a bare file name.
	 */
	@Override
	public String getTempPhotoFileCB() {
		return "/customCB.png";
	}

	/**
	 * Returns the toolbar's layout height, or 0 when there is no game view, no toolbar or no
	 * layout params. The value is the raw LayoutParams height, so it can be a negative Android
	 * constant such as MATCH_PARENT (-1) or WRAP_CONTENT (-2) rather than a pixel count.
	 */
	@Override
	public int getToolbarHeight() {

		// The null test is on the instance FreeCell.mwview, but the toolbar itself is read through
		// the static MWView.getToolbar.
		if (FreeCell.mwview != null && MWView.getToolbar() != null) {
			ViewGroup.LayoutParams layoutParams = MWView.getToolbar().getLayoutParams();
			if (layoutParams != null) {
				return layoutParams.height;
			}
		}

		return 0;
	}

	@Override
	public int getWidth() {
		return FreeCell.width;
	}

	@Override
	public boolean isInternalAdShowing() {
		// The && chain stops at the first null, so adControl is only queried when both appInstance
		// and its adControl exist; either being null gives false.
		return FreeCell.appInstance != null && FreeCell.appInstance.adControl != null && FreeCell.appInstance.adControl.getInternalAdShowing();
	}

	@Override
	public boolean isPaused() {
		return FreeCell.isPaused();
	}

	@Override
	public boolean isDailyCalendarShowing() {
		return false;
	}

	@Override
	public boolean isFullscreen() {
		return FreeCell.appInstance != null && FreeCell.appInstance.isFullscreen();
	}

	/**
	 * Fixed at false regardless of what isFullscreen reports, so fullscreen and immersive
	 * fullscreen are answered independently.
	 */
	@Override
	public boolean isFullscreenImmersive() {
		return false;
	}

	@Override
	public boolean isGameDealt() {
		return FreeCell.mwview != null && FreeCell.mwview.isGameDealt();
	}

	@Override
	public boolean isGameNumberBeingPlayed(String gameNumber) {
		// Compares decimal text, not numbers. A current ID of 12345 matches "12345" but not
		// "012345" or " 12345". A null gameNumber gives false, because equals(null) is false, and
		// so does an absent game view.
		return FreeCell.mwview != null && Long.toString(FreeCell.mwview.getCurrGameID()).equals(gameNumber);
	}

	/**
	 * isoLanguage must not be null, because a Java switch on a null String throws
	 * NullPointerException. English is accepted for any country, including a null one. Chinese is
	 * accepted only with country "CN" or "TW", so ("zh", "HK") and ("zh", null) give false, and
	 * every other language falls through to false.
	 */
	@Override
	public boolean isLanguageSupported(String isoLanguage, String isoCountry) {

		switch (isoLanguage) {
		case "en": // English
			return true;

		case "zh": // Chinese
			return "CN".equals(isoCountry) || "TW".equals(isoCountry);
		}

		return false;
	}

	@Override
	public boolean isGamingShowing() {
		return FreeCell.appInstance != null && FreeCell.appInstance.isGamingShowing();
	}

	@Override
	public boolean isPlayingDailyChallenge() {
		return false;
	}

	@Override
	public boolean isSoundsEnabled() {
		return FreeCell.appInstance != null && FreeCell.appInstance.isSoundOn();
	}

	/**
	 * Exactly one of isStoreAmazon (STORE 1) and isStoreGoogle (STORE 0) can be true; any other
	 * STORE value makes both false.
	 */
	@Override
	public boolean isStoreAmazon() {
		return FreeCell.STORE == 1;
	}

	@Override
	public boolean isStoreGoogle() {
		return FreeCell.STORE == 0;
	}

	@Override
	public boolean isWinningShowing() {
		return FreeCell.appInstance != null && FreeCell.appInstance.isWinningShowing();
	}

	@Override
	public void logEvent(String event, Map<String, String> params) {
		FreeCell.logEvent(event, params);
	}

	/**
	 * Returns 0 when there is no game view, so no sound is loaded. Otherwise the result is
	 * whatever the view's sound pool returns.
	 */
	@Override
	public int loadSoundPoolSound(int soundID) {
		return FreeCell.mwview != null ? FreeCell.mwview.loadSoundPoolSound(soundID) : 0;
	}

	@Override
	public void newSettings() {
		FreeCell.newSettings();
	}

	@Override
	public void onDailyToastCancelRequested() {
	}

	@Override
	public void onServerTimeRequestFinished(boolean successful) {
	}

	@Override
	public void requestDailyChallenge(DailyChallengeArchive.DailyDate date, boolean forDisplayOnly) {
	}

	/**
	 * Returns false without playing anything when there is no game view; otherwise the view's own
	 * result is passed through unchanged.
	 */
	@Override
	public boolean playSoundPoolSound(int soundID, float volume, int numberOfLoops) {
		return FreeCell.mwview != null ? FreeCell.mwview.playSoundPoolSound(soundID, volume, numberOfLoops) : false;
	}

	/**
	 * Passes null as the argument to showHowToWin. When the main activity is absent the request is
	 * silently dropped.
	 */
	@Override
	public void startShowMeHowToWin() {
		if (FreeCell.appInstance != null) {
			FreeCell.appInstance.showHowToWin(null);
		}
	}

	/**
	 * Forwards to the main activity only when it exists, so a call while appInstance is null has
	 * no effect and raises no error.
	 */
	@Override
	public void winning() {
		if (FreeCell.appInstance != null) {
			FreeCell.appInstance.winning();
		}
	}

	/**
	 * This and every debug switch below are fixed at false or 0, so any behaviour gated on them
	 * stays off.
	 */
	@Override
	public boolean debugFakeLongWinDealRequests() {
		return false;
	}

	@Override
	public int debugFakeLongWinDealRequestsDelay() {
		return 0;
	}

	@Override
	public boolean debugDailyFakeOldArchives() {
		return false;
	}

	@Override
	public boolean debugDailyFakeLastMonth() {
		return false;
	}

	@Override
	public int debugDailyFakeLastMonthAmount() {
		return 0;
	}

	@Override
	public boolean debugDailyUseDeviceTime() {
		return false;
	}

	/**
	 * Maps each library resource key to this app's generated R identifier so shared screens,
	 * sounds and strings resolve against this app's resources. resourceID must not be null, since
	 * switching on a null enum throws NullPointerException. An unmapped key is logged and yields
	 * 0, which Android never assigns to a real resource, so callers can treat 0 as absent.
	 */
	@Override
	public int getResourceID(SFLApp.Resource resourceID) {

		switch (resourceID) {
			case DRAWABLE_CROP_INSTRUCTIONS:
				return R.drawable.crop_instructions;
			case DRAWABLE_GREEN_FELT:
				return R.drawable.greenfelt;
			// The status-notification drawable is the app icon, so changing R.drawable.icon also
			// changes notifications.
			case DRAWABLE_STAT_NOTIFY:
				return R.drawable.icon;
			// The DRAWABLE_SUIT keys map to the particle images, while the DRAWABLE_ICON keys
			// below map to the separate icon images, in a normal and a white set.
			case DRAWABLE_SUIT_CLUB:
				return R.drawable.clubparticle;
			case DRAWABLE_SUIT_DIAMOND:
				return R.drawable.diamondparticle;
			case DRAWABLE_SUIT_HEART:
				return R.drawable.heartparticle;
			case DRAWABLE_SUIT_SPADE:
				return R.drawable.spadeparticle;
			case DRAWABLE_ICON_CLUB:
				return R.drawable.icon_club;
			case DRAWABLE_ICON_DIAMOND:
				return R.drawable.icon_diamond;
			case DRAWABLE_ICON_HEART:
				return R.drawable.icon_heart;
			case DRAWABLE_ICON_SPADE:
				return R.drawable.icon_spade;
			case DRAWABLE_ICON_CLUB_WHITE:
				return R.drawable.icon_club_white;
			case DRAWABLE_ICON_DIAMOND_WHITE:
				return R.drawable.icon_diamond_white;
			case DRAWABLE_ICON_HEART_WHITE:
				return R.drawable.icon_heart_white;
			case DRAWABLE_ICON_SPADE_WHITE:
				return R.drawable.icon_spade_white;
			case ID_CROP_ACCEPT_BUTTON:
				return R.id.cropAcceptButton;
			case ID_CROP_CANCEL_BUTTON:
				return R.id.cropCancelButton;
			case ID_CROP_CARD_BACK_OVERLAY_VIEW:
				return R.id.cardBackOverlayView;
			case ID_CROP_CARD_BACK_VIEW:
				return R.id.cardBackView;
			case ID_CROP_EDIT_BACKGROUND_HEADER:
				return R.id.editBackgroundHeader;
			case ID_CROP_LANDSCAPE_CONTAINER:
				return R.id.landscapeContainer;
			case ID_CROP_LANDSCAPE_TEXT:
				return R.id.landscapeText;
			case ID_CROP_LANDSCAPE_VIEW:
				return R.id.landscapeView;
			case ID_CROP_PORTRAIT_CONTAINER:
				return R.id.portraitContainer;
			case ID_CROP_PORTRAIT_TEXT:
				return R.id.portraitText;
			case ID_CROP_PORTRAIT_VIEW:
				return R.id.portraitView;
			case ID_CROP_PROGRESS_BAR:
				return R.id.cropProgressBar;
			case ID_CROP_ROOT_VIEW:
				return R.id.cropRootView;
			case ID_CROP_VIEW_CANCEL_BUTTON:
				return R.id.cropViewCancelButton;
			case ID_CROP_VIEW_DONE_BUTTON:
				return R.id.cropViewDoneButton;
			case ID_CROP_VIEW_INSTRUCTIONS:
				return R.id.cropViewInstructions;
			case ID_CROP_VIEW_ROTATE_BUTTON:
				return R.id.cropViewRotateButton;
			// Layout keys resolve to R.layout entries, while the XML screen keys further down
			// resolve to R.xml files, so the two kinds are looked up in different resource
			// folders.
			case LAYOUT_CROP:
				return R.layout.crop;
			case LAYOUT_PROGRESSION_TITLE_ROW:
				return R.layout.progression_title_row;
			case LAYOUT_STATISTICS_GROUP:
				return R.layout.statistics_group;
			case LAYOUT_STATISTICS_ITEM:
				return R.layout.statistics_item;
			// RAW keys here point at data files, while the SOUND keys below also resolve to R.raw
			// entries, as audio.
			case RAW_PROGRESSION_GOALS:
				return R.raw.progression_goals;
			case RAW_PROGRESSION_TITLES_FEMALE:
				return R.raw.progression_titles_female;
			case RAW_PROGRESSION_TITLES_MALE:
				return R.raw.progression_titles_male;
			case RAW_PROGRESSION_XP_LEVELS:
				return R.raw.progression_xp_levels;
			case SOUND_GOAL_BONUS_EARNED:
				return R.raw.goal_bonus_earned;
			case SOUND_GOAL_COMPLETE_SHARP_1:
				return R.raw.goal_tier_1_sharp;
			case SOUND_GOAL_COMPLETE_SHARP_2:
				return R.raw.goal_tier_2_sharp;
			case SOUND_GOAL_COMPLETE_SHARP_3:
				return R.raw.goal_tier_3_sharp;
			case SOUND_GOAL_COMPLETE_SOFT_1:
				return R.raw.goal_tier_1_soft;
			case SOUND_GOAL_COMPLETE_SOFT_2:
				return R.raw.goal_tier_2_soft;
			case SOUND_GOAL_COMPLETE_SOFT_3:
				return R.raw.goal_tier_3_soft;
			case SOUND_GOAL_FLIP:
				return R.raw.goal_flip;
			case SOUND_GOAL_TOAST:
				return R.raw.goal_toast;
			case SOUND_LEVEL_UP_POPUP:
				return R.raw.level_up_popup;
			case SOUND_LEVEL_UP_STAR:
				return R.raw.level_up_star;
			case SOUND_TOKEN_1:
				return R.raw.token_1;
			case SOUND_TOKEN_2:
				return R.raw.token_2;
			case SOUND_TOKEN_3:
				return R.raw.token_3;
			case SOUND_XP_LOOP:
				return R.raw.xp_loop;
			case STRING_APP_NAME:
				return R.string.app_name;
			case STRING_BACK:
				return R.string.back;
			case STRING_CANCEL:
				return R.string.cancel;
			case STRING_CARD_ACE:
				return R.string.ace;
			case STRING_CARD_ACE_PLURAL:
				return R.string.acePlural;
			case STRING_CARD_ACE_SHORT:
				return R.string.aceShort;
			case STRING_CARD_ACE_SHORT_PLURAL:
				return R.string.aceShortPlural;
			case STRING_CARD_JACK:
				return R.string.jack;
			case STRING_CARD_JACK_PLURAL:
				return R.string.jackPlural;
			case STRING_CARD_JACK_SHORT:
				return R.string.jackShort;
			case STRING_CARD_JACK_SHORT_PLURAL:
				return R.string.jackShortPlural;
			case STRING_CARD_QUEEN:
				return R.string.queen;
			case STRING_CARD_QUEEN_PLURAL:
				return R.string.queenPlural;
			case STRING_CARD_QUEEN_SHORT:
				return R.string.queenShort;
			case STRING_CARD_QUEEN_SHORT_PLURAL:
				return R.string.queenShortPlural;
			case STRING_CARD_KING:
				return R.string.king;
			case STRING_CARD_KING_PLURAL:
				return R.string.kingPlural;
			case STRING_CARD_KING_SHORT:
				return R.string.kingShort;
			case STRING_CARD_KING_SHORT_PLURAL:
				return R.string.kingShortPlural;
			case STRING_CARD_CLUBS:
				return R.string.clubs;
			case STRING_CARD_DIAMONDS:
				return R.string.diamonds;
			case STRING_CARD_HEARTS:
				return R.string.hearts;
			case STRING_CARD_SPADES:
				return R.string.spades;
			case STRING_CLOSE:
				return R.string.close;
			case STRING_CROSS_PROMO_PLAY_APP:
				return R.string.crossPromoPlayApp;
			case STRING_DONE:
				return R.string.done;
			case STRING_GOALS:
				return R.string.goals;
			case STRING_GOALS_OPT_IN_TITLE:
				return R.string.goalsOptInTitle;
			case STRING_GOALS_OPT_IN_YES_BUTTON:
				return R.string.goalsOptInYesButton;
			case STRING_GOALS_OPT_IN_SUB_TITLE:
				return R.string.goalsOptInSubTitle;
			case STRING_GOALS_OPT_IN_BODY:
				return R.string.goalsOptInBody;
			case STRING_LATER:
				return R.string.later;
			case STRING_LOADING_PLEASE_WAIT:
				return R.string.loading_please_wait;
			case STRING_MENU:
				return R.string.menu;
			case STRING_MENU_PLAY:
				return R.string.menu_play;
			case STRING_NO:
				return R.string.no;
			case STRING_NO_THANKS:
				return R.string.nothanks;
			case STRING_NOTIFICATION_GOALS_NEW:
				return R.string.notificationGoalsNew;
			case STRING_NOTIFICATION_GOALS_2_DAYS:
				return R.string.notificationGoals2Days;
			case STRING_NOTIFICATION_GOALS_3_DAYS:
				return R.string.notificationGoals3Days;
			case STRING_NOTIFICATION_GOALS_7_DAYS:
				return R.string.notificationGoals7Days;
			case STRING_NOTIFICATION_GOALS_30_DAYS:
				return R.string.notificationGoals30Days;
			case STRING_NOTIFICATION_GOALS_1_LEFT:
				return R.string.notificationGoals1Left;
			case STRING_NOTIFICATION_GOALS_2_LEFT:
				return R.string.notificationGoals2Left;
			case STRING_NOTIFICATION_GOALS_SOME_MET:
				return R.string.notificationGoalsSomeMet;
			case STRING_NOTIFICATION_GOALS_PROMPT:
				return R.string.notificationGoalsPrompt;
			case STRING_NOTIFICATION_GOALS_PROMPT_NO:
				return R.string.notificationGoalsPromptNo;
			// STRING_NUMBER_1 through STRING_NUMBER_10 each have a singular and a plural entry (_1
			// and _1s and so on), while the spelled-out ONE to FOURTEEN keys below have one entry
			// each.
			case STRING_NUMBER_1:
				return R.string._1;
			case STRING_NUMBER_1_PLURAL:
				return R.string._1s;
			case STRING_NUMBER_2:
				return R.string._2;
			case STRING_NUMBER_2_PLURAL:
				return R.string._2s;
			case STRING_NUMBER_3:
				return R.string._3;
			case STRING_NUMBER_3_PLURAL:
				return R.string._3s;
			case STRING_NUMBER_4:
				return R.string._4;
			case STRING_NUMBER_4_PLURAL:
				return R.string._4s;
			case STRING_NUMBER_5:
				return R.string._5;
			case STRING_NUMBER_5_PLURAL:
				return R.string._5s;
			case STRING_NUMBER_6:
				return R.string._6;
			case STRING_NUMBER_6_PLURAL:
				return R.string._6s;
			case STRING_NUMBER_7:
				return R.string._7;
			case STRING_NUMBER_7_PLURAL:
				return R.string._7s;
			case STRING_NUMBER_8:
				return R.string._8;
			case STRING_NUMBER_8_PLURAL:
				return R.string._8s;
			case STRING_NUMBER_9:
				return R.string._9;
			case STRING_NUMBER_9_PLURAL:
				return R.string._9s;
			case STRING_NUMBER_10:
				return R.string._10;
			case STRING_NUMBER_10_PLURAL:
				return R.string._10s;
			case STRING_NUMBER_ONE:
				return R.string.one;
			case STRING_NUMBER_TWO:
				return R.string.two;
			case STRING_NUMBER_THREE:
				return R.string.three;
			case STRING_NUMBER_FOUR:
				return R.string.four;
			case STRING_NUMBER_FIVE:
				return R.string.five;
			case STRING_NUMBER_SIX:
				return R.string.six;
			case STRING_NUMBER_SEVEN:
				return R.string.seven;
			case STRING_NUMBER_EIGHT:
				return R.string.eight;
			case STRING_NUMBER_NINE:
				return R.string.nine;
			case STRING_NUMBER_TEN:
				return R.string.ten;
			case STRING_NUMBER_ELEVEN:
				return R.string.eleven;
			case STRING_NUMBER_TWELVE:
				return R.string.twelve;
			case STRING_NUMBER_THIRTEEN:
				return R.string.thirteen;
			case STRING_NUMBER_FOURTEEN:
				return R.string.fourteen;
			// The names differ here: the numbered-deal key uses R.string.menu_select, just as
			// STRING_RANDOM_DEAL uses menu_deal and STRING_WINNING_DEAL uses menu_win, so
			// searching the strings by key name will not find them.
			case STRING_NUMBERED_DEAL:
				return R.string.menu_select;
			case STRING_OK:
				return R.string.ok;
			case STRING_PROGRESS:
				return R.string.progress;
			case STRING_PROGRESSION_BONUS:
				return R.string.bonus;
			case STRING_PROGRESSION_BONUS_VALUE:
				return R.string.bonusValue;
			case STRING_PROGRESSION_COLLECT_TOKEN_TEXT:
				return R.string.collectTokenText;
			case STRING_PROGRESSION_DAILY_GOALS:
				return R.string.progressionDailyGoals;
			case STRING_PROGRESSION_DAILY_GOALS_INFO_TITLE:
				return R.string.dailyGoalsInfoTitle;
			case STRING_PROGRESSION_DAILY_GOALS_INFO_TEXT1:
				return R.string.dailyGoalsInfoText1;
			case STRING_PROGRESSION_EARNED:
				return R.string.earned;
			case STRING_PROGRESSION_GOAL_COLLECT_X_TOKENS:
				return R.string.progressionGoalCollectXTokens;
			case STRING_PROGRESSION_GOAL_EARNED:
				return R.string.goalEarned;
			// The goal strings come in variants by constraint: a move-limit form, a time form for
			// exactly 1 unit (suffix 1) and a time form for several (suffix X). The goal code must
			// pick the matching key.
			case STRING_PROGRESSION_GOAL_GET_ALL_OF_RANK_TO_FOUNDATION_MOVE_CONSTRAINT:
				return R.string.progressionGoalGetAllOfRankToFoundationWithMoveConstraint;
			case STRING_PROGRESSION_GOAL_GET_ALL_OF_RANK_TO_FOUNDATION_TIME_CONSTRAINT_1:
				return R.string.progressionGoalGetAllOfRankToFoundationWithTimeConstraint1;
			case STRING_PROGRESSION_GOAL_GET_ALL_OF_RANK_TO_FOUNDATION_TIME_CONSTRAINT_X:
				return R.string.progressionGoalGetAllOfRankToFoundationWithTimeConstraintX;
			case STRING_PROGRESSION_GOAL_GET_ANY_OF_RANK_TO_FOUNDATION_MOVE_CONSTRAINT:
				return R.string.progressionGoalGetAnyOfRankToFoundationWithMoveConstraint;
			case STRING_PROGRESSION_GOAL_GET_ANY_OF_RANK_TO_FOUNDATION_TIME_CONSTRAINT_1:
				return R.string.progressionGoalGetAnyOfRankToFoundationWithTimeConstraint1;
			case STRING_PROGRESSION_GOAL_GET_ANY_OF_RANK_TO_FOUNDATION_TIME_CONSTRAINT_X:
				return R.string.progressionGoalGetAnyOfRankToFoundationWithTimeConstraintX;
			case STRING_PROGRESSION_GOAL_GET_NUM_CARDS_TO_FOUNDATIONS_MOVE_CONSTRAINT:
				return R.string.progressionGoalGetNumCardsToFoundationsWithMoveConstraint;
			case STRING_PROGRESSION_GOAL_GET_NUM_CARDS_TO_FOUNDATIONS_TIME_CONSTRAINT_1:
				return R.string.progressionGoalGetNumCardsToFoundationsWithTimeConstraint1;
			case STRING_PROGRESSION_GOAL_GET_NUM_CARDS_TO_FOUNDATIONS_TIME_CONSTRAINT_X:
				return R.string.progressionGoalGetNumCardsToFoundationsWithTimeConstraintX;
			case STRING_PROGRESSION_GOAL_MOVE_RUN_OF_X_CARDS:
				return R.string.progressionGoalMoveRunOfXCards;
			case STRING_PROGRESSION_GOAL_MOVE_X_OF_RANK_TO_FOUNDATION:
				return R.string.progressionGoalMoveXOfRankToFoundation;
			case STRING_PROGRESSION_GOAL_MOVE_X_OF_SUIT_TO_FOUNDATION:
				return R.string.progressionGoalMoveXOfSuitToFoundation;
			case STRING_PROGRESSION_GOAL_REWARD:
				return R.string.goalReward;
			case STRING_PROGRESSION_GOAL_USE_HINT:
				return R.string.progressionGoalUseHint;
			case STRING_PROGRESSION_GOAL_USE_UNDO:
				return R.string.progressionGoalUseUndo;
			case STRING_PROGRESSION_GOAL_WIN_ANY_GAME_WITH_SCORE_CONSTRAINT:
				return R.string.progressionGoalWinAnyGameWithScoreConstraint;
			case STRING_PROGRESSION_GOAL_WIN_ANY_GAME_WITH_MOVE_CONSTRAINT:
				return R.string.progressionGoalWinAnyGameWithMoveConstraint;
			case STRING_PROGRESSION_GOAL_WIN_ANY_GAME_WITH_TIME_CONSTRAINT_1:
				return R.string.progressionGoalWinAnyGameWithTimeConstraint1;
			case STRING_PROGRESSION_GOAL_WIN_ANY_GAME_WITH_TIME_CONSTRAINT_X:
				return R.string.progressionGoalWinAnyGameWithTimeConstraintX;
			case STRING_PROGRESSION_GOAL_WIN_RANDOM_AND_NUMBERED:
				return R.string.progressionGoalWinRandomAndNumbered;
			case STRING_PROGRESSION_GOAL_WIN_GAME_MOVING_1_CARD_AT_A_TIME:
				return R.string.progressionGoalWinGameMoving1CardAtATime;
			case STRING_PROGRESSION_GOAL_WIN_GAME_MOVING_X_CARDS_AT_A_TIME:
				return R.string.progressionGoalWinGameMovingXCardsAtATime;
			case STRING_PROGRESSION_GOAL_WIN_GAME_NO_AUTO_COMPLETE:
				return R.string.progressionGoalWinGameNoAutoComplete;
			case STRING_PROGRESSION_GOAL_WIN_GAME_REPLAY:
				return R.string.progressionGoalWinGameReplay;
			case STRING_PROGRESSION_GOAL_WIN_GAME_REPLAY_BETTER_MOVES:
				return R.string.progressionGoalWinGameReplayBetterMoves;
			case STRING_PROGRESSION_GOAL_WIN_GAME_REPLAY_BETTER_SCORE:
				return R.string.progressionGoalWinGameReplayBetterScore;
			case STRING_PROGRESSION_GOAL_WIN_GAME_REPLAY_BETTER_TIME:
				return R.string.progressionGoalWinGameReplayBetterTime;
			case STRING_PROGRESSION_GOAL_WIN_1_GAME_WITHOUT_USING_HINTS:
				return R.string.progressionGoalWin1GameWithoutUsingHints;
			case STRING_PROGRESSION_GOAL_WIN_X_GAMES_WITHOUT_USING_HINTS:
				return R.string.progressionGoalWinXGamesWithoutUsingHints;
			case STRING_PROGRESSION_GOAL_WIN_1_GAME_WITHOUT_USING_UNDO:
				return R.string.progressionGoalWin1GameWithoutUsingUndo;
			case STRING_PROGRESSION_GOAL_WIN_X_GAMES_WITHOUT_USING_UNDO:
				return R.string.progressionGoalWinXGamesWithoutUsingUndo;
			case STRING_PROGRESSION_GOAL_WIN_GAME_X:
				return R.string.progressionGoalWinGameX;
			case STRING_PROGRESSION_GOAL_WIN_GAME_X_IN_MOVES:
				return R.string.progressionGoalWinGameXInMoves;
			case STRING_PROGRESSION_GOAL_WIN_X_GAMES:
				return R.string.progressionGoalWinXGames;
			case STRING_PROGRESSION_GOAL_WIN_1_RANDOM_DEAL:
				return R.string.progressionGoalWin1RandomDeal;
			case STRING_PROGRESSION_GOAL_WIN_X_RANDOM_DEALS:
				return R.string.progressionGoalWinXRandomDeals;
			case STRING_PROGRESSION_GOAL_WIN_X_GAMES_IN_A_ROW:
				return R.string.progressionGoalWinXGamesInARow;
			case STRING_PROGRESSION_LEVEL:
				return R.string.level;
			case STRING_PROGRESSION_LEVEL_TEXT:
				return R.string.levelText;
			case STRING_PROGRESSION_LEVEL_UP:
				return R.string.levelUp;
			case STRING_PROGRESSION_NEXT_LEVEL_EXPERIENCE:
				return R.string.nextLevelExperience;
			case STRING_PROGRESSION_STATS_BAR_LEVEL:
				return R.string.statsBarLevel;
			case STRING_PROGRESSION_TIMER_TEXT:
				return R.string.progressionTimerText;
			case STRING_PROGRESSION_TITLE_EARNED:
				return R.string.titleEarned;
			case STRING_PROGRESSION_TITLES_EARNED:
				return R.string.titlesEarned;
			case STRING_PROGRESSION_TITLE_PREFERENCE_HEADER:
				return R.string.titlePreferencePromptHeader;
			case STRING_PROGRESSION_TITLE_PREFERENCE_MESSAGE:
				return R.string.titlePreferencePromptMessage;
			case STRING_PROGRESSION_TOTAL_EXPERIENCE:
				return R.string.totalExperience;
			case STRING_PROGRESSION_XP_TALLY_TEXT:
				return R.string.xpTallyText;
			case STRING_RANDOM_DEAL:
				return R.string.menu_deal;
			case STRING_MENU_REPLAY:
				return R.string.menu_replay;
			case STRING_RESET:
				return R.string.reset;
			case STRING_RESULTS:
				return R.string.results;
			case STRING_STATISTICS:
				return R.string.statistics;
			case STRING_SURVEY_PROMPT_TEXT:
				return R.string.surveyPromptText;
			case STRING_TAKE_SURVEY:
				return R.string.takeSurvey;
			case STRING_TELL_A_FRIEND:
				return R.string.tellFriend;
			case STRING_TOKENS_INFO_TITLE:
				return R.string.tokensInfoTitle;
			case STRING_TOKENS_INFO_TEXT:
				return R.string.tokensInfoText;
			case STRING_WINNING_DEAL:
				return R.string.menu_win;
			case STRING_YES:
				return R.string.yes;
			case STRING_YOU_HAVE_REACHED:
				return R.string.youHaveReached;
			case STRING_YOU_WIN_ANIM_CONGRATS:
				return R.string.youWinAnimCongrats;
			case STRING_YOU_WIN_ANIM_YOU_WIN:
				return R.string.youWinAnimYouWin;
			case XML_CROSS_PROMO_TRAY:
				return R.xml.cross_promo_tray;
			case XML_GOAL_MENU:
				return R.xml.goal_menu;
			case XML_GOALS_INFO:
				return R.xml.goals_info;
			case XML_GOALS_OPT_IN_SCREEN:
				return R.xml.goals_opt_in;
			case XML_LEVEL_UP_SCREEN:
				return R.xml.level_up_screen;
			case XML_MESSAGE_BOX:
				return R.xml.message_box;
			case XML_PLAY_MENU:
				return R.xml.play_menu;
			case XML_RESULTS_SCREEN:
				return R.xml.results_screen;
			case XML_STATS_SCREEN_POPUP:
				return R.xml.stats_screen_popup;
			case XML_STATS_SCREEN_FULLSCREEN:
				return R.xml.stats_screen_fullscreen;
			case XML_TITLE_PREFERENCE_SCREEN:
				return R.xml.title_preference_screen;
			case XML_IN_GAME_UI:
				return R.xml.game_ui;
			case XML_XP_BAR:
				return R.xml.xp_bar;
			// Reached by any enum constant with no case above. It logs the key by name and returns
			// 0, so adding a constant to the library enum without a case here yields 0 at run time
			// rather than a compile error.
			default:
				Log.e("SFLAppListener", "Resource: " + resourceID + " does not have a value yet");
				return 0;
		}
	}

	/**
	 * Only sets a static field on Preferences; nothing is written to storage here, so the value
	 * lasts only as long as the process keeps that class loaded.
	 * setPreferencesOpenBackgroundListFlag works the same way.
	 */
	@Override
	public void setPreferencesCropFailedMessageFlag(boolean showCropFailedMessage) {
		Preferences.showCropFailedMessage = showCropFailedMessage;
	}

	@Override
	public void setPreferencesOpenBackgroundListFlag(boolean openBackgroundList) {
		Preferences.openBackgroundList = openBackgroundList;
	}

	/**
	 * Empty, so this request has no effect; only the crop-failed and open-background flags are
	 * recorded by this class.
	 */
	@Override
	public void setPreferencesOpenCardBackListFlag(boolean openCardBackList) {
	}

	/**
	 * Records a custom background in two stores and then announces the change. The whole method is
	 * skipped when the main activity is absent, and it relies on FreeCell.settings being non-null
	 * whenever appInstance is.
	 */
	@Override
	public void setPreferencesCustomBackground() {

		if (FreeCell.appInstance != null) {
			// Stored as an int under "Background" in FreeCell.settings. commit writes
			// synchronously before the next store is touched.
			SharedPreferences.Editor edit = FreeCell.settings.edit();
			edit.putInt("Background", 3);
			edit.commit();

			// The default shared preferences hold the same choice as a String under "bgPref", a
			// different type from the int above. Reading either key with the wrong getter throws
			// ClassCastException.
			edit = PreferenceManager.getDefaultSharedPreferences(FreeCell.appInstance.getBaseContext()).edit();
			edit.putString("bgPref", Integer.toString(4));
			edit.commit();

			// Sent only after both commits have finished, so code reacting to the event reads the
			// values just stored.
			Preferences.sendBackgroundChangedEvent(true);
		}
	}

	/**
	 * Empty, so a custom card back is never recorded by this class.
	 */
	@Override
	public void setPreferencesCustomCardBack() {
	}

	/**
	 * Fixed at false, so the library sees debugging as off for this app.
	 */
	@Override
	public boolean isDebugOn() {
		return false;
	}
}
