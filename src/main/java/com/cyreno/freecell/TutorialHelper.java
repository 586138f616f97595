/*
 * Runs the FreeCell tutorial by stepping OnBoardingManager.currentPageNumber forward and back and
 * rebuilding the page for each number. A page is either an overlay that brackets a board region,
 * or a canvas page that highlights one scripted card move. Navigation clears the page variables,
 * changes the page number, and then switchPage calls the matching setupPageN. Backward steps and
 * delayed forward steps run through a Handler after 300 ms. Board stacks come from FreeCell.mwview
 * through one flat index space, with free cells offset by 8 and foundations by 12. Most view calls
 * catch any Throwable, so a missing view or context leaves a page unbuilt instead of crashing.
 */
package com.cyreno.freecell;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.util.Log;

import com.cyreno.tools.OnBoardingManager;

//// FreeCell Tutorial Pages

public class TutorialHelper
{
    /**
     * Supplies string resources to every setupPageN and must be set before switchPage runs; if it
     * is null, the dereference is caught inside the setup method and the page is simply not built.
     */
    public static Context context;
    /**
     * Forward cycling increments the page only while the current number is below this value; at or
     * above it, cycleToNextPage ends the tutorial.
     */
    public final static int totalPages  	       = 19;
    public final static int ACCESS_SETTINGS_PAGE   = 0;
    /**
     * On this page the toolbar is unlocked and shown, and the toolbar button rect and drawable
     * getters can return non-null values.
     */
    public final static int HINT_BUTTON_PAGE 	   = 16;
    /**
     * cycleToPreviousPage does nothing on this page, and cycleToNextPage ends the tutorial from
     * the page just before it.
     */
    public final static int EMPTY_TABLEAU_PAGE 	   = 18;

    /**
     * Number of cards the current canvas page moves, counted from the top of the source stack;
     * clearPageVariables sets it to -1 to mark that no move is active.
     */
    private static int moveCount       = 0;

    private static int sourceStackIndex = -1;
    /**
     * Flat stack index of the expected destination on the current canvas page, for example 12 to
     * 15 for foundations, or -1 when the page has no scripted move.
     */
    public static int destStackIndex   = -1;

    public static void showToolbar(boolean animate)
    {
        // mwview may be null or not ready; any failure is ignored so the tutorial carries on
        // without the toolbar change.
        try
        {
            FreeCell.mwview.showToolbar(animate);
        }
        catch (Throwable t)
        {

        }
    }

    public static int getToolbarHeight()
    {
        int toolbarHeight = 0;
        try
        {
            toolbarHeight = FreeCell.mwview.getToolbarHeight();
        }
        catch (Throwable t)
        {

        }
        // Stays 0 when the view is missing or throws, so callers get a zero height rather than an
        // exception.
        return toolbarHeight;
    }

    private static CardStack getTableauStack(int index)
    {
        CardStack stack = null;
        try
        {
            stack = FreeCell.mwview.getCardStack(index);
        }
        catch (Throwable t)
        {

        }
        // Null on failure; a setup page that then calls size() on it throws, and its own catch
        // abandons that page.
        return stack;
    }

    private static CardStack getFoundationStack(int index)
    {
        CardStack stack = null;
        try
        {
            // Foundations start at flat index 12, so getFoundationStack(2) reads index 14, the
            // value setupPage8 and setupPage11 store in destStackIndex.
            stack = FreeCell.mwview.getCardStack(index + 12);
        }
        catch (Throwable t)
        {

        }
        return stack;
    }

    private static CardStack getCellStack(int index)
    {
        CardStack stack = null;
        try
        {
            // Free cells start at flat index 8, so getCellStack(0) is index 8, matching
            // destStackIndex on setupPage10 and sourceStackIndex on setupPage13.
            stack = FreeCell.mwview.getCardStack(index + 8);
        }
        catch (Throwable t)
        {

        }
        return stack;
    }

