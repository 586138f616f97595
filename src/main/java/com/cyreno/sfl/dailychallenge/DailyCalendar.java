/*
 * Shows one month of daily deals as a grid, with a detail panel for the selected day, crown and
 * trophy award animations, and the daily-challenge settings and server-time lookup. The
 * constructor calls initViews, which builds the views and picks the starting day, then
 * layoutViews, which sizes them for the current orientation and repaints each day from
 * DailyChallengeArchive. Month navigation runs layoutViews again. After a win, a crown drop, two
 * count bumps and possibly a trophy drop run as a chain of posted callbacks that ends in
 * onAllOpeningAnimationsComplete. Static fields hold the flags that loadSettings reads and
 * saveSettings writes, plus the single background server-time request.
 */
package com.cyreno.sfl.dailychallenge;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.CycleInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsoluteLayout;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.cyreno.sfl.common.DeviceLanguage;
import com.cyreno.sfl.common.MWRoundedView;
import com.cyreno.sfl.common.SFLApp;
import com.cyreno.sfl.common.SFLApp.Resource;
import com.cyreno.sfl.common.Shared;
import com.cyreno.sfl.common.Shared.AnimationListenerAdaptor;
import com.cyreno.sfl.dailychallenge.DailyChallengeArchive.DailyDate;
import com.cyreno.sfl.dailychallenge.DailyChallengeArchive.DayArchive;
import com.cyreno.sfl.dailychallenge.DailyChallengeArchive.MonthArchive;
import com.cyreno.sfl.dailychallenge.DailyTrophyRoom.TrophyType;

import static com.cyreno.sfl.common.SFLApp.debugDailyUseDeviceTime;
import static com.cyreno.sfl.common.SFLApp.debugFakeLongWinDealRequests;
import static com.cyreno.sfl.common.SFLApp.debugFakeLongWinDealRequestsDelay;
import static com.cyreno.sfl.common.SFLApp.getMainActivity;
import static com.cyreno.sfl.common.SFLApp.getMainActivityClass;
import static com.cyreno.sfl.common.SFLApp.getSharedPreferences;
import static com.cyreno.sfl.common.SFLApp.logEvent;
import static com.cyreno.sfl.common.SFLApp.onServerTimeRequestFinished;
import static com.cyreno.sfl.common.SFLApp.requestDailyChallenge;
import static com.cyreno.sfl.common.Shared.MILLIS_IN_A_DAY;
import static com.cyreno.sfl.common.Shared.getBestSizeForDrawable;
import static com.cyreno.sfl.common.Shared.getDrawableID;
import static com.cyreno.sfl.common.Shared.getFirstDayOfWeek;
import static com.cyreno.sfl.common.Shared.getFirstDayOfWeekOfMonth;
import static com.cyreno.sfl.common.Shared.getListOfLongsFromSharedPrefs;
import static com.cyreno.sfl.common.Shared.getMillisAtTimeTomorrow;
import static com.cyreno.sfl.common.Shared.getNumDaysInMonth;
import static com.cyreno.sfl.common.Shared.getTimeOfDay24HourString;
import static com.cyreno.sfl.common.Shared.getTimeOfDayString;
import static com.cyreno.sfl.common.Shared.getWeekdayNames;
import static com.cyreno.sfl.common.Shared.inputStreamToString;
import static com.cyreno.sfl.common.Shared.putNumberListIntoSharedPrefs;
import static com.cyreno.sfl.common.Shared.showDialog;
import static com.cyreno.sfl.dailychallenge.DailyTrophyRoom.getBitmapForTrophy;
import static com.cyreno.sfl.dailychallenge.DailyTrophyRoom.getPrevTrophyForMonth;
import static com.cyreno.sfl.dailychallenge.DailyTrophyRoom.getTrophyEarnedString;
import static com.cyreno.sfl.dailychallenge.DailyTrophyRoom.getTrophyForMonth;
import static com.cyreno.sfl.dailychallenge.DailyTrophyRoom.getTrophyUntilString;

import java.io.InputStream;
import java.net.URL;
import java.util.Date;
import java.util.List;

/**
 * Uses fields that are not declared here, such as rootLayout, isPortrait, layoutWidth,
 * layoutHeight, bannerHeight, vertSpacing, horizSpacing and bottomButtonsHeight. These come from
 * DailyStyleScreen and must be valid before layoutViews runs.
 */
public class DailyCalendar extends DailyStyleScreen
{		
	/**
	 * Set from outside before the calendar is laid out. layoutViews consumes it: it clears the
	 * flag and opens the trophy room 650 ms later, so the request fires once.
	 */
	public static boolean showTrophyRoomFromCalendar = false;
	/**
	 * While true, every layoutViews makes winningButton flash. dismiss resets it, and a click on
	 * winningButton stops the flashing.
	 */
	public static boolean showViewSolutionGuide = false;
	/**
	 * Stops the stuck prompt from being queued twice. It is set when the prompt is scheduled and
	 * cleared only by the alert's dismiss listener.
	 */
	private static boolean noMoreMovesPromptShowing = false;
	
	/**
	 * A null or dismissed instance lets onTrophyRoomClicked create a new room. Otherwise back
	 * press and dismiss close this one first.
	 */
	private DailyTrophyRoom dailyTrophyRoom;
	
	// views
	private MWRoundedView calendarBackground, detailBackground;
	private MWRoundedView doneButton, trophyRoomButton, winningButton, playButton;
	private MWRoundedView monthLeftButton, monthRightButton;
	private MWRoundedView currTrophyDisplay;
	private TextView monthTitleLabel, currDateLabel, solvedLabel, todayLabel;
	private TextView[] weekdayLabels;
	private ImageView allTimeCrown, thisMonthCrown;
	private TextView allTimeLabel, allTimeNumLabel, thisMonthLabel, thisMonthNumLabel;
	private CheckBox notifyCheckBox;
	private ImageView trophyRoomBadge;
	/**
	 * Cell i shows day i+1, and its tag holds that 1-based day. Cells beyond the month's length
	 * are hidden.
	 */
	private MWRoundedView[] calendarDays;
	/**
	 * Loaded once, at a size chosen from the day cell height, then reused on every relayout.
	 */
	private Bitmap normalCrownBitmap;
	private Bitmap jeweledCrownBitmap;
	
	// day of month currently selected
	private DailyDate currDateSelected;
	
	// true while the opening animations are running
	private boolean openingAnimationsOccuring;
	
	// rect of detail area
	private float detailAreaX, detailAreaY, detailAreaWidth, detailAreaHeight;
	
	// badges related resources
	private MWRoundedView	animatedTrophy;
	/**
	 * Set in layoutViews when this win moved the month to a new trophy.
	 * onCountIncrementAnimationEnded consumes it to start the trophy drop.
	 */
	private boolean 		showTrophyGetAnimation;
	/**
	 * Day that receives the dropping crown. After the animation it also selects which follow-up
	 * message to show.
	 */
	private DailyDate animatedCrownDate;
	private MWRoundedView animatedCrown;
	/**
	 * Comes from the constructor. layoutViews clears it once the crown drop is started for the
	 * matching day, so a later relayout draws that crown statically.
	 */
	private boolean showCrownGetAnimation;
	/**
	 * Kept so getDoneButtonWidth can report the width from the last layout.
	 */
	private float doneButtonWidth;
	/**
	 * Sound pool ids stay 0 until initResources loads them. playSound skips ids of 0 or less, and
	 * skips everything until soundsLoaded is set.
	 */
	private static int crownAppearSound;
	private static int trophyEarnedSound;
	private static int crownDropSound;
	private static int trophyDropSound;
	private static int numberChangeSound;
	
	// saved settings
	public static boolean notificationsEnabled;
	/**
	 * Minutes since midnight. For example, 13:30 is stored as 810, and hour and minute are
	 * recovered with /60 and %60.
	 */
	private static int notifyTimeOfDay;
	private static boolean hasTriedDailyChallenges;
	private static boolean hasViewedTutorial;
	private static boolean hasViewedTrophyRoom;
	private static boolean shown2ndTrophyEarnedMessage;
	private static boolean shownNonJeweledMessage;
	private static boolean shouldShowNotifyMessage;
	private static boolean shownBronzeEarnedMessage;
	private static boolean shownSilverEarnedMessage;
	private static boolean shownGoldEarnedMessage;
	public static boolean shownStuckViewSolutionPrompt;
	/**
	 * Timestamps of "No thanks" clicks on the stuck prompt, trimmed to the newest four.
	 */
	private static List<Long> noMoreMovesPromptDismissed;
	/**
	 * Persisted so the red badge on the trophy room button survives restarts until the room is
	 * opened.
	 */
	private static boolean showTrophyRoomBadge;
	private static DailyDate lastRemindDate;
	private static DailyDate lastRolloverDate;
	private static DailyDate lastTryPromptDate;
	
	// static resources
	private static boolean notificationsRefreshedOnce = false;
	/**
	 * Null until a time request succeeds. A later failed request keeps the previous value.
	 */
	private static DailyDate serverDate = null;
	private static boolean isRequestVisibleToUser = false;
	public static final int DAILY_NOTIFICATION_ID = 1;
	public static final String DAILY_NOTIFICATION_LAUNCH_KEY = "DailyNotificationLaunched";
	/**
	 * The running time thread, or null. Only one request is started at a time.
	 */
	private static RequestServerTimeTask currTimeRequest = null;
	/**
	 * Set only after all five sounds load, so playSound stays silent before that.
	 */
	private static boolean soundsLoaded = false;
	
	// notification extras
	public static final String DAILY_NOTIFICATION_EXTRAS_TIMESTAMP = "DailyNotificationTimestamp";
	/**
	 * Extras keys placed on the alarm intent by getNotificationPendingIntent for the notification
	 * receiver.
	 */
	public static final String DAILY_NOTIFICATION_EXTRAS_MESSAGE = "DailyNotificationMessage";
	public static final String DAILY_NOTIFICATION_EXTRAS_APP_NAME = "DailyNotificationAppName";
	public static final String DAILY_NOTIFICATION_EXTRAS_ICON_ID = "DailyNotificationIcon";
	public static final String DAILY_NOTIFICATION_EXTRAS_ICON_LARGE_ID = "DailyNotificationIconLarge";
	public static final String DAILY_NOTIFICATION_EXTRAS_MAIN_CLASS = "DailyNotificationMainClass";
	
	/**
	 * The crown sound plays before the views are built. initViews must run before layoutViews
	 * because layout positions the views that initViews creates.
	 */
	public DailyCalendar(boolean showCrownGetAnimation)
	{
		this.showCrownGetAnimation = showCrownGetAnimation;
		if (showCrownGetAnimation) playSound(crownAppearSound);
		logEvent("ShowDailyDeals");
		initViews();
		layoutViews();
	}
	
	/**
	 * Builds every child view once, wires the listeners, refreshes alarms on first use and picks
	 * the starting day. Layout values are applied later by layoutViews.
	 */
	protected void initViews()
	{
		super.initViews(Resource.STRING_MENU_DAILY_CHALLENGE.getID(), 
						Resource.DRAWABLE_DAILY_TOOL_100.getID(), 
						Resource.STYLE_DAILY_STYLE_SCREEN_POPUP.getID(), 
						true, 
						true);
		
		// On any failure the error is logged and the screen closes through onDoneClicked rather
		// than staying half-built.
		try
		{
			calendarBackground = new MWRoundedView(SFLApp.getContext());
			calendarBackground.setRounded(0.0f, true);
			calendarBackground.setClickable(false);
			calendarBackground.setBackgroundColor(MAIN_CONTENT_BACKGROUND_COLOR);
			rootLayout.addView(calendarBackground);
			
			detailBackground = new MWRoundedView(SFLApp.getContext());
			detailBackground.setRounded(0.0f, true);
			detailBackground.setClickable(false);
			detailBackground.setBackgroundColor(DETAIL_BACKGROUND_COLOR);
			rootLayout.addView(detailBackground);
			
			doneButton = createDoneButton();
			
			trophyRoomButton = new MWRoundedView(SFLApp.getContext());
			trophyRoomButton.setRounded(0.0f, true);
			trophyRoomButton.setBackgroundColors(DAILY_CHALLENGE_ORANGE, Color.WHITE, 0);
			trophyRoomButton.setImages(Resource.DRAWABLE_DAILY_TROPHY_ROOM_NORMAL.getID(), 
									   Resource.DRAWABLE_DAILY_TROPHY_ROOM_PRESSED.getID());
			trophyRoomButton.setImageZoom(-0.3f);
			trophyRoomButton.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { onTrophyRoomClicked(); } });
			rootLayout.addView(trophyRoomButton);
			
