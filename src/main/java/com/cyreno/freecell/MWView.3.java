package com.cyreno.freecell;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Build;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import com.cyreno.sfl.common.SFLCrossPromoTray2;
import com.cyreno.sfl.common.SFLEvent;
import com.cyreno.sfl.common.SFLEventManager;
import com.cyreno.sfl.dailychallenge.DailyChallengeArchive;
import com.cyreno.sfl.progression.SFLProgressionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

public class MWView extends View implements MediaPlayer.OnErrorListener, AnimationManager.AnimationListener
{
    public static boolean sounds;
    public static int animationsAndSounds;
    public Card[] cards;
    boolean isLegal;
    private int orientation;
    public static int numTabCells;
    public static StatsDB statsDB;
    public static boolean isNewInstall = false;
    private int trueCount;
    public int dpi;
    public int mw;
    private boolean timerPaused;
    private long gameTimeStarted;
    private long gameTimeElapsed;
    private static int moves;
    private static Stack<Move> undos;
    private boolean replay;
    private long seedNum;

    private TableauStack[] tableaus;
    private CellStack[] cells;
    private static CardStack[] allStacks;

    private Card c;
    private boolean paused;

    private SoundPool soundPool;

    private static TextView movesTextValue;

    public static boolean onBoardingDealInProgress = false;
    public static boolean onBoardingDealEmptyTableauPageShown = false;

    private Score score;

    private ImageView settingsButton;
    private ImageView winningButton;

    public boolean showDimming;
    private boolean showToast;
    
    private boolean useAutoHints;

    public int mh;
    private String alias;
    private String uuid;

    private boolean gameOver, dontIncrementGid, gameCompleted;

    protected Deck deck;

    public Resources resources;
    private int lastAutoCompleteStreamPlayed;

    private static Toolbar toolbar;
    ImageButton solPause;
    private SolutionPlayer solutionPlayer;

    private boolean tapMove;
    private boolean autoCompleteAsked;
    
    private boolean avoidLoadingCustomBackground = false;

    private SFLCrossPromoTray2 crossPromoTray;
    
    // Logs the user settings analytics events at most once a day.
    public void sendUserSettingsEvents() {
    	
    	// Skipped on a new install. The date is stored before logging, so at most one pair of
    	// events is sent per day, even if logging fails.
    	if (FreeCell.appInstance != null && !isNewInstall) {
    		
    		DailyChallengeArchive.DailyDate lastDate = DailyChallengeArchive.DailyDate.parseFromString(FreeCell.settings.getString("UserSettingsLastDate", null));
    		if (lastDate == null || !lastDate.isSameDay(DailyChallengeArchive.DailyDate.today())) {
    			// User Settings was not logged today.  Continue on.
    			FreeCell.settings.edit().putString("UserSettingsLastDate", DailyChallengeArchive.DailyDate.today().toParsableString()).apply();
    			
    			// Screen Orientation
    	    	String screenOrientationStr = "Auto";
    	    	if (orientation == Configuration.ORIENTATION_PORTRAIT)
    	    		screenOrientationStr = "Portrait";
    	    	else if (orientation == Configuration.ORIENTATION_LANDSCAPE)
    	    		screenOrientationStr = "Landscape";
    			
    			// Game Settings
    			// get google play status
                String googlePlayState = "Unknown";
                if (FreeCell.playServices == null)
                    googlePlayState = "Unknown";
                else if (!FreeCell.playServices.isAvailable())
                    googlePlayState = "Unavailable";
                else
                    googlePlayState = (FreeCell.playServices.isConnected()) ? "LoggedIn" : "LoggedOut";

    			int imageId = FreeCell.settings.getInt("Background", 0);
                String imageIdStr = Integer.toString(imageId);
                // Background index 3 is reported as Custom.
                if (imageId == 3)
                    imageIdStr = "Custom";

                String nicknameSet = FreeCell.settings.getString("Alias", null);

                Map<String, String> params = new HashMap<String, String>();
                params.put("orientation", screenOrientationStr);
                params.put("sounds", sounds ? "On" : "Off");
                params.put("animAndSounds", animationsAndSounds == 1 ? "Many" : "Fewer");
                params.put("congratsScreen", FreeCell.congratsOff ? "Off" : "On");
                params.put("tapToMove", tapMove ? "On" : "Off");
                params.put("autoHints", useAutoHints ? "On" : "Off");
                params.put("goalAnimations", SFLProgressionManager.instance().isUiEnabled() ? "On" : "Off");
                params.put("goalNotifications", SFLProgressionManager.instance().isNotificationsEnabled() ? "On" : "Off");
    			FreeCell.logEvent("User_Settings_1", params);

                params.clear();
                params.put("fullscreen", FreeCell.appInstance.isFullscreen() ? "OldOn" : "OldOff");
                params.put("backgroundIndex", imageIdStr);
                params.put("cardFaceIndex", FreeCell.settings.getString("cfValue", "STD_BOLD"));
                // A nickname counts as set only if it has more than one character.
                params.put("nicknameCreated", ((nicknameSet != null) && (nicknameSet.length() > 1)) ? "Yes" : "No");
                params.put("googlePlayLoggedIn", googlePlayState);
                params.put("dontKeepActivities", FreeCell.isDontKeepActivitiesOptionSet(FreeCell.appInstance) ? "On" : "Off");
                params.put("freecellTips", showToast ? "On" : "Off");
                params.put("highlightMovable", showDimming ? "On" : "Off");
                FreeCell.logEvent("User_Settings_2", params);
    		}
    	}
    }

