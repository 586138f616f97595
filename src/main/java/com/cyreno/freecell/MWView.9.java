package com.cyreno.freecell;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.RectF;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.SystemClock;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import com.cyreno.sfl.common.SFLEvent;
import com.cyreno.sfl.common.SFLEventManager;
import com.cyreno.sfl.common.SFLPopupMessageBox;
import com.cyreno.sfl.common.Shared;
import com.cyreno.sfl.progression.SFLProgressionManager;
import com.cyreno.sfl.progression.SFLProgressionToken;
import com.cyreno.tools.OnBoardingManager;
import java.util.ArrayList;
import java.util.Stack;

public class MWView extends View implements MediaPlayer.OnErrorListener, AnimationManager.AnimationListener {

    private Boolean HW_ACCELERATION_ENABLED;
    private static boolean solutionPlaying = false;
    private ImageView settingsButton, winningButton;
    private TextView settingsLabel, winningLabel;

    public static Context context;
    public boolean showDimming;
    private boolean gameOver;
    private TextView hintLabel;
    public ImageManager imageManager;

    public static boolean dealing;

    public static int animationsAndSounds;
    private static int moves;

    public static int numTabCells;

    private static Toolbar toolbar;

    private Card c;
    public boolean completing;
    public Resources resources;
    private ViewGroup main;
    private long gameTimeStarted;
    public int mw, mh;
    public static int cardW, cardH;

    private CellStack[] cells;
    private FoundationStack[] foundations;
    private TableauStack[] tableaus;

    // these are combined so we can process them with a single loop
    private static CardStack[] allStacks;

    public Card[] cards;

    private Stack<HintMove> hintMoves;
    private int hintNum;
    private TableauStack t = null;
    private Runnable AutoHintStartTask;
    private Handler autoHintsHandler;
    private Handler handler;
    private Runnable HintTextTask;
    private Runnable OnBoardingHighlightTask;

    private boolean hintsActive, paused;

    private ObjectAnimator hintLabelAnimator;

    private Runnable learnToPlayPromptRunnable;
    private Runnable promptGameInProgressPromptRunnable;
    private Runnable dismissPromptRunnable;

    private String alias, uuid;

    private boolean noUsefulMoves;

    private static WhatsNewDialog wnd = null;

    private void debugWinCheck() {
    }

    public void debugWin() {
        // Drives every non-foundation card onto the foundations with animation and sound off, then
        // fakes a finished game of 150 moves and three minutes before checking for the win.
        if(!gameOver) {
            stopHintsIfActive();
            for( SFLProgressionToken token : SFLProgressionManager.instance().getCurrGameTokens()) {
                token.preventBringCardToFront();
            }
            int oldAnimSetting = animationsAndSounds;
            animationsAndSounds = 0;
            int cardsLeft;
            // Repeats full passes until no card is left outside the foundations; each pass moves
            // at most one card per stack, so a card buried under one that cannot go up yet gets
            // its turn once the blocking card has moved.
            do {
                cardsLeft = 0;
                for (CardStack cs : allStacks) {
                    if (cs.getClass().equals(FoundationStack.class))
                        continue;
                    // Counted before any move in this pass, so the loop runs one more pass after
                    // the last card leaves and only stops on a pass that finds nothing left.
                    cardsLeft += cs.cards.size();

                    for (int i = 0; i < cs.cards.size(); i++) {
                        boolean breakOut = false;
                        for (FoundationStack f : foundations) {
                            if (f.add(new CardGroup(cs.cards.get(i)), true)) {
                                breakOut = true;
                                break;
                            }
                        }
                        // Stops scanning this stack after one successful add, because the add
                        // changes cs.cards and the index i no longer lines up with the list.
                        if (breakOut)
                            break;
                    }
                }
            } while (cardsLeft > 0);
            moves = 150;
            // Backdates the start so the elapsed time reads as 180000 ms, that is three minutes.
            gameTimeStarted = SystemClock.uptimeMillis() - 180000;
            // Restored only after all moves ran, so none of the forced moves animate or play
            // sound.
            animationsAndSounds = oldAnimSetting;
            // The 750 ms delay lets the board settle before the game-over check runs.
            Shared.postDelayed(new Runnable() {
                @Override
                public void run() {
                    checkGameOver();
                }
            }, 750);
        }
    }

