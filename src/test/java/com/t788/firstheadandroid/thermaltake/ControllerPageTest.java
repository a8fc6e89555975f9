package com.t788.firstheadandroid.thermaltake;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static android.view.MotionEvent.*;

import android.content.*;
import android.os.Vibrator;
import android.view.*;
import android.widget.*;
import androidx.appcompat.widget.Toolbar;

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
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.*;

/** The controller page as MainActivity opens it, against the device stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "+land")
public class ControllerPageTest {
    private static final String ADDRESS = "127.0.0.15";
    private DeviceStandIn device;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private ControllerPage page;

    private void open() throws Exception {
        device = TestSupport.startDevice(ADDRESS, "", 15);
        controller = TestSupport.openMain(ADDRESS);
        activity = controller.get();
        page = (ControllerPage) TestSupport.openPage(activity, R.id.nav_controller, "controller");
        // The buttons are built after the page resumes, so the list is polled instead of read at
        // once.
        TestSupport.idleUntil(() -> items().size() == 8);
    }

    @After
    public void close() {
        // cellsAndAnglesOfTheGrid never calls open(), so device stays null and there is nothing to
        // close.
        if (device != null) TestSupport.close(controller, device);
    }

    private List<VirtualButton> items() {
        return ControllerPage.Companion.getItems(page);
    }

    /** The key commands (77 down, 88 up) the stand-in has received, once there are n. */
    private List<String> keys(int n) {
        List<String> keys = new ArrayList<>();
        TestSupport.idleUntil(() -> {
            keys.clear();
            for (DeviceStandIn.Received r : device.received()) {
                if (r.command == 77 || r.command == 88) keys.add(r.command + ":" + r.data.get("key"));
            }
            return keys.size() >= n;
        });
        return keys;
    }

    private static String names(List<VirtualButton> buttons) {
        StringBuilder names = new StringBuilder();
        // Each button appears as its shape digit, its value and a space, for example "1A ".
        for (VirtualButton b : buttons) names.append(b.getData().getShape()).append(b.getData().getValue()).append(' ');
        return names.toString();
    }

    /** The saved rows of a profile, as value@x,y. */
    private List<String> rows(int profile) {
        // Opens a fresh helper on the activity's context to read what the page itself saved.
        ControllerDbHelper db = new ControllerDbHelper(activity);
        List<String> rows = new ArrayList<>();
        for (CustomUiParam p : db.loadProfile(profile)) rows.add(p.getValue() + "@" + p.getX() + "," + p.getY());
        db.close();
        return rows;
    }

    private static void touch(View view, int action, float x, float y) {
        // Event and down times and meta state are all 0; the event is dispatched straight into the
        // view's touch handling.
        view.dispatchTouchEvent(obtain(0, 0, action, x, y, 0));
    }

    private static void tap(View view, float x, float y) {
        touch(view, ACTION_DOWN, x, y);
        touch(view, ACTION_UP, x, y);
    }

    private void menu(int id) {
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        // A condition that is already true makes idleUntil just run the main looper once, letting
        // the toolbar action settle.
        TestSupport.idleUntil(() -> true);
    }

    private View popup() {
        // Returns the content of the most recent popup the application showed, or null if none was
        // ever shown.
        PopupWindow window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return window == null ? null : window.getContentView();
    }

    private View addButton() {
        return page.requireView().findViewById(ViewIds.addButton);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void defaultButtonsSendTheirKeys() throws Exception {
        // The JVM pipeline must be set up before the activity opens so that its images load for
        // the saved pictures.
        TestSupport.useJvmFresco();
        open();
        assertNotNull(device.waitFor(76, 5000));
        assertEquals("0L 2R 1Y 1A 1X 1B 1Enter 3↑,→,↓,← ", names(items()));
        TestSupport.saveScreen(activity, "controller");

        // Taps A (index 3) then L (index 0); in the default order, indices 0 to 7 are L, R, Y, A,
        // X, B, Enter and the joystick.
        tap(items().get(3).getButton(), 5, 5);
        tap(items().get(0).getButton(), 5, 5);
        // The last vibration lasted 80 ms, one pulse per tap while vibration is on.
        assertEquals(80, shadowOf(activity.getSystemService(Vibrator.class)).getMilliseconds());
        View joy = items().get(7).getButton();
        // c is half the joystick's width, used as both coordinates of its centre.
        float c = joy.getWidth() / 2f;
        touch(joy, ACTION_DOWN, c + 20, c - 20);
        touch(joy, ACTION_MOVE, c + 25, c);
        touch(joy, ACTION_UP, c + 25, c);
        tap(joy, c - 20, c - 20);
        touch(joy, ACTION_DOWN, c, c - 20);
        touch(joy, ACTION_MOVE, c, -5); // slides out of the circle
        touch(joy, ACTION_UP, c, -5);
        // The 17 commands split 4 + 6 + 4 + 3. The first four come from the A and L taps, and the
        // next six from the diagonal press, slide and lift. Four more come from the upper-left tap
        // and the last three from the press that slides out. Keys 82, 79 and 80 are the up, right
        // and left entries of the ↑,→,↓,← codes {82, 79, 81, 80}.
        assertEquals(List.of("77:4", "88:4", "77:15", "88:15", "77:82", "77:79", "77:79", "88:82", "88:79",
                "88:79", "77:80", "77:82", "88:80", "88:82", "77:82", "77:82", "88:82"), keys(17));
        menu(R.id.nav_edit);
        TestSupport.saveScreen(activity, "controller_edit");
        addButton().performClick();
        // The add popup is drawn only once it has been laid out with a width.
        TestSupport.idleUntil(() -> popup().getWidth() > 0);
        TestSupport.saveScreen(popup(), "controller_add");
    }

    @Test
    public void editModeMovesRebindsDeletesAndSaves() throws Exception {
        open();
        menu(R.id.nav_edit);
        assertEquals(View.VISIBLE, addButton().getVisibility());
        // By the default order, these are A, Y, X and the joystick.
        VirtualButton a = items().get(3), y = items().get(2), x = items().get(4), joy = items().get(7);
        int x0 = a.getData().getX(), y0 = a.getData().getY();
        touch(a.getButton(), ACTION_DOWN, 10, 10);
        Thread.sleep(220); // past the tap window
        touch(a.getButton(), ACTION_MOVE, 40, 30);
        touch(a.getButton(), ACTION_UP, 40, 30);
        // The move from (10,10) to (40,30) drags the button by (30,20); here the left margin has
        // grown by 30, and the saved row below checks the 20.
        assertEquals(x0 + 30, ((FrameLayout.LayoutParams) a.getButton().getLayoutParams()).leftMargin);

        tap(y.getButton(), 5, 5);
        ViewGroup columns = activity.findViewById(R.id.optionspicker);
        NumberPicker group = (NumberPicker) columns.getChildAt(0);
        // NumberPicker.setValue does not notify the change listener, so the private listener is
        // called by reflection to refresh the second column for group 2.
        group.setValue(2);
        Field f = NumberPicker.class.getDeclaredField("mOnValueChangeListener");
        f.setAccessible(true);
        ((NumberPicker.OnValueChangeListener) f.get(group)).onValueChange(group, 0, 2);
        ((NumberPicker) columns.getChildAt(1)).setValue(12); // F1
        activity.findViewById(R.id.tv_ok).performClick();
        float c = joy.getButton().getWidth() / 2f;
        // x = 5c/3 is five sixths of the width at mid height, the right cell. OK is pressed
        // without turning the columns and still binds F1 to that cell only.
        tap(joy.getButton(), c * 5 / 3, c); // the right cell
        activity.findViewById(R.id.tv_ok).performClick();
        assertEquals("↑,F1,↓,←", joy.getData().getValue());
        VirtualButton l = items().get(0);
        // Tapping L near its lower right corner also opens the picker, and OK binds it to F1.
        tap(l.getButton(), l.getButton().getWidth() * 0.9f, l.getButton().getHeight() * 0.9f); // lower right
        activity.findViewById(R.id.tv_ok).performClick();
        assertEquals("F1", l.getData().getValue());

        x.getDelete().performClick();
        addButton().performClick();
        popup().findViewById(R.id.a2).performClick();
        // Deleting X and adding one shape keeps eight buttons; leaving edit mode saves all of
        // them.
        menu(R.id.nav_edit);
        List<String> rows = rows(0);
        assertEquals(8, rows.size());
        assertFalse(rows.toString().contains("X@"));
        // A was saved at its dragged position, (x0 + 30, y0 + 20).
        assertTrue(rows.contains("A@" + (x0 + 30) + "," + (y0 + 20)));
        assertTrue(rows.contains("F1@" + y.getData().getX() + "," + y.getData().getY()));

        // The a2 slot appended a shape-4 button at index 8, and its width is awaited before it is
        // touched.
        View dpad = items().get(8).getButton();
        TestSupport.idleUntil(() -> dpad.getWidth() > 0);
        tap(y.getButton(), 5, 5);
        float w = dpad.getWidth();
        touch(dpad, ACTION_DOWN, w / 2, w / 6);
        touch(dpad, ACTION_UP, w * 5 / 6, w / 2); // lifted in the right cell
        touch(dpad, ACTION_DOWN, w / 2, w / 6);
        touch(dpad, ACTION_UP, 1, 1); // lifted outside the circle
        c = joy.getButton().getWidth() / 2f;
        tap(joy.getButton(), c + 25, c);
        // F1 sends key 58. Lifting the dpad in another cell, or outside it, still releases the key
        // of the cell that was pressed. The joystick's right cell now sends F1.
        assertEquals(List.of("77:58", "88:58", "77:82", "88:82", "77:82", "88:82", "77:58", "88:58"), keys(8));
    }

    @Test
    public void customSlotsAddUpTo25ButtonsAndResetRestoresDefaults() throws Exception {
        open();
        menu(R.id.nav_edit);
        addButton().performClick();
        View slots = popup();
        for (int id : new int[] {R.id.a1, R.id.a2, R.id.a3, R.id.a15, R.id.a17}) slots.findViewById(id).performClick();
        // The five slots add, in order, shapes 3 and 4 with the arrow value, Y, L and R.
        assertEquals("3↑,→,↓,← 4↑,→,↓,← 1Y 0L 2R ", names(items().subList(8, 13)));
        while (items().size() < 25) slots.findViewById(R.id.a4).performClick();
        // One click past 25 adds nothing and shows the str_c11 toast instead.
        slots.findViewById(R.id.a4).performClick();
        assertEquals(25, items().size());
        assertEquals(activity.getString(R.string.str_c11), ShadowToast.getTextOfLatestToast());

        // Reset returns to the eight defaults and rewrites profile 0's saved rows to match.
        slots.findViewById(R.id.resetButton).performClick();
        assertEquals(8, items().size());
        assertEquals(8, rows(0).size());
    }

    @Test
    public void profileSpinnerLoadsTheSavedLayout() throws Exception {
        open();
        ControllerDbHelper db = new ControllerDbHelper(activity);
        CustomUiParam saved = items().get(0).getData();
        saved.setX(123);
        saved.setValue("Q");
        // Changes item 0's saved row directly in the database, behind the page's back.
        db.update(saved);
        db.close();
        Spinner spinner = activity.findViewById(R.id.spinner);
        spinner.setSelection(1);
        // The wait treats an id above 8 as the sign that profile 1's own rows are now shown.
        TestSupport.idleUntil(() -> items().get(0).getData().getId() > 8);
        // Opening the unused profile 1 saved eight rows for it.
        assertEquals(8, rows(1).size());
        spinner.setSelection(0);
        TestSupport.idleUntil(() -> items().get(0).getData().getId() == saved.getId());
        // Returning to profile 0 reloads the edited row from the database, so the button stands at
        // x 123.
        assertEquals(123, ((FrameLayout.LayoutParams) items().get(0).getButton().getLayoutParams()).leftMargin);
        tap(items().get(0).getButton(), 5, 5);
        // The rebound value Q sends key 20 down and up.
        assertEquals(List.of("77:20", "88:20"), keys(2));
        menu(R.id.nav_edit);
        spinner.setSelection(1);
        TestSupport.idleUntil(() -> items().get(0).getData().getId() > 8);
        // Edit mode stays on across the profile switch, so the reloaded buttons show their delete
        // icons.
        assertEquals(View.VISIBLE, items().get(0).getDelete().getVisibility());
    }

    @Test
    public void settingsToggleVibrationAndSaveIt() throws Exception {
        open();
        menu(R.id.nav_edit);
        menu(R.id.nav_set);
        // The settings item opens nothing while edit mode is on; the second nav_edit turns edit
        // mode off again.
        assertNull(popup());
        menu(R.id.nav_edit);
        menu(R.id.nav_set);
        TextView toggle = popup().findViewById(R.id.tv_vibrate);
        // Turning vibration off relabels the toggle with str_c2 and saves false. keys(2) then
        // waits until the A tap has been handled.
        toggle.performClick();
        assertEquals(activity.getString(R.string.str_c2), toggle.getText().toString());
        tap(items().get(3).getButton(), 5, 5);
        keys(2);
        Vibrator vibrator = activity.getSystemService(Vibrator.class);
        SharedPreferences prefs = activity.getSharedPreferences(activity.getString(R.string.app_name), Context.MODE_PRIVATE);
        assertEquals(0, shadowOf(vibrator).getMilliseconds());
        assertFalse(prefs.getBoolean("vibrate", true));
        toggle.performClick();
        // No tap happens between the two toggles, so the 80 ms pulse comes from switching
        // vibration back on.
        assertEquals(80, shadowOf(vibrator).getMilliseconds());
        assertTrue(prefs.getBoolean("vibrate", false));
    }

    @Test
    public void cellsAndAnglesOfTheGrid() throws Exception {
        // The page is never attached; the two geometry methods are private and need no view.
        ControllerPage page = new ControllerPage();
        Method quadrant = ControllerPage.class.getDeclaredMethod("quadrantAt", float.class, float.class, int.class);
        Method angle = ControllerPage.class.getDeclaredMethod("angleOf", float.class, float.class, float.class, float.class);
        quadrant.setAccessible(true);
        angle.setAccessible(true);
        float[][] points = {{150, 50}, {250, 150}, {150, 250}, {50, 150}, {50, 50}, {150, 150}, {100, 50}};
        int[] cells = {0, 1, 2, 3, -1, -1, -1};
        float[] angles = {0, 90, 180, 270, 315};
        for (int i = 0; i < points.length; i++) {
            // On a 300-unit square, the centres of the top, right, bottom and left cells give 0 to
            // 3. A corner point, the centre and (100,50) give -1.
            assertEquals(cells[i], quadrant.invoke(page, points[i][0], points[i][1], 300));
            // Angles about (150,150) run clockwise from straight up, with y growing downward: top
            // 0, right 90, bottom 180, left 270, upper-left corner 315.
            if (i < angles.length) assertEquals(angles[i], (float) angle.invoke(page, points[i][0], points[i][1], 150f, 150f), 0.01f);
        }
    }
}
