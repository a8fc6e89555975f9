/*
 * Stores on-screen controller layouts in one SQLite table, with one row per control: profile
 * number, value text, left/top margins, shape, icon and scale. The constructor opens the writable
 * database at once, so the table is built or rebuilt before any other method runs. Every query and
 * delete filters on a profile or an _id. loadProfile turns rows back into CustomUiParam objects
 * through cursorToParams, and update rewrites only the placement fields of an existing row. A
 * schema version change drops all rows and resets the saved profile selections in shared
 * preferences.
 */
package com.t788.firstheadandroid.thermaltake;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.t788.firstheadandroid.R;

import java.util.ArrayList;

public final class ControllerDbHelper extends SQLiteOpenHelper {
    /**
     * Kept so onUpgrade can reach shared preferences; it is assigned before getWritableDatabase,
     * which may call onUpgrade.
     */
    private final Context context;
    private final String tableName;
    private final String idColumn;
    private final String profileColumn;
    private final String shapeColumn;
    private final String valueColumn;
    private final String xColumn;
    private final String yColumn;
    private final String scaleColumn;
    private final String iconColumn;
    private final SQLiteDatabase database;

    /**
     * Every name field is assigned before getWritableDatabase because that call can run onCreate
     * or onUpgrade, and both build SQL from tableName; a null name would produce the table "null".
     */
    public ControllerDbHelper(Context context) {
        super(context, "controller.db", null,
                1);
        this.context = context;
        tableName = "params";
        idColumn = "_id";
        profileColumn = "profile";
        shapeColumn = "shape";
        valueColumn = "value";
        xColumn = "left_margin";
        yColumn = "top_margin";
        scaleColumn = "scale";
        iconColumn = "icon";
        database = getWritableDatabase();
    }

    /**
     * Reads columns by position, relying on the column order from onCreate (with all columns
     * queried): 0 _id, 2 value, 3 left_margin, 4 top_margin, 5 shape, 6 icon, 7 scale. The stored
     * value text goes in as a string, and the int array is always zero-filled, with four slots for
     * shapes 3 and 4 and one otherwise.
     */
    private CustomUiParam cursorToParams(Cursor cursor) {
        int shape = cursor.getInt(5);
        // shapes 3 and 4 carry four values, the rest one
        boolean multiValue = shape == 3 || shape == 4;
        return new CustomUiParam(
                cursor.getLong(0),
                cursor.getString(2),
                multiValue ? new int[]{0, 0, 0, 0} : new int[]{0},
                cursor.getInt(5),
                cursor.getInt(6),
                cursor.getInt(3),
                cursor.getInt(4),
                cursor.getFloat(7));
    }

    /**
     * Removes every row of the profile; a profile with no rows is left unchanged.
     */
    public final void deleteByProfile(int profile) {
        database.delete(tableName, profileColumn + " = " + profile, null);
    }

    public final void deleteById(long id) {
        database.delete(tableName, idColumn + " = " + id, null);
    }

    /**
     * _id is omitted so SQLite assigns it; the returned row id, or -1 when the insert fails, is
     * what a later update or deleteById needs.
     */
    public final long insert(int profile, CustomUiParam params) {
        ContentValues values = new ContentValues();
        values.put(profileColumn, profile);
        values.put(valueColumn, params.getValue());
        values.put(xColumn, params.getX());
        values.put(yColumn, params.getY());
        values.put(shapeColumn, params.getShape());
        values.put(iconColumn, params.getIcon());
        values.put(scaleColumn, params.getScale());
        return database.insert(tableName, null, values);
    }

    /**
     * Returns rows in the order SQLite yields them, with no ORDER BY; an unknown profile gives an
     * empty list. On an IllegalStateException it returns only the rows read so far.
     */
    public final ArrayList<CustomUiParam> loadProfile(int index) {
        ArrayList<CustomUiParam> list = new ArrayList<>();
        try {
            Cursor cursor = database.query(tableName, null, profileColumn + " = " + index, null, null,
                    null, null);
            while (cursor.moveToNext()) {
                list.add(cursorToParams(cursor));
            }
            cursor.close();
        } catch (IllegalStateException e) {
            Log.d("ccc", e.toString());
        }
        return list;
    }

    /**
     * Only value, margins and scale change; profile, shape and icon keep their inserted values,
     * and the row is matched by params.getId().
     */
    public final void update(CustomUiParam params) {
        ContentValues values = new ContentValues();
        values.put(valueColumn, params.getValue());
        values.put(xColumn, params.getX());
        values.put(yColumn, params.getY());
        values.put(scaleColumn, params.getScale());
        database.update(tableName, values,
                idColumn + " = " + params.getId(),
                null);
    }

    /**
     * Column order here fixes the cursor indexes that cursorToParams reads.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        if (db != null) {
            db.execSQL("CREATE TABLE " + tableName + " (" + idColumn + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + profileColumn + " INTEGER NOT NULL, " + valueColumn + " TEXT NOT NULL, " + xColumn
                    + " INTEGER NOT NULL, " + yColumn + " INTEGER NOT NULL, " + shapeColumn
                    + " INTEGER NOT NULL, " + iconColumn + " INTEGER NOT NULL, " + scaleColumn
                    + " REAL NOT NULL)");
        }
    }

    /**
     * Every stored layout is discarded on upgrade, so profile slots 0 through 9 are set to -1 in
     * the preferences file named by the app_name string.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (db != null) {
            db.execSQL("DROP TABLE IF EXISTS " + tableName);
            onCreate(db);
        }
        SharedPreferences preferences = context.getSharedPreferences(context.getString(R.string.app_name),
                Context.MODE_PRIVATE);
        // reset every stored profile selection
        for (int i = 0; i <= 9; i++) {
            preferences.edit().putInt("profile" + i, -1).apply();
        }
    }
}
