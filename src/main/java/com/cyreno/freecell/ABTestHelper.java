/*
 * Puts the user into one of four tutorial variants and answers which tutorial features to show.
 * initialize must run before the query methods. It reads a test state from FreeCell.adParams,
 * which the launch parameter "abstate" can override. Once the state is not "running", a fixed
 * chosen variant is stored for good. Otherwise a stored or URL-forced user variant is used, or a
 * new install draws a random one, stores it and logs an event. The query methods prefer the chosen
 * variant, then the user variant, then CONTROL.
 */
package com.cyreno.freecell;

import android.util.Log;

import java.util.Map;
import java.util.Random;

public class ABTestHelper {
    private static final String TEST_STATE_ADPARAM_KEY = "ABTutorialState";
    private static final String VARIANT_PREF_KEY = "ABVariant_Tutorial";
    private static final String VARIANT_CHOSEN_PREF_KEY = "ABVariantChosen_Tutorial";
    public static final String URL_LAUNCH_FORCE_STATE_KEY = "abstate";
    public static final String URL_LAUNCH_FORCE_VARIANT_KEY = "abvariant";

    private static final int DEFAULT_TEST_STATE_VALUE = 0;
    /**
     * State 0 means the test is still running; states 1 to 4 name the chosen variant through
     * chosenTestStateToIntVariant.
     */
    private static final int TEST_STATE_RUNNING = 0;
    private static final int TEST_STATE_CONTROL_CHOSEN = 1;
    private static final int TEST_STATE_V1_CHOSEN = 2;
    private static final int TEST_STATE_V2_CHOSEN = 3;
    private static final int TEST_STATE_V3_CHOSEN = 4;

    private static final String EVENT_NAME_PREFIX = "Tutorial_AB_";

    private enum TutorialVariant {
        CONTROL, V1, V2, V3;

        private static String[] VARIANT_NAMES = {"Control", "V1", "V2", "V3"};

        //if you aren't 100% sure why you're editing it, don't
        private static double[] VARIANT_PERCENTS = {.25, .25, .25, .25};

        @Override
        public String toString() {
            return VARIANT_NAMES[ordinal()];
        }

        /**
         * Seeding with the advertising ID's hashCode makes the same device draw the same variant
         * each time; without an ID the current time is used. Example: 0.6 goes to 0.35, then 0.10,
         * which is below 0.25, so the result is V2.
         */
        public static TutorialVariant getRandom() {
            long seed;
            if (FreeCell.getDeviceAdvertisingID() != null) {
                seed = FreeCell.getDeviceAdvertisingID().hashCode();
            } else {
                seed = System.currentTimeMillis();
            }

            Random rand = new Random(seed);
            double randomNum = rand.nextDouble();

            TutorialVariant tutorialVariant;
            for (int i = 0; i < TutorialVariant.values().length; i++) {
                if (randomNum < VARIANT_PERCENTS[i]) {
                    tutorialVariant = TutorialVariant.values()[i];
                    return tutorialVariant;
                } else {
                    randomNum -= VARIANT_PERCENTS[i];
                }
            }

            // Reached only if the percents add up to less than the drawn number, and then the last
            // variant is returned.
            tutorialVariant = TutorialVariant.values()[TutorialVariant.values().length - 1];
            return tutorialVariant;
        }
    }

    private static TutorialVariant userVariant = null;
    private static TutorialVariant chosenVariant = null;

    /**
     * Unknown states map to CONTROL; for example, 7 gives CONTROL.ordinal().
     */
    private static int chosenTestStateToIntVariant(int testState) {
        switch(testState) {
            case TEST_STATE_V1_CHOSEN:
                return TutorialVariant.V1.ordinal();
            case TEST_STATE_V2_CHOSEN:
                return TutorialVariant.V2.ordinal();
            case TEST_STATE_V3_CHOSEN:
                return TutorialVariant.V3.ordinal();
            case TEST_STATE_CONTROL_CHOSEN:
                return TutorialVariant.CONTROL.ordinal();
        }
        
        return TutorialVariant.CONTROL.ordinal();
    }

