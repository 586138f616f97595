/*
 * Loads its counters from the "apprater" preferences once, in the constructor, then keeps them in
 * fields and writes each change back with apply. appLaunched and newSignificantEvent advance the
 * counts. showPromptIfConditionsMet shows a three-button dialog only when every threshold is met
 * and the player has not opted out. Rate and No thanks set dontshowagain for good; Remind me later
 * zeroes the counts and restarts the day clock. The dialog is built on the given Context, which
 * must be able to show a window, such as an Activity.
 */
package com.cyreno.freecell;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyreno.sfl.common.Shared;

/**
 * Asks the player to rate the app once enough launches, significant events (won games) and days
 * have passed. Its counters live in the "apprater" preferences. Works like TellAFriendPrompter.
 */
public class AppRater {

    private Context con;
    // How many days to wait until we start prompting the user
    private int daysUntilPrompt = 0;
    // How many launches to wait until we start prompting the user
    private int launchesUntilPrompt = 0;
    // How many significant events to wait until we start prompting the user
    private int sigEventsUntilPrompt = 0;
    // time stamp of when app first launched (or of the last "remind me later")
    private long firstLaunch = 0;
    // how many times app has been launched
    private int launchCount = 0;
    // # of significant events
    private int sigEvents = 0;

    /*
     * Constructor: Waits until daysUntilPrompt days, launchesUntilPrompt launches and
     * sigEventsUntilPrompt significant events have all passed before prompting.
     */
    public AppRater(Context c, int daysUntilPrompt, int launchesUntilPrompt,
            int sigEventsUntilPrompt) {
        this.con = c;
        this.daysUntilPrompt = daysUntilPrompt;
        this.launchesUntilPrompt = launchesUntilPrompt;
        this.sigEventsUntilPrompt = sigEventsUntilPrompt;

        // The first run stores the current time, and the day threshold is measured from it: with
        // daysUntilPrompt 3, no prompt appears until three days of MILLIS_IN_A_DAY have passed.
        SharedPreferences prefs = con.getSharedPreferences("apprater", Context.MODE_PRIVATE);

        // Get time of the first launch
        firstLaunch = prefs.getLong("firstLaunch", 0);
        // If it is first launch, save the date in shared preferences
        if (firstLaunch == 0) {
            firstLaunch = System.currentTimeMillis();
            prefs.edit().putLong("firstLaunch", firstLaunch).apply();
        }

        // Get number of times the app has been launched
        launchCount = prefs.getInt("launchCount", 0);
        // Get number of significant events
        sigEvents = prefs.getInt("sigEvents", 0);
    }

    /**
     * Call once per launch; the constructor does not count the launch itself.
     */
    public void appLaunched() {
        SharedPreferences prefs = con.getSharedPreferences("apprater", Context.MODE_PRIVATE);
        // After the user has rated or opted out, the counters stop advancing.
        if (prefs.getBoolean("dontshowagain", false)) {
            return;
        }

        launchCount++;
        prefs.edit().putInt("launchCount", launchCount).apply();
    }

    /**
     * Follows the same rule as appLaunched: nothing is counted after the player opts out.
     */
    public void newSignificantEvent() {
        SharedPreferences prefs = con.getSharedPreferences("apprater", Context.MODE_PRIVATE);
        if (prefs.getBoolean("dontshowagain", false)) {
            return;
        }

        sigEvents++;
        prefs.edit().putInt("sigEvents", sigEvents).apply();
    }