    private void loseCurrentGame()
    {
        Statistics.instance().gameLost(moves, getGameTime());
        SFLEventManager.instance().sendEvent(new SFLEvent("SFL.GameLost"));
    }

    /**
     * Counts the empty columns among the 8 tableaus into numTabCells and returns the index of the
     * first empty one, or -1 if none are empty.
     */
    private int checkTabCell()
    {
        int foundTab = -1;
        numTabCells = 0;
        ArrayList<Card> cs;
        for (int j = 0; j < 8; j++)
        {
            cs = tableaus[j].getCards();
            if (cs.size() == 0)
            {
                numTabCells++;
                if (foundTab < 0)
                    foundTab = j;
            }
        }
        return foundTab;
    }

    private int congratsTime = 0;
    private int placedLeaderboardCount = 0;
    private String winText = "";
    public void resetMsg()
    {
        setMsg("");
    }

    /**
     * Times are in milliseconds from uptimeMillis, which does not advance during deep sleep. For
     * example, elapsed 65000 plus a 5000 ms running span gives 70 seconds.
     */
    public int getGameTime() {
        if (gameTimeStarted == 0)
            return (int) gameTimeElapsed / 1000;
        else
            return (int) (gameTimeElapsed + (SystemClock.uptimeMillis() - gameTimeStarted)) / 1000;
    }

