/*
 * Runnable that asks the progression manager singleton to toggle whether it uses the male title
 * list.
 */
package com.cyreno.freecell;

import com.cyreno.sfl.progression.SFLProgressionManager;

final class ToggleMaleTitleListAction
    implements Runnable
{

    public void run()
    {
        SFLProgressionManager.instance().toggleUsingMaleTitleList();
    }

    ToggleMaleTitleListAction()
    {
    }
}
