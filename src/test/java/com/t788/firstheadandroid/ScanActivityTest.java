package com.t788.firstheadandroid;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.material.textfield.TextInputLayout;

import devicestub.DeviceStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

@RunWith(RobolectricTestRunner.class)
public class ScanActivityTest {
    private static final String ADDRESS = "127.0.0.11";
    /**
     * Set up for each test instance before any test body runs, so dialogs shown during setup
     * already exist.
     */
    private final ActivityController<ScanActivity> controller = Robolectric.buildActivity(ScanActivity.class).setup();
    private final ScanActivity activity = controller.get();

    private void connect(String address) {
        ((EditText) activity.findViewById(R.id.address)).setText(address);
        activity.findViewById(R.id.connect).performClick();
    }

    private void assertMainStarted() {
        // Waits until a start is recorded, then takes it off the list so a later wait sees only a
        // new one.
        TestSupport.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(ADDRESS, intent.getStringExtra("ip"));
    }

    private NetworkScanner scanner() throws Exception {
        // The scanner is private, so reflection reads it and the test calls its callbacks directly
        // instead of scanning.
        java.lang.reflect.Field f = ScanActivity.class.getDeclaredField("scanner");
        f.setAccessible(true);
        return (NetworkScanner) f.get(activity);
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void connectByAddressOpensMainAndKeepsTheAddress() throws Exception {
        DeviceStandIn device = TestSupport.startDevice(ADDRESS, "", 15);
        connect(ADDRESS);
        assertMainStarted();
        connect("127.0.0.19");
        TestSupport.idleUntil(() -> ShadowToast.shownToastCount() == 1);
        TestSupport.close(controller, device);
        ActivityController<ScanActivity> reopened = Robolectric.buildActivity(ScanActivity.class).setup();
        assertEquals(ADDRESS, ((EditText) reopened.get().findViewById(R.id.address)).getText().toString());
        reopened.pause().stop().destroy();
    }

    @Test
    public void unansweredOrMalformedAddressShowsToast() throws Exception {
        // .18 accepts and closes without a banner
        ServerSocket closing = new ServerSocket(5499, 1, InetAddress.getByName("127.0.0.18"));
        // Accepts a single connection and closes it at once through try-with-resources; port 5499
        // is also the port given to fetchBanner below.
        new Thread(() -> {
            try (Socket s = closing.accept()) { } catch (IOException ignored) { }
        }).start();
        // The three cases are no listener, an octet above 255, and a connection closed before any
        // banner; each must add one str_s14 toast.
        String[] addresses = {"127.0.0.19", "127.0.0.256", "127.0.0.18"};
        for (int i = 0; i < addresses.length; i++) {
            // Copied into an effectively final local so the lambda can read the expected toast
            // count.
            int shown = i + 1;
            connect(addresses[i]);
            TestSupport.idleUntil(() -> ShadowToast.shownToastCount() == shown);
            assertEquals(activity.getString(R.string.str_s14), ShadowToast.getTextOfLatestToast());
        }
        // Closing the server socket makes a still-waiting accept throw, which ends the thread.
        closing.close();
        // None of the three attempts started MainActivity.
        assertNull(shadowOf(activity).peekNextStartedActivity());
        controller.pause().stop().destroy();
    }

    @Test
    public void passwordDialogChecksLengthThenPassword() throws Exception {
        // This device requires the password "4321".
        DeviceStandIn device = TestSupport.startDevice(ADDRESS, "4321", 15);
        connect(ADDRESS);
        TestSupport.idleUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.et_password) != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText edit = dialog.findViewById(R.id.et_password);
        TextInputLayout hint = dialog.findViewById(R.id.til_hint);
        assertTrue(dialog.isShowing());
        // Three characters keep the positive button disabled; four enable it.
        edit.setText("432");
        assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        edit.setText("1234");
        assertTrue(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        // A wrong four-digit password sets str_s12 as the error on til_hint and starts nothing.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idleUntil(() -> hint.getError() != null);
        assertEquals(activity.getString(R.string.str_s12), hint.getError().toString());
        assertNull(shadowOf(activity).peekNextStartedActivity());
        edit.setText("4321");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertMainStarted();
        assertFalse(dialog.isShowing());
        TestSupport.close(controller, device);
    }

    @Test
    public void scanListsFoundDeviceTapConnectsAndRescanClears() throws Exception {
        DeviceStandIn device = TestSupport.startDevice(ADDRESS, "", 15);
        NetworkScanner scanner = scanner();
        // Calling the callbacks by hand takes the place of a real scan. The start shows the
        // progress dialog, and the found host and the finish fill the list and hide that dialog.
        scanner.onScanStarted();
        TestSupport.idleUntil(() -> text(ShadowDialog.getLatestDialog(), R.id.alertTitle)
                .equals(activity.getString(R.string.str_s6)));
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        scanner.onHostFound(ADDRESS, scanner.fetchBanner(ADDRESS, 5499));
        scanner.onScanFinished();
        RecyclerView list = activity.findViewById(R.id.recycler);
        TestSupport.idleUntil(() -> list.getChildCount() == 1 && !progress.isShowing());
        assertEquals("Desk PC", ((TextView) list.getChildAt(0).findViewById(R.id.name)).getText().toString());
        assertEquals(ADDRESS, ((TextView) list.getChildAt(0).findViewById(R.id.ip)).getText().toString());
        // Tapping the row connects to its address, as the connect button does.
        list.getChildAt(0).performClick();
        assertMainStarted();
        // Rescan empties the adapter.
        activity.findViewById(R.id.rescan).performClick();
        TestSupport.idleUntil(() -> list.getAdapter().getItemCount() == 0);
        TestSupport.close(controller, device);
    }

    @Test
    public void lostWifiShowsNetworkErrorDialog() {
        // Setup has already shown the network error dialog with message str_s13.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.str_t31), text(dialog, R.id.alertTitle));
        assertEquals(activity.getString(R.string.str_s13), text(dialog, android.R.id.message));
        dialog.dismiss();
        ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
        // Reporting a lost network to every registered callback must show the dialog again.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onLost(ShadowNetwork.newInstance(1));
        }
        TestSupport.idleUntil(dialog::isShowing);
        controller.pause().stop().destroy();
        // Destroying the activity must unregister its network callbacks.
        assertTrue(shadowOf(cm).getNetworkCallbacks().isEmpty());
    }

    @Test
    public void guideShowsBackgroundAndBackCloses() {
        activity.findViewById(R.id.guideButton).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(GuideActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<GuideActivity> guide = Robolectric.buildActivity(GuideActivity.class, intent).setup();
        // The guide's background must have a Fresco controller set.
        assertTrue(((SimpleDraweeView) guide.get().findViewById(ViewIds.guideBackground)).hasController());
        // The back button finishes GuideActivity.
        guide.get().findViewById(ViewIds.backButton).performClick();
        assertTrue(guide.get().isFinishing());
        guide.pause().stop().destroy();
        controller.pause().stop().destroy();
    }
}
