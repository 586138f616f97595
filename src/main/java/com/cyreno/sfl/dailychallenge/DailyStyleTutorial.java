/*
 * Shows a full-screen, paged help dialog in a PopupWindow over the main activity's decor view. A
 * static entry point creates a single instance and stores the page resource arrays on it. The
 * instance builds its views once in initViews, sizes them from one content width in layoutViews,
 * and fills them for the current page in setupCurrentPage. The arrow buttons change the page index
 * and rerun only that last step. The static field holding the instance also serves as the "is
 * showing" flag, and only dismissTutorial clears it, so a new dialog can open only after the
 * current one is dismissed.
 */
package com.cyreno.sfl.dailychallenge;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cyreno.sfl.common.DeviceLanguage;
import com.cyreno.sfl.common.MWRoundedView;
import com.cyreno.sfl.common.SFLApp;
import com.cyreno.sfl.common.SFLApp.Resource;
import com.cyreno.sfl.common.Shared;

public class DailyStyleTutorial {
    /**
     * The one live instance, non-null from show() until dismissTutorial runs; the static methods
     * act only through it.
     */
    static private DailyStyleTutorial   tutorial;
    
    /**
     * Translucent black painted on the full-screen root, so the screen beneath is dimmed behind
     * the content.
     */
    static private final int            BLOCKING_BACKGROUND_COLOR = Color.argb(190, 0, 0, 0);
    /**
     * Text color for the stretches of page text enclosed in HIGHLIGHT_KEY markers.
     */
    static private final int            HIGHLIGHT_COLOR = Color.rgb(253, 188, 18);
    
    private PopupWindow                 popupWindow;
    private FrameLayout                 rootLayout;
    private AbsoluteLayout              contentLayout;
    private MWRoundedView               closeButton;
    private ImageView                   titleIcon;
    private TextView                    titleText;
    private TextView                    mainText;
    private ImageView                   mainGraphic;
    private TextView                    pageText;
    private MWRoundedView               navLeftButton;
    private MWRoundedView               navRightButton;    
    private MWRoundedView               doneButton;
    private int                         contentWidth;
    private int                         contentHeight;
    private int                         titleID;
    /**
     * String resource IDs, one per page; the page count comes from this array's length, and
     * pageGraphicIDs is read with the same index, so it needs at least as many entries.
     */
    private int[]                       pageTextIDs;
    private int[]                       pageGraphicIDs;
    /**
     * Zero-based index into both page arrays; setupCurrentPage clamps it into range before using
     * it.
     */
    private int                         currPage;
    
    /**
     * Opens and closes a highlighted stretch in page text, e.g. "Tap $H$Start$H$" highlights
     * "Start".
     */
    static private final String         HIGHLIGHT_KEY = "$H$";
    
    /*
     *  ------------------------------------------------
     *  The Interface
     *  ------------------------------------------------
     */
    
    
    static synchronized public void showDailyChallengeTutorial(int startPage, int width)
    {
        // Four text pages paired by position with four images, shown under the daily challenge
        // menu title.
        show(Resource.STRING_MENU_DAILY_CHALLENGE.getID(), 
            
             new int[] {Resource.STRING_DAILY_TUTORIAL_TEXT_PAGE1.getID(), 
                        Resource.STRING_DAILY_TUTORIAL_TEXT_PAGE2.getID(),
                        Resource.STRING_DAILY_TUTORIAL_TEXT_PAGE3.getID(),
                        Resource.STRING_DAILY_TUTORIAL_TEXT_PAGE4.getID()}, 
             
             new int[] {Resource.DRAWABLE_DAILY_TUTORIAL_PAGE1.getID(), 
                        Resource.DRAWABLE_DAILY_TUTORIAL_PAGE2.getID(),
                        Resource.DRAWABLE_DAILY_TUTORIAL_PAGE3.getID(),
                        Resource.DRAWABLE_DAILY_TUTORIAL_PAGE4.getID()},
             
             startPage, width);
    }
    
