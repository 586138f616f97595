/*
 * Runnable that opens the debug menu listing the current goals.
 */
package com.cyreno.freecell;

final class ShowCurrentGoalsAction
    implements Runnable
{

    public void run()
    {
        FreeCell.Debug.showCurrentGoalsMenu();
    }

    ShowCurrentGoalsAction()
    {
    }
}
