/*
 * Builds and runs the winning-deal screen: it puts the wingame layout into the FreeCell activity,
 * sizes views from the screen density and the smaller screen side, and shows one of three
 * leaderboards (first plays, best scores, fewest moves) read from the Deck. The constructor runs
 * setDensity, then layoutViews (which sets widthDp, largeScreen and the text sizes), then applies
 * those text sizes, then opens the starting board. leaderboardChanged is the one path for
 * switching boards: it recolours the three tabs, may save the choice to settings, and redraws the
 * table and the player's own score. Badges sit on an overlay above the tabs where the player
 * ranks, and pre-draw listeners place them. The static helpers find the player's row in a list by
 * alias.
 */
package com.cyreno.freecell;

import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.cyreno.sfl.common.SFLPopupMessageBox;

import java.util.List;

public class WinGame
{
    /**
     * Share of the window width given to the content layout in landscape, on large and on small
     * screens; portrait always uses full width.
     */
    private final float LAYOUT_WIDTH_PERCENTAGE_LARGE = 0.700f;
    private final float LAYOUT_WIDTH_PERCENTAGE_SMALL = 0.800f;
    
    /**
     * Read from the "Sounds" setting, default true; it turns click sounds on or off for the three
     * buttons.
     */
    private boolean sounds;
    private FreeCell main;
    /**
     * Set by getInitialLeaderboard when the board was picked from the player's ranks rather than
     * from settings; leaderboardChanged then skips saving once and clears the flag, so the stored
     * user choice is kept until the user taps a tab.
     */
    private boolean dontSaveLeaderboardPref = false;

    /**
     * Pairs a 1-based rank with its score row; rank Integer.MAX_VALUE means the player was not
     * found.
     */
    public static class LeaderboardEntry {
        public int rank;
        public WinDealScore wds;
        
        public LeaderboardEntry(int rank, WinDealScore wds) {
            this.rank = rank;
            this.wds = wds;
        }
    }

    AbsoluteLayout overlayLayout;
    LinearLayout contentLayout;
    FrameLayout bannerLayout;
    ImageView bannerIcon;
    TextView bannerText;
    LinearLayout leaderboardButtonLayout;
    TextView firstText;
    TextView scoreText;
    TextView movesText;
    private Deck deck;
    /**
     * One slot per tab in the order first, score, moves; a slot is null where no badge was added,
     * and layoutViews removes the non-null ones before adding new ones.
     */
    private ImageView[] badges = new ImageView[3];
    /**
     * Starts at -1 so the first leaderboardChanged call never matches and always draws.
     */
    private int currLeaderboard;
    /**
     * These three values are also what gets stored under "WinDealsBoardSelected".
     */
    private static final int LEADERBOARD_FIRST = 0;
    private static final int LEADERBOARD_SCORE = 1;
    private static final int LEADERBOARD_MOVES = 2;
    private TextView gameNumberText;
    private TextView scoreOrMovesLabel;
    private TextView scoreOrMoves;
    private TextView yourTimeText;
    private TextView bestTimeText;
    private Button showWinButton;
    private Button aliasButton;
    private Button doneButton;
    private TableLayout tableLayout;
    private ScrollView scrollView;
    private ImageView scrollBorderTop;
    private ImageView scrollBorderBottom;
    private LinearLayout showWinBar;
    private LinearLayout bottomButtonBar;

    private boolean largeScreen;
    /**
     * Pixels per dp, set by setDensity; every dp/pixel conversion depends on it.
     */
    private float density;
    /**
     * Smaller screen side in dp; layoutViews fills it only while it is still 0, so later calls
     * reuse the first value.
     */
    private float widthDp;
    int textBannerTitleSize;
    int textTitleSize;
    int textScoreSize;
    
    /**
     * Sentinel for changeLinearLayoutParams meaning "leave this field unchanged", so -999999
     * itself can never be applied as a size or margin.
     */
    private static final int NO_CHANGE = -999999;
    
