/*
 * Walks through what the Unity side reads from the app, printing the results instead of asserting
 * them. It launches FreeCell, saves a winning-deal score and records two dealt games. It then sets
 * UnityPlayer.currentActivity so the native loader classes can reach the app's scores, stats and a
 * raw SQL query. It then shows the nickname dialog, answers it, and prints the messages sent to
 * UnityPlayer. Last, it builds a UnityAdControl whose listener prints each callback. Only the
 * score read is asserted.
 */
package com.cyreno.freecell;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import com.cyreno.advertising.UnityAdControl;
import com.cyreno.advertising.UnityAdControlListener;
import com.cyreno.freecellnativeandroidutils.FreeCellNativeDataLoader;
import com.cyreno.freecellnativeandroidutils.FreeCellStatsDBWrapper;
import com.cyreno.sflnativeandroidutils.SFLDatabaseQuery;
import com.cyreno.sflnativeandroidutils.SFLNicknameDialog;
import com.cyreno.sflnativeandroidutils.SFLUtils;
import com.unity3d.player.UnityPlayer;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** The README's example of Unity's part (run: mvn -q test -Dtest=UnityBridgeExample). */
@RunWith(RobolectricTestRunner.class)
public class UnityBridgeExample {
    @Test
    public void run() throws Exception {
        // The app's part: FreeCell starts, a winner deal is won and its scores saved, two deals recorded
        FreeCell activity = (FreeCell) Launch.launch();
        // A separate Deck built on the game's image manager, so this winner report and save do not
        // go through the board's own deck.
        Deck deck = new Deck(activity, FreeCell.mwview.imageManager, activity);
        deck.setPlayingAWinner(true);
        deck.reportWinner(0, 0, null, new WinDealScore("Ann", 1200, 85, 240), false);
        deck.save();
        // Two games with opposite flags, so the printed id and state arrays hold one of each.
        MWView.statsDB.updateDBWithDealtGame(25904, true);
        MWView.statsDB.updateDBWithDealtGame(617, false);

        // Unity's part: read the app's data
        UnityPlayer.currentActivity = activity;
        String scores = FreeCellNativeDataLoader.GetWinningDealScoresData();
        // A null result is printed as "no scores". Anything else is decoded with SFLUtils first.
        System.out.println(scores == null ? "no scores" : SFLUtils.DecodeStringFromUnity(scores));
        FreeCellStatsDBWrapper stats = FreeCellNativeDataLoader.GetStatsDBWrapper();
        System.out.println(Arrays.toString(stats.GetDealtGameIDs()) + " " + Arrays.toString(stats.GetDealtGameStates()));
        System.out.println(SFLDatabaseQuery.GetDatabaseQueryData("statsdb", "select gid, state from stats"));

        // Show the nickname dialog; Robolectric, as Android, creates the Activity it starts; the player types and taps OK
        SFLNicknameDialog.Show("Nickname", "Choose a nickname", "Your name", "Cancel", "OK", null);
        // Show() only records a start intent under Robolectric. Building that Activity from the
        // intent is what makes the nickname dialog appear.
        Robolectric.buildActivity(SFLNicknameDialog.class, shadowOf(activity).getNextStartedActivity()).setup();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText("Ann");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        System.out.println(UnityPlayer.sentMessages);

        // Start the ads with the app's ad params name; the listener prints what Unity is told
        UnityAdControlListener unityListener = (UnityAdControlListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {UnityAdControlListener.class},
                (proxy, method, args) -> { System.out.println("Unity told: " + method.getName()); return null; });
        UnityAdControl ads = new UnityAdControl(activity, unityListener, activity.getString(R.string.adparams_app_name), false, true, false, "2019.4");
        // Gives the ad control's setup a second of main-looper time before its params are read.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        System.out.println("appname " + ads.getAdparamString("appname", null));
        assertNotNull(scores);
    }
}
