/*
 * Provides one shared queue of key/value events on top of CalnetorDb, storing each event's JSON
 * text in the v column. Producers call pushEvent. A sender reads a batch with
 * getListUntilEndSession, which records the id of the last row read in endSessionId. It then calls
 * removeListUntilEndSession, which deletes rows up to that id and resets the marker. The two have
 * to run in that order on the same instance, because the delete relies only on that stored marker.
 * getLastEvent and getLastStartEvent read the newest rows without changing state. The read and
 * delete methods are synchronized on the instance.
 */
package com.calnetor.sdk.queue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.calnetor.sdk.db.CalnetorDb;
import com.calnetor.sdk.util.CustomLogger;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class EventQueue {
    private static EventQueue instance;
    /**
     * Static and assigned only by the first getInstance call, so every later caller shares that
     * database.
     */
    private static CalnetorDb db;
    /**
     * Id of the last row read by getListUntilEndSession. 0 means no batch is pending, since
     * autoincrement ids start at 1.
     */
    private long endSessionId = 0;
    /**
     * Passed as the limit argument to CalnetorDb.getEventsUntilEnd.
     */
    private int batchSize = 50;

    /**
     * The context given on the first call decides the database; contexts passed later are ignored.
     */
    public static EventQueue getInstance(Context context) {
        if(instance != null){
            return instance;
        }else{
            instance = new EventQueue();
            db = CalnetorDb.getInstance(context);
            return instance;
        }
    }

    // 큐로 부터 리스트를 획득한다.
    // session 의 시작인 log start 에서 부터 log end 까지 획득하게 된다.
    public final synchronized ArrayList getListUntilEndSession(){
        ArrayList list = null;

        if(db != null) {
            Cursor cursor = db.getEventsUntilEnd(batchSize);
            if(cursor != null && cursor.getCount() > 0){
                list = new ArrayList();
                while(cursor.moveToNext()){
                    long lastID = cursor.getLong(cursor.getColumnIndex("_id"));
                    // Each row's v column is expected to hold a JSON object string, as pushEvent
                    // stores it.
                    String jsonString = cursor.getString(cursor.getColumnIndex("v"));
                    try {
                        JSONObject event = new JSONObject(jsonString);
                        list.add(event);
                    } catch (JSONException e) {
                        CustomLogger.logError("getListUntilEndSession : " + e.toString());
                        e.printStackTrace();
                    }
                    // A row whose v is not valid JSON is logged and skipped but still moves the
                    // marker forward, so the next removal deletes it with the rest. For example,
                    // rows 1-4 with row 2 malformed give 3 objects and endSessionId 4.
                    endSessionId = lastID;
                }
                CustomLogger.logInfo("endSessionId : " + endSessionId + " lastList size : " + list.size());
            }
            cursor.close();
        } else {
            CustomLogger.logError("db not connect");
        }
        return list;
    }

    // 큐로 부터 세션에 쌓인 데이터 중 마지막으로 가져온 로그까지 삭제한다.
    public final synchronized int removeListUntilEndSession() {
        int deleteResult = 0;
        if(db != null) {
            if(endSessionId != 0) {
                deleteResult = db.deleteEventsUpTo(endSessionId);
                CustomLogger.logInfo("removeListUntilEndSession endSessionId : " + endSessionId + " delete result : " + deleteResult);
                endSessionId = 0;
            }
        } else {
            CustomLogger.logError("db not connect");
        }
        return deleteResult;
    }

    /**
     * Returns {k, v} of the newest event, or null when the table is empty or the database is
     * missing. The query limits itself to one row, so the loop body runs at most once.
     */
    public final synchronized String[] getLastEvent(){
        String[] result = null;
        if(db != null) {
            Cursor cursor = db.getLastEvent();
            if(cursor != null && cursor.getCount() >  0){
                result = new String[2];
                while(cursor.moveToNext()){
                    String key = cursor.getString(cursor.getColumnIndex("k"));
                    String value = cursor.getString(cursor.getColumnIndex("v"));

                    result[0] = key;
                    result[1] = value;
                }
            }
            cursor.close();
        } else {
            CustomLogger.logError("db not connect");
        }
        return result;
    }

    /**
     * Same as getLastEvent, but only rows whose key is 'start' are considered.
     */
    public final synchronized String[] getLastStartEvent(){
        String[] result = null;
        if(db != null) {
            Cursor cursor = db.getLastStartEvent();
            if(cursor != null && cursor.getCount() >  0){
                result = new String[2];
                while(cursor.moveToNext()){
                    String key = cursor.getString(cursor.getColumnIndex("k"));
                    String value = cursor.getString(cursor.getColumnIndex("v"));

                    result[0] = key;
                    result[1] = value;
                }
            }
            cursor.close();
        } else {
            CustomLogger.logError("db not connect");
        }
        return result;
    }

    /**
     * Returns the number of rows CalnetorDb reports deleted, or 0 when there is no database.
     */
    public final synchronized int clearAllEvents() {
        int deleteResult = 0;
        if(db != null) {
            deleteResult = db.clearEvents();
        }

        return deleteResult;

    }

    /**
     * Stores one event and returns its new row id, or -1 when the key, the value or the database
     * is null. A failed insert reaches the caller as an SQLException from insertRow rather than as
     * a return value.
     */
    public long pushEvent(String k, String v) {
        long result = -1;
        if(k != null && v != null && db != null) {
            // ContentValues 형태로 변환하여 db insert
            ContentValues cv = new ContentValues();
            cv.put("k", k);
            cv.put("v", v);
            result = db.insertRow("events", cv);
            CustomLogger.logInfo("insert result : " + result + " key : " + k);
        } else {
            CustomLogger.logError("db not connect or key, value is null");
        }


        return result;
    }
}
