/*
 * Shows the daily challenge trophy room, a popup screen with a scrolling three-column grid of
 * monthly trophy cells beside or above a detail panel for the selected month. initViews builds
 * every view once from the month archives, and layoutViews positions them from the screen metrics
 * kept by the base screen. Tapping a trophy cell stores the selection and reruns layoutViews,
 * which moves the selection glow and refills the detail panel. The static helpers map a month's
 * solved-day count to a trophy tier, its bitmap and its status text, and they need no instance.
 */
package com.cyreno.sfl.dailychallenge;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cyreno.sfl.common.DeviceLanguage;
import com.cyreno.sfl.common.MWRoundedView;
import com.cyreno.sfl.common.SFLApp;
import com.cyreno.sfl.common.Shared;
import com.cyreno.sfl.dailychallenge.DailyChallengeArchive.MonthArchive;

import java.util.ArrayList;
import java.util.List;

/**
 * The constructor needs initViews before layoutViews, because layout reads the views, the trophy
 * list and the selected cell that initViews creates.
 */
public class DailyTrophyRoom extends DailyStyleScreen {

	// Private Constants -----------------------------------------------------

	private static final int MIN_TROPHY_ROWS = 3;
	/**
	 * Together with MIN_TROPHY_ROWS, this keeps the grid at nine cells or more, padding with EMPTY
	 * cells when there are fewer months.
	 */
	private static final int NUM_TROPHY_COLUMNS = 3;
	
	// Public Constants ------------------------------------------------------

	public static final int NUM_SOLVED_FOR_BRONZE = 10;
	/**
	 * A month earns GOLD only when every one of its days is solved, so that tier has no fixed
	 * constant.
	 */
	public static final int NUM_SOLVED_FOR_SILVER = 20;
	
	// Public Enums ----------------------------------------------------------

	public enum TrophyType {
		/**
		 * The declaration order is the tier order, and getNextBetterTrophy depends on it.
		 */
		NONE,
		BRONZE,
		SILVER,
		GOLD;
		
		public TrophyType getNextBetterTrophy() {
			// The ordinal is clamped at GOLD, so NONE gives BRONZE, SILVER gives GOLD, and GOLD
			// gives GOLD again.
			return values()[ Math.min(ordinal() + 1, GOLD.ordinal()) ];
		}
	}

	// System

	private boolean delayingDismiss = false;
	private DailyCalendar dailyCalendar = null;

	// Components

	// Main
	private MWRoundedView trophyListBackground;
	/**
	 * The detail* fields below are set by layoutViews and read by updateDetailView, so the detail
	 * panel can only be placed after a layout pass.
	 */
	private MWRoundedView detailBackground;
	private MWRoundedView doneButton;
	private MWRoundedView calendarButton;

	/**
	 * The BG glow is added to trophyAbsLayout before the trophy cells and the FG glow after them,
	 * so the selected cell is drawn between the two.
	 */
	private ImageView trophyGlowBG;
	private ImageView trophyGlowFG;
	
	// Trophy list
	private ScrollView trophyScrollView;
	private AbsoluteLayout trophyAbsLayout;
	
	/**
	 * Holds every grid cell in display order, including year markers and empty fillers; the index
	 * of a cell sets its row and column.
	 */
	private List<TrophyView> trophyViews;
	/**
	 * Set only to a TROPHY cell, either the first cell built or one the user tapped, so
	 * getMonthArchive on it returns a month.
	 */
	private TrophyView currTrophyViewSelected;
	
	// Detail
	private TextView trophyDetailMonthLabel;
	private TextView trophyDetailExtrasLabel;
	private ImageView trophyDetailTrophyImage;

	private float detailAreaHeight;
	private float detailAreaWidth;
	private float detailAreaX;
	private float detailAreaY;

	// Constructor -----------------------------------------------------------

	public DailyTrophyRoom(DailyCalendar dailyCalendar, boolean firstTimeViewing) {

		this.dailyCalendar = dailyCalendar;
		
		initViews();
		layoutViews();
		
		// The tutorial is shown only after the first layout pass.
		if (firstTimeViewing) {
			onInfoButtonClicked();
		}
	}