    /**
     * Captures the top cardCnt cards of source, in order, as the group to move. With cardCnt 0 the
     * group is empty, which the no-moves hints use to point at a destination without moving any
     * card.
     */
    public void addHintMove(int cardCnt, CardStack source, CardStack dest) {
        CardGroup cg = new CardGroup();
        if(cardCnt > 0) {
            for(int i = source.size() - cardCnt; i < source.size(); i++) {
                cg.add(source.get(i));
            }
        }
        HintMove hm = new HintMove(cg, source, dest, imageManager, getContext(), main);
        hm.setAnimationListener(this);
        hintMoves.push(hm);
    }

    public void resetAutoHintTimer() {
        try {
            if(this.autoHintsHandler == null)
                this.autoHintsHandler = new Handler();
            // During onboarding the highlight task waits half of highlightDelay, 8000 / 2 = 4000
            // ms, and is not rescheduled while an onboarding hint is showing. Otherwise the auto
            // hint starts after 15 seconds without input.
            if(onBoardingInProgress) {
                if(!onBoardingHintActive) {
                    autoHintsHandler.removeCallbacks(OnBoardingHighlightTask);
                    autoHintsHandler.postDelayed(OnBoardingHighlightTask, highlightDelay / 2);
                }
            }
            else {
                // Removing the pending task first means each call restarts the countdown rather
                // than queuing a second hint.
                autoHintsHandler.removeCallbacks(AutoHintStartTask);
                autoHintsHandler.postDelayed(AutoHintStartTask, 15000L);
            }
        } catch (Throwable t) {}
    }

    public void hints() {
        // Hints are refused while the board is changing or the tutorial owns the screen.
        if (gameOver || dealing || completing || onBoardingInProgress)
            return;

        stopHintsIfActive();
        if (hintMoves.size() > 0)
            hintMoves.clear();

        // Rebuilds the hint list from the current board. hintNum goes back to 0 so the counter in
        // the message starts at "1 of n".
        findAllTableauMoves();
        Score.hints++;
        hintNum = 0 ;
        hintTimer();
        SFLEvent e = new SFLEvent("SFL.HintUsed");
        e.setProperty("HintsUsed", Score.hints);
        SFLEventManager.instance().sendEvent(e);
        debugWinCheck();
    }

    public void showMove(HintMove hm) {
        // The "move x of n" text is skipped for empty-stack hints and for hints whose source and
        // destination are the same stack.
        if(!hm.isEmptyStackHint && hm.destStack != hm.sourceStack) {
            displayHintMessage(getContext().getString(R.string.move) + " " + (hintNum + 1) + " " + getContext().getString(R.string.of) + " " + hintMoves.size(), 13 * 100, false);
        }

        hm.animateHint();

        hintNum++;
    }

    /**
     * Reached only when no real move was found. The checks run from most to least useful: free
     * cells first, then empty tableaus, then the two no-move messages. Only the last two fade out
     * on their own.
     */
    public void showNoMoves() {
        boolean needDelay = false;
        String hintMessage = "";
        int tempFree = 0;
        int firstFreeCell = -1;
        // Also writes the free cell count into the shared CellStack.numFreeCells, which the
        // branches below read.
        for(int j = 0 ; j < 4 ; j++) {
            if(cells[j].size() == 0) {
                tempFree++;
                if(firstFreeCell < 0)
                    firstFreeCell = j;
            }
        }

        CellStack.numFreeCells = tempFree;
        int firstFreeTableau = checkTabCell();
        if(CellStack.numFreeCells > 1) {
            // Neither this branch nor the one below can run with firstFreeCell still at -1,
            // because each needs at least one empty cell.
            addHintMove(0, tableaus[0], cells[firstFreeCell]);
            hintMessage = context.getString(R.string.movetofrees);
        }
        else if(CellStack.numFreeCells == 1) {
            addHintMove(0, tableaus[0], cells[firstFreeCell]);
            hintMessage = context.getString(R.string.movetofree);
        }
        else if(numTabCells > 1) {
            addHintMove(0, tableaus[0], tableaus[firstFreeTableau]);
            hintMessage = context.getString(R.string.moveToEmptyTabs);
        }
        else if(numTabCells == 1) {
            addHintMove(0, tableaus[0], tableaus[firstFreeTableau]);
            hintMessage = context.getString(R.string.moveToEmptyTab);
        }
        else if(noUsefulMoves) {
            hintMessage = context.getString(R.string.noUsefulMoves);
            needDelay = true;
        }
        else {
            hintMessage = context.getString(R.string.nomoremoves);
            needDelay = true;
        }

        displayHintMessage(hintMessage, 13 * 100, needDelay);
    }

