/*
 * Tests the voice page under Robolectric. A recognition service is registered through
 * Settings.Secure and the shadow package manager, and permissions are granted. MainActivity is
 * then opened against a local device server and navigated to the voice page, and the recorded
 * commands are cleared. Speech results are injected through ShadowSpeechRecognizer and judged by
 * the commands the device records and by the result text. Some checks reach private members by
 * reflection: the shadow's recognition listener, SpeechView's animator, the page's voices list and
 * getLanguageIndex.
 */
package com.t788.firstheadandroid.thermaltake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.facebook.drawee.view.SimpleDraweeView;
import com.t788.firstheadandroid.MainActivity;
import com.t788.firstheadandroid.R;
import com.t788.firstheadandroid.TestSupport;
import com.t788.firstheadandroid.ViewIds;

import devicestub.DeviceStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class VoiceSearchFragmentTest {
    private static final String ADDRESS = "127.0.0.16";
    /**
     * These are the permissions the page requests, in the order asserted against the permission
     * request.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE};
    private final Application app = RuntimeEnvironment.getApplication();
    private DeviceStandIn device;
    private ActivityController<MainActivity> controller;

    /** Installs a recognition service as the system's default, and grants the three permissions. */
    private void installRecognizer(boolean grant) throws Exception {
        ComponentName service = new ComponentName("org.example.recognizer", "org.example.recognizer.Service");
        // This secure setting names the default recognition service.
        Settings.Secure.putString(app.getContentResolver(), "voice_recognition_service", service.flattenToString());
        // The service and its "android.speech.RecognitionService" intent filter let the package
        // manager resolve the recognition action. SpeechRecognizer checks this when deciding
        // whether recognition is available.
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(app.getPackageManager()).addIntentFilterForService(service, new IntentFilter("android.speech.RecognitionService"));
        if (grant) shadowOf(app).grantPermissions(PERMISSIONS);
    }

    /**
     * Waiting for command 8 lets the start-up traffic finish before navigating. The following
     * clear then leaves only commands sent by the voice page.
     */
    private Fragment openVoice() throws Exception {
        device = TestSupport.startDevice(ADDRESS, "", 15);
        controller = TestSupport.openMain(ADDRESS);
        assertNotNull(device.waitFor(8, 10000)); // the light page's last opening command
        Fragment page = TestSupport.openPage(controller.get(), R.id.nav_voice, "voice");
        device.clear();
        return page;
    }

    /**
     * The controller is null when a test never called openVoice, as in
     * languageIndexFollowsTheLocale.
     */
    @After
    public void close() {
        if (controller != null) TestSupport.close(controller, device);
    }

    /**
     * Each argument is one alternative candidate in RESULTS_RECOGNITION. A recognizer must already
     * exist, because the results go to the latest one created. When "red" and "green" are given
     * together, only the first candidate, "red", is acted on.
     */
    private static void speak(String... candidates) {
        System.out.println("spoken: " + Arrays.toString(candidates));
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(candidates)));
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);
    }

    /**
     * Keeps the arrival order of matching commands and formats each as "command N {data}".
     * Received.toString sorts the data keys, so colour data always reads BColor, GColor, RColor.
     */
    private List<String> sent(Integer... commands) {
        List<Integer> wanted = Arrays.asList(commands);
        return device.received().stream().filter(r -> wanted.contains(r.command))
                .map(DeviceStandIn.Received::toString).collect(Collectors.toList());
    }

    private String resultText() {
        return ((TextView) controller.get().findViewById(ViewIds.resultText)).getText().toString();
    }

    /**
     * Unlike the macro test, the event uses the current uptime as its down time and event time.
     */
    private void touch(View view, int action) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10, 10, 0));
    }

    @Test
    public void asksForPermissionsAndSetsUpRecognitionWhenGranted() throws Exception {
        installRecognizer(false);
        openVoice();
        MainActivity activity = controller.get();
        // The request code and the permission list are checked before any result is delivered.
        assertEquals(1008, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(Arrays.asList(PERMISSIONS), Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        // 0 is PERMISSION_GRANTED. With the second permission denied, no recognizer is created.
        activity.onRequestPermissionsResult(1008, PERMISSIONS, new int[] {0, PackageManager.PERMISSION_DENIED, 0});
        assertNull(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        shadowOf(app).grantPermissions(PERMISSIONS);
        // Once every permission is granted and every result is 0, the page creates a recognizer.
        activity.onRequestPermissionsResult(1008, PERMISSIONS, new int[] {0, 0, 0});
        assertNotNull(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    }

    @Test
    public void withoutRecognitionServiceOffersStoreAndSettings() throws Exception {
        // No recognition service is registered here, so the page shows its missing-service dialog.
        shadowOf(app).grantPermissions(PERMISSIONS);
        openVoice();
        MainActivity activity = controller.get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.str_t291), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals(activity.getString(R.string.str_t292), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // The positive button opens the Play Store through an ACTION_VIEW intent.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idleUntil(() -> !dialog.isShowing());
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString().contains("play.google.com/store"));
        // A pause and resume shows the same dialog instance again, and its negative button then
        // opens the system settings for a result.
        controller.pause().resume();
        TestSupport.idleUntil(dialog::isShowing);
        assertEquals(activity.getString(R.string.str_t293), dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        TestSupport.idleUntil(() -> !dialog.isShowing());
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void pressAndReleaseListensInTheLocaleAndSpeechViewAnimates() throws Exception {
        installRecognizer(true);
        openVoice();
        SimpleDraweeView button = controller.get().findViewById(ViewIds.startButton);
        // The trailing comma in each pattern makes the drawable id match exactly.
        String idle = "uri=res:/" + R.drawable.voice + ",", touched = "uri=res:/" + R.drawable.voice_touch + ",";
        assertTrue(String.valueOf(button.getController()).contains(idle));
        touch(button, MotionEvent.ACTION_DOWN);
        assertTrue(String.valueOf(button.getController()).contains(touched));
        // Pressing down only swaps the image. Listening starts on release, which is when the
        // recognizer intent appears.
        assertNull(shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).getLastRecognizerIntent());
        touch(button, MotionEvent.ACTION_UP);
        assertTrue(String.valueOf(button.getController()).contains(idle));
        Intent listen = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).getLastRecognizerIntent();
        assertEquals("de-DE", listen.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));

        // The shadow has no trigger for the beginning of speech: call the listener the page set.
        ShadowSpeechRecognizer recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        // getState is private in the shadow and returns an object whose recognitionListener field
        // holds the listener the page registered. If Robolectric renames either member, these
        // lookups throw NoSuchMethodException or NoSuchFieldException.
        Method state = ShadowSpeechRecognizer.class.getDeclaredMethod("getState");
        state.setAccessible(true);
        Field listener = state.getReturnType().getDeclaredField("recognitionListener");
        Field animator = SpeechView.class.getDeclaredField("animator");
        listener.setAccessible(true);
        animator.setAccessible(true);
        SpeechView speech = controller.get().findViewById(ViewIds.speech);
        ((RecognitionListener) listener.get(state.invoke(recognizer))).onBeginningOfSpeech();
        // The beginning of speech starts SpeechView's animator, and the end of speech stops it.
        assertTrue(((ValueAnimator) animator.get(speech)).isRunning());
        recognizer.triggerOnEndOfSpeech();
        assertFalse(((ValueAnimator) animator.get(speech)).isRunning());
    }

    @Test
    public void spokenPhrasesBecomeCommandsInModeOrder() throws Exception {
        installRecognizer(true);
        openVoice();
        speak("blue brighter slower rainbow");
        // Command 2 is the last one sent, so waiting for it means all four commands have arrived.
        TestSupport.idleUntil(() -> sent(2).size() == 1);
        // The commands follow a fixed order of mode, speed, brightness, then colour, not the order
        // of the spoken words. The result text lists them in that same order.
        assertEquals(Arrays.asList("command 99 {mode=3}", "command 7 {speed=3}", "command 8 {brightness=4}",
                "command 2 {BColor=255, GColor=0, RColor=0}"), sent(99, 7, 8, 2));
        assertEquals("Rainbow, Speed down, Bright, Blue", resultText());
        device.clear();
        speak("red", "green");
        TestSupport.idleUntil(() -> sent(2).size() == 1);
        assertEquals(Arrays.asList("command 2 {BColor=0, GColor=0, RColor=255}"), sent(99, 7, 8, 2));
        assertEquals("Red", resultText());
    }

    @Test
    public void speedStepsAreClampedToZeroToFour() throws Exception {
        installRecognizer(true);
        openVoice();
        // The phrases are spoken one after another on the same page. "slowest" sets speed 0,
        // "slower" then stays at 0 instead of going to -1, and "faster" then gives 1.
        for (String phrase : new String[] {"faster", "slowest", "slower", "faster"}) speak(phrase);
        TestSupport.idleUntil(() -> sent(7).size() == 4);
        assertEquals(Arrays.asList("command 7 {speed=4}", "command 7 {speed=0}", "command 7 {speed=0}",
                "command 7 {speed=1}"), sent(7));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void unmatchedSpeechAndBadColourSendNothing() throws Exception {
        installRecognizer(true);
        Fragment page = openVoice();
        speak("hello there");
        // Speech that matches no voice shows the str_v2 text.
        assertEquals(controller.get().getString(R.string.str_v2), resultText());
        Field voices = VoiceSearchFragment.class.getDeclaredField("voices");
        voices.setAccessible(true);
        ((List<Voice>) voices.get(page)).add(new Voice("Odd colour", "255,0", 3, Arrays.asList("odd colour")));
        speak("odd colour");
        assertEquals("Odd colour", resultText());
        speak("red");
        TestSupport.idleUntil(() -> sent(2).size() == 1);
        // Only the command for "red" is recorded, which shows that neither the unmatched phrase
        // nor the odd colour sent anything.
        assertEquals(Arrays.asList("command 2 {BColor=0, GColor=0, RColor=255}"), sent(99, 7, 8, 2));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void picture() throws Exception {
        TestSupport.useJvmFresco();
        installRecognizer(true);
        openVoice();
        assertTrue(TestSupport.saveScreen(controller.get(), "voice").length() > 0);
    }

    @Test
    public void languageIndexFollowsTheLocale() throws Exception {
        Method index = VoiceSearchFragment.class.getDeclaredMethod("getLanguageIndex", Locale.class);
        index.setAccessible(true);
        // The page is created but never attached, because getLanguageIndex needs only the Locale
        // passed to it.
        VoiceSearchFragment page = VoiceSearchFragment.Companion.create(new EffectKind.X1Rgb());
        String[] tags = {"en-US", "zh-TW", "zh-Hans-CN", "fr-FR", "de-DE", "ja-JP", "ko-KR", "ru-RU", "ru-UA",
                "es-ES", "it-IT", "th-TH", "pt-BR"};
        // fr-FR and ru-UA give 4, the same index as en-US, whereas ru-RU gives 11. zh-TW and
        // zh-Hans-CN give different indexes.
        int[] expected = {4, 5, 6, 4, 8, 9, 10, 11, 4, 12, 13, 14, 15};
        for (int i = 0; i < tags.length; i++) {
            // Each tag is passed as the assertion message, so a failure names the locale that
            // broke.
            assertEquals(tags[i], expected[i], index.invoke(page, Locale.forLanguageTag(tags[i])));
        }
    }
}
