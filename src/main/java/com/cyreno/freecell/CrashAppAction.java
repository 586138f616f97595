/*
 * Runnable that invokes the debug crash hook held by FreeCell.Debug.
 */
package com.cyreno.freecell;

final class CrashAppAction
    implements Runnable
{

    public void run()
    {
        FreeCell.Debug.debugCrashApp();
    }

    CrashAppAction()
    {
    }
}
