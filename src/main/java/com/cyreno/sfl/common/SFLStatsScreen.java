/*
 * Builds a statistics popup whose child views are made once in setupViews and are positioned only
 * in layoutViews, from whichever of two design layouts was chosen when the screen was made. The
 * rows inside the scroll view are not kept: rebuildRows discards them and makes new ones from
 * statGroups and titleRows whenever the data is set, the layout changes or a title is picked,
 * because row height comes from the current design. In popup mode SFLPopupViewManager drives the
 * layout; in full-screen mode the view lays itself out from onSizeChanged. Done and Back both go
 * through dismiss, which tells the listener.
 */
package com.cyreno.sfl.common;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cyreno.sfl.progression.SFLProgressionManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Statistics screen: a header, a scrolling list of groups of "label ... value" rows (the app's game
 * statistics and the progression rows of SFLProgressionManager.getStatRows()), the titles the player
 * has earned (tapping one makes it the player's title), and Done / Reset buttons.
 *
 * It is laid out from the stats_screen_fullscreen design when setFullScreenLayout(true) was called
 * last (the screen is then the content of its own activity), otherwise from stats_screen_popup (it
 * is then shown over the game with show()).
 */
public class SFLStatsScreen extends SFLPopupView {

	/** One "label: value" line. */
	public static class StatRow {
		public final String label;
		public final String value;

		public StatRow(String label, String value) {
			this.label = label;
			this.value = value;
		}
	}

	/** One earned title (index into the progression title lists); showNewBubble marks new ones. */
	public static class TitleRow {
		public final int titleIndex;
		public final boolean showNewBubble;

		public TitleRow(int titleIndex, boolean showNewBubble) {
			this.titleIndex = titleIndex;
			this.showNewBubble = showNewBubble;
		}
	}

	/** A headed group of rows. */
	public static class StatGroup {
		public final String title;
		public final List<StatRow> rows;

		public StatGroup(String title, List<StatRow> rows) {
			this.title = title;
			// A null list becomes empty, so rebuildRows can always loop over rows.
			this.rows = rows == null ? new ArrayList<StatRow>() : rows;
		}
	}

	public interface SFLStatsScreenListener {
		void onDismissed();

		void onResetClicked();
	}

	/**
	 * Read only by the constructor, so changing it does not affect screens already made.
	 */
	private static boolean fullScreenLayout = false;
	/**
	 * Each design file is read once and then shared by every screen of that mode.
	 */
	private static SFLXmlLayout popupXmlLayout;
	private static SFLXmlLayout fullScreenXmlLayout;

	/**
	 * Copied from fullScreenLayout at construction and fixed for the screen's life.
	 */
	private final boolean isFullScreen;
	private final SFLXmlLayout xmlLayout;
	private SFLStatsScreenListener listener;

	private List<StatGroup> statGroups = new ArrayList<StatGroup>();
	private List<TitleRow> titleRows = new ArrayList<TitleRow>();

	private ImageView backgroundView;
	private ImageView headerView;
	private ImageView footerView;
	private TextView titleText;
	private ScrollView scrollView;
	private LinearLayout rowsLayout;
	private Button doneButton;
	private Button resetButton;

	/** Chooses the full-screen (own activity) or popup design for screens made after this call. */
	public static void setFullScreenLayout(boolean fullScreen) {
		fullScreenLayout = fullScreen;
	}

	public static boolean isFullScreenLayout() {
		return fullScreenLayout;
	}

	public SFLStatsScreen(Context context, SFLStatsScreenListener listener) {
		super(context);
		this.listener = listener;
		isFullScreen = fullScreenLayout;

		if (isFullScreen) {
			// Parsed only for the first screen made in this mode.
			if (fullScreenXmlLayout == null) {
				fullScreenXmlLayout = new SFLXmlLayout();
				fullScreenXmlLayout.readXMLLayout(SFLApp.Resource.XML_STATS_SCREEN_FULLSCREEN.getID());
			}
			xmlLayout = fullScreenXmlLayout;
		} else {
			if (popupXmlLayout == null) {
				popupXmlLayout = new SFLXmlLayout();
				popupXmlLayout.readXMLLayout(SFLApp.Resource.XML_STATS_SCREEN_POPUP.getID());
			}
			xmlLayout = popupXmlLayout;
		}
		setupViews();
	}

	private void setupViews() {
		if (isFullScreen) {
			// In full-screen mode nothing shows through, so the screen paints its own black
			// background.
			setBackgroundColor(Color.BLACK);
		}

		backgroundView = new ImageView(context);
		backgroundView.setScaleType(ImageView.ScaleType.FIT_XY);
		// Clickable, so touches on the background are consumed there and do not reach the game
		// beneath.
		backgroundView.setClickable(true);
		addView(backgroundView);

		headerView = new ImageView(context);
		headerView.setScaleType(ImageView.ScaleType.FIT_XY);
		addView(headerView);

		footerView = new ImageView(context);
		footerView.setScaleType(ImageView.ScaleType.FIT_XY);
		addView(footerView);

		titleText = new TextView(context);
		titleText.setSingleLine();
		titleText.setText(SFLApp.Resource.STRING_STATISTICS.getString());
		addView(titleText);

		scrollView = new ScrollView(context);
		scrollView.setVerticalFadingEdgeEnabled(true);
		addView(scrollView);

		rowsLayout = new LinearLayout(context);
		rowsLayout.setOrientation(LinearLayout.VERTICAL);
		// A ScrollView holds a single child, so all rows are stacked in one vertical LinearLayout;
		// its wrap_content height lets it grow past the visible area and scroll.
		scrollView.addView(rowsLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		doneButton = new Button(context);
		doneButton.setSingleLine();
		doneButton.setText(SFLApp.Resource.STRING_DONE.getString());
		doneButton.setSoundEffectsEnabled(SFLApp.isSoundsEnabled());
		doneButton.setOnClickListener(new Shared.OnClickListenerGrouped(this) {
			@Override
			public void doOnClick(View view) {
				dismiss();
			}
		});
		addView(doneButton);

		resetButton = new Button(context);
		resetButton.setSingleLine();
		resetButton.setText(SFLApp.Resource.STRING_RESET.getString());
		resetButton.setSoundEffectsEnabled(SFLApp.isSoundsEnabled());
		resetButton.setOnClickListener(new Shared.OnClickListenerGrouped(this) {
			@Override
			public void doOnClick(View view) {
				// Reset only tells the listener; the rows shown change only when the caller sets
				// new groups.
				if (listener != null) {
					listener.onResetClicked();
				}
			}
		});
		addView(resetButton);
	}

	public void setSounds(boolean sounds) {
		doneButton.setSoundEffectsEnabled(sounds);
		resetButton.setSoundEffectsEnabled(sounds);
	}

	public void setListener(SFLStatsScreenListener listener) {
		this.listener = listener;
	}

	/** Replaces the statistic groups shown (call again after a reset). */
	public void setStatGroups(List<StatGroup> groups) {
		// Only the outer list is copied: later changes to the caller's list are not shown until
		// the next call, but the groups themselves are shared.
		statGroups = groups == null ? new ArrayList<StatGroup>() : new ArrayList<StatGroup>(groups);
		rebuildRows();
	}

	public void setTitleRows(List<TitleRow> rows) {
		titleRows = rows == null ? new ArrayList<TitleRow>() : new ArrayList<TitleRow>(rows);
		rebuildRows();
	}

	/** Popup mode: puts the screen over the game. */
	public void show() {
		SFLPopupViewManager.instance().addPopupView(this);
	}

	public void dismiss() {
		if (!isFullScreen) {
			// In full-screen mode the view is not held by SFLPopupViewManager, so only the
			// listener is told.
			SFLPopupViewManager.instance().removePopupView(this);
		}
		if (listener != null) {
			listener.onDismissed();
		}
	}

	@Override
	protected boolean onBackPressed() {
		dismiss();
		// Always handled, so Back never reaches popups below this one or the game.
		return true;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// As an activity's content the screen is not managed by SFLPopupViewManager, so it lays
		// itself out whenever it gets a new size.
		if (isFullScreen && w > 0 && h > 0) {
			final int width = w, height = h;
			// Posted rather than run at once, so the layout params change after the layout pass
			// that reported the size, not inside it.
			post(new Runnable() {
				@Override
				public void run() {
					updateOrientation(width, height);
					layoutViews(width, height, true);
				}
			});
		}
	}

	@Override
	protected void layoutViews(int width, int height, boolean sizeChanged) {
		// The layout object is shared with other screens of this mode, so its screen size and
		// origin are set again before every use.
		xmlLayout.updateScreenDimensions(width, height);
		xmlLayout.setRootOrigin(0, 0);

		xmlLayout.setImageViewParams(backgroundView, "Img_Global_PopUp_BG_");
		xmlLayout.setImageViewParams(headerView, "Img_Global_PopUp_Header_");
		xmlLayout.setImageViewParams(footerView, "Img_Global_PopUp_Footer_");
		xmlLayout.setTextViewParams(titleText, "Text_Popup_Header_", true);
		xmlLayout.setViewParams(scrollView, "OMIT_ScrollArea_");
		xmlLayout.setButtonParams(doneButton, "OMIT_Btn_Global_", "Btn_Global_Blue_", "Text_Btn_");
		// Reset has its own container layer and a different image layer, so the two buttons get
		// separate places and looks.
		xmlLayout.setButtonParams(resetButton, "OMIT_Btn_Global_2", "Btn_Global_Green_", "Text_Btn_");
		// Reset is shown only when a listener exists to handle it; this is checked on every
		// layout, so a listener set later shows the button on the next layout.
		resetButton.setVisibility(listener != null ? View.VISIBLE : View.GONE);

		// Rows are rebuilt because their height and text size come from the design at the new
		// screen size.
		rebuildRows();
	}

	private void rebuildRows() {
		rowsLayout.removeAllViews();
		// Every row, headers included, gets the height of the design's label layer at the current
		// scale; a missing layer gives an empty Rect, so the height is held at 1 pixel or more.
		Rect rowRect = xmlLayout.getRect("Text_Stat_Label_");
		int rowHeight = Math.max(rowRect.height(), 1);

		for (StatGroup group : statGroups) {
			addGroupHeader(group.title, rowHeight);
			for (StatRow row : group.rows) {
				addRow(row.label, row.value, rowHeight, null);
			}
		}

		// The titles section and its header appear only when at least one earned title exists.
		if (!titleRows.isEmpty()) {
			addGroupHeader(SFLApp.Resource.STRING_PROGRESSION_TITLES_EARNED.getString(), rowHeight);
			SFLProgressionManager manager = SFLProgressionManager.instance();
			int currTitleIndex = manager.getCurrTitleIndex();
			for (final TitleRow titleRow : titleRows) {
				String title = manager.getTitle(titleRow.titleIndex);
				// The player's current title gets the first mark; otherwise a new title gets the
				// second; otherwise the row has no mark.
				String mark = (titleRow.titleIndex == currTitleIndex) ? "\u2713" : (titleRow.showNewBubble ? "\u2605" : "");
				addRow(title, mark, rowHeight, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Picking a title rebuilds the rows at once, so the current-title mark
						// moves to it.
						SFLProgressionManager.instance().setUserTitleIndex(titleRow.titleIndex);
						rebuildRows();
					}
				});
			}
		}
	}

	private void addGroupHeader(String text, int rowHeight) {
		// A group without a title shows only its rows, with no header.
		if (text == null || text.length() == 0) {
			return;
		}
		TextView header = new TextView(context);
		header.setSingleLine();
		header.setText(text);
		xmlLayout.setTextAttributes(header, "Text_Group_Header_");
		rowsLayout.addView(header, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, rowHeight));
	}

	private void addRow(String label, String value, int rowHeight, View.OnClickListener onClick) {
		LinearLayout row = new LinearLayout(context);
		row.setOrientation(LinearLayout.HORIZONTAL);

		TextView labelText = new TextView(context);
		labelText.setSingleLine();
		labelText.setText(label);
		xmlLayout.setTextAttributes(labelText, "Text_Stat_Label_");
		// Width 0 with weight 1 lets the label fill whatever width the value, at its natural width
		// on the right, leaves over.
		row.addView(labelText, new LinearLayout.LayoutParams(0, rowHeight, 1f));

		TextView valueText = new TextView(context);
		valueText.setSingleLine();
		valueText.setText(value);
		xmlLayout.setTextAttributes(valueText, "Text_Stat_Value_");
		valueText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		row.addView(valueText, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, rowHeight));

		// Side padding scales with the label's text size; for example, 40 px text gives 12 px on
		// each side.
		int pad = Math.round(labelText.getTextSize() * 0.3f);
		row.setPadding(pad, 0, pad, 0);
		if (onClick != null) {
			// Only title rows get a click handler; statistic rows do not respond to taps.
			row.setClickable(true);
			row.setOnClickListener(onClick);
		}
		rowsLayout.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, rowHeight));
	}
}
