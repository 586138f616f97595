/*
 * Runs the SFL library's shared pieces inside a launched FreeCell activity: XML layout scaling,
 * popup message boxes, the toast queue and the storage manager. Each test starts from launch(),
 * which idles the main looper after setup so work posted during startup has run. Popups attach
 * only after the looper is idled, so the tests idle again after show and after clicks.
 * SFLPopupViewManager.instance() is the shared record of which popups are showing.
 */
package com.cyreno.sfl.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.TextView;
import com.cyreno.freecell.FreeCell;
import com.cyreno.freecell.MWView;
import com.cyreno.sfl.progression.SFLPopupToastGoal;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The library's common rules, run through FreeCell with the app's own SFLApp listener. */
@RunWith(RobolectricTestRunner.class)
public class SFLLibraryTest {

    private static FreeCell launch() {
        FreeCell game = Robolectric.buildActivity(FreeCell.class).setup().get();
        // Idling the looper for one second runs whatever the activity posted during startup before
        // the test starts.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return game;
    }

    @Test
    public void xmlLayoutPlacesAndScalesLayers() {
        FreeCell game = launch();
        SFLXmlLayout layout = new SFLXmlLayout();
        // play_menu: a 750x1100 portrait design, background layer at 40,170 size 670x820
        layout.readXMLLayout(SFLApp.Resource.XML_PLAY_MENU.getID());

        // Half size, 100 px taller than the design's aspect: scaled by 0.5 and centred vertically
        layout.updateScreenDimensions(375, 650);
        // The design rect is 40,170 to 710,990. Halved it is 20,85 to 355,495, which fills 550 of
        // the 650 px, so it moves down 50 to 135..545.
        assertEquals(new Rect(20, 135, 355, 545), layout.getRect("img_global_popup_bg_"));
        TextView header = new TextView(game);
        // Layer lookups ignore case: "Text_Popup_Header_" here and the two spellings of the
        // background layer both resolve.
        layout.setTextViewParams(header, "Text_Popup_Header_");
        AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams) header.getLayoutParams();
        assertEquals(Arrays.asList(40, 88, 295, 40), Arrays.asList(params.x, params.y, params.width, params.height));
        assertEquals(25f, header.getTextSize(), 0.01f);
        assertEquals(0xFFFFFFFF, header.getCurrentTextColor());
        assertSame(Typeface.DEFAULT_BOLD, header.getTypeface());

        // A wide screen takes the landscape design
        layout.updateScreenDimensions(1334, 750);
        // At 1334x750 the layout picks the landscape design, and the same layer has different
        // coordinates there.
        assertEquals(new Rect(40, 140, 1294, 660), layout.getRect("Img_Global_PopUp_BG_"));

