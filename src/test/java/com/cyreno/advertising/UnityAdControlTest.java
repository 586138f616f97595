/*
 * Checks that constructing UnityAdControl alone is enough for the listener to be told the ad
 * params are ready and for param lookups to work.
 */
package com.cyreno.advertising;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** Unity starts the ads through UnityAdControl and hears back through its listener. */
@RunWith(RobolectricTestRunner.class)
public class UnityAdControlTest {

    @Test
    public void startingTellsUnityTheAdParamsAreReady() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> heard = new ArrayList<>();
        UnityAdControlListener unity = (UnityAdControlListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {UnityAdControlListener.class}, (proxy, method, args) -> heard.add(method.getName()));
        UnityAdControl ads = new UnityAdControl(activity, unity, "freecell", false, true, false, "2019.4");

        // Polls up to 100 turns of 20 ms real time plus 100 ms looper time, stopping as soon as
        // adParamsReady has been heard.
        for (int i = 0; i < 100 && !heard.contains("adParamsReady"); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        // The message lists every call heard, which shows what did arrive if the wanted one did
        // not.
        assertTrue(heard.toString(), heard.contains("adParamsReady"));
        assertEquals("FreeCell", ads.getAdparamString("appname", null));
        assertEquals(20, ads.getAdparamInt("minadtime", 0));
    }
}