    private void checkGameOver()
    {
        isGameOver();
        trueCount = 0;

        if (gameCompleted)
        {
            // The auto-complete sound is stopped so it does not overlap the victory sound.
            soundPool.stop(lastAutoCompleteStreamPlayed);
            playVictorySound();

            if (FreeCell.appRater != null) {
                FreeCell.appRater.newSignificantEvent();
            }

            if (FreeCell.friendPrompter != null) {
                FreeCell.friendPrompter.newSignificantEvent();
            }

            stopHintsIfActive();
            setGameOver();
			toolbar.removeAutoComplete();
            toolbar.startFlashingPlayButton();
            toolbar.disableHintButton();
            toolbar.showUndo();
            toolbar.disableUndoButton();
            int time = getGameTime();
            score.endGame(time, moves);
            aliasChanged();

            boolean auxGameDealt = false;
            if (deck.playingAWinner)
                auxGameDealt = statsDB.hasBeenDealt(deck.getDisplayGid());
            placedLeaderboardCount = deck.reportWinner(Score.undos, Score.hints, uuid,
                    new WinDealScore(alias, Score.score, moves, time), auxGameDealt);
            updateScoreLabel();

            // Congrats msg.
            congratsTime = time;
            // A stored low of 0 or less is treated as no record yet, so any time or move count
            // beats it.
            int timeWinLow = Statistics.getIntStat(Statistics.Stat.WIN_TIME_LOW);
            if (timeWinLow <= 0)
                timeWinLow = Integer.MAX_VALUE;

            int movesLow = Statistics.getIntStat(Statistics.Stat.WIN_MOVES_LOW);
            if (movesLow <= 0)
                movesLow = Integer.MAX_VALUE;

            int congratsMsgScore = Statistics.getIntStat(Statistics.Stat.WIN_SCORE_HIGH);

            // The branches run from most to fewest personal bests set. Score is tied with >=, and
            // time and moves with <=, so equalling a record still counts.
            if (Score.score >= congratsMsgScore && congratsTime <= timeWinLow && moves <= movesLow)
                winText = resources.getString(R.string.personalscoretimemoves);
            else if (Score.score >= congratsMsgScore && congratsTime <= timeWinLow)
                winText = resources.getString(R.string.personalscoretime);
            else if (Score.score >= congratsMsgScore && moves <= movesLow)
                winText = resources.getString(R.string.personalscoremoves);
            else if (Score.score >= congratsMsgScore)
                winText = resources.getString(R.string.personalscore);
            else if (congratsTime <= timeWinLow && moves <= movesLow)
                winText = resources.getString(R.string.personaltimemoves);
            else if (congratsTime <= timeWinLow)
                winText = resources.getString(R.string.personaltime);
            else if (moves <= movesLow)
                winText = resources.getString(R.string.personalmoves);
            else
                winText = "";

            // A leaderboard placement takes the place of the personal-best text. The first-play
            // ranking wins ties, then best score, then fewest moves. A ranking is chosen only if
            // the stored entry's score equals this game's score.
            if (deck.playingAWinner && dpi > 120) {
                if (placedLeaderboardCount > 0) {
                    WinGame.LeaderboardEntry first = WinGame.getPlayerLeaderboardEntry(deck.getFirstPlays());
                    WinGame.LeaderboardEntry best = WinGame.getPlayerLeaderboardEntry(deck.getBestScores());
                    WinGame.LeaderboardEntry moves = WinGame.getPlayerLeaderboardEntry(deck.getFewestMoveScores());

                    if (first.rank <= best.rank && first.rank <= moves.rank && first.wds.score == Score.score)
                        winText = resources.getString(R.string.leaderboardRanked, first.rank, resources.getString(R.string.firstPlay));
                    else if (best.rank <= moves.rank && best.wds.score == Score.score)
                        winText = resources.getString(R.string.leaderboardRanked, best.rank, resources.getString(R.string.bestScore));
                    else
                        winText = resources.getString(R.string.leaderboardRanked, moves.rank, resources.getString(R.string.fewestMoves));
                }
            }

            // With the congrats screen on and dpi above 120, only the generic win text is shown
            // here, since the results screen shows the details. Otherwise winText is shown,
            // falling back to the generic text if it is empty.
            if (!FreeCell.congratsOff && dpi > 120)
                setMsg(resources.getString(R.string.you_won));
            else
                setMsg(winText.length() != 0 ? winText : resources.getString(R.string.you_won));

            // This order matters: the before hook, then the won events, then the after hook.
            Progression.onGameWonBeforeGoalsUpdated();

            sendGameWonEvents();

            Progression.onGameWonAfterGoalsUpdated();

            Statistics.instance().gameWon(moves, time);

            int totalWins = Statistics.getIntStat(Statistics.Stat.WINS);
            // The milestone event is sent only at exactly 1 and 100 total wins. gameWon runs
            // first, so the count includes this game.
            if (totalWins == 1 || totalWins == 100) {
                sendGamesWonXEvent(totalWins);
            }

            if (placedLeaderboardCount > 0 && FreeCell.playServices != null) {
                FreeCell.playServices.unlockAchievement(R.string.achievement_on_the_board);
            }

            checkBetterSolution();

            if (onBoardingDealInProgress) {
                FreeCell.logEvent("Tutorial_Settings_Complete_Deal");
                SFLEventManager.instance().sendEvent(new SFLEvent("SFL.TutorialCompleted"));
            }

            FreeCell.startEndGameFlow();

            toolbar.hide(true);

            if (deck.playingAWinner || deck.playingASelected)
                updateGameLabel();
        } else {
            // A column with 0 or 1 card counts as ordered. A longer column counts only if ranks
            // never increase from bottom to top. When all 8 columns are ordered, the player is
            // offered auto-complete.
            boolean emptyTableau = false;
            for (int j = 0; j < 8; j++) {
                ArrayList<Card> cs = tableaus[j].getCards();

                if (cs.size() == 1 || cs.size() == 0) {
                    isLegal = true;
                    trueCount++;
                }

                if (cs.size() > 1) {
                    for (int i = 0; i < cs.size() - 1; i++) {
                        if (cs.get(i).getRank() < cs.get(i + 1).getRank()) {
                            isLegal = false;
                            break;
                        } else
                            isLegal = true;
                    }

                    if (isLegal) {
                        trueCount++;
                    }
                }

                if (cs.size() == 0)
                    emptyTableau = true;
            }

            int numFreeCellsUsed = 0;
            for (int i = 0; i < 4; i++)
                numFreeCellsUsed += (((cells[i].size()) > 0) ? 1 : 0);
            Score.setCurrFreeCellsUsed(numFreeCellsUsed, undos.size());

            if (undos != null && undos.size() > 0 && undos.lastElement().count > 1)
                Score.multipleCardMoveMade(undos.size());

            if (onBoardingDealInProgress && !onBoardingDealEmptyTableauPageShown && emptyTableau) {
                addOnBoardingView(18);
                onBoardingDealEmptyTableauPageShown = true;
            }

            // Auto-complete is offered once per ordered state. If a later move breaks the
            // ordering, the offer is withdrawn and autoCompleteAsked is reset so it can be offered
            // again.
            if (trueCount == 8 && !autoCompleteAsked) {
                if (!onBoardingDealInProgress)
                    askAutoComplete();
            } else if (trueCount != 8 && Toolbar.autoCompleteShown) {
                toolbar.removeAutoComplete();
                autoCompleteAsked = false;
            }
        }
    }

