package com.melvovio.stubs;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import database.SpeakerDatabase;

/**
 * Stand-in for the event sync, which can't be had here: puts the sample event's rows (the "app"
 * part of each file in stubs/resources/sample) into the app's SpeakerDatabase, as a sync would.
 */
public class SampleEvent {

    /** The sample files, one for each area of the app. */
    static final String[] FILES = {"event", "questions", "floorplan", "feed"};

    public static JSONObject read(String name) {
        try (InputStream in = SampleEvent.class.getResourceAsStream("/sample/" + name + ".json")) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("sample " + name, e);
        }
    }

    public static void load() throws JSONException {
        SQLiteDatabase db = SpeakerDatabase.get();
        for (String file : FILES) {
            JSONObject tables = read(file).getJSONObject("app");
            for (Iterator<String> names = tables.keys(); names.hasNext(); ) {
                String table = names.next();
                JSONArray rows = tables.getJSONArray(table);
                for (int i = 0; i < rows.length(); i++)
                    insert(db, table, rows.getJSONObject(i));
            }
        }
    }

    /** Adds or replaces one row of table. */
    public static void insert(SQLiteDatabase db, String table, JSONObject row) {
        ContentValues values = new ContentValues();
        for (Iterator<String> keys = row.keys(); keys.hasNext(); ) {
            String key = keys.next();
            values.put(key, row.optString(key));
        }
        db.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }
}
