/*
 * Holds the 52 Card views and decides their order for a game: a random shuffle, a seeded deal from
 * a game number, or a deck string decoded from a WinDeal together with its move solution. The
 * constructor restores the mode flags and gid from FreeCell.settings and, in winner or grey-star
 * mode, the score tables from a private file. save() writes these back only while the changed flag
 * is set, so the methods that alter mode, gid or scores set it. While a winner is played,
 * getNextMove walks the solution string three characters at a time, and reportWinner merges a
 * finished game's score into three ranked tables.
 */
package com.cyreno.freecell;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

public class Deck {

   /**
    * Keys for FreeCell.settings; the constructor and save() must use the same ones or restored
    * state is lost.
    */
   private final static String DECK = "Deck";
   private final static String GID = "GID";
   private final static String SOLUTION = "Solution";
   private final static String PLAYINGASELECTED = "PlayingASelected";
   private final static String PLAYINGAWINNER = "PlayingAWinner";
   private final static String SHOWGREYSTAR = "ShowGreyStar";
   /**
    * Limit for the busy-wait loop in getASelectedWinner.
    */
   private final static long WINNER_DOWNLOAD_TIMEOUT_MILLIS = 5000L;
   /**
    * Private app file holding bestScores, firstPlays, fewestMoves, currentScore and its first-play
    * flag, always written and read in that order.
    */
   private final static String SCORE_FILE = "scores.dat";

   /**
    * Grid size for windowsShuffle: column 0 stays empty, columns 1 to 8 receive cards, and 52
    * cards fill rows 0 to 6.
    */
   public final static int MAXCOL = 9;
   public final static int MAXPOS = 21;

   /**
    * Ranked tables; getASelectedWinner sets them to null, and reportWinner recreates any null one
    * as an empty list.
    */
   private ArrayList<WinDealScore> bestScores;
   private ArrayList<WinDealScore> firstPlays;
   private ArrayList<WinDealScore> fewestMoves;

   private ImageManager imageManager;
   private FreeCell activity;

   private Card[] cards;
   /**
    * Position of the next character getNextMove reads from solution; it advances by three per move
    * and is rewound to 0 in several places.
    */
   private int solIdx;

   /**
    * Set by every change that save() must persist; save() does nothing while it is false.
    */
   private boolean changed;

   private String gid;
   private String deck;
   private String solution;
   public boolean playingASelected;
   public boolean playingAWinner;
   /**
    * Stored under SHOWGREYSTAR; set when a requested winner could not be obtained, and it keeps
    * gid and score tables saved and reportWinner active.
    */
   private boolean showSilverStar;

   private WinDeal winDeal;
   
   /**
    * Static generator state shared by all Deck instances; windowsShuffle reseeds it, so the same
    * seed always gives the same deal.
    */
   private static long next = 1;
   
   /**
    * The result last passed to reportWinner; it is the baseline a new result must beat to count as
    * a submit, and is saved with the tables.
    */
   public WinDealScore currentScore;
   public boolean currentScoreFirstPlay;
   
   private String packageName;

