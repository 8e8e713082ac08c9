package com.fentevik.soko.services;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.solrino.modules.Profile;

import java.util.ArrayList;

/**
 * Local copy of the signed-in user's friend list (id, email, username, photoUrl per friend).
 * Every instance opens the same database file, whatever name it is given.
 */
public class DataContext extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "soko_friends.db";
    private static final String TABLE_FRIENDS = "friends";
    private static final String COLUMN_ID = "id";
    private static final String COLUMN_EMAIL = "email";
    private static final String COLUMN_USERNAME = "username";
    private static final String COLUMN_PHOTO_URL = "photoUrl";

    /**
     * The name argument is ignored: callers pass null, which would open a new in-memory database
     * each time.
     */
    public DataContext(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, DATABASE_NAME, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_FRIENDS + " ("
                + COLUMN_ID + " TEXT, "
                + COLUMN_EMAIL + " TEXT, "
                + COLUMN_USERNAME + " TEXT, "
                + COLUMN_PHOTO_URL + " TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The table is only a cache of friends/<uid>, so it is rebuilt.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_FRIENDS);
        onCreate(db);
    }

    /**
     * The stored friends, in the order they were stored.
     */
    public ArrayList<Profile> getUserFriendList() {
        ArrayList<Profile> friends = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query(TABLE_FRIENDS,
                new String[]{COLUMN_ID, COLUMN_EMAIL, COLUMN_USERNAME, COLUMN_PHOTO_URL},
                null, null, null, null, "rowid");
        try {
            while (cursor.moveToNext()) {
                Profile profile = new Profile();
                profile.setId(cursor.getString(0));
                profile.setEmail(cursor.getString(1));
                profile.setUsername(cursor.getString(2));
                profile.setPhotoUrl(cursor.getString(3));
                friends.add(profile);
            }
        } finally {
            cursor.close();
        }
        return friends;
    }

    public void deleteFriendByEmailFromLocalDB(String email) {
        SQLiteDatabase db = getWritableDatabase();
        db.delete(TABLE_FRIENDS, COLUMN_EMAIL + " = ?", new String[]{email});
    }

    /**
     * Replaces the stored friends with the given list.
     */
    public void refreshUserFriendList(ArrayList<Profile> friends) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete(TABLE_FRIENDS, null, null);
            for (Profile friend : friends) {
                ContentValues values = new ContentValues();
                values.put(COLUMN_ID, friend.getId());
                values.put(COLUMN_EMAIL, friend.getEmail());
                values.put(COLUMN_USERNAME, friend.getUsername());
                values.put(COLUMN_PHOTO_URL, friend.getPhotoUrl());
                db.insert(TABLE_FRIENDS, null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
