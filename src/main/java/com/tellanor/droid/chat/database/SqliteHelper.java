/*
 * Defines the local SQLite schema for chat: a message table, a friend table and an attachment
 * table. SQLiteOpenHelper runs onCreate the first time the database is opened and onUpgrade when
 * the stored version is lower than the requested one. onUpgrade reuses onCreate, so both paths end
 * with the same three tables.
 */
package com.tellanor.droid.chat.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.tellanor.droid.chat.utils.ChatConstant;

public class SqliteHelper extends SQLiteOpenHelper {
    private final String TAG = getClass().getSimpleName();
    /**
     * The table names serve both the CREATE and the DROP statements, which keeps the two in step.
     */
    public final String TABLE_MESSAGE = "message";
    public final String TABLE_FRIEND = "friend";
    public final String TABLE_ATTACHMENT = "attachment";

    public SqliteHelper(Context context) {
        // Stores data in the file TellanorChat.sqlite at schema version 2; raising DATABASE_VERSION
        // makes existing installs run onUpgrade.
        super(context, ChatConstant.DATABASE_NAME, null, ChatConstant.DATABASE_VERSION);
    }

    /**
     * local_message_id is assigned by SQLite on insert. server_message_id, attachment paths, the
     * thumbnail BLOB and the is_upload and is_resend flags may be null, while text, type, source,
     * seen flag, dates and both user ids are required.
     */
    private String createTblMessage() {
        String CREATE_MESSAGE = "CREATE TABLE " + TABLE_MESSAGE + "" +
                "(" +
                "local_message_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                "server_message_id VARCHAR, " +
                "message VARCHAR NOT NULL, " +
                "message_type VARCHAR(50) NOT NULL, " +
                "source VARCHAR(10) NOT NULL, " +
                "is_seen INTEGER NOT NULL, " +
                "created_date DATETIME NOT NULL, " +
                "date DATETIME NOT NULL, " +
                "time DATETIME NOT NULL, " +
                "sender_id INTEGER NOT NULL, " +
                "sender_name VARCHAR, "+
                "local_attachment_path VARCHAR(500), " +
                "server_attachment_path VARCHAR(500), " +
                "thumbnail BLOB, " +
                "receiver_id INTEGER NOT NULL, " +
                "is_upload INTEGER, "+
                "is_resend INTEGER" +
                ");";
        Log.d(TAG," "+CREATE_MESSAGE);
        return CREATE_MESSAGE;
    }

    /**
     * user_id is the primary key, so a second row for the same user fails unless the insert uses a
     * conflict strategy. blocked_by is 0 when no value is given.
     */
    private String createTblFriend() {
        String CREATE_FRIEND = "CREATE TABLE " + TABLE_FRIEND + "" +
                "(" +
                "user_id INTEGER PRIMARY KEY NOT NULL, " +
                "name VARCHAR, " +
                "image_url VARCHAR, " +
                "blocked_by INTEGER DEFAULT 0, " +
                "is_friend INTEGER" +
                ");";
        Log.d(TAG," "+CREATE_FRIEND);
        return CREATE_FRIEND;
    }

    /**
     * There is no primary key, so several rows may share one server_message_id. Only created_date
     * is required.
     */
    private String createTblAttachment() {
        String CREATE_ATTACHMENT = "CREATE TABLE " + TABLE_ATTACHMENT + "" +
                "(" +
                "server_message_id VARCHAR, " +
                "created_date DATETIME NOT NULL, " +
                "local_attachment_path VARCHAR(500), " +
                "server_attachment_path VARCHAR(500), " +
                "thumbnail BLOB " +
                ");";
        Log.d(TAG," "+CREATE_ATTACHMENT);
        return CREATE_ATTACHMENT;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.d(TAG,"inside onCreate()");
        // SQLiteOpenHelper runs onCreate inside a transaction, so a failing statement leaves none
        // of the three tables created.
        db.execSQL(createTblMessage());
        db.execSQL(createTblFriend());
        db.execSQL(createTblAttachment());
        Log.d(TAG,"outside onCreate()");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d(TAG,"inside onUpgrade()");
        // Stored messages, friends and attachments are dropped, not migrated, before onCreate
        // rebuilds the schema.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_MESSAGE);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_FRIEND);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_ATTACHMENT);
        onCreate(db);
        Log.d(TAG,"outside onUpgrade()");
    }
}
