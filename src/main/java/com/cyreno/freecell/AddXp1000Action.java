/*
 * Runnable that grants 1000 experience points through the shared progression manager singleton.
 */
package com.cyreno.freecell;

import com.cyreno.sfl.progression.SFLProgressionManager;

final class AddXp1000Action
    implements Runnable
{

    public void run()
    {
        SFLProgressionManager.instance().addXp(1000);
    }

    AddXp1000Action()
    {
    }
}