   /**
    * If restored winner data is incomplete or fails to decode, the winner flag is cleared, which
    * also marks changed; unless a selected game is flagged, the cards are then shuffled randomly.
    */
   public Deck(Context context, ImageManager im, FreeCell activity) {
      bestScores = new ArrayList<WinDealScore>();
      firstPlays = new ArrayList<WinDealScore>();
      fewestMoves = new ArrayList<WinDealScore>();
      showSilverStar = false;

      imageManager = im;
      this.activity = activity;
      showSilverStar = false;

      cards = new Card[52];
      // On failure packageName stays null, which later stops reportWinner from sending stats.
      try {
         packageName = activity.getPackageName();
      } catch (Throwable e) {
         
      }

      // Fills index (i-1)*13+(k-1), e.g. i=2, k=1 lands at 13; sortCards and windowsShuffle rely
      // on this layout.
      int cardIndex = 0;
      for (int i = 1; i < 5; i++) {
         for (int k = 1; k < 14; k++) {
            cards[cardIndex] = new Card(context, i, k, imageManager.getCardW(FreeCell.landscape),
                  imageManager.getCardH(FreeCell.landscape));
            cards[cardIndex].setFront(imageManager.getCardFront(i, k));
            cardIndex++;
         }
      }
      changed = false;

      playingASelected = FreeCell.settings.getBoolean(PLAYINGASELECTED, false);
      playingAWinner = FreeCell.settings.getBoolean(PLAYINGAWINNER, false);
      showSilverStar = FreeCell.settings.getBoolean(SHOWGREYSTAR, false);

      // Determine what type of deck we are playing
      if (playingAWinner) {
         gid = FreeCell.settings.getString(GID, null);
         deck = FreeCell.settings.getString(DECK, null);
         solution = FreeCell.settings.getString(SOLUTION, null);
         if ((gid == null) || (deck == null) || (solution == null)) {
            setPlayingAWinner(false);
         } else {
            if (!decodeDeck(deck)) {
               setPlayingAWinner(false);
            }
         }
         if (playingAWinner) {
            loadScores();
         }
      }
      // Grey-star mode restores only gid and the score tables, with no deck or solution.
      if (showSilverStar) {
         gid = FreeCell.settings.getString(GID, null);
         loadScores();
      }
      // A selected game restores only its gid; cards keep construction order here and are not
      // shuffled.
      if (playingASelected) {
         gid = FreeCell.settings.getString(GID, null);
      }
      if (!playingAWinner && !playingASelected) {
         shuffle();
      }

      // Kept for the next getAWinner call, which reads from it without waiting.
      winDeal = new WinDeal();
   }

   public String getDisplayGid() {
      return gid;
   }

   /**
    * Returns -1 when no gid is set, otherwise the gid string parsed as a decimal long.
    */
   public long getGid() {
      long num = -1;
      if (getDisplayGid() != null) {
         num = Long.parseLong(getDisplayGid());
      }
      return num;
   }

   /**
    * True only when all three tables exist and each holds at least one entry.
    */
   public boolean hasScores() {
      boolean result = false;
      if ((bestScores != null) && (bestScores.size() > 0) &&
            (fewestMoves != null) && (fewestMoves.size() > 0) &&
            (firstPlays != null) && (firstPlays.size() > 0)) {
         result = true;
      }
      return result;
   }

   public void setShouldDisplayGreyStar(boolean show) {
      this.showSilverStar = show;
   }

   public boolean shouldDisplayGreyStar() {
      return showSilverStar;
   }

   /**
    * Reads objects in the order saveScores writes them. A file holding only bestScores still
    * loads: the inner catch gives an empty firstPlays and rebuilds fewestMoves from bestScores
    * sorted by moves. If the file cannot be opened or the first read fails, every field keeps its
    * previous value.
    */
   @SuppressWarnings("unchecked")
   private void loadScores() {
      try {
         FileInputStream fis = activity.openFileInput(SCORE_FILE);
         ObjectInputStream in = new ObjectInputStream(fis);
         bestScores = (ArrayList<WinDealScore>) in.readObject();
         // Cleared before the inner reads so the catch can tell which of them succeeded.
         firstPlays = null;
         fewestMoves = null;
         currentScore = null;
         currentScoreFirstPlay = false;
         try {
            firstPlays = (ArrayList<WinDealScore>) in.readObject();
            fewestMoves = (ArrayList<WinDealScore>) in.readObject();
            currentScore = (WinDealScore) in.readObject();
            currentScoreFirstPlay = in.readBoolean();
         } catch (Throwable e) {
            if (firstPlays == null) {
               firstPlays = new ArrayList<WinDealScore>();
            }
            if (fewestMoves == null) {
               fewestMoves = new ArrayList<WinDealScore>();
               fewestMoves.addAll(bestScores);
               Collections.sort(fewestMoves, WinDealScore.getMovesComparator());
            }
         }
         in.close();
      } catch (Throwable e) {
         Log.d("Deck", "Exception:", e);
      }
   }

   public ArrayList<WinDealScore> getFirstPlays() {
      return firstPlays;
   }

   public ArrayList<WinDealScore> getBestScores() {
      return bestScores;
   }

   public ArrayList<WinDealScore> getFewestMoveScores() {
      return fewestMoves;
   }

   /**
    * Relies on addToScores keeping bestScores sorted, so entry 0 is the best; 0 when the list is
    * empty or null.
    */
   public int getBestScore() {
      int bestScore = 0;
      if ((bestScores != null) && (bestScores.size() > 0)) {
         bestScore = bestScores.get(0).score;
      }
      return bestScore;
   }

