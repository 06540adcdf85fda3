/*
 * Reads and writes the Diseases table and its DiseaseArticles link rows through the shared
 * DatabaseHelper. Each method opens the database, does its work, and hands the handle back to
 * closeDatabase in a finally block, so every open is matched by a close even when a query throws.
 * findOrInsertId turns a disease name into a row id. listWithCounts reports every disease with the
 * number of articles linked to it, and deleteOrphans removes diseases that no article links to.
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
    Data access object for the Diseases table in the database.
 */
public class DiseaseDao {
    private final Context context;

    private DiseaseDao(Context context) { this.context = context; }

    /**
     * Builds a new DAO on every call; the object holds nothing but the Context used to reach
     * DatabaseHelper.
     */
    public static DiseaseDao getInstance(Context context) {
        return new DiseaseDao(context);
    }

    /*
        Looks up the ID of a specific Disease.
        If it does not already exist, it will be inserted into the database.
     */
    public long findOrInsertId(String name) {
        SQLiteDatabase db = DatabaseHelper.getInstance(context).openDatabase();
        try {
            // The name is bound as a selection argument, so quotes or other SQL characters in it
            // need no escaping.
            Cursor cursor = db.query("Diseases",
                    DatabaseHelper.DISEASE_COLUMNS,
                    "name = ?",
                    new String[] { name },
                    null, null, null);
            try {
                if (cursor.moveToFirst()) {
                    // Column 0 is read as the id, so DISEASE_COLUMNS must list the id column
                    // first.
                    return cursor.getLong(0);
                } else {
                    ContentValues values = new ContentValues();
                    values.put("name", name);
                    // No row matched, so the name is added and the new row id is returned;
                    // SQLiteDatabase.insert returns -1 when the insert fails.
                    return db.insert("Diseases", null, values);
                }
            } finally {
                cursor.close();
            }
        } finally {
            DatabaseHelper.getInstance(context).closeDatabase(db);
        }
    }

    /*
        Returns all Diseases in the database, along with the number of
        articles that are tagged with each Disease.
     */
    public List<CountedName> listWithCounts(SortCriteria.Order sortOrder) {
        List<CountedName> results = new ArrayList<CountedName>();
        SQLiteDatabase db = DatabaseHelper.getInstance(context).openDatabase();
        try {
            // The left outer join keeps diseases that have no links, and COUNT(articleId) skips
            // NULLs, so a disease with three link rows gets 3 and one with none gets 0. Name order
            // sorts case-insensitively by name. Count order puts the largest count first and
            // breaks ties by name.
            Cursor cursor = db.rawQuery(
                    "SELECT " + TextUtils.join(", ", DatabaseHelper.DISEASE_COLUMNS) +
                            ", COUNT(" + "articleId" + ")" +
                            " FROM " + "Diseases" +
                            " LEFT OUTER JOIN " + "DiseaseArticles" +
                            " ON " + "Diseases" + "." + "_id" +
                            " = " + "DiseaseArticles" + "." + "diseaseId" +
                            " GROUP BY " + TextUtils.join(", ", DatabaseHelper.DISEASE_COLUMNS) +
                            " ORDER BY " + (sortOrder == SortCriteria.Order.Name ? "" : "COUNT(articleId) DESC, ") +
                            "name" + " COLLATE NOCASE",
                    null);
            try {
                for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                    CountedName disease = new CountedName();
                    disease.setId(cursor.getLong(0));
                    disease.setName(cursor.getString(1));
                    // The count sits at index 2, which assumes DISEASE_COLUMNS holds exactly two
                    // columns, id then name.
                    disease.setCount(cursor.getLong(2));
                    results.add(disease);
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
        List<Long> diseases = new ArrayList<Long>();
        SQLiteDatabase db = DatabaseHelper.getInstance(context).openDatabase();
        try {
            // A disease with no link row joins to a NULL articleId, so this selects exactly the
            // diseases that no article references.
            Cursor cursor = db.rawQuery(
                    "SELECT _id FROM Diseases LEFT OUTER JOIN DiseaseArticles ON Diseases._id = DiseaseArticles.diseaseId WHERE articleId IS NULL",
                    null);
            try {
                for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                    long id = cursor.getLong(0);
                    diseases.add(id);
                }
            } finally {
                cursor.close();
            }

            // The ids are gathered and the cursor is closed before any row is deleted, so no
            // deletion happens while a cursor over the same table is still open.
            for (long id : diseases) {
                // The id is a long, so concatenating it produces a plain numeric literal in the
                // where clause.
                db.delete("Diseases", "_id = " + id, null);
            }
        } finally {
            DatabaseHelper.getInstance(context).closeDatabase(db);
        }
    }
}
