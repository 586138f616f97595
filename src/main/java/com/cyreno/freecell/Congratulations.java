/*
 * Shows the win popup over the game. showCongrats inflates the layout into a PopupWindow, fills in
 * the labels and scores, starts the background dim, and then calls updatePopup and the button
 * flash. updatePopup places every child at absolute pixel positions worked out from FreeCell.width
 * and FreeCell.height, with one layout branch for portrait and one for landscape. The state field
 * tells a real close apart from a temporary hide(), which show() can undo. DimTask and FlashTask
 * run as Handler loops on the thread that created their handlers. showCongrats must run first,
 * because it creates popupWindow and the view fields that every other method uses.
 */
package com.cyreno.freecell;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TableLayout;
import android.widget.TextView;

/**
 * Owns one popup at a time; a new showCongrats call replaces the popupWindow, handler and view
 * fields.
 */
public class Congratulations
{
    /**
     * With a 1000 ms cycle, 0.2 gives 200 ms to fade in and 200 ms to fade out, so the flash fills
     * the first 400 ms of each second.
     */
    private static final float FLASH_LENGTH = 0.2f;  // Fraction of flash_cycle time to fade in and out
    private static final int FLASH_CYCLE = 1000;     // 1 second cycle
    private static final int FLASH_OPACITY = 170;    // 0 through 255
    private static final int FLASH_MIN_API_LEVEL = 16; // Minimum api to use the flash button functionality

    private ImageView starsLeft;
    private ImageView starsRight;
    private ImageView starsCenter;
    private ImageView congratsText;
    private TextView solvedText;
    private TextView winDetailsText;
    private ImageView winDetailsBanner;
    private TableLayout congratsTable;
    private Button doneButton;
    private TextView aboutDeal;
    private ImageView aboutDealButton;
    private ImageView aboutDealBadge;
    private ImageView tellFriendsButton;
    private TextView tellFriends;
    private CheckBox showMeCheckBox;
    /**
     * Backgrounds are cached together with the size they were drawn at, and updatePopup only
     * redraws a background when width or height no longer matches.
     */
    private Bitmap portraitBg;
    private int bgPortraitWidth = 0;
    private int bgPortraitHeight = 0;
    private Bitmap landscapeBg;
    private int bgLandscapeWidth = 0;
    private int bgLandscapeHeight = 0;
    private Context context;
    private PopupWindow popupWindow;

    /**
     * Popup size in pixels; both are 0 until the first updatePopup call sets them.
     */
    private int width;
    private int height;
    private int aboutDealButtonWidth;
    private int aboutDealButtonHeight;
    /**
     * ts is the working text size in dip, and updatePopup scales it down in steps for each group
     * of views.
     */
    private float density;
    private float ts;

    private static final int WRAP_CONTENT = WindowManager.LayoutParams.WRAP_CONTENT;

    /**
     * handler drives DimTask; animHandler drives FlashTask and is null whenever no flash loop is
     * set up.
     */
    private Handler handler;
    private Handler animHandler;

    /**
     * Alpha of the congratsDim background, raised by DimTask from 0 to 150 in steps of 5.
     */
    private int alpha;

    /**
     * Cleared while a popup is shown and set again when it is closed for real; hide() leaves it
     * false.
     */
    public static boolean donePressed = true;

    /**
     * SHOW means on screen; HIDE means dismissed by hide() but restorable by show(); UNINIT means
     * no popup is active.
     */
    private enum State
    {
        SHOW, HIDE, UNINIT
    }

    private State state = State.UNINIT;

    public Congratulations(Context context, int densityDpi)
    {
        this.context = context;
        // Scale from dp to pixels, with 160 dpi as 1.0; for example 320 dpi gives 2.0, so 100 dp
        // is 200 px.
        density = ((float) densityDpi) / 160.0f;
    }

    /**
     * mwview is checked again inside the Runnable because the static field may have become null
     * during the delay.
     */
    public void showToolbarAfterDelay(final int delay)
    {
        if (FreeCell.mwview != null)
        {
            FreeCell.mwview.postDelayed(new Runnable()
            {
                public void run()
                {
                    if (FreeCell.mwview != null)
                        FreeCell.mwview.showToolbar(true);
                }
            }, delay);
        }
    }

