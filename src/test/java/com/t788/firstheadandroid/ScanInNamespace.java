package com.t788.firstheadandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import devicestub.DeviceStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetwork;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * The device list's scan of the local /24. Run only by tools/scan-in-namespace.sh, whose network
 * namespace holds nothing but 192.168.77.1 and the stand-in on 192.168.77.2.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanInNamespace {
    @Test
    public void wifiAvailableScansTheSubnetAndListsTheDevice() throws Exception {
        // Fails early unless every private-range address of the host is in 192.168.77.x, so the
        // scan never runs against a real LAN; loopback and other addresses that are not site-local
        // pass.
        for (NetworkInterface nic : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            for (InetAddress address : Collections.list(nic.getInetAddresses())) {
                assertTrue("run through tools/scan-in-namespace.sh", !address.isSiteLocalAddress()
                        || address.getHostAddress().startsWith("192.168.77."));
            }
        }
        DeviceStandIn device = TestSupport.startDevice("192.168.77.2", "", 15);
        ScanActivity activity = Robolectric.buildActivity(ScanActivity.class).setup().get();
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = ShadowNetwork.newInstance(1);
        // Calling onAvailable on every registered callback starts the scan of the subnet.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(manager).getNetworkCallbacks()) {
            callback.onAvailable(network);
        }
        RecyclerView list = activity.findViewById(R.id.recycler);
        TestSupport.idleUntil(() -> list.getAdapter().getItemCount() == 1 && list.getChildCount() == 1);
        TextView ip = list.getChildAt(0).findViewById(R.id.ip);
        assertEquals("192.168.77.2", ip.getText().toString());
        System.out.println("found " + ((TextView) list.getChildAt(0).findViewById(R.id.name)).getText() + " at " + ip.getText());

        list.getChildAt(0).performClick();
        TestSupport.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent main = shadowOf(activity).getNextStartedActivity();
        assertEquals("192.168.77.2", main.getStringExtra("ip"));
        device.stop();
    }
}
