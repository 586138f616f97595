/*
 * Runnable that grants 10000 experience points through the shared progression manager singleton.
 */
package com.cyreno.freecell;

import com.cyreno.sfl.progression.SFLProgressionManager;

final class AddXp10000Action
    implements Runnable
{

    public void run()
    {
        SFLProgressionManager.instance().addXp(10000);
    }

    AddXp10000Action()
    {
    }
}
