/*
 * Checks the nickname dialog round trip: SFLNicknameDialog.Show starts an activity from
 * UnityPlayer.currentActivity, that activity shows an AlertDialog, and the player's OK or Back is
 * recorded in UnityPlayer.sentMessages. Both of those are static and outlive a single call, so the
 * test sets the host and clears the message list before showing anything.
 */
package com.cyreno.sflnativeandroidutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;
import com.unity3d.player.UnityPlayer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Unity shows the nickname dialog; the player's answer goes back to Unity's GameManager. */
@RunWith(RobolectricTestRunner.class)
public class SFLNicknameDialogTest {

    /**
     * Calls Show, checks that it started SFLNicknameDialog from the host, and then creates that
     * activity from the captured intent, because Robolectric only records started activities; the
     * latest AlertDialog is the one that activity showed.
     */
    private static AlertDialog show(Activity host, String prevNickname) {
        SFLNicknameDialog.Show("Nickname", "Choose a nickname", "Your name", "Cancel", "OK", prevNickname);
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(SFLNicknameDialog.class.getName(), started.getComponent().getClassName());
        Robolectric.buildActivity(SFLNicknameDialog.class, started).setup();
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    @Test
    public void confirmSendsTheTrimmedNameAndBackCancels() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // Show takes its host from this static field, so the field must be set before any dialog
        // is shown.
        UnityPlayer.currentActivity = host;
        UnityPlayer.sentMessages.clear();

        AlertDialog dialog = show(host, null);
        // The dialog's custom view is the EditText itself.
        EditText name = (EditText) shadowOf(dialog).getView();
        assertEquals("Your name", name.getHint().toString());
        // The surrounding spaces check that the confirmed name is trimmed before it is sent.
        name.setText("  Ann  ");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles the main looper so that any work the click posted has run before the message is
        // checked.
        ShadowLooper.idleMainLooper();
        assertEquals("GameManager.OnNicknameDialogConfirmed(" + SFLUtils.EncodeStringForUnity("Ann") + ")",
                UnityPlayer.sentMessages.get(0).toString());

        // The previous name comes from Unity encoded; Back cancels
        dialog = show(host, SFLUtils.EncodeStringForUnity("Ann"));
        assertEquals("Ann", ((EditText) shadowOf(dialog).getView()).getText().toString());
        // Key down and key up are both sent, as a real Back press would send them; the cancel is
        // checked only after both.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // The cancel is the second message because the confirm from the first dialog is still at
        // index 0.
        assertEquals("GameManager.OnNicknameDialogCancelled()", UnityPlayer.sentMessages.get(1).toString());
        assertTrue(!dialog.isShowing());
    }
}
