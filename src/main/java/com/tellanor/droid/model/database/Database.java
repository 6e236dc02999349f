/*
 * Keeps one process-wide SQLite connection for the vaccination catalogue. getInstance builds the
 * singleton and its helper once. open() asks the helper for a writable handle, and the helper
 * creates or upgrades the schema on first use. close() releases the handle. Callers must call
 * getInstance before open. The handle field is shared by every user of the singleton, so one
 * caller's close() clears it for all of them.
 */
package com.tellanor.droid.model.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class Database {
    private static final String TAG = Database.class.getSimpleName();

    private static final String DATABASE = "TELLANOR";
    /**
     * Raising this makes the helper run onUpgrade on the next open, which drops both tables and so
     * discards every stored row.
     */
    private static final int VERSION = 1;

    /**
     * Null until open() succeeds and null again after close(); isConnectionOpen looks only at this
     * field.
     */
    private SQLiteDatabase sqlDb;

    private static DatabaseHelper dbHelper;

    private static Database mInstance = null;

    private static final String CREATE_VACCINATION_TYPE_TABLE = "create table vaccination_type ( id INTEGER PRIMARY KEY NOT NULL,type_name TEXT);";
    private static final String CREATE_VACCINATION_NAME_TABLE = "create table vaccination_name ( id INTEGER PRIMARY KEY NOT NULL ,name TEXT,fk_type_id INTEGER, FOREIGN KEY(fk_type_id) REFERENCES vaccination_type(id) ON DELETE CASCADE);";

    private Database() {
    }

    /**
     * Synchronized so two threads cannot build two instances or two helpers. The context is used
     * only on the first call; later calls ignore it.
     */
    public synchronized static Database getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new Database();
            dbHelper = new DatabaseHelper(context, DATABASE, null, VERSION);
        }

        return mInstance;
    }

    public SQLiteDatabase open() {
        sqlDb = dbHelper.getWritableDatabase();
        return sqlDb;
    }

    public void close() {
        if (dbHelper != null) {
            dbHelper.close();
        }

        if (sqlDb != null) {
            sqlDb.close();
            sqlDb = null;
        }
    }

    public boolean isConnectionOpen() {
        if (sqlDb != null) {
            return true;
        }
        return false;
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {
        public DatabaseHelper(Context context, String name,
                              SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        @Override
        public void onOpen(SQLiteDatabase db) {
            super.onOpen(db);
            // Set on every open because SQLite leaves foreign keys off for each new connection;
            // without it the ON DELETE CASCADE on vaccination_name would not fire.
            db.execSQL("PRAGMA foreign_keys = ON;");
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.d(TAG, "Inside onCreate() method");
            db.execSQL(CREATE_VACCINATION_TYPE_TABLE);
            db.execSQL(CREATE_VACCINATION_NAME_TABLE);
            Log.d(TAG, "Outside onCreate() method");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion,
                              int newVersion) {
            Log.d(TAG, "Inside onUpgrade method - upgading database from "
                    + oldVersion + " to " + newVersion);
            db.execSQL("drop table IF EXISTS vaccination_type");
            db.execSQL("drop table IF EXISTS vaccination_name");
            onCreate(db);
            Log.d(TAG, "Outside onUpgrade method - upgading database from "
                    + oldVersion + " to " + newVersion);
        }
    }
}