   /**
    * Scans every entry because the list is ranked by score, not time; 99999 when there are none.
    */
   public int getBestTime() {
      int bestTime = 99999;
      if (bestScores != null) {
         for (WinDealScore wds : bestScores) {
            if (wds.playTime < bestTime) {
               bestTime = wds.playTime;
            }
         }
      }
      return bestTime;
   }

   /**
    * fewestMoves is sorted by the moves comparator, so entry 0 holds the lowest count; 9999 when
    * empty.
    */
   public int getBestMoves() {
      int bestMoves = 9999;
      if ((fewestMoves != null) && (fewestMoves.size() > 0)) {
         bestMoves = fewestMoves.get(0).moves;
      }
      return bestMoves;
   }

   public void setPlayingAWinner(boolean b) {
      playingAWinner = b;
      changed = true;
   }

   /**
    * Asks for game gidReq and waits up to WINNER_DOWNLOAD_TIMEOUT_MILLIS while winDeal.fetching is
    * true. Deck, solution and tables are cleared first, so on timeout or a missing solution the
    * game keeps the new gid with no deck, showSilverStar is set and false is returned. On success
    * the winner flag is set, solIdx is reset and decodeDeck reorders the cards.
    */
   public boolean getASelectedWinner(int gidReq) {
      boolean result = false;

      playingASelected = true;

      winDeal = new WinDeal(gidReq, true);
      currentScore = null;

      setPlayingAWinner(false);

      Long begin = System.currentTimeMillis();
      changed = true;
      gid = String.valueOf(gidReq);
      deck = null;
      solution = null;
      bestScores = null;
      firstPlays = null;
      fewestMoves = null;
      // wait for the download until the timeout expires
      while (winDeal.fetching) {
         if ((System.currentTimeMillis() - begin) < WINNER_DOWNLOAD_TIMEOUT_MILLIS) {
         } else {
            showSilverStar = true;
            winDeal = new WinDeal();
            return result;
         }
      }
      if (winDeal.getSolution() == null) {
         showSilverStar = true;
         winDeal = new WinDeal();
      } else {
         // got one
         deck = winDeal.getDeck();
         solution = winDeal.getSolution();
         bestScores = winDeal.getBestScores();
         fewestMoves = winDeal.getFewestMoves();
         firstPlays = winDeal.getFirstPlays();
         // The deck string is needed too, because decodeDeck reads it below.
         if ((solution != null) && (deck != null)) {
            setPlayingAWinner(true);
            showSilverStar = false;
         } else {
            showSilverStar = true;
            winDeal = new WinDeal();
            return result;
         }
         solIdx = 0;
         decodeDeck(deck);
         winDeal = new WinDeal();
         result = true;
      }
      return result;
   }

   /**
    * Uses the WinDeal created earlier instead of waiting: if it is still fetching, false is
    * returned after only the flags and currentScore are reset. When it has a gid, its deck,
    * solution and tables are taken, a new WinDeal replaces it, and the result is true only if the
    * deck decodes.
    */
   public boolean getAWinner() {
      boolean result = false;

      playingASelected = false;
      showSilverStar = false;
      changed = true;

      setPlayingAWinner(false);
      currentScore = null;

      if (winDeal == null) {
         winDeal = new WinDeal();
      } else if (winDeal.fetching) {
      } else {
         gid = winDeal.getGid();
         // No gid means no game is available; gid is now null as well.
         if (gid == null) {
            winDeal = new WinDeal();
         } else {
            deck = winDeal.getDeck();
            solution = winDeal.getSolution();
            bestScores = winDeal.getBestScores();
            fewestMoves = winDeal.getFewestMoves();
            firstPlays = winDeal.getFirstPlays();
            solIdx = 0;
            winDeal = new WinDeal();
            if (decodeDeck(deck)) {
               setPlayingAWinner(true);
               result = true;
            }
         }
      }
      return result;
   }

