/*
 * Keeps a single DatabaseHelper in a static field; init creates it, and getInstance and getDb read
 * it.
 */
package eu.alvavan.common.android.model.db.helper;

import android.content.Context;

/**
 * Holds the one {@link DatabaseHelper} of the application.
 */
public class DatabaseManager {

    /**
     * Null until init; each init call replaces it with a manager holding a new helper.
     */
    private static DatabaseManager instance;

    private final DatabaseHelper db;

    private DatabaseManager(Context context) {
        db = new DatabaseHelper(context);
        // Opening the database creates or upgrades the schema now rather than on the first query.
        db.getWritableDatabase();
    }

    /**
     * Opens the database of the given context and makes it the one that {@link #getInstance()}
     * returns.
     */
    public static void init(Context context) {
        // The application context keeps no activity alive through the helper.
        instance = new DatabaseManager(context.getApplicationContext());
    }

    /**
     * @return the manager, or null before {@link #init(Context)}
     */
    public static DatabaseManager getInstance() {
        return instance;
    }

    public DatabaseHelper getDb() {
        return db;
    }
}
