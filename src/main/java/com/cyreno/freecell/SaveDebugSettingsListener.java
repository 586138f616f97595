/*
 * Dialog button listener that copies the win-on-hint and Flurry-event checkbox states into
 * FreeCell.Debug, then persists them.
 */
package com.cyreno.freecell;

import android.content.DialogInterface;
import android.widget.CheckBox;

final class SaveDebugSettingsListener
    implements android.content.DialogInterface.OnClickListener
{

    public void onClick(DialogInterface dialoginterface, int i)
    {
        FreeCell.Debug.winOnHint = winHintCheckBox.isChecked();
        FreeCell.Debug.displayFlurryEvents = displayFlurryCheckBox.isChecked();
        // This runs after both flags are assigned, so the save records the new values.
        FreeCell.Debug.saveSettings();
    }

    final CheckBox displayFlurryCheckBox;
    final CheckBox winHintCheckBox;

    /**
     * The first argument must be the win-on-hint checkbox and the second the Flurry display
     * checkbox.
     */
    SaveDebugSettingsListener(CheckBox checkbox, CheckBox checkbox1)
    {
        winHintCheckBox = checkbox;
        displayFlurryCheckBox = checkbox1;
    }
}