        // Without aspect scaling x and y stretch apart; results are relative to the root origin
        layout.turnAllAspectScalingOff();
        layout.updateScreenDimensions(750, 2200);
        // x scales by 750/750 = 1 and y by 2200/1100 = 2, so 170 becomes 340 and 990 becomes 1980.
        assertEquals(new Rect(40, 340, 710, 1980), layout.getRect("Img_Global_PopUp_BG_"));
        layout.setRootOrigin(40, 340);
        // Every rect is shifted by the root origin: 40,340 to 710,1980 becomes 0,0 to 670,1640.
        assertEquals(new Rect(0, 0, 670, 1640), layout.getRect("Img_Global_PopUp_BG_"));
        // An unknown layer name gives an empty Rect, not null or an exception.
        assertEquals(new Rect(0, 0, 0, 0), layout.getRect("no_such_layer"));
    }

    /**
     * Searches only the box's direct children, matching the button text exactly; returns null if
     * no button matches.
     */
    private static Button button(ViewGroup box, String text) {
        for (int i = 0; i < box.getChildCount(); i++)
            if (box.getChildAt(i) instanceof Button && text.equals(((Button) box.getChildAt(i)).getText().toString()))
                return (Button) box.getChildAt(i);
        return null;
    }

    @Test
    public void messageBoxButtonsRunTheirActionAndBackOrOutsideCancels() {
        FreeCell game = launch();
        List<String> ran = new ArrayList<>();
        SFLPopupMessageBox box = new SFLPopupMessageBox.Builder(game).setTitle("Skip goal?").setMessage("Sure?")
                .setButton1("No", () -> ran.add("no")).setButton2("Yes", () -> ran.add("yes"))
                .setOnCanceledAction(() -> ran.add("canceled")).create();
        box.show();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertSame(game.getViewGroup(), box.getParent());
        // The Yes action runs alone: the cancel action does not fire, and the box is detached and
        // no longer tracked as showing.
        button(box, "Yes").performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("[yes]", ran.toString());
        assertNull(box.getParent());
        assertFalse(SFLPopupViewManager.instance().isPopupViewShowing(box));

        // No buttons given: one OK button. A tap outside does not cancel unless allowed; Back does.
        SFLPopupMessageBox plain = new SFLPopupMessageBox.Builder(game).setMessage("Note")
                .setOnCanceledAction(() -> ran.add("back")).create();
        plain.show();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // With no buttons set, the box adds a single button labelled with the app's OK string.
        assertNotNull(button(plain, SFLApp.Resource.STRING_OK.getString()));
        // A tap on the dim view does nothing unless setCancelableTouchOutside(true) was given.
        plain.getDimView().performClick();
        assertTrue(SFLPopupViewManager.instance().isPopupViewShowing(plain));
        // Back goes through the activity to the showing box and runs its cancel action.
        game.onBackPressed();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("[yes, back]", ran.toString());
        assertNull(plain.getParent());

        SFLPopupMessageBox outside = new SFLPopupMessageBox.Builder(game).setMessage("Note").setCancelableTouchOutside(true)
                .setOnCanceledAction(() -> ran.add("outside")).create();
        outside.show();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        outside.getDimView().performClick();
        // The second tap adds nothing: "outside" is recorded once, so the cancel action runs only
        // once.
        outside.getDimView().performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("[yes, back, outside]", ran.toString());
    }

    @Test
    public void toastQueueShowsOneAtATimeInOrderAndDropsRemovedTypes() throws Exception {
        // The queue is a process-wide singleton: start from a fresh one, as a new process would
        Field self = SFLPopupToastQueue.class.getDeclaredField("self");
        self.setAccessible(true);
        self.set(null, null);
        FreeCell game = launch();
        SFLPopupToast first = new SFLPopupToast(game, MWView.inGameXmlLayout, "first");
        SFLPopupToastGoal goal = new SFLPopupToastGoal(game, MWView.inGameXmlLayout, 1, "goal");
        SFLPopupToast second = new SFLPopupToast(game, MWView.inGameXmlLayout, "second");
        // Three toasts are queued in order; only the first is shown, and the rest wait.
        first.showViaQueue();
        goal.showViaQueue();
        second.showViaQueue();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        SFLPopupViewManager popups = SFLPopupViewManager.instance();
        assertTrue(popups.isPopupViewShowing(first));
        assertFalse(popups.isPopupViewShowing(goal) || popups.isPopupViewShowing(second));

        // Auto-complete drops the waiting goal toasts; the next toast shows when the first times out
        SFLPopupToastQueue.inst().removeToastTypeFromQueue(SFLPopupToastGoal.class);
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertFalse(popups.isPopupViewShowing(first));
        assertTrue(popups.isPopupViewShowing(second));
        assertFalse(popups.isPopupViewShowing(goal));

        // A tap on the toast takes it off; nothing is left to show
        View background = ((ViewGroup) second.getChildAt(0)).getChildAt(0);
        long now = SystemClock.uptimeMillis();
        background.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // Half a second lets the removal finish, and the dropped goal toast still does not show.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertNull(second.getParent());
        assertFalse(popups.isPopupViewShowing(goal));
    }

    @Test
    public void storageKeepsValuesBeforeAndAfterCommit() {
        launch();
        SFLStorageManager storage = SFLStorageManager.instance();
        // This first commit writes out anything already pending, so the check that t_int is not
        // yet stored sees only this test's changes.
        storage.commit();
        // Putting t_gone and then removing it in the same batch leaves no t_gone behind.
        storage.putInt("t_int", 7).putLong("t_long", 1L << 40).putBoolean("t_bool", true).putFloat("t_float", 2.5f)
                .putString("t_str", "abc").putIntList("t_list", Arrays.asList(3, 1, 2)).putInt("t_gone", 1).remove("t_gone");
        // Read back before the commit: the gathered changes are seen, nothing is written yet
        assertEquals(7, storage.getInt("t_int", 0));
        assertEquals(Arrays.asList(3, 1, 2), storage.getIntList("t_list"));
        assertFalse(storage.contains("t_gone"));
        // Shared.getSharedPreferences() is the store behind the manager; before commit it has none
        // of these keys.
        assertFalse(Shared.getSharedPreferences().contains("t_int"));

        assertTrue(storage.commit());
        assertEquals(7, Shared.getSharedPreferences().getInt("t_int", 0));
        assertEquals(7, storage.getInt("t_int", 0));
        // 1L << 40 is 1099511627776, which is beyond int range, so this checks that the long is
        // stored whole.
        assertEquals(1L << 40, storage.getLong("t_long", 0));
        assertTrue(storage.getBoolean("t_bool", false));
        assertEquals(2.5f, storage.getFloat("t_float", 0), 0f);
        assertEquals("abc", storage.getString("t_str", null));
        assertEquals(Arrays.asList(3, 1, 2), storage.getIntList("t_list"));
        // The removed key falls back to the default, -1.
        assertEquals(-1, storage.getInt("t_gone", -1));
        // A missing int list comes back as an empty list, not null.
        assertEquals(new ArrayList<Integer>(), storage.getIntList("t_none"));
    }
}
