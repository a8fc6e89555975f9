/*
 * Drives the macro page of MainActivity under Robolectric against a local device server, and
 * checks four icon slots along with the preferences that back them. Each test first calls open,
 * which seeds the "macroN" preference entries, starts the device and the activity, and navigates
 * to the macro page. The test then acts on slot icons and on the add dialog. A slot's state is
 * read from its title and name text views and from the URI in the icon's Fresco controller. Stored
 * state is read from the same preferences file the page uses. tearDown closes the activity and the
 * device after every test.
 */
package com.t788.firstheadandroid.thermaltake;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import com.facebook.drawee.view.SimpleDraweeView;
import com.t788.firstheadandroid.MainActivity;
import com.t788.firstheadandroid.R;
import com.t788.firstheadandroid.TestSupport;
import devicestub.DeviceStandIn;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MacroFragmentTest {
    private static final String ADDRESS = "127.0.0.14";
    /**
     * Slot index i selects the icon here and the title and name views in assertSlot, and open
     * stores slots[i] under the key "macro" + i. The tests therefore rely on slot i showing
     * preference macro i.
     */
    private static final int[] ICONS = {R.id.marcoIcon1, R.id.marcoIcon2, R.id.marcoIcon3, R.id.marcoIcon4};
    private DeviceStandIn device;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    /**
     * The entries are committed synchronously before the activity exists, so the page finds them
     * when it first loads. Keys beyond the arguments given are not written, so open() with no
     * arguments starts with all four slots empty. The device, controller and activity fields are
     * set here, and every other helper needs them.
     */
    private void open(String... slots) throws Exception {
        SharedPreferences.Editor edit = prefs().edit();
        for (int i = 0; i < slots.length; i++) edit.putString("macro" + i, slots[i]);
        edit.commit();
        device = TestSupport.startDevice(ADDRESS, "", 15);
        controller = TestSupport.openMain(ADDRESS);
        activity = controller.get();
        TestSupport.openPage(activity, R.id.nav_marco, "macro");
    }

    @After
    public void tearDown() {
        TestSupport.close(controller, device);
    }

    /**
     * Opens the private preferences file named by the app_name string, which is the file whose
     * macroN keys the tests seed and inspect.
     */
    private static SharedPreferences prefs() {
        Context app = RuntimeEnvironment.getApplication();
        return app.getSharedPreferences(app.getString(R.string.app_name), Context.MODE_PRIVATE);
    }

    /**
     * The controller's string form contains "uri=<uri>,". Requiring the trailing comma stops a URI
     * from matching a longer one that starts with it, for example ".../1" against ".../12". The
     * shown text is also the failure message.
     */
    private static void assertShows(View icon, String uri) {
        String shown = String.valueOf(((SimpleDraweeView) icon).getController());
        assertTrue(shown, shown.contains("uri=" + uri + ","));
    }

    /**
     * Builds the event with down time and event time 0 at point (10, 10), with no meta state.
     */
    private static void touch(View view, int action) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10, 10, 0));
    }

    private View slot(int i) {
        return activity.findViewById(ICONS[i]);
    }

    /**
     * A negative type means an empty slot: only the hidden title and the add icon are checked, not
     * the name text. Otherwise type indexes MacroIcons.getMacroIcons(). For example, assertSlot(1,
     * "Raid", "Macro 1", 2) expects title2 "Raid", name2 "Macro 1", and marcoIcon2 showing the
     * release image of entry 2.
     */
    private void assertSlot(int i, String title, String name, int type) {
        TextView titleView = activity.findViewById(new int[]{R.id.title1, R.id.title2, R.id.title3, R.id.title4}[i]);
        TextView nameView = activity.findViewById(new int[]{R.id.name1, R.id.name2, R.id.name3, R.id.name4}[i]);
        if (type < 0) {
            assertEquals(View.GONE, titleView.getVisibility());
            assertShows(slot(i), MacroIcons.getAddIconUri());
            return;
        }
        assertEquals(View.VISIBLE, titleView.getVisibility());
        assertEquals(title, titleView.getText().toString());
        assertEquals(name, nameView.getText().toString());
        assertShows(slot(i), MacroIcons.getMacroIcons()[type].getRelease());
    }

    /** Taps the empty slot, waits for the device's name, picks the type, types the title. */
    private AlertDialog startAdding(int i, int type, String title) {
        // Clicking an empty slot opens the add dialog, and getLatestDialog returns that dialog.
        slot(i).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView name = dialog.findViewById(R.id.macroName);
        // The name field fills only after the device answers the name request. The device numbers
        // its replies from 1, which is why the first macro added in a test is expected as "Macro
        // 1".
        TestSupport.idleUntil(() -> name.getText().length() > 0);
        // A down touch alone selects the type; no up event follows. type 0 to 2 maps to typeIcon1
        // to typeIcon3.
        touch(dialog.findViewById(new int[]{R.id.typeIcon1, R.id.typeIcon2, R.id.typeIcon3}[type]), MotionEvent.ACTION_DOWN);
        ((TextView) dialog.findViewById(R.id.macroTitle)).setText(title);
        return dialog;
    }

    /**
     * Waiting until the dialog is gone lets the saving work run, so later assertions see the
     * stored slot.
     */
    private static void ok(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idleUntil(() -> !dialog.isShowing());
    }

    @Test
    public void emptySlotsShowTheAddIcon() throws Exception {
        open();
        for (int i = 0; i < ICONS.length; i++) assertSlot(i, "", "", -1);
    }

    @Test
    public void addingAsksTheDeviceForTheNameAndStoresTheMacro() throws Exception {
        open();
        AlertDialog dialog = startAdding(1, 2, "Raid");
        assertNotNull(device.waitFor(MacroFragment.MACRO_NAME_REQUEST, 1000));
        assertEquals("Macro 1", ((TextView) dialog.findViewById(R.id.macroName)).getText().toString());
        assertShows(dialog.findViewById(R.id.typeIcon3), MacroIcons.getDialogMacroIcons()[2].getPressed());
        assertShows(dialog.findViewById(R.id.typeIcon1), MacroIcons.getDialogMacroIcons()[0].getRelease());
        ok(dialog);
        assertSlot(1, "Raid", "Macro 1", 2);
        // The stored value is Macro.toString() of the new macro under key macro1, which matches
        // the slot index 1 that was used.
        assertEquals(new Macro("Raid", "Macro 1", 2).toString(), prefs().getString("macro1", null));
    }

    /**
     * OK with an empty title leaves the key absent altogether. A long press instead writes an
     * empty Macro.
     */
    @Test
    public void okWithAnEmptyTitleStoresNothing() throws Exception {
        open();
        ok(startAdding(0, 1, ""));
        assertSlot(0, "", "", -1);
        assertNull(prefs().getString("macro0", null));
    }

    /**
     * The down touch shows the pressed image and the up touch restores the release image. The run
     * command carries the stored name "Macro 7", not the title "Build".
     */
    @Test
    public void touchingAFilledSlotRunsItsMacro() throws Exception {
        open(new Macro("Build", "Macro 7", 1).toString());
        MacroIcon icon = MacroIcons.getMacroIcons()[1];
        touch(slot(0), MotionEvent.ACTION_DOWN);
        assertShows(slot(0), icon.getPressed());
        touch(slot(0), MotionEvent.ACTION_UP);
        assertShows(slot(0), icon.getRelease());
        // waitFor with a timeout of 0 does not wait, so idleUntil first runs the looper until the
        // run command has arrived.
        TestSupport.idleUntil(() -> device.received().stream().anyMatch(r -> r.command == MacroFragment.MACRO_RUN));
        assertEquals("Macro 7", device.waitFor(MacroFragment.MACRO_RUN, 0).data.get("macro_name"));
    }

    @Test
    public void longPressClearsTheSlot() throws Exception {
        open(new Macro("Build", "Macro 7", 1).toString());
        slot(0).performLongClick();
        assertSlot(0, "", "", -1);
        // Clearing writes Macro("", "", -1) under the key instead of removing it.
        assertEquals(new Macro("", "", -1).toString(), prefs().getString("macro0", null));
    }

    @Test
    public void addedMacrosComeBackWhenThePageOpensAgain() throws Exception {
        open();
        ok(startAdding(2, 0, "Duel"));
        // Leaving for the keyboard page and coming back rebuilds the macro page from preferences.
        TestSupport.openPage(activity, R.id.nav_keyboard, "keyboard");
        TestSupport.openPage(activity, R.id.nav_marco, "macro");
        assertSlot(2, "Duel", "Macro 1", 0);
    }

    @Test
    public void persistedSlotsAreRestoredAndBadOnesLeftEmpty() throws Exception {
        // Types 8 and 4 index icons beyond the three the dialog offers. "{broken" cannot be read,
        // so slot 1 stays empty, and slot 3 has no key at all.
        open(new Macro("Build", "Macro 7", 8).toString(), "{broken", new Macro("Duel", "Macro 9", 4).toString());
        assertSlot(0, "Build", "Macro 7", 8);
        assertSlot(1, "", "", -1);
        assertSlot(2, "Duel", "Macro 9", 4);
        assertSlot(3, "", "", -1);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void picture() throws Exception {
        // The native graphics mode and the JVM Fresco setup let real images be drawn. The test
        // only asserts that each saved screen is non-empty.
        TestSupport.useJvmFresco();
        open(new Macro("Build", "Macro 7", 1).toString());
        assertTrue(TestSupport.saveScreen(activity, "macro").length() > 0);
        AlertDialog dialog = startAdding(1, 2, "Raid");
        ViewGroup types = (ViewGroup) dialog.findViewById(R.id.typeIcon1).getParent();
        for (int i = 0; i < types.getChildCount(); i++) {
            SimpleDraweeView type = (SimpleDraweeView) types.getChildAt(i);
            // Waits for every type icon in the dialog's row to hold an image before the dialog is
            // captured.
            TestSupport.idleUntil(() -> type.getHierarchy().hasImage());
        }
        assertTrue(TestSupport.saveScreen(dialog.getWindow().getDecorView(), "macro_dialog").length() > 0);
    }
}
