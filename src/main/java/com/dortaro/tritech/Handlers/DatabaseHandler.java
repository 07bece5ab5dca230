/*
 * SQLite store built on SQLiteOpenHelper, with four tables created on first open: groups,
 * messages, muted group and sender pairs, and blocked senders. AddGroup upserts by group id and
 * AddMessage appends a row. isMuted and isBlocked answer yes or no through one shared existence
 * query.
 */
package com.dortaro.tritech.Handlers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dortaro.tritech.Group;
import com.dortaro.tritech.Message;

/**
 * Local store for group messages pushed by the server, and for muted and blocked senders.
 */
public class DatabaseHandler extends SQLiteOpenHelper {

    public DatabaseHandler(Context context) {
        super(context, Helpers.DATABASE.DB_NAME, null, Helpers.DATABASE.DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // group_id is the primary key, which is what lets AddGroup's CONFLICT_REPLACE overwrite an
        // existing group.
        db.execSQL("CREATE TABLE groups(group_id TEXT PRIMARY KEY, name TEXT, icon TEXT, description TEXT, status INTEGER)");
        // messages has no key, so inserting the same message twice stores two rows.
        db.execSQL("CREATE TABLE messages(message_id TEXT, group_id TEXT, sender TEXT, message TEXT, creation TEXT, message_type INTEGER, received INTEGER)");
        db.execSQL("CREATE TABLE muted(group_id TEXT, sender TEXT)");
        // sender is the key, so each sender appears at most once in blocked.
        db.execSQL("CREATE TABLE blocked(sender TEXT PRIMARY KEY)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public boolean isMuted(String groupId, String sender) {
        return exists("SELECT 1 FROM muted WHERE group_id = ? AND sender = ?", groupId, sender);
    }

    public boolean isBlocked(String sender) {
        return exists("SELECT 1 FROM blocked WHERE sender = ?", sender);
    }

    /**
     * Arguments are bound to the ? placeholders in order. The result is true when at least one row
     * matches, and the cursor is closed even if moveToFirst throws.
     */
    private boolean exists(String sql, String... args) {
        Cursor c = getReadableDatabase().rawQuery(sql, args);
        try {
            return c.moveToFirst();
        } finally {
            c.close();
        }
    }

    public void AddGroup(Group group) {
        ContentValues v = new ContentValues();
        v.put("group_id", group.getGroupId());
        v.put("name", group.getGroupName());
        v.put("icon", group.getIcon());
        v.put("description", group.getGroupDescription());
        v.put("status", group.getStatus() ? 1 : 0);
        // A replace deletes the old row with the same group_id and inserts this one, so a null
        // description here overwrites an earlier stored value.
        getWritableDatabase().insertWithOnConflict("groups", null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void AddMessage(Message message) {
        ContentValues v = new ContentValues();
        v.put("message_id", message.getMessageID());
        v.put("group_id", message.getGroupId());
        v.put("sender", message.getSender());
        v.put("message", message.getMessage());
        v.put("creation", message.getCreation());
        v.put("message_type", message.getMessageType());
        // received is the value set through Message.isReceived; for a direct message the null
        // group id is stored as NULL.
        v.put("received", message.getReceived());
        getWritableDatabase().insert("messages", null, v);
    }
}
