package com.t788.firstheadandroid.thermaltake;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.Looper;
import android.widget.EditText;
import com.t788.firstheadandroid.MainActivity;
import com.t788.firstheadandroid.R;
import com.t788.firstheadandroid.TestSupport;
import devicestub.DeviceStandIn;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class KeyboardFragmentTest {
    private static final String ADDRESS = "127.0.0.14";
    private DeviceStandIn device;
    private ActivityController<MainActivity> controller;
    private EditText editor;
    private KeyboardView view;
    private KeyboardView.OnKeyboardActionListener keys;

    /** Opens the page, checks it sent 76, and lets the 128 ms pass that joins editor and keyboard. */
    private void open() throws Exception {
        device = TestSupport.startDevice(ADDRESS, "", 15);
        controller = TestSupport.openMain(ADDRESS);
        MainActivity activity = controller.get();
        TestSupport.openPage(activity, R.id.nav_keyboard, "keyboard");
        assertNotNull(device.waitFor(76, 2000));
        editor = activity.findViewById(R.id.editor);
        view = activity.findViewById(R.id.customKeyboard);
        // Advances the main looper by 128 ms of simulated time so that the delayed step joining
        // editor and keyboard runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(128));
        // KeyboardView's listener getter is not public, hence the reflective call.
        Method get = KeyboardView.class.getDeclaredMethod("getOnKeyboardActionListener");
        get.setAccessible(true);
        keys = (KeyboardView.OnKeyboardActionListener) get.invoke(view);
        assertNotNull(keys);
    }

    @After
    public void tearDown() {
        TestSupport.close(controller, device);
    }

    private void press(int... codes) {
        // Each press passes its code as both the primary code and the sole entry of the codes
        // array.
        for (int code : codes) keys.onKey(code, new int[]{code});
    }

    /** The key commands (66, 77, 88) the device received, as "command key", once there are n. */
    private List<String> sent(int n) {
        TestSupport.idleUntil(() -> keyCommands().size() >= n);
        // Reads the record again after the wait, so it may hold more than n entries.
        return keyCommands();
    }

    private List<String> keyCommands() {
        return device.received().stream().filter(r -> r.command == 66 || r.command == 77 || r.command == 88)
                .map(r -> r.command + " " + r.data.get("key")).collect(Collectors.toList());
    }

    private boolean shows(int code) {
        // Looks only at each key's primary code on the keyboard now shown.
        return view.getKeyboard().getKeys().stream().anyMatch(k -> k.codes[0] == code);
    }

    @Test
    public void typingAppendsAndSendsEachKey() throws Exception {
        open();
        press('a', '1', '-', ',', ' ');
        // The codes are 'a' 4, '1' 30, '-' 45, ',' 54 and space 44.
        assertEquals(List.of("66 4", "66 30", "66 45", "66 54", "66 44"), sent(5));
        assertEquals("a1-, ", editor.getText().toString());
    }

    @Test
    public void shiftedSymbolsAreSentAroundShift() throws Exception {
        open();
        press('!', '+', '$');
        // Each symbol gives four commands: down 225, down its base key, up the base key, up 225.
        // '!' uses 30, '+' uses 46 and '$' uses 33.
        assertEquals(List.of("77 225", "77 30", "88 30", "88 225", "77 225", "77 46", "88 46", "88 225",
                "77 225", "77 33", "88 33", "88 225"), sent(12));
        assertEquals("!+$", editor.getText().toString());
    }

    @Test
    public void backspaceDeletesAndEnterSendsAndClears() throws Exception {
        open();
        // -5 removes the last character and sends 42.
        press('a', 'b', -5);
        assertEquals("a", editor.getText().toString());
        // -4 sends 40 and empties the editor.
        press(-4);
        assertEquals("", editor.getText().toString());
        press(-5);
        // Backspace on an empty editor leaves it unchanged but still sends 42.
        assertEquals("", editor.getText().toString());
        assertEquals(List.of("66 4", "66 5", "66 42", "66 40", "66 42"), sent(5));
    }

    @Test
    public void pageKeysSwitchLayouts() throws Exception {
        open();
        assertTrue(shows('q'));
        // -6 and -8 switch case, -2 toggles letters and digits, and -9 and -10 move between the
        // symbol and digit pages.
        press(-6);
        assertTrue(shows('Q'));
        press(-8);
        assertTrue(shows('q'));
        press(-6, -2);
        assertTrue(shows('1'));
        press(-9);
        assertTrue(shows('['));
        press(-10);
        assertTrue(shows('1'));
        press(-2);
        assertTrue(shows('q'));
        press('a');
        // Each case change sends 57 (-2 leaving uppercase too); the marker key "a" ends the list.
        assertEquals(List.of("66 57", "66 57", "66 57", "66 57", "66 4"), sent(5));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xxhdpi") // the view draws labels in fixed pixels
    public void picture() throws Exception {
        TestSupport.useJvmFresco();
        open();
        // A non-empty file shows the drawn window was written out as a PNG.
        assertTrue(TestSupport.saveScreen(controller.get(), "keyboard").length() > 0);
        // The first key with an icon is taken as shift; its bounds must keep the icon's natural
        // height.
        Keyboard.Key shift = view.getKeyboard().getKeys().stream().filter(k -> k.icon != null).findFirst().get();
        assertEquals(shift.icon.getIntrinsicHeight(), shift.icon.getBounds().height()); // drawn unsquashed
    }
}
