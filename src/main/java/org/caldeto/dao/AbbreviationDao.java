package org.caldeto.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import org.caldeto.util.DatabaseHelper;
import org.caldeto.model.TitledHtmlItem;

/**
 * Gets and sets information about abbreviations
 *
 */
public class AbbreviationDao {

    private final Context context;

    /**
     * Creates the DAO
     * @param context The current context
     */
    private AbbreviationDao(Context context) {
        this.context = context;
    }

    /**
     * Creates a DAO with the associated context
     * @param context The current context
     * @return The DAO
     */
    public static AbbreviationDao create(Context context) {
        return new AbbreviationDao(context);
    }

    /**
     * Retrieves the currently stored abbreviations
     * @return The list of abbreviations
     */
    public List<TitledHtmlItem> getAll() {
        List<TitledHtmlItem> abbrevs = new ArrayList<>();
        // Every openDatabase is matched by closeDatabase in a finally block, even when the query
        // or a cursor read throws.
        SQLiteDatabase db = DatabaseHelper.getInstance(context).openDatabase();
        try {
            Cursor cursor = DatabaseHelper.query(db, "Abbreviations",
                    DatabaseHelper.abbreviationColumns, "abbreviation");
            try {
                // Columns are read by position: 0 is the title and 1 is the HTML, in the order of
                // abbreviationColumns. An empty table yields an empty list.
                for (cursor.moveToFirst(); ! cursor.isAfterLast(); cursor.moveToNext()) {
                    TitledHtmlItem abbrev = new TitledHtmlItem();
                    abbrev.setTitle(cursor.getString(0));
                    abbrev.setHtml(cursor.getString(1));
                    abbrevs.add(abbrev);
                }
            } finally {
                cursor.close();
            }

        } finally {
            DatabaseHelper.getInstance(context).closeDatabase(db);
        }
        return abbrevs;
    }

    /**
     * Adds all the given abbreviations
     * @param abbrevs The abbreviations
     */
    public void insertAll(List<TitledHtmlItem> abbrevs) {
        SQLiteDatabase db = DatabaseHelper.getInstance(context).openDatabase();
        try {
            for (int i = 0; i < abbrevs.size(); i++) {
                ContentValues values = new ContentValues();
                values.put("abbreviation", abbrevs.get(i).getTitle());
                values.put("description", abbrevs.get(i).getHtml());
                // CONFLICT_REPLACE makes a row that hits a uniqueness constraint replace the
                // stored row. The returned row ID is ignored, so a failed row is skipped and the
                // loop continues.
                db.insertWithOnConflict("Abbreviations", null, values,
                        SQLiteDatabase.CONFLICT_REPLACE);
            }
        } finally {
            DatabaseHelper.getInstance(context).closeDatabase(db);
        }
    }

}