   /**
    * Inserts playerScore at the front, sorts by natural order or by moves, then removes the second
    * entry whose alias equals the player's or is ".", so at most one such entry is dropped.
    * Collections.sort is stable, so on a tie the new entry stays ahead of the old one. The list is
    * then cut to WinDeal.maxNumOfScores, and the result tells whether the new entry survived; if
    * the player's older entry sorts ahead, the new one is removed and false comes back.
    */
   private boolean addToScores(ArrayList<WinDealScore> scores, WinDealScore playerScore, boolean sortByScores) {
      boolean result;
      // An empty table simply takes the score, which counts as a new best.
      if (scores.size() == 0) {
         scores.add(playerScore);
         result = true;
      } else {
         scores.add(0, playerScore);
         if (sortByScores) {
            Collections.sort(scores);
         } else {
            Collections.sort(scores, WinDealScore.getMovesComparator());
         }
         boolean firstFlag = false;
         for (int i = 0; i < scores.size(); i++) {
            if (scores.get(i).alias.equals(playerScore.alias) || scores.get(i).alias.equals(".")) {
               if (firstFlag) {
                  scores.remove(i);
                  break;
               } else {
                  firstFlag = true;
               }
            }
         }
         // remove the extra member
         if (scores.size() > WinDeal.maxNumOfScores) {
            scores.remove(scores.size() - 1);
         }
         result = scores.contains(playerScore);
      }
      return result;
   }

   /**
    * Acts only in winner or grey-star mode and otherwise returns 0. Returns how many of the three
    * tables (first plays, scores, moves) the new result improves, from 0 to 3; the local tables
    * are updated either way.
    */
   public int reportWinner(int undos, int hints, String uuid, WinDealScore wds, boolean hasBeenDealt) {
      int submitsRequired = 0;
      if (playingAWinner || showSilverStar) {
		  bestScores = bestScores == null ? new ArrayList<WinDealScore>() : bestScores;
		  firstPlays = firstPlays == null ? new ArrayList<WinDealScore>() : firstPlays;
		  fewestMoves = fewestMoves == null ? new ArrayList<WinDealScore>() : fewestMoves;

         // A game that had been dealt before is not a first play, so firstPlays only changes on
         // the first attempt.
         boolean isFirstPlay = hasBeenDealt ? false : true;
         boolean submitForFirstPlayScore = false;
         if (isFirstPlay) {
            submitForFirstPlayScore = addToScores(firstPlays, wds, true);
         }

         boolean submitForScore = addToScores(bestScores, wds, true);
         // The result must also beat the last reported game: a currentScore.score of 300 against a
         // new 280 clears the flag even if the table kept the new entry.
         if ((currentScore != null) && (currentScore.score >= wds.score)) {
            submitForScore = false;
         }

         boolean submitForMoves = addToScores(fewestMoves, wds, false);
         // Same rule for moves, where lower is better: 120 earlier moves against 130 now gives no
         // submit.
         if ((currentScore != null) && (currentScore.moves <= wds.moves)) {
            submitForMoves = false;
         }

         currentScore = wds;
         currentScoreFirstPlay = isFirstPlay;
         changed = true;

         submitsRequired = (submitForFirstPlayScore ? 1 : 0) + (submitForScore ? 1 : 0)
               + (submitForMoves ? 1 : 0);

         try {
            if (submitsRequired > 0) {
               // Stats are sent only when the package name contains "cyreno" past index 0;
               // failures here are ignored, so the local tables are still updated.
               if ((uuid != null) && (packageName != null) && (packageName.indexOf("cyreno") > 0)) {
                  new WinStats(1, Integer.parseInt(gid), undos, hints, uuid, wds, hasBeenDealt);
               }
            }
         } catch (Throwable t) {

         }
      }
      return submitsRequired;
   }

   /**
    * Writes in the exact order loadScores reads; MODE_PRIVATE replaces the file each time, and
    * errors are only logged.
    */
   private void saveScores() {
      try {
         FileOutputStream fos = activity.openFileOutput(SCORE_FILE, Context.MODE_PRIVATE);
         ObjectOutputStream out = new ObjectOutputStream(fos);
         out.writeObject(bestScores);
         out.writeObject(firstPlays);
         out.writeObject(fewestMoves);
         out.writeObject(currentScore);
         out.writeBoolean(currentScoreFirstPlay);
         out.close();
      } catch (Throwable e) {
         Log.d("Deck", "Exception:", e);
      }
   }