			monthTitleLabel = new TextView(SFLApp.getContext());
			monthTitleLabel.setTextColor(Color.WHITE);
			monthTitleLabel.setGravity(Gravity.CENTER);
			rootLayout.addView(monthTitleLabel);
			
			monthLeftButton = new MWRoundedView(SFLApp.getContext());
			monthLeftButton.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { onMonthLeftClicked(); } });
			rootLayout.addView(monthLeftButton);
			
			monthRightButton = new MWRoundedView(SFLApp.getContext());
			monthRightButton.setOnClickListener(new View.OnClickListener() {public void onClick(View v) { onMonthRightClicked(); } });
			rootLayout.addView(monthRightButton);
			
			currTrophyDisplay = new MWRoundedView(SFLApp.getContext());
			currTrophyDisplay.setImageZoom(0.125f);
			currTrophyDisplay.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { onCurrTrophyDisplayClicked(); } });
			rootLayout.addView(currTrophyDisplay);
			
			winningButton = new MWRoundedView(SFLApp.getContext());
			winningButton.setRounded(0.0f, true);
			winningButton.setBackgroundColors(DAILY_CHALLENGE_ORANGE, Color.WHITE, 0);
			winningButton.setImages(Resource.DRAWABLE_DAILY_LEADERBOARDS_NORMAL.getID(), 
									Resource.DRAWABLE_DAILY_LEADERBOARDS_PRESSED.getID());
			winningButton.setImageZoom(-0.15f);
			winningButton.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { onWinningClicked(); } });
			rootLayout.addView(winningButton);
			
			// Seven labels, one per grid column. layoutViews positions them in array order.
			String[] days = getWeekdayNames(true);
			weekdayLabels = new TextView[7];
			for (int i = 0; i < weekdayLabels.length; i++)
			{
				weekdayLabels[i] = new TextView(SFLApp.getContext());
				weekdayLabels[i].setText(days[i]);
				weekdayLabels[i].setTextColor(Color.WHITE);
				weekdayLabels[i].setGravity(Gravity.CENTER);
				weekdayLabels[i].setIncludeFontPadding(false);
				rootLayout.addView(weekdayLabels[i]);
			}
			
			calendarDays = new MWRoundedView[31];
			// Focus is how a day becomes selected. A focused cell passes its tag (the day number)
			// to onCalendarDayFocused, and errors are swallowed.
			View.OnFocusChangeListener calenderDaysFocusListener = new View.OnFocusChangeListener() 
			{ 
				public void onFocusChange(View v, boolean hasFocus) 
				{ 
					if (hasFocus)
					{
						try
						{
							onCalendarDayFocused((MWRoundedView)v, (Integer)v.getTag());
						}
						catch(Throwable t)
						{
							
						}
					}
				} 
			};
			// Taps on a cell go to onCalendarDayClicked. That method only reacts for disabled
			// days, because enabled days are selected through focus.
			View.OnClickListener calenderDaysClickListener = new View.OnClickListener() 
			{ 
				public void onClick(View v) 
				{ 
					try
					{
						onCalendarDayClicked((MWRoundedView)v, (Integer)v.getTag());
					}
					catch(Throwable t)
					{
						
					}
				} 
			};
			for (int i = 0; i < calendarDays.length; i++)
			{
				calendarDays[i] = new MWRoundedView(SFLApp.getContext());
				calendarDays[i].setTextColors(Color.BLACK, Color.WHITE, Color.argb(127, 0, 0, 0));
				calendarDays[i].setTextSizePercentage(0.8f);
				calendarDays[i].setTypeface(null, Typeface.BOLD);
				calendarDays[i].setKeepImageAspectRatio(true);
				calendarDays[i].setImageZoom(0.1f);
				// The 1-based day number; both listeners read it back with an Integer cast.
				calendarDays[i].setTag(i+1);
				calendarDays[i].setOnFocusChangeListener(calenderDaysFocusListener);
				calendarDays[i].setOnClickListener(calenderDaysClickListener);
				// Lets a single tap give the cell focus, which selects the day. layoutViews turns
				// this off again for days not yet available.
				calendarDays[i].setFocusableInTouchMode(true);
				rootLayout.addView(calendarDays[i]);
			}
			
			allTimeCrown = new ImageView(SFLApp.getContext());
			rootLayout.addView(allTimeCrown);
			
			thisMonthCrown = new ImageView(SFLApp.getContext());
			rootLayout.addView(thisMonthCrown);
			
			allTimeLabel = new TextView(SFLApp.getContext());
			allTimeLabel.setTextColor(Color.WHITE);
			allTimeLabel.setIncludeFontPadding(false);
			allTimeLabel.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			rootLayout.addView(allTimeLabel);
			
			allTimeNumLabel = new TextView(SFLApp.getContext());
			allTimeNumLabel.setTextColor(Color.WHITE);
			allTimeNumLabel.setIncludeFontPadding(false);
			allTimeNumLabel.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			rootLayout.addView(allTimeNumLabel);
			
			thisMonthLabel = new TextView(SFLApp.getContext());
			thisMonthLabel.setTextColor(Color.WHITE);
			thisMonthLabel.setIncludeFontPadding(false);
			thisMonthLabel.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			rootLayout.addView(thisMonthLabel);
			
			thisMonthNumLabel = new TextView(SFLApp.getContext());
			thisMonthNumLabel.setTextColor(Color.WHITE);
			thisMonthNumLabel.setIncludeFontPadding(false);
			thisMonthNumLabel.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			rootLayout.addView(thisMonthNumLabel);
			
			playButton = new MWRoundedView(SFLApp.getContext());
			playButton.setRounded(0.0f, true);
			playButton.setTextColor(Color.WHITE);
			playButton.setTextSizePercentage(0.75f);
			playButton.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { onPlayButtonClicked(); } });
			rootLayout.addView(playButton);
			
			todayLabel = new TextView(SFLApp.getContext());
			todayLabel.setText(Resource.STRING_TODAY.getID());
			todayLabel.setTextColor(Color.WHITE);
			todayLabel.setGravity(Gravity.LEFT | Gravity.TOP);
			todayLabel.setIncludeFontPadding(false);
			rootLayout.addView(todayLabel);
			
			currDateLabel = new TextView(SFLApp.getContext());
			currDateLabel.setTextColor(Color.WHITE);
			currDateLabel.setGravity(Gravity.CENTER);
			rootLayout.addView(currDateLabel);
			
			solvedLabel = new TextView(SFLApp.getContext());
			solvedLabel.setTextColor(Color.WHITE);
			solvedLabel.setIncludeFontPadding(false);
			solvedLabel.setGravity(Gravity.CENTER);
			rootLayout.addView(solvedLabel);
			
			notifyCheckBox = new CheckBox(SFLApp.getContext());
			notifyCheckBox.setText(Resource.STRING_NOTIFY_ME_ABOUT.getID());
			notifyCheckBox.setTextColor(Color.WHITE);
			notifyCheckBox.setIncludeFontPadding(false);
			notifyCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() { public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) { onNotifyCheckBoxChanged(isChecked); } });
			notifyCheckBox.setChecked(notificationsEnabled);
			rootLayout.addView(notifyCheckBox);
			
			// Alarms are re-registered only for the first calendar created in the process, which
			// keeps the stored notification time scheduled.
			if (!notificationsRefreshedOnce)
			{
				notificationsRefreshedOnce = true;
				refreshNotifications();
			}
			
			// Starts at the newest date the archive has seen. The next branch may move it to the
			// deal being played.
			currDateSelected = DailyChallengeArchive.instance().getLatestDateSeen();
			
			boolean justWonGame = showCrownGetAnimation;	
			// Jumps to the deal in play if it has been dealt or was just won, but only if its
			// month can be viewed. Otherwise the default day of the latest month is chosen.
			if (SFLApp.isPlayingDailyChallenge() && 
				(SFLApp.isGameDealt() || justWonGame) &&
				DailyChallengeArchive.instance().isMonthAvailable(SFLApp.getDailyChallengeDate()))
			{
				currDateSelected.set(SFLApp.getDailyChallengeDate());
				selectDayOfMonth();
			}
			else
			{
				selectDefaultDayOfMonth();
			}
			
			// Blocks month buttons and trophy info until onAllOpeningAnimationsComplete.
			// layoutViews clears it at once when no crown animation is pending.
			openingAnimationsOccuring = true;
			// Records that the calendar was opened today, which wasLastRemindDateBeforeToday
			// checks.
			setLastRemindDateToToday();
			
			// Click sounds on the interactive views follow the app's sound setting.
			monthLeftButton.setSoundEffectsEnabled(SFLApp.isSoundsEnabled());
			monthRightButton.setSoundEffectsEnabled(SFLApp.isSoundsEnabled());
			trophyRoomButton.setSoundEffectsEnabled(SFLApp.isSoundsEnabled());
			currTrophyDisplay.setSoundEffectsEnabled(SFLApp.isSoundsEnabled());
			playButton.setSoundEffectsEnabled(SFLApp.isSoundsEnabled());
			winningButton.setSoundEffectsEnabled(SFLApp.isSoundsEnabled());
			notifyCheckBox.setSoundEffectsEnabled(SFLApp.isSoundsEnabled());
		}
		catch (Throwable t)
		{
			Log.e("DailyView", "initViews()", t);
			onDoneClicked();
		}
	}
	
	/**
	 * Lays out a top band (month title and navigation), a main area (day grid and crown stats) and
	 * a detail area. In portrait the detail area sits below; in landscape it sits to the right. It
	 * also repaints day cells from the archive, which is why month changes call it again.
	 */
	public void layoutViews()
	{
		super.layoutViews();
		
		try
		{
			// H is the shorter screen side and h the longer one, so the band sizes do not depend
			// on orientation.
			float H = minDimension;
			float h = maxDimension;
			
			// Top band is 15% of the shorter side. For example, on a 720 px short side it is 108
			// px tall.
			float topAreaHeight	  = H*0.15f;
			float topAreaX = horizSpacing;
			float topAreaY = bannerHeight + vertSpacing;
			float topAreaWidth = layoutWidth - horizSpacing*2.0f;
			
			// In portrait the grid takes 35% of the longer side. In landscape it fills the height
			// left below the banner and the top band, after three gaps.
			float mainAreaHeight = h*0.35f;
			if (isPortrait == false)
			{
				mainAreaHeight = layoutHeight - (vertSpacing*3.0f + bannerHeight + topAreaHeight);
			}
			
			float mainAreaWidth = topAreaWidth;
			if (isPortrait == false)
			{
				// In landscape the grid keeps 55% of the width, and the detail panel uses the
				// rest.
				mainAreaWidth = layoutWidth*0.55f;
			}
			
			float mainAreaX = topAreaX;
			float mainAreaY = topAreaY + topAreaHeight + vertSpacing;
			setFrame(calendarBackground, mainAreaX, mainAreaY, mainAreaWidth, mainAreaHeight);
			
			// In portrait the detail panel takes what is left after five gaps, the banner, top
			// band, grid and bottom buttons. For example, 1000 − (50 + 100 + 90 + 350 + 80) = 330
			// px.
			detailAreaHeight = layoutHeight - ((vertSpacing*5.0f + bannerHeight + topAreaHeight + mainAreaHeight + bottomButtonsHeight));
			if (isPortrait == false) 
			{
				detailAreaHeight = layoutHeight - (vertSpacing*3.0f + bottomButtonsHeight + bannerHeight);
			}
			
			// In landscape the detail width is the layout width minus three horizontal gaps and
			// the grid width.
			detailAreaWidth = isPortrait ?
				mainAreaWidth 
				:
				layoutWidth - horizSpacing*3 - mainAreaWidth;
			
			detailAreaX = isPortrait ?
				horizSpacing 
				:
				horizSpacing*2 + mainAreaWidth;
				
			detailAreaY = isPortrait ?
				mainAreaY + mainAreaHeight + vertSpacing
				:
				topAreaY;
			setFrame(detailBackground, detailAreaX, detailAreaY, detailAreaWidth, detailAreaHeight);
			
			float bottomButtonsY = layoutHeight - vertSpacing - bottomButtonsHeight;
			float bottomButtonsSpacing = bottomButtonsHeight*0.14f;
			
			// In landscape the done button leaves room for two square buttons and their gaps, so
			// the button row is as wide as the detail panel.
			doneButtonWidth = isPortrait ? 
				layoutWidth*0.35f
				: 
				detailAreaWidth - (bottomButtonsHeight+bottomButtonsSpacing)*2.0f;
			// The buttons are right-aligned: done at the edge, the trophy room to its left, then
			// winning, each separated by 14% of the button height.
			float doneButtonX = layoutWidth - horizSpacing - doneButtonWidth;
			setFrame(doneButton, doneButtonX, bottomButtonsY, doneButtonWidth, bottomButtonsHeight);
			
			float trophyButtonX = doneButtonX - bottomButtonsSpacing - bottomButtonsHeight;
			setFrame(trophyRoomButton, trophyButtonX, bottomButtonsY, bottomButtonsHeight, bottomButtonsHeight);
			
			float winningButtonX = trophyButtonX - bottomButtonsSpacing - bottomButtonsHeight;
			setFrame(winningButton, winningButtonX, bottomButtonsY, bottomButtonsHeight, bottomButtonsHeight);
			
			// Navigation images are chosen once. getBestSizeForDrawable picks one of the listed
			// pixel sizes for the top band height, and that size is appended to the resource name.
			if (monthLeftButton.getNormalBitmap() == null)
			{
				int imgSize = getBestSizeForDrawable(new int[] { 52, 79, 110, 140 }, (int)topAreaHeight);
				monthLeftButton.setImages(getDrawableID(SFLApp.getContext(), "daily_nav_left_up_" + imgSize), 
											   getDrawableID(SFLApp.getContext(), "daily_nav_left_down_" + imgSize));
				monthRightButton.setImages(getDrawableID(SFLApp.getContext(), "daily_nav_right_up_" + imgSize), 
											  	getDrawableID(SFLApp.getContext(), "daily_nav_right_down_" + imgSize));
			}
	
			Bitmap bitmap = monthLeftButton.getNormalBitmap();
			// Width keeps the bitmap's aspect ratio at the band height. For example, a 60×90
			// bitmap in a 120 px band gets an 80 px wide button.
			float navButtonWidth  = ((float)bitmap.getWidth()/(float)bitmap.getHeight())*topAreaHeight;
			float navButtonHeight = topAreaHeight;
			setFrame(monthLeftButton, topAreaX, topAreaY, navButtonWidth, navButtonHeight);
			setFrame(monthRightButton, topAreaX + navButtonWidth*1.1f, topAreaY, navButtonWidth, navButtonHeight);
			// Both arrows stay disabled during layout. They are re-enabled below only if no
			// opening animation is running.
			disableMonthNavigation();
			
			// In landscape the title moves right by 8% of the grid width, and its width shrinks by
			// the same amount.
			float monthTitleX = topAreaX + (isPortrait ? 0.0f : mainAreaWidth*0.08f);
			float monthTitleY = topAreaY;
			float monthTitleWidth = mainAreaWidth - (monthTitleX - topAreaX);
			float monthTitleHeight = topAreaHeight;
			setFrame(monthTitleLabel, monthTitleX, monthTitleY, monthTitleWidth, monthTitleHeight);
			monthTitleLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, monthTitleHeight*0.5f);
			monthTitleLabel.setText(Shared.getMonthName(currDateSelected.month, false));
			
			float currTrophyWidth = topAreaHeight;
			float currTrophyX = mainAreaX + mainAreaWidth - currTrophyWidth;
			setFrame(currTrophyDisplay, currTrophyX, topAreaY, currTrophyWidth, topAreaHeight);

			MonthArchive monthArchive = DailyChallengeArchive.instance().getMonthArchive(currDateSelected);
			TrophyType thisMonthTrophy = getTrophyForMonth(monthArchive);
			TrophyType prevTrophy = getPrevTrophyForMonth(monthArchive);
			// While the crown animation runs, the old trophy is shown, so the new one can drop
			// onto it later.
			Bitmap oldTrophyBitmap = getBitmapForTrophy(showCrownGetAnimation ? prevTrophy : thisMonthTrophy);
			currTrophyDisplay.setImage(oldTrophyBitmap, true);
			// Only a win that changes the month's trophy creates the hidden overlay trophy. It
			// also turns the badge on, saves that, and logs the trophy event.
			if (showCrownGetAnimation && prevTrophy != thisMonthTrophy)
			{
				showTrophyGetAnimation = true;
				
				animatedTrophy = new MWRoundedView(SFLApp.getContext());
				animatedTrophy.setImageZoom(0.125f);
				Bitmap newTrophyBitmap = getBitmapForTrophy(thisMonthTrophy);
				animatedTrophy.setImage(newTrophyBitmap);
				animatedTrophy.setVisibility(View.INVISIBLE);
				rootLayout.addView(animatedTrophy);
				
				showTrophyRoomBadge = true;
				saveSettings();
				sendTrophyEarnedEvent(thisMonthTrophy);
			}
			
			// The badge view is made once. If a trophy drop is pending it stays invisible until
			// onTrophyLandAnimationEnded shows it.
			if (showTrophyRoomBadge && trophyRoomBadge == null)
			{
				trophyRoomBadge = new ImageView(SFLApp.getContext());
				trophyRoomBadge.setImageResource(Resource.DRAWABLE_BADGE_RED_1.getID());
				rootLayout.addView(trophyRoomBadge);
				trophyRoomBadge.setVisibility(View.INVISIBLE);
				if (!showTrophyGetAnimation) addTrophyRoomBadge();
			}
			
			float animatedTrophyX = currTrophyX;
			float animatedTrophyY = topAreaY;
			setFrame(animatedTrophy, animatedTrophyX, animatedTrophyY, currTrophyWidth, topAreaHeight);
			
			// Badge is half the button height. Its right edge extends 20% of its size past the
			// trophy button, and its top is 20% above it.
			float trophyRoomBadgeSize = bottomButtonsHeight*0.50f;
			float trophyRoomBadgeX = trophyButtonX + bottomButtonsHeight - trophyRoomBadgeSize*0.8f;
			float trophyRoomBadgeY = bottomButtonsY - trophyRoomBadgeSize*0.2f;
			setFrame(trophyRoomBadge, trophyRoomBadgeX, trophyRoomBadgeY, trophyRoomBadgeSize, trophyRoomBadgeSize);
			
			// Grid metrics: 5% inset on each side and six 0.75% gaps across seven columns. For
			// example, a width of 700 gives (700 − 70 − 31.5) / 7 = 85.5 px per cell.
			float calendarInsetX  = mainAreaWidth*0.05f;
			float calendarSpacingX = mainAreaWidth*0.0075f;
			float calendarSpacingY = mainAreaHeight*0.01f;
			float calendarHeaderHeight = mainAreaHeight*0.09f;
			float calendarDayWidth = (mainAreaWidth - calendarInsetX*2 - calendarSpacingX*6)/7.0f;
			float calendarDayHeight = mainAreaHeight*0.115f;
			// Crown bitmaps are loaded once, at a size chosen from the cell height among 48, 64
			// and 80.
			if (normalCrownBitmap == null || jeweledCrownBitmap == null)
			{
				int imgSize = Shared.getBestSizeForDrawable(new int[] { 48, 64, 80 }, (int)calendarDayHeight);
				normalCrownBitmap = Shared.bitmapFromDrawable(SFLApp.getContext(), Shared.getDrawableID(SFLApp.getContext(), "daily_calendar_crown_normal_" + imgSize));
				jeweledCrownBitmap = Shared.bitmapFromDrawable(SFLApp.getContext(), Shared.getDrawableID(SFLApp.getContext(), "daily_calendar_crown_jeweled_" + imgSize));
			}
			for (int i = 0; i < weekdayLabels.length; i++)
			{
				float headerX = mainAreaX + calendarInsetX + (calendarDayWidth + calendarSpacingX)*i;
				float headerY = mainAreaY + calendarSpacingY;
				setFrame(weekdayLabels[i], headerX, headerY, calendarDayWidth, calendarHeaderHeight);
				weekdayLabels[i].setTextSize(TypedValue.COMPLEX_UNIT_PX, calendarHeaderHeight*0.75f);
			}
			
			// The stats row sits at the bottom of the grid area. Its crowns are squares as tall as
			// a day cell.
			float crownSize = calendarDayHeight;
			float allTimeCrownX = mainAreaX + calendarInsetX;
			float allTimeCrownY = mainAreaY + mainAreaHeight - calendarSpacingY - crownSize;
			float crownStatsTextSize = crownSize*(isPortrait ? 0.75f : 0.60f);
			// Both crown icons start as the plain crown, and are set only on first layout.
			if (allTimeCrown.getDrawable() == null || thisMonthCrown.getDrawable() == null)
			{
				allTimeCrown.setImageBitmap(normalCrownBitmap);
				thisMonthCrown.setImageBitmap(normalCrownBitmap);
			}
			int allTimeWins = DailyChallengeArchive.instance().getNumDaysWonTotal();
			int thisMonthWins = DailyChallengeArchive.instance().getNumDaysWonInMonth(currDateSelected);
			allTimeLabel.setText(Resource.STRING_ALL_TIME.getString() + ": ");
			allTimeNumLabel.setText(Integer.toString(allTimeWins));
			thisMonthLabel.setText(Resource.STRING_THIS_MONTH.getString() + ": ");
			thisMonthNumLabel.setText(Integer.toString(thisMonthWins));
			
			{
				// Shrinks the stats text by 5% per pass until the end of the all-time number falls
				// left of the this-month crown. It stops after at most ten shrinks, about 60% of
				// the starting size.
				float allTimeLabelX = allTimeCrownX + crownSize + calendarSpacingX;
				int count = 0;
				float thisMonthTextX;
				do
				{
					if (count > 0)
					{
						crownStatsTextSize *= 0.95f;
					}
					
					allTimeLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, crownStatsTextSize);
					allTimeNumLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, crownStatsTextSize);
					thisMonthLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, crownStatsTextSize);
					thisMonthNumLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, crownStatsTextSize);
					// measure(0, 0) asks for each label's natural size at the current text size,
					// which the overlap test compares.
					allTimeLabel.measure(0, 0);
					allTimeNumLabel.measure(0, 0);
					thisMonthNumLabel.measure(0, 0);
					thisMonthLabel.measure(0, 0);
					
					float allTimeNumLabelX = allTimeLabelX + allTimeLabel.getMeasuredWidth();
					thisMonthTextX = mainAreaX + mainAreaWidth - calendarInsetX - thisMonthLabel.getMeasuredWidth() - thisMonthNumLabel.getMeasuredWidth();
					float thisMonthCrownX = thisMonthTextX - crownSize - calendarSpacingX;
					
					count++;
					if (count <= 10 && allTimeNumLabelX + allTimeNumLabel.getMeasuredWidth() >= thisMonthCrownX){}
					else break;
				} while(true);
			}
			setFrame(allTimeCrown, allTimeCrownX, allTimeCrownY, crownSize, crownSize);
			setFrame(allTimeLabel, allTimeCrownX + crownSize + calendarSpacingX, allTimeCrownY, allTimeLabel.getMeasuredWidth(), crownSize);
			setFrame(allTimeNumLabel, allTimeCrownX + crownSize + calendarSpacingX + allTimeLabel.getMeasuredWidth(), allTimeCrownY, allTimeNumLabel.getMeasuredWidth(), crownSize);
			// Positions are recomputed from the final measurements, because the loop's locals are
			// out of scope here.
			float thisMonthTextX = mainAreaX + mainAreaWidth - calendarInsetX - thisMonthLabel.getMeasuredWidth() - thisMonthNumLabel.getMeasuredWidth();
			float thisMonthCrownX = thisMonthTextX - crownSize - calendarSpacingX;
			setFrame(thisMonthCrown, thisMonthCrownX, allTimeCrownY, crownSize, crownSize);
			setFrame(thisMonthLabel, thisMonthTextX, allTimeCrownY, thisMonthLabel.getMeasuredWidth(), crownSize);
			setFrame(thisMonthNumLabel, thisMonthTextX + thisMonthLabel.getMeasuredWidth(), allTimeCrownY, thisMonthNumLabel.getMeasuredWidth(), crownSize);
			
			// During the crown animation both counts show one less. setupCountIncrementAnimation
			// writes the real totals when each bump starts.
			if (showCrownGetAnimation)
			{
				allTimeNumLabel.setText(Integer.toString(allTimeWins - 1));
				thisMonthNumLabel.setText(Integer.toString(thisMonthWins - 1));
			}
			
			int numDaysInMonth = getNumDaysInMonth(currDateSelected.year, currDateSelected.month);
			int lastDayAvailable = getLastDayOfCurrMonthAvailable();
			// Column of day 1 relative to the locale's first weekday. For example, 1 − 2 = −1
			// becomes 6, so day 1 lands in the last column.
			int startIndex = getFirstDayOfWeekOfMonth(currDateSelected.year, currDateSelected.month) - getFirstDayOfWeek();
			if (startIndex < 0) startIndex += 7;
			DayArchive[] archive = DailyChallengeArchive.instance().getDayArchivesForMonth(currDateSelected);
			for (int i = 0; i < calendarDays.length; i++)
			{
				if (i < numDaysInMonth)
				{
					// Cell position in the grid. For example, with startIndex 6, day 2 (i = 1) has
					// index 7, which is column 0, row 1.
					int index = startIndex + i;
					int xIndex = index % 7;
					int yIndex = index / 7;
					float x = mainAreaX + calendarInsetX + (calendarDayWidth + calendarSpacingX)*xIndex;
					float y = mainAreaY + calendarSpacingY*2 + calendarHeaderHeight + (calendarDayHeight + calendarSpacingY)*yIndex;
					setFrame(calendarDays[i], x, y, calendarDayWidth, calendarDayHeight);
					// Days after the last available day are disabled and cannot take focus.
					// Tapping them shows when the next deal comes.
					boolean isAvailable = i+1 <= lastDayAvailable;
					calendarDays[i].setEnabled(isAvailable);
					calendarDays[i].setFocusableInTouchMode(isAvailable);
					
					// Only the cell whose archive date matches the selected date gets the crown
					// drop. initViews selected the just-won deal's date for this.
					boolean animateCrownToDay = 
						showCrownGetAnimation && 
						(archive[i] != null && currDateSelected.isSameDay(archive[i].date));
					if (animateCrownToDay)
					{
						// Cleared so that only one crown drops and later layouts draw that day's
						// crown statically.
						showCrownGetAnimation = false;
						animatedCrownDate = new DailyDate(currDateSelected.year, currDateSelected.month, i+1);
						
						animatedCrown = new MWRoundedView(SFLApp.getContext());
						animatedCrown.setImage(archive[i].wonOnFirstDayAvailable ? 
											   	   Resource.DRAWABLE_CONGRATS_CROWN_JEWELED.getID() : 
											   	   Resource.DRAWABLE_CONGRATS_CROWN_PLAIN.getID());
						animatedCrown.setKeepImageAspectRatio(true);
						animatedCrown.setImageZoom(-0.275f);
						rootLayout.addView(animatedCrown);
						
						setFrame(animatedCrown, x, y, calendarDayWidth, calendarDayHeight);
						animatedCrown.setVisibility(View.INVISIBLE);
						// The crown drop starts after 1200 ms, plays the drop sound, and then runs
						// onCrownLandAnimationEnded.
						startLandingAnimation(animatedCrown, ADAnimationDropDelay, crownDropSound, onCrownLandAnimationEnded, false);
					}
					
					// A won day shows a crown, jeweled if it was won on the day it first became
					// available. The day receiving the drop stays numbered until the crown lands.
					if (archive[i] != null && archive[i].won && !animateCrownToDay)
					{
						calendarDays[i].setImage(archive[i].wonOnFirstDayAvailable ? jeweledCrownBitmap : normalCrownBitmap);
						calendarDays[i].setText(null);
						calendarDays[i].setBackgroundColors(DAILY_CALENDAR_CROWN_BACKGROUND, DAILY_CHALLENGE_RED);
					}
					else
					{
						calendarDays[i].clearImages();
						calendarDays[i].setText(Integer.toString(i+1));
						calendarDays[i].setBackgroundColors(DAILY_CALENDAR_DAY_BACKGROUND, DAILY_CHALLENGE_GREEN, Color.argb(0,0,0,0));
					}
					calendarDays[i].setVisibility(View.VISIBLE);
				}
				else
				{
					calendarDays[i].setVisibility(View.INVISIBLE);
				}
			}
			
			updateDetailView();
			
			// With no crown drop pending, the opening is finished at once. Otherwise the animation
			// chain finishes it. Relayouts after the opening just enable the arrows.
			if (openingAnimationsOccuring)
			{
				if (animatedCrown == null)
				{
					onAllOpeningAnimationsComplete();
				}
			}
			else
			{
				enableMonthNavigation();
			}
			
			if (showTrophyRoomFromCalendar)
			{	
				showTrophyRoomFromCalendar = false;
				rootLayout.postDelayed(new Runnable() { public void run() { onTrophyRoomClicked(); } }, 650);
			}
			
			if (showViewSolutionGuide)
			{
				winningButton.startFlashing(700, 0.3f, Color.argb(170, 255, 0, 0));
			}
		}
		catch (Throwable t)
		{
			Log.e("DailyView", "layoutViews()", t);
			onDoneClicked();
		}
	}
	
	/**
	 * Centres the play button in the detail panel, puts the date and "Today" above it and the
	 * solved label and checkbox below. It runs on layout and on each day focus change.
	 */
	private void updateDetailView()
	{
		float playButtonWidth = detailAreaWidth*(isPortrait ? 0.50f : 0.75f);
		float playButtonHeight = bottomButtonsHeight;
		float playButtonX = detailAreaX + (detailAreaWidth - playButtonWidth)/2;
		float playButtonY = detailAreaY + (detailAreaHeight - playButtonHeight)/2;
		setFrame(playButton, playButtonX, playButtonY, playButtonWidth, playButtonHeight);
		
		currDateLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, detailAreaHeight*(isPortrait ? 0.165f : 0.130f));
		// The short month name is used in landscape when the aspect ratio is under 1.7, for
		// example 1280×800 = 1.6.
		boolean useShortVersion = !isPortrait && (float)layoutWidth/(float)layoutHeight < 1.7;
		currDateLabel.setText(Shared.getMonthName(currDateSelected.month, useShortVersion) + " " + currDateSelected.day);
		currDateLabel.measure(0, 0);
		float currDateWidth = currDateLabel.getMeasuredWidth();
		float currDateHeight = currDateLabel.getMeasuredHeight();
		float currDateX = detailAreaX + (detailAreaWidth - currDateWidth)/2;
		float currDateY = detailAreaY + detailAreaHeight*(isPortrait ? 0.130f : 0.17f);
		setFrame(currDateLabel, currDateX, currDateY, currDateWidth, currDateHeight);
		
		float todayTextSize = detailAreaHeight*(isPortrait ? 0.110f : 0.10f);
		todayLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, todayTextSize);
		float todayX = currDateX;
		// The "Today" label sits one text height above the date label, aligned with its left edge.
		float todayY = currDateY - todayTextSize;
		setFrame(todayLabel, todayX, todayY, detailAreaX + detailAreaWidth - todayX, detailAreaHeight*0.5f);
		// "Today" is visible only when the selected date equals the newest date the archive has
		// seen.
		if (currDateSelected.isSameDay(DailyChallengeArchive.instance().getLatestDateSeen()))
		{
			todayLabel.setVisibility(View.VISIBLE);
		}
		else
		{
			todayLabel.setVisibility(View.INVISIBLE);
		}
		
		DayArchive currDayArchive = DailyChallengeArchive.instance().getDayArchive(currDateSelected);
		boolean isSolved = currDayArchive != null && currDayArchive.won;
		// Solved days get a red Replay button; unsolved days get a green Play button.
		playButton.setBackgroundColors(isSolved ? DAILY_CHALLENGE_RED : DAILY_CHALLENGE_GREEN, Color.WHITE);
		playButton.setTextColors(Color.WHITE, isSolved ? DAILY_CHALLENGE_RED : DAILY_CHALLENGE_GREEN,0);
		playButton.setText(isSolved ? Resource.STRING_MENU_REPLAY.getID() : Resource.STRING_MENU_PLAY.getID());
        // In French, the Replay caption is shrunk to 45% so it fits the button.
        if (DeviceLanguage.isFrench()) {
            playButton.setTextSizePercentage(isSolved ? 0.45f : 0.75f);
        }
		float solvedlabelTextSize = detailAreaHeight*(isPortrait ? 0.130f : 0.115f);
		solvedLabel.setText(isSolved ? Resource.STRING_SOLVED.getID() : Resource.STRING_UNSOLVED.getID());
		solvedLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, solvedlabelTextSize);
		solvedLabel.measure(0, 0);
		float solvedLabelX = playButtonX + (playButtonWidth - solvedLabel.getMeasuredWidth())/2;
		float solvedLabelY = playButtonY + playButtonHeight + solvedlabelTextSize*0.075f;
		setFrame(solvedLabel, solvedLabelX, solvedLabelY, solvedLabel.getMeasuredWidth(), solvedLabel.getMeasuredHeight());
		
		float notifyTextSize = detailAreaHeight*(isPortrait ? 0.090f : 0.065f);
		// On tall portrait screens (height/width above 1.65) the checkbox text is 15% smaller.
		if (isPortrait && (float)layoutHeight/(float)layoutWidth > 1.65f) notifyTextSize *= 0.85f;
		notifyCheckBox.setTextSize(TypedValue.COMPLEX_UNIT_PX, notifyTextSize);
		notifyCheckBox.measure(0, 0);
		float notifyTextX = detailAreaX + detailAreaWidth*0.025f;
		float solvedLabelHeight = solvedLabel.getMeasuredHeight();
		float notifyTextY = solvedLabelY + solvedLabelHeight*(isPortrait ? 0.8f : 1.0f);
		// The checkbox fills the space right of its inset and down to the bottom of the detail
		// panel.
		setFrame(notifyCheckBox, notifyTextX, notifyTextY, 
								 detailAreaX + detailAreaWidth - notifyTextX, 
								 detailAreaY + detailAreaHeight - notifyTextY);
	}
	
	/**
	 * Each arrow is enabled only if the archive reports the adjacent month as available.
	 */
	private void enableMonthNavigation()
	{
		monthLeftButton.setEnabled(DailyChallengeArchive.instance().isMonthAvailable(currDateSelected.getDecrementedMonth()));
		monthRightButton.setEnabled(DailyChallengeArchive.instance().isMonthAvailable(currDateSelected.getIncrementedMonth()));
	}

	private void disableMonthNavigation()
	{
		monthLeftButton.setEnabled(false);
		monthRightButton.setEnabled(false);
	}
	
	/**
	 * Runs after the crown lands. It draws the crown into its cell, fades out the overlay and
	 * removes it, then starts the all-time count bump.
	 */
	private Runnable onCrownLandAnimationEnded = new Runnable()
	{
		public void run()
		{
			try
			{
				int calendarDayIndex = animatedCrownDate.day-1;
				boolean jeweled = DailyChallengeArchive.instance().getDayArchive(animatedCrownDate).wonOnFirstDayAvailable;
				calendarDays[calendarDayIndex].setImage(jeweled ? jeweledCrownBitmap : normalCrownBitmap);
				calendarDays[calendarDayIndex].setText(null);
				calendarDays[calendarDayIndex].setBackgroundColors(DAILY_CALENDAR_CROWN_BACKGROUND, DAILY_CHALLENGE_RED);
				
				AlphaAnimation alphaAnim = new AlphaAnimation(1.0f, 0.0f);
				alphaAnim.setDuration(ADAnimationCleanUpDuration);
				alphaAnim.setAnimationListener(new AnimationListenerAdaptor()
				{
					public void onAnimationEnd(Animation animation) 
					{ 
						try { rootLayout.removeView(animatedCrown); } catch(Throwable t){}
						animatedCrown = null;
					}
				});
				animatedCrown.startAnimation(alphaAnim);
				// Starts the chain: the all-time bump, then the this-month bump, then
				// onCountIncrementAnimationEnded.
				setupCountIncrementAnimation(true);
			}
			catch(Throwable t)
			{
				
			}	
		}
	};
	
	/**
	 * Logs one analytics event per trophy tier. Any other value logs nothing.
	 */
	private void sendTrophyEarnedEvent(TrophyType trophy)
	{
		switch (trophy)
		{
			case BRONZE: logEvent("EarnedBronzeTrophy"); break;
			case SILVER: logEvent("EarnedSilverTrophy"); break;
			case GOLD: logEvent("EarnedGoldTrophy"); break;
			default: break;
		}
	}
	
	/**
	 * Runs after the trophy lands. The overlay's bitmap becomes the displayed trophy, the overlay
	 * is removed, the sound plays, and the message or shake and the badge follow.
	 */
	private Runnable onTrophyLandAnimationEnded = new Runnable()
	{
		public void run()
		{
			try
			{
				currTrophyDisplay.setImage(animatedTrophy.getNormalBitmap(), true);
				rootLayout.removeView(animatedTrophy);
				animatedTrophy = null;
				playSound(trophyEarnedSound);
				showTrophyEarnedMessageIfNeeded();
				addTrophyRoomBadge();
			}
			catch(Throwable t)
			{
				
			}
		}
	};
	
	/**
	 * Reads every persisted flag with its default. An exception leaves the remaining fields as
	 * they were.
	 */
	public static void loadSettings()
	{
		try
		{
			shownBronzeEarnedMessage = getSharedPreferences().getBoolean("shownBronzeEarnedMessage", false);
			shownSilverEarnedMessage = getSharedPreferences().getBoolean("shownSilverEarnedMessage", false);
			shownGoldEarnedMessage = getSharedPreferences().getBoolean("shownGoldEarnedMessage", false);
			shown2ndTrophyEarnedMessage = getSharedPreferences().getBoolean("shown2ndTrophyEarnedMessage", false);
			notificationsEnabled = getSharedPreferences().getBoolean("notificationsEnabled", false);
			// Default is 720 minutes, which is 12:00.
			notifyTimeOfDay = getSharedPreferences().getInt("notifyTimeOfDay", 12*60); // 12 pm
			hasTriedDailyChallenges = getSharedPreferences().getBoolean("hasTriedDailyChallenges", false);
			hasViewedTutorial = getSharedPreferences().getBoolean("hasViewedTutorial", false);
			hasViewedTrophyRoom = getSharedPreferences().getBoolean("hasViewedTrophyRoom", false);
			shouldShowNotifyMessage = getSharedPreferences().getBoolean("shouldShowNotifyMessage", true);
			shownNonJeweledMessage = getSharedPreferences().getBoolean("shownNonJeweledMessage", false);
			shownStuckViewSolutionPrompt = getSharedPreferences().getBoolean("shownStuckViewSolutionPrompt", false);
			noMoreMovesPromptDismissed = getListOfLongsFromSharedPrefs(getSharedPreferences(), "noMoreMovesPromptDismissed");
			showTrophyRoomBadge = getSharedPreferences().getBoolean("showTrophyRoomBadge", false);
			// A missing key yields null, which the date checks treat as never.
			lastRemindDate = DailyDate.parseFromString(getSharedPreferences().getString("lastRemindDate", null));
			lastRolloverDate = DailyDate.parseFromString(getSharedPreferences().getString("lastRolloverDate", null));
			lastTryPromptDate = DailyDate.parseFromString(getSharedPreferences().getString("lastTryPromptDate", null));
		}
		catch(Throwable t)
		{
			
		}
	}
	
	/**
	 * Writes all flags in one asynchronous apply. A null list or date is skipped, so its stored
	 * value stays.
	 */
	public static void saveSettings()
	{
		try
		{
			SharedPreferences.Editor editor = getSharedPreferences().edit();
			editor.putBoolean("shownBronzeEarnedMessage", shownBronzeEarnedMessage);
			editor.putBoolean("shownSilverEarnedMessage", shownSilverEarnedMessage);
			editor.putBoolean("shownGoldEarnedMessage", shownGoldEarnedMessage);
			editor.putBoolean("shown2ndTrophyEarnedMessage", shown2ndTrophyEarnedMessage);
			editor.putBoolean("notificationsEnabled", notificationsEnabled);
			editor.putInt("notifyTimeOfDay", notifyTimeOfDay);
			editor.putBoolean("hasTriedDailyChallenges", hasTriedDailyChallenges);
			editor.putBoolean("hasViewedTutorial", hasViewedTutorial);
			editor.putBoolean("hasViewedTrophyRoom", hasViewedTrophyRoom);
			editor.putBoolean("shouldShowNotifyMessage", shouldShowNotifyMessage);
			editor.putBoolean("shownNonJeweledMessage", shownNonJeweledMessage);
			editor.putBoolean("shownStuckViewSolutionPrompt", shownStuckViewSolutionPrompt);
			editor.putBoolean("showTrophyRoomBadge", showTrophyRoomBadge);
			if (noMoreMovesPromptDismissed != null) putNumberListIntoSharedPrefs(editor, "noMoreMovesPromptDismissed", noMoreMovesPromptDismissed);
			if (lastRemindDate != null) editor.putString("lastRemindDate", lastRemindDate.toParsableString());
			if (lastRolloverDate != null) editor.putString("lastRolloverDate", lastRolloverDate.toParsableString());
			if (lastTryPromptDate != null) editor.putString("lastTryPromptDate", lastTryPromptDate.toParsableString());
			editor.apply();
		}
		catch(Throwable t)
		{
			
		}
	}
	
	public static boolean hasTriedDailyChallenges()
	{
		return hasTriedDailyChallenges;
	}
	
	/**
	 * Saves only when the value actually changes.
	 */
	public static void setTriedDailyChallenges(boolean value)
	{
		if (hasTriedDailyChallenges != value) 
		{
			hasTriedDailyChallenges = value;
			saveSettings();
		}
	}
	
	public static boolean wasLastRemindDateBeforeToday()
	{
		// True when there has never been a reminder, or the last one was on an earlier day.
		return lastRemindDate == null || lastRemindDate.compareTo(new DailyDate()) < 0;
	}
	
	public static boolean wasLastRolloverDateBeforeThisMonth()
	{
		// Compares year and month only, so any rollover earlier this month makes this false.
		return lastRolloverDate == null || lastRolloverDate.compareToIgnoreDay(new DailyDate()) < 0;
	}
	
	public static DailyDate getLastTryPromptDate()
	{
		return lastTryPromptDate;
	}
	
	/**
	 * Moves the date forward only. A stored date later than today, such as one from a clock
	 * change, is kept.
	 */
	public static void setLastRemindDateToToday()
	{
		DailyDate today = new DailyDate();
		if (lastRemindDate == null || today.compareTo(lastRemindDate) > 0)
		{	
			lastRemindDate = today;
			saveSettings();
		}
	}
	
	public static void setLastRolloverDateToToday()
	{
		DailyDate today = new DailyDate();
		if (lastRolloverDate == null || today.compareTo(lastRolloverDate) > 0)
		{	
			lastRolloverDate = today;
			saveSettings();
		}
	}
	
	public static void setLastTryPromptDateToToday()
	{
		DailyDate today = new DailyDate();
		if (lastTryPromptDate == null || today.compareTo(lastTryPromptDate) > 0)
		{	
			lastTryPromptDate = today;
			saveSettings();
		}
	}
	
	/**
	 * Keeps the newest four timestamps by dropping from the front. For example, a fifth click
	 * removes the oldest.
	 */
	private static void onNoMoreMovesPromptDismissed()
	{
		noMoreMovesPromptDismissed.add(System.currentTimeMillis());
		while (noMoreMovesPromptDismissed.size() > 4)
			noMoreMovesPromptDismissed.remove(0);
		saveSettings();
	}
	
	/**
	 * Counts dismissals within the last pastDays days. For example, pastDays 1 counts those in the
	 * last 24 hours.
	 */
	private static int howManyNoMoreMovesPromptsDismissed(int pastDays)
	{
		int count = 0;
		long currTime = System.currentTimeMillis();
		for (Long timestamp : noMoreMovesPromptDismissed)
		{
			if (currTime - timestamp < pastDays*MILLIS_IN_A_DAY) count++;
		}
		return count;
	}
	
	/**
	 * Fades the badge in over 250 ms. It does nothing once removeTrophyRoomBadge has cleared the
	 * view.
	 */
	private void addTrophyRoomBadge()
	{
		if (this.trophyRoomBadge != null)
		{
			trophyRoomBadge.setVisibility(View.VISIBLE);
			AlphaAnimation alphaAnim = new AlphaAnimation(0.0f, 1.0f);
			alphaAnim.setDuration(250);
			trophyRoomBadge.startAnimation(alphaAnim);
		}
	}
	
	/**
	 * Hides the badge and drops the reference, so later addTrophyRoomBadge calls do nothing. It
	 * also clears and saves the persisted flag.
	 */
	public void removeTrophyRoomBadge()
	{
		if (this.trophyRoomBadge != null)
		{
			trophyRoomBadge.setVisibility(View.GONE);
			trophyRoomBadge = null;
		}
		if (showTrophyRoomBadge)
		{
			showTrophyRoomBadge = false;
			saveSettings();
		}
	}
	
	/**
	 * Animation timings in milliseconds for cleanup fades, the crown drop delay, the trophy shake
	 * delay and the count bumps.
	 */
	private static final int ADAnimationCleanUpDuration = 300; 
	private static final int ADAnimationDropDelay = 1200;
	private static final int ADAnimationSwingDelay = 250;
	private static final int ADAnimationUpNumberDuration = 250;
	private static final int ADAnimationUpNumberOffsetAllTime = 350;
	private static final int ADAnimationUpNumberOffsetThisMonth = 50;
	/**
	 * After startDelay, the view flies from the screen centre to its own frame while shrinking
	 * from a large scale. When the set ends, onEndAction is posted.
	 */
	private void startLandingAnimation(final View view, final int startDelay, final int soundToPlay, final Runnable onEndAction, final boolean fadeIn)
	{
		rootLayout.postDelayed(
			new Runnable() 
			{ 
				public void run() 
				{ 
					try
					{
						AbsoluteLayout.LayoutParams lps = (AbsoluteLayout.LayoutParams)view.getLayoutParams();
						// The crown starts at 30× scale. With fadeIn the start scale makes the
						// view span 75% of the screen; for example, 480 / 80 × 0.75 = 4.5×.
						float startScale = 30.0f;
						if (fadeIn)
						{
							float viewWidth = isPortrait ? (float)layoutWidth / (float)lps.width : (float)layoutHeight / (float)lps.height ;
							startScale = viewWidth * 0.75f;
						}
						final int ADAnimationFadeInDuration = 1200;
						final int ADAnimationPopUpDuration = fadeIn ? 400 : 700;
						// Offsets move the view's frame to the screen centre. For example, width
						// 80 at x = 100 in a 480 layout starts (480 − 80) / 2 − 100 = 100 px to
						// the right.
						Animation anim = new TranslateAnimation(Animation.ABSOLUTE, (layoutWidth-lps.width)/2.0f-lps.x,Animation.ABSOLUTE, 0, 
																Animation.ABSOLUTE, (layoutHeight-lps.height)/2.0f-lps.y,Animation.ABSOLUTE, 0);
						// With fadeIn, the 1200 ms fade runs first and the 400 ms fly-in starts
						// after it. The sound is posted for 900 ms, three quarters into the fade.
						anim.setStartOffset(fadeIn ? ADAnimationFadeInDuration : 0);
						anim.setDuration(ADAnimationPopUpDuration);
						anim.setInterpolator(new DecelerateInterpolator(1.7f));
						
						Animation scaleAnim = new ScaleAnimation(startScale, 1.0f, startScale, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
						scaleAnim.setStartOffset(anim.getStartOffset());
						scaleAnim.setDuration(anim.getDuration());
						scaleAnim.setInterpolator(anim.getInterpolator());
						
						AnimationSet animSet = new AnimationSet(false);
						animSet.addAnimation(scaleAnim);
						animSet.addAnimation(anim);
						if (fadeIn)
						{
							AlphaAnimation alphaAnim = new AlphaAnimation(0.0f, 1.0f);
							alphaAnim.setDuration(ADAnimationFadeInDuration);
							animSet.addAnimation(alphaAnim);
							
							rootLayout.postDelayed(
								new Runnable()
								{
									public void run()
									{
										playSound(soundToPlay);
									}
								},
								(int)(ADAnimationFadeInDuration*0.75));
						}
						// The end action is posted rather than run inside the listener, so it
						// executes after the animation callback returns.
						animSet.setAnimationListener(new AnimationListenerAdaptor()
						{
							public void onAnimationEnd(Animation animation) 
							{
								rootLayout.post(onEndAction);
							}
						});
						view.startAnimation(animSet);
						view.setVisibility(View.VISIBLE);
						if (!fadeIn) playSound(soundToPlay);
					}
					catch(Throwable t)
					{
						// On failure the end action still runs, so the animation chain and screen
						// state move on.
						onEndAction.run();
					}
				} 
			}, 
			startDelay);
	}
	
	/**
	 * Ends the opening: clears the guard, may flash the previous-month arrow, and enables the
	 * arrows from the archive.
	 */
	private void onAllOpeningAnimationsComplete()
	{
		openingAnimationsOccuring = false;
		flashPrevMonthButtonIfNeeded();
		enableMonthNavigation();
	}
	
	/**
	 * After 350 ms (all-time) or 50 ms (this month), scales the number to 1.8× and back over two
	 * 250 ms halves. The text changes when the bump starts.
	 */
	private void setupCountIncrementAnimation(final boolean isAllTime)
	{
		rootLayout.postDelayed(
				new Runnable()
				{
					public void run()
					{
		try
		{
			ScaleAnimation anim = new ScaleAnimation(1.0f, 1.8f, 1.0f, 1.8f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			anim.setRepeatCount(1);
			anim.setRepeatMode(Animation.REVERSE);
			anim.setDuration(250);
			anim.setAnimationListener(new AnimationListenerAdaptor()
			{
				public void onAnimationStart(Animation animation) 
				{
					if (isAllTime)
					{
						allTimeNumLabel.setText(Integer.toString(DailyChallengeArchive.instance().getNumDaysWonTotal()));
					}
					else
					{
						thisMonthNumLabel.setText(Integer.toString(DailyChallengeArchive.instance().getNumDaysWonInMonth(currDateSelected)));
					}
				}
				
				public void onAnimationEnd(Animation animation) 
				{
					if (isAllTime)
					{
						// The all-time bump chains into the this-month bump. The this-month bump
						// ends the sequence.
						setupCountIncrementAnimation(false);
					}
					else
					{
						onCountIncrementAnimationEnded();
					}
				}
			});
			
			if (isAllTime)
			{
				allTimeNumLabel.startAnimation(anim);
			}
			else
			{
				thisMonthNumLabel.startAnimation(anim);
			}
			playSound(numberChangeSound);
		}
		catch(Throwable t)
		{
			
		}	
					}
				}, 
			  isAllTime ? ADAnimationUpNumberOffsetAllTime : ADAnimationUpNumberOffsetThisMonth);
	}
	
	/**
	 * Reselects the default day, which is usually the newest unsolved one. Then it starts the
	 * trophy drop, or shows at most one of the first-time messages in priority order.
	 */
	private void onCountIncrementAnimationEnded()
	{
		selectDefaultDayOfMonth();
		// With a trophy drop pending, completion is deferred until the trophy shake ends.
		if (!showTrophyGetAnimation)
		{
			onAllOpeningAnimationsComplete();
		}

		if (showTrophyGetAnimation)
		{
			showTrophyGetAnimation = false;
			startLandingAnimation(animatedTrophy, ADAnimationUpNumberDuration, trophyDropSound, onTrophyLandAnimationEnded, true);
		}
		else if (!hasViewedTutorial)
		{
			onInfoButtonClicked();
		}
		else if (shouldShowNotifyMessage)
		{
			String message = Resource.STRING_DAILY_FIRST_TIME_NOTIFY_MESSAGE.getString();
			showNotifyMessage(Resource.STRING_GOOD_JOB.getID(), message);
			shouldShowNotifyMessage = false;
			saveSettings();
		}
		else if (!shownNonJeweledMessage &&
				!DailyChallengeArchive.instance().getDayArchive(animatedCrownDate).wonOnFirstDayAvailable)
		{
			showDailyMessage(Resource.STRING_DAILY_FIRST_NON_JEWELED.getID(), null);
			shownNonJeweledMessage = true;
			saveSettings();
		}
		else if (!DailyDate.today().getDecrementedMonth().isSameMonth(animatedCrownDate))
		{
			showRolloverMessageIfNeeded();
		}
	}
	
	/**
	 * Flashes the left arrow when last month still has days not won and every available day of
	 * this month is won. For example, day 12 with 12 wins.
	 */
	private void flashPrevMonthButtonIfNeeded()
	{
		DailyDate lastMonth = currDateSelected.getDecrementedMonth();
		if (DailyChallengeArchive.instance().isMonthAvailable(lastMonth))
		{
			int numDaysInLastMonth = getNumDaysInMonth(lastMonth.year, lastMonth.month);
			if (DailyChallengeArchive.instance().getNumDaysWonInMonth(lastMonth) < numDaysInLastMonth &&
				DailyChallengeArchive.instance().getNumDaysWonInMonth(currDateSelected) >= getLastDayOfCurrMonthAvailable())
			{
				monthLeftButton.startFlashing(600, 0.5f, Color.argb(255, 170, 170, 170));
				monthLeftButton.setBackgroundColor(Color.argb(100, 255, 255, 255));
				monthLeftButton.setRounded(0.0f, true);
			}
		}
	}
	
	protected void onActivityResume()
	{
		super.onActivityResume();
		// Re-checks on resume, because wins made elsewhere can change both counts.
		flashPrevMonthButtonIfNeeded();
	}
	
	/**
	 * Shows each tier's congratulation once, or a second-trophy message, and shakes the trophy
	 * when it is dismissed. With no message it shakes at once; the flags are saved only if a
	 * message was shown.
	 */
	private void showTrophyEarnedMessageIfNeeded()
	{
		Runnable trophyShakeTask = new Runnable() { public void run() { startTrophyShakeAnimation(); } };
		TrophyType trophy = DailyTrophyRoom.getTrophyForMonth(DailyChallengeArchive.instance().getMonthArchive(currDateSelected));
		boolean showedMessage = true;
		if (trophy == TrophyType.BRONZE && !shownBronzeEarnedMessage)
		{
			showDailyMessage(Resource.STRING_DAILY_EARNED_BRONZE_TROPHY.getID(), trophyShakeTask);
			shownBronzeEarnedMessage = true;
		}
		else if (trophy == TrophyType.SILVER && !shownSilverEarnedMessage)
		{
			showDailyMessage(Resource.STRING_DAILY_EARNED_SILVER_TROPHY.getID(), trophyShakeTask);
			shownSilverEarnedMessage = true;
		}
		else if (trophy == TrophyType.GOLD && !shownGoldEarnedMessage)
		{
			showDailyMessage(Resource.STRING_DAILY_EARNED_GOLD_TROPHY.getID(), trophyShakeTask);
			shownGoldEarnedMessage = true;
		}
		else if (DailyChallengeArchive.instance().getNumTrophiesTotal() == 2 && !shown2ndTrophyEarnedMessage)
		{
			showDailyMessage(Resource.STRING_DAILY_EARNED_SECOND_TROPHY.getID(), trophyShakeTask);
			shown2ndTrophyEarnedMessage = true;
		}
		else
		{
			startTrophyShakeAnimation();
			showedMessage = false;
		}
		
		if (showedMessage)
		{
			saveSettings();
		}
	}
	
	/**
	 * Rotation uses one sine cycle, swinging to −45°, through +45° and back to 0. Scale uses half
	 * a cycle, rising to 1.25× and back, over 1200 ms after a 250 ms delay.
	 */
	private void startTrophyShakeAnimation()
	{
		RotateAnimation rotAnim = new RotateAnimation(0, -45, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		rotAnim.setInterpolator(new CycleInterpolator(1.0f));
		ScaleAnimation scaleAnim = new ScaleAnimation(1.0f, 1.25f, 1.0f, 1.25f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		scaleAnim.setInterpolator(new CycleInterpolator(0.5f));
		final AnimationSet anim = new AnimationSet(false);
		anim.addAnimation(rotAnim);
		anim.addAnimation(scaleAnim);
		anim.setStartOffset(ADAnimationSwingDelay);
		anim.setDuration(1200);
		anim.setAnimationListener(new AnimationListenerAdaptor() 
		{ 
			public void onAnimationEnd(Animation animation) 
			{ 
				// The trophy path finishes the opening here, because
				// onCountIncrementAnimationEnded skipped it.
				onAllOpeningAnimationsComplete();
			} 
		});
		currTrophyDisplay.startAnimation(anim);
	}
	
	public void dismiss()
	{
		showViewSolutionGuide = false;
		// Closes an open trophy room together with the calendar.
		if (this.dailyTrophyRoom != null) this.dailyTrophyRoom.dismiss();
		super.dismiss();
	}
	
	/**
	 * In the newest month only days up to the latest seen date are available. Earlier months are
	 * fully available.
	 */
	private int getLastDayOfCurrMonthAvailable()
	{
		return currDateSelected.isSameMonth(DailyChallengeArchive.instance().getLatestDateSeen()) ? 
				DailyChallengeArchive.instance().getLatestDateSeen().day : 
				getNumDaysInMonth(currDateSelected.year, currDateSelected.month);
	}
	
	/**
	 * Walks back from the last available day to the newest day not won, stopping at day 1. For
	 * example, with 10 available and days 10 and 9 won, day 8 is chosen.
	 */
	private void selectDefaultDayOfMonth()
	{
		int day = getLastDayOfCurrMonthAvailable()-1;
		DayArchive[] dayArchives = DailyChallengeArchive.instance().getDayArchivesForMonth(currDateSelected);
		while (day > 0 && dayArchives[day] != null && dayArchives[day].won) day--;
		currDateSelected.day = day+1;
		selectDayOfMonth();
	}
	
	private void selectDayOfMonth()
	{
		if (currDateSelected.day >= 1 && currDateSelected.day <= getNumDaysInMonth(currDateSelected.year, currDateSelected.month))
		{
			// Requesting focus fires the cell's focus listener, which stores the day and refreshes
			// the detail panel.
			calendarDays[currDateSelected.day-1].requestFocus();
		}
		else
		{
			Log.i("DailyView", "Invalid day:" + currDateSelected.day + " selected for current month");
		}
	}
	
	public float getDoneButtonWidth()
	{
		return doneButtonWidth;
	}
	
	public int getTutorialWidth()
	{
		// Tutorial width is the shorter layout side.
		return Math.min(layoutWidth, layoutHeight);	
	}
	
	protected void onInfoButtonClicked()
	{
		DailyStyleTutorial.showDailyChallengeTutorial(0, getTutorialWidth());
		if (!hasViewedTutorial)
		{
			hasViewedTutorial = true;
			saveSettings();
		}
	}
	
	public void onDoneClicked()
	{
		// When the app shows this as the daily calendar it closes through the app. Otherwise it
		// dismisses itself.
		if (SFLApp.isDailyCalendarShowing())
			SFLApp.dailyCalendarDone(false);
		else
			dismiss();
	}
	
	public void onBackPressed()
	{
		// Back closes an open trophy room first, and only then the calendar.
		if (dailyTrophyRoom == null || dailyTrophyRoom.wasDismissed())
		{
			SFLApp.dailyCalendarDone(false);
		}
		else
		{
			dailyTrophyRoom.dismiss();
		}
	}
	
	/**
	 * Ignored during the opening animations. A disabled arrow explains why: either this is the
	 * first month available, or older months cannot be viewed.
	 */
	private void onMonthLeftClicked()
	{
		if (!openingAnimationsOccuring)
		{
			if (monthLeftButton.isEnabled())
			{
				currDateSelected = currDateSelected.getDecrementedMonth();
				// Layout runs before the day is chosen, so cells and the archive reflect the new
				// month when focus is requested.
				layoutViews();
				selectDefaultDayOfMonth();
			}
			else if (DailyChallengeArchive.instance().getFirstAvailableDay().isSameMonth(currDateSelected))
			{
				showDailyMessage(Resource.STRING_NO_PREVIOUS_MONTH_VIEW.getID(), null);
			}
			else
			{
				showDailyMessage(Resource.STRING_CANT_VIEW_PAST_MONTH.getID(), null);
			}
			
			// Any click stops the flashing prompt started by flashPrevMonthButtonIfNeeded.
			monthLeftButton.stopFlashing();
			monthLeftButton.setBackgroundColor(Color.TRANSPARENT);
		}
	}
	
	private void onMonthRightClicked()
	{
		if (!openingAnimationsOccuring)
		{
			if (monthRightButton.isEnabled())
			{
				currDateSelected = currDateSelected.getIncrementedMonth();
				layoutViews();
				selectDefaultDayOfMonth();
			}
			else
			{
				showDailyMessage(Resource.STRING_CANT_VIEW_MONTH_FUTURE.getID(), null);
			}
		}
	}
	
	private void onWinningClicked()
	{
		winningButton.stopFlashing();
		// If the deal in play is the selected day, the solution is shown directly. Otherwise that
		// day's deal is requested with the flag set to true.
		if (SFLApp.isPlayingDailyChallenge() && SFLApp.getDailyChallengeDate().isSameDay(currDateSelected))
		{
			SFLApp.winning();
		}
		else
		{
			SFLApp.requestDailyChallenge(currDateSelected, true);
		}
	}
	
	private void onTrophyRoomClicked()
	{
		if (dailyTrophyRoom == null || dailyTrophyRoom.wasDismissed())
		{
			// The room is told whether this is its first viewing. The badge is removed one second
			// after opening.
			dailyTrophyRoom = new DailyTrophyRoom(this,!hasViewedTrophyRoom);
			rootLayout.postDelayed(new Runnable() { public void run() { removeTrophyRoomBadge(); } }, 1000);
			if (!hasViewedTrophyRoom)
			{
				hasViewedTrophyRoom = true;
				saveSettings();
			}
		}	
	}
	
	private void onCurrTrophyDisplayClicked()
	{
		// Lists tiers from lowest still relevant up to gold. The bronze line appears only below
		// silver, the silver line only below gold, and the gold line always.
		if (!openingAnimationsOccuring)
		{
			MonthArchive currMonth = DailyChallengeArchive.instance().getMonthArchive(currDateSelected);
			TrophyType trophyEarned = getTrophyForMonth(currMonth);
			String message = "";
			if (trophyEarned.ordinal() < TrophyType.SILVER.ordinal())
			{
				message += getTrophyInfoForMonth(trophyEarned, TrophyType.BRONZE, currMonth) + "\n";
			}
			if (trophyEarned.ordinal() < TrophyType.GOLD.ordinal())
			{
				message += getTrophyInfoForMonth(trophyEarned, TrophyType.SILVER, currMonth) + "\n";
			}
			message += getTrophyInfoForMonth(trophyEarned, TrophyType.GOLD, currMonth) + "\n";
			showDailyMessage(message, null);
		}
	}
	
	private String getTrophyInfoForMonth(TrophyType trophyEarned, TrophyType desiredTrophy, MonthArchive archive)
	{
		// Tiers at or below the earned one show the earned text. Higher tiers show what is still
		// needed this month.
		return trophyEarned.ordinal() >= desiredTrophy.ordinal() ? 
				getTrophyEarnedString(desiredTrophy) : 
				getTrophyUntilString(desiredTrophy, archive);
	}
	
	private void onCalendarDayFocused(MWRoundedView calendarDay, int dayOfMonth)
	{
		// Hidden cells beyond the month's length never change the selection.
		if (calendarDay.getVisibility() == View.VISIBLE)
		{
			currDateSelected.day = dayOfMonth;
			updateDetailView();
		}
	}
	
	private void onCalendarDayClicked(MWRoundedView calendarDay, int dayOfMonth)
	{
		// Only visible, disabled cells respond; these are the days not yet available. Enabled days
		// are handled through focus.
		if (calendarDay.getVisibility() == View.VISIBLE && !calendarDay.isEnabled())
		{
			String message;
			// Whole hours until midnight, truncated. For example, 3 h 40 min gives 3, and under 2
			// hours uses the "shortly" text.
			int hoursUntilDealAvailable = (int)((getMillisAtTimeTomorrow(0, 0) - System.currentTimeMillis())/(60*60*1000));
			String newDealAvailableString;
			if (hoursUntilDealAvailable >= 2)
			{
				newDealAvailableString = String.format(Resource.STRING_DAILY_NEW_DEAL_AVAILABLE_HOURS.getString(), hoursUntilDealAvailable);
			}
			else
			{
				newDealAvailableString = Resource.STRING_DAILY_NEW_DEAL_AVAILABLE_SHORTLY.getString();
			}
			newDealAvailableString += " ";
			if (notificationsEnabled)
			{
				String notificationTime = getTimeOfDayString(notifyTimeOfDay / 60, notifyTimeOfDay % 60);
				// 24-hour time is used for the languages listed in shouldUse24HourTime.
				if (shouldUse24HourTime()) notificationTime = getTimeOfDay24HourString(notifyTimeOfDay / 60, notifyTimeOfDay % 60);
				message = newDealAvailableString + String.format(Resource.STRING_DAILY_WILL_NOTIFY_YOU_AT.getString(), notificationTime);
				showDailyMessage(message, null);
			}
			else
			{
				message = newDealAvailableString + " " + Resource.STRING_DAILY_ASK_TO_NOTIFY.getString();
				// When notifications are off, the dialog offers to turn them on through the time
				// picker.
				showNotifyMessage(Resource.STRING_MENU_DAILY_CHALLENGE.getID(), message);
			}
		}
	}
	
	private void onPlayButtonClicked()
	{	
		requestDailyChallenge(currDateSelected, false);
	}
	
	private void playSound(int sound)
	{
		// Needs sounds loaded and a positive id. The call sets volume 1.0 and the same trailing
		// argument, 0, used elsewhere.
		if (soundsLoaded && sound > 0)
		{
			SFLApp.playSoundPoolSound(sound, 1.0f, 0);
		}
	}
	
	private void onNotifyCheckBoxChanged(boolean isChecked)
	{
		// Checking the box while off unchecks it again and opens the time picker. The box becomes
		// checked only when a time is confirmed.
		if (isChecked)
		{
			if (!notificationsEnabled)
			{
				// Unchecking re-enters this listener with false, and setNotificationsEnabled
				// ignores that because notifications are still off.
				notifyCheckBox.setChecked(false);
				showNotificationTimePicker();
			}
		}
		else
		{
			setNotificationsEnabled(false, 0, 0);
		}
	}
	
	private static boolean shouldUse24HourTime()
	{
		// These languages get 24-hour times in messages and in the picker title.
		return DeviceLanguage.isSpanish() || DeviceLanguage.isPortuguese() || DeviceLanguage.isGerman() || DeviceLanguage.isItalian() || DeviceLanguage.isFrench() || DeviceLanguage.isRussian();
	}
	
	private void showNotificationTimePicker()
	{
		TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener()
		{
			// The set callback can fire more than once for one dialog, so only the first call
			// enables notifications.
			private boolean setOnce = false;
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) 
			{ 
				if (!setOnce)
				{
					setOnce = true;
					setNotificationsEnabled(true, hourOfDay, minute);
				}
			}
		};
		// The picker opens at the stored time, or 12:00 by default, in 12-hour mode.
		final int prevHour = (notifyTimeOfDay / 60); 
		final int prevMinute = (notifyTimeOfDay % 60);
		TimePickerDialog timePicker = new DailyTimePickerDialog(
				SFLApp.getContext(),
                AlertDialog.THEME_HOLO_DARK, 
                timeSetListener, 
                prevHour, 
                prevMinute,
                false);
		// Cancelling the picker disables notifications. This does nothing if they were already
		// off.
		timePicker.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			public void onCancel(DialogInterface dialog) 
			{ 
				setNotificationsEnabled(false, 0, 0);
			}
		});
		((DailyTimePickerDialog)timePicker).setTitle(prevHour, prevMinute);
		
		showDialog(timePicker);
	}
	
	/**
	 * A time picker whose title shows the chosen notify time and updates as the user scrolls.
	 */
	private static class DailyTimePickerDialog extends TimePickerDialog
	{
		public DailyTimePickerDialog(Context context, int theme, OnTimeSetListener callBack, int hourOfDay, int minute, boolean is24HourView)
		{
			super(context, theme, callBack, hourOfDay, minute, is24HourView);
		}
		
		public DailyTimePickerDialog(Context context, OnTimeSetListener callBack, int hourOfDay, int minute, boolean is24HourView)
		{
			super(context, callBack, hourOfDay, minute, is24HourView);
		}
		
		public void onTimeChanged(TimePicker view, int hourOfDay, int minute)
		{
			setTitle(hourOfDay, minute);
		}
		
		public void setTitle(int hour, int minute)
		{
			if (SFLApp.getContext() != null)
			{
				if (!shouldUse24HourTime()) setTitle(Resource.STRING_WE_WILL_NOTIFY_YOU.getString() + " " + Shared.getTimeOfDayString(hour, minute));
				else setTitle(Resource.STRING_WE_WILL_NOTIFY_YOU.getString() + " " + Shared.getTimeOfDay24HourString(hour, minute));
			}
		}
	}
	
	/**
	 * Turning off when already off is a no-op. Turning on stores the time and stops the first-time
	 * notify message. Each change syncs the checkbox, reschedules the alarm and saves.
	 */
	private void setNotificationsEnabled(boolean enabled, int hour, int minute)
	{
		if (enabled || notificationsEnabled)
		{
			// Logged only on an off-to-on change. Picking a new time while already on does not
			// log.
			if (!notificationsEnabled) logEvent("TurnedOnDailyNotifications");
			notificationsEnabled = enabled;
			if (enabled) 
			{
				// For example, 7:05 is stored as 425.
				notifyTimeOfDay = (hour * 60) + minute;
				shouldShowNotifyMessage = false;
			}
			notifyCheckBox.setChecked(enabled);
			refreshNotifications();
			saveSettings();
		}
	}
	
	/**
	 * Clears any shown daily notification. It then schedules a daily repeating RTC alarm from
	 * tomorrow at the stored time, or cancels the alarm.
	 */
	private void refreshNotifications()
	{
		try
		{
			NotificationManager notificationManager = (NotificationManager)SFLApp.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.cancel(DAILY_NOTIFICATION_ID);
			
			AlarmManager am = (AlarmManager)SFLApp.getContext().getSystemService(Context.ALARM_SERVICE);
	    	// The same request code and receiver make this intent match the one registered
	    	// earlier, so cancel finds it.
	    	PendingIntent alarmIntent = getNotificationPendingIntent(SFLApp.getContext());
	    	if (notificationsEnabled)
	    	{
	    		int hour = (notifyTimeOfDay / 60);
	    		int minute = (notifyTimeOfDay % 60);
	    		am.setRepeating(AlarmManager.RTC, getMillisAtTimeTomorrow(hour, minute), AlarmManager.INTERVAL_DAY, alarmIntent);
	    	}
	    	else
	    	{
	    		am.cancel(alarmIntent);
	    	}
		}
		catch (Throwable t)
		{
			Log.i("DailyCalendar", "Exception refreshing notifications", t);
		}
	}
	
	public static PendingIntent getNotificationPendingIntent(Context context) 
	{
    	Intent intent = new Intent(context, DailyNotificationReceiver.class);
    	// The timestamp records the day the intent was built, along with the message texts, icons
    	// and main activity class.
    	intent.putExtra(DAILY_NOTIFICATION_EXTRAS_TIMESTAMP, new DailyDate().toParsableString());
    	intent.putExtra(DAILY_NOTIFICATION_EXTRAS_MESSAGE, Resource.STRING_DAILY_CHALLENGE_NOTIFICATION_MESSAGE.getString());
    	intent.putExtra(DAILY_NOTIFICATION_EXTRAS_APP_NAME, Resource.STRING_APP_NAME.getString());
    	intent.putExtra(DAILY_NOTIFICATION_EXTRAS_ICON_ID, Resource.DRAWABLE_STAT_NOTIFY.getID());
    	intent.putExtra(DAILY_NOTIFICATION_EXTRAS_ICON_LARGE_ID, Resource.DRAWABLE_STAT_NOTIFY_LARGE.getID());
    	intent.putExtra(DAILY_NOTIFICATION_EXTRAS_MAIN_CLASS, getMainActivityClass());
		// FLAG_UPDATE_CURRENT replaces the extras of an existing matching intent.
		return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}
	
	public static DailyDate getServerTime()
	{
		return serverDate;
	}
	
	public static boolean isRequestingServerTime()
	{
		return currTimeRequest != null;
	}
	
	public static boolean isRequestVisibleToUser()
	{
		return isRequestVisibleToUser;
	}
	
	public static void setRequestVisibleToUser(boolean newValue)
	{
		isRequestVisibleToUser = newValue;
		if (isRequestVisibleToUser)
		{
			DailyToast.showLoading();
		}
	}
	
	/**
	 * Starts a new thread only when none is running. It records whether the user should see
	 * progress, then loads the award sounds.
	 */
	public static void startRequestingServerTime(boolean isRequestVisibleToUser)
	{
		if (!isRequestingServerTime())
		{
			DailyCalendar.isRequestVisibleToUser = isRequestVisibleToUser;
			try
			{
				currTimeRequest = new RequestServerTimeTask();
				currTimeRequest.start();
			}
			catch(Throwable t)
			{
				
			}
			setRequestVisibleToUser(isRequestVisibleToUser);
			initResources();
		}
	}
	
	public static void stopRequestingServerTime()
	{
		// Marks the thread canceled and forgets it. The thread still finishes, but does not report
		// back.
		if (currTimeRequest != null)
		{
			currTimeRequest.cancelRequest = true;
			currTimeRequest = null;
		}
	}
	
	private static class RequestServerTimeTask extends Thread
	{
		public boolean cancelRequest = false;
		
		/**
		 * Downloads the server's time, stores it as serverDate and updates the archive's latest
		 * seen date. It reports to the UI thread only if visible and not canceled.
		 */
		public void run()
		{
			Date result = null;
			
			if (debugFakeLongWinDealRequests())
			{
				try 
				{
					Thread.sleep(debugFakeLongWinDealRequestsDelay());
				} 
				catch (Throwable t) 
				{
					
				}
			}
			
			try 
			{
				// The reply is expected to contain the time in seconds between string tags.
				URL url = new URL("http://" + SFLApp.getServerName() + ".game-server.example/" + SFLApp.getServerFolder() + "/getTime.php");
				InputStream in = url.openStream();
				
				if (in != null)
				{
					String xml = inputStreamToString(in, 1000);
					int begin = xml.indexOf("<string>");
					int end = xml.indexOf("</string>");
					if (begin >= 0 && end >= 0) 
					{
						begin += "<string>".length();
						long serverTimestamp = Long.parseLong(xml.substring(begin, end));
						// Seconds are multiplied by 1000 to get the milliseconds Date expects.
						result = new Date(1000*serverTimestamp);
					}
					in.close();
				}
				else 
				{
					Log.i("DailyView", "Finished requesting server time : failed");
				}
    		} 
			catch (Throwable e) 
    		{
    			Log.i("DailyView", "Exception during server time request", e);
    		}
			
			// Clears the shared reference only if this is still the current request, so a newer
			// request is not forgotten.
			if (this == currTimeRequest)
			{
				currTimeRequest = null;
			}
			
			// A debug setting replaces the server result with the device clock.
			if (debugDailyUseDeviceTime()) 
			{
				result = new Date();
			}
			
			// A failed request leaves serverDate and the archive unchanged.
			if (result != null)
			{
				serverDate = new DailyDate(result);
				DailyChallengeArchive.instance().updateLatestSeenDate(serverDate);
			}
			
			if (isRequestVisibleToUser && !cancelRequest)
			{
				// The callback receives whether any server date is known, which may be from an
				// earlier request.
				getMainActivity().runOnUiThread(new Runnable() { public void run() {onServerTimeRequestFinished(serverDate != null); } });
			}
		}
	}
	
	private static void initResources()
	{
		try
		{
			// Sounds load once, and only when sounds are enabled when a request starts.
			if (!soundsLoaded && SFLApp.isSoundsEnabled())
			{
				crownAppearSound  = SFLApp.loadSoundPoolSound(Resource.SOUND_CROWN_APPEAR.getID());
				crownDropSound = SFLApp.loadSoundPoolSound(Resource.SOUND_CROWN_DROP.getID());
				numberChangeSound = SFLApp.loadSoundPoolSound(Resource.SOUND_NUMBER_CHANGE.getID());
				trophyEarnedSound = SFLApp.loadSoundPoolSound(Resource.SOUND_TROPHY_EARNED.getID());
				trophyDropSound = SFLApp.loadSoundPoolSound(Resource.SOUND_TROPHY_DROP.getID());
				soundsLoaded = true;
			}
		}
		catch(Throwable t)
		{
			Log.i("DailyCalendar", "Exception loading resources", t);
		}
	} 
	
	public static void showDailyMessage(int messageID, final Runnable dismissCallback)
	{
		try
		{
			// Resolves the string id, then shows the same dialog as the text overload.
			showDailyMessage(SFLApp.getContext().getString(messageID), dismissCallback);
		}
		catch(Throwable t)
		{
			
		}
	}
	
	public static void showDailyMessage(String message, final Runnable dismissCallback)
	{
		try
		{
			// The callback runs whether the user taps OK or cancels the dialog.
			DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					if (dismissCallback != null) dismissCallback.run();
				}
			};
			DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
			{
				public void onCancel(DialogInterface dialog)
				{
					if (dismissCallback != null) dismissCallback.run();
				}
			};
			
			Dialog dialog = new AlertDialog.Builder(SFLApp.getContext())
				.setTitle(Resource.STRING_MENU_DAILY_CHALLENGE.getID())
				.setMessage(message)
				.setNeutralButton(Resource.STRING_OK.getID(), clickListener)
				.setOnCancelListener(cancelListener)
				.create();
			
			showDialog(dialog);
		}
		catch(Throwable t)
		{
			
		}
	}
	
	public static void showRolloverMessageIfNeeded()
	{
		DailyDate today = new DailyDate();
		DailyDate lastMonth = today.getDecrementedMonth();
		
		int numDaysInThisMonth = getNumDaysInMonth(today.year, today.month);
		int numDaysInLastMonth = getNumDaysInMonth(lastMonth.year, lastMonth.month);
		
		// Applies in the last five days of the month. For example, in a 30-day month day 26 gives
		// 4, under 5. It also needs no rollover message shown earlier this month.
		if (numDaysInThisMonth - today.day < 5 && wasLastRolloverDateBeforeThisMonth())
		{
			int gamesWonLastMonth = DailyChallengeArchive.instance().getNumDaysWonInMonth(lastMonth);
			// Warns only if last month was partly won: at least one win but not every day.
			if (gamesWonLastMonth > 0 && gamesWonLastMonth < numDaysInLastMonth)
			{
				showRolloverMessage();
			}
		}
	}
	
	private static void showRolloverMessage()
	{
		try
		{
			// The date is recorded before the dialog is built, so the warning is attempted once
			// per month.
			setLastRolloverDateToToday();
			
			DailyDate today = new DailyDate();
			String lastMonthName = Shared.getMonthName(today.getDecrementedMonth().month, false);
			String nextMonthName = Shared.getMonthName(today.getIncrementedMonth().month, false);
			String messageString = String.format(Resource.STRING_DAILY_ROLLOVER_WARNING.getString(), lastMonthName, nextMonthName);
			
			Dialog dialog = new AlertDialog.Builder(SFLApp.getContext())
				.setTitle(Resource.STRING_MENU_DAILY_CHALLENGE.getID())
				.setMessage(messageString)
				.setNegativeButton(Resource.STRING_NOT_NOW.getID(), null)
				.setPositiveButton(Resource.STRING_MENU_PLAY.getID(), new DialogInterface.OnClickListener() 
				{ 
					public void onClick(DialogInterface dialog, int which) 
					{
						// Play goes to the previous month in an open calendar, or opens the daily
						// screen.
						DailyCalendar dailyCalendar = SFLApp.getDailyCalendar();
						if (dailyCalendar != null)
						{
							dailyCalendar.onMonthLeftClicked();
						}
						else
						{
							SFLApp.daily();
						}
					}
				})
				.create();
			
			showDialog(dialog);
		}
		catch(Throwable t)
		{
			
		}
	}
	
	/**
	 * A Not now / Notify me dialog. Notify me opens the time picker.
	 */
	private void showNotifyMessage(int titleID, String message)
	{
		try
		{
			Dialog dialog = new AlertDialog.Builder(SFLApp.getContext())
				.setTitle(titleID)
				.setMessage(message)
				.setNegativeButton(Resource.STRING_NOT_NOW.getID(), null)
				.setPositiveButton(Resource.STRING_NOTIFY_ME.getID(), new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) { showNotificationTimePicker(); } })
				.create();
			
			showDialog(dialog);
		}
		catch(Throwable t)
		{
			
		}
	}
	
	public static boolean showDailyChallengesNoMoreMovesPromptIfNeeded(boolean ignoreDismissals, int afterDelay)
	{
		boolean shownPrompt = false;
		
		// Needs a daily game in play and no prompt already shown. Unless dismissals are ignored,
		// it also needs no dismissal in the last day and fewer than three in the last 30 days.
		if (SFLApp.isPlayingDailyChallenge() && 
			!noMoreMovesPromptShowing && 
			(ignoreDismissals || howManyNoMoreMovesPromptsDismissed(1) < 1 && howManyNoMoreMovesPromptsDismissed(30) < 3))
		{
			showDailyChallengesNoMoreMovesPrompt(afterDelay);
			noMoreMovesPromptShowing = true;
			shownPrompt = true;
		}

		return shownPrompt;
	} 
	
	private static void showDailyChallengesNoMoreMovesPrompt(int afterDelay)
	{
		// Nothing is scheduled without a main view group, but the caller still marks the prompt as
		// showing.
		if (SFLApp.getMainViewGroup() != null)
		{
			SFLApp.getMainViewGroup().postDelayed(new Runnable()
			{
				public void run()
				{
					try
					{	
						AlertDialog alert = new AlertDialog.Builder(SFLApp.getContext())
							.setTitle(Resource.STRING_STUCK_PROMPT_TITLE.getID())
							.setMessage(Resource.STRING_STUCK_PROMPT_MESSAGE.getID())
							.setNegativeButton(Resource.STRING_SHOW_ME.getID(), new DialogInterface.OnClickListener() 
							{ 
								public void onClick(DialogInterface dialog, int which) 
								{ 
									SFLApp.startShowMeHowToWin();
									logEvent("DailyNoMoreMovesPrompt_ShowMe");
								} 
							})
							.setPositiveButton(Resource.STRING_NO_THANKS.getID(), new DialogInterface.OnClickListener() 
							{ 
								public void onClick(DialogInterface dialog, int which) 
								{ 
									// Only "No thanks" records a dismissal, and that counts
									// against future prompts.
									onNoMoreMovesPromptDismissed();
									logEvent("DailyNoMoreMovesPrompt_NoThanks");
								} 
							})
							.create();
						
						// Touching outside does not close the prompt. Any dismissal clears the
						// showing flag.
						alert.setCanceledOnTouchOutside(false);
						alert.setOnDismissListener(new DialogInterface.OnDismissListener() {public void onDismiss(DialogInterface dialog) { noMoreMovesPromptShowing = false; } });
						
						showDialog(alert);
						
						logEvent("DailyNoMoreMovesPrompt");
					}
					catch(Throwable t)
					{
						
					}
				}
			},
			afterDelay);
		}
	}
}