	protected void initViews() {

		super.initViews(SFLApp.Resource.STRING_TROPHY_ROOM.getID(), SFLApp.Resource.DRAWABLE_DAILY_TOOL_100.getID(), SFLApp.Resource.STYLE_DAILY_STYLE_SCREEN_FADE.getID(), false, true);
		
		try {

			// These frame bitmaps belong to this instance, unlike the static trophy bitmaps, and
			// must be loaded before addTrophy builds cells that use them.
			goldFrameBitmap = Shared.bitmapFromDrawable(SFLApp.getContext(), SFLApp.Resource.DRAWABLE_DAILY_TROPHY_FRAME_GOLD.getID());
			grayFrameBitmap = Shared.bitmapFromDrawable(SFLApp.getContext(), SFLApp.Resource.DRAWABLE_DAILY_TROPHY_FRAME_GRAY.getID());
			
			// Trophy List

			trophyListBackground = new MWRoundedView(SFLApp.getContext());
			trophyListBackground.setRounded(0, true);
			trophyListBackground.setClickable(false);
			trophyListBackground.setBackgroundColor(MAIN_CONTENT_BACKGROUND_COLOR);

			rootLayout.addView(trophyListBackground);
			
			// Detail area

			detailBackground = new MWRoundedView(SFLApp.getContext());
			detailBackground.setRounded(0, true);
			detailBackground.setClickable(false);
			detailBackground.setBackgroundColor(DETAIL_BACKGROUND_COLOR);

			rootLayout.addView(detailBackground);
			
			// Done button

			doneButton = createDoneButton();

			// Calendar button

			calendarButton = new MWRoundedView(SFLApp.getContext());
			calendarButton.setRounded(0, true);
			calendarButton.setBackgroundColors(DAILY_CHALLENGE_ORANGE, 0xFFFFFFFF, 0);
			calendarButton.setImages(SFLApp.Resource.DRAWABLE_DAILY_CALENDAR_NORMAL.getID(), SFLApp.Resource.DRAWABLE_DAILY_CALENDAR_PRESSED.getID());
			calendarButton.setImageZoom(-0.3f);

			calendarButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					onCalendarClicked();
				}
			});

			rootLayout.addView(calendarButton);

			// Trophy List

			trophyScrollView = new ScrollView(SFLApp.getContext());
			rootLayout.addView(trophyScrollView);
			
			// The AbsoluteLayout is the single child of the ScrollView, and layoutViews gives it a
			// height tall enough to hold every row, so the grid scrolls when it is higher than the
			// visible area.
			trophyAbsLayout = new AbsoluteLayout(SFLApp.getContext());
			trophyScrollView.addView(trophyAbsLayout);
			
			trophyGlowBG = new ImageView(SFLApp.getContext());
			trophyGlowBG.setImageResource(SFLApp.Resource.DRAWABLE_DAILY_TROPHY_FRAME_GLOW_BG.getID());
			trophyGlowBG.setScaleType(ImageView.ScaleType.FIT_XY);
			
			trophyAbsLayout.addView(trophyGlowBG);
			
			// Trophy views
			
			List<DailyChallengeArchive.MonthArchive> allArchives = DailyChallengeArchive.instance().getAllMonthArchives();
			// The list is filled in the same order that the views are added to trophyAbsLayout.
			trophyViews = new ArrayList<TrophyView>();
			
			if (allArchives.size() > 0) {
				int prevYear = 0;
				// The archive list is walked from its last entry to its first, so the last archive
				// becomes the top-left cell.
				for (int a = allArchives.size() -1; a >= 0; a--) {
					
					DailyChallengeArchive.MonthArchive m = allArchives.get(a);
					
					// A year marker cell comes before the first month in this walk whose year is
					// lower than the month before it. Because prevYear starts at 0, the first
					// month never gets a marker for any non-negative year, so cell 0 is always a
					// TROPHY.
					if (m.year < prevYear) {
						addTrophy(TrophyViewType.YEAR_MARKER, m);
					}
					addTrophy(TrophyViewType.TROPHY, m);
					
					prevYear = m.year;
				}
				
				// When there are no archives, nothing is selected here, and the layout pass cannot
				// place the glow or the detail panel.
				currTrophyViewSelected = trophyViews.get(0);
			}
			
			// With 4 archive cells, 9 - 4 = 5 empty cells are added; with 9 or more cells, the
			// count is zero or negative and nothing is added.
			int numTrophySpotsNeeded = (MIN_TROPHY_ROWS * NUM_TROPHY_COLUMNS) - trophyViews.size();
			
			if (numTrophySpotsNeeded > 0) {
				for (int t = 0; t < numTrophySpotsNeeded; t++) {
					addTrophy(TrophyViewType.EMPTY, null);
				}
			}

			trophyGlowFG = new ImageView(SFLApp.getContext());
			trophyGlowFG.setImageResource(SFLApp.Resource.DRAWABLE_DAILY_TROPHY_FRAME_GLOW_FG.getID());
			trophyGlowFG.setScaleType(ImageView.ScaleType.FIT_XY);
			
			trophyAbsLayout.addView(trophyGlowFG);
			
			// Detail month label

			trophyDetailMonthLabel = new TextView(SFLApp.getContext());

			trophyDetailMonthLabel.setTextColor(0xFFFFFFFF);
			trophyDetailMonthLabel.setIncludeFontPadding(false);
			
			rootLayout.addView(trophyDetailMonthLabel);
			
			// Detail extras label

			trophyDetailExtrasLabel = new TextView(SFLApp.getContext());

			trophyDetailExtrasLabel.setTextColor(0xFFFFFFFF);
			trophyDetailExtrasLabel.setIncludeFontPadding(false);
			
			rootLayout.addView(trophyDetailExtrasLabel);

			// Detail trophy image
			
			trophyDetailTrophyImage = new ImageView(SFLApp.getContext());
			rootLayout.addView(trophyDetailTrophyImage);
			
			// Apply sound effect settings
			calendarButton.setSoundEffectsEnabled(SFLApp.isSoundsEnabled());
		}
		catch (Throwable t) {
			// Any failure while building the views is logged and the screen is closed instead of
			// being shown half built.
			Log.e("DailyView", "initViews()", t);
			dismiss();
		}
	}

	/**
	 * The cell is added to the view tree and to trophyViews in the same step, so the two stay in
	 * the same order.
	 */
	private void addTrophy(TrophyViewType type, MonthArchive archive) {
		
		TrophyView trophy = new TrophyView(SFLApp.getContext());
		trophy.initViews(type, archive);
		trophyAbsLayout.addView(trophy);
		trophyViews.add(trophy);
	}
	
	@Override
	public void layoutViews() {
		
		super.layoutViews();

		try {

			// In portrait the list height mixes both screen dimensions. For example, max 1000, min
			// 600 and spacing 10 give 350 + 90 + 10 = 450.
			float mainAreaHeight = 0.35f * maxDimension + 0.15f * minDimension + vertSpacing;
			
			// In landscape the list fills the full height under the banner, minus the spacing
			// above and below.
			if (!isPortrait) {
				mainAreaHeight = layoutHeight - (2 * vertSpacing + bannerHeight); 
			}

			// In landscape the list takes 57.5% of the width, so a layout 1000 wide gives 575, and
			// the detail panel sits to its right.
			float mainAreaWidth = isPortrait ? layoutWidth - 2 * horizSpacing : layoutWidth * 0.575f;

			float mainAreaX = horizSpacing;
			float mainAreaY = bannerHeight + vertSpacing;

			setFrame(trophyListBackground, mainAreaX, mainAreaY, mainAreaWidth, mainAreaHeight);
	
			// Detail area
	
			detailAreaHeight = layoutHeight - (4 * vertSpacing + bannerHeight + mainAreaHeight + bottomButtonsHeight);
			
			// In landscape the detail panel sits beside the list and ends above the bottom
			// buttons, so its height leaves out the buttons but not mainAreaHeight.
			if (!isPortrait) {
				detailAreaHeight = layoutHeight - (3 * vertSpacing + bottomButtonsHeight + bannerHeight); 
			}
			
			// In landscape the detail panel takes the width left after the list and three
			// horizontal gaps.
			detailAreaWidth = isPortrait ? mainAreaWidth : layoutWidth - 3 * horizSpacing - mainAreaWidth;
			detailAreaX = isPortrait ? horizSpacing : 2 * horizSpacing + mainAreaWidth;
			detailAreaY = isPortrait ? mainAreaY + mainAreaHeight + vertSpacing : mainAreaY;
	
			setFrame(detailBackground, detailAreaX, detailAreaY, detailAreaWidth, detailAreaHeight);
	
			// The done button is right-aligned, and the square calendar button sits one gap of 14%
			// of the button height to its left.
			float bottomButtonsY = layoutHeight - vertSpacing - bottomButtonsHeight;
			float bottomButtonsSpacing = 0.14f * bottomButtonsHeight;
	
			float doneButtonWidth = dailyCalendar.getDoneButtonWidth();
			float doneButtonX = layoutWidth - horizSpacing - doneButtonWidth;
			setFrame(doneButton, doneButtonX, bottomButtonsY, doneButtonWidth, bottomButtonsHeight);
	
			float trophyButtonX = doneButtonX - bottomButtonsSpacing - bottomButtonsHeight;
			setFrame(calendarButton, trophyButtonX, bottomButtonsY, bottomButtonsHeight, bottomButtonsHeight);
	
			// Trophy list
			
			float trophyScrollViewWidth = mainAreaWidth;
			// The scroll view uses 95% of the list height and is centered vertically, leaving 2.5%
			// above and below.
			float trophyScrollViewHeight = 0.95f * mainAreaHeight;
			float trophyScrollViewX = mainAreaX;
			float trophyScrollViewY = mainAreaY + (mainAreaHeight - trophyScrollViewHeight) / 2;
			setFrame(trophyScrollView, trophyScrollViewX, trophyScrollViewY, trophyScrollViewWidth, trophyScrollViewHeight);
			
			// Show all trophies evenly spread across the list
			
			final float allowedScreenWidthPercentage = 0.85f;
			// Only 85% of the list width is given to the three columns; for example, a width of
			// 600 gives cells 170 wide.
			float trophyViewSize = allowedScreenWidthPercentage * mainAreaWidth / NUM_TROPHY_COLUMNS; 

			// Row count is based on all cells, including the year markers. For example, 8 cells
			// give max(3, 8/3 + 1) = 3 rows, so every cell fits inside absLayoutHeight.
			int numRows = Math.max(MIN_TROPHY_ROWS, trophyViews.size() / NUM_TROPHY_COLUMNS + 1);
			
			int absLayoutXPadding = (int) (0.1f * trophyViewSize);
			int absLayoutYPadding = (int) (0.1f * trophyViewSize);
			int absLayoutWidth = (int) (NUM_TROPHY_COLUMNS * trophyViewSize) + absLayoutXPadding;
			// 10% of a cell size is added as padding and split evenly on both sides. For example,
			// 10 cells give 10/3 + 1 = 4 rows, so with 170-pixel cells the height is 680 + 17 =
			// 697.
			int absLayoutHeight = (int) (numRows * trophyViewSize) + absLayoutYPadding;
			
			trophyAbsLayout.setLayoutParams(new FrameLayout.LayoutParams(absLayoutWidth, absLayoutHeight, Gravity.CENTER | Gravity.TOP));

			// Half the padding is used as the margin before the first column and the first row.
			float trophyXOffset = absLayoutXPadding / 2f;
			float trophyYOffset = absLayoutYPadding / 2f;

			// Cell t goes to column t % 3 and row t / 3; for example, cell 4 sits at column 1, row
			// 1. Each cell then lays out its own children at that size.
			for (int t = 0; t < trophyViews.size(); t++) {
				setFrame(trophyViews.get(t), trophyXOffset + (t % NUM_TROPHY_COLUMNS) * trophyViewSize, trophyYOffset + (t/NUM_TROPHY_COLUMNS) * trophyViewSize, trophyViewSize, trophyViewSize);
				trophyViews.get(t).layoutViews(trophyViewSize);
			}
			
			// The glows are placed from the frame that setFrame just gave the selected cell, so
			// this step must follow the cell loop.
			AbsoluteLayout.LayoutParams lps = (AbsoluteLayout.LayoutParams) currTrophyViewSelected.getLayoutParams();
			Rect r = new Rect(lps.x, lps.y, lps.x + lps.width, lps.y + lps.height);
			// The BG glow uses a rectangle adjusted by Shared.insetRectByPercent with a negative
			// value, while the FG glow below covers the selected cell's frame exactly.
			Shared.insetRectByPercent(r, -0.1f);
			setFrame(trophyGlowBG, r.left, r.top, r.width(), r.height());
			setFrame(trophyGlowFG, lps.x, lps.y, lps.width, lps.height);
			
			// Detail view
			
			updateDetailView();
		}
		catch (Throwable t) {
			Log.e("DailyView", "layoutViews()", t);
			dismiss();
		}
	}

	public void selectTrophyView(TrophyView trophyView) {
		
		// Tapping the cell that is already selected does nothing. Any other cell triggers a full
		// layout pass, which moves the glows and rebuilds the detail panel.
		if (currTrophyViewSelected != trophyView) {
			currTrophyViewSelected = trophyView;
			layoutViews();
		}
	}
	
	private void updateDetailView() {
		
		// No null check is needed here because only TROPHY cells, which always carry an archive,
		// can become selected.
		MonthArchive monthArchive = currTrophyViewSelected.getMonthArchive();
		
		// Month label
		
		trophyDetailMonthLabel.setText(Shared.getMonthName(monthArchive.month, false));
		
		// Text sizes are in pixels and scale with the bottom button height, so the labels follow
		// the same screen metrics as the buttons.
		float monthLabelTextSize = 0.60f * bottomButtonsHeight;
		trophyDetailMonthLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, monthLabelTextSize);

		// Measuring with zero specs, which are unspecified, gives the label its natural text size,
		// and that size is then used as its frame.
		trophyDetailMonthLabel.measure(0, 0);

		float monthLabelWidth = trophyDetailMonthLabel.getMeasuredWidth();
		float monthLabelHeight = trophyDetailMonthLabel.getMeasuredHeight();

		// In portrait the month label starts at the horizontal middle of the panel, to the right
		// of the trophy image; in landscape it is centered above the image.
		float monthLabelX = detailAreaX + (isPortrait ? 0.50f * detailAreaWidth : (detailAreaWidth - monthLabelWidth) / 2);
		float monthLabelY = detailAreaY + (isPortrait ? 0.25f : 0.05f) * detailAreaHeight;

		setFrame(trophyDetailMonthLabel, monthLabelX, monthLabelY, monthLabelWidth, monthLabelHeight);
		
		// Extras
		
		trophyDetailExtrasLabel.setText(getTrophyDetailExtraString(monthArchive));

		// The extras text is 60% of the month label size, or 50% when the device language is
		// Chinese.
		float monthExtrasTextSize = DeviceLanguage.isChinese() ? 0.50f * monthLabelTextSize : 0.60f * monthLabelTextSize;
		trophyDetailExtrasLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, monthExtrasTextSize);

		float monthExtraX = isPortrait ? monthLabelX : detailAreaX + 0.10f * detailAreaWidth;
		float monthExtraY = isPortrait ? monthLabelY + 1.5f * monthLabelTextSize : detailAreaY + 0.75f * detailAreaHeight;
		// The extras frame always reaches the right and bottom edges of the detail panel, whatever
		// its start point is.
		float monthExtraWidth = detailAreaX + detailAreaWidth - monthExtraX;
		float monthExtraHeight = detailAreaY + detailAreaHeight - monthExtraY;
		
		setFrame(trophyDetailExtrasLabel, monthExtraX, monthExtraY, monthExtraWidth, monthExtraHeight);

		// Trophy image

		trophyDetailTrophyImage.setImageBitmap(getBitmapForMonthTrophy(monthArchive));
			
		// The trophy image is square; in portrait it sits at the left and is centered vertically,
		// and in landscape it is centered horizontally at 24% of the panel height.
		float trophyImageSize = detailAreaWidth * (isPortrait ? 0.4f : 0.55f);
		float trophyImageX = detailAreaX + (isPortrait ? 0.05f * detailAreaWidth : (detailAreaWidth - trophyImageSize) / 2);
		float trophyImageY = detailAreaY + (isPortrait ? (detailAreaHeight - trophyImageSize) / 2 : 0.24f * detailAreaHeight);

		setFrame(trophyDetailTrophyImage, trophyImageX, trophyImageY, trophyImageSize, trophyImageSize);
	}
	
	@Override
	protected void onInfoButtonClicked() {
		// Opens the daily challenge tutorial at index 3, sized to the calendar's tutorial width.
		DailyStyleTutorial.showDailyChallengeTutorial(3, dailyCalendar.getTutorialWidth());
	}
	
	// Event handling --------------------------------------------------------

	// Clicked

	@Override
	public void onDoneClicked() {

		try {
			// The flag is set before dailyCalendar.onDoneClicked runs, so the first dismiss call
			// that follows only clears it.
			delayingDismiss = true;

			dailyCalendar.onDoneClicked();

			// The popup animation style is switched before the window closes, so the exit uses the
			// popup animation instead of the fade set in initViews.
			popupWindow.setAnimationStyle(SFLApp.Resource.STYLE_DAILY_STYLE_SCREEN_POPUP.getID());
			popupWindow.update();

			// The dismiss is posted so that it runs after the current event has finished and after
			// the animation style update.
			rootLayout.post(new Runnable() {

				@Override
				public void run() {
					dismiss();
				}
			});
		}
		catch (Throwable ex) {
			Log.i("DailyTrophyRoom", "Exception", ex);
		}
	}

	/**
	 * Leaves the trophy room through dismiss, which delayingDismiss can also hold back.
	 */
	private void onCalendarClicked() {
		dismiss();
	}

	@Override
	public void dismiss() {

		// While delayingDismiss is set, one call is swallowed and only clears it; the next call
		// reaches the base dismiss.
		if (delayingDismiss) {
			delayingDismiss = false;
		}
		else {
			super.dismiss();
		}
	}
	
	////////////////////////////////////////////////////////////////////////////////////////////////////////
	
	private enum TrophyViewType {
		TROPHY,
		YEAR_MARKER,
		EMPTY
	}
	
	/**
	 * One square grid cell of one of three kinds. Only TROPHY cells build the frame, image and
	 * month label, and the other kinds build just solidBackground, so layoutViews must check the
	 * same type.
	 */
	private class TrophyView extends AbsoluteLayout {

		private TrophyViewType type;
		private MonthArchive archive;
		
		private MWRoundedView solidBackground;
		private ImageView trophyBackground;
		private MWRoundedView trophyImage;
		private TextView monthNameLabel;

		public MonthArchive getMonthArchive() {
			return archive;
		}
		
		public TrophyView(Context context) {
			super(context);
		}

		public void initViews(TrophyViewType type, MonthArchive archive) {
			
			this.type = type;
			this.archive = archive;
			
			// Only TROPHY cells get a click listener, so year markers and empty cells can never be
			// selected.
			if (type == TrophyViewType.TROPHY) {

				setClickable(true);
				setSoundEffectsEnabled(SFLApp.isSoundsEnabled());

				setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						selectTrophyView(TrophyView.this);
					}
				});
				
				// A gold frame marks any earned tier, BRONZE included; the gray frame means NONE.
				boolean hasTrophy = getTrophyForMonth(archive) != TrophyType.NONE;
				
				// Trophy background
	
				trophyBackground = new ImageView(SFLApp.getContext());
				trophyBackground.setImageBitmap(hasTrophy ? goldFrameBitmap : grayFrameBitmap);
				trophyBackground.setScaleType(ImageView.ScaleType.FIT_XY);
				
				addView(trophyBackground);
				
				// Trophy image
	
				trophyImage = new MWRoundedView(SFLApp.getContext());
				trophyImage.setClickable(false);
				
				trophyImage.setImage(getBitmapForMonthTrophy(archive));
				addView(trophyImage);
				
				if (!hasTrophy) {
					// Without a trophy, the cell shows "in progress" while the month is still
					// available, and "no trophy" otherwise.
					boolean inProgress = DailyChallengeArchive.instance().isMonthAvailable(archive.year, archive.month);
					
					trophyImage.setTextColor(0xFFFFFFFF);
					trophyImage.setTextSizePercentage(inProgress ? 0.19f : 0.21f);
					trophyImage.setText(inProgress ? SFLApp.Resource.STRING_IN_PROGRESS.getID() : SFLApp.Resource.STRING_NO_TROPHY.getID());
				}
				
				// Trophy month name
	
				monthNameLabel = new TextView(SFLApp.getContext());
				
				monthNameLabel.setText(Shared.getMonthName(archive.month, false));
				monthNameLabel.setIncludeFontPadding(false);
				// The month label color comes from the month value, the same value passed to
				// Shared.getMonthName.
				monthNameLabel.setBackgroundColor(getTextBackgroundColorForMonth(archive.month));
				monthNameLabel.setTextColor(0xFFFFFFFF);
				monthNameLabel.setGravity(Gravity.CENTER);
				
				addView(monthNameLabel);
				
			}
			else {
				solidBackground = new MWRoundedView(SFLApp.getContext());
				solidBackground.setClickable(false);
				
				solidBackground.setRounded(0, true);
				// Empty cells use the calendar day background, and year markers are black with the
				// year in white.
				solidBackground.setBackgroundColor(type == TrophyViewType.EMPTY ? DAILY_CALENDAR_DAY_BACKGROUND : 0xFF000000);

				if (type == TrophyViewType.YEAR_MARKER) {
					solidBackground.setText(String.format("%d", archive.year));
					solidBackground.setTextSizePercentage(0.17f);
					solidBackground.setTextColor(0xFFFFFFFF);
				}
				
				addView(solidBackground);
			}
		}
		
		public void layoutViews(float size) {

			if (type == TrophyViewType.TROPHY) {
				DailyTrophyRoom.this.setFrame(trophyBackground, 0, 0, size, size);

				// For a cell size of 100, the month label is 79 by 14 at (10.5, 76) with text 11.9
				// pixels high, and the trophy is 70 by 70 at (15, 7.5).
				float monthWidth = size * 0.79f;
				float monthHeight = size * 0.14f;
				float monthX = (size - monthWidth) / 2;
				float monthY = size * 0.76f;
				
				DailyTrophyRoom.this.setFrame(monthNameLabel, monthX, monthY, monthWidth, monthHeight);
				monthNameLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, 0.85f * monthHeight);
				
				float trophyWidth = size * 0.7f;
				float trophyHeight = trophyWidth;
				float trophyX = (size - trophyWidth) / 2;
				float trophyY = size * 0.075f;
				
				DailyTrophyRoom.this.setFrame(trophyImage, trophyX, trophyY, trophyWidth, trophyHeight);
			}
			else {

				// Non-trophy cells are inset to 90%, leaving a 5% margin on each side; a cell size
				// of 100 gives a 90 by 90 square at (5, 5).
				float innerSize = size * 0.9f;
				
				DailyTrophyRoom.this.setFrame(solidBackground, (size - innerSize) / 2, (size - innerSize) / 2, innerSize, innerSize);
			}
		}
	}
	
	/**
	 * Tiers are checked from highest to lowest. In a 31-day month, 31 days give GOLD, 25 give
	 * SILVER, 12 give BRONZE and 9 give NONE; in a 28-day month, 28 days already give GOLD.
	 */
	public static TrophyType getTrophyForMonth(MonthArchive month, int daysCompleted) {
		
		int daysInMonth = Shared.getNumDaysInMonth(month.year, month.month);
		
		if (daysCompleted >= daysInMonth) {
			return TrophyType.GOLD;
		}
		else if (daysCompleted >= NUM_SOLVED_FOR_SILVER) {
			return TrophyType.SILVER;
		}
		else if (daysCompleted >= NUM_SOLVED_FOR_BRONZE) {
			return TrophyType.BRONZE;
		}
		
		return TrophyType.NONE;
	}
	
	public static TrophyType getTrophyForMonth(MonthArchive month) {
		
		// A null month counts as no trophy.
		if (month == null) {
			return TrophyType.NONE;
		}
		
		return getTrophyForMonth(month, month.daysCompleted);
	}

	public static TrophyType getPrevTrophyForMonth(MonthArchive month) {
		
		if (month == null) {
			return TrophyType.NONE;
		}
		
		// Gives the tier one solved day earlier. For example, with 10 days completed it returns
		// NONE while getTrophyForMonth returns BRONZE, so a difference between the two shows that
		// the latest day reached a new tier.
		return getTrophyForMonth(month, month.daysCompleted - 1);
	}
	
	/**
	 * These trophy bitmaps are static and loaded lazily, then shared by every instance and by the
	 * static helpers.
	 */
	private static Bitmap bronzeTrophyBitmap;
	private static Bitmap silverTrophyBitmap;
	private static Bitmap goldTrophyBitmap;
	private static Bitmap noTrophyBitmap;
	
	private Bitmap goldFrameBitmap;
	private Bitmap grayFrameBitmap;
	
	public static Bitmap getBitmapForTrophy(TrophyType trophyType) {
		
		switch (trophyType) {
		
			case BRONZE:
				
				if (bronzeTrophyBitmap == null) {
					bronzeTrophyBitmap = Shared.bitmapFromDrawable(SFLApp.getContext(), SFLApp.Resource.DRAWABLE_DAILY_TROPHY_BRONZE.getID());
				}
				
				return bronzeTrophyBitmap;
				
			case SILVER:
				
				if (silverTrophyBitmap == null) {
					silverTrophyBitmap = Shared.bitmapFromDrawable(SFLApp.getContext(), SFLApp.Resource.DRAWABLE_DAILY_TROPHY_SILVER.getID());
				}

				return silverTrophyBitmap;
				
			case GOLD:
				
				if (goldTrophyBitmap == null) {
					goldTrophyBitmap = Shared.bitmapFromDrawable(SFLApp.getContext(), SFLApp.Resource.DRAWABLE_DAILY_TROPHY_GOLD.getID());
				}

				return goldTrophyBitmap;
				
			// NONE and any other value use the no-trophy bitmap.
			default:
				if (noTrophyBitmap == null) {
					noTrophyBitmap = Shared.bitmapFromDrawable(SFLApp.getContext(), SFLApp.Resource.DRAWABLE_DAILY_TROPHY_NONE.getID());
				}

				return noTrophyBitmap;
		}
	}

	public static Bitmap getBitmapForMonthTrophy(MonthArchive month) {
		return getBitmapForTrophy(getTrophyForMonth(month));
	}
	
	/**
	 * The first line is the solved count out of the month's days. The second line shows the days
	 * left until the next tier while the month is available and not gold; otherwise it shows the
	 * tier earned. For example, an available month with 12 solved days is BRONZE, so it shows 20 -
	 * 12 = 8 days until silver.
	 */
	private String getTrophyDetailExtraString(MonthArchive month) {
		
		TrophyType trophyType = getTrophyForMonth(month);

		int numDaysInMonth = Shared.getNumDaysInMonth(month.year, month.month);

		boolean inProgress = DailyChallengeArchive.instance().isMonthAvailable(month.year, month.month);
		String extras = String.format(SFLApp.Resource.STRING_SOLVED_X_OUT_OF_X.getString(), month.daysCompleted, numDaysInMonth) + '\n';
		
		if (inProgress && trophyType != TrophyType.GOLD) {
			extras += getTrophyUntilString(trophyType.getNextBetterTrophy(), month);
		}
		else {
			extras += getTrophyEarnedString(trophyType);
		}
		
		return extras;
	}
	
	/**
	 * The count is the tier threshold minus the solved days. NONE matches no case and returns the
	 * empty string.
	 */
	public static String getTrophyUntilString(TrophyType trophyType, MonthArchive month) {
		
		String untilString = "";
		
		switch (trophyType) {
		
			case BRONZE:
				untilString = String.format(SFLApp.Resource.STRING_UNTIL_BRONZE.getString(), NUM_SOLVED_FOR_BRONZE - month.daysCompleted);
				break;
				
			case SILVER:
				untilString = String.format(SFLApp.Resource.STRING_UNTIL_SILVER.getString(), NUM_SOLVED_FOR_SILVER - month.daysCompleted);
				break;
				
			case GOLD:
				untilString = String.format(SFLApp.Resource.STRING_UNTIL_GOLD.getString(), Shared.getNumDaysInMonth(month.year, month.month) - month.daysCompleted);
				break;
		}
		
		return untilString;
	}

	/**
	 * NONE and any unlisted value fall to the lowercase no-trophy text.
	 */
	public static String getTrophyEarnedString(TrophyType trophyType) {
		
		String earnedString;
		
		switch (trophyType) {
		
			case BRONZE:
				earnedString = SFLApp.Resource.STRING_BRONZE_EARNED.getString();
				break;
				
			case SILVER:
				earnedString = SFLApp.Resource.STRING_SILVER_EARNED.getString();
				break;
				
			case GOLD:
				earnedString = SFLApp.Resource.STRING_GOLD_EARNED.getString();
				break;
				
			default:
				earnedString = SFLApp.Resource.STRING_NO_TROPHY_LOWERCASE.getString();
		}
		
		return earnedString;
	}

	private int getTextBackgroundColorForMonth(int month) {
		
		// Month values 0 through 10 each have their own color; 11 and any other value fall to the
		// default.
		switch (month) {
		
			case 0:
				return Color.rgb(0, 173, 238);
				
			case 1:
				return Color.rgb(27, 117, 187);
				
			case 2:
				return Color.rgb(104, 234, 19);
				
			case 3:
				return Color.rgb(64, 200, 13);
				
			case 4:
				return Color.rgb(64, 173, 20);
				
			case 5:
				return Color.rgb(255, 180, 13);
				
			case 6:
				return Color.rgb(255, 133, 51);
				
			case 7:
				return Color.rgb(255, 41, 41);
				
			case 8:
				return Color.rgb(147, 50, 183);
				
			case 9:
				return Color.rgb(101, 50, 183);
				
			case 10:
				return Color.rgb(79, 54, 224);
				
			default:
				return Color.rgb(0, 228, 239);
		}
	}

}
