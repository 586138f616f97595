/*
 * Static coordinator for the tutorial flow. It holds the live page, the page number, the expected
 * card and the toolbar and undo locks, and it hands page cycling and layout to TutorialHelper.
 * setupOnBoardingResourceIds passes resource ids to OnBoardingPage. setupOnBoardingPages then
 * stores the context in both classes, builds the page and a Handler, and lets TutorialHelper
 * switch to the starting page. endOnBoardingProcess undoes this. Many methods swallow any
 * Throwable, so with no page they quietly return defaults or do nothing.
 */
package com.cyreno.tools;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;

import com.cyreno.freecell.Card;
import com.cyreno.freecell.FreeCell;
import com.cyreno.freecell.MWView;
import com.cyreno.freecell.TutorialHelper;

public class OnBoardingManager {

    /**
     * Shared with TutorialHelper.context; it is set during setup and nulled at the end, so
     * setupAccessSettingsPage fails silently in its catch if it runs with no context.
     */
    private static Context context;
    public static OnBoardingPage currentPage;
    /**
     * Page 0 is the settings-access page that overlayClicked and updateTutorialToolbarPages single
     * out, and -1 marks an ended tutorial.
     */
    public static int currentPageNumber = 1;
    private static int TUTORIAL_SETTINGS_STRING_ID;
    public static Handler handler;
    public static boolean lockToolbar = false;
    /**
     * Indexed by currentPageNumber + 1 in createCanvasPage, so page numbers up to 19 fit; every
     * entry is reset to false on each setup.
     */
    public static boolean[] undoEnabled = new boolean[21];
    public static boolean setupComplete = false;
    public static boolean landscape = false;
    /**
     * -1 means no expected card; createCanvasPage sets both values, and clearPageVariables resets
     * them.
     */
    public static int cardSuit = -1;
    public static int cardRank = -1;
    
    public static void setupOnBoardingResourceIds(int bubbleH, int bubbleV, int overlayBase, int finger, int tutorialSettingsMessageId){
    	OnBoardingPage.setupResourceIds(bubbleH, bubbleV, overlayBase, finger);
    	TUTORIAL_SETTINGS_STRING_ID = tutorialSettingsMessageId;
    }

    /**
     * setupComplete becomes true only after TutorialHelper.switchPage has returned without
     * throwing.
     */
    public static void setupOnBoardingPages(Context c, int w, int h, int initialPageToSetup) {
    	
    	context = c;
    	TutorialHelper.context = c;
    	
    	currentPageNumber = initialPageToSetup;
        currentPage = new OnBoardingPage(context, w, h);
        lockToolbar = true;
        handler = new Handler();

        for (int i = 0; i < undoEnabled.length; i++) {
            undoEnabled[i] = false;
        }
        
        // Only width greater than height counts as landscape, so an 800x800 size is treated as
        // portrait.
        if (w > h) landscape = true;
        else landscape = false;
        
        TutorialHelper.switchPage();
        setupComplete = true;
    }
    
    
    public static void onSizeChanged(int w, int h)
    {
        // Does nothing before setup or after the tutorial has ended, when no page exists.
        if (currentPage != null) {
            currentPage.onSizeChanged(w, h);
            
            if (w > h) landscape = true;
            else landscape = false;
            
            TutorialHelper.switchPage();
        }
    }

    public static void cycleToNextPage(boolean doOffset) {
        TutorialHelper.cycleToNextPage(doOffset);
    }

    public static boolean cycleToPreviousPage()
    {        
        return TutorialHelper.cycleToPreviousPage();
    }

    /**
     * 
     * @return one of the on-boarding event group layouts
     */
    public static View getPagesRootLayout() {

        View v = null;

        // With no page the call throws, the Throwable is swallowed, and null is returned.
        try {
            v = currentPage.getPagesRootLayout();
        } catch (Throwable e) {}

        return v;
    }
    
    
    public static void bringOnBoardingToFront()
    {   
        if (currentPage != null) {
            currentPage.bringRootToFront();
        }
    }
    
    
    public static void endOnBoardingProcess()
    {
    	// Contexts are cleared outside the try so they are dropped even if hiding the page or
    	// ending the game view throws; setupComplete is also reset either way.
    	context = null;
    	TutorialHelper.context = null;
    	
        try {
        	
            lockToolbar = false;
            currentPageNumber = -1;

            currentPage.hidePage();
            FreeCell.mwview.endOnBoarding();
            
            currentPage = null;
            handler = null;
            
        } catch (Throwable e) {}
        setupComplete = false;
    }

