/*
 * Stores user events and internal SDK logs in one SQLite table until they are deleted by request
 * id. Each row holds a type name, a request id and the entry as JSON text. The put methods build
 * that JSON and insert a row, get reads rows of one type back as a JSONArray, and delete removes
 * rows by type and request id. Every static method opens the database through a shared helper,
 * which is rebuilt whenever a different application context is passed.
 */
package com.obtarel.lcx.android.nativeplugin.core.utility;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.obtarel.lcx.android.nativeplugin.core.model.UserEvent;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the game's user events and the SDK's internal logs in a local database until the game
 * has sent them and deletes them by request id.
 */
public class EventCache extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "lcx_event_cache.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE = "events";

    private static EventCache instance;

    private final Context applicationContext;

    private EventCache(Context context) {
        super(context.getApplicationContext(), DATABASE_NAME, null, DATABASE_VERSION);
        applicationContext = context.getApplicationContext();
    }

    /**
     * One open database per application.
     */
    private static synchronized SQLiteDatabase getDatabase(Context context) {
        // The check compares context references, so passing another application's context replaces
        // the helper and its open database.
        if (instance == null || instance.applicationContext != context.getApplicationContext()) {
            instance = new EventCache(context);
        }
        // On the first open, getWritableDatabase runs onCreate, which makes the table.
        return instance.getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The autoincrement id records insertion order, and get sorts by it.
        db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, type TEXT NOT NULL, request_id TEXT, event TEXT NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public static void putUserEvent(Context context, String requestId, String eventCategory, String eventId, String payload, String playerState, String analyticsSessionId) {
        put(context, LCXEventType.USER_EVENT, requestId, new UserEvent(requestId, eventCategory, eventId, payload, playerState, analyticsSessionId).toJsonString());
    }

    public static void putSDKInternalLog(Context context, String requestId, String category, String payload) {
        JSONObject log = new JSONObject();
        try {
            log.put("requestId", requestId);
            log.put("category", category);
            log.put("payload", payload);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        put(context, LCXEventType.SDK_INTERNAL_LOG, requestId, log.toString());
    }

    private static void put(Context context, LCXEventType type, String requestId, String event) {
        ContentValues values = new ContentValues();
        values.put("type", type.name());
        values.put("request_id", requestId);
        values.put("event", event);
        // insertOrThrow throws an SQLException when the insert fails, instead of returning -1.
        getDatabase(context).insertOrThrow(TABLE, null, values);
    }

    /**
     * The oldest count entries of that type, oldest first.
     */
    public static JSONArray get(Context context, int count, LCXEventType type) {
        JSONArray events = new JSONArray();
        // Ids ascend with insertion order, so the limit keeps the oldest rows. For example, with
        // ids 5, 7 and 9 and a count of 2, the rows with ids 5 and 7 come back.
        try (Cursor cursor = getDatabase(context).query(TABLE, new String[]{"event"}, "type = ?", new String[]{type.name()}, null, null, "id", String.valueOf(count))) {
            while (cursor.moveToNext()) {
                // Each stored text is parsed back into an object. Text that does not parse fails
                // the whole read with an IllegalStateException.
                events.put(new JSONObject(cursor.getString(0)));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return events;
    }

    /**
     * Runs one delete per request id, only among rows of the given type. An empty list deletes
     * nothing, and a repeated id matches no rows the second time.
     */
    public static void delete(Context context, List<String> requestIds, LCXEventType type) {
        SQLiteDatabase db = getDatabase(context);
        for (String requestId : requestIds) {
            db.delete(TABLE, "type = ? AND request_id = ?", new String[]{type.name(), requestId});
        }
    }
}