   /**
    * Mode flags are always written; gid goes out in each mode that needs it, deck and solution
    * only in winner mode, and the score file is written in winner or grey-star mode, twice when
    * both are set. commit() writes synchronously before changed is cleared.
    */
   public void save() {
      if (changed) {
         SharedPreferences.Editor editor = FreeCell.settings.edit();
         editor.putBoolean(PLAYINGASELECTED, playingASelected);
         editor.putBoolean(PLAYINGAWINNER, playingAWinner);
         editor.putBoolean(SHOWGREYSTAR, showSilverStar);
         if (playingAWinner) {
            editor.putString(GID, gid);
            editor.putString(DECK, deck);
            editor.putString(SOLUTION, solution);
            saveScores();
         }
         if (showSilverStar) {
            editor.putString(GID, gid);
            saveScores();
         }
         if (playingASelected) {
            editor.putString(GID, gid);
         }

         editor.commit();
         changed = false;
      }
   }

   /**
    * Moves every card to x -200, y 0 and makes it visible.
    */
   public void stack() {
      for (Card c : cards) {
         c.setLocation(-200, 0);
         c.setVisibility(View.VISIBLE);
      }
   }

   /**
    * invalidate makes each card redraw with its new visibility.
    */
   public void hide() {
      for (int i = 0; i < cards.length; i++) {
         cards[i].setVisibility(View.INVISIBLE);
         cards[i].invalidate();
      }
   }

   public void show() {
      for (int i = 0; i < cards.length; i++) {
         cards[i].setVisibility(View.VISIBLE);
         cards[i].invalidate();
      }
   }

   /**
    * Maps a suit index 0 to 3 taken from windowsShuffle's card values onto the 1 to 4 numbering
    * the cards array uses: 0 gives 3, 1 gives 2, 2 gives 4, 3 gives 1, and anything else gives 0.
    */
   private int convertToFreeCellSuit(int suit) {
      int result = 0;
      switch (suit) {
         case 0:
            result = 3;
            break;
         case 1:
            result = 2;
            break;
         case 2:
            result = 4;
            break;
         case 3:
            result = 1;
            break;
      }
      return result;
   }

   /**
    * Linear congruential step on next: multiply by 214013, add 2531011, and return bits 16 to 30,
    * a value from 0 to 32767. The long wraps on overflow, which leaves the returned bits
    * unaffected.
    */
   private int myrand() {
      next = next * 214013 + 2531011;
      return (int) ((next >> 16) & 0x7fff);
   }

   /**
    * Card values 0 to 51 hold value*4+suit, so 13 gives suit 1 here and value 3 below.
    */
   private int suit(int card) {
      int result = card;
      result %= 4;
      return result;
   }

   private int value(int card) {
      int result = card;
      result /= 4;
      return result;
   }

   /**
    * Each step draws j = myrand() % cards left, puts deck[j] in the grid and fills the hole with
    * the last remaining value, so no value repeats. Card i goes to column i%8+1, row i/8, and the
    * second loop reads the grid back in that order, so cards[i] becomes the Card the drawn value
    * encodes. Requires cards in (suit-1)*13+(rank-1) order, as sortCards sets up.
    */
   private void windowsShuffle(long seedNum) {
      int wLeft = 52;
      int[][] grid = new int[MAXCOL][MAXPOS];
      int[] deck = new int[52];

      for (int col = 0; col < MAXCOL; ++col) {
         for (int pos = 0; pos < MAXPOS; ++pos)
            grid[col][pos] = 0;
      }
      for (int i = 0; i < 52; ++i) {
         deck[i] = i;
      }
      next = seedNum;
      int j;
      for (int i = 0; i < 52; i++) {
         j = myrand() % wLeft;
         grid[i % 8 + 1][i / 8] = deck[j];
         --wLeft;
         deck[j] = deck[wLeft];
      }
      int cardIndex;
      int cardValue;
      int aSuit;
      int aValue;
      // A copy is needed because cards is both the lookup source and the destination.
      Card[] myCards = new Card[52];
      int k;
      for (int i = 0; i < 52; i++) {
         cardIndex = i;
         cardValue = grid[cardIndex % 8 + 1][cardIndex / 8];
         aSuit = suit(cardValue);
         aValue = value(cardValue);
         // Example: value 5 is suit 1, value 1; conversion gives suit 2 and rank 2, so k = 13 + 1
         // = 14.
         aSuit = convertToFreeCellSuit(aSuit);
         aValue++;
         k = (aSuit - 1) * 13 + (aValue - 1);
         myCards[i] = cards[k];
      }
      for (int i = 0; i < 52; i++) {
         cards[i] = myCards[i];
      }
   }

