/*
 * Builds the win popup's views once in the constructor and places them on every layout pass from a
 * shared XML layout description. The first button's text and action depend on
 * placedLeaderboardCount. Every way of closing goes through finish, whose finished flag makes sure
 * FreeCell.onResultsScreenFinished is called at most once. hide removes the popup without that
 * call and sets animateHide, which decides whether the standard hide animation plays.
 */
package com.cyreno.freecell;

import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyreno.sfl.common.SFLPopupView;
import com.cyreno.sfl.common.SFLPopupViewManager;
import com.cyreno.sfl.common.SFLXmlLayout;
import com.cyreno.sfl.common.Shared;

/**
 * The results popup shown over the finished board after a win (FreeCell.showResultsScreen): a
 * header with the message ("You won game #N!"), a star, a table comparing this game's score, time
 * and moves with the best ones, and two buttons. The first closes the screen, or opens the winning
 * deal leaderboards when the game placed on them; the second deals the next or a new game.
 * Closing by a button, Back or a tap outside reports to FreeCell.onResultsScreenFinished().
 *
 * helpTexts is the 4 x 3 table from MWView.showResultsScreen(): row 0 holds the column headings
 * (its first cell is empty), rows 1-3 the label, this game's value and the best value.
 */
public class ResultsScreen extends SFLPopupView
{
    /**
     * Size of the text table; helpTexts may be smaller or hold nulls, and any missing cell is
     * shown empty.
     */
    private static final int ROWS = 4;
    private static final int COLUMNS = 3;
    // share of the table width taken by each column
    private static final float[] COLUMN_WIDTHS = { 0.4f, 0.3f, 0.3f };

    /**
     * Parsed once and shared by every instance; its screen dimensions are updated at the start of
     * each layoutViews call before any value is read.
     */
    private static SFLXmlLayout xmlLayout;

    private final String[][] helpTexts;
    private final String message;
    private final String newDealString;
    /**
     * Above 0, the first button opens the leaderboards instead of only closing.
     */
    private final int placedLeaderboardCount;

    private ImageView backgroundView;
    private ImageView headerView;
    private ImageView footerView;
    private ImageView sparkleView;
    private ImageView starView;
    private TextView titleText;
    private TextView[][] tableTexts;
    private Button button1;
    private Button button2;

    /**
     * Set by finish and by hide; once true, later button taps, Back or taps outside do nothing, so
     * a choice is reported at most once.
     */
    private boolean finished = false;
    /**
     * Read by useStandardHideAnimation when the popup is removed; only hide changes it, and finish
     * leaves it true.
     */
    private boolean animateHide = true;

    public ResultsScreen(Context context, String[][] helpTexts, String message, String newDealString, int placedLeaderboardCount)
    {
        super(context);

        this.helpTexts = helpTexts;
        this.message = message;
        this.newDealString = newDealString;
        this.placedLeaderboardCount = placedLeaderboardCount;

        if (xmlLayout == null) {
            xmlLayout = new SFLXmlLayout();
            xmlLayout.readXMLLayout(R.xml.results_screen);
        }

        setupViews();

        // Sounds default to on when there are no settings or no "Sounds" value; this needs the
        // buttons that setupViews has just built.
        setSounds(FreeCell.settings == null || FreeCell.settings.getBoolean("Sounds", true));
    }