    public static void initialize(boolean isNewInstall) {
        try {
            Map<String, String> urlLaunchParameters = FreeCell.appInstance.getUrlLaunchParametersMap();
                
            int testState = FreeCell.adParams.getInt(TEST_STATE_ADPARAM_KEY, DEFAULT_TEST_STATE_VALUE);
            // A value that is missing or does not parse yields 0, which means the test is running.
            if (urlLaunchParameters.containsKey(URL_LAUNCH_FORCE_STATE_KEY))
                testState = getIntFromUrlLaunchParameter(urlLaunchParameters, URL_LAUNCH_FORCE_STATE_KEY); 
            int intChosenVariant = FreeCell.settings.getInt(VARIANT_CHOSEN_PREF_KEY, -1);
            // A chosen variant is saved once, so later changes to the ad parameter have no effect
            // and a stored value wins even if the state goes back to running.
            if (intChosenVariant < 0 && testState != TEST_STATE_RUNNING) {
                intChosenVariant = chosenTestStateToIntVariant(testState);
                FreeCell.settings.edit().putInt(VARIANT_CHOSEN_PREF_KEY, intChosenVariant).commit();
            }
            
            if (intChosenVariant >= 0) {
                // An index above 3 throws here; the outer catch logs it and leaves both variants
                // unset.
                chosenVariant = TutorialVariant.values()[intChosenVariant];
            } else {
                int intUserVariant = FreeCell.settings.getInt(VARIANT_PREF_KEY, -1);
                // A forced variant overrides the stored one for this launch but is not saved.
                if (urlLaunchParameters.containsKey(URL_LAUNCH_FORCE_VARIANT_KEY))
                    intUserVariant = getIntFromUrlLaunchParameter(urlLaunchParameters, URL_LAUNCH_FORCE_VARIANT_KEY);
                if (intUserVariant >= 0) {
                    userVariant = TutorialVariant.values()[intUserVariant];
                } else if (isNewInstall) {
                    userVariant = TutorialVariant.getRandom();
                    FreeCell.settings.edit().putInt(VARIANT_PREF_KEY, userVariant.ordinal()).commit();
                    FreeCell.logEvent(EVENT_NAME_PREFIX + userVariant.toString());
                }
            }
        } catch (Throwable t) {
            Log.e("ABTestHelper", "Exception", t);
        }
    }

    private static int getIntFromUrlLaunchParameter(Map<String, String> urlLaunchParameters, String key) {
        int retVal = 0;
        try {
            retVal = Integer.parseInt(urlLaunchParameters.get(key));
        } catch (Throwable t) {
            //swallow this, an invalid value is the same as 0
        }
        return retVal;
    }
    
    private static TutorialVariant getBehavioralVariant() {
        if (chosenVariant != null) {
            return chosenVariant;
        }
        
        if (userVariant != null) {
            return userVariant;
        }
            
        return TutorialVariant.CONTROL;
    }
    
    /**
     * True only for a user with an assigned variant while no chosen variant is in force.
     */
    public static boolean isUserInTest() {
        return userVariant != null && chosenVariant == null;
    }

    public static String getUserVariantString() {
        return userVariant != null ? userVariant.toString() : "";
    }

    /**
     * V1 and V3 show the prompt; together with the next method, V3 gets both features and CONTROL
     * gets neither.
     */
    public static boolean shouldUserSeeTutorialPrompt() {
        TutorialVariant variant = getBehavioralVariant();
        return variant == TutorialVariant.V1 || variant == TutorialVariant.V3;
    }

    public static boolean shouldUserSeeNewMessaging() {
        TutorialVariant variant = getBehavioralVariant();
        return variant == TutorialVariant.V2 || variant == TutorialVariant.V3;
    }
}
