/*
 * Holds small string values keyed by integer in the Miscellany table, with an in-memory map in
 * front of it. A single lazily created instance is shared by every caller, so the map lives as
 * long as the process. Reads check the map first and query the table only on a miss. Writes
 * replace the row and then update the map, so later reads skip the database.
 */
package org.caldeto.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;
import java.util.Map;

import org.caldeto.util.DatabaseHelper;

/*
    General key-value store for one-off data.
 */
public class MiscellanyStore {
    /**
     * The first caller's Context is the one kept; Contexts passed to later getInstance calls are
     * ignored.
     */
    private static MiscellanyStore instance;

    private final Context context;
    private Map<Integer, String> cache;

    private MiscellanyStore(Context context) {
        this.cache = new HashMap<>();
        this.context = context;
    }

    public static MiscellanyStore getInstance(Context context) {
        if (instance == null) {
            instance = new MiscellanyStore(context);
        }
        return instance;
    }

    public String getValue(int key) {
        String miscValue = cache.get(key);
        // A null here can mean either "not loaded yet" or "absent"; absent keys are never cached,
        // so looking up a missing key queries the table every time.
        if (miscValue == null) {
            SQLiteDatabase db = DatabaseHelper.getInstance(context).openDatabase();
            Cursor cursor = null;
            try {
                cursor = db.query("Miscellany",
                        DatabaseHelper.MISCELLANY_COLUMNS,
                        "_id" + " = " + key,
                        null, null, null, null);
                if (cursor.moveToFirst()) {
                    // Column 1 is read as the value, which assumes MISCELLANY_COLUMNS is ordered
                    // id, then value.
                    miscValue = cursor.getString(1);
                    cache.put(key, miscValue);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                DatabaseHelper.getInstance(context).closeDatabase(db);
            }
        }
        return miscValue;
    }

    public void putValue(int key, String newValue) {
        ContentValues vals = new ContentValues();
        vals.put("_id", key);
        vals.put("value", newValue);
        SQLiteDatabase db = DatabaseHelper.getInstance(context).openDatabase();
        try {
            // CONFLICT_REPLACE swaps out any existing row with the same _id, so this call works as
            // both insert and update.
            db.insertWithOnConflict("Miscellany", null, vals, SQLiteDatabase.CONFLICT_REPLACE);
        } finally {
            DatabaseHelper.getInstance(context).closeDatabase(db);
        }
        // The map is updated only after the database call returns; if that call throws, the cached
        // value stays as it was.
        cache.put(key, newValue);
    }
}
