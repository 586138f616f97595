package com.cyreno.freecell;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyreno.sfl.common.Shared;

/**
 * Shows a one-time tell-a-friend dialog once enough launches, significant events and days have
 * passed. Its counters live in the "tellafriendprompter" preferences.
 */
public class TellAFriendPrompter {

    private Context con;
    // How many days to wait until we start prompting the user
    private int daysUntilPrompt = 0;
    // How many launches to wait until we start prompting the user
    private int launchesUntilPrompt = 0;
    // How many significant events to wait until we start prompting the user
    private int sigEventsUntilPrompt = 0;
    // time stamp of when app first launched
    private long firstLaunch = 0;
    // how many times app has been launched
    private int launchCount = 0;
    // # of significant events
    private int sigEvents = 0;

    /*
     * Constructor: Waits until daysUntilPrompt days, launchesUntilPrompt launches and
     * sigEventsUntilPrompt significant events have all passed before prompting.
     */
    public TellAFriendPrompter(Context c, int daysUntilPrompt, int launchesUntilPrompt,
            int sigEventsUntilPrompt) {
        this.con = c;
        this.daysUntilPrompt = daysUntilPrompt;
        this.launchesUntilPrompt = launchesUntilPrompt;
        this.sigEventsUntilPrompt = sigEventsUntilPrompt;

        SharedPreferences prefs = con.getSharedPreferences("tellafriendprompter", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        // Get time of the first launch
        firstLaunch = prefs.getLong("firstLaunch", 0);
        // If it is first launch, save the date in shared preferences
        if (firstLaunch == 0) {
            // The value 0 marks that no launch has been recorded yet. The day count is then
            // measured from this first construction.
            firstLaunch = System.currentTimeMillis();
            editor.putLong("firstLaunch", firstLaunch);
            editor.apply();
        }

        // Get number of times the app has been launched
        launchCount = prefs.getInt("launchCount", 0);
        // Get number of significant events
        sigEvents = prefs.getInt("sigEvents", 0);
    }

    public void appLaunched() {
        SharedPreferences prefs = con.getSharedPreferences("tellafriendprompter", Context.MODE_PRIVATE);
        // After the user has opted out, the counters stop advancing.
        if (prefs.getBoolean("dontshowagain", false)) {
            return;
        }

        // Increment the launch counter
        SharedPreferences.Editor editor = prefs.edit();
        launchCount++;
        editor.putInt("launchCount", launchCount);
        editor.apply();
    }

    public void newSignificantEvent() {
        SharedPreferences prefs = con.getSharedPreferences("tellafriendprompter", Context.MODE_PRIVATE);
        if (prefs.getBoolean("dontshowagain", false)) {
            return;
        }

        // Increment the significant events counter
        SharedPreferences.Editor editor = prefs.edit();
        sigEvents++;
        editor.putInt("sigEvents", sigEvents);
        editor.apply();
    }

    /*
     * If conditions are met, this method will show the tell a friend dialog.
     */
    public boolean showPromptIfConditionsMet() {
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

        showRateDialog();

        return true;
    }

    private void resetCounters() {
        SharedPreferences prefs = con.getSharedPreferences("tellafriendprompter", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        sigEvents = 0; // reset the events counter
        launchCount = 0; // reset the launch counter
        editor.putInt("sigEvents", sigEvents);
        editor.putInt("launchCount", launchCount);
        firstLaunch = System.currentTimeMillis(); // reset the launch timer
        editor.putLong("firstLaunch", firstLaunch);
        editor.apply();
    }

    public void showRateDialog() {
        SharedPreferences prefs = con.getSharedPreferences("tellafriendprompter", Context.MODE_PRIVATE);
        // This check also covers direct callers that skip the threshold test.
        if (prefs.getBoolean("dontshowagain", false)) {
            return;
        }

        final Dialog dialog = new Dialog(con);

        String buttonString = con.getString(R.string.tellFriend);
        dialog.setTitle(buttonString);

        LinearLayout ll = new LinearLayout(con);
        ll.setOrientation(LinearLayout.VERTICAL);

        TextView tv = new TextView(con);
        tv.setText(con.getString(R.string.pleasetellafriend, con.getString(R.string.app_name)));

        // if we are on a large-screen device, the text is sized too small!!  Override the sizing and set wider
        DisplayMetrics displayMetrics = con.getResources().getDisplayMetrics();
        float screenWidth = (float)Math.max(displayMetrics.widthPixels, displayMetrics.heightPixels);
        float screenWidthInInches = screenWidth / displayMetrics.densityDpi;

        // The longer screen side in inches is compared to 2.5. Past that, the text is given a
        // fixed width of 2.5 inches in pixels.
        if (screenWidthInInches > 2.5f)
        {   // we're bigger than a large phone, so scale it up
            int ourWidth = (int)(2.5f * displayMetrics.densityDpi);
            tv.setWidth(ourWidth);  // make sure to size the text width on large screens
        }

        tv.setPadding(4, 0, 4, 10);
        ll.addView(tv);

        Button b1 = new Button(con);
        b1.setText(buttonString);
        b1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String myEmailSubject = con.getString(R.string.friendEmailSubject);
                String myEmailChooserTitle = con.getString(R.string.sendEmail);
                String myEmailBody = "";
                Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);

                if (FreeCell.STORE == 1) {
                    myEmailBody = con.getString(R.string.friendEmailBody, con.getString(R.string.app_name), "http://apps.example/amazonApps/freecell.php ");
                } else {
                    myEmailBody = con.getString(R.string.friendEmailBody, con.getString(R.string.app_name), con.getString(R.string.webAddress) + " ");
                }
                emailIntent.setType("text/plain");
                // The empty recipient list leaves the address for the user to enter in the mail
                // app.
                emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[0]); // we will force user to enter an address
                emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, myEmailSubject);
                emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, myEmailBody);

                // unlock the achievement
                if (FreeCell.playServices != null) {
                    FreeCell.playServices.unlockAchievement(R.string.achievement_shout_it_out);
                }

                UAEventTracking.sendEventExtra(6, "prompted");
                // make sure we won't get prompted again
                SharedPreferences prefs = con.getSharedPreferences("tellafriendprompter", Context.MODE_PRIVATE);
                // When the opt-out flag is already set, this returns before the chooser opens and
                // before the dialog is dismissed.
                if (prefs.getBoolean("dontshowagain", false)) {
                    return;
                }

                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("dontshowagain", true);
                    editor.apply();
                }
                ++FreeCell.tafp;
                FreeCell.setProcessKillTempTimeoutFactor(3);
                con.startActivity(Intent.createChooser(emailIntent, myEmailChooserTitle));
                dialog.dismiss();
            }
        });

        ll.addView(b1);

        b1 = new Button(con);
        b1.setText(con.getString(R.string.remindmelater));
        b1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This restarts all three thresholds, so the prompt waits a full cycle again.
                resetCounters();
                dialog.dismiss();
            }
        });

        ll.addView(b1);

        b1 = new Button(con);
        b1.setText(con.getString(R.string.nothanks));
        b1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences prefs = con.getSharedPreferences("tellafriendprompter", Context.MODE_PRIVATE);
                if (prefs.getBoolean("dontshowagain", false)) {
                    return;
                }

                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("dontshowagain", true);
                    editor.apply();
                }
                dialog.dismiss();
            }
        });

        ll.addView(b1);

        dialog.setContentView(ll);

        dialog.show();
    }
}
