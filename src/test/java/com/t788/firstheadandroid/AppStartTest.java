/*
 * Starts the app under Robolectric and checks the splash screen. The application must be X1APP
 * with Fresco ready, and InitActivity's logo must have a controller. One second of main-looper
 * time later, InitActivity must have started ScanActivity and be finishing.
 */
package com.t788.firstheadandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void splashShowsLogoThenOpensScanScreen() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof X1APP);
        assertTrue(Fresco.hasBeenInitialized());

        ActivityController<InitActivity> controller = Robolectric.buildActivity(InitActivity.class).setup();
        InitActivity init = controller.get();
        SimpleDraweeView logo = (SimpleDraweeView) init.findViewById(ViewIds.logo);
        assertTrue(logo.hasController());

        // Checked before the clock moves, which shows that the finish comes from the delayed step.
        assertFalse(init.isFinishing());
        // Advances the paused main looper's clock so that posts due within one second run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        Intent next = shadowOf(init).getNextStartedActivity();
        assertEquals(ScanActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(init.isFinishing());
    }
}
