/*
 * Base class for goals built from a key/value parameter map. validateAndLoadParameters copies
 * recognised keys into fields and reports whether id, difficulty, weight and xpReward are all
 * valid. setActive(true) creates an event handler, registers it for every topic collected through
 * addEventTopicsToRegister, and calls resetData. While the goal is active, each event is
 * remembered and passed to the subclass's handleEvent, which may call completeGoal to report to
 * the goal manager together with that last event. Subclasses keep progress through typed save and
 * load helpers whose storage keys include the goal id. ShorthandList parses comma-separated values
 * and ranges such as "1-3,7".
 */
package com.cyreno.sfl.progression;

import android.util.Log;
import android.widget.Toast;

import com.cyreno.sfl.animation.RandomUtil;
import com.cyreno.sfl.common.SFLApp;
import com.cyreno.sfl.common.SFLEvent;
import com.cyreno.sfl.common.SFLEventManager;
import com.cyreno.sfl.common.SFLStorageManager;
import com.cyreno.sfl.common.Shared;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public abstract class SFLGoal
{
    public static final String ID_KEY = "id";
    public static final String TYPE_KEY = "type";
    public static final String DIFFICULTY_KEY = "difficulty";
    public static final String WEIGHT_KEY = "weight";
    public static final String XP_REWARD_KEY = "xpReward";
    public static final String VALUES_LIST_KEY = "valuesList";
    public static final String RANK_LIST_KEY = "rankList";
    public static final String GAMES_LIST_KEY = "gamesList";

    private static final String TAG = "SFL.Goal";

    /**
     * These defaults all fail the required-parameter check, so a map that omits id, difficulty,
     * weight or xpReward yields false.
     */
    protected int id = -1;
    protected Difficulty difficulty = null;
    protected float weight = -1.0f;
    protected int xpReward = 0;
    protected ShorthandList valuesList = null;
    protected ShorthandList rankList = null;
    protected ShorthandList gamesList = null;
    protected boolean isTimeBased = false;

    /**
     * A set, so a topic added more than once is registered only once.
     */
    private Set<String> eventTopicsToRegisterSet = new HashSet<>();
    private SFLEventManager.EventHandler eventHandler = null;
    /**
     * Passed to the goal manager on completion; it stays null if no event has been handled yet.
     */
    private SFLEvent eventLastHandled = null;

    private boolean isActive = false;


    /****************************************
     * Public Methods
     ****************************************/

    protected SFLGoal()
    {
        // Every goal listens for "SFL.GameWon". Subclasses must add their own topics before
        // setActive(true), because the set is only read there.
        addEventTopicsToRegister("SFL.GameWon");
    }

    /**
     * Fields are not reset at the start, so values from an earlier call stay for keys this map
     * does not contain.
     */
    public boolean validateAndLoadParameters(Map<String, Object> parameterMap)
    {
        boolean success = false;

        if (parameterMap != null)
        {
            try
            {
                final Object[] keys = parameterMap.keySet().toArray();

                for (final Object key : keys)
                {
                    Object parameterValue = parameterMap.get(key);

                    // check whether value is empty or not
                    // if empty, just leave it as default

                    if (parameterValue != null)
                    {
                        // Null values and values whose text is empty are skipped and leave the
                        // field at its current value.
                        final String parameterValueString = parameterValue.toString();
                        if (parameterValueString.equals(""))
                        {
                            // skip over this; equivalent to it not being set, which is always legal
                            continue;
                        }

                        // if it's not empty, then check the key and make sure it's legal
                        switch ((String)key)
                        {
                            // Keys not listed here, including the type key, match no case and are
                            // ignored. A key that is not a String makes the cast throw, and the
                            // catch turns that into a false result.
                            case ID_KEY:
                                id = Shared.getIntFromObject(parameterValue, id);
                                break;
                            case DIFFICULTY_KEY:
                                // An unrecognised difficulty string becomes null, which then fails
                                // the required check below.
                                difficulty = Difficulty.fromString(parameterValue.toString());
                                break;
                            case WEIGHT_KEY:
                                weight = Shared.getFloatFromObject(parameterValue, weight);
                                break;
                            case XP_REWARD_KEY:
                                xpReward = Shared.getIntFromObject(parameterValue, xpReward);
                                break;
                            case VALUES_LIST_KEY:
                                valuesList = new ShorthandList(parameterValueString); // NOT converting ranks to ints as this shorthand list is just values
                                break;
                            case RANK_LIST_KEY:
                                // Rank letters are turned into numbers before parsing, so
                                // "A-3,J-K" becomes "1-3,11-13", a list of 6 values.
                                rankList = new ShorthandList(convertAllRanksToInts(parameterValueString));
                                break;
                            case GAMES_LIST_KEY:
                                gamesList = new ShorthandList(parameterValueString);
                                break;
                        }
                    }
                }

                // Ensure that the parameters we always require were set
                if (id >= 0 && difficulty != null && !(weight < 0) && xpReward > 0)
                {
                    // Success needs id ≥ 0, a parsed difficulty, a non-negative weight (0 is
                    // allowed) and xpReward > 0; the three lists are optional.
                    success = true;
                }
                else
                {
                    Log.e("SFLGoal", "Missing id, difficulty, xp reward, or weight. ID = " + id);
                }
            }
            catch (Throwable e)
            {
                // Any exception gives false, and fields assigned before the throw keep their new
                // values.
                Log.e("SFLGoal", "Exception", e);
            }
        }

        return success;
    }

    /**
     * A game id outside 1 to 1000000 is replaced by a random one from RandomUtil over that range;
     * ids inside it are returned unchanged.
     */
    protected int validateGameId(int gameId)
    {
    	if (gameId < 1 || gameId > 1000000)
    	{
    		gameId = RandomUtil.randIntInRange(1, 1000000);
    	}
    	
    	return gameId;
    }

    public boolean isActive()
    {
        return isActive;
    }

    /**
     * Does nothing when the state does not change. Activating builds a new handler, registers it
     * for each topic, then resets progress through resetData. Deactivating unregisters the current
     * handler.
     */
    public void setActive(boolean isActive)
    {
        if (isActive != this.isActive)
        {
            this.isActive = isActive;

            if (this.isActive)
            {
                eventHandler = new SFLEventManager.EventHandler()
                {
                    @Override
                    public SFLEventManager.EventStatus handleEvent(SFLEvent event)
                    {
                        // Checked again here so an event delivered after deactivation is neither
                        // recorded nor handled; the handler always answers DONT_CARE.
                        if (SFLGoal.this.isActive)
                        {
                            eventLastHandled = event;
                            SFLGoal.this.handleEvent(event);
                        }
                        return SFLEventManager.EventStatus.DONT_CARE;
                    }
                };

                for (String topic : eventTopicsToRegisterSet)
                {
                    SFLEventManager.instance().registerEventTopics(eventHandler, topic);
                }

                // Runs after registration on every activation, so progress starts fresh each time
                // the goal becomes active.
                resetData();
            }
            else
            {
                SFLEventManager.instance().unregisterAllEventTopics(eventHandler);
            }
        }
    }

    public int getId()
    {
        return id;
    }

    public Difficulty getDifficulty()
    {
        return difficulty;
    }

    public float getWeight()
    {
        return weight;
    }

    public int getXpReward()
    {
        return xpReward;
    }

    @Override
    public String toString()
    {
        // Gives the runtime subclass's simple name and the id, e.g. id 5 gives "SFLGoal(<simple
        // name>, ID=5)".
        return String.format("SFLGoal(%s, ID=%d)", this.getClass().getSimpleName(), id);
    }


    /****************************************
     * Protected Methods
     ****************************************/

    protected void addEventTopicsToRegister(String ... topics)
    {
        Collections.addAll(eventTopicsToRegisterSet, topics);
    }

    /**
     * Base goals count as a single step with no progress; subclasses that track progress override
     * both.
     */
    public int getTotalSteps()
    {
        return 1;
    }

    public int getCurrSteps()
    {
        return 0;
    }

    public boolean isTimedBased()
    {
        return isTimeBased;
    }

    /**
     * The base getSpecificAction never returns null, so this is true unless a subclass override
     * returns null.
     */
    public boolean hasSpecificAction()
    {
        return getSpecificAction() != null;
    }

    public GoalAction getSpecificAction()
    {
        // A new action on each call, allowing any game type with null data.
        return new GoalAction(GoalAction.Type.DEAL_ANY_GAME_TYPE, null);
    }

    public boolean shouldBeAllowed()
    {
        return true;
    }

    protected static int getRandomSuit()
    {
        // Picks one of four fixed suit codes at random.
        return (int)RandomUtil.getRandomArrayEntry(new Integer[]{1, 3, 4, 2});
    }

    protected static int getRandomRank()
    {
        return RandomUtil.randIntInRange(1, 13);
    }

    protected final void loadAllData()
    {
        loadData();
    }

    protected final void saveAllData()
    {
        saveData();
    }

    // Overridden by goals that keep track of their progress
    protected void resetData()
    {

    }

    protected void loadData()
    {

    }

    public void saveData()
    {

    }


    /****************************************
     * Abstract Methods
     ****************************************/

    public abstract boolean doesGoalRequireWin();

    protected abstract GoalDetailInfo getDetailInfo();
    protected abstract void handleEvent(SFLEvent event);


    /**********************************************************************************************************************************************************************
     * Protected Convenience Methods
     **********************************************************************************************************************************************************************/

    private void doCompleteGoal()
    {
    	// The second argument is the inverse of doesGoalRequireWin. The last event seen by the
    	// handler goes along with it.
    	SFLGoalManager.instance().goalCompleted(this, !doesGoalRequireWin(), eventLastHandled);
    }

    protected void completeGoal()
    {
        doCompleteGoal();
    }

    protected void saveStringValue(final String key, final String value)
    {
        SFLStorageManager.instance().putString(getSaveKey(key), value);
    }

    protected String loadStringValue(final String key, final String defaultValue)
    {
        // In debug builds each load helper warns with a toast when the key was never saved; the
        // stored value or the default is still returned.
        assertKeyExists(key);
        return SFLStorageManager.instance().getString(getSaveKey(key), defaultValue);
    }

    protected void saveIntValue(final String key, final int value)
    {
        SFLStorageManager.instance().putInt(getSaveKey(key), value);
    }

    protected int loadIntValue(final String key, final int defaultValue)
    {
        assertKeyExists(key);
        return SFLStorageManager.instance().getInt(getSaveKey(key), defaultValue);
    }

    protected void saveFloatValue(final String key, final float value)
    {
        SFLStorageManager.instance().putFloat(getSaveKey(key), value);
    }

    protected float loadFloatValue(final String key, final float defaultValue)
    {
        assertKeyExists(key);
        return SFLStorageManager.instance().getFloat(getSaveKey(key), defaultValue);
    }

    protected void saveBoolValue(final String key, final boolean value)
    {
        SFLStorageManager.instance().putBoolean(getSaveKey(key), value);
    }

    protected boolean loadBoolValue(final String key, final boolean defaultValue)
    {
        assertKeyExists(key);
        return SFLStorageManager.instance().getBoolean(getSaveKey(key), defaultValue);
    }

    private void assertKeyExists(final String key)
    {
        // Only runs the storage lookup and shows the toast when debug is on.
        if (SFLApp.isDebugOn() && SFLStorageManager.instance().contains(getSaveKey(key)) == false)
        {
            Toast.makeText(SFLApp.getContext(), "SharedPreferences Key" + '\"' + getSaveKey(key) + "\" does not exist when it should. There is likely a bug with saving its data.", Toast.LENGTH_LONG).show();
        }
    }

    protected String getSaveKey(final String bareSaveKey)
    {
        // Namespaces keys by goal id, e.g. id 12 and key "count" give "Goal12-count", so goals
        // with different ids never share stored values.
        return String.format("Goal%d-%s", id, bareSaveKey);
    }


    /**********************************************************************************************************************************************************************
     * Protected Classes
     **********************************************************************************************************************************************************************/

    public static class ShorthandList
    {
        /**
         * Holds a single value when valueEnd is null, or a range when both ends are set.
         */
        private static class Item
        {
            public String value;
            public String valueEnd;

            public Item(final String value, final String valueEnd)
            {
                this.value = value;
                this.valueEnd = valueEnd;
            }

            public boolean isRange()
            {
                return value != null && valueEnd != null;
            }

            public int getSize()
            {
                // A range counts every value between its ends, inclusive; "3-7" gives 7 - 3 + 1 =
                // 5, and a single value counts as 1.
                return isRange() ? getRangeEnd() - getRangeStart() + 1 : 1;
            }

            public int getValueInRange(final int i)
            {
                // Offsets from the start; for a single item, index 0 returns its own value.
                return getRangeStart() + i;
            }

            public int getRangeStart()
            {
                return Shared.stringToInt(value, 0);
            }

            public int getRangeEnd()
            {
                return Shared.stringToInt(valueEnd, 0);
            }
        }

        private List<Item> itemsList;
        private int size;

        private ShorthandList()
        {

        }

        /**
         * Splits on commas, trims each piece and skips empty ones. A piece without '-' is a single
         * value, and one with '-' is kept only if it splits into exactly two parts, so "1-2-3" is
         * dropped.
         */
        public ShorthandList(final String shorthandListString)
        {
            itemsList = new ArrayList<>();
            size = 0;

            final String[] items = shorthandListString.split(",");
            for (String item : items)
            {
                item = item.trim();

                if (item.length() == 0)
                {
                    continue;
                }

                // note duplicates are not checked
                Item itemObj = null;

                if (item.contains("-") == false)
                {
                    itemObj = new Item(item, null);
                }
                else
                {
                    final String[] itemRange = item.split("-");
                    if (itemRange.length == 2)
                    {
                        itemObj = new Item(itemRange[0].trim(), itemRange[1].trim());
                    }
                }

                if (itemObj != null)
                {
                    itemsList.add(itemObj);
                    // size counts expanded values, not items: "1-3,7" has two items but size 3 + 1
                    // = 4.
                    size += itemObj.getSize();
                }
            }
        }

        public int getSize()
        {
            return size;
        }

        /**
         * Indexes items, not expanded values, and returns a range's start text: for "1-3,7",
         * getString(1) is "7".
         */
        public String getString(final int index)
        {
            return itemsList.get(index).value;
        }

        /**
         * Walks the items and subtracts each one's size until the index falls inside one. For
         * "1-3,7", index 2 gives 3 and index 3 gives 7, and an index at or past size gives 0.
         */
        public int getInt(final int index)
        {
            int count = 0;

            for (Item item : itemsList)
            {
                final int itemSize = item.getSize();
                if (count + itemSize > index)
                {
                    return item.getValueInRange(index - count);
                }

                count += itemSize;
            }

            return 0;
        }

        public int getRandomInt()
        {
            // Draws an index from 0 to size with RandomUtil and maps it through getInt, so an
            // index at or past size yields 0.
            return getInt(RandomUtil.randIntInRange(0, getSize()));
        }
    }


    /**********************************************************************************************************************************************************************
     * Public Classes / Enums
     **********************************************************************************************************************************************************************/

    public static class GoalAction
    {
        public enum Type
        {
            DEAL_SPECIFIC_GAME_NUMBER,
            DEAL_SPECIFIC_GAME_TYPE,
            DEAL_ANY_GAME_TYPE, // data is null
        }

        private Type type;
        private Object data;

        private GoalAction()
        {

        }

        public GoalAction(final Type type, final Object data)
        {
            this.type = type;
            this.data = data;
        }

        public Type getType()
        {
            return type;
        }

        public Object getData()
        {
            return data;
        }
    }

    /**
     * An inner class, so each instance belongs to a goal. Every setter returns this for chaining,
     * and fields left null mean no requirement of that kind.
     */
    public class GoalDetailInfo
    {
        public Integer requiredGamesWon; // Complete a certain number of games.
        public Integer requiredTime; // Complete required games within this time.
        public String requiredGameId; // Complete the games with this game id.
        public Integer requiredRank;
        public Integer requiredCards; // Required number of cards.
        public Integer requiredMoves; // Don't use more than this number of moves.
        public Integer requiredValue;

        public GoalDetailInfo setRequiredRank(final Integer requiredRank)
        {
            this.requiredRank = requiredRank;
            return this;
        }

        public GoalDetailInfo setRequiredCards(final Integer requiredCards)
        {
            this.requiredCards = requiredCards;
            return this;
        }

        public GoalDetailInfo setRequiredMoves(final Integer requiredMaxMove)
        {
            this.requiredMoves = requiredMaxMove;
            return this;
        }

        public GoalDetailInfo setRequiredTime(final Integer requiredTime)
        {
            this.requiredTime = requiredTime;
            return this;
        }

        public GoalDetailInfo setRequiredGamesWon(final Integer requiredGamesWon)
        {
            this.requiredGamesWon = requiredGamesWon;
            return this;
        }

        public GoalDetailInfo setRequiredGameId(final String requiredGameId)
        {
            this.requiredGameId = requiredGameId;
            return this;
        }

        public GoalDetailInfo setRequiredValue(final Integer requiredValue)
        {
            this.requiredValue = requiredValue;
            return this;
        }
    }
    public enum Difficulty
    {
        EASY,
        MEDIUM,
        HARD;

        /**
         * Steps HARD to MEDIUM to EASY; EASY stays EASY.
         */
        public Difficulty getNextEasierDifficulty()
        {
            switch (this)
            {
                case HARD:
                    return Difficulty.MEDIUM;
                case MEDIUM:
                    return Difficulty.EASY;
                default:
                    // if EASY then don't downgrade
                    return Difficulty.EASY;
            }
        }

        @Override
        public String toString()
        {
            // Gives the capitalised display name.
            switch (this)
            {
                case EASY:
                    return "Easy";
                case MEDIUM:
                    return "Medium";
                case HARD:
                    return "Hard";
                default:
                    return "Easy";
            }
        }

        /**
         * Matching is case-insensitive with a fixed locale, so lowercasing does not depend on the
         * device locale; "HARD" and "Hard" both give HARD, and unknown text gives null.
         */
        static Difficulty fromString(String str)
        {
            switch (str.toLowerCase(Locale.US))
            {
                case "easy":
                    return EASY;
                case "medium":
                    return MEDIUM;
                case "hard":
                    return HARD;
                default:
                    return null;
            }
        }
    }


    /****************************************
     * Private
     ****************************************/

    private static String convertAllRanksToInts(final String str)
    {
        // Replaces the letters anywhere in the string, not just as whole tokens; e.g. "a-3, Q"
        // becomes "1-3, 12".
        String value = str;
        value = value.replaceAll("[aA]", "1");
        value = value.replaceAll("[jJ]", "11");
        value = value.replaceAll("[qQ]", "12");
        value = value.replaceAll("[kK]", "13");
        return value;
    }
}
