/*
 * Runnable that grants 100 experience points through the shared progression manager singleton.
 */
package com.cyreno.freecell;

import com.cyreno.sfl.progression.SFLProgressionManager;

final class AddXp100Action
    implements Runnable
{

    public void run()
    {
        SFLProgressionManager.instance().addXp(100);
    }

    AddXp100Action()
    {
    }
}