    public static Rect getToolbarButtonRect()
    {
        Rect rect = null;
        try
        {
            // Only the hint page exposes toolbar button 0; on every other page, or if the view
            // throws, the result stays null.
            if (OnBoardingManager.currentPageNumber == HINT_BUTTON_PAGE)
            {
                rect = FreeCell.mwview.getToolbarButtonRect(0);
            }
        }
        catch (Throwable t)
        {

        }
        return rect;
    }

    public static Drawable getToolbarButtonDrawable()
    {
        Drawable drawable = null;
        try
        {
            // Gated on the hint page like getToolbarButtonRect; on any other page it returns null.
            if (OnBoardingManager.currentPageNumber == HINT_BUTTON_PAGE)
            {
                drawable = FreeCell.mwview.getToolbarButtonDrawable(0);
            }
        }
        catch (Throwable t)
        {

        }
        return drawable;
    }

    /**
     * Delay in milliseconds before a posted page change runs; it is used both for delayed forward
     * cycling and for every backward step.
     */
    private final static int CYCLE_PAGE_DELAY = 300;

    private static Runnable cycleToNextPageRunnable =
            new Runnable()
            {
                public void run()
                {
                    // Takes the immediate branch once the delay has elapsed, which clears the page
                    // variables a second time before advancing.
                    cycleToNextPage(false);
                }
            };

    /**
     * With useDelay the advance is only scheduled and the method returns at once; without it the
     * page changes now. The handler is created lazily with new Handler(), so the first call needs
     * a thread with a Looper.
     */
    public static void cycleToNextPage(boolean useDelay)
    {
        // Clearing first drops the old page's move data even while a delayed advance is still
        // pending.
        clearPageVariables();

        if (useDelay)
        {
            if (OnBoardingManager.handler == null)
            {
                OnBoardingManager.handler = new Handler();
            }
            OnBoardingManager.handler.postDelayed(cycleToNextPageRunnable, CYCLE_PAGE_DELAY);
        }
        else
        {
            // From page 17 the tutorial ends here instead of advancing to EMPTY_TABLEAU_PAGE.
            if (OnBoardingManager.currentPageNumber == EMPTY_TABLEAU_PAGE-1)
            {
                OnBoardingManager.endOnBoardingProcess();
            }
            else if (OnBoardingManager.currentPageNumber < totalPages)
            {
                // Any page below totalPages advances by one, so page 15 becomes 16 and setupPage16
                // unlocks the toolbar. The old highlight and hint state are cleared first so they
                // do not carry over to the next page.
                if (FreeCell.mwview != null)
                {
                    FreeCell.mwview.clearOnBoardingHighlight();
                    FreeCell.mwview.clearOnBoardingHintVariables();
                }

                OnBoardingManager.currentPageNumber++;
                TutorialHelper.switchPage();
            }
            else
            {
                // A page number at or above totalPages ends the tutorial instead of incrementing.
                OnBoardingManager.endOnBoardingProcess();
            }
        }
    }

    private static Runnable cycleToPreviousPageRunnable =
            new Runnable()
            {
                public void run()
                {
                    // By the time this runs, cycleToPreviousPage has already decremented the page
                    // number, so this only rebuilds the current page.
                    TutorialHelper.clearAndSwitchPage();
                }
            };

