/*
 * Reads and writes the Subspecialties table and its SubspecialtyArticles link rows through
 * DatabaseHelper, and mirrors the disease DAO for a second kind of grouping. Every method borrows
 * a database handle and returns it to closeDatabase in a finally block, after closing its cursor.
 * findOrInsertId maps a name to an id and creates the row when it is missing. listWithCounts
 * returns each subspecialty with its linked-article count in the requested order, and
 * deleteOrphans drops subspecialties that have no links.
 */
package org.caldeto.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.caldeto.model.CountedName;
import org.caldeto.util.DatabaseHelper;
import org.caldeto.util.SortCriteria;

/*
    Data access object for the Subspecialties table in the database.
 */
public class SubspecialtyDao {
    private final Context context;

    private SubspecialtyDao(Context context) {
        this.context = context;
    }

    /**
     * Each call returns a fresh DAO; no instance is shared.
     */
    public static SubspecialtyDao getInstance(Context context) {
        return new SubspecialtyDao(context);
    }

    /*
        Looks up the ID of a specific Subspecialty.
        If it does not already exist, it will be inserted into the database.
     */
    public long findOrInsertId(String name) {
        SQLiteDatabase db = DatabaseHelper.getInstance(context).openDatabase();
        try {
            // Matching is on the exact name, passed as a bound argument.
            Cursor cursor = db.query("Subspecialties",
                    DatabaseHelper.SUBSPECIALTY_COLUMNS,
                    "name = ?",
                    new String[] { name },
                    null, null, null);
            try {
                if (cursor.moveToFirst()) {
                    // Index 0 is taken as the id, so SUBSPECIALTY_COLUMNS must start with the id
                    // column.
                    return cursor.getLong(0);
                } else {
                    ContentValues values = new ContentValues();
                    values.put("name", name);
                    // On a miss the name is inserted and the new rowid is returned; -1 comes back
                    // if SQLite rejects the insert.
                    return db.insert("Subspecialties", null, values);
                }
            } finally {
                cursor.close();
            }
        } finally {
            DatabaseHelper.getInstance(context).closeDatabase(db);
        }
    }

    /*
        Returns all Subspecialties in the database, along with the number of
        articles that are tagged with each Subspecialty.
     */
    public List<CountedName> listWithCounts(SortCriteria.Order sortOrder) {
        List<CountedName> results = new ArrayList<CountedName>();
        SQLiteDatabase db = DatabaseHelper.getInstance(context).openDatabase();
        try {
            // Because of the outer join, a subspecialty with no SubspecialtyArticles rows still
            // yields one row with a NULL articleId, which COUNT ignores, giving 0. Grouping by
            // every selected column collapses the joined rows back to one per subspecialty. Count
            // order sorts by descending count first, with case-insensitive name as the tiebreak.
            Cursor cursor = db.rawQuery(
                    "SELECT " + TextUtils.join(", ", DatabaseHelper.SUBSPECIALTY_COLUMNS) +
                            ", COUNT(" + "articleId" + ")" +
                            " FROM " + "Subspecialties" +
                            " LEFT OUTER JOIN " + "SubspecialtyArticles" +
                            " ON " + "Subspecialties" + "." + "_id" +
                            " = " + "SubspecialtyArticles" + "." + "subspecialtyId" +
                            " GROUP BY " + TextUtils.join(", ", DatabaseHelper.SUBSPECIALTY_COLUMNS) +
                            " ORDER BY " + (sortOrder == SortCriteria.Order.Name ? "" : "COUNT(articleId) DESC, ") +
                            "name" + " COLLATE NOCASE",
                    null);
            try {
                for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                    CountedName subspecialty = new CountedName();
                    subspecialty.setId(cursor.getLong(0));
                    subspecialty.setName(cursor.getString(1));
                    // Index 2 holds the count only while SUBSPECIALTY_COLUMNS has exactly two
                    // entries.
                    subspecialty.setCount(cursor.getLong(2));
                    results.add(subspecialty);
                }
            } finally {
                cursor.close();
            }
        } finally {
            DatabaseHelper.getInstance(context).closeDatabase(db);
        }
        return results;
    }

    public void deleteOrphans() {
        List<Long> subspecialties = new ArrayList<>();
        SQLiteDatabase db = DatabaseHelper.getInstance(context).openDatabase();
        try {
            // The WHERE clause keeps only the joined rows whose articleId is NULL, which are the
            // subspecialties that have no link row.
            Cursor cursor = db.rawQuery(
                    "SELECT _id FROM Subspecialties LEFT OUTER JOIN SubspecialtyArticles ON Subspecialties._id = SubspecialtyArticles.subspecialtyId WHERE articleId IS NULL",
                    null);
            try {
                for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                    long id = cursor.getLong(0);
                    subspecialties.add(id);
                }
            } finally {
                cursor.close();
            }

            // Deletion waits until the cursor is closed; each id is removed with its own delete
            // call.
            for (long id : subspecialties) {
                db.delete("Subspecialties", "_id = " + id, null);
            }
        } finally {
            DatabaseHelper.getInstance(context).closeDatabase(db);
        }
    }
}
