/*
 * Runnable that asks the goal manager singleton to expire goals, passing false.
 */
package com.cyreno.freecell;

import com.cyreno.sfl.progression.SFLGoalManager;

final class ExpireGoalsAction
    implements Runnable
{

    public void run()
    {
        SFLGoalManager.instance().expireGoals(false);
    }

    ExpireGoalsAction()
    {
    }
}