    /**
     * 
     * @return visibility of overlay elements
     */
    public static boolean overlayIsVisible() {
        boolean overlayIsVisible = false;
        // Reports false when no page exists, because the failing call is swallowed.
        try {
            overlayIsVisible = currentPage.overlayIsVisible();
        } catch (Throwable e) {}
        return overlayIsVisible;
    }
    
    public static boolean correctCardClicked(Card c) {
        if (c.getSuit() == cardSuit && c.getRank() == cardRank)
        {
            return true;
        }
        else return false;
    }
    
    public static boolean isCorrectFoundationDest(int foundationIdx) {
        
        // Outside the tutorial any foundation is accepted; during it only the tutorial's target
        // stack is, e.g. foundation 2 matches destStackIndex 14.
        if (!MWView.onBoardingInProgress) return true;
        else {
            
            // Foundation stacks start at stack index 12
            if (foundationIdx + 12 == TutorialHelper.destStackIndex) return true;
            else return false;
        }
    }
    
    public static boolean isCorrectTableauDest(int tableauIdx) {
        
        if (!MWView.onBoardingInProgress) return true;
        else {
            
            // Tableau stacks start at stack index 0
            if (tableauIdx + 0 == TutorialHelper.destStackIndex) return true;
            else return false;
        }
    }
    
    
    public static boolean isCorrectFreeCellDest(int freeCellIdx) {
        
        // Free cell 1 maps to stack index 9 when compared with the tutorial's destination.
        if (!MWView.onBoardingInProgress) return true;
        else {
            
            // Free cells start at stack index 8
            if (freeCellIdx + 8 == TutorialHelper.destStackIndex) return true;
            else return false;
        }
    }
    
    /**
     * Clears variables for current on-boarding page
     */
    public static void clearPageVariables() {
        // Without a page only the expected card is reset.
        if(currentPage != null) {
            currentPage.setHighlightRect(null);
            currentPage.clearBracketVariables();
            currentPage.setOverlayContainerBottomOffset(0);
        }
        
        cardSuit = -1;
        cardRank = -1;        
    }

    /**
     *
     * @param text
     *            string to be displayed for the current Overlay
     * @param button
     *            text to be displayed on the "Continue" button
     * @param rect
     *            RectF containing the UI element to be 'highlighted' on screen
     */
    public static void createOverlayPage(CharSequence text, String button, RectF rect) {

        currentPage.setOverlayText(text);
        currentPage.setButtonText(button);
        currentPage.setHighlightRect(rect);
    }

    public static void showOverlayPage() {
        showOverlayPage(false, 0);
    }

    public static void showOverlayPage(boolean renderBrackets, int toolbarHeight) {

            // The overlay is invalidated before it is shown; the bracket container is measured
            // afterwards, using the toolbar height.
            currentPage.invalidateOverlayView();
            currentPage.showOverlayGroup();
            if (renderBrackets)
            {
                currentPage.measureContainerView(toolbarHeight);
            }
    }

    /**
     *
     * @param text
     *            string to be displayed for the current page in its context
     */
    public static void createCanvasPage(CharSequence text, Card c) {

        currentPage.setCanvasText(text);
        
        cardSuit = c.getSuit();
        cardRank = c.getRank();
        
        // Enables undo for the next page number, e.g. on page 3 this sets undoEnabled[4].
        undoEnabled[currentPageNumber + 1] = true;
    }

    public static void showCanvasPage() {
        currentPage.showCanvasGroup();
    }
    
