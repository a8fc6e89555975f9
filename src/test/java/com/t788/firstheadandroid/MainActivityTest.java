/*
 * Runs MainActivity against a DeviceStandIn on a loopback address. It checks the session start,
 * drawer navigation, and that the macro name reaches the page tagged "macro". It also checks the
 * error dialog shown when the device stops, and how undecodable and valid Pattern_count messages
 * are handled. TestSupport starts the device and opens the activity, and each test closes what it
 * opened before it returns.
 */
package com.t788.firstheadandroid;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.util.Base64;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.t788.firstheadandroid.d.Command;
import com.t788.firstheadandroid.thermaltake.*;

import devicestub.DeviceStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * A loopback address of its own, apart from the one ScanActivityTest uses.
     */
    private static final String ADDRESS = "127.0.0.12";
    /**
     * Drawer items that are shown in a live session and hidden once a count of 7 arrives without a
     * device.
     */
    private static final int[] OPTIONAL = {R.id.nav_marco, R.id.nav_controller, R.id.nav_keyboard, R.id.nav_voice};

    /** Stands in for the macro page and records what onData receives. */
    public static class MacroSpy extends BaseFragment {
        /**
         * Volatile because onData may run on the socket thread while the test polls from the main
         * thread.
         */
        volatile String data;

        @Override
        public void onData(int type, String value) {
            data = type + ":" + value;
        }
    }

    private static boolean visible(MainActivity activity, int id) {
        return ((NavigationView) activity.findViewById(ViewIds.navigation)).getMenu().findItem(id).isVisible();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static String message(String json) {
        // Frames a JSON text the way onMessage takes it: Base64 with no line breaks followed by
        // "&", so "{}" becomes "e30=&".
        return Base64.encodeToString(json.getBytes(), Base64.NO_WRAP) + "&";
    }

    /**
     * Moves the paused main looper's clock forward and runs whatever falls due.
     */
    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void sessionStartsAndShowsTheLightPage() throws Exception {
        // 15 is the pattern count the device reports, checked through getPatternCount below.
        DeviceStandIn device = TestSupport.startDevice(ADDRESS, "", 15);
        ActivityController<MainActivity> controller = TestSupport.openMain(ADDRESS);
        MainActivity activity = controller.get();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("X1 RGB") instanceof LightEffectFragment);
        // A command 30 must reach the device once the session opens.
        assertNotNull(device.waitFor(30, 1000));
        assertEquals(15, activity.getPatternCount());
        // The latest dialog is the progress dialog titled str_s6, already hidden once the count
        // has arrived.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.str_s6), text(progress, R.id.alertTitle));
        assertFalse(progress.isShowing());
        for (int id : OPTIONAL) assertTrue(visible(activity, id));
        device.clear();
        // Real time, since the device answers over real sockets; no further command 30 may arrive
        // during this wait.
        Thread.sleep(2500);
        assertTrue(device.received().stream().noneMatch(r -> r.command == 30));
        TestSupport.close(controller, device);
    }

    @Test
    public void drawerItemsReplaceThePageAndSetTheTitle() throws Exception {
        DeviceStandIn device = TestSupport.startDevice(ADDRESS, "", 15);
        ActivityController<MainActivity> controller = TestSupport.openMain(ADDRESS);
        MainActivity activity = controller.get();
        device.clear();
        // Each row holds the drawer item, fragment tag, expected page class and action bar title
        // resource.
        Object[][] pages = {
            {R.id.nav_marco, "macro", MacroFragment.class, R.string.nav2},
            {R.id.nav_light, "X1 RGB", LightEffectFragment.class, R.string.nav1},
            {R.id.nav_controller, "controller", ControllerPage.class, R.string.nav3},
            {R.id.nav_voice, "voice", VoiceSearchFragment.class, R.string.nav4},
            {R.id.nav_keyboard, "keyboard", KeyboardFragment.class, R.string.nav5},
        };
        for (Object[] page : pages) {
            assertTrue(((Class<?>) page[2]).isInstance(TestSupport.openPage(activity, (int) page[0], (String) page[1])));
            // Each page replaces the previous one instead of stacking on it.
            assertEquals(1, activity.getSupportFragmentManager().getFragments().size());
            assertEquals(activity.getString((int) page[3]), activity.getSupportActionBar().getTitle().toString());
            idleFor(500); // the page's own delayed work runs while it is shown
        }
        assertNotNull(device.waitFor(30, 0)); // the light item started a new session

        DrawerLayout drawer = activity.findViewById(ViewIds.drawerLayout);
        // Opened without animation; back must then close the drawer rather than finish the
        // activity.
        drawer.openDrawer(GravityCompat.START, false);
        activity.onBackPressed();
        // Up to 40 rounds of 50 ms, so 2 s of clock time in all, for the close to complete.
        for (int i = 0; i < 40 && drawer.isDrawerOpen(GravityCompat.START); i++) {
            idleFor(50);
            drawer.computeScroll(); // as each drawn frame does while the drawer slides
        }
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertFalse(activity.isFinishing());
        // The logout item finishes the activity.
        activity.onNavigationItemSelected(
                ((NavigationView) activity.findViewById(ViewIds.navigation)).getMenu().findItem(R.id.nav_logout));
        assertTrue(activity.isFinishing());
        TestSupport.close(controller, device);
    }

    @Test
    public void macroNameReachesTheMacroPage() throws Exception {
        DeviceStandIn device = TestSupport.startDevice(ADDRESS, "", 15);
        ActivityController<MainActivity> controller = TestSupport.openMain(ADDRESS);
        MacroSpy spy = new MacroSpy();
        // The spy takes the macro page's tag and container, so it receives what the activity
        // routes to that page.
        controller.get().getSupportFragmentManager().beginTransaction().replace(R.id.fragment, spy, "macro").commitNow();
        Command.CommandBuilder request = new Command.CommandBuilder();
        request.setCommand(DeviceStandIn.MACRO_NAME_REQUEST);
        controller.get().dispatchCommand(request.build());
        TestSupport.idleUntil(() -> spy.data != null);
        assertEquals("2:Macro 1", spy.data);
        TestSupport.close(controller, device);
    }

    @Test
    public void stoppedDeviceShowsNetworkErrorAndItsButtonFinishes() throws Exception {
        DeviceStandIn device = TestSupport.startDevice(ADDRESS, "", 15);
        ActivityController<MainActivity> controller = TestSupport.openMain(ADDRESS);
        MainActivity activity = controller.get();
        // After the device stops, the latest dialog must become visible with title str_t31 and
        // message str_t30.
        device.stop();
        TestSupport.idleUntil(() -> ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.str_t31), text(dialog, R.id.alertTitle));
        assertEquals(activity.getString(R.string.str_t30), text(dialog, android.R.id.message));
        // The positive button finishes the activity, and the dialog must be gone afterwards.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idleUntil(activity::isFinishing);
        assertFalse(dialog.isShowing());
        TestSupport.close(controller, device);
    }

    @Test
    public void undecodableMessageIsDroppedAndCountWithoutDeviceHidesOptionalPages() {
        // Built directly with no device, so only the messages fed in below reach it.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        activity.onMessage(message("not json"));
        // The JSON is valid, but a Pattern_count that is not a number must be dropped just like
        // text that is not JSON.
        activity.onMessage(message("{\"Data\":{\"Pattern_count\":\"x\"}}"));
        TestSupport.idleUntil(() -> true);
        assertEquals(5, activity.getPatternCount()); // both dropped: nothing changes
        // Neither message shows a page or hides nav_marco, and each leaves one JSONException log
        // under tag "ccc".
        assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.fragment));
        assertTrue(visible(activity, R.id.nav_marco));
        assertEquals(2, ShadowLog.getLogsForTag("ccc").stream().filter(l -> l.msg.contains("JSONException")).count());

        // A count of 7 with no device shows the page tagged "none" and hides every optional item.
        activity.onMessage(message("{\"Data\":{\"Pattern_count\":7}}"));
        TestSupport.idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("none") instanceof NoneFragment);
        assertEquals(7, activity.getPatternCount());
        for (int id : OPTIONAL) assertFalse(visible(activity, id));
        controller.pause().stop().destroy();
    }
}