    /**
     * Does nothing while a dialog is already open, so the arguments of a second call are dropped
     * instead of replacing the pages on screen.
     */
    static public void show(int tutorialTitleID, int[] pageTextIDs, int[] pageGraphicIDs, int startPage, int width)
    {
        if (tutorial == null) {
            tutorial = new DailyStyleTutorial();
            tutorial.showTutorial(tutorialTitleID, pageTextIDs, pageGraphicIDs, startPage, width);
        }
    }
    
    
    static public boolean isShowing()
    {
        return (tutorial != null);
    }

    
    static public void dismiss()
    {
        if (tutorial != null) {
            tutorial.dismissTutorial();
        }
    }
    
    
    /**
     * Re-applies the layout of the open dialog; contentWidth is kept from show(), so the sizes
     * come out the same and the popup is refreshed against the new screen.
     */
    static public void onSizeChanged()
    {
        if (tutorial != null) {
            tutorial.layoutViews();
        }
    }
    
    
    /*
     *  ------------------------------------------------
     *  Instance implementation
     *  ------------------------------------------------
     */
    
    
    private DailyStyleTutorial()
    {
    }
    
    
    /**
     * Copies the arguments into fields before any view exists, because initViews, layoutViews and
     * setupCurrentPage all read them; those three must run in this order, since layout and page
     * setup use the views initViews creates.
     */
    public void showTutorial(int tutorialTitleID, int[] pageTextIDs, int[] pageGraphicIDs, int startPage, int width)
    {
        titleID = tutorialTitleID;
        this.pageTextIDs = pageTextIDs;
        this.pageGraphicIDs = pageGraphicIDs;
        currPage = startPage;
        contentWidth = width;
        
        try {
            rootLayout = new FrameLayout(SFLApp.getContext());
            rootLayout.setBackgroundColor(BLOCKING_BACKGROUND_COLOR);
            
            // Full-screen and not focusable; the dimmed root fills it, so it covers the whole
            // activity.
            popupWindow = new PopupWindow(rootLayout, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, false);
            popupWindow.setAnimationStyle(Resource.STYLE_DAILY_TOAST_FADE.getID());
            // Anchored at the decor view's origin, which needs the main activity's window; a
            // failure here or in the steps below falls into the catch.
            popupWindow.showAtLocation(SFLApp.getMainActivity().getWindow().getDecorView(), Gravity.NO_GRAVITY, 0, 0);
           
            initViews();
            layoutViews();
            setupCurrentPage();
        }
        catch (Throwable tr) {
            // On any failure the partly built popup is dismissed and the static instance cleared,
            // so a later show() can try again.
            Log.e("DailyStyleTutorial", "Exception", tr);
            dismissTutorial();
        }
    }

    
    /**
     * Creates each view once and adds it to the absolute-position content layout; sizes and
     * positions are set by layoutViews, and the page text, image and button states by
     * setupCurrentPage.
     */
    private void initViews()
    {
        contentLayout = new AbsoluteLayout(SFLApp.getContext());
        contentLayout.setBackgroundResource(Resource.DRAWABLE_DAILY_TUTORIAL_BACKGROUND.getID());
        rootLayout.addView(contentLayout);
       
        closeButton = new MWRoundedView(SFLApp.getContext());
        closeButton.setImage(Resource.DRAWABLE_CLOSE_X_UP.getID(), true);
        closeButton.setImageZoom(-.4f);
        // The close button and the Done button both end the tutorial the same way, through
        // dismissTutorial.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { dismissTutorial(); }
        });
        contentLayout.addView(closeButton);
        
        titleIcon = new ImageView(SFLApp.getContext());
        titleIcon.setImageResource(Resource.DRAWABLE_DAILY_TUTORIAL_INFO.getID());
        titleIcon.setScaleType(ScaleType.FIT_XY);
        contentLayout.addView(titleIcon);
        
        titleText = new TextView(SFLApp.getContext());
        titleText.setGravity(Gravity.CENTER);
        titleText.setIncludeFontPadding(false);
        titleText.setTextColor(Color.WHITE);
        // The title is set once from its resource ID; changing pages never touches it.
        titleText.setText(titleID);
        contentLayout.addView(titleText);
        
        mainText = new TextView(SFLApp.getContext());
        mainText.setIncludeFontPadding(false);
        mainText.setTextColor(Color.WHITE);
        contentLayout.addView(mainText);
        
        mainGraphic = new ImageView(SFLApp.getContext());
        mainGraphic.setScaleType(ScaleType.FIT_CENTER);
        contentLayout.addView(mainGraphic);
        
        navLeftButton = new MWRoundedView(SFLApp.getContext());
        navLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { onNavLeftClicked(); }
        });
        contentLayout.addView(navLeftButton);
        
        navRightButton = new MWRoundedView(SFLApp.getContext());
        navRightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { onNavRightClicked(); }
        });
        contentLayout.addView(navRightButton);
        
        pageText = new TextView(SFLApp.getContext());
        pageText.setGravity(Gravity.CENTER);
        pageText.setTextColor(Color.WHITE);
        contentLayout.addView(pageText);
        
        doneButton = new MWRoundedView(SFLApp.getContext());
        doneButton.setText(Resource.STRING_DONE.getID());
        // Done swaps its background and text colors between the two states given.
        doneButton.setBackgroundColors(DailyStyleScreen.DONE_BUTTON_BLUE, Color.WHITE, 0);
        doneButton.setTextColors(Color.WHITE, DailyStyleScreen.DONE_BUTTON_BLUE, 0);
        doneButton.setTextSizePercentage(.55f);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { dismissTutorial(); }
        });
        
        contentLayout.addView(doneButton);
        
        //Set the sound setting of the button
        doneButton.setSoundEffectsEnabled(SFLApp.isSoundsEnabled());
        navLeftButton.setSoundEffectsEnabled(SFLApp.isSoundsEnabled());
        navRightButton.setSoundEffectsEnabled(SFLApp.isSoundsEnabled());
        closeButton.setSoundEffectsEnabled(SFLApp.isSoundsEnabled());
    }
    
    
    /**
     * Places every child from contentWidth alone: the content is square and each size is a
     * fraction of the width. An exception is logged and leaves the remaining views where they
     * were. Worked at width 800: close button 100 square at (672, 28); title band 80 high at y 56;
     * main text 640x164 at (80, 152); graphic 616x236 at (92, 316); nav row 128 high at y 584.
     */
    private void layoutViews()
    {
        try {
            contentHeight = contentWidth;
            
            contentLayout.setLayoutParams(new LayoutParams(contentWidth, contentHeight, Gravity.CENTER));
            
            //------------- Close Button --------------
            
            float cbDim = contentWidth * .125f;
            float cbPad = contentWidth * .035f;
            // Right-aligned, with the same padding from the top and right edges.
            setFrame(closeButton, contentWidth - cbPad - cbDim, cbPad, cbDim, cbDim);
            
            //------------- Title Area --------------
            
            float titleH = contentHeight * .100f;
            float titleY = contentHeight * .070f;
            float titleIconW = titleH;
            // Width left for the title after its icon and the close button; at 800 wide this is
            // (800 - 80 - 100) * .82 = 508.4 px, so the centered title stays clear of the close
            // button.
            float titleMaxW = (contentWidth - titleIconW - cbDim) * .820f;
            
            // Shrinks the title text until it fits titleMaxW, starting from 7% of the height; the
            // view is then measured unconstrained so its real width can be used to center it.
            Shared.shrinkTextToFit(0, contentHeight * .07f, titleMaxW, new TextView[] {titleText});
            titleText.measure(0, 0);
            float titleTextW = titleText.getMeasuredWidth();
            float titleTextX = (contentWidth - titleTextW) / 2;
            setFrame(titleText, titleTextX, titleY, titleTextW, titleH);
          
            // The icon sits left of the centered title with a gap of a fifth of the icon width, so
            // its x depends on the title's measured width.
            float titleIconX = titleTextX - titleIconW * 1.2f;
            setFrame(titleIcon, titleIconX, titleY, titleIconW, titleIconW);
            
            //------------- Main Text Area --------------
            
            float mainTextH = contentHeight * .50f;
            float mainTextW = contentWidth * .80f;
            // Only the top 41% of the 50% main band holds text; the graphic takes the rest,
            // directly below.
            float paperH = mainTextH * .41f;
            float mainTextX = (contentWidth - mainTextW) / 2;
            float mainTextY = titleY + titleH * 1.2f;
            setFrame(mainText, mainTextX, mainTextY, mainTextW, paperH);
         
            float mtSz = contentHeight * .051f;
            
            // German and Russian page text is set 13% smaller, e.g. 40.8 px becomes about 35.5 px
            // at 800 wide.
            if (DeviceLanguage.isGerman() || DeviceLanguage.isRussian()) { mtSz *= .87f; }
            mainText.setTextSize(TypedValue.COMPLEX_UNIT_PX, mtSz);
            
            float mainGraphicW = contentWidth * 0.77f;
            float mainGraphicH = mainTextH - paperH;
            float mainGraphicX = (contentWidth - mainGraphicW) / 2;
            float mainGraphicY = mainTextY + paperH;
            setFrame(mainGraphic, mainGraphicX, mainGraphicY, mainGraphicW, mainGraphicH);
            
            //------------- Navigation Area --------------
            
            float navH = contentHeight * .16f;
            float navY = contentHeight * .73f;
            
            // Arrow images are chosen only on the first layout; later layouts reuse them even if
            // navH changes.
            if(navLeftButton.getNormalBitmap() == null)
            {
                int[] desired = {52,79,110,140};
                // Picks one of the bundled arrow heights for the nav row height; the result is
                // spliced into the drawable names, e.g. "daily_nav_left_up_110".
                int found = Shared.getBestSizeForDrawable(desired, (int) navH);
                
                navLeftButton.setImages(
                    Shared.getDrawableID(SFLApp.getContext(), "daily_nav_left_up_" + found),
                    Shared.getDrawableID(SFLApp.getContext(), "daily_nav_left_down_" + found));
                navRightButton.setImages(
                    Shared.getDrawableID(SFLApp.getContext(), "daily_nav_right_up_" + found),
                    Shared.getDrawableID(SFLApp.getContext(), "daily_nav_right_down_" + found));
            }
            
            Bitmap arrowBmp = navLeftButton.getNormalBitmap();
            
            // Arrow width follows the chosen bitmap's aspect ratio at the nav height, e.g. a
            // 55x110 bitmap with navH 128 gives a 64 px wide button; both arrows use the left
            // bitmap's ratio.
            float arW = arrowBmp.getWidth() / (float) arrowBmp.getHeight();
           
            float navLeftW = navH * arW;
            float navLeftX = contentWidth * 0.18f;
            float navRightW = navLeftW;
            // The arrows are inset 18% from each side; at width 800 with 64 px arrows they sit at
            // x 144 and 592.
            float navRightX = contentWidth * 0.82f - navRightW;
            
            setFrame(navLeftButton, navLeftX, navY, navLeftW, navH);
            setFrame(navRightButton, navRightX, navY, navRightW, navH);
            
            // The page counter fills the gap between the arrows, e.g. from 208 to 592, 384 wide.
            float lMargin = navLeftX + navLeftW;
            float rMargin = navRightX;
            float ptW = rMargin - lMargin;
            float ptH = navH;
            float ptY = navY;
            
            pageText.setTextSize(TypedValue.COMPLEX_UNIT_PX, contentHeight * .065f);
            setFrame(pageText, lMargin, ptY, ptW, ptH);
            
            doneButton.setTextSizePercentage(.45f);
            doneButton.setRounded(contentWidth * .02f, false);
            
            float doneButtonW = contentWidth * .24f;
            // Centers Done on the right arrow, which it replaces on the last page: a 64 px arrow
            // at 592 and a 192 px button give x = 592 - (192 - 64) / 2 = 528, so both centers are
            // at 624.
            float doneButtonX = rMargin - (doneButtonW - navRightW) / 2;
            
            setFrame(doneButton, doneButtonX, navY, doneButtonW, navH);
            // Applies the new layout to the popup that is already showing.
            Shared.updatePopupWindow(popupWindow);
        } 
        catch (Throwable tr) {
            Log.i("DailyStyleTutorial", "Exception", tr);
        }
    }
    
    
    /**
     * Clamps currPage to the valid range, then shows that page's text, image and counter. The left
     * arrow is disabled on the first page. On the last page the right arrow is hidden (INVISIBLE,
     * so it keeps its space) and Done appears in its place. Example: with 4 pages, startPage 7 is
     * clamped to 3, which shows "4/4" and Done.
     */
    private void setupCurrentPage()
    {
        int last = pageTextIDs.length - 1;
        
        if (currPage < 0) {
            currPage = 0;
        }
        else if (currPage > last) {
            currPage = last;
        }
        
        setCurrPageText();
        mainGraphic.setImageResource(pageGraphicIDs[currPage]);
        // The counter is one-based, e.g. index 1 of 4 pages shows "2/4".
        pageText.setText(String.format("%d/%d", currPage + 1, pageTextIDs.length));
        
        navLeftButton.setEnabled(currPage > 0);
      
        boolean onLast = (currPage >= pageTextIDs.length - 1);
        
        navRightButton.setVisibility(onLast ? View.INVISIBLE : View.VISIBLE); 
        doneButton.setVisibility(!onLast ? View.INVISIBLE : View.VISIBLE); 
    }

    
    /**
     * Builds the page text from white and highlight-colored segments split on pairs of
     * HIGHLIGHT_KEY. Trace for "Tap $H$Start$H$ now": the first marker is at 4 and its partner at
     * 12, so "Tap " goes in white, "Start" (7 to 12) is highlighted, and currIndex moves to 15;
     * the next search finds no marker, so " now" is appended in white and the loop ends.
     */
    private void setCurrPageText()
    {
        try {
            String text;
            int    currIndex = 0;
            
            text = SFLApp.getContext().getString(pageTextIDs[currPage]);
            
            // Text without any marker is set whole, with no spans.
            if (text.indexOf(HIGHLIGHT_KEY) < 0) {
                mainText.setText(text);
            }
            else {
                int startIndex;
                int endIndex;
                
                // Clears the view first, since each segment is appended to what it already holds.
                mainText.setText("");
                
                do {
                    startIndex = text.indexOf(HIGHLIGHT_KEY, currIndex);
                    // When startIndex is -1 this search still runs, but its result is not used on
                    // that pass.
                    endIndex = text.indexOf(HIGHLIGHT_KEY, startIndex + HIGHLIGHT_KEY.length());
                    
                    if (startIndex >= 0) {
                        addSpanToMainText(text.substring(currIndex, startIndex), Color.WHITE);
                        currIndex = startIndex + HIGHLIGHT_KEY.length();
                        addSpanToMainText(text.substring(currIndex, endIndex), HIGHLIGHT_COLOR);
                        currIndex = endIndex + HIGHLIGHT_KEY.length();
                    }
                    else {
                        // No opening marker is left, so the rest after the last closing marker
                        // goes in white, possibly as an empty string.
                        addSpanToMainText(text.substring(currIndex, text.length()), Color.WHITE);
                    }
                } while (startIndex >= 0);
            }
        }
        catch (Throwable tr) {
            // On any failure, e.g. an opening marker with no partner making substring throw on
            // endIndex -1, the raw string resource is shown with its markers in place.
            mainText.setText(pageTextIDs[currPage]);
        }
    }
    
    
    /**
     * Wraps the whole segment in a single color span and appends it, so the view's text grows one
     * segment at a time.
     */
    private void addSpanToMainText(String text, int color)
    {
        Spannable span = new SpannableString(text);
        span.setSpan(new ForegroundColorSpan(color), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            
        mainText.append(span);
    }
    
    
    private void onNavLeftClicked()
    {
        currPage--;
        setupCurrentPage();
    }
    
    
    private void onNavRightClicked()
    {
        currPage++;
        setupCurrentPage();
    }
    
    
    /**
     * Closes the popup and clears the static instance, so isShowing turns false and show() can
     * open a new dialog.
     */
    public synchronized void dismissTutorial()
    {
        // Failures while dismissing the popup are ignored
        try {
            if (popupWindow != null) {
                popupWindow.dismiss();
            }
            
            // Cleared even when no popup was ever created, so a failed open does not block later
            // show() calls.
            tutorial = null;
        } 
        catch (Throwable tr) {}
    }
    
    
    /**
     * Positions a child of the AbsoluteLayout content by its top-left corner and size in pixels;
     * null views are skipped.
     */
    protected void setFrame(View view, int left, int top, int width, int height)
    {
        if (view != null) {        
            view.setLayoutParams(
                    new AbsoluteLayout.LayoutParams(width, height, left, top));
        }
    }
  

    /**
     * Rounds each value on its own, so a right edge computed in floats can differ by one pixel
     * from the rounded left plus the rounded width.
     */
    protected void setFrame(View view, float left, float top, float width, float height)
    {
        setFrame(view, 
                 Math.round(left), Math.round(top), 
                 Math.round(width), Math.round(height));
    }
    
    
}
