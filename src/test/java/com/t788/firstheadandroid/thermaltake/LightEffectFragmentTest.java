package com.t788.firstheadandroid.thermaltake;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import android.content.SharedPreferences;
import android.view.*;
import android.widget.*;

import com.google.android.material.navigation.NavigationView;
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

import java.lang.reflect.Field;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class LightEffectFragmentTest {
    /**
     * RED is the colour command with red at 255; B4 and S4 are brightness and speed at level 4.
     */
    private static final String ADDRESS = "127.0.0.13", RED = "2 {BColor=0, GColor=0, RColor=255}";
    private static final String B4 = "8 {brightness=4}", S4 = "7 {speed=4}";
    private DeviceStandIn device;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    /** Starts the app against the stand-in (3 patterns): the page shows Static. */
    private void open(String... first) throws Exception {
        device = TestSupport.startDevice(ADDRESS, "", 3);
        controller = TestSupport.openMain(ADDRESS);
        activity = controller.get();
        // Opening shows Static and sends mode 0, red and brightness 4, unless the caller names
        // other first commands.
        assertEquals(asList(first.length > 0 ? first : new String[] {"99 {mode=0}", RED, B4}), sent(3));
    }

    @After
    public void close() {
        // Tests that never call open() leave controller null.
        if (controller != null) TestSupport.close(controller, device);
    }

    /** Waits for n commands (30 aside), returns them without "command " and clears the list. */
    private List<String> sent(int n) {
        TestSupport.idleUntil(() -> received().size() >= n);
        List<String> list = received();
        // Clearing after every read makes the next call count only new commands.
        device.clear();
        return list;
    }

    private List<String> received() {
        // substring(8) cuts the eight-character "command " prefix from each record's text.
        return device.received().stream().filter(r -> r.command != 30).map(r -> r.toString().substring(8))
                .collect(Collectors.toList());
    }

    private View view(int id) {
        // The page is the fragment tagged with the device's name; views come from its own cache.
        return ((LightEffectFragment) activity.getSupportFragmentManager().findFragmentByTag("X1 RGB")).findCachedView(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /** Opens the picker from the effect row, turns both columns as a finger would and taps OK. */
    private List<String> choose(int effect, int pattern, int commands) throws Exception {
        // The effect row opens the two-column picker: effects first, then that effect's patterns.
        view(ViewIds.trigger).performClick();
        turn(effect, 0);
        turn(pattern, 1);
        activity.findViewById(R.id.tv_ok).performClick();
        return sent(commands);
    }

    private NumberPicker column(int level) {
        return (NumberPicker) ((ViewGroup) activity.findViewById(R.id.optionspicker)).getChildAt(level);
    }

    private void turn(int value, int level) throws Exception {
        NumberPicker picker = column(level);
        int old = picker.getValue();
        picker.setValue(value);
        Field field = NumberPicker.class.getDeclaredField("mOnValueChangeListener");
        field.setAccessible(true);
        ((NumberPicker.OnValueChangeListener) field.get(picker)).onValueChange(picker, old, value);
    }

    private static void touch(View v, float x, float y) {
        // Only a laid-out view gives meaningful coordinates.
        assertTrue(v.getWidth() > 0 && v.getHeight() > 0);
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
            v.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    /** Touches a bar where its thumb stands at the level (0..4). */
    private void drag(int barId, int level) {
        View bar = view(barId);
        float r = bar.getHeight() / 2f;
        // The thumb travels from r to width − r. With height 40 and width 240, r is 20 and level 1
        // lands at 20 + 200/4 = 70.
        touch(bar, r + (bar.getWidth() - 2 * r) * level / 4f, r);
    }

    @Test
    public void choosingAnEffectSendsItsModeAndSettings() throws Exception {
        open();
        view(ViewIds.trigger).performClick();
        // The first column lists 12 effects.
        assertEquals(12, column(0).getDisplayedValues().length);
        int[] effects = {0, 9, 11, 7};
        List<?>[] choices = {asList("Default"), asList("Default", "1", "2", "3"), asList("1", "2", "3"),
                asList("Pattern A", "Pattern B", "Pattern C")};
        for (int i = 0; i < effects.length; i++) {
            turn(effects[i], 0);
            // Effect 0 offers only Default, 9 offers Default then 1 to 3, 11 offers 1 to 3, and 7
            // offers named patterns.
            assertEquals(choices[i], asList(column(1).getDisplayedValues()));
        }
        // Cancelling sends nothing, so the next commands all come from choose().
        activity.findViewById(R.id.tv_cancel).performClick();
        // Marquee, pattern "2": mode 99, then the numbered pattern; colour is greyed and not sent.
        assertEquals(asList("99 {mode=9}", "9 {mode=1}", "3 {pattern=1}", B4, S4), choose(9, 2, 5));
        assertEquals("Marquee 2", text(ViewIds.liLabel) + " " + text(ViewIds.paLabel));
        assertEquals(View.GONE, view(ViewIds.raButton).getVisibility());
        assertEquals(View.GONE, view(ViewIds.drButton).getVisibility());
        // With a numbered pattern, neither the palette nor the first colour button can be used.
        assertFalse(view(ViewIds.palette).isEnabled() || activity.findViewById(R.id.ccb1).isEnabled());
        assertTrue(view(ViewIds.spSeekBar).isEnabled());
    }

    @Test
    public void colourButtonAndPaletteSendColour() throws Exception {
        open();
        activity.findViewById(R.id.ccb4).performClick();
        // The ccb4 button sends pure green.
        assertEquals(asList("2 {BColor=0, GColor=255, RColor=0}"), sent(1));
        View palette = view(ViewIds.palette);
        float cx = palette.getWidth() / 2f, cy = palette.getHeight() / 2f;
        // The disc's radius is the smaller half-side, so this touch lands on its left edge.
        touch(palette, cx - Math.min(cx, cy), cy); // the disc's left rim: hue 180
        assertEquals(asList("2 {BColor=255, GColor=255, RColor=0}"), sent(1));
    }

    @Test
    public void barsSendBrightnessAndSpeed() throws Exception {
        open();
        assertFalse(view(ViewIds.spSeekBar).isEnabled());
        // Static keeps the speed bar disabled, so this drag sends nothing; only brightness 1
        // arrives.
        drag(ViewIds.spSeekBar, 3);
        drag(ViewIds.brSeekBar, 1);
        assertEquals(asList("8 {brightness=1}"), sent(1));
        // Effect 1 is chosen to enable the speed bar.
        choose(1, 0, 5);
        drag(ViewIds.spSeekBar, 2);
        assertEquals(asList("7 {speed=2}"), sent(1));
    }

    @Test
    public void directionRowCyclesFourWays() throws Exception {
        open();
        // Effect 2 starts with direction mode 1, shown as Right.
        assertEquals("9 {mode=1}", choose(2, 0, 4).get(3));
        assertEquals("Right", text(ViewIds.drLabel));
        String[] labels = {"Down", "Left", "Up", "Right"};
        int[] modes = {2, 0, 3, 1};
        for (int i = 0; i < 4; i++) {
            view(ViewIds.drButton).performClick();
            assertEquals(asList("9 {mode=" + modes[i] + "}"), sent(1));
            assertEquals(labels[i], text(ViewIds.drLabel));
            // Each click steps Right → Down → Left → Up → Right, sending modes 2, 0, 3, 1. The
            // icon turns to 90, 180, 270 and then (4 % 4) * 90 = 0 degrees.
            assertEquals((i + 1) % 4 * 90f, view(ViewIds.drIcon).getRotation(), 0f);
        }
    }

    @Test
    public void randomRowTogglesAndGreysTheColours() throws Exception {
        open();
        // Effect 1 starts with random off, mode 0, as its second command.
        assertEquals("9 {mode=0}", choose(1, 0, 5).get(1));
        assertEquals(View.VISIBLE, view(ViewIds.raButton).getVisibility());
        view(ViewIds.raButton).performClick();
        assertEquals(asList("9 {mode=1}"), sent(1));
        activity.findViewById(R.id.ccb1).performClick();
        touch(view(ViewIds.palette), view(ViewIds.palette).getWidth() / 2f, view(ViewIds.palette).getHeight() / 2f);
        view(ViewIds.raButton).performClick();
        assertEquals(asList("9 {mode=0}"), sent(1)); // no colour went out while random was on
        // Turning random off enables the colour controls again.
        assertTrue(view(ViewIds.palette).isEnabled() && activity.findViewById(R.id.ccb1).isEnabled());
    }

    @Test
    public void leavingSavesStateAndComingBackResendsIt() throws Exception {
        open();
        choose(9, 2, 5);
        drag(ViewIds.brSeekBar, 1);
        sent(1);
        Object old = activity.getSupportFragmentManager().findFragmentByTag("X1 RGB");
        // Selecting the light item again replaces the fragment. The wait below ends only on a new,
        // resumed instance.
        activity.onNavigationItemSelected(((NavigationView) activity.findViewById(ViewIds.navigation))
                .getMenu().findItem(R.id.nav_light));
        TestSupport.idleUntil(() -> {
            Object now = activity.getSupportFragmentManager().findFragmentByTag("X1 RGB");
            return now != old && now != null && ((LightEffectFragment) now).isResumed();
        });
        SharedPreferences prefs = activity.getSharedPreferences(activity.getString(R.string.app_name), 0);
        assertEquals(0, prefs.getInt("X1 RGB, side", -1));
        assertEquals(9, prefs.getInt("X1 RGB, 0, last", -1));
        // The Marquee entry keeps colour −65536 (red as an ARGB int), brightness 1, speed 4 and
        // pattern 2.
        assertEquals("{\"color\":-65536,\"bright\":1,\"speed\":4,\"pattern\":2}",
                prefs.getString("X1 RGB, 0, X1RGB_X1_Light_Marquee", null));
        // The new page resends the same sequence as choosing Marquee 2, but with the saved
        // brightness 1.
        assertEquals(asList("99 {mode=9}", "9 {mode=1}", "3 {pattern=1}", "8 {brightness=1}", S4), sent(5));
    }

    @Test
    public void savedOptionsStopAtAMissingKeyAndABadIndexFallsBackToStatic() throws Exception {
        // -3 is no effect index, so the page opens on Static; its stored speed 2 is never sent
        // because Static sends no speed.
        RuntimeEnvironment.getApplication().getSharedPreferences(RuntimeEnvironment.getApplication().getString(R.string.app_name), 0).edit()
                .putString("X1 RGB, 0, X1RGB_X1_Light_Static", "{\"color\":-16711936,\"speed\":2}")
                .putInt("X1 RGB, 0, last", -3).commit();
        // Keys are read colour, bright, ...: the colour is kept; bright is missing and stays 4.
        open("99 {mode=0}", "2 {BColor=0, GColor=255, RColor=0}", B4);
    }

    @Test
    public void effectJsonAndCopyMasks() {
        Light light = new Light(1, 0, 1, 1, 2, 0);
        Effect effect = new Effect("Name", "Tag", new Commands(3, -1), light);
        assertEquals("{\"color\":-65536,\"bright\":4,\"speed\":4,\"pattern\":0}", effect.toString());
        assertEquals("{}", new Effect("n", "t", null, new Light(0, 0, 0, 0, 0, 0)).toString());
        // Light bits: 1 colour, 2 random, 4 speed, 8 bright, 0x10 pattern, 0x20 direction.
        assertEquals(new Light(1, 9, 1, 9, 9, 9), Light.copy(light, 9, 9, 9, 9, 9, 9, 5, null));
        // 0x3a sets bits 2, 8, 0x10 and 0x20, so random, bright, pattern and direction come from
        // the source light.
        assertEquals(new Light(9, 0, 9, 1, 2, 0), Light.copy(light, 9, 9, 9, 9, 9, 9, 0x3a, null));
        // Effect bits: 1 name, 2 tag, 4 command, 8 light.
        Light other = new Light(0, 0, 0, 0, 0, 0);
        assertEquals(new Effect("Name", "t", new Commands(3, -1), other),
                Effect.copy(effect, "n", "t", new Commands(0, 0), other, 5, null));
        // Mask 10 takes the tag and light from the source effect, and the name and null command
        // from the arguments.
        assertEquals(new Effect("n", "Tag", null, light), Effect.copy(effect, "n", "x", null, other, 10, null));
    }

    @Test
    public void patternBranchesOfShowEffect() throws Exception {
        open();
        // Type 2, value 0: the default pattern is mode index 0 and the colour stays editable.
        assertEquals(asList("99 {mode=9}", "9 {mode=0}", RED, B4, S4), choose(9, 0, 5));
        assertEquals("Default", text(ViewIds.paLabel));
        // The palette stays enabled for the Default pattern.
        assertTrue(view(ViewIds.palette).isEnabled());
        // Type 3: the label's index goes out as the mode index.
        assertEquals(asList("99 {mode=7}", "9 {mode=1}", RED, B4, S4), choose(7, 1, 5));
        assertEquals("Pattern B", text(ViewIds.paLabel));
        // Type 1: numbers only, zero-based; the third choice ("3") is pattern 2.
        assertEquals(asList("99 {mode=11}", "3 {pattern=2}", B4), choose(11, 2, 3));
        // Effect 11 sends no colour, mode index or speed; only pattern and brightness follow mode
        // 99.
        assertEquals("3", text(ViewIds.paLabel));
    }

    @Test
    public void directionMappingByType() throws Exception {
        open();
        // Effect, commands on choosing, mode index for value 0 then 1; types 1, 2, 4, 8.
        int[][] cases = {{3, 4, 11, 10}, {6, 4, 10, 11}, {8, 5, 0, 1}, {10, 3, 11, 10}};
        String[][] labels = {{"Up", "Down"}, {"Right", "Left"}, {"Mode 1", "Mode 2"}, {"Mode 1", "Mode 2"}};
        float[][] turns = {{-90, 90}, {0, 180}, {0, 0}, {0, 0}};
        for (int i = 0; i < cases.length; i++) {
            List<String> shown = choose(cases[i][0], 0, cases[i][1]);
            for (int value = 0; value < 2; value++) {
                assertEquals("9 {mode=" + cases[i][2 + value] + "}", shown.get(shown.size() - 1));
                assertEquals(labels[i][value], text(ViewIds.drLabel));
                assertEquals(turns[i][value], view(ViewIds.drIcon).getRotation(), 0f);
                view(ViewIds.drButton).performClick();
                // Each click toggles to the other value; its single command becomes the next
                // expectation.
                shown = sent(1);
            }
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "h640dp")
    public void pictureOfThePage() throws Exception {
        TestSupport.useJvmFresco();
        open();
        choose(1, 0, 5); // Pulse: every control but the direction row, which no random effect has
        // A non-empty file shows the picture of the Pulse page was written.
        assertTrue(TestSupport.saveScreen(activity, "light").length() > 0);
        choose(2, 0, 3); // Wave: the direction row in place of the random one
        assertTrue(TestSupport.saveScreen(activity, "light_direction").length() > 0);
    }
}