    /**
     * Builds and shows the popup for a finished game. Times are given in seconds and shown as
     * mm:ss: 125 becomes 02:05, and minutes are not capped, so 6000 seconds shows 100:00. Any
     * Throwable thrown while building is logged, and the popup is then torn down with
     * dismissCongrats.
     */
    public void showCongrats(int winScore, int bestScore, int winTime, int bestTime, int winMoves, int bestMoves, Deck d, String winText, long gameNum)
    {
        // The state is set before the popup exists, so the dismiss override and FlashTask both see
        // SHOW from the start.
        state = State.SHOW;
        donePressed = false;
        try
        {
            LayoutInflater inflater = (LayoutInflater) FreeCell.appInstance
                    .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            // Created with the current width and height fields, which are 0 on the first call;
            // updatePopup's update() call at the end of this method gives the popup its real size.
            popupWindow = new PopupWindow(inflater.inflate(R.layout.congratulations, null, false), width, height, false)
            {
                // A dismiss while in SHOW comes from outside this class's own paths, so it counts
                // as the user finishing. In HIDE, the dim and the state are left alone so that
                // show() can bring the popup back. In any other state the dim is cleared, any
                // pending DimTask is cancelled, and the toolbar returns after 500 ms.
                @Override
                public void dismiss()
                {
                    if (state == State.SHOW)
                        donePressed = true;

                    if (state != State.HIDE)
                    {
                        FreeCell.congratsDim.getBackground().setAlpha(0);
                        FreeCell.congratsDim.invalidate();

                        if (handler != null)
                        {
                            handler.removeCallbacks(DimTask);
                        }
                        showToolbarAfterDelay(500);
                        state = State.UNINIT;
                    }
                    super.dismiss();
                }
            };

            popupWindow.setBackgroundDrawable(new BitmapDrawable());
            popupWindow.setAnimationStyle(R.style.AnimationPopup);
            popupWindow.showAtLocation((View) FreeCell.appInstance.findViewById(R.id.main_view), Gravity.CENTER, 0, 0);
            // The focusable change on a popup that is already showing only takes effect after
            // update(), which updatePopup calls at its end.
            popupWindow.setFocusable(true);

            // Send the winText to the banner text box.
            setupContent();
            // setupContent has to run first because it fills winDetailsText and the other view
            // fields; an empty winText is replaced later in updatePopup.
            winDetailsText.setText(winText);

            // A winning deal gets You/Best headers and the about-deal button. Other deals get This
            // Deal/Your Best headers, with no button.
            if (d.playingAWinner)
            {
                ((TextView) popupWindow.getContentView().findViewById(R.id.solvedNumText))
                        .setText(FreeCell.appInstance.getString(R.string.yousolvedwinning, d.getDisplayGid()));
                ((TextView) popupWindow.getContentView().findViewById(R.id.congratsYouText)).setText("You");
                ((TextView) popupWindow.getContentView().findViewById(R.id.congratsBestText)).setText("Best");

                // This visibility also decides whether updatePopup shows the leaderboard badge.
                aboutDealButton.setVisibility(View.VISIBLE);
                aboutDeal.setVisibility(View.VISIBLE);
            }
            else
            {
                // A gameNum of zero or below uses the random-deal message; otherwise the number is
                // put into the selected-deal message.
                if (gameNum <= 0)
                {
                    ((TextView) popupWindow.getContentView().findViewById(R.id.solvedNumText))
                            .setText(FreeCell.appInstance.getString(R.string.yousolvedrandom));
                }
                else
                {
                    ((TextView) popupWindow.getContentView().findViewById(R.id.solvedNumText))
                            .setText(FreeCell.appInstance.getString(R.string.yousolvedselected, gameNum));
                }

                ((TextView) popupWindow.getContentView().findViewById(R.id.congratsYouText)).setText("This Deal");
                ((TextView) popupWindow.getContentView().findViewById(R.id.congratsBestText)).setText("Your Best");

                // INVISIBLE keeps the button's space in the layout, and because the button is not
                // VISIBLE, updatePopup hides the badge.
                aboutDealButton.setVisibility(View.INVISIBLE);
                aboutDeal.setVisibility(View.INVISIBLE);
            }

            // Update scores and congrats message
            ((TextView) popupWindow.getContentView().findViewById(R.id.winScore)).setText(String.valueOf(winScore));
            ((TextView) popupWindow.getContentView().findViewById(R.id.bestScore)).setText(String.valueOf(bestScore));
            ((TextView) popupWindow.getContentView().findViewById(R.id.winTime)).setText(String
                    .valueOf(String.format("%02d:%02d", winTime / 60, winTime % 60)));
            ((TextView) popupWindow.getContentView().findViewById(R.id.bestTime)).setText(String
                    .valueOf(String.format("%02d:%02d", bestTime / 60, bestTime % 60)));
            ((TextView) popupWindow.getContentView().findViewById(R.id.winMoves))
                    .setText(String.valueOf(winMoves));
            ((TextView) popupWindow.getContentView().findViewById(R.id.bestMoves)).setText(String.valueOf(bestMoves));

            // Check for a tap on the showMeCheckbox
            CheckBox congratsCheck = (CheckBox) popupWindow.getContentView().findViewById(R.id.showMeCheckBox);
            // Only checking the box is handled. Unchecking it leaves the saved preference and
            // FreeCell.congratsOff unchanged.
            congratsCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                // The preferences and the editor are fetched once, when the listener is created
                // for this popup, not on each tap.
                SharedPreferences settings = FreeCell.appInstance.getSharedPreferences("MWFreeCell",
                        Activity.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    // Turn off the congrats popup in the settings file
                    if (isChecked)
                    {
                        // commit() writes the "Congrats" key to the "MWFreeCell" preferences file
                        // synchronously before congratsOff is set.
                        editor.putBoolean("Congrats", true);
                        editor.commit();
                        FreeCell.congratsOff = true;
                    }
                }
            });

