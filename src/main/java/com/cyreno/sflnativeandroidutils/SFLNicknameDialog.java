/*
 * Shows a nickname entry dialog inside its own Activity and reports the result to the Unity
 * GameManager object. Show stores the dialog texts in static fields and starts the activity, whose
 * onResume builds the AlertDialog from them the first time. Confirm, cancel, or a released back
 * key each send exactly one Unity message, then DismissDialogAndFinishActivity closes the dialog
 * and finishes the activity after a short delay. The static showing flag makes Show ignore calls
 * while the dialog is up; it is cleared on pause and on dismissal.
 */
package com.cyreno.sflnativeandroidutils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.text.InputType;
import android.view.KeyEvent;
import android.widget.EditText;

import com.cyreno.freecell.R;
import com.unity3d.player.UnityPlayer;

public class SFLNicknameDialog extends Activity
{
    private static final String TAG = "SFLNicknameDialog";
    /**
     * Set by Show and by onResume; cleared by onPause and by dismissal.
     */
    private static boolean showing = false;
    /**
     * Milliseconds between the dialog being dismissed and the activity finishing.
     */
    private final int DELAY_BEFORE_ACTIVITY_FINISH_MILLIS = 100;
    /**
     * These fields are static so values passed to the static Show call reach the activity instance
     * the system creates.
     */
    private static String title;
    private static String message;
    private static String hintText;
    private static String cancelText;
    private static String confirmText;
    /**
     * If Show receives a null prevNickname, this keeps whatever an earlier call stored.
     */
    private static String prevNickname;

    private AlertDialog alertDialog = null;
    private EditText editText = null;

    public static void Show(String title, String message, String hintText, String cancelText, String confirmText, String prevNickname)
    {
        // A repeated call returns without sending any Unity message.
        if (showing)
            return;
        showing = true;

        SFLNicknameDialog.title = title;
        SFLNicknameDialog.message = message;
        SFLNicknameDialog.hintText = hintText;
        SFLNicknameDialog.cancelText = cancelText;
        SFLNicknameDialog.confirmText = confirmText;

        if (prevNickname != null)
        {
            // The nickname arrives Base64-encoded. A decode failure yields "", which is turned
            // into null so the hint text is shown instead.
            SFLNicknameDialog.prevNickname = SFLUtils.DecodeStringFromUnity(prevNickname);

            if (SFLNicknameDialog.prevNickname.length() == 0)
                SFLNicknameDialog.prevNickname = null;
        }

        Intent intent = new Intent(SFLUtils.GetContext(), SFLNicknameDialog.class);
        SFLUtils.GetContext().startActivity(intent);
    }

    public static void SendNicknameConfirmedMessage(String nickname)
    {
        // The nickname is Base64-encoded with UTF-8 before crossing to Unity, matching how
        // prevNickname is decoded.
        UnityPlayer.UnitySendMessage("GameManager", "OnNicknameDialogConfirmed", SFLUtils.EncodeStringForUnity(nickname));
    }

    public static void SendNicknameCancelledMessage()
    {
        UnityPlayer.UnitySendMessage("GameManager", "OnNicknameDialogCancelled", "");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sfl_nickname_dialog_layout);
        // A null editText is the marker onResume uses to decide that the dialog still has to be
        // built.
        editText = null;
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // If the dialog hasn't been built yet then show it
        if (editText == null)
        {
            // onResume also runs each time the activity returns to the foreground. In that case
            // the dialog already exists, so only the flag that onPause cleared is restored.
            ShowDialog();
        }
        else
            showing = true;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // While paused, a new Show call is not blocked and would start another instance.
        showing = false;
    }

    private void ShowDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(title);
        builder.setMessage(message);
        editText = new EditText(builder.getContext());
        editText.setInputType(InputType.TYPE_CLASS_TEXT);

        // Input is capped at 30 characters.
        InputFilter.LengthFilter lengthFilter = new InputFilter.LengthFilter(30);
        editText.setFilters(new InputFilter[]{lengthFilter});

        if(prevNickname != null)
        {
            editText.setText(prevNickname);
            // Places the cursor after the prefilled nickname.
            editText.setSelection(prevNickname.length());
        }
        else
            editText.setHint(hintText);

        builder.setView(editText);
        builder.setPositiveButton(confirmText, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // Surrounding spaces are removed, so "  Bob " is sent as "Bob". An all-space
                    // entry is sent as "".
                    SendNicknameConfirmedMessage(editText.getText().toString().trim());
                    DismissDialogAndFinishActivity();
                }
            });
        builder.setNegativeButton(cancelText, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    SendNicknameCancelledMessage();
                    DismissDialogAndFinishActivity();
                }
            });

        alertDialog = builder.create();
        // Outside touches cannot close the dialog, so it only closes through a path that sends a
        // Unity message.
        alertDialog.setCanceledOnTouchOutside(false);

        alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener()
        {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent)
            {
                boolean retValue = false;
                int eventAction = keyEvent.getAction();

                // Treat a released, non-cancelled back key as a cancel
                if (keyCode == KeyEvent.KEYCODE_BACK &&
                        eventAction == KeyEvent.ACTION_UP &&
                        !keyEvent.isCanceled())
                {
                    SendNicknameCancelledMessage();
                    DismissDialogAndFinishActivity();
                    retValue = true;
                }

                return retValue;
            }
        });

            alertDialog.show();
    }

    private void DismissDialogAndFinishActivity()
    {
        // The state is reset before dismissal so a later Show is accepted and a later resume would
        // rebuild the dialog.
        showing = false;
        editText = null;
        // Without a dialog there is nothing to wait for, so the activity finishes immediately.
        if (alertDialog == null)
        {
            finish();
            return;
        }
        // Detaches the EditText from the dialog before it is dismissed.
        alertDialog.setView(null);
        alertDialog.setOnDismissListener(
            new DialogInterface.OnDismissListener()
            {
                @Override
                public void onDismiss(DialogInterface dialog)
                {
                    // The Handler is created inside the dismiss callback and uses that thread's
                    // looper, delaying finish() by DELAY_BEFORE_ACTIVITY_FINISH_MILLIS after the
                    // dialog is gone.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                finish();
                                            }
                                        }, DELAY_BEFORE_ACTIVITY_FINISH_MILLIS);
                }
            }
        );

        alertDialog.dismiss();
        // Clearing the reference sends any repeated call down the immediate-finish branch.
        alertDialog = null;
    }
}
