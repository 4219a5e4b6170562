/*
 * Wraps one SQLite file, "calnetor.db", that holds a single events table of key/value rows, and
 * offers insert, range query and delete operations that EventQueue uses. getInstance creates the
 * only instance lazily and opens a writable database through CalnetorDbOpenHelper; every other
 * method reads the database field, so getInstance has to run first. Query methods return open
 * Cursors that the caller has to close. Rows are ordered by the autoincrement _id, so "everything
 * up to an id" is always a prefix of the log.
 */
package com.calnetor.sdk.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

public class CalnetorDb {

    private static CalnetorDb instance;
    private SQLiteDatabase database;
    private Context context;

    private CalnetorDb(Context context) {
        this.context = context;
    }

    /**
     * Returns the new rowid. SQLiteDatabase.insert reports failure as -1, and this method turns
     * that into an SQLException so callers can never take it for an id.
     */
    public final long insertRow(String tableName, ContentValues cv){
        long result = database.insert(tableName, null, cv);

        if (result <= 0) {
            //error
            throw new SQLException("inset fail data :" + cv.toString());
        }
        return result;
    }

    private Cursor queryEvents(String sql) {
        return database.rawQuery(sql,null);
    }

    /**
     * The first call builds the instance and opens version 1 of the database. Later calls return
     * the cached instance and ignore their context argument. Returns null only when the opened
     * database reference is null.
     */
    public static CalnetorDb getInstance(Context context) {
        if (instance != null) return instance;

        instance = new CalnetorDb(context);
        instance.database
                = new CalnetorDbOpenHelper(instance.context, "calnetor.db", null, 1).getWritableDatabase();

        boolean isOpen = !(instance.database == null);

        if (isOpen) {
            return instance;
        }
        return null;
    }
    /**
     * Returns every event whose _id is at or below the highest 'end' row's id. The LIMIT applies
     * to the one-row MAX subquery, not to the outer rows. For example, ids 1-5 with 'end' at 3 and
     * 5 return rows 1-5. If the first query finds nothing, a second query tries the lowest 'end'
     * id instead.
     */
    public final Cursor getEventsUntilEnd(int limit){
        String query = "SELECT * FROM events WHERE _id <= (SELECT MAX(_id) FROM events WHERE k='end' LIMIT " + limit
                + " ); ";
        Cursor cursor = queryEvents(query);
        if(cursor.getCount() <= 0){
            cursor.close();
            query = "SELECT * FROM events WHERE _id <= ( SELECT MIN(_id) FROM events WHERE k='end')";

            cursor = queryEvents(query);
        }

        return cursor;
    }
    /**
     * Deletes every row of events; a null where clause matches all rows.
     */
    public final int clearEvents(){
        return database.delete("events",null,null);
    }
    /**
     * Returns at most one row: the 'start' event with the highest _id.
     */
    public final Cursor getLastStartEvent() {
        return queryEvents("SELECT * FROM events WHERE k = 'start' ORDER BY _id DESC LIMIT 1 ;");
    }

    public final Cursor getLastEvent(){
        return queryEvents("SELECT * FROM events ORDER BY _id DESC LIMIT 1 ;");
    }

    /**
     * Deletes events with _id <= lastID and returns the count. Autoincrement ids start at 1, so a
     * lastID of 0 is taken to mean nothing to delete; it returns 0, as does a null database.
     */
    public final int deleteEventsUpTo(long lastID) {
        if(lastID != 0 && database != null) {
            return database.delete("events", "_id <= ?", new String[]{String.valueOf(lastID)});
        } else {
            return 0;
        }
    }
}
