/*
 * Runnable that forces a debug win, then dismisses the debug menu dialog.
 */
package com.cyreno.freecell;

final class DebugWinAction
    implements Runnable
{

    public void run()
    {
        FreeCell.mwview.debugWin();
        FreeCell.Debug.menuDialog.dismiss();
    }

    DebugWinAction()
    {
    }
}