    public void hintTimer() {
        if(handler == null)
            handler = new Handler();

        // showNoMoves may push a placeholder hint, so the size is checked again below instead of
        // using else.
        if(hintMoves.size() == 0)
            showNoMoves();

        if(hintMoves.size() > 0) {
            hintsActive = true;
            HintMove hm = hintMoves.get(0);
            showMove(hm);
        }
    }

    private void displayHintMessage(String s, int duration, boolean delay) {
        Paint p = new Paint();
        // By default the label sits at four fifths of the view height. When a toolbar exists it is
        // placed 1.3 text heights above the toolbar or tab bar instead.
        int yPos = mh * 4 / 5;
        p.setTextSize(hintLabel.getTextSize());
        // Centres the text horizontally and clamps it at 0 when the text is wider than the view.
        float msgx = mw / 2 - p.measureText(s) / 2;
        if(msgx < 0)
            msgx = 0;

        if(toolbar != null)
            yPos = getToolbarOrTabCurrentY() - Math.round((float)p.getTextSize() * 1.3f);

        AbsoluteLayout.LayoutParams hintTextParams = new AbsoluteLayout.LayoutParams(mw - (int)msgx, -2, (int)msgx / 2,yPos);
        hintLabel.setLayoutParams(hintTextParams);


        hintLabel.setText(s);
        hintLabel.bringToFront();
        // Cancels any fade still running so the new message shows at full opacity.
        if(hintLabelAnimator != null) {
            hintLabelAnimator.cancel();
            hintLabelAnimator = null;
        }
        hintLabel.setAlpha(1.0f);

        // When delay is false the message stays up until something else fades or replaces it.
        if(delay)
            setHintTextLength(duration);
    }

    private void hintCardLayoutChanged() {
        for(HintMove hm : hintMoves) {
            hm.redrawCards(imageManager);
        }
    }

    public void setHintTextLength(int duration) {
        if(handler == null)
            handler = new Handler();

        handler.postDelayed(HintTextTask, duration);
    }

    public void fadeOutHintText() {
        hintLabelAnimator = ObjectAnimator.ofFloat(hintLabel, "alpha", 0);
        hintLabelAnimator.setDuration(200);
        hintLabelAnimator.start();
    }

    public boolean isHardwareAccelerationEnabled() {
        // Unboxes a Boolean, so this throws if the field was never set.
        return HW_ACCELERATION_ENABLED;
    }

    public void aliasChanged() {
        // A missing alias falls back to ".". A missing alias UUID falls back to the general UUID,
        // which may itself be null.
        alias = FreeCell.settings.getString("Alias", null);
        if (alias == null) {
            alias = ".";
        }
        uuid = FreeCell.settings.getString("Alias_UUID", null);
        if (uuid == null) {
            uuid = FreeCell.settings.getString("UUID", null);
        }
    }

    public void endSolutionPlayer() {
        solutionPlaying = false;
        settingsButton.setEnabled(true);
        winningButton.setEnabled(true);
        settingsLabel.setAlpha(1.0f);
        winningLabel.setAlpha(1.0f);
        removeSolutionControls();
    }

    static public void dismissWhatsNew() {
        // When the dialog was not opened from settings and the current game is over, closing it
        // brings up the play menu. wnd is cleared so isWhatsNewShowing goes false.
        if(wnd != null) {
            if(!wnd.openedFromSettings()) {
                if(FreeCell.mwview != null && FreeCell.mwview.gameOver) {
                    FreeCell.showPlayMenu();
                }
            }

            wnd.dismiss();
            wnd = null;
        }
    }

