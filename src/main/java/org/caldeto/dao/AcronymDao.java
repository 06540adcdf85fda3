package org.caldeto.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import org.caldeto.util.DatabaseHelper;
import org.caldeto.model.TitledTextItem;

/**
 * Gets and sets information about acronyms
 *
 */
public class AcronymDao {

    private final Context context;

    /**
     * Creates the DAO
     * @param context The current context
     */
    private AcronymDao(Context context) {
        this.context = context;
    }

    /**
     * Creates a DAO with the associated context
     * @param context The current context
     * @return The DAO
     */
    public static AcronymDao create(Context context) {
        return new AcronymDao(context);
    }

    /**
     * Retrieves the currently stored acronyms
     * @return The list of acronyms
     */
    public List<TitledTextItem> getAll() {
        List<TitledTextItem> acronyms = new ArrayList<>();
        // The database is closed in finally whether the query succeeds or throws.
        SQLiteDatabase db = DatabaseHelper.getInstance(context).openDatabase();
        try {
            Cursor cursor = DatabaseHelper.query(db, "Acronyms",
                    DatabaseHelper.acronymColumns, "acronym");
            try {
                // Columns are read by position: 0 is the title and 1 is the body, in the order of
                // acronymColumns. An empty table yields an empty list.
                for (cursor.moveToFirst(); ! cursor.isAfterLast(); cursor.moveToNext()) {
                    TitledTextItem acronym = new TitledTextItem();
                    acronym.setTitle(cursor.getString(0));
                    acronym.setBody(cursor.getString(1));
                    acronyms.add(acronym);
                }
            } finally {
                cursor.close();
            }

        } finally {
            DatabaseHelper.getInstance(context).closeDatabase(db);
        }
        return acronyms;
    }

    /**
     * Adds all the given acronyms
     * @param acronyms The acronyms
     */
    public void insertAll(List<TitledTextItem> acronyms) {
        SQLiteDatabase db = DatabaseHelper.getInstance(context).openDatabase();
        try {
            for (int i = 0; i < acronyms.size(); i++) {
                ContentValues values = new ContentValues();
                values.put("acronym", acronyms.get(i).getTitle());
                values.put("description", acronyms.get(i).getBody());
                // CONFLICT_REPLACE makes a row that hits a uniqueness constraint replace the
                // stored one. The returned row ID is ignored, so a failed row is skipped and the
                // loop continues.
                db.insertWithOnConflict("Acronyms", null, values,
                        SQLiteDatabase.CONFLICT_REPLACE);
            }
        } finally {
            DatabaseHelper.getInstance(context).closeDatabase(db);
        }
    }

}