    public void checkBetterSolution() {

        // won a winnable deal in fewer effective moves than its stored solution
        if (deck.playingAWinner && moves - (Score.undos * 2) < deck.getSolutionLength()
                && FreeCell.playServices != null) {
            FreeCell.playServices.unlockAchievement(R.string.achievement_prospector);
        }
    }


    public void showResultsScreen() {
        if (FreeCell.appInstance != null) {
            if (FreeCell.congratsOff || dpi <= 120) {
                FreeCell.onResultsScreenFinished(false, false);
            } else {
                String[][] helpTexts = new String[4][3];

                int bestScore, bestTime, bestMoves;
                if (deck.playingAWinner) {

                    helpTexts[0][1] = FreeCell.appInstance.getString(R.string.you);
                    helpTexts[0][2] = FreeCell.appInstance.getString(R.string.best);

                    // best results recorded for this deal
                    bestScore = deck.getBestScore();
                    bestTime = deck.getBestTime();
                    bestMoves = deck.getBestMoves();

                    // The stored deal bests are replaced by this game's results when those are
                    // lower, so the best column never shows worse than the player's own result.
                    // The pair of checks is repeated, and the second pass changes nothing.
                    if (congratsTime < bestTime)
                        bestTime = congratsTime;

                    if (moves < bestMoves)
                        bestMoves = moves;

                    if (congratsTime < bestTime)
                        bestTime = congratsTime;

                    if (moves < bestMoves)
                        bestMoves = moves;
                } else {

                    helpTexts[0][1] = FreeCell.appInstance.getString(R.string.thisDeal);
                    helpTexts[0][2] = FreeCell.appInstance.getString(R.string.yourBest);

                    // the player's own best results
                    bestScore = Statistics.getIntStat(Statistics.Stat.WIN_SCORE_HIGH);
                    bestTime = Statistics.getIntStat(Statistics.Stat.WIN_TIME_LOW);
                    bestMoves = Statistics.getIntStat(Statistics.Stat.WIN_MOVES_LOW);
                }

                String message;

                if ((deck.playingAWinner || deck.playingASelected) && isGidValid(getGid()))
                    message = FreeCell.appInstance.getString(R.string.gameNumber, getGid());
                else
                    message = FreeCell.appInstance.getString(R.string.youwon);

                String newDealString;

                // The "next deal" wording is used only for a selected deal with a valid gid whose
                // number will advance. All other cases say "new deal".
                if (!deck.playingASelected || dontIncrementGid || !isGidValid(getGid()))
                    newDealString = FreeCell.appInstance.getString(R.string.newDeal);
                else
                    newDealString = FreeCell.appInstance.getString(R.string.nextDeal);

                helpTexts[1][0] = FreeCell.appInstance.getString(R.string.scoreLabel);
                helpTexts[2][0] = FreeCell.appInstance.getString(R.string.timeLabel);
                helpTexts[3][0] = FreeCell.appInstance.getString(R.string.movesLabel);

                helpTexts[1][1] = Integer.toString(Score.score);
                // Seconds are shown as m:ss. For example, 125 becomes 2:05.
                helpTexts[2][1] = String.valueOf(String.format("%d:%02d", congratsTime / 60, congratsTime % 60));
                helpTexts[3][1] = Integer.toString(moves);

                helpTexts[1][2] = Integer.toString(bestScore);
                helpTexts[2][2] = String.valueOf(String.format("%d:%02d", bestTime / 60, bestTime % 60));
                helpTexts[3][2] = Integer.toString(bestMoves);

                FreeCell.showResultsScreen(helpTexts, message, newDealString, placedLeaderboardCount);
            }
        }
    }