    /**
     * Returns the undo flag of the page being left, read before the decrement. Returns false on
     * page 0, page 1 and EMPTY_TABLEAU_PAGE, where no step back happens.
     */
    public static boolean cycleToPreviousPage()
    {
        boolean undoEnabled = false;

        if (OnBoardingManager.currentPageNumber >= 1 && OnBoardingManager.currentPageNumber != EMPTY_TABLEAU_PAGE)
        {
            // From page 1, stepping back offers to exit the tutorial instead of returning to the
            // settings page.
            if (OnBoardingManager.currentPageNumber == 1)
            {
                try
                {
                    FreeCell.mwview.promptExitTutorial();
                }
                catch (Throwable t)
                {

                }
            }
            else
            {
                // Indexed before the decrement, so leaving page 5 reports undoEnabled[5].
                undoEnabled = OnBoardingManager.undoEnabled[OnBoardingManager.currentPageNumber];

                OnBoardingManager.currentPageNumber--;
                // Pages before the hint page run with the toolbar locked and hidden, so stepping
                // back from 16 to 15 reverses what setupPage16 did.
                if (OnBoardingManager.currentPageNumber < HINT_BUTTON_PAGE)
                {
                    OnBoardingManager.lockToolbar = true;
                    FreeCell.mwview.hideToolbar(false);
                    OnBoardingManager.currentPage.hideIconGroup();
                }

                if (OnBoardingManager.handler == null)
                {
                    OnBoardingManager.handler = new Handler();
                }
                // Removing any pending rebuild first means several quick back presses leave only
                // one pending clearAndSwitchPage, which builds whatever page the counter has
                // reached.
                OnBoardingManager.handler.removeCallbacks(cycleToPreviousPageRunnable);
                OnBoardingManager.handler.postDelayed(cycleToPreviousPageRunnable, CYCLE_PAGE_DELAY);
            }
        }

        return undoEnabled;
    }

    public static void clearAndSwitchPage()
    {
        // Highlight and hint state are cleared only when the view exists, but the page is rebuilt
        // in either case.
        if (FreeCell.mwview != null)
        {
            clearPageVariables();
            FreeCell.mwview.clearOnBoardingHighlight();
            FreeCell.mwview.clearOnBoardingHintVariables();
        }
        switchPage();
    }

    public static void clearPageVariables()
    {
        moveCount = -1;
        sourceStackIndex = -1;
        destStackIndex   = -1;

        // Also clears the page state held by OnBoardingManager, so both sides reset together.
        OnBoardingManager.clearPageVariables();
    }

    public static void switchPage()
    {
        try
        {
            // Every page starts from cleared move and page variables, whichever navigation path
            // led here.
            clearPageVariables();
            switch (OnBoardingManager.currentPageNumber)
            {
                case 0:		// Access Settings
                    OnBoardingManager.setupAccessSettingsPage();
                    break;
                case 1:		// Foundations
                    setupPage1();
                    break;
                case 2:		// Aces
                    setupPage2();
                    break;
                case 3: 	// 2D
                    setupPage3();
                    break;
                case 4: 	// Tableau
                    setupPage4();
                    break;
                case 5: 	// Straight move (4S -> 5D)
                    setupPage5();
                    break;
                case 6: 	// Ace -> Foundation
                    setupPage6();
                    break;
                case 7: 	// JS -> QD
                    setupPage7();
                    break;
                case 8: 	// AS -> Foundation
                    setupPage8();
                    break;
                case 9:		// Cells
                    setupPage9();
                    break;
                case 10: 	// 2H -> cell
                    setupPage10();
                    break;
                case 11: 	// 2S to Foundation
                    setupPage11();
                    break;
                case 12: 	// Ah to Foundation
                    setupPage12();
                    break;
                case 13:	// 2H to Foundation from cell
                    setupPage13();
                    break;
                case 14:	// Cells Preview
                    setupPage14();
                    break;
                case 15:	// 5D stack -> 6S
                    setupPage15();
                    break;
                case 16:	// Hints Page
                    setupPage16();
                    break;
                case 17:	// Free Cells
                    setupPage17();
                    break;
                case 18:	// Empty Tableau
                    setupPage18();
                    break;
                case 19:	// Any card to empty Tableau
                    setupPage19();
                    break;
                // Any number outside 0 to 19 ends the tutorial.
                default:
                    OnBoardingManager.endOnBoardingProcess();
                    break;
            }
        }
        catch (Throwable t)
        {
            // The setupPageN methods catch their own failures, so this path is reached by errors
            // from clearPageVariables, setupAccessSettingsPage or the default ending.
            Log.e("FreeCell", "switchPage() error : ", t);
            OnBoardingManager.endOnBoardingProcess(); // something went wrong, leave the tutorial
        }
    }

