/*
 * Reads the saved winning-deal scores file from app-private storage, deserializes its lists of
 * WinDealScore records and turns them into a JSON string, which is passed through
 * SFLUtils.EncodeStringForUnity before being returned. If the file cannot be opened or its first
 * list cannot be read, null is returned. A nested ObjectInputStream subclass maps the stored class
 * name com.cyreno.freecell.WinDealScore to the local WinDealScore class so the records can be
 * read. Separate helpers build a FreeCellStatsDBWrapper and normalise a daily date string.
 */
package com.cyreno.freecellnativeandroidutils;

import android.util.Log;

import com.cyreno.sflnativeandroidutils.SFLUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FreeCellNativeDataLoader {
    private static final String SCORES_SAVE_FILE_NAME = "scores.dat";
    private static final String TAG = "FCNativeDataLoader";

    public static String GetWinningDealScoresData() {
        ObjectInputStream objectInputStream = null;
        String data = null;
        try {
            // A missing file makes openFileInput throw FileNotFoundException, which the catch
            // below logs, so the method returns null.
            FileInputStream fileInputStream = SFLUtils.GetContext().openFileInput(SCORES_SAVE_FILE_NAME);
            objectInputStream = new WinningDealScoresObjectInputStream(fileInputStream);
            data = ParseWinningDealScoresIntoJson(objectInputStream);
        }
        catch (Throwable th) {
            Log.e(TAG, "Exception while reading wining deals scores file", th);
        }
        finally {
            if(objectInputStream != null) {
                try {
                    // Closing the ObjectInputStream also closes the FileInputStream underneath it.
                    objectInputStream.close();
                }
                catch (Throwable th) {
                    // Ignore any errors when closing the stream
                }
            }
        }
        if(data == null) {
            return null;
        }
        return SFLUtils.EncodeStringForUnity(data);
    }

    /**
     * The stream must hold, in this order, the best-scores list, first-plays list, fewest-moves
     * list, current score and a boolean. A failure on the first read propagates to the caller. A
     * failure on any later read is swallowed, leaving that entry and every entry after it at its
     * default. For example, a file holding only the scores list yields empty first plays, fewest
     * moves rebuilt from the scores, no current score and a false flag.
     */
    private static String ParseWinningDealScoresIntoJson(ObjectInputStream objectInputStream) throws Exception {
        List<WinDealScore> scoresList = (List<WinDealScore>)objectInputStream.readObject();
        List<WinDealScore> firstPlaysList = null;
        List<WinDealScore> fewestMovesList = null;
        WinDealScore currentScore = null;
        boolean currentScoreFirstPlay = false;
        try {
            firstPlaysList = (List<WinDealScore>)objectInputStream.readObject();
            fewestMovesList = (List<WinDealScore>)objectInputStream.readObject();
            currentScore = (WinDealScore)objectInputStream.readObject();
            currentScoreFirstPlay = objectInputStream.readBoolean();
        }
        catch (Throwable th) {
            // Older save files may not contain these entries
        }
        if(firstPlaysList == null) {
            firstPlaysList = new ArrayList<WinDealScore>();
        }
        // The scores are copied before sorting so the bestScores output keeps its stored order.
        // Collections.sort is stable, so deals with equal move counts stay in best-score order.
        if(fewestMovesList == null) {
            fewestMovesList = new ArrayList<WinDealScore>();
            fewestMovesList.addAll(scoresList);
            Collections.sort(fewestMovesList, WinDealScore.getMovesComparator());
        }
        return ConvertWinningDealScoresToJson(scoresList, firstPlaysList, fewestMovesList, currentScore, currentScoreFirstPlay);
    }

    /**
     * Builds
     * {"bestScores":[...],"firstPlays":[...],"fewestMoves":[...],"currentScore":[...],"currentScoreFirstPlay":bool}.
     * The currentScore key is left out when there is no current score.
     */
    private static String ConvertWinningDealScoresToJson(List<WinDealScore> scoresList, List<WinDealScore> firstPlaysList,
                                                         List<WinDealScore> fewestMovesList, WinDealScore currentScore,
                                                         boolean currentScoreFirstPlay) {
        JSONObject topLevelObj = new JSONObject();
        try {
            JSONArray scoresArray = BuildListWinDealScoresJsonArray(scoresList);
            topLevelObj.put("bestScores", scoresArray);

            JSONArray firstPlaysArray = BuildListWinDealScoresJsonArray(firstPlaysList);
            topLevelObj.put("firstPlays", firstPlaysArray);

            JSONArray movesArray = BuildListWinDealScoresJsonArray(fewestMovesList);
            topLevelObj.put("fewestMoves", movesArray);

            if (currentScore != null) {
                JSONArray currentDealArray = BuildWinDealScoreJsonArray(currentScore);
                topLevelObj.put("currentScore", currentDealArray);
            }
            topLevelObj.put("currentScoreFirstPlay", currentScoreFirstPlay);
        } catch (JSONException ex) {
            // Keys put before the failing put are kept and returned; keys after it are skipped.
            Log.e(TAG, "ConvertWinningDealScoresToJson exception", ex);
            // just continue - we'll send as much data as possible back down
        }

        return topLevelObj.toString();
    }

    private static JSONArray BuildListWinDealScoresJsonArray(List<WinDealScore> theList) {
        JSONArray theListArray = new JSONArray();
        for(WinDealScore currentDeal : theList) {
            JSONArray currentDealArray = BuildWinDealScoreJsonArray(currentDeal);
            theListArray.put(currentDealArray);
        }
        return theListArray;
    }

    /**
     * Each deal becomes a four-element array of alias and then three ints as decimal strings, so
     * score 1200, moves 85 and playTime 300 give [alias,"1200","85","300"].
     */
    private static JSONArray BuildWinDealScoreJsonArray(WinDealScore currentDeal) {
        JSONArray currentDealArray = new JSONArray();
        currentDealArray.put(currentDeal.alias);
        currentDealArray.put(Integer.toString(currentDeal.score));
        currentDealArray.put(Integer.toString(currentDeal.moves));
        currentDealArray.put(Integer.toString(currentDeal.playTime));
        return currentDealArray;
    }

    /**
     * Each call opens the stats database again and reads it in the constructor.
     */
    public static FreeCellStatsDBWrapper GetStatsDBWrapper() {
        return new FreeCellStatsDBWrapper();
    }

    private static void DeleteNativeFiles() {
        SFLUtils.GetContext().deleteFile(SCORES_SAVE_FILE_NAME);
    }

    /**
     * Expects three space-separated integers (month, day, year) and rebuilds them without leading
     * zeros, so a field "07" becomes "7"; parts after the third are ignored. Null input, fewer
     * than three parts or a non-numeric part is logged and the input is returned unchanged.
     */
    public static String SanitizeDailyDateString(String dateString) {
        try {
            String[] dateComponents = dateString.split(" ");
            int month = Integer.parseInt(dateComponents[0]);
            int day = Integer.parseInt(dateComponents[1]);
            int year = Integer.parseInt(dateComponents[2]);

            // Locale.US keeps %d output in ASCII digits whatever the device locale is.
            String newDateString = String.format(Locale.US, "%d %d %d", month, day, year);
            return newDateString;
        }
        catch(Throwable th) {
            Log.e(TAG, "SanitizeDailyDateString exception, string = " + dateString + ", ", th);
        }

        return(dateString);
    }

    private static class WinningDealScoresObjectInputStream extends ObjectInputStream {
        public WinningDealScoresObjectInputStream(InputStream in) throws StreamCorruptedException, IOException {
            super(in);
        }

        @Override
        protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
            Class<?> theClass = null;
            String className = desc.getName();
            if(className.equals("com.cyreno.freecell.WinDealScore")) {
                theClass = WinDealScore.class;
            }

            if(theClass == null) {
                theClass = super.resolveClass(desc);
            }

            return theClass;
        }
    }
}
