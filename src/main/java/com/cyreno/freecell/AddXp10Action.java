/*
 * Runnable that grants 10 experience points through the shared progression manager singleton.
 */
package com.cyreno.freecell;

import com.cyreno.sfl.progression.SFLProgressionManager;

final class AddXp10Action
    implements Runnable
{

    public void run()
    {
        SFLProgressionManager.instance().addXp(10);
    }

    AddXp10Action()
    {
    }
}