    public WinGame(FreeCell activity, Deck d)
    {
        try
        {
            AliasConfig.fromSettings = false;

            this.main = activity;
            this.deck = d;
            this.currLeaderboard = -1;
            
            main.setContentView(R.layout.wingame);

            // Sets the value of the activity's custom title feature to 1 right after the new
            // content view is set.
            main.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, 1);

            sounds = FreeCell.settings.getBoolean("Sounds", true);

            // Must run before layoutViews and any convertToPixel call: density starts at 0, which
            // would make every converted size 0 pixels.
            setDensity();

            overlayLayout = (AbsoluteLayout)main.findViewById(R.id.winningDealOverlay); 
            contentLayout = (LinearLayout)main.findViewById(R.id.winningDealContentLayout);

            bannerLayout = (FrameLayout)main.findViewById(R.id.winningBanner);
            bannerIcon = (ImageView)main.findViewById(R.id.winningBannerIcon);
            bannerText = (TextView)main.findViewById(R.id.winningBannerText);
            leaderboardButtonLayout = (LinearLayout)main.findViewById(R.id.leaderboardButtonLayout);
            firstText = (TextView)main.findViewById(R.id.firstPlayText);
            scoreText = (TextView)main.findViewById(R.id.bestScoreText);
            movesText = (TextView)main.findViewById(R.id.fewestMovesText);
            gameNumberText = (TextView)main.findViewById(R.id.gameNumberText);
            scoreOrMovesLabel = (TextView)main.findViewById(R.id.yourScoreOrMovesLabel);
            scoreOrMoves = (TextView)main.findViewById(R.id.yourScoreOrMoves);
            yourTimeText = (TextView)main.findViewById(R.id.yourTimeText);
            bestTimeText = (TextView)main.findViewById(R.id.bestTimeText);
            showWinButton = (Button)main.findViewById(R.id.showwin);
            aliasButton = (Button)main.findViewById(R.id.alias);
            doneButton = (Button)main.findViewById(R.id.winDone);
            tableLayout = (TableLayout)main.findViewById(R.id.leaderboardTable);
            scrollView = (ScrollView)main.findViewById(R.id.leaderboardScrollView);
            scrollBorderTop = (ImageView)main.findViewById(R.id.scrollBorderImageTop);
            scrollBorderBottom = (ImageView)main.findViewById(R.id.scrollBorderImageBottom);
            showWinBar = (LinearLayout)main.findViewById(R.id.showWinButtonBar);
            bottomButtonBar = (LinearLayout)main.findViewById(R.id.createAliasDoneButtonBar);

            showWinButton.setSoundEffectsEnabled(sounds);
            aliasButton.setSoundEffectsEnabled(sounds);
            doneButton.setSoundEffectsEnabled(sounds);
            
            // Having a saved alias switches the alias button to the update label.
            String alias = FreeCell.settings.getString("Alias", null);
            if (alias != null) {
                aliasButton.setText(main.getResources().getString(R.string.updateAlias));
            }

            // layoutViews sets largeScreen and the text sizes that the following lines read, so it
            // has to come first.
            layoutViews();
            
            // On small screens the tab text keeps the size given in the layout.
            if (largeScreen)
            {
                firstText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textScoreSize);
                scoreText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textScoreSize);
                movesText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textScoreSize);
            }
            bannerText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textBannerTitleSize);
            scoreOrMovesLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textScoreSize);
            scoreOrMoves.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textScoreSize);
            yourTimeText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textScoreSize);
            bestTimeText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textScoreSize);
            // White shadow whose radius and x and y offsets are each 1 dp.
            bannerText.setShadowLayer(1 * density, 1 * density, 1 * density, 0xffffffff);

            // The tab row is 90% of widthDp; for example 360 dp at density 3 gives 324 dp, or 972
            // px.
            int layoutWidth = convertToPixel(widthDp * 0.90f);
            changeLinearLayoutParams(leaderboardButtonLayout, layoutWidth, NO_CHANGE, NO_CHANGE, NO_CHANGE, NO_CHANGE, NO_CHANGE);
            
            String s = String.format("%s #%s", main.getString(R.string.game), deck.getDisplayGid());
            gameNumberText.setText(s);
            gameNumberText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textTitleSize);
            
            // Every tab click goes through leaderboardChanged, which ignores a click on the tab
            // already shown.
            firstText.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    leaderboardChanged(LEADERBOARD_FIRST);
                }
            });
            scoreText.setOnClickListener(new OnClickListener() {
                public void onClick(View arg0) {
                    leaderboardChanged(LEADERBOARD_SCORE);
                }
            });
            movesText.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    leaderboardChanged(LEADERBOARD_MOVES);
                }
            });
            
            // Borders are 2 dp but never below 1 px; at a density of 0.2 the rounded value would
            // be 0, and the max lifts it to 1.
            int h = Math.max(1, convertToPixel(2.0f));
            changeLinearLayoutParams(scrollBorderTop, NO_CHANGE, h, NO_CHANGE, NO_CHANGE, NO_CHANGE, NO_CHANGE);
            changeLinearLayoutParams(scrollBorderBottom, NO_CHANGE, h, NO_CHANGE, NO_CHANGE, NO_CHANGE, NO_CHANGE);
            
            // Comes after every view is found and sized, because leaderboardChanged draws both the
            // table and the player's score.
            leaderboardChanged(getInitialLeaderboard());
            
            LinearLayout wgLayout = (LinearLayout)main.findViewById(R.id.winningDealLayout);
            wgLayout.setBackgroundDrawable(main.getResources().getDrawable(R.drawable.greenfelt));
        }
        catch(Throwable t)
        {
            // Any failure is only logged, so the screen can be left partly set up.
            Log.e("WinGame", "Exception in constructor : " + t);
        }
    }

    /**
     * Recomputes sizes and the button arrangement from the current window size; it removes old
     * badges and empties both button bars before adding them again, so calling it more than once
     * does not duplicate views.
     */
    public void layoutViews()
    {
        try
        {
            // Without this, each call would stack another set of badges on the overlay.
            for(int i = 0; i < badges.length; i++){
                if(badges[i] != null){
                    overlayLayout.removeView(badges[i]);
                }
            }
            
            // Display width and height in pixels, which swap with orientation.
            int width = main.getWindowManager().getDefaultDisplay().getWidth();
            int height = main.getWindowManager().getDefaultDisplay().getHeight();

            if(widthDp == 0){
                // For example a 1080 x 1920 px display at density 3 gives min 1080 / 3 = 360 dp,
                // which is not large.
                widthDp = convertToDp(Math.min(width, height));
            }

            // Above 500 dp the text scales up and the tabs get extra padding.
            largeScreen = widthDp > 500;
            calculateTextSize();

            int w = LinearLayout.LayoutParams.MATCH_PARENT;
            
            if (width > height) // Landscape
            {
                float factor = (largeScreen ? LAYOUT_WIDTH_PERCENTAGE_LARGE : LAYOUT_WIDTH_PERCENTAGE_SMALL);
                // For example a 1920 px wide landscape window on a small screen gives 1920 * 0.8 =
                // 1536 px.
                w = (int)((float)width * factor);
            }
            
            changeLinearLayoutParams(contentLayout, w, NO_CHANGE, NO_CHANGE, NO_CHANGE, NO_CHANGE, NO_CHANGE);

            // Banner height is 10% of the smaller side, capped at 80 dp, then raised to at least
            // 45 dp; at density 3 with a 1080 px side this is min(240, 108) = 108, then max(135,
            // 108) = 135 px.
            float h = Math.min(convertToPixel(80), Math.min(width, height) * 0.10f);
            int bannerHeight = (int)Math.max(convertToPixel(45), h);
            bannerLayout.getLayoutParams().height = bannerHeight;
            bannerLayout.requestLayout();
            
            int layoutWidth = convertToPixel(widthDp * 0.90f);
            changeLinearLayoutParams(leaderboardButtonLayout, layoutWidth, NO_CHANGE, NO_CHANGE, NO_CHANGE, NO_CHANGE, NO_CHANGE);
            
            if (largeScreen)
            {
                int padding = convertToPixel(10);
                firstText.setPadding(0, padding, 0, padding);
                scoreText.setPadding(0, padding, 0, padding);
                movesText.setPadding(0, padding, 0, padding);
            }

            final int bannerIconResId;
            // Picks the icon variant by banner height in pixels; for example 135 px falls past the
            // 116 limit and uses the 146 variant.
            if(bannerHeight <= 52)
            {
                bannerIconResId = R.drawable.googleplaywininghandsicon_52;
            }
            else if(bannerHeight <= 82)
            {
                bannerIconResId = R.drawable.googleplaywininghandsicon_82;
            }
            else if(bannerHeight <= 116)
            {
                bannerIconResId = R.drawable.googleplaywininghandsicon_116;
            }
            else
            {
                bannerIconResId = R.drawable.googleplaywininghandsicon_146;
            }
            bannerIcon.setImageResource(bannerIconResId);

            RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

            // Portrait stacks best time under your time, and landscape puts it to the right.
            if (width < height)
            {
                rlp.addRule(RelativeLayout.BELOW, R.id.yourTimeText);
            }
            else
            {
                rlp.addRule(RelativeLayout.RIGHT_OF, R.id.yourTimeText);
            }
            
            bestTimeText.setLayoutParams(rlp);

            // One shared weight-1 params object gives every button in the bottom bar an equal
            // share of its width.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            params.weight = 1.0f;

            // Both bars are emptied because showWinButton moves between them with orientation, and
            // Android refuses to add a view that still has a parent.
            showWinBar.removeAllViews();
            bottomButtonBar.removeAllViews();
            
            // The bottom bar order is alias, then show-win in landscape only, then done.
            bottomButtonBar.addView(aliasButton, params);
            
            if (width < height)
            {
                showWinBar.addView(showWinButton);
                showWinBar.setVisibility(View.VISIBLE);
            }
            else
            {
                showWinBar.setVisibility(View.GONE);
                bottomButtonBar.addView(showWinButton, params);
            }

            bottomButtonBar.addView(doneButton, params);
            // Badges go on last; their real size and position come later from each badge's
            // pre-draw listener.
            addBadges();
        }
        catch(Throwable t)
        {
            Log.e("WinGame", "Exception in layoutViews() : " + t);
        }
    }
    
    /**
     * Starts from the saved board, or the score board if none is saved. When a results screen
     * exists and the player ranks on any board, it picks the board with the lowest rank; ties
     * prefer first, then score, then moves. For example ranks first 3, score 1, moves 1 pick the
     * score board.
     */
    private int getInitialLeaderboard()
    {
        int initialLeaderboard;
        
        try
        {
            initialLeaderboard = FreeCell.settings.getInt("WinDealsBoardSelected", LEADERBOARD_SCORE);

            boolean fromCongrats = (FreeCell.getResultsScreen() != null ? true : false);

            if (fromCongrats)
            {
                int firstRank = getPlayerRank(deck.getFirstPlays());
                int scoreRank = getPlayerRank(deck.getBestScores());
                int movesRank = getPlayerRank(deck.getFewestMoveScores());

                // Integer.MAX_VALUE means not on that board, so this is true when at least one
                // board has the player.
                if (firstRank < Integer.MAX_VALUE || scoreRank < Integer.MAX_VALUE || movesRank < Integer.MAX_VALUE)
                {
                    dontSaveLeaderboardPref = true;
                    
                    if (firstRank <= scoreRank && firstRank <= movesRank)
                    {
                        initialLeaderboard = LEADERBOARD_FIRST;
                    }
                    else if (scoreRank <= movesRank)
                    {
                        initialLeaderboard = LEADERBOARD_SCORE;
                    }
                    else
                    {
                        initialLeaderboard = LEADERBOARD_MOVES;
                    }
                }
            }
        }
        catch(Throwable t)
        {
            // Any failure falls back to the score board.
            initialLeaderboard = LEADERBOARD_SCORE;
        }

        return(initialLeaderboard);
    }

    private void addBadges(){
        // Array indexes match the tab order and LEADERBOARD_* values.
        badges[0] = checkForAndAddBadge(deck.getFirstPlays(), firstText);
        badges[1] = checkForAndAddBadge(deck.getBestScores(), scoreText);
        badges[2] = checkForAndAddBadge(deck.getFewestMoveScores(), movesText);
    }

    /**
     * Returns null when the list is null, the player is absent or creating the view fails;
     * otherwise the badge starts at zero size at 0,0 until the listener places it.
     */
    private ImageView checkForAndAddBadge(List<WinDealScore> scores, final TextView button){
        if(scores == null || getPlayerRank(scores) == Integer.MAX_VALUE){
            return null;
        }

        ImageView view;

        try
        {
            view = new ImageView(main);
            view.setImageResource(R.drawable.winning_deals_badge);
            view.setScaleType(ImageView.ScaleType.FIT_CENTER);
            view.setLayoutParams(new AbsoluteLayout.LayoutParams(0,0,0,0));

            final ImageView iv = view;

            // Position the badge over the button's top right corner whenever the button moves
            view.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener(){
                // Remembers the tab's last left edge so the badge is moved only when the tab
                // moves, not on every frame; each move also calls requestLayout.
                int lastLeft = -1;

                @Override
                public boolean onPreDraw() {
                    Rect r = new Rect();
                    boolean visible = button.getGlobalVisibleRect(r);
                    if(visible && r.left != lastLeft){
                        lastLeft = r.left;

                        Rect or = new Rect();
                        overlayLayout.getGlobalVisibleRect(or);

                        // The badge is a square 23% of the tab width, with its right edge 0.15
                        // badge widths inside the tab's right edge and its top 0.4 badge widths
                        // above the tab. A 300 px tab gives a 69 px badge, placed about 79 px left
                        // of the tab's right edge and about 28 px above its top, relative to the
                        // overlay.
                        int badgeSize = (int)(r.width() * 0.23f);
                        int x = (int)(r.right - or.left - badgeSize * 1.15);
                        int y = (int)(r.top - or.top - badgeSize * 0.4);
                        iv.setLayoutParams(new AbsoluteLayout.LayoutParams(badgeSize, badgeSize, x, y));
                        iv.requestLayout();
                    }

                    // Returning true lets the current draw go ahead.
                    return true;
                }
            });

            overlayLayout.addView(view);
        }
        catch(Throwable t)
        {
            view = null;
        }

        return view;
    }

    private void leaderboardChanged(int leaderboardNumber)
    {
        // Tapping the tab already shown does nothing: no redraw and no save.
        if (currLeaderboard != leaderboardNumber)
        {
            currLeaderboard = leaderboardNumber;

            updateButtonColors(firstText, LEADERBOARD_FIRST);
            updateButtonColors(scoreText, LEADERBOARD_SCORE);
            updateButtonColors(movesText, LEADERBOARD_MOVES);

            try
            {
                // The moves board relabels the value as moves and hides both time texts; the other
                // boards show them again.
                if (currLeaderboard != LEADERBOARD_MOVES)
                {
                    scoreOrMovesLabel.setText(main.getString(R.string.yourscore));
                    yourTimeText.setVisibility(View.VISIBLE);
                    bestTimeText.setVisibility(View.VISIBLE);
                }
                else
                {
                    scoreOrMovesLabel.setText(main.getString(R.string.yourMoves));
                    yourTimeText.setVisibility(View.GONE);
                    bestTimeText.setVisibility(View.GONE);
                }

                // Saves the board unless the flag from getInitialLeaderboard is set, in which case
                // it clears the flag instead, so only the automatic pick goes unsaved.
                if (!dontSaveLeaderboardPref)
                {
                    SharedPreferences.Editor editor = FreeCell.settings.edit();
                    editor.putInt("WinDealsBoardSelected", currLeaderboard);
                    editor.commit();
                }
                else
                {
                    dontSaveLeaderboardPref = false;
                }
            }
            catch(Throwable t)
            {
                // Nothing to do here.  We tried.
            }

            // The table is drawn before the player's score.
            dispLeaderboard();
            dispPlayerScore();
        }
    }

    /**
     * The selected tab gets a solid WinDealsColor2 background with green text; the others use the
     * button drawable with WinDealsColor2 text.
     */
    private void updateButtonColors(TextView button, int buttonNumber)
    {
        try
        {
            if (currLeaderboard == buttonNumber)
            {
                button.setBackgroundResource(R.color.WinDealsColor2);
                button.setTextColor(main.getResources().getColor(R.color.WinDealsGreen));
            }
            else
            {
                button.setBackgroundResource(R.drawable.win_deals_button_background);
                button.setTextColor(main.getResources().getColor(R.color.WinDealsColor2));

            }
        }
        catch(Throwable t)
        {
            // Nothing to do here.  We tried.
        }
    }

    private void dispLeaderboard()
    {
        try
        {
            List<WinDealScore> scores;
            if (currLeaderboard == LEADERBOARD_FIRST)
            {
                scores = deck.getFirstPlays();
            }
            else if (currLeaderboard == LEADERBOARD_SCORE)
            {
                scores = deck.getBestScores();
            }
            else
            {
                scores = deck.getFewestMoveScores();
            }

            // Emptied first because a ScrollView holds a single child, which is either the table
            // or the no-scores message.
            scrollView.removeAllViews();

            if (scores != null && !scores.isEmpty())
            {
                tableLayout.removeAllViews();

                // playerRank stays -1 when no row is the player's. rank is 1-based and goes up as
                // each row's number is written, so rank - 1 is the current row's rank.
                int playerRank = -1;
                int rank = 1;

                String playerAlias = FreeCell.settings.getString("Alias", null);
                int bestTime = Integer.MAX_VALUE;

                // 30 dp used as left and right margin of the rank cell and right margin of the
                // score cell.
                int margin = convertToPixel(30);

                for(WinDealScore wds : scores)
                {
                    TableRow row = new TableRow(main);

                    TextView rankText = new TextView(main);
                    rankText.setText(Integer.toString(rank++));
                    rankText.setTextColor(main.getResources().getColor(R.color.WinDealsColor2));
                    rankText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textScoreSize);
                    row.addView(rankText);
                    // TableRow children get TableRow.LayoutParams, which extends
                    // LinearLayout.LayoutParams, so the cast in changeLinearLayoutParams holds
                    // here.
                    changeLinearLayoutParams(rankText, NO_CHANGE, NO_CHANGE, NO_CHANGE, NO_CHANGE, margin, margin);

                    TextView nameText = new TextView(main);
                    nameText.setTextColor(main.getResources().getColor(R.color.WinDealsColor2));
                    nameText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textScoreSize);
                    nameText.setSingleLine();
                    nameText.setEllipsize(TextUtils.TruncateAt.END);
                    nameText.setGravity(Gravity.LEFT);
                    
                    ImageView infoIcon = null;
                    
                    // A null or "." alias marks the local player's own entry; it shows the saved
                    // alias, or the anonymous label plus an info icon if there is none. If several
                    // rows match, the last one sets playerRank.
                    if (wds.alias == null || wds.alias.equals("."))
                    {
                        playerRank = rank - 1;
                        nameText.setTextColor(main.getResources().getColor(R.color.WinDealsHighlight));

                        if (playerAlias == null || playerAlias.equals("."))
                        {
                            nameText.setText(main.getResources().getString(R.string.anon));
                            infoIcon = createAnonymousInfoButton(nameText);
                        }
                        else
                        {
                            nameText.setText(playerAlias);
                        }
                    }
                    else
                    {
                        nameText.setText(wds.alias);
                        
                        // A row whose alias equals the saved alias also counts as the player and
                        // is highlighted.
                        if (playerAlias != null && playerAlias.equals(wds.alias))
                        {
                            playerRank = rank - 1;
                            nameText.setTextColor(main.getResources().getColor(R.color.WinDealsHighlight));
                        }
                    }
                    
                    if (infoIcon == null)
                    {
                        row.addView(nameText);
                    }
                    else
                    {
                        // A horizontal LinearLayout keeps the name and info icon together in one
                        // table cell.
                        LinearLayout ll = new LinearLayout(main);
                        ll.setOrientation(LinearLayout.HORIZONTAL);
                        ll.addView(nameText);
                        ll.addView(infoIcon);
                        row.addView(ll);
                    }

                    TextView scoreText = new TextView(main);

                    // The score boards show the score, and the moves board shows the move count.
                    if (currLeaderboard != LEADERBOARD_MOVES)
                    {
                        scoreText.setText(Integer.toString(wds.score));
                    }
                    else
                    {
                        scoreText.setText(Integer.toString(wds.moves));
                    }

                    scoreText.setTextColor(main.getResources().getColor(R.color.WinDealsColor2));
                    scoreText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textScoreSize);
                    row.addView(scoreText);
                    changeLinearLayoutParams(scoreText, NO_CHANGE, NO_CHANGE, NO_CHANGE, NO_CHANGE, NO_CHANGE, margin);

                    // bestTime becomes the lowest playTime over every listed row, not just the top
                    // one.
                    if (wds.playTime < bestTime)
                    {
                        bestTime = wds.playTime;
                    }

                    tableLayout.addView(row);
                }

                scrollView.addView(tableLayout);

                // Seconds are shown as minutes and seconds; 125 becomes " 2:05".
                bestTimeText.setText(String.format("%s %2d:%02d", main.getString(R.string.bestTime), bestTime /60, bestTime % 60));

                // True only when some row was the player's.
                if (playerRank > 0)
                {
                    final int finalPlayerRank = playerRank;
                    final int numScores = scores.size();

                    // Scroll so the player's row is centered once the table has been laid out
                    new Handler().post(new Runnable()
                    {
                        public void run()
                        {
                            int scrollHeight = scrollView.getHeight();
                            int tableHeight = tableLayout.getHeight();

                            scrollView.scrollTo(0, (int)(((finalPlayerRank  - 0.5f) / numScores * tableHeight) - scrollHeight / 2.0f));
                        }
                    });
                }
            }
            else
            {
                // With an empty or null list, a message replaces the table and both time texts are
                // hidden; leaderboardChanged shows them again on the next switch to a non-moves
                // board.
                TextView noScoresYet = new TextView(main);
                noScoresYet.setText(main.getString(R.string.noscores));
                noScoresYet.setTextColor(main.getResources().getColor(R.color.WinDealsColor2));
                noScoresYet.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textScoreSize);
                noScoresYet.setPadding(10, convertToPixel(30), 10, 0);
                noScoresYet.setGravity(Gravity.CENTER);

                scrollView.addView(noScoresYet);

                bestTimeText.setVisibility(View.GONE);
                yourTimeText.setVisibility(View.GONE);
            }
        }
        catch(Throwable t)
        {
            Log.e("WinGame", "Exception in dispLeaderboard() : " + t);
        }
    }
    
    /**
     * The three lists must be non-null, since getPlayerLeaderboardEntry iterates each one.
     */
    public static boolean isPlayerOnAnyLeaderboard(Deck deck)
    {
        return (getPlayerRank(deck.getFirstPlays()) != Integer.MAX_VALUE || getPlayerRank(deck.getBestScores()) != Integer.MAX_VALUE || getPlayerRank(deck.getFewestMoveScores()) != Integer.MAX_VALUE);
    }

    /**
     * Scans in list order and returns the first row whose alias is null, "." or equal to the saved
     * alias, with its 1-based rank. For example [A, ".", B] gives rank 2. With no saved alias,
     * only null or "." rows can match. If nothing matches, rank is Integer.MAX_VALUE with an empty
     * WinDealScore.
     */
    public static LeaderboardEntry getPlayerLeaderboardEntry(List<WinDealScore> scores)
    {
        String playerAlias = FreeCell.settings.getString("Alias", null);
        LeaderboardEntry leaderboardEntry;

        int rank = 1;

        for(WinDealScore wds : scores)
        {
            if (wds.alias == null || wds.alias.equals(".") || wds.alias.equals(playerAlias))
            {
                leaderboardEntry = new LeaderboardEntry(rank, wds);
                return leaderboardEntry;
            }

            ++rank;
        }

        leaderboardEntry = new LeaderboardEntry(Integer.MAX_VALUE, new WinDealScore());
        return leaderboardEntry;
    }
    
    /**
     * Integer.MAX_VALUE means the player is not in the list; callers test for it.
     */
    public static int getPlayerRank(List<WinDealScore> scores)
    {
        return(getPlayerLeaderboardEntry(scores).rank);
    }

    private ImageView createAnonymousInfoButton(final TextView nameText)
    {
        // The icon side equals yourTimeText's pixel text size plus 4 dp; 16 dp text at density 3
        // gives 48 + 12 = 60 px, so the 84 variant is used.
        int infoIconHeight = Math.round(yourTimeText.getTextSize() + (4 * density));
        
        ImageView iv = new ImageView(main);
        
        if (infoIconHeight <= 42)
        {
            iv.setImageResource(R.drawable.info_icon_42);
        }
        else
        {
            iv.setImageResource(R.drawable.info_icon_84);
        }
        
        iv.setPadding(0,0,0,0);
        
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(infoIconHeight, infoIconHeight);
        
        lp.gravity = Gravity.CENTER_VERTICAL;
        
        iv.setLayoutParams(lp);
        iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
       
        // One listener serves both icon and name; it shows a popup whose second button opens alias
        // setup through main.displayAliasConfig.
        OnClickListener clickListener = new View.OnClickListener() {
            public void onClick(View v)
            {
                new SFLPopupMessageBox.Builder(FreeCell.appInstance)
                    .setMessage(R.string.mustCreateNickname)
                    .setButton1(R.string.ok, null)
                    .setButton2(R.string.createalias, new Runnable() {
                        public void run() {
                            main.displayAliasConfig(null);
                        }})
                    .create().show();
            }};
       
        iv.setClickable(true);
        iv.setOnClickListener(clickListener);
        
        nameText.setClickable(true);
        nameText.setOnClickListener(clickListener);
            
        return(iv);
    }

    /**
     * Redraws only the table so a new alias shows; the player score, badges and button labels are
     * not refreshed here.
     */
    public void onAliasChanged()
    {
        dispLeaderboard();
    }
    
    private void dispPlayerScore()
    {
        try
        {
            // Without a current score, dashes stand in for the value and the time.
            if (deck.currentScore == null)
            {
                scoreOrMoves.setText("--");
                yourTimeText.setText(main.getString(R.string.yourTime) + " --:--");
            }
            else
            {
                WinDealScore wds = deck.currentScore;
                LayoutParams lp = scoreOrMovesLabel.getLayoutParams();
                // The cast requires the label to sit in a FrameLayout; any other parent throws,
                // and the catch below only logs it.
                FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams)lp;
    
                // On the first-plays board, a score that was not a first play shows a centred
                // notice instead of a number.
                if (currLeaderboard == LEADERBOARD_FIRST && !deck.currentScoreFirstPlay)
                {
                    scoreOrMovesLabel.setText(main.getString(R.string.notFirstPlay));
                    scoreOrMoves.setText("");
                    flp.gravity = Gravity.CENTER_HORIZONTAL;
                }
                else
                {
                    scoreOrMoves.setText(String.valueOf(wds.score));
                    flp.gravity = Gravity.LEFT;
                }

                scoreOrMovesLabel.setLayoutParams(flp);
                
                // Score boards show the play time as minutes and seconds; the moves board replaces
                // the value with the move count.
                if (currLeaderboard != LEADERBOARD_MOVES)
                {
                    int time = wds.playTime;

                    yourTimeText.setText(String.format("%s %2d:%02d", main.getString(R.string.yourTime), time /60, time % 60));
                }
                else
                {
                    scoreOrMoves.setText(String.valueOf(wds.moves));
                }
            }
        }
        catch(Throwable t)
        {
            Log.e("WinGame", "Exception in dispPlayerScore() : " + t);
           }
    }
    
    /**
     * Changes only the fields not equal to NO_CHANGE and keeps the rest. A view with no params
     * gets new WRAP_CONTENT (-2) params. Existing params must be LinearLayout.LayoutParams or a
     * subclass, or the cast throws. Setting the params again makes the view lay out anew.
     */
    private void changeLinearLayoutParams(View view, int width, int height, int topMargin, int bottomMargin, int leftMargin, int rightMargin)
    {
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)view.getLayoutParams();
        
        if (lp == null)
        {
            lp = new LinearLayout.LayoutParams(-2, -2);
        }
        
        if (width != NO_CHANGE)
        {
            lp.width = width;
        }
         
        if (height != NO_CHANGE)
        {
            lp.height = height;
        }
            
        if (topMargin != NO_CHANGE)
        {
            lp.topMargin = topMargin;
        }
        
        if (bottomMargin != NO_CHANGE)
        {
            lp.bottomMargin = bottomMargin;
        }
        
        if (leftMargin != NO_CHANGE)
        {
            lp.leftMargin = leftMargin;
        }
        
        if (rightMargin != NO_CHANGE)
        {
            lp.rightMargin = rightMargin;
        }
            
        view.setLayoutParams(lp);
    }
    
    private float convertToDp(float pixel){
        // Pixels divided by pixels-per-dp.
        return pixel / density;
    }

    private int convertToPixel(float dp){
        // Rounds to the nearest pixel; 45 dp at density 1.5 is 67.5, which becomes 68.
        return Math.round(density * dp);
    }
    
    private void setDensity(){
        DisplayMetrics metrics = new DisplayMetrics();
        main.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int dpi = metrics.densityDpi;
        // 160 dpi counts as density 1.0, so 480 dpi gives 3.0.
        density = ((float)dpi) / ((float)160);
    }
    
    /**
     * Small screens use fixed sizes of 30, 20 and 16 dp. Large screens add a share of the width
     * above 320 dp. For widthDp 800 the difference is 480, so banner is 30 + 14 = 44, title 20 +
     * 14 = 34 and score 16 + 11 = 27, with fractions truncated.
     */
    private void calculateTextSize()
    {
        if(largeScreen){
            final int baseWidth = 320;
            int widthDifference = (int)(widthDp - baseWidth);
            textBannerTitleSize = 30 + (int)(widthDifference * 0.031f);
            textTitleSize = 20 + (int)(widthDifference * 0.031f);
            textScoreSize = 16 + (int)(widthDifference * 0.02325f);
        }else{
            textBannerTitleSize = 30;
            textTitleSize = 20;
            textScoreSize = 16;
        }
    }
}
