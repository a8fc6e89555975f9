package com.t788.firstheadandroid;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.t788.firstheadandroid.thermaltake.LightEffectFragment;

import devicestub.DeviceStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String ADDRESS = "127.0.0.12";

    @Test
    public void sessionStartsAndShowsTheLightPage() throws Exception {
        DeviceStandIn device = TestSupport.startDevice(ADDRESS, "", 15);
        ActivityController<MainActivity> controller = TestSupport.openMain(ADDRESS);
        MainActivity activity = controller.get();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("X1 RGB") instanceof LightEffectFragment);
        assertNotNull(device.waitFor(30, 1000));
        TestSupport.close(controller, device);
    }
}
