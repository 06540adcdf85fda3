/*
 * Creates and holds the app's SQLite database at version 1, whose ten tables are built by onCreate
 * from SCHEMA. getInstance hands out one helper per process, built on the application context.
 * openDatabase and closeDatabase share a single writable connection by counting its users: the
 * first open creates it and the matching last close shuts it. Callers pass the column arrays to
 * query, which reads a whole table in a given order. onUpgrade throws rather than migrating.
 */
package org.caldeto.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's one SQLite database: its schema, the column lists the DAOs read, and a shared
 * connection that stays open while any caller holds it.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    public static final String[] abbreviationColumns = {"abbreviation", "description"};
    public static final String[] acronymColumns = {"acronym", "description"};
    public static final String[] DISEASE_COLUMNS = {"_id", "name"};
    public static final String[] SUBSPECIALTY_COLUMNS = {"_id", "name"};
    /**
     * Miscellany rows are keyed by number; HtmlUtils.loadTemplate reads record 1 as the article
     * style sheet.
     */
    public static final String[] MISCELLANY_COLUMNS = {"_id", "value"};
    /**
     * Every column of the Articles table.
     */
    public static final String[] allowedColumns = {"_id", "abbreviation", "briefDesignDescription",
            "briefResultsDescription", "citation", "expansion", "fulltexturl", "pageName", "pdfurl",
            "pmid", "published", "timestamp", "title", "trainingLevel"};
    /**
     * The Articles columns that a list row reads.
     */
    public static final String[] defaultColumns = {"_id", "briefDesignDescription", "pageName",
            "published"};

    /**
     * onCreate runs these in this order. SubspecialtyArticles and DiseaseArticles have no key, so
     * the schema itself does not stop duplicate link rows.
     */
    private static final String[] SCHEMA = {
            "CREATE TABLE Articles (_id INTEGER PRIMARY KEY, abbreviation TEXT,"
                    + " briefDesignDescription TEXT, briefResultsDescription TEXT, citation TEXT,"
                    + " expansion TEXT, fulltexturl TEXT, pageName TEXT, pdfurl TEXT,"
                    + " pmid INTEGER, published TEXT, timestamp TEXT, title TEXT, trainingLevel TEXT)",
            "CREATE TABLE ArticleDetails (_id INTEGER PRIMARY KEY, html TEXT)",
            "CREATE TABLE FavoriteArticles (articleId INTEGER PRIMARY KEY)",
            "CREATE TABLE Subspecialties (_id INTEGER PRIMARY KEY, name TEXT UNIQUE)",
            "CREATE TABLE Diseases (_id INTEGER PRIMARY KEY, name TEXT UNIQUE)",
            "CREATE TABLE SubspecialtyArticles (subspecialtyId INTEGER, articleId INTEGER, rank INTEGER)",
            "CREATE TABLE DiseaseArticles (diseaseId INTEGER, articleId INTEGER, rank INTEGER)",
            "CREATE TABLE Miscellany (_id INTEGER PRIMARY KEY, value TEXT)",
            "CREATE TABLE Acronyms (acronym TEXT PRIMARY KEY, description TEXT)",
            "CREATE TABLE Abbreviations (abbreviation TEXT PRIMARY KEY, description TEXT)"};

    private static DatabaseHelper instance;

    /**
     * The shared connection, and the number of openDatabase calls not yet matched by a close. Both
     * change only under the instance lock.
     */
    private SQLiteDatabase database;
    private int openCount;

    private DatabaseHelper(Context context) {
        super(context, "caldeto.db", null, 1);
    }

    public static synchronized DatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Each call must be matched by one closeDatabase; the last one closes the connection.
     */
    public synchronized SQLiteDatabase openDatabase() {
        // The post-increment tests the count as it was before this call, so only the call that
        // takes it from 0 to 1 opens the connection; 1 to 2 reuses it.
        if (openCount++ == 0) {
            database = getWritableDatabase();
        }
        return database;
    }

    public synchronized void closeDatabase(SQLiteDatabase db) {
        // The pre-decrement closes only on the step from 1 to 0; 2 to 1 leaves the connection open
        // for the remaining holder.
        if (--openCount == 0) {
            db.close();
        }
    }

    /**
     * Null selection, grouping and having give every row of the table, ordered by orderBy; a null
     * orderBy leaves SQLite's order.
     */
    public static Cursor query(SQLiteDatabase db, String table, String[] columns, String orderBy) {
        return db.query(table, columns, null, null, null, null, orderBy);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs when the file has no schema yet.
        for (String statement : SCHEMA) {
            db.execSQL(statement);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Version 1 is the only schema so far.
        throw new IllegalStateException("No upgrade from version " + oldVersion);
    }
}
