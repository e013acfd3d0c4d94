/*
 * Opens a SQLite database that holds one table of places, and reads or deletes its rows. The
 * anonymous helper creates the table the first time the file is opened. open must run before
 * retrieve, MarkerRetrieve or delete, because db is null until then.
 */
package com.melneria.auto_silent;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The stored places, one row each, in the column order Ser reads: id, latitude, longitude,
 * feature, address, message.
 */
public class Adapter {
    static final String TABLE = "places";
    static final String[] COLUMNS = {"id", "latitude", "longitude", "feature", "address", "message"};

    private final SQLiteOpenHelper helper;
    /**
     * Null until open assigns the helper's writable database.
     */
    private SQLiteDatabase db;

    public Adapter(Context context) {
        // Version 1 has no upgrade steps, so onCreate runs only when the file does not exist yet.
        this.helper = new SQLiteOpenHelper(context, "places.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE places (id INTEGER PRIMARY KEY AUTOINCREMENT, latitude TEXT, "
                        + "longitude TEXT, feature TEXT, address TEXT, message TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    public void open() {
        this.db = this.helper.getWritableDatabase();
    }

    public void close() {
        // Closing the helper also closes db, but db stays assigned, so later queries need another
        // open.
        this.helper.close();
    }

    public Cursor retrieve() {
        return this.db.query(TABLE, COLUMNS, null, null, null, null, null);
    }

    /**
     * Latitude is compared as text, so "48.8566" and "48.85660" match different rows.
     */
    public Cursor MarkerRetrieve(String latitude) {
        return this.db.query(TABLE, COLUMNS, "latitude = ?", new String[]{latitude}, null, null, null);
    }

    /**
     * An id with no row deletes nothing and raises no error.
     */
    public void delete(int id) {
        this.db.delete(TABLE, "id = ?", new String[]{String.valueOf(id)});
    }
}