    private static void setupPage1()
    {
        try
        {
            // Overlay page: the listed words are bolded in the text, the foundation region is
            // bracketed with an upper-case label, and the button is labelled Next.
            SpannableStringBuilder s = OnBoardingManager.applyBoldToText(context.getString(R.string.onBoardingPage1), new String[]{"Foundation"});

            OnBoardingManager.createOverlayPage(s, context.getString(R.string.next), FreeCell.mwview.getFoundationRect());
            OnBoardingManager.currentPage.setBracketVariables(context.getString(R.string.foundation).toUpperCase(), true, false);
            OnBoardingManager.showOverlayPage(true, 0);
        }
        catch (Throwable t)
        {

        }
    }

    private static void setupPage2()
    {
        try
        {
            SpannableStringBuilder s = OnBoardingManager.applyBoldToText(context.getString(R.string.onBoardingPage2), new String[]{"Ace of Diamonds", "Foundation"});
            // Canvas pages script one move. The anchor card passed to createCanvasPage is
            // sourceStack.get(size - moveCount), which with moveCount 1 is the top card, and the
            // highlight runs from the source stack to the destination stack.
            moveCount = 1;
            CardStack sourceStack = getTableauStack(0);
            CardStack destStack = getFoundationStack(0);

            sourceStackIndex = 0;
            // 12 is foundation 0 in the flat index space, the same stack that
            // getFoundationStack(0) returned.
            destStackIndex   = 12;

            OnBoardingManager.createCanvasPage(s, sourceStack.get(sourceStack.size() - moveCount));
            OnBoardingManager.showCanvasPage();

            FreeCell.mwview.showOnBoardingHighlight(moveCount, sourceStack, destStack, false, true);
        }
        catch (Throwable t)
        {

        }
    }

    private static void setupPage3()
    {
        try
        {
            SpannableStringBuilder s = OnBoardingManager.applyBoldToText(context.getString(R.string.onBoardingPage3), new String[]{"2 of Diamonds", "Ace"});
            moveCount = 1;
            CardStack sourceStack = getTableauStack(3);
            CardStack destStack = getFoundationStack(0);

            sourceStackIndex = 3;
            // Targets the same foundation index, 12, as setupPage2.
            destStackIndex   = 12;

            OnBoardingManager.createCanvasPage(s, sourceStack.get(sourceStack.size() - moveCount));
            OnBoardingManager.showCanvasPage();
            FreeCell.mwview.showOnBoardingHighlight(moveCount, sourceStack, destStack, false, true);
        }
        catch (Throwable t)
        {

        }
    }

    private static void setupPage4()
    {
        try
        {
            SpannableStringBuilder s = OnBoardingManager.applyBoldToText(context.getString(R.string.onBoardingPage4), new String[]{"Tableau", "alternating colors"});

            OnBoardingManager.createOverlayPage(s, context.getString(R.string.next), FreeCell.mwview.getTableauRect());
            // Unlike the other bracketed pages, the last bracket flag follows
            // OnBoardingManager.landscape.
            OnBoardingManager.currentPage.setBracketVariables(context.getString(R.string.tableau).toUpperCase(), false, OnBoardingManager.landscape);
            OnBoardingManager.showOverlayPage(true, 0);
        }
        catch (Throwable t)
        {

        }
    }

    private static void setupPage5()
    {
        try
        {
            SpannableStringBuilder s = OnBoardingManager.applyBoldToText(context.getString(R.string.onBoardingPage5),
                    new String[]{"4 of Spades", "5 of Diamonds", "Ace of Clubs"});
            moveCount = 1;
            CardStack sourceStack = getTableauStack(6);
            CardStack destStack = getTableauStack(4);

            // Tableau to tableau: both ends come from getTableauStack, so the stored indices are
            // the plain column numbers 6 and 4.
            sourceStackIndex = 6;
            destStackIndex   = 4;

            OnBoardingManager.createCanvasPage(s, sourceStack.get(sourceStack.size() - moveCount));
            OnBoardingManager.showCanvasPage();
            FreeCell.mwview.showOnBoardingHighlight(moveCount, sourceStack, destStack, false, true);
        }
        catch (Throwable t)
        {

        }
    }

