package com.t788.firstheadandroid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.ImageTranscoderType;
import com.facebook.imagepipeline.core.MemoryChunkType;

import devicestub.DeviceStandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.function.BooleanSupplier;

/**
 * The host's part for tests: idling the main looper while the socket threads work, opening
 * MainActivity against the device stand-in as ScanActivity does, and saving screen pictures.
 */
public final class TestSupport {
    private TestSupport() {
    }

    /** Idles the main looper until the condition holds; fails after 10 s. */
    public static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in 10 s");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts a stand-in that listens on the given loopback address, port 5499. */
    public static DeviceStandIn startDevice(String address, String password, int patternCount) throws IOException {
        DeviceStandIn device = new DeviceStandIn(address, 5499, "Desk PC", password, patternCount, "Macro ");
        device.start();
        return device;
    }

    /**
     * Opens MainActivity with the "ip" extra, as ScanActivity does, and waits until the session
     * has shown the light page (tagged with the device's name).
     */
    public static ActivityController<MainActivity> openMain(String address) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("ip", address);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idleUntil(() -> {
            Fragment page = controller.get().getSupportFragmentManager().findFragmentByTag("X1 RGB");
            return page != null && page.isResumed();
        });
        return controller;
    }

    /** Selects a drawer item as a tap would, and runs the fragment transaction. */
    public static Fragment openPage(MainActivity activity, int itemId, String tag) {
        android.view.Menu menu = ((com.google.android.material.navigation.NavigationView)
                activity.findViewById(ViewIds.navigation)).getMenu();
        activity.onNavigationItemSelected(menu.findItem(itemId));
        idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null
                && activity.getSupportFragmentManager().findFragmentByTag(tag).isResumed());
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Ends the activity, which shuts its socket down, and stops the stand-in. */
    public static void close(ActivityController<? extends Activity> controller, DeviceStandIn device) {
        controller.pause().stop().destroy();
        device.stop();
    }

    /**
     * Fresco's default pipeline needs native memory, which the JVM lacks: re-initialise it for
     * the JVM, as a host would, so that images show in pictures.
     */
    public static void useJvmFresco() {
        Fresco.shutDown();
        ImagePipelineConfig.Builder builder = ImagePipelineConfig.newBuilder(RuntimeEnvironment.getApplication())
                .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
                .setImageTranscoderType(ImageTranscoderType.JAVA_TRANSCODER);
        builder.experiment().setNativeCodeDisabled(true);
        Fresco.initialize(RuntimeEnvironment.getApplication(), builder.build());
    }

    /** Draws the activity's window into target/screens/NAME.png (needs native graphics). */
    public static File saveScreen(Activity activity, String name) throws IOException {
        return saveScreen(activity.getWindow().getDecorView(), name);
    }

    /** Draws a window's root view (a dialog's, a popup's) into target/screens/NAME.png. */
    public static File saveScreen(View root, String name) throws IOException {
        for (int pass = 0; pass < 2; pass++) {
            // The second pass draws after Fresco's fade-in has ended.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new android.graphics.Canvas(bitmap));
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
            if (pass == 1) {
                File file = new File("target/screens/" + name + ".png");
                file.getParentFile().mkdirs();
                try (FileOutputStream out = new FileOutputStream(file)) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                return file;
            }
        }
        return null;
    }
}
