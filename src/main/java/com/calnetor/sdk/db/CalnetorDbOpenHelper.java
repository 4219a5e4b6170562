/*
 * Creates and upgrades the SQLite schema for the event store: one events table with an
 * autoincrement _id and TEXT columns k and v. SQLiteOpenHelper calls onCreate the first time the
 * file is opened and onUpgrade when the requested version is higher than the stored one.
 */
package com.calnetor.sdk.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class CalnetorDbOpenHelper extends SQLiteOpenHelper {
    public CalnetorDbOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version){
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table events( _id INTEGER primary key autoincrement, k TEXT, v TEXT );");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(getClass().getSimpleName(),
                "Upgrading database from version " + oldVersion + " to "
                        + newVersion);
        // An upgrade drops the table and recreates it empty, so every stored event is lost on any
        // version change.
        db.execSQL("DROP TABLE IF EXISTS events");
        onCreate(db);
    }
}
