/*
 * Exercises the controller-layout database through the Robolectric application context. Rows are
 * grouped by profile number, loaded back in insertion order, updated by id, and deleted by id or
 * by whole profile. An upgrade empties the table and sets each per-profile preference to -1, after
 * which inserts still work.
 */
package com.t788.firstheadandroid.thermaltake;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.SharedPreferences;

import com.t788.firstheadandroid.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ControllerDbHelperTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void rowsAreInsertedLoadedUpdatedAndDeleted() {
        ControllerDbHelper db = new ControllerDbHelper(context);
        // Insert returns the new row id, which the test uses as the key; the -1 id passed in is
        // not stored.
        long key = db.insert(0, new CustomUiParam(-1, "A", new int[] {4}, 1, 4, 10, 20, 1f));
        db.insert(0, new CustomUiParam(-1, "↑,→,↓,←", new int[] {82, 79, 81, 80}, 3, 0, 5, 6, 1.5f));
        db.insert(1, new CustomUiParam(-1, "L", new int[] {15}, 0, 14, 1, 2, 1f));
        List<CustomUiParam> rows = db.loadProfile(0);
        // The loaded row carries comm {0} where {4} was inserted, so the comm array is not read
        // back as given, yet the four-part row below keeps a length of 4.
        assertEquals(new CustomUiParam(key, "A", new int[] {0}, 1, 4, 10, 20, 1f), rows.get(0));
        assertEquals(4, rows.get(1).getComm().length);

        CustomUiParam changed = new CustomUiParam(key, "B", new int[] {5}, 2, 9, 30, 40, 2f);
        db.update(changed);
        // Update writes the value, the two position ints and the float, but the second and third
        // ints stay 1 and 4 from the insert.
        assertEquals(new CustomUiParam(key, "B", new int[] {0}, 1, 4, 30, 40, 2f), db.loadProfile(0).get(0));

        db.deleteById(key);
        // The re-loaded row equals the earlier loaded object, so CustomUiParam compares by value.
        assertEquals(List.of(rows.get(1)), db.loadProfile(0));
        db.deleteByProfile(1);
        assertTrue(db.loadProfile(1).isEmpty());
        assertEquals(1, db.loadProfile(0).size());
        db.close();
    }

    @Test
    public void upgradeDropsEveryRowAndResetsTheProfiles() {
        ControllerDbHelper db = new ControllerDbHelper(context);
        db.insert(0, new CustomUiParam(-1, "A", new int[] {4}, 1, 4, 10, 20, 1f));
        SharedPreferences preferences = context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE);
        preferences.edit().putInt("profile0", 8).putInt("profile9", 8).apply();
        // Calls onUpgrade directly, from version 1 to 2, on the open writable database.
        db.onUpgrade(db.getWritableDatabase(), 1, 2);
        // Both profile0 and profile9 go from 8 to -1, so the reset reaches both ends of that key
        // range.
        assertEquals(-1, preferences.getInt("profile0", 0));
        assertEquals(-1, preferences.getInt("profile9", 0));
        assertTrue(db.loadProfile(0).isEmpty());
        // A positive id after the upgrade shows the table was recreated, not just left dropped.
        assertTrue(db.insert(0, new CustomUiParam(-1, "B", new int[] {5}, 1, 5, 0, 0, 1f)) > 0);
        assertEquals(1, db.loadProfile(0).size());
        db.close();
    }
}
