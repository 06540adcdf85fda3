package org.caldeto.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.caldeto.util.DateConverter;
import org.caldeto.util.DatabaseHelper;
import org.caldeto.model.ArticleListItem;
import org.caldeto.model.ArticleRecord;
import org.caldeto.model.SortOrder;

/**
 * Gets and sets information about articles
 *
 */
public class ArticleDao {

    private final Context context;

    /**
     * Private constructor for the ArticleDao
     * @param context The current context
     */
    private ArticleDao(Context context) {
        this.context = context;
    }

    /**
     * Creates an article DAO with the current context
     * @param context The current context
     * @return The ArticleDao initialized with context
     */
    public static ArticleDao getInstance(Context context) {
        return new ArticleDao(context);
    }

    /**
     * Creates an ArticleListItem (a shortened version of an article) from the current cursor value.
     *
     * @param cursor A SQLite cursor containing article data.
     * @param extraColumns Columns in addition to the default columns to include in the
     *                     entry's display text
     * @return An ArticleListItem having values consistent with the current cursor value.
     */
    private static ArticleListItem cursorToListItem(Cursor cursor, List<String> extraColumns) {
        // Any missing column makes this return null, and getListItems adds that null to its
        // result. Callers must expect null entries.
        ArticleListItem item = new ArticleListItem();
        try {
            item.setBriefDesignDescription(cursor.getString(cursor.getColumnIndexOrThrow("briefDesignDescription")));
            item.setArticleId(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
            item.setPageName(cursor.getString(cursor.getColumnIndexOrThrow("pageName")));
            item.setPublishedDate(
                    DateConverter.parseDate(
                            cursor.getString(cursor.getColumnIndexOrThrow("published"))));
            // isFavorite is the 0/1 value produced by the CASE expression in the query.
            item.setFavorite(cursor.getInt(cursor.getColumnIndexOrThrow("isFavorite")) != 0);
            // These aliases (top_subspecialty, top_disease) are the ones getListItems defines.
            // getArticle uses topSubspecialty and topDisease, so the two cursor readers are not
            // interchangeable.
            item.setTopSubspecialty(cursor.getString(cursor.getColumnIndexOrThrow("top_subspecialty")));
            item.setTopDisease(cursor.getString(cursor.getColumnIndexOrThrow("top_disease")));
        } catch (Exception e) {
            return null;
        }

        // Each extra column's value is followed by a space. For example, extra columns "title,
        // pmid" give "Foo 123 ", and a SQL NULL appears as "null ".
        String displayName = "";
        try {
            for (String column : extraColumns) {
                // At the first missing column the loop stops but keeps the text built so far.
                displayName += cursor.getString(cursor.getColumnIndexOrThrow(column)) + " ";
            }
        } catch (Exception e) {
            // Ignore
        }

        item.setDisplayName(displayName);

        return item;
    }

    /**
     * Creates an ArticleRecord from the current cursor value.
     * @param c A SQLite cursor containing article data
     * @return An ArticleRecord instantiated with fields from c
     */
    private static ArticleRecord cursorToArticle(Cursor c) {
        // The column-to-field pairs here must mirror toContentValues, or a stored value comes back
        // in a different field. Any missing column yields null.
        ArticleRecord article = new ArticleRecord();
        try {
            article.setAbbreviation(c.getString(c.getColumnIndexOrThrow("abbreviation")));
            article.setBriefDesignDescription(c.getString(c.getColumnIndexOrThrow("briefDesignDescription")));
            article.setBriefResultsDescription(c.getString(c.getColumnIndexOrThrow(
                    "briefResultsDescription")));
            article.setCitation(c.getString(c.getColumnIndexOrThrow("citation")));
            article.setExpansion(c.getString(c.getColumnIndexOrThrow("expansion")));
            article.setFullTextUrl(c.getString(c.getColumnIndexOrThrow("fulltexturl")));
            
            article.setArticleId(c.getLong(c.getColumnIndexOrThrow("_id")));
            article.setPageName(c.getString(c.getColumnIndexOrThrow("pageName")));
            article.setPdfUrl(c.getString(c.getColumnIndexOrThrow("pdfurl")));

            article.setPmid(c.getLong(c.getColumnIndexOrThrow("pmid")));
            article.setPublishedDate(DateConverter.parseDate(
                    c.getString(c.getColumnIndexOrThrow("published"))));
            article.setUpdatedDate(DateConverter.parseDate(
                    c.getString(c.getColumnIndexOrThrow("timestamp"))));
            article.setTitle(c.getString(c.getColumnIndexOrThrow("title")));
            article.setTrainingLevel(c.getString(c.getColumnIndexOrThrow("trainingLevel")));

            article.setFavorite(c.getInt(c.getColumnIndexOrThrow("isFavorite")) != 0);
            article.setTopSubspecialty(c.getString(c.getColumnIndexOrThrow("topSubspecialty")));
            article.setTopDisease(c.getString(c.getColumnIndexOrThrow("topDisease")));
        } catch (Exception e) {
            article = null;
        }
        return article;
    }

    /**
     * Inserts the rows into join tables that link the article, subspecialty, and disease tables
     * @param article An article record containing ID and description data
     * @param db A SQLite database (the one containing the article, subspecialty and disease tables)
     */
    private void insertJoinRows(ArticleRecord article, SQLiteDatabase db) {
        {
            // The rank is the list index. Rank 0 is the link the list and detail queries join as
            // the top subspecialty or disease. For example, IDs [7, 3] store (7, rank 0) and (3,
            // rank 1).
            List<Long> subspecialtyIds = article.getSubspecialtyIds();
            for (int i = 0; i < subspecialtyIds.size(); ++i) {
                ContentValues values = new ContentValues();
                values.put("subspecialtyId", subspecialtyIds.get(i));
                values.put("articleId", article.getArticleId());
                values.put("rank", i);
                db.insert("SubspecialtyArticles", null, values);
            }
        }

        {
            List<Long> diseaseIds = article.getDiseaseIds();
            for (int i = 0; i < diseaseIds.size(); ++i) {
                ContentValues values = new ContentValues();
                values.put("diseaseId", diseaseIds.get(i));
                values.put("articleId", article.getArticleId());
                values.put("rank", i);
                db.insert("DiseaseArticles", null, values);
            }
        }

    }

    /**
     * Converts the article record into content values that can be inserted into the Articles table
     *
     * @param article The article record
     * @return The content values
     */
    private static ContentValues toContentValues(ArticleRecord article) {
        // The favorite flag and the top names are not written here. Favorites live in
        // FavoriteArticles, and the names are derived by joins.
        ContentValues values = new ContentValues();
        values.put("abbreviation", article.getAbbreviation());
        values.put("briefDesignDescription", article.getBriefDesignDescription());
        values.put("briefResultsDescription", article.getBriefResultsDescription());
        values.put("citation", article.getCitation());
        values.put("expansion", article.getExpansion());
        values.put("fulltexturl", article.getFullTextUrl());
        
        // The record's own ID is stored, so the join rows written afterwards can refer to it.
        values.put("_id", article.getArticleId());
        values.put("pageName", article.getPageName());
        values.put("pdfurl", article.getPdfUrl());
        
        values.put("pmid", article.getPmid());
        values.put("published", DateConverter.formatDate(article.getPublishedDate()));
        values.put("timestamp", DateConverter.formatDate(article.getUpdatedDate()));
        values.put("title", article.getTitle());
        values.put("trainingLevel", article.getTrainingLevel());
        return values;
    }

    /**
     * Gets the ID of the article identified by the given page name
     *
     * @param pageName The page name
     * @return The ID, or -1 if no article found
     */
    public long getIdByPageName(String pageName) {
        // Only the first matching row is used. No match returns -1.
        SQLiteDatabase db = DatabaseHelper.getInstance(context).openDatabase();
        Cursor cursor = db.query("Articles", new String[]{"_id"},
                "pageName = ?", new String[] {pageName}, null, null, null);
        try {
            if (! cursor.moveToFirst()) {
                return -1L;
            }
            return cursor.getLong(0);
        } finally {
            cursor.close();
            DatabaseHelper.getInstance(context).closeDatabase(db);
        }
    }

    /**
     * Creates a list of ArticleListItems from the Articles table
     *
     * @param order The sort order
     * @param extraColumns Optional comma-separated list of additional database columns to return
     *              in ArticleListItems' display name
     * @param subspecialtyId ID of the subspecialty to filter against, 0 or less for no filtering
     * @param diseaseId ID of the disease to filter against, 0 or less for no filtering
     * @param favorites indicates whether to show all articles (false) or only favorites (true)
     * @return The list of articles
     */
    public List<ArticleListItem> getListItems(SortOrder order, String extraColumns,
                                              long subspecialtyId, long diseaseId,
                                              boolean favorites) {
        // Column names cannot be bound as ? arguments, so only names in allowedColumns ever reach
        // the SQL text. Unknown names are dropped silently.
        final Set<String> allowedColumns = new HashSet<>(
                Arrays.asList(DatabaseHelper.allowedColumns));
        // The HashSet gives no fixed SELECT order, which works because the cursor is read by
        // column name. Allowed extra columns are added to the selection.
        final Set<String> defaultColumns = new HashSet<>(
                Arrays.asList(DatabaseHelper.defaultColumns));

        final List<String> extraColumnsList = new ArrayList<>();
        if (extraColumns != null) {
            // Spaces around commas are trimmed. For example, "title , pmid" splits into "title"
            // and "pmid".
            for (String column : extraColumns.split("\\s*,\\s*")) {
                if (allowedColumns.contains(column)) {
                    extraColumnsList.add(column);
                    if (!defaultColumns.contains(column)) {
                        defaultColumns.add(column);
                    }
                }
            }
        }

        final StringBuilder query = new StringBuilder();
        query.append("SELECT ");
        for(String column : defaultColumns) {
            query.append("a.").append(column).append(", ");
        }
        // An article is a favorite exactly when FavoriteArticles holds a row for it.
        query.append("CASE WHEN fav.articleId IS NULL THEN 0 ELSE 1 END AS ")
                .append("isFavorite")
                .append(", sub.name AS top_subspecialty, dis.name AS top_disease")
                .append(" FROM ")
                .append("Articles")
                .append(" a");

        String[] selectionArgs = null;

        query.append(" LEFT JOIN ")
                .append("FavoriteArticles")
                .append(" fav")
                .append(" ON a.")
                .append("_id")
                .append(" = fav.")
                .append("articleId");

        // A positive ID makes this an inner join, which keeps only articles linked to that
        // subspecialty and names the matched one. Otherwise a LEFT JOIN on rank 0 keeps every
        // article, and articles with no link get a NULL name.
        if (subspecialtyId > 0L) {
            query.append(" JOIN ")
                    .append("SubspecialtyArticles")
                    .append(" sa")
                    .append(" ON a.")
                    .append("_id")
                    .append(" = sa.")
                    .append("articleId")
                    .append(" AND sa.")
                    .append("subspecialtyId")
                    .append(" = ?");
            // Arguments must follow the order of the ? marks: the subspecialty first, then the
            // disease. For example, both filters give {"4", "9"}.
            selectionArgs = new String[] {String.valueOf(subspecialtyId)};
        } else {
            query.append(" LEFT JOIN ")
                    .append("SubspecialtyArticles")
                    .append(" sa")
                    .append(" ON a.")
                    .append("_id")
                    .append(" = sa.")
                    .append("articleId")
                    .append(" AND sa.rank = 0");
        }
        query.append(" LEFT JOIN ")
                .append("Subspecialties")
                .append(" sub ")
                .append(" ON sa.")
                .append("subspecialtyId")
                .append(" = sub.")
                .append("_id");

        if (diseaseId > 0L) {
            // The disease filter mirrors the subspecialty one. Its argument is appended after any
            // subspecialty argument.
            query.append(" JOIN ")
                    .append("DiseaseArticles")
                    .append(" da")
                    .append(" ON a.")
                    .append("_id")
                    .append(" = da.")
                    .append("articleId")
                    .append(" AND da.")
                    .append("diseaseId")
                    .append(" = ?");
            // Keep the subspecialty argument when both filters are used
            selectionArgs = selectionArgs == null
                    ? new String[] {String.valueOf(diseaseId)}
                    : new String[] {selectionArgs[0], String.valueOf(diseaseId)};
        } else {
            query.append(" LEFT JOIN ")
                    .append("DiseaseArticles")
                    .append(" da")
                    .append(" ON a.")
                    .append("_id")
                    .append(" = da.")
                    .append("articleId")
                    .append(" AND da.rank = 0");
        }
        query.append(" LEFT JOIN ")
                .append("Diseases")
                .append(" dis ")
                .append(" ON da.")
                .append("diseaseId")
                .append(" = dis.")
                .append("_id");

        // This filters on the isFavorite alias defined in the SELECT list.
        if (favorites) {
            query.append(" WHERE isFavorite = 1");
        }

        // The chosen key sorts first, with a case-insensitive pageName as the tie-break. Any other
        // SortOrder sorts by pageName alone.
        query.append(" ORDER BY ");
        switch (order) {
            case Date:
                query.append("published").append(" DESC").append(", ");
                break;
            case Subspecialty:
                query.append("top_subspecialty ASC").append(", ");
                break;
            case Disease:
                query.append("top_disease ASC").append(", ");
                break;
            default:
                break;
        }
        query.append("pageName").append(" COLLATE NOCASE");

        final List<ArticleListItem> entries = new ArrayList<>();
        final SQLiteDatabase db = DatabaseHelper.getInstance(context).openDatabase();
        final Cursor cursor = db.rawQuery(query.toString(), selectionArgs);
        try {
            for (cursor.moveToFirst(); ! cursor.isAfterLast(); cursor.moveToNext()) {
                // A row that cannot be mapped adds null here rather than being skipped.
                entries.add(cursorToListItem(cursor, extraColumnsList));
            }
        } finally {
            cursor.close();
            DatabaseHelper.getInstance(context).closeDatabase(db);
        }
        return entries;
    }

    /**
     * Retrieves the ArticleRecord with the given ID
     *
     * @param id The article ID
     * @return The article record, or null if not found
     */
    public ArticleRecord getArticle(long id) {
        SQLiteDatabase db = DatabaseHelper.getInstance(context).openDatabase();
        StringBuilder query = new StringBuilder("SELECT ");
        // Every column cursorToArticle reads must be among allowedColumns or the aliases below.
        // Otherwise the whole record comes back null.
        for(String column : DatabaseHelper.allowedColumns) {
            query.append("a.").append(column).append(", ");
        }
        query.append("CASE WHEN fav.articleId IS NULL THEN 0 ELSE 1 END AS ")
                .append("isFavorite")
                .append(", s.name AS ").append("topSubspecialty")
                .append(", d.name AS ").append("topDisease")
                .append(" FROM ")
                .append("Articles").append(" a")
                .append(" LEFT JOIN ")
                .append("FavoriteArticles").append(" fav")
                .append(" ON a.").append("_id").append(" = fav.").append("articleId")
                .append(" LEFT JOIN ")
                .append("DiseaseArticles").append(" da")
                .append(" ON a.").append("_id").append(" = da.").append("articleId")
                .append(" AND da.").append("rank").append(" = 0")
                .append(" LEFT JOIN ")
                .append("Diseases").append(" d")
                .append(" ON da.").append("diseaseId").append(" = d.").append("_id")
                .append(" LEFT JOIN ")
                .append("SubspecialtyArticles").append(" sa")
                .append(" ON a.").append("_id").append(" = sa.").append("articleId")
                .append(" AND sa.").append("rank").append(" = 0")
                .append(" LEFT JOIN ")
                .append("Subspecialties").append(" s")
                .append(" ON sa.").append("subspecialtyId").append(" = s.").append("_id")
                .append(" WHERE a.").append("_id").append(" = ?");

        // Null is returned both when no row has this ID and when the row cannot be mapped.
        Cursor c = db.rawQuery(query.toString(), new String[] {String.valueOf(id)});
        try {
            if (! c.moveToFirst()) {
                return null;
            }
            return cursorToArticle(c);
        } finally {
            c.close();
            DatabaseHelper.getInstance(context).closeDatabase(db);
        }
    }

    /**
     * Sets the HTML associated with an article
     *
     * @param id The article
     * @param html The HTML
     */
    public void setArticleHtml(long id, String html) {
        SQLiteDatabase db = DatabaseHelper.getInstance(context).openDatabase();
        try {
            // A null html deletes the details row, after which getArticleHtml returns null.
            if (html != null) {
                ContentValues values = new ContentValues();
                values.put("_id", id);
                values.put("html", html);
                db.insertWithOnConflict("ArticleDetails", null, values,
                        SQLiteDatabase.CONFLICT_REPLACE);
            } else {
                // The ID is a long, so only digits enter the SQL text.
                db.delete("ArticleDetails", "_id = " + id, null);
            }
        } finally {
            DatabaseHelper.getInstance(context).closeDatabase(db);
        }
    }

    /**
     * Updates the given article including its join rows
     *
     * @param article The article
     */
    public void update(ArticleRecord article) {
        SQLiteDatabase db = DatabaseHelper.getInstance(context).openDatabase();
        try {
            // Join rows are deleted and rebuilt from the record's lists, so ranks match the
            // current order. Favorites and ArticleDetails are left unchanged.
            db.delete("DiseaseArticles", "articleId = " + article.getArticleId(), null);
            db.delete("SubspecialtyArticles", "articleId = " + article.getArticleId(), null);
            db.update("Articles", toContentValues(article), "_id = " + article.getArticleId(), null);
            insertJoinRows(article, db);
        } finally {
            DatabaseHelper.getInstance(context).closeDatabase(db);
        }
    }

    /**
     * Sets whether an article is a favorite
     *
     * @param id The article
     * @param isFavorite Whether the article is a favorite
     * @return Whether the operation succeeded
     */
    public boolean setFavorite(long id, boolean isFavorite) {
        SQLiteDatabase db = DatabaseHelper.getInstance(context).openDatabase();
        try {
            // Returns false when the insert fails, or when a removal finds no favorite row for
            // this ID.
            if (isFavorite) {
                ContentValues values = new ContentValues();
                values.put("articleId", id);
                return (db.insert("FavoriteArticles", null, values) >= 0);
            } else {
                return db.delete("FavoriteArticles", "articleId=?",
                        new String[]{ String.valueOf(id) }) > 0;
            }
        } finally {
            DatabaseHelper.getInstance(context).closeDatabase(db);
        }
    }

    /**
     * Retrieves the HTML for the given article
     *
     * @param id The article ID
     * @return The HTML, or null if it is not set or the article does not exist
     */
    public String getArticleHtml(long id) {
        String[] columns = new String[]{"_id", "html"};
        SQLiteDatabase db = DatabaseHelper.getInstance(context).openDatabase();
        Cursor cursor = db.query("ArticleDetails", columns, "_id = " + id,
                null, null, null, null);
        try {
            if (! cursor.moveToFirst()) {
                return null;
            }
            // Column 1 is html. A row with a NULL html also returns null.
            return cursor.getString(1);
        } finally {
            cursor.close();
            DatabaseHelper.getInstance(context).closeDatabase(db);
        }
    }

    /**
     * Inserts the given ArticleRecord into the Articles table along with its join records
     * @param article The article record
     */
    public void insert(ArticleRecord article) {
        SQLiteDatabase db = DatabaseHelper.getInstance(context).openDatabase();
        try {
            // The insert's result is not checked before the join rows are written.
            db.insert("Articles", null, toContentValues(article));
            insertJoinRows(article, db);
        } finally {
            DatabaseHelper.getInstance(context).closeDatabase(db);
        }
    }

}