    public void newSettings() {
        loadSettings();

        // The flag is set before onSizeChanged, which is called with unchanged dimensions to force
        // a relayout after the settings change.
        avoidLoadingCustomBackground = true;
        dimCards();
        onSizeChanged(mw, mh, mw, mh);
        updateSounds();
    }

    private void updateSounds() {
        // adjust sound effects on toolbar, buttons and screens
        if (Build.MODEL.compareToIgnoreCase("kftt") == 0) {
            toolbar.setSounds(false);
        } else {
            toolbar.setSounds(sounds);
        }

        settingsButton.setSoundEffectsEnabled(sounds);
        winningButton.setSoundEffectsEnabled(sounds);

        if (FreeCell.getPlayMenu() != null) {
            FreeCell.getPlayMenu().setSounds(sounds);
        }

        if (FreeCell.getResultsScreen() != null) {
            FreeCell.getResultsScreen().setSounds(sounds);
        }

        if (FreeCell.getStatsScreen() != null) {
            FreeCell.getStatsScreen().setSounds(sounds);
        }

        if (Progression.getGoalsScreen() != null) {
            Progression.getGoalsScreen().setSounds(sounds);
        }

        if (crossPromoTray != null) {
            crossPromoTray.setSounds(sounds);
        }
    }

    private void deleteSaveGame(GameDB gameDB) {
        gameDB.deleteSaveGame();
        gameDB.deleteUndos();
        clearCards();
    }

    public void loadGame()
    {
        GameDB gameDB = new GameDB(getContext());
        gameDB.open();

        ArrayList<SaveGameCard> scards = gameDB.loadGame();

        // A save counts as usable only when it holds exactly 52 cards. Anything else (null,
        // partial or oversized) is discarded and the game is marked over, so a new deal starts
        // instead of a broken board.
        if (scards != null && scards.size() == 52)
        {
            deck.orderCards(scards);

            Score.loadingGame = true;
            // Stacks are indexed 0 to 15 here, so allStacks must hold 16 entries.
            // Score.loadingGame stays true only while cards are re-added, so restoring the layout
            // is kept apart from normal scoring.
            for (int i = 0; i < 16; i++)
            {
                int[] indexes = gameDB.getCardIndexesForStack(i);
                if (indexes != null)
                {
                    for (int idx : indexes)
                        allStacks[i].add(cards[idx]);
                }
                allStacks[i].repaint();
            }
            Score.loadingGame = false;

            loadUndos(gameDB);
            gameDB.close();

            moves = FreeCell.settings.getInt("Moves", 0);
            gameTimeElapsed = FreeCell.settings.getLong("Elapsed", 0);
            CellStack.numFreeCells = FreeCell.settings.getInt("FreeCells", 0);
            seedNum = FreeCell.settings.getLong("GameNum", 0);
            replay = FreeCell.settings.getBoolean("Replay", replay);

            if (seedNum > 0)
                updateGameLabel();

            // Zeroing gameTimeStarted means getGameTime reports only the saved elapsed time until
            // the timer restarts. Move.moves is kept in step with the restored count.
            gameTimeStarted = 0;
            Move.moves = moves;

            // A count above 99999 would not fit the label, so dashes are shown instead.
            if (moves > 99999)
                movesTextValue.setText("-----");
            else
                movesTextValue.setText(String.valueOf(moves));

            updateTimeLabel();
            updateScoreLabel();
            deck.show();
            gameOver = false;
            Progression.layoutTokenViews();
        }
        else
        {
            deleteSaveGame(gameDB);
            gameDB.close();
            gameOver = true;
        }
    }