            // A new Handler is bound to the calling thread's Looper, and DimTask posts itself
            // through it.
            handler = new Handler();

            // The dim view starts fully clear and is raised above the other views before DimTask
            // fades it in.
            alpha = 0;
            FreeCell.congratsDim.getBackground().setAlpha(alpha);
            FreeCell.congratsDim.bringToFront();
            // If something already dismissed the popup during setup and reset the state to UNINIT,
            // the fade is skipped.
            if (state != State.UNINIT)
                handler.post(DimTask);

            // Sizing and positioning need the view fields, so this call comes after setupContent
            // and after all the text has been set.
            updatePopup();
            startFlashingWinningButton();
        }
        catch (Throwable t)
        {
            // Each cleanup step sits in its own try block, so a failure while removing callbacks
            // does not stop the dismiss.
            Log.d("Congratulations", "Congrats-THROWABLE: " + t.getMessage());
            if (handler != null)
            {
                try
                {
                    handler.removeCallbacks(DimTask);
                }
                catch (Throwable t2)
                {
                }
            }
            try
            {
                dismissCongrats();
            }
            catch (Throwable t2)
            {
            }
        }
    }

    /**
     * Dividing pixels by density gives dp; at density 2.0, 1080 px is 540 dp.
     */
    private float convertToDp(float pixels)
    {
        return pixels / density;
    }

    /**
     * Rounds to the nearest pixel; at density 2.0, 540 dp gives 1080 px again.
     */
    private int convertToPixel(float dp)
    {
        return Math.round(density * dp);
    }

    /**
     * Caches references to the inflated popup's child views; it must run after popupWindow is
     * created and before updatePopup.
     */
    private void setupContent()
    {

        starsLeft = (ImageView) popupWindow.getContentView().findViewById(R.id.starsLeft);
        starsRight = (ImageView) popupWindow.getContentView().findViewById(R.id.starsRight);
        starsCenter = (ImageView) popupWindow.getContentView().findViewById(R.id.starsCenter);
        congratsText = (ImageView) popupWindow.getContentView().findViewById(R.id.congratsText);
        solvedText = (TextView) popupWindow.getContentView().findViewById(R.id.solvedNumText);
        winDetailsText = (TextView) popupWindow.getContentView().findViewById(R.id.winDetailsText);
        winDetailsBanner = (ImageView) popupWindow.getContentView().findViewById(R.id.winDetailsBanner);
        congratsTable = (TableLayout) popupWindow.getContentView().findViewById(R.id.congratsTable);
        tellFriends = (TextView) popupWindow.getContentView().findViewById(R.id.tellFriends);
        tellFriendsButton = (ImageView) popupWindow.getContentView().findViewById(R.id.tellFriendsButton);
        aboutDeal = (TextView) popupWindow.getContentView().findViewById(R.id.aboutDeal);
        aboutDealButton = (ImageView) popupWindow.getContentView().findViewById(R.id.aboutDealButton);
        aboutDealBadge = (ImageView) popupWindow.getContentView().findViewById(R.id.aboutDealBadge);
        doneButton = (Button) popupWindow.getContentView().findViewById(R.id.congratsDone);
        showMeCheckBox = (CheckBox) popupWindow.getContentView().findViewById(R.id.showMeCheckBox);
    }

    /**
     * The caller must have measured tv first, since the loop reads its measured width. Each pass
     * shrinks the size by 5% and measures again, for example 20 to 19 to 18.05. The ts parameter
     * hides the field of the same name, so only this view shrinks and the field keeps its value.
     */
    private void resizeText(TextView tv, int maxSize, float ts)
    {
        while (tv.getMeasuredWidth() > maxSize)
        {
            ts *= 0.95;
            tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ts);
            tv.measure(0, 0);
        }
    }

    /**
     * Gives every table cell the current ts, which at the point of the call is the main text size
     * after the 0.72 step.
     */
    private void setupTable()
    {
        // Setup cell text
        ((TextView) popupWindow.getContentView().findViewById(R.id.congratsYouText)).setTextSize(
                TypedValue.COMPLEX_UNIT_DIP, ts);
        ((TextView) popupWindow.getContentView().findViewById(R.id.congratsBestText)).setTextSize(
                TypedValue.COMPLEX_UNIT_DIP, ts);
        ((TextView) popupWindow.getContentView().findViewById(R.id.congratsScoreText)).setTextSize(
                TypedValue.COMPLEX_UNIT_DIP, ts);
        ((TextView) popupWindow.getContentView().findViewById(R.id.winScore)).setTextSize(TypedValue.COMPLEX_UNIT_DIP,
                ts);
        ((TextView) popupWindow.getContentView().findViewById(R.id.bestScore)).setTextSize(TypedValue.COMPLEX_UNIT_DIP,
                ts);
        ((TextView) popupWindow.getContentView().findViewById(R.id.congratsTimeText)).setTextSize(
                TypedValue.COMPLEX_UNIT_DIP, ts);
        ((TextView) popupWindow.getContentView().findViewById(R.id.winTime)).setTextSize(TypedValue.COMPLEX_UNIT_DIP,
                ts);
        ((TextView) popupWindow.getContentView().findViewById(R.id.bestTime)).setTextSize(TypedValue.COMPLEX_UNIT_DIP,
                ts);
        ((TextView) popupWindow.getContentView().findViewById(R.id.bestScore)).setTextSize(TypedValue.COMPLEX_UNIT_DIP,
                ts);
        ((TextView) popupWindow.getContentView().findViewById(R.id.congratsMovesText)).setTextSize(
                TypedValue.COMPLEX_UNIT_DIP, ts);
        ((TextView) popupWindow.getContentView().findViewById(R.id.winMoves)).setTextSize(TypedValue.COMPLEX_UNIT_DIP,
                ts);
        ((TextView) popupWindow.getContentView().findViewById(R.id.bestMoves)).setTextSize(TypedValue.COMPLEX_UNIT_DIP,
                ts);
    }

    /**
     * Recomputes every size and position from FreeCell.width and FreeCell.height and then calls
     * update() on the popup. It does nothing until showCongrats has created the popup. Each child
     * is measured with unspecified specs before its size is used in an offset.
     */
    public void updatePopup()
    {
        // Update popup content (and location while we're at it)
        if (popupWindow != null)
        {
            // The full display size is used only at the end, to offset the popup from the game
            // area.
            DisplayMetrics metrics = new DisplayMetrics();
            FreeCell.appInstance.getWindowManager().getDefaultDisplay().getMetrics(metrics);

            int w = FreeCell.width;
            int h = FreeCell.height;

            /*
             * Now figure out our scaling factor
             */
            float widthDp = convertToDp(w);
            // Converting to dp and back only rounds, so width and height match w and h to within a
            // pixel.
            float heightDp = convertToDp(h);
            width = convertToPixel(widthDp);
            height = convertToPixel(heightDp);

            // Scale sizes to this orientation
            int starSize;
            int aboutDealWidth;
            int aboutDealLeft;

            // Portrait: stars and the about-deal size are a fifth of the width, and margins are 5%
            // of it. For 1080 x 1920 px at density 3.0 that gives a size of 216, a margin of 54,
            // and ts = 640 dp x 0.047 = 30.08.
            if (width < height)
            {
                int size = width / 5;
                starSize = size;
                aboutDealWidth = size;
                aboutDealLeft = (int) (width * 0.05);

                // The banner keeps a 473:67 aspect ratio; at a width of 1080 it is 810 x 114 px,
                // computed with integer arithmetic from left to right.
                ts = heightDp * 0.047f;
                // scale the banner
                congratsText.setImageBitmap(bitmapFromName("congratstext", width * 3 / 4, width * 3 / 4 * 67 / 473));
            }
            else
            {
                // Landscape sizes come from the height instead, and the stars are 20% larger than
                // the about-deal size: a height of 1080 gives 216 and 259.
                int size = height / 5;
                aboutDealWidth = size;
                starSize = size * 6 / 5;
                aboutDealLeft = (int) (height * 0.05);

                ts = widthDp * 0.047f;
                // scale the banner
                congratsText.setImageBitmap(bitmapFromName("congratstext", width * 7 / 10, width * 7 / 10 * 67 / 473));
            }

            // find sizes by measure (unspecified measure specs)
            congratsText.measure(0, 0);

            // The main texts use 72% of the base size, so 30.08 becomes about 21.66 dip.
            ts *= 0.72f;

            solvedText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ts);
            solvedText.measure(0, 0);
            // The solved line is shrunk until it fits within 90% of the popup width.
            resizeText(solvedText, (int) (width * 0.9), ts);

            // Make sure we have some win Details Text
            if (winDetailsText.length() == 0)
            {
                // Used when showCongrats was given an empty winText.
                winDetailsText.setText(R.string.youwon);
            }
            winDetailsText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ts);
            winDetailsText.measure(0, 0);
            winDetailsText.setGravity(Gravity.CENTER);
            winDetailsText.bringToFront();

            // scale the banner
            if (width < height && winDetailsText.getMeasuredWidth() > width * 0.9 * 0.8)
            { // portrait and
                // tall text
                winDetailsBanner.setImageBitmap(mirrorBitmapFromName("windetailstallbanner_half", (int) (width * 0.9),
                        winDetailsText.getMeasuredHeight() * 4));
            }
            else
            {
                // Both banners are 90% of the width. The tall variant, 4 times the text height, is
                // used only in portrait when the text is wider than 72% (0.9 x 0.8) of the width;
                // otherwise the banner is 2.5 times the text height.
                winDetailsBanner.setImageBitmap(mirrorBitmapFromName("windetailsbanner_half", (int) (width * 0.9),
                        winDetailsText.getMeasuredHeight() * 5 / 2));
            }
            // The banner's measured size feeds the text limit below, the left offsets and the
            // portrait table position.
            winDetailsBanner.measure(0, 0);

            // For a 972 px banner the text limit is 1458 px in portrait and 777 px in landscape.
            if (width < height)
                resizeText(winDetailsText, (int) (1.5 * winDetailsBanner.getMeasuredWidth()), ts);
            else
                resizeText(winDetailsText, (int) (0.8 * winDetailsBanner.getMeasuredWidth()), ts);

            doneButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ts);
            doneButton.measure(0, 0);

            // The table is measured after its text sizes are set, because its width centers it
            // and, in portrait, its height places the Done button.
            setupTable();
            congratsTable.measure(0, 0);

            // Sizes of some more stuff here
            ts *= 0.75f;

            // The bottom labels use 75% of the main size, so 21.66 becomes about 16.2 dip.
            tellFriends.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ts);
            tellFriends.measure(0, 0);
            tellFriendsButton.setImageBitmap(bitmapFromName("tellfriend", aboutDealWidth, aboutDealWidth));
            tellFriendsButton.measure(0, 0);
            aboutDeal.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ts);
            aboutDeal.measure(0, 0);

            // FIT_XY with no padding stretches the drawable to the 75% square set in the layout
            // params, for example 162 px when aboutDealWidth is 216.
            aboutDealButton.setImageDrawable(context.getResources().getDrawable(R.drawable.aboutdeal));
            aboutDealButton.setScaleType(ImageView.ScaleType.FIT_XY);
            aboutDealButton.setPadding(0, 0, 0, 0);
            aboutDealButtonWidth = (int) (aboutDealWidth * 0.75);
            aboutDealButtonHeight = (int) (aboutDealWidth * 0.75);

            ts *= 0.93f;
            // The checkbox is smaller again, 0.93 times the bottom-label size, so 16.2 becomes
            // about 15.1 dip.
            showMeCheckBox.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ts);
            showMeCheckBox.measure(0, 0);

            // Offsets for centering the items
            int congratsLeft = (width - congratsText.getMeasuredWidth()) / 2;
            // Each left value centers its view: (popup width - view width) / 2.
            int solvedLeft = (width - solvedText.getMeasuredWidth()) / 2;
            // winDetailsText is 80% of the banner's width, so it is centered on its own width, not
            // the banner's.
            int winDetailsLeft = (width - (int) (winDetailsBanner.getMeasuredWidth() * 0.8)) / 2;
            int winDetailsBannerLeft = (width - winDetailsBanner.getMeasuredWidth()) / 2;
            int showMeLeft = (width - showMeCheckBox.getMeasuredWidth()) / 2;
            int tableLeft = (width - congratsTable.getMeasuredWidth()) / 2;
            // These offsets center each image over its label and go negative when the image is
            // wider than the label.
            int tellFriendsLeftOffset = (tellFriends.getMeasuredWidth() - tellFriendsButton.getMeasuredWidth()) / 2;
            int aboutDealLeftOffset = (aboutDeal.getMeasuredWidth() - aboutDealButtonWidth) / 2;

            // Scale background image
            if (w < h)
            { // Set position based on portrait
                try
                {
                    // Catching Throwable here also covers Errors such as OutOfMemoryError from
                    // creating a bitmap the size of the screen, and the popup is then closed.
                    if (portraitBg == null || bgPortraitWidth != width || bgPortraitHeight != height)
                    {
                        portraitBg = mirrorBitmapFromName("redfelt_portrait_half", width, height);
                        bgPortraitWidth = width;
                        bgPortraitHeight = height;
                    }
                    ((ImageView) popupWindow.getContentView().findViewById(R.id.congratsImage)).setImageBitmap(portraitBg);
                }
                catch (Throwable t)
                { // Image didn't setup properly
                    Log.d("Congratulations", "Failed to set background image");
                    if (handler != null)
                    {
                        handler.removeCallbacks(DimTask);
                    }
                    dismissCongrats();
                    return;
                }

                // Setup stars
                starsLeft.setLayoutParams(
                        new AbsoluteLayout.LayoutParams(starSize, starSize, aboutDealLeft / 2, (int) (height * 0.07)));
                // Portrait rows sit at fixed fractions of the height: stars at 7%, banner image at
                // 15%, solved line at 23%, win banner at 31%. The table and the Done button stack
                // below the banner using measured heights.
                starsRight.setLayoutParams(new AbsoluteLayout.LayoutParams(starSize, starSize,
                        width - aboutDealLeft / 2 - starSize, (int) (height * 0.07)));
                starsCenter.setLayoutParams(new AbsoluteLayout.LayoutParams(starSize, WRAP_CONTENT,
                        (width - starSize) / 2, aboutDealLeft / 2));
                starsCenter.setVisibility(View.VISIBLE);

                // setup the panel text
                congratsText.setLayoutParams(new AbsoluteLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, congratsLeft,
                        (int) (height * 0.15)));
                solvedText.setLayoutParams(new AbsoluteLayout.LayoutParams(width, WRAP_CONTENT, solvedLeft, (int) (height * 0.23)));
                winDetailsBanner.setLayoutParams(new AbsoluteLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT,
                        winDetailsBannerLeft, (int) (height * 0.31)));
                winDetailsText.setLayoutParams(new AbsoluteLayout.LayoutParams(
                        (int) (winDetailsBanner.getMeasuredWidth() * 0.8), WRAP_CONTENT, winDetailsLeft,
                        (int) (height * 0.328)));
                congratsTable.setLayoutParams(new AbsoluteLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, tableLeft,
                        (int) (height * 0.31) + winDetailsBanner.getMeasuredHeight()));
                // The Done button is a third of the shorter side and is centered; it sits one
                // margin below the table.
                doneButton
                        .setLayoutParams(new AbsoluteLayout.LayoutParams(Math.min(width, height) / 3, WRAP_CONTENT,
                                (width - Math.min(width, height) / 3) / 2,
                                (int) (height * (0.31)) + winDetailsBanner.getMeasuredHeight() + congratsTable.getMeasuredHeight() + aboutDealLeft));

                // setup the bottom elements
                tellFriendsButton.setLayoutParams(new AbsoluteLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT,
                        aboutDealLeft + tellFriendsLeftOffset,
                        (int) (height * (0.95)) - tellFriends.getMeasuredHeight() - aboutDealLeft
                                - tellFriendsButton.getMeasuredHeight()));
                // The bottom labels end at 95% of the height minus one margin, and their buttons
                // sit directly above them.
                tellFriends.setLayoutParams(new AbsoluteLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, aboutDealLeft,
                        (int) (height * (0.95)) - tellFriends.getMeasuredHeight() - aboutDealLeft));
                aboutDealButton.setLayoutParams(new AbsoluteLayout.LayoutParams(aboutDealButtonWidth,
                        aboutDealButtonHeight, (width - aboutDealLeft - aboutDeal.getMeasuredWidth()) + aboutDealLeftOffset,
                        (int) (height * (0.95)) - aboutDeal.getMeasuredHeight() - aboutDealLeft - aboutDealButtonHeight));
                aboutDeal.setLayoutParams(new AbsoluteLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT,
                        width - aboutDealLeft - aboutDeal.getMeasuredWidth(),
                        (int) (height * (0.95)) - aboutDeal.getMeasuredHeight() - aboutDealLeft));
                // The checkbox is anchored to the bottom edge, half a margin up.
                showMeCheckBox.setLayoutParams(new AbsoluteLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, showMeLeft,
                        height - showMeCheckBox.getMeasuredHeight() - aboutDealLeft / 2));
            }
            else
            { // Set position based on landscape
                try
                {
                    // Same caching as in portrait, but keyed on the landscape size fields, so
                    // switching orientation does not throw away the other cached image.
                    if (landscapeBg == null || bgLandscapeWidth != width || bgLandscapeHeight != height)
                    {
                        landscapeBg = mirrorBitmapFromName("redfelt_landscape_half", width, height);
                        bgLandscapeWidth = width;
                        bgLandscapeHeight = height;
                    }
                    ((ImageView) popupWindow.getContentView().findViewById(R.id.congratsImage))
                            .setImageBitmap(landscapeBg);
                }
                catch (Throwable t)
                { // Image didn't setup properly
                    Log.d("Congratulations", "Failed to set background image");
                    if (handler != null)
                    {
                        handler.removeCallbacks(DimTask);
                    }
                    dismissCongrats();
                    return;
                }

                // setup the stars
                starsLeft.setLayoutParams(
                        new AbsoluteLayout.LayoutParams(starSize, starSize, aboutDealLeft / 2, (int) (height * 0.09)));
                starsRight.setLayoutParams(new AbsoluteLayout.LayoutParams(starSize, starSize,
                        width - aboutDealLeft / 2 - starSize, (int) (height * 0.09)));
                // In landscape the center stars are GONE and take no space, so only the side stars
                // appear.
                starsCenter.setVisibility(View.GONE);

                // setup the panel text
                congratsText.setLayoutParams(new AbsoluteLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, congratsLeft, (int) (height * 0.08)));
                solvedText.setLayoutParams(new AbsoluteLayout.LayoutParams(width, WRAP_CONTENT, solvedLeft, (int) (height * 0.26)));
                winDetailsBanner.setLayoutParams(new AbsoluteLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT,
                        winDetailsBannerLeft, (int) (height * 0.35)));
                winDetailsText.setLayoutParams(new AbsoluteLayout.LayoutParams(
                        (int) (winDetailsBanner.getMeasuredWidth() * 0.8), WRAP_CONTENT, winDetailsLeft,
                        (int) (height * 0.38)));
                // In landscape the table is fixed at 48% of the height and does not depend on the
                // banner's height.
                congratsTable.setLayoutParams(new AbsoluteLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, tableLeft, (int) (height * 0.48)));

                // setup the bottom elements
                tellFriendsButton.setLayoutParams(new AbsoluteLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT,
                        starSize / 2 + tellFriendsLeftOffset,
                        (int) (height * (0.75)) - tellFriendsButton.getMeasuredHeight()));
                tellFriends.setLayoutParams(new AbsoluteLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, starSize / 2,
                        (int) (height * (0.75))));
                aboutDealButton
                        .setLayoutParams(new AbsoluteLayout.LayoutParams(aboutDealButtonWidth, aboutDealButtonHeight,
                                width - starSize / 2 - aboutDeal.getMeasuredWidth() + aboutDealLeftOffset,
                                (int) (height * (0.70)) - aboutDealButtonHeight));
                aboutDeal.setLayoutParams(new AbsoluteLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT,
                        width - starSize / 2 - aboutDeal.getMeasuredWidth(), (int) (height * (0.70))));
                // In landscape the Done button is anchored to the bottom edge instead of stacking
                // under the table.
                doneButton.setLayoutParams(new AbsoluteLayout.LayoutParams(Math.min(width, height) / 3, WRAP_CONTENT,
                        (width - Math.min(width, height) / 3) / 2,
                        height - doneButton.getMeasuredHeight() - aboutDealLeft / 2));
                // The checkbox is right-aligned one margin from the edge, with its bottom at 92%
                // of the height.
                showMeCheckBox.setLayoutParams(new AbsoluteLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT,
                        width - aboutDealLeft - showMeCheckBox.getMeasuredWidth(),
                        (int) (height * (0.92)) - showMeCheckBox.getMeasuredHeight()));
            }

            // Set position of badge in relation to button
            if (aboutDealButton.getVisibility() == View.VISIBLE && MWView.didPlaceOnLeaderboard())
            {
                // The badge relies on the aboutDealButton layout params set earlier in this call.
                // It is 55% of the 75% button width, aligned to the button's right edge and raised
                // by 15% of its own size. With aboutDealWidth 216, the button is 162, the badge is
                // 89, x is the button's x plus 73, and y is the button's y minus 13.
                aboutDealBadge.setVisibility(View.VISIBLE);
                int tempButtonWidth = (int) (aboutDealWidth * 0.75);
                int badgeWidth = (int) (tempButtonWidth * 0.55);
                AbsoluteLayout.LayoutParams alp = (AbsoluteLayout.LayoutParams) aboutDealButton.getLayoutParams();
                aboutDealBadge.setLayoutParams(new AbsoluteLayout.LayoutParams(badgeWidth, badgeWidth,
                        (int) (alp.x + tempButtonWidth - badgeWidth * 1.0), (int) (alp.y - badgeWidth * 0.15)));
            }
            else
            {
                aboutDealBadge.setVisibility(View.GONE);
            }

            // The popup is offset by the difference between the full display and the game area,
            // and this call also applies the new size and the earlier focusable change.
            popupWindow.update(metrics.widthPixels - w, metrics.heightPixels - h, width, height);
        }
    }

    /**
     * Does nothing when no popup is active. Otherwise it restores the normal exit animation, which
     * hide() may have changed, before closing.
     */
    public void dismissCongrats()
    { // Function to help us
        // out of troubleshooting
        // situations
        if (state != State.UNINIT)
        {
            FreeCell.resetMsg();
            if (popupWindow != null)
            {
                popupWindow.setAnimationStyle(R.style.AnimationPopup);
            }
            congratsDone(null);
        }
    }

    /**
     * The View parameter suits use as a click handler; dismissCongrats passes null. The state
     * becomes UNINIT before dismiss so that the override clears the dim, which also happens when
     * the popup was only hidden, while donePressed is set directly here.
     */
    public void congratsDone(View view)
    {
        state = State.UNINIT;
        donePressed = true;
        stopFlashingWinningButton();
        if (popupWindow != null)
            popupWindow.dismiss();
    }

    /**
     * Only acts in SHOW. update() applies the new animation style before the dismiss. The dim view
     * and its alpha stay as they are, so show() needs no new fade.
     */
    public void hide()
    {
        if (state == State.SHOW)
        {
            stopFlashingWinningButton();
            popupWindow.setAnimationStyle(R.style.AppearPopup);
            popupWindow.update();
            state = State.HIDE;

            // This next call will fire the onDismiss, so we need to set a state
            // so we
            // don't treat this as a real dismiss.
            popupWindow.dismiss();
        }
    }

    /**
     * Only restores a popup hidden by hide(). It lays the popup out again for the current game
     * size before marking it SHOW. The flash restarts only when hiddenOnly is false; FlashTask
     * reads the state when it runs and stops unless it is SHOW.
     */
    public void show(boolean hiddenOnly)
    {
        if (state == State.HIDE)
        {
            popupWindow.setAnimationStyle(R.style.AnimationPopup);
            popupWindow.showAtLocation((View) FreeCell.appInstance.findViewById(R.id.main_view), Gravity.CENTER, 0, 0);
            FreeCell.congratsDim.bringToFront();
            updatePopup();
            state = State.SHOW;
            if (hiddenOnly)
            {
                stopFlashingWinningButton();
            }
            else
            {
                startFlashingWinningButton();
            }
        }
    }

    /**
     * Raises the alpha by 5 every 15 ms until it reaches at least 150, which takes 30 steps or
     * about 450 ms. The final removeCallbacks also drops any other DimTask posts still queued.
     */
    private Runnable DimTask = new Runnable()
    {
        public void run()
        {
            alpha += 5;
            FreeCell.congratsDim.getBackground().setAlpha(alpha);
            FreeCell.congratsDim.invalidate();
            if (alpha < 150)
            {
                handler.postDelayed(DimTask, 15);
            }
            else
            {
                handler.removeCallbacks(DimTask);
            }
        }
    };

    /**
     * Looks up a drawable by name at run time and renders it, stretched, into a new ARGB_8888
     * bitmap of exactly the given size, 4 bytes per pixel. An unknown name gives identifier 0, and
     * getDrawable then throws.
     */
    private Bitmap bitmapFromName(String name, int width, int height)
    {
        int resID = context.getResources().getIdentifier("drawable/" + name, null, context.getPackageName());
        Drawable drawable = context.getResources().getDrawable(resID);

        Bitmap bmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);

        return bmap;
    }

    /**
     * Builds a symmetric image from half of it: the drawable fills the left half, then it is drawn
     * again through a matrix that maps x to (width/2 + width/2) - x, which flips it onto the right
     * half.
     */
    private Bitmap mirrorBitmapFromName(String name, int width, int height)
    {
        int resID = context.getResources().getIdentifier("drawable/" + name, null, context.getPackageName());
        Drawable drawable = context.getResources().getDrawable(resID);

        Bitmap bmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmap);
        // Draw the image at half the width
        drawable.setBounds(0, 0, width / 2, height);
        drawable.draw(canvas);
        // Draw again at half the width, but mirrored horizontally into the right half
        Matrix m = new Matrix();
        m.setScale(-1, 1);
        m.postTranslate(width / 2 + width / 2, 0);
        canvas.setMatrix(m);
        drawable.draw(canvas);

        return bmap;
    }

    /**
     * True while a popup is visible or hidden and restorable.
     */
    public boolean isShowingOrHidden()
    {
        return (state == State.SHOW || state == State.HIDE);
    }

    /**
     * Clears the white tint and cancels every queued FlashTask run. It does nothing below the
     * minimum API level. Failures in clearing the filter, such as a button that was never set up,
     * are ignored.
     */
    private void stopFlashingWinningButton()
    {
        if (Build.VERSION.SDK_INT >= FLASH_MIN_API_LEVEL)
        {
            try
            {
                aboutDealButton.getDrawable().clearColorFilter();
                aboutDealButton.invalidate();
            }
            catch (Throwable t)
            {
            }

            if (animHandler != null)
            {
                animHandler.removeCallbacksAndMessages(null);
                animHandler = null;
            }
        }
    }

    /**
     * Clears pending posts on an existing handler first, so only one FlashTask loop runs at a
     * time.
     */
    public void startFlashingWinningButton()
    {
        if (Build.VERSION.SDK_INT >= FLASH_MIN_API_LEVEL)
        {
            if (animHandler == null)
            {
                animHandler = new Handler();
            }
            else
            {
                animHandler.removeCallbacksAndMessages(null);
            }
            animHandler.post(FlashTask);
        }
    }

    /**
     * Repeats every 15 ms while the popup is in SHOW and the game view is present and not paused.
     * If the popup is not in SHOW or the button is missing, it drops animHandler; if only the game
     * view check fails, the loop ends and the handler is kept for reuse.
     */
    private Runnable FlashTask = new Runnable()
    {
        public void run()
        {
            if (state == State.SHOW && aboutDealButton != null)
            {
                // The phase comes from the wall clock, so every restart stays in step with the
                // same one-second cycle.
                float fadeAmount = (System.currentTimeMillis() % FLASH_CYCLE) / (float) FLASH_CYCLE;
                if (fadeAmount > 2 * FLASH_LENGTH)
                {
                    fadeAmount = 0;
                }
                else
                {
                    // The fade rises and falls in a triangle over the first 40% of the cycle: a
                    // phase of 0 gives 0, 0.1 gives 0.5, 0.2 gives 1 and 0.4 gives 0.
                    fadeAmount = (float) (1.0 - 5 * Math.abs(FLASH_LENGTH - fadeAmount));
                }

                try
                {
                    // The tint alpha is 170 times the fade, so 85 at a fade of 0.5; SRC_ATOP tints
                    // only the drawable's opaque pixels.
                    aboutDealButton.getDrawable().setColorFilter(Color.argb((int) (FLASH_OPACITY * fadeAmount), 255, 255, 255), PorterDuff.Mode.SRC_ATOP);
                    aboutDealButton.invalidate();
                }
                catch (Throwable t)
                {
                }

                // Set up for another loop
                if (FreeCell.appInstance != null && FreeCell.mwview != null && !FreeCell.mwview.isPaused())
                {
                    animHandler.postDelayed(FlashTask, 15);
                }
            }
            else
            {
                animHandler = null;
            }
        }
    };
}