    private static void setupPage6()
    {
        try
        {
            SpannableStringBuilder s = OnBoardingManager.applyBoldToText(context.getString(R.string.onBoardingPage6), new String[]{"Aces", "Foundation"});
            moveCount = 1;
            CardStack sourceStack = getTableauStack(6);
            CardStack destStack = getFoundationStack(1);

            sourceStackIndex = 6;
            // Foundation 1 maps to flat index 13.
            destStackIndex   = 13;

            OnBoardingManager.createCanvasPage(s, sourceStack.get(sourceStack.size() - moveCount));
            OnBoardingManager.showCanvasPage();
            FreeCell.mwview.showOnBoardingHighlight(moveCount, sourceStack, destStack, false, true);
        }
        catch (Throwable t)
        {

        }
    }

    private static void setupPage7()
    {
        try
        {
            SpannableStringBuilder s = OnBoardingManager.applyBoldToText(context.getString(R.string.onBoardingPage7),
                    new String[]{"Jack of Spades", "Queen of Diamonds", "Ace of Spades"});
            moveCount = 1;
            // Tableau 6 is the source on pages 5 through 8, so each of these pages acts on
            // whatever the previous move left on top of it.
            CardStack sourceStack = getTableauStack(6);
            CardStack destStack = getTableauStack(3);

            sourceStackIndex = 6;
            destStackIndex   = 3;

            OnBoardingManager.createCanvasPage(s, sourceStack.get(sourceStack.size() - moveCount));
            OnBoardingManager.showCanvasPage();
            FreeCell.mwview.showOnBoardingHighlight(moveCount, sourceStack, destStack, false, true);
        }
        catch (Throwable t)
        {

        }
    }

    private static void setupPage8()
    {
        try
        {
            SpannableStringBuilder s = OnBoardingManager.applyBoldToText(context.getString(R.string.onBoardingPage8), new String[]{"Ace of Spades", "Foundation"});
            moveCount = 1;
            CardStack sourceStack = getTableauStack(6);
            CardStack destStack = getFoundationStack(2);

            sourceStackIndex = 6;
            // Foundation 2 is flat index 14; setupPage11 targets it again.
            destStackIndex   = 14;

            OnBoardingManager.createCanvasPage(s, sourceStack.get(sourceStack.size() - moveCount));
            OnBoardingManager.showCanvasPage();
            FreeCell.mwview.showOnBoardingHighlight(moveCount, sourceStack, destStack, false, true);
        }
        catch (Throwable t)
        {

        }
    }

    private static void setupPage9()
    {
        try
        {
            SpannableStringBuilder s = OnBoardingManager.applyBoldToText(context.getString(R.string.onBoardingPage9), new String[]{"Free Cells"});

            // Same board region and bracket label as setupPage14 and setupPage17.
            OnBoardingManager.createOverlayPage(s, context.getString(R.string.next), FreeCell.mwview.getFreeCellRect());
            OnBoardingManager.currentPage.setBracketVariables(context.getString(R.string.freeCells).toUpperCase(), false, false);
            OnBoardingManager.showOverlayPage(true, 0);
        }
        catch (Throwable t)
        {

        }
    }