    private void loadUndos(GameDB gameDB) {
        ArrayList<Move> moves = gameDB.loadUndos();

        if (moves != null) {
            for (Move m : moves) {
                undos.push(m);
            }
        }
    }

    public void pauseSolutionPlayer() {
        if (solutionPlayer != null) {
            setSolutionButtonsColor();

            if (solPause != null) {
                solPause.setBackgroundColor(-14774017);
            }

            solutionPlayer.stop();
        }
    }

    public void pause() {
        stopTimer();
        paused = true;

        // The running span is folded into gameTimeElapsed and gameTimeStarted is set to 0, so
        // getGameTime stays correct while paused. If the game is over or the timer never started,
        // elapsed time stays unchanged.
        if (!gameOver && gameTimeStarted != 0) {
            gameTimeElapsed += SystemClock.uptimeMillis() - gameTimeStarted;
            gameTimeStarted = 0;
        }

        stopHintsIfActive();
        pauseSolutionPlayer();
    }

    public void resume()
    {
        if (paused)
        {
            paused = false;

            // The timer restarts only if time has already been counted. A game with zero elapsed
            // time waits for its first move. If timerPaused is set, gameTimeStarted stays 0, so no
            // time accrues.
            if (!gameOver && gameTimeElapsed > 0)
            {
                gameTimeStarted = (timerPaused) ? 0 : SystemClock.uptimeMillis();
                startTimer();
                resetAutoHintTimer();
            }

            toolbar.startFlashingButtons();
        }
    }

    public void saveGamePrefs()
    {
        SharedPreferences.Editor editor = FreeCell.settings.edit();

        editor.putInt("Moves", moves);

        editor.putInt("FreeCells", CellStack.numFreeCells);

        editor.putLong("Elapsed", gameTimeElapsed);
        editor.putBoolean("Congrats", FreeCell.congratsOff);
        editor.putBoolean("Replay", replay);

        if (deck != null)
            deck.save();

        // A non-positive seed is stored as -1. loadGame updates the game label only when the
        // stored value is greater than 0.
        if (seedNum > 0)
            editor.putLong("GameNum", seedNum);
        else
            editor.putLong("GameNum", -1);

        // commit is synchronous, so the preferences are on disk before this method returns.
        editor.commit();
    }

    public void saveGame()
    {
        if (score != null)
            score.saveScore();

        if (cards != null && cards[0] != null)
        {
            if (deck != null)
                deck.save();

            ArrayList<SaveGameCard> scards = new ArrayList<SaveGameCard>(52);

            GameDB gameDB = new GameDB(getContext());
            gameDB.open();

            if (!gameOver)
            {
                int cardIndex = 0;

                gameDB.beginTransaction();

                // The cards are saved in array order, so cardIndex matches each card's position in
                // cards. The loop stops at the first card with no stack, and then the size check
                // below skips the write.
                for (Card c : cards)
                {
                    if (c.getStack() == null)
                        break;

                    scards.add(new SaveGameCard(cardIndex,
                            c.getSuit(),
                            c.getRank(),
                            c.getStack().getIndex(),
                            c.getStackIndex(),
                            1));

                    cardIndex++;
                }

                // Only a complete 52-card layout is written, matching the check in loadGame. Undos
                // are saved in the same transaction.
                if (scards.size() == 52) {
                    gameDB.saveGame(scards);
                    saveUndos(gameDB);
                }
                gameDB.endTransaction();
                gameDB.close();

                saveGamePrefs();
            } else {
                gameDB.deleteSaveGame();
                gameDB.deleteUndos();
                gameDB.close();
            }
        }
    }

}