    private void setupViews()
    {
        backgroundView = new ImageView(context);
        backgroundView.setScaleType(ImageView.ScaleType.FIT_XY);
        // Taps on the popup itself do not count as taps outside it.
        backgroundView.setClickable(true);
        backgroundView.setSoundEffectsEnabled(false);
        addView(backgroundView);

        headerView = new ImageView(context);
        headerView.setScaleType(ImageView.ScaleType.FIT_XY);
        addView(headerView);

        footerView = new ImageView(context);
        footerView.setScaleType(ImageView.ScaleType.FIT_XY);
        addView(footerView);

        sparkleView = new ImageView(context);
        sparkleView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(sparkleView);

        starView = new ImageView(context);
        starView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(starView);

        titleText = new TextView(context);
        titleText.setSingleLine();
        titleText.setText(message);
        addView(titleText);

        tableTexts = new TextView[ROWS][COLUMNS];
        for (int row = 0; row < ROWS; row++) {
            for (int col = 0; col < COLUMNS; col++) {
                TextView tv = new TextView(context);
                tv.setSingleLine();
                // Checks every level of helpTexts, so a null table, short rows or null cells give
                // an empty cell instead of an exception.
                String text = (helpTexts != null && row < helpTexts.length && helpTexts[row] != null && col < helpTexts[row].length) ? helpTexts[row][col] : null;
                tv.setText(text != null ? text : "");
                tableTexts[row][col] = tv;
                addView(tv);
            }
        }

        button1 = new Button(context);
        button1.setSingleLine();
        if (placedLeaderboardCount > 0) {
            button1.setText(context.getString(R.string.leaderboard));
            button1.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // No new deal; open the leaderboards.
                    finish(false, true);
                }
            });
        } else {
            button1.setText(context.getString(R.string.done));
            button1.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    finish(false, false);
                }
            });
        }
        addView(button1);

        button2 = new Button(context);
        button2.setSingleLine();
        button2.setText(newDealString);
        button2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Deal the next or a new game, as newDealString labels it.
                finish(true, false);
            }
        });
        addView(button2);
    }

    protected void layoutViews(int width, int height, boolean sizeChanged)
    {
        // The screen size must be set first, because every rect and parameter read below is scaled
        // from it.
        xmlLayout.updateScreenDimensions(width, height);
        xmlLayout.setRootOrigin(0, 0);

        xmlLayout.setImageViewParams(backgroundView, "Img_Results_PopUp_BG_");
        xmlLayout.setImageViewParams(headerView, "Img_Results_PopUp_Header_");
        xmlLayout.setImageViewParams(footerView, "Img_Results_PopUp_Footer_");
        xmlLayout.setImageViewParams(sparkleView, "Img_Results_PopUp_Star_Sparkle_");
        xmlLayout.setImageViewParams(starView, "Img_Results_PopUp_Star_");
        xmlLayout.setTextViewParams(titleText, "Text_Popup_Header_", true);

        // The table fills the game number area, one line per row; the labels are left-aligned and
        // the values centred under their headings.
        Rect table = xmlLayout.getRect("Text_Game_Number_");
        // Each of the 4 rows gets an equal share of the area's height; a 200 px tall area gives 50
        // px rows.
        float rowH = table.height() / (float) ROWS;
        for (int row = 0; row < ROWS; row++) {
            float x = table.left;
            for (int col = 0; col < COLUMNS; col++) {
                // Columns take their share of the table width; with a 500 px table they are 200,
                // 150 and 150 px, and x moves on by each width so they sit side by side.
                float w = table.width() * COLUMN_WIDTHS[col];
                TextView tv = tableTexts[row][col];
                xmlLayout.setTextAttributes(tv, "Text_Game_Number_");
                tv.setGravity((col == 0 ? Gravity.LEFT : Gravity.CENTER_HORIZONTAL) | Gravity.CENTER_VERTICAL);
                setAbsParams(tv, x, table.top + row * rowH, w, rowH);
                int textW = Math.round(w);
                // Shared.shrinkTextToFit gets the column width in pixels and the size the layout
                // set; it is skipped when the column has no width.
                if (textW > 0)
                    Shared.shrinkTextToFit(android.util.TypedValue.COMPLEX_UNIT_PX, tv.getTextSize(), textW, tv);
                x += w;
            }
        }

        xmlLayout.setButtonParams(button1, "Container_btn_1_", "Btn_Global_Blue_", "Text_Btn_");
        xmlLayout.setButtonParams(button2, "Container_btn_2_", "Btn_Global_Green_", "Text_Btn_2");
    }

    public void show()
    {
        SFLPopupViewManager.instance().addPopupView(this);
    }

    /**
     * Takes the screen away without reporting a choice (FreeCell.hideResultsScreen).
     */
    public void hide(boolean animate)
    {
        // Marking finished first keeps a late tap from reporting a choice while the popup is being
        // removed.
        finished = true;
        animateHide = animate;
        SFLPopupViewManager.instance().removePopupView(this);
    }

    public void setSounds(boolean sounds)
    {
        button1.setSoundEffectsEnabled(sounds);
        button2.setSoundEffectsEnabled(sounds);
    }

    private void finish(boolean dealNext, boolean showLeaderboards)
    {
        if (finished)
            return;
        finished = true;
        // Removal comes before the report, so the game handles the choice after this popup is
        // already gone.
        SFLPopupViewManager.instance().removePopupView(this);
        FreeCell.onResultsScreenFinished(dealNext, showLeaderboards);
    }

    @Override
    protected boolean onBackPressed()
    {
        finish(false, false);
        // Returning true marks the Back press as handled here.
        return true;
    }

    @Override
    protected void onDimViewTouched()
    {
        finish(false, false);
    }

    @Override
    protected boolean useStandardHideAnimation()
    {
        return animateHide;
    }
}