    private static void setupPage10()
    {
        try
        {
            SpannableStringBuilder s = OnBoardingManager.applyBoldToText
                    (context.getString(R.string.onBoardingPage10), new String[]{"2 of Hearts", "Free Cell", "2 of Spades"});
            moveCount = 1;
            CardStack sourceStack = getTableauStack(0);
            CardStack destStack = getCellStack(0);

            sourceStackIndex = 0;
            // The destination is free cell 0, flat index 8; setupPage13 later takes the card back
            // out of that same cell.
            destStackIndex   = 8;

            OnBoardingManager.createCanvasPage(s, sourceStack.get(sourceStack.size() - moveCount));
            OnBoardingManager.showCanvasPage();
            FreeCell.mwview.showOnBoardingHighlight(moveCount, sourceStack, destStack, false, true);
        }
        catch (Throwable t)
        {

        }
    }

    private static void setupPage11()
    {
        try
        {
            SpannableStringBuilder s = OnBoardingManager.applyBoldToText(context.getString(R.string.onBoardingPage11), new String[]{"2 of Spades", "Foundation", "Ace"});
            moveCount = 1;
            // Tableau 0 is the source on pages 10, 11 and 12, and each page takes its current top
            // card.
            CardStack sourceStack = getTableauStack(0);
            CardStack destStack = getFoundationStack(2);

            sourceStackIndex = 0;
            destStackIndex   = 14;

            OnBoardingManager.createCanvasPage(s, sourceStack.get(sourceStack.size() - moveCount));
            OnBoardingManager.showCanvasPage();
            FreeCell.mwview.showOnBoardingHighlight(moveCount, sourceStack, destStack, false, true);
        }
        catch (Throwable t)
        {

        }
    }

    private static void setupPage12()
    {
        try
        {
            SpannableStringBuilder s = OnBoardingManager.applyBoldToText(context.getString(R.string.onBoardingPage12), new String[]{"Ace of Hearts", "Foundation"});
            moveCount = 1;
            CardStack sourceStack = getTableauStack(0);
            CardStack destStack = getFoundationStack(3);

            sourceStackIndex = 0;
            // Foundation 3 is flat index 15, which setupPage13 reuses as its destination.
            destStackIndex   = 15;

            OnBoardingManager.createCanvasPage(s, sourceStack.get(sourceStack.size() - moveCount));
            OnBoardingManager.showCanvasPage();

            FreeCell.mwview.showOnBoardingHighlight(moveCount, sourceStack, destStack, false, true);
        }
        catch (Throwable t)
        {

        }
    }

    private static void setupPage13()
    {
        try
        {
            SpannableStringBuilder s = OnBoardingManager.applyBoldToText(context.getString(R.string.onBoardingPage13), new String[]{"2 of Hearts", "Free Cell", "Ace of Hearts"});
            moveCount = 1;
            CardStack sourceStack = getCellStack(0);
            CardStack destStack = getFoundationStack(3);

            // The source here is a free cell, so sourceStackIndex holds the flat cell index 8, not
            // a tableau column number.
            sourceStackIndex = 8;
            destStackIndex   = 15;

            OnBoardingManager.createCanvasPage(s, sourceStack.get(sourceStack.size() - moveCount));
            OnBoardingManager.showCanvasPage();

            FreeCell.mwview.showOnBoardingHighlight(moveCount, sourceStack, destStack, false, true);
        }
        catch (Throwable t)
        {

        }
    }

    private static void setupPage14()
    {
        try
        {
            SpannableStringBuilder s = OnBoardingManager.applyBoldToText(context.getString(R.string.onBoardingPage14), new String[]{"Free Cells"});

            OnBoardingManager.createOverlayPage(s, context.getString(R.string.next), FreeCell.mwview.getFreeCellRect());
            OnBoardingManager.currentPage.setBracketVariables(context.getString(R.string.freeCells).toUpperCase(), false, false);
            OnBoardingManager.showOverlayPage(true, 0);
        }
        catch (Throwable t)
        {

        }
    }