    /*
     * If conditions are met, this method will show the rate dialog.
     */
    public boolean showPromptIfConditionsMet() {
        // The checks use the values loaded at construction plus this object's own increments, so
        // changes made by another AppRater instance are not seen until a new one is built.
        SharedPreferences prefs = con.getSharedPreferences("apprater", Context.MODE_PRIVATE);
        if (prefs.getBoolean("dontshowagain", false)) {
            return false;
        }

        // check if enough significant events happened
        if (sigEvents < sigEventsUntilPrompt) {
            return false;
        }

        // check if app has launched enough times
        if (launchCount < launchesUntilPrompt) {
            return false;
        }

        // Check if the app has been alive long enough
        if (System.currentTimeMillis() < firstLaunch +
                daysUntilPrompt * Shared.MILLIS_IN_A_DAY) {
            return false;
        }

        // Nothing is recorded when the dialog opens. If it is dismissed without a button, the same
        // conditions still hold on the next call and the prompt returns.
        showRateDialog();

        return true;
    }

    /*
     * "Not now": all three thresholds start again, so the prompt waits a full cycle.
     */
    public void resetCounters() {
        // Resets the fields as well as the preferences, so this object's next check sees the new
        // values at once.
        sigEvents = 0;
        launchCount = 0;
        firstLaunch = System.currentTimeMillis();

        SharedPreferences prefs = con.getSharedPreferences("apprater", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("sigEvents", sigEvents);
        editor.putInt("launchCount", launchCount);
        editor.putLong("firstLaunch", firstLaunch);
        editor.apply();
    }

    /*
     * The player has rated the app or declined: never prompt again.
     */
    public void dontShowAgain() {
        // Stores only the flag. The counters keep their values and stop advancing, because every
        // method checks the flag first.
        SharedPreferences prefs = con.getSharedPreferences("apprater", Context.MODE_PRIVATE);
        prefs.edit().putBoolean("dontshowagain", true).apply();
    }

    private void showRateDialog() {
        final Dialog dialog = new Dialog(con);

        String appName = con.getString(R.string.app_name);
        dialog.setTitle(con.getString(R.string.rateAppTitle, appName));

        LinearLayout ll = new LinearLayout(con);
        ll.setOrientation(LinearLayout.VERTICAL);

        TextView tv = new TextView(con);
        tv.setText(con.getString(R.string.rateAppMessage, appName));

        // On screens larger than a phone the text gets a fixed width of 2.5 inches, as in
        // TellAFriendPrompter.
        DisplayMetrics displayMetrics = con.getResources().getDisplayMetrics();
        // Uses the longer side, so orientation does not matter. At 1920 px and 480 dpi the width
        // is 4 inches, which is above 2.5, so the text is set 1200 px wide.
        float screenWidth = (float)Math.max(displayMetrics.widthPixels, displayMetrics.heightPixels);
        float screenWidthInInches = screenWidth / displayMetrics.densityDpi;
        if (screenWidthInInches > 2.5f) {
            tv.setWidth((int)(2.5f * displayMetrics.densityDpi));
        }

        // Padding is given in raw pixels, not density-scaled units.
        tv.setPadding(4, 0, 4, 10);
        ll.addView(tv);

        Button b1 = new Button(con);
        b1.setText(con.getString(R.string.rateAppNow));
        b1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The opt-out is stored before the store opens, so the prompt does not come back
                // even if the store cannot be reached.
                dontShowAgain();
                FreeCell.logEvent("AppRaterRate");
                FreeCell.setProcessKillTempTimeoutFactor(3);
                Shared.startRateAppIntent(con, FreeCell.STORE == 1);
                dialog.dismiss();
            }
        });
        ll.addView(b1);

        b1 = new Button(con);
        b1.setText(con.getString(R.string.remindmelater));
        b1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Later starts a full new wait instead of stopping the prompt.
                resetCounters();
                FreeCell.logEvent("AppRaterLater");
                dialog.dismiss();
            }
        });
        ll.addView(b1);

        b1 = new Button(con);
        b1.setText(con.getString(R.string.nothanks));
        b1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dontShowAgain();
                FreeCell.logEvent("AppRaterNoThanks");
                dialog.dismiss();
            }
        });
        ll.addView(b1);

        dialog.setContentView(ll);

        dialog.show();
        // Logged after show, once for each prompt displayed.
        FreeCell.logEvent("AppRaterPrompt");
    }
}