    public static void setupAccessSettingsPage()
    {
        // Any failure, including a null context or page, is swallowed, leaving the toolbar
        // unlocked.
        try {
        	
            lockToolbar = false;
            
            TutorialHelper.showToolbar(false);
            updateTutorialToolbarPages();
            
            currentPage.setClearCenterText(context.getString(TUTORIAL_SETTINGS_STRING_ID));
            currentPage.showClearCenterTextGroup();

            // The handler is null after endOnBoardingProcess, so one is recreated here.
            if (handler == null) handler = new Handler();
            // Removing first keeps at most one pending end, so repeated calls restart the 6000 ms
            // countdown instead of stacking ends.
            handler.removeCallbacks(endOnBoardingProcessRunnable);
            handler.postDelayed(endOnBoardingProcessRunnable, 6000);
            
        } catch (Throwable e) {}
    }
    
    public static void showAccessTutorialInSettingsPage()
    {
        // Page 0 is the settings-access page that clearAndSwitchPage then renders.
        currentPageNumber = 0;
        TutorialHelper.clearAndSwitchPage();
    }
    
    /** 
     * A simple method to update the tutorial's rendered toolbar-based overlays
     */
    public static void updateTutorialToolbarPages()
    {
        if (TutorialHelper.toolbarUpdateNeeded()) {
            try {
                currentPage.setHighlightRect(null);
                
                int toolbarHeight = TutorialHelper.getToolbarHeight();
                currentPage.setOverlayContainerBottomOffset(toolbarHeight);
                currentPage.invalidateOverlayView();
                currentPage.showOverlayGroup();

                Rect rect = TutorialHelper.getToolbarButtonRect();
                Drawable icon = TutorialHelper.getToolbarButtonDrawable(); 
                
                // On the settings-access page the centre text is shown again on top of the toolbar
                // overlay.
                if (currentPageNumber == 0)
                {
                    currentPage.showClearCenterTextGroup(); 
                }
                
                if (rect != null)
                {
                    // The last offset is the gap from the button's bottom to the toolbar height,
                    // e.g. a toolbar of 120 and a bottom of 100 give 20.
                    currentPage.resizeIcons(rect.width(), rect.height(), rect.left, toolbarHeight - rect.bottom, icon); 
                    currentPage.showIconGroup();
                }
                
            } catch (Throwable e) {}
        }
    }

    private static Runnable endOnBoardingProcessRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            endOnBoardingProcess();
        }
    };

    public static void overlayClicked()
    {  
        if (currentPageNumber == 0) {       // Settings-access page: end now instead of waiting for the delayed end
            if (handler == null) handler = new Handler();
            // Cancelling the pending end stops the delayed runnable from ending the tutorial a
            // second time after this call.
            handler.removeCallbacks(endOnBoardingProcessRunnable);
            endOnBoardingProcess();
        }
    }

    /**
     * Utility function that renders the given words bold and green within the original text
     *
     * @param original text to style
     * @param boldWords words to highlight
     * @return the styled text
     */
    public static SpannableStringBuilder applyBoldToText(String original, String[] boldWords)
    {
        // If styling throws, an unstyled copy of the original text is returned instead.
        SpannableStringBuilder retVal = null;

        try{
            retVal = new SpannableStringBuilder();

            // With a null or empty word list the text is returned without styling.
            if (boldWords != null && boldWords.length > 0) {
                
                retVal.append(original);

                for( String boldWord : boldWords ) {
                
                    // Blank words are skipped, since an empty word would otherwise be found at
                    // index 0.
                    if( !boldWord.trim().equals("") ) {
                        
                        // Only the first occurrence is styled; "card" in "Tap the card" gives the
                        // span 8 to 12.
                        int startSpan = original.indexOf( boldWord );
                        int endSpan = startSpan + boldWord.length();
                        
                        if( startSpan >= 0 ){
                        	retVal.setSpan(new StyleSpan(Typeface.BOLD), startSpan, endSpan, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            retVal.setSpan(new ForegroundColorSpan(Color.GREEN), startSpan, endSpan, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                    }
                }
            }
            else {
                retVal.append(original);
            }
        } catch (Throwable e) {
            retVal = new SpannableStringBuilder();
            retVal.append(original);
        }

        return retVal;
    }
}
