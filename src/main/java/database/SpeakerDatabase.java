/*
 * Keeps one SQLiteOpenHelper for the application context and runs every query through a writable
 * database from get(). The static helpers bind value as a query argument, while table, column and
 * orderBy go into the SQL text as given. read turns each row into a JsonRecord holding each
 * non-null column as a string under its column name, so a null column is absent from the record.
 */
package database;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.melvovio.app.TCApplication;
import com.melvovio.app.utils.JsonRecord;
import com.melvovio.app1105300000937.R;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's local copy of the event (speakers, sessions, questions, registrants, maps, ...), which
 * a sync fills. The schema is res/raw/schema.sql. Every value is read as text.
 */
public class SpeakerDatabase extends SQLiteOpenHelper {

    private static SpeakerDatabase instance;

    private final Context context;

    private SpeakerDatabase(Context context) {
        super(context, "speaker.db", null, 1);
        this.context = context;
    }

    public static synchronized SQLiteDatabase get() {
        // A new helper is made when none exists or when TCApplication.getContext() returns another
        // context than the one it was made with; synchronized keeps two threads from creating two.
        if (instance == null || instance.context != TCApplication.getContext())
            instance = new SpeakerDatabase(TCApplication.getContext());
        return instance.getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        try (InputStream in = context.getResources().openRawResource(R.raw.schema)) {
            // Each piece between semicolons runs as its own statement, so the schema must not use
            // a semicolon inside a statement; blank pieces, such as the one after the last
            // semicolon, are skipped.
            for (String statement : new String(in.readAllBytes(), StandardCharsets.UTF_8).split(";")) {
                if (!statement.trim().isEmpty())
                    db.execSQL(statement);
            }
        } catch (IOException e) {
            throw new IllegalStateException("schema", e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * The first row of table whose column equals value; an empty record when there is none. The
     * column may be preceded by further conditions, as in "parentId == '0' AND eventid". No value
     * (null) matches no row.
     */
    public static JsonRecord findFirst(String table, String column, String value) {
        if (value == null)
            return new JsonRecord();
        // LIMIT 1 stops at the first match; which row comes first is not fixed, as there is no
        // ORDER BY.
        List<JsonRecord> records = read("SELECT * FROM " + table + " WHERE " + column + " = ? LIMIT 1", value);
        return records.isEmpty() ? new JsonRecord() : records.get(0);
    }

    public static List<JsonRecord> query(String table, String column, String value, String orderBy) {
        return read("SELECT * FROM " + table + " WHERE " + column + " = ? ORDER BY " + orderBy, value);
    }

    public static List<JsonRecord> rawQuery(String sql) {
        return read(sql);
    }

    public static long countWhere(String table, String column, String value) {
        return DatabaseUtils.queryNumEntries(get(), table, column + " = ?", new String[]{value});
    }

    public static long countAll(String table) {
        return DatabaseUtils.queryNumEntries(get(), table);
    }

    private static List<JsonRecord> read(String sql, String... args) {
        List<JsonRecord> records = new ArrayList<>();
        // try-with-resources closes the cursor even when reading fails; the database itself stays
        // open for later calls.
        try (Cursor cursor = get().rawQuery(sql, args)) {
            while (cursor.moveToNext()) {
                JsonRecord record = new JsonRecord();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    if (!cursor.isNull(i))
                        record.data.put(cursor.getColumnName(i), cursor.getString(i));
                }
                records.add(record);
            }
        }
        return records;
    }
}