   /**
    * First puts each card at (suit-1)*13+(rank-1), so the seeded deal always starts from the same
    * order whatever came before, then deals by seed. gid becomes the seed, and displayAsRandom
    * only decides playingASelected.
    */
   public void sortCards(long seedNum, boolean displayAsRandom) {

      Card[] myCards = new Card[52];

      for (int i = 0; i < 52; i++) {
         Card tmp = cards[i];
         int r = (tmp.getSuit() - 1) * 13 + (tmp.getRank() - 1);
         myCards[r] = tmp;
      }
      for (int i = 0; i < 52; i++) {
         cards[i] = myCards[i];
      }

      // do windows random number generator
      windowsShuffle(seedNum);

      playingASelected = !displayAsRandom;
      gid = String.valueOf(seedNum);
      changed = true;
   }

   /**
    * Slots 51 down to 1 are each swapped with a random index from 0 up to and including itself.
    */
   public void shuffle() {
      Random rand = new Random();
      int last = 51;

      // Clearing both flags means save() stores no gid or deck for this game.
      playingASelected = false;
      playingAWinner = false;
      while (last > 0) {
         int swap = rand.nextInt(last + 1);
         Card tmp = cards[swap];
         cards[swap] = cards[last];
         cards[last] = tmp;
         last--;
      }
      changed = true;
   }

   /**
    * Reads one hexadecimal digit: '0' to '9' and 'A' to 'F' give 0 to 15. Any other character is
    * only logged and still returns c - '0'.
    */
   private int decodeInt(char c) {
      int result;

      switch (c) {
         case 'A':
            result = 10;
            break;
         case 'B':
            result = 11;
            break;
         case 'C':
            result = 12;
            break;
         case 'D':
            result = 13;
            break;
         case 'E':
            result = 14;
            break;
         case 'F':
            result = 15;
            break;
         default:
            if ((c < '0') || (c > '9')) {
               Log.d("Deck", "DEBUG invalid int decode c=" + c);
            }
            result = c - '0';
      }
      return result;
   }

   /**
    * Also rewinds solIdx, so playback restarts from the first move.
    */
   public boolean solutionReady() {
      solIdx = 0;
      return solution != null;
   }

   /**
    * True once all of solution has been read, rewinding solIdx in that case; solution must be
    * non-null here.
    */
   public boolean solutionIsNearlyFinished() {
      boolean finished = false;
      if (solIdx >= solution.length()) {
         finished = true;
         solIdx = 0;
      }
      return finished;
   }

   /**
    * Each move takes three characters, so a 30-character solution gives 10 moves.
    */
   public int getSolutionLength() {
      return (solution != null) ? solution.length() / 3 : 0;
   }

   /**
    * Reads the next three characters as from, to and count. from of 7 or less gives types 0 to 2,
    * anything larger types 3 to 5; within each, to of 7 or less, 8 to 11, or above picks the type.
    * Returns null and rewinds when there is no solution or it is used up.
    */
   public Move getNextMove() {
      Move m = null;
      if (solution == null) {
         solIdx = 0;
      } else if (solIdx >= solution.length()) {
         solIdx = 0;
      } else {
         int from = decodeInt(solution.charAt(solIdx));
         solIdx++;
         int to = decodeInt(solution.charAt(solIdx));
         solIdx++;
         int cnt = decodeInt(solution.charAt(solIdx));
         solIdx++;
         m = new Move(from, to, cnt);
         if (from <= 7) {
            // from tableau
            if (to <= 7) {
               // to tableau
               m.type = 0;
            } else if ((to >= 8) && (to <= 11)) {
               // Example: from 2, to 9 gives type 1 with toStack raised by 4.
               m.type = 1;
               m.toStack = m.toStack + 4;
            } else {
               m.type = 2;
               m.toStack = m.toStack - 4;
            }
         } else {
            // from cell
            m.fromStack = m.fromStack - 4;
            if (to <= 7) {
               m.type = 3;
            } else if ((to >= 8) && (to <= 11)) {
               m.type = 4;
               m.toStack = m.toStack + 4;
            } else {
               m.type = 5;
               m.toStack = m.toStack - 4;
            }
         }
      }
      return m;
   }

   /**
    * Returns the live array, so changes to its order are seen by callers.
    */
   public Card[] getCards() {
      return cards;
   }

