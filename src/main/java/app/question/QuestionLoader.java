package app.question;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import androidx.loader.content.AsyncTaskLoader;

import com.melvovio.app.modules.askaquestion.AsyncInputOperations;
import com.melvovio.app.modules.askaquestion.QuestionRequestObject;
import com.melvovio.app.utils.JsonRecord;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

import database.SpeakerDatabase;
import theme.ThemeUtils;

/**
 * Does one question operation off the main thread:
 * 10002 runs the request's SQL on SpeakerDatabase (ArrayList of JsonRecord);
 * 10001 sends a new question (the server's reply, a JSONObject with "status" and "error");
 * 10033 fetches a question and stores it in the question table (the request, or null on failure);
 * 100014 sends an answer (the updated question, stored like a fetched one, or the error text).
 */
public class QuestionLoader<T> extends AsyncTaskLoader<T> {

    private final ApiRequestClient client;
    private final AsyncInputOperations input;

    public QuestionLoader(Context context, ApiRequestClient client, AsyncInputOperations input) {
        super(context);
        this.client = client;
        this.input = input;
    }

    @SuppressWarnings("unchecked")
    @Override
    public T loadInBackground() {
        return (T) run(input.getOperation(), input.getRequest());
    }

    private Object run(int operation, QuestionRequestObject request) {
        String noConnection = ThemeUtils.getText("general_alert_message_please_check_your_connection");
        try {
            switch (operation) {
                case 10002:
                    return new ArrayList<>(SpeakerDatabase.rawQuery(request.getQuery()));
                case 10001:
                    return new JSONObject(client.post("question/new", request.toMap()));
                case 10033: {
                    JSONObject reply = new JSONObject(client.get("question/get", request.toMap()));
                    if (!reply.has("id"))
                        return null;
                    store(reply);
                    return request;
                }
                case 100014: {
                    JSONObject reply = new JSONObject(client.post("question/answer", request.toMap()));
                    return reply.has("id") ? store(reply) : reply.optString("error", noConnection);
                }
                default:
                    return null;
            }
        } catch (IOException | JSONException e) {
            if (operation == 10001)
                return new JSONObject(Map.of("status", "", "error", noConnection));
            return operation == 100014 ? noConnection : null;
        }
    }

    /** Adds or replaces the question in the question table. */
    private static JsonRecord store(JSONObject question) {
        JsonRecord record = new JsonRecord(question);
        ContentValues values = new ContentValues();
        for (String key : record.data.keySet())
            values.put(key, record.get(key));
        SpeakerDatabase.get().insertWithOnConflict("question", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        return record;
    }
}