    public void whatsNew() {
        boolean forceShow = FreeCell.settings.getBoolean("whatsnewforceshow", false);
        // The "whatsnew-5" flag starts true and is cleared before the dialog is built, so the
        // dialog shows once unless the force flag is set again.
        if(FreeCell.settings.getBoolean("whatsnew-5", true) || forceShow) {
            setWhatsNewShown();
            wnd = new WhatsNewDialog(getContext(), mw, mh, forceShow);
            final Button  wnBut = (Button)wnd.findViewById(R.id.whatsNewDoneButton);
            wnBut.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                        dismissWhatsNew();
                        }
                    }
            );
            wnd.show();
        }
    }

    public void setWhatsNewShown() {
        try {
            FreeCell.settings.edit().putBoolean("whatsnew-5", false)
                    .putBoolean("whatsnewforceshow", false).apply();
        } catch (Throwable t) {}
    }

    public static boolean isWhatsNewShowing() {
        return wnd != null;
    }

    public static float labelTextSize() {
        // Takes 5% of the smaller screen side in dp, capped at 23. On a 360 dp side this gives 18.
        int smallestDimension = Math.min(FreeCell.calculateWidth(),FreeCell.calculateHeight());
        float highestReasonableResult = convertToDp(smallestDimension) * 0.05f;
        float lowestReasonableResult = 23;
        return Math.min(highestReasonableResult, lowestReasonableResult);
    }

    public static int getNumberOfCardsInStack(int stack) {
        return allStacks[stack].getCards().size();
    }

    public boolean isPaused() {
        return paused;
    }

    public static boolean solutionIsPlaying(){
        return solutionPlaying;
    }

    public void dimCards() {
        // Marks cards that cannot be picked up as part of a movable run, counted from the top of
        // each tableau.
        if(solutionPlaying || dealing || !showDimming)
            return;

        try {
            int freeCellCnt = 0;
            int i;
            int j;
            for (i = 0; i < 4; i++) {
                if (cells[i].size() == 0)
                    freeCellCnt++;
            }

            // Called for its side effect of updating the empty-tableau count, which tabMultiplier
            // reads.
            checkTabCell();

            // The largest run that can move is (free cells + 1) times the empty-tableau factor.
            // For example, 2 free cells and a factor of 1 allow 3 cards.
            int maxMoveable = (freeCellCnt + 1) * tabMultiplier();
            for (i = 0; i < 8; i++) {
                if (tableaus[i].size() == 0)
                    continue;
                ArrayList<Card> cards = tableaus[i].getCards();

                int lastColor = -1, lastRank = -1;
                boolean dimRestOfCards = false;
                Card card;

                // Walks each column from the top card down. The top card is never dimmed. Each
                // card below stays lit only while it is one rank higher than the card above, in
                // the other colour, and within the movable limit. The first card that breaks the
                // chain dims itself and everything under it.
                for (j = 0; j < cards.size(); j ++) {
                    card = cards.get(cards.size() - 1 - j);
                    if (j == 0) {
                        card.dimCard = false;
                        lastColor = card.getColor();
                        lastRank = card.getRank();
                    } else if (dimRestOfCards)
                        card.dimCard = true;
                    else {
                        if (j+1 > maxMoveable)
                            dimRestOfCards = true;

                        if (!dimRestOfCards && //dimRestOfCards might be true by the check above, so needs to be checked
                                card.getRank() == lastRank + 1 && card.getColor() != lastColor) {
                            card.dimCard = false;
                            lastColor = card.getColor();
                            lastRank = card.getRank();
                        } else {
                            dimRestOfCards = true;
                            card.dimCard = true;
                        }
                    }
                }
            }
            for(TableauStack ts : tableaus) {
                ts.invalidateCards();
            }
        } catch (Throwable t) {}
    }

    private void showNotEnoughFreeCellsMessage(boolean destIsEmptyTableau) {
        int numFreeCells = 0;
        int numEmptyTableaus = 0;
        int i;
        try {
            for (i = 0; i < 4; i++) {
                if (cells[i].size() == 0)
                    numFreeCells++;
            }

            for (i = 0; i < 8; i++) {
                if (tableaus[i].size() == 0)
                    numEmptyTableaus++;
            }

            int numMovableCards = (numFreeCells + 1) * tabMultiplier();
            // Moving into an empty tableau means that column cannot also hold cards during the
            // move, so the capacity is halved.
            if(destIsEmptyTableau)
                numMovableCards /= 2;

            String message, snippet;
            SpannableStringBuilder ssb;

            if(numFreeCells == 0 && numEmptyTableaus == 0) {
                // no free cells and no empty Tableaus
                message = resources.getString(R.string.badMoveCase5);
                // The text to bold is found by searching for English phrases. If a translated
                // string lacks the phrase, indexOf returns -1 and substring throws, which the
                // catch ignores, so no toast appears.
                snippet = message.substring(message.indexOf("you can only"),message.length() - 1);
                ssb = OnBoardingManager.applyBoldToText(message, snippet);
            }
            else if (numEmptyTableaus == 0){
                message = String.format(resources.getString(R.string.badMoveCase1),
                        numFreeCells, numFreeCells == 1 ? "" : "s",
                        numMovableCards);

                snippet = message.substring(message.indexOf("move up to"),message.length() - 1);
                ssb = OnBoardingManager.applyBoldToText(message, snippet);
            }
            else if(numEmptyTableaus == 1 && destIsEmptyTableau) {
                // destination is the only empty Tableau
                message = String.format(resources.getString(R.string.badMoveCase3),
                        numFreeCells, numFreeCells == 1 ? "" : "s",
                        numMovableCards,
                        numMovableCards == 1 ? "" : "s");
                snippet = message.substring(message.indexOf("move up to"), message.indexOf("into") - 1);

                ssb = OnBoardingManager.applyBoldToText(message, snippet);
            }
            else {
                if(!destIsEmptyTableau) {
                    // destination is not an empty Tableau
                    message = String.format(resources.getString(R.string.badMoveCase2),
                            numFreeCells, numFreeCells == 1 ? "" : "s",
                            numEmptyTableaus,
                            numEmptyTableaus == 1 ? "" : "s",
                            numMovableCards);
                    snippet = message.substring(message.indexOf("move up to"), message.length() - 1);

                    ssb = OnBoardingManager.applyBoldToText(message, snippet);
                }
                else {
                    // the destination empty Tableau doesnt count
                    numEmptyTableaus--;

                    message = String.format(resources.getString(R.string.badMoveCase4),
                            numFreeCells, numFreeCells == 1 ? "" : "s",
                            numEmptyTableaus,
                            numEmptyTableaus == 1 ? "" : "s",
                            numMovableCards);
                    snippet = message.substring(message.indexOf("move up to"), message.indexOf("to this Tableau") - 1);

                    ssb = OnBoardingManager.applyBoldToText(message, snippet);
                }
            }
            displayToast(ssb);
        } catch (Throwable t) {}
    }

    public void promptLearnToPlay() {
        try {
            FreeCell.hidePlayMenu();
            learnToPlayPromptRunnable.run();
        } catch (Throwable t) {
        }
    }

    public void promptGameInProgress() {
        try {
            showOnBoardingPrompt(
                    FreeCell.appInstance.getString(R.string.warning),
                    FreeCell.appInstance.getString(R.string.warningLoseProgress),
                    FreeCell.appInstance.getString(R.string.yes),
                    FreeCell.appInstance.getString(R.string.no),
                    promptGameInProgressPromptRunnable,
                    dismissPromptRunnable,
                    dismissPromptRunnable, "img_popup_icon_messagebox_newdealgameinprogress_");
        } catch (Throwable t) {}
    }


    public void promptOnBoardingInSettings () {
        try {
            if (OnBoardingManager.setupComplete)
                OnBoardingManager.showAccessTutorialInSettingsPage();
            else
                addOnBoardingView(0);
        } catch (Throwable t) {}
    }

    public void promptExitTutorial() {
        try {
            showOnBoardingPrompt(
                    FreeCell.appInstance.getString(R.string.app_name),
                    FreeCell.appInstance.getString(R.string.tutorialExitPrompt),
                    FreeCell.appInstance.getString(R.string.yes),
                    FreeCell.appInstance.getString(R.string.no),
                    new Runnable() {
                        @Override
                        public void run() {
                            onBoardingDealInProgress = false;
                            promptOnBoardingInSettings();
                        }
                    },
                    dismissPromptRunnable,
                    dismissPromptRunnable, null);
        } catch (Throwable t ) {}
    }

    /**
     * fancyPants is passed through as the message box icon; null gives the box no icon.
     */
    public void showOnBoardingPrompt(String title, String message, String button1, String button2, Runnable button1Action, Runnable button2Action, Runnable onCanceledAction, String fancyPants) {
        SFLPopupMessageBox.Builder adb =  new SFLPopupMessageBox.Builder(FreeCell.appInstance)
                .setTitle(title)
                .setMessage(message)
                .setButton1(button1, button1Action)
                .setButton2(button2, button2Action)
                .setOnCanceledAction(onCanceledAction)
                .setIconFancyPants(fancyPants);
        adb.create().show();
    }

    public static boolean onBoardingInProgress = false;
    public static boolean onBoardingDealInProgress = false;
    public static boolean onBoardingDealEmptyTableauPageShown = false;
    private static boolean onBoardingHintActive = false;
    private static int highlightDelay = 8000;

    private void startOnBoarding() {
        // Sets both tutorial flags and clears any old hint state before dealing the tutorial deck,
        // so no ordinary hint fires during the deal.
        onBoardingInProgress = true;
        onBoardingDealInProgress = true;
        onBoardingDealEmptyTableauPageShown = false;
        stopHintsIfActive();
        clearOnBoardingHintVariables();
        dealOnBoardingDeck();
        FreeCell.logEvent("Tutorial_Settings_Start");
    }

    public void endOnBoarding() {
        onBoardingInProgress = false;

        stopHintsIfActive();
        resetAutoHintTimer();
        removeOnBoardingView();
        showToolbar(true);
    }

    public void showToolbar(boolean animate) {
        toolbar.show(animate);
    }

    public void hideToolbar(boolean animate) {
        toolbar.hide(animate);
    }

    public void addOnBoardingView() {
        addOnBoardingView(1);
    }

    /**
     * The start page is passed straight to OnBoardingManager. Page 0 is used from settings and the
     * no-argument form uses 1.
     */
    public void addOnBoardingView(int startPage) {
        try {
            OnBoardingManager.setupOnBoardingResourceIds(
                    R.drawable.hintglow,
                    R.drawable.arrow,
                    R.drawable.highlight,
                    R.drawable.hinttool100,
                    R.string.tutorialInSettingsMessage);
            OnBoardingManager.setupOnBoardingPages(FreeCell.appInstance, mw, mh, startPage);
            onBoardingInProgress = true;
            View onBoardingPage = OnBoardingManager.getPagesRootLayout();
            if (onBoardingPage != null) {
                main.addView(onBoardingPage);
            }
        } catch (Throwable t) {
            Log.e("FreeCell", "addOnBoardingView() error : ", t);
        }
    }

    public void removeOnBoardingView() {
        try {
            View onBoardingPage = OnBoardingManager.getPagesRootLayout();
            if (onBoardingPage != null) {
                main.removeView(onBoardingPage);
            }
        } catch (Throwable t) {
            Log.e("FreeCell", "removeOnBoardingView() error : ", t);
        }
    }

    public RectF getFoundationRect() {
        // Each of these rectangles covers the first stack to the last one in its row, padded by 4%
        // of a card's width and 2.5% of its height. They give the tutorial its highlight bounds.
        int xBuffer = (int) (cardW * 0.04f);
        int yBuffer = (int) (cardH * 0.025f);
        return new RectF(
                foundations[0].getStackX() - xBuffer,
                foundations[0].getStackY() - yBuffer,
                (foundations[3].getStackX() + foundations[3].getW()) + xBuffer,
                (foundations[3].getStackY() + foundations[3].getH()) + yBuffer);
    }

    public RectF getFreeCellRect() {
        int xBuffer = (int) (cardW * 0.04f);
        int yBuffer = (int) (cardH * 0.025f);
        return new RectF(
                cells[0].getStackX() - xBuffer,
                cells[0].getStackY() - yBuffer,
                (cells[3].getStackX() + cells[3].getW()) + xBuffer,
                (cells[3].getStackY() + cells[3].getH()) + yBuffer);
    }

    public RectF getTableauRect() {
        int xBuffer = (int) (cardW * 0.04f);
        int yBuffer = (int) (cardH * 0.025f);
        return new RectF(
                tableaus[0].getStackX() - xBuffer,
                tableaus[0].getStackY() - yBuffer,
                (tableaus[7].getStackX() + tableaus[7].getW()) + xBuffer,
                findTableauRectBottom() + yBuffer);
    }

    /**
     * Uses the tallest column, the first one on a tie, as the bottom edge. With every column empty
     * it falls back to column 0.
     */
    public int findTableauRectBottom() {
        int highestTabIndex = 0;
        int highestTabCard = 0;
        for (int i = 0; i < 8; i++) {
            if (tableaus[i].size() > highestTabCard) {
                highestTabCard = tableaus[i].size();
                highestTabIndex = i;
            }
        }
        return tableaus[highestTabIndex].getOnBoardingIntersectionRect().bottom;
    }
}