    private static void setupPage15()
    {
        try
        {
            SpannableStringBuilder s = OnBoardingManager.applyBoldToText
                    (context.getString(R.string.onBoardingPage15), new String[]{"5 of Diamonds", "6 of Spades"});
            // This is the only page that moves more than one card, so the highlight covers a
            // two-card run.
            moveCount = 2;
            CardStack sourceStack = getTableauStack(4);
            CardStack destStack = getTableauStack(2);

            sourceStackIndex = 4;
            destStackIndex   = 2;

            // moveCount is 2 here, so for a stack of size n the anchor is sourceStack.get(n - 2). That is
            // the bottom card of the two-card run moved onto the destination.
            OnBoardingManager.createCanvasPage(s, sourceStack.get(sourceStack.size() - moveCount));     // create canvas page
            OnBoardingManager.showCanvasPage();
            FreeCell.mwview.showOnBoardingHighlight(moveCount, sourceStack, destStack, false, true);
        }
        catch (Throwable t)
        {

        }
    }

    private static void setupPage16()
    {
        try
        {
            // unlock the toolbar
            OnBoardingManager.lockToolbar = false;
            // Shown without animation. From here on, getToolbarButtonRect and
            // getToolbarButtonDrawable return values because the page number equals
            // HINT_BUTTON_PAGE.
            FreeCell.mwview.showToolbar(false);

            SpannableStringBuilder s = OnBoardingManager.applyBoldToText(context.getString(R.string.onBoardingPage16), new String[]{"Hint button"});
            // No board region is passed, so this overlay brackets nothing on the board.
            OnBoardingManager.createOverlayPage(s, context.getString(R.string.next), null);

            // update toolbar tutorial pages
            OnBoardingManager.updateTutorialToolbarPages();
        }
        catch (Throwable t)
        {

        }
    }

    private static void setupPage17()
    {
        try
        {
            // lock toolbar again
            OnBoardingManager.lockToolbar = true;
            // Relocks and hides the toolbar after the hint page; this page's button is labelled OK
            // rather than Next.
            FreeCell.mwview.hideToolbar(false);

            SpannableStringBuilder s = OnBoardingManager.applyBoldToText(context.getString(R.string.onBoardingPage17), new String[]{"Free Cells"});

            OnBoardingManager.createOverlayPage(s, context.getString(R.string.ok), FreeCell.mwview.getFreeCellRect());
            OnBoardingManager.currentPage.setBracketVariables(context.getString(R.string.freeCells).toUpperCase(), false, false);
            OnBoardingManager.showOverlayPage(true, 0);
        }
        catch (Throwable t)
        {

        }

    }
    private static void setupPage18()
    {
        try
        {
            // Locks and hides the toolbar here as well, so this page does not depend on which page
            // came before it.
            OnBoardingManager.lockToolbar = true;
            FreeCell.mwview.hideToolbar(false);

            SpannableStringBuilder s = OnBoardingManager.applyBoldToText(context.getString(R.string.onBoardingPage18), new String[]{"Tableau", "Free Cells"});
            OnBoardingManager.createOverlayPage(s, context.getString(R.string.next), FreeCell.mwview.getEmptyTableauRect());
            // Uses the no-argument showOverlayPage and sets no bracket label, unlike the earlier
            // bracketed overlays.
            OnBoardingManager.showOverlayPage();
        }
        catch (Throwable t)
        {

        }
    }

    private static void setupPage19()
    {
        try
        {
            SpannableStringBuilder s = OnBoardingManager.applyBoldToText(context.getString(R.string.onBoardingPage19), new String[]{"any card", "Tableau"});
            // Same empty-tableau region as setupPage18, with an OK button label.
            OnBoardingManager.createOverlayPage(s, context.getString(R.string.ok), FreeCell.mwview.getEmptyTableauRect());
            OnBoardingManager.showOverlayPage();
        }
        catch (Throwable t)
        {

        }
    }

    public static boolean toolbarUpdateNeeded()
    {
        // True only on page 0 and on the hint page; false on every other page.
        return OnBoardingManager.currentPageNumber == 0 || OnBoardingManager.currentPageNumber == HINT_BUTTON_PAGE;
    }
}