   /**
    * Each saved card is found by rank and suit and swapped into sgc.cardIndex, the card there
    * taking its old slot; if a saved ace sits at 7 but is recorded at 0, cards 0 and 7 trade
    * places.
    */
   public void orderCards(ArrayList<SaveGameCard> scards) {
      for (SaveGameCard sgc : scards) {
         int idx = findCardIndex(sgc.rank, sgc.suit);
         if (idx != sgc.cardIndex) {
            // insert card out of order
            Card tmp = cards[idx];
            cards[idx] = cards[sgc.cardIndex];
            cards[sgc.cardIndex] = tmp;
         }
      }
   }

   /**
    * Linear search; -1 when no card has that rank and suit.
    */
   private int findCardIndex(int rank, int suit) {
      for (int i = 0; i < 52; i++) {
         if ((cards[i].getRank() == rank) && (cards[i].getSuit() == suit)) {
            return i;
         }
      }
      return -1;
   }

   private Card findCard(int rank, int suit) {
      for (int i = 0; i < 52; i++) {
         if ((cards[i].getRank() == rank) && (cards[i].getSuit() == suit)) {
            return cards[i];
         }
      }
      return null;
   }

   /**
    * Compares by identity, not equality.
    */
   private int findIndexFromCard(Card card) {
      for (int i = 0; i < 52; i++) {
         if (cards[i] == card) {
            return i;
         }
      }
      return -1;
   }

   /**
    * One character per card from its rank: T, J, Q, K for 10 to 13 and a digit for 1 to 9.
    */
   public String encodeDeck() {
      StringBuilder sb = new StringBuilder(104);
      for (int i = 0; i < 52; i++) {
         Card c = cards[i];
         switch (c.getRank()) {
            case 10:
               sb.append("T");
               break;
            case 11:
               sb.append("J");
               break;
            case 12:
               sb.append("Q");
               break;
            case 13:
               sb.append("K");
               break;
            default:
               sb.append(String.format("%d", c.getRank()));
         }
      }
      return sb.toString();
   }

   /**
    * Reads 52 rank-suit character pairs and, for each position j, swaps the named card into
    * cards[j]. Ranks are 1 to 9, T, J, Q, K and suits 1 to 4. On a bad character or unknown card
    * it logs and returns false, leaving positions before j already reordered. Example: "K2" first
    * puts the rank-13, suit-2 card at index 0.
    */
   public boolean decodeDeck(String edeck) {
      boolean result = false;
      int ei = 0;
      int ci, j;
      for (j = 0; j < 52; j++) {
         int rank = 0;
         switch (edeck.charAt(ei)) {
            case 'T':
               rank = 10;
               break;
            case 'J':
               rank = 11;
               break;
            case 'Q':
               rank = 12;
               break;
            case 'K':
               rank = 13;
               break;
            case '1':
               rank = 1;
               break;
            case '2':
               rank = 2;
               break;
            case '3':
               rank = 3;
               break;
            case '4':
               rank = 4;
               break;
            case '5':
               rank = 5;
               break;
            case '6':
               rank = 6;
               break;
            case '7':
               rank = 7;
               break;
            case '8':
               rank = 8;
               break;
            case '9':
               rank = 9;
               break;
            default:
               Log.d("Deck", "corrupted rank");
               return result;
         }
         ei++;
         int suit = 0;
         switch (edeck.charAt(ei)) {
            case '1':
               suit = 1;
               break;
            case '2':
               suit = 2;
               break;
            case '3':
               suit = 3;
               break;
            case '4':
               suit = 4;
               break;
            default:
               Log.d("Deck", "corrupted suit");
               return result;
         }
         ei++;
         Card c = findCard(rank, suit);
         if (c == null) {
            Log.d("Deck", "cannot find rank=" + rank + " suit=" + suit);
            return result;
         } else {
            ci = findIndexFromCard(c);
            if (ci < 0) {
               Log.d("Deck", "cannot find index from card");
               return result;
            } else {
               // A swap, not an overwrite, so every Card stays in the array exactly once.
               cards[ci] = cards[j];
               cards[j] = c;
            }
         }
      }
      result = true;
      return result;
   }

   /**
    * Each card reads its new size from imageManager.
    */
   public void resizeDeck() {
      for (int i = 0; i < 52; i++) {
         cards[i].refreshCardSize(imageManager);
      }
   }

}
