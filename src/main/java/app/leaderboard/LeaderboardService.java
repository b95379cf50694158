package app.leaderboard;

import android.content.Context;

import com.melvovio.app.utils.AppLog;
import com.melvovio.app.utils.EventManager;
import com.melvovio.app.utils.JsonRecord;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.question.ApiRequestClient;

/**
 * Fetches one page of the event's ranking from the event server.
 */
public class LeaderboardService {

    /**
     * The positions after offset (a negative offset: from the top), each with Position, Points,
     * FirstName, Name, ImageUrl and RegistrantId; null when the server can't be reached.
     */
    public List<JsonRecord> load(Context context, int offset) {
        Map<String, String> params = new HashMap<>();
        params.put("eventid", EventManager.getInstance().getEventId());
        params.put("offset", String.valueOf(offset));
        try {
            JSONArray rows = new JSONArray(new ApiRequestClient(context).get("leaderboard", params));
            List<JsonRecord> records = new ArrayList<>();
            for (int i = 0; i < rows.length(); i++)
                records.add(new JsonRecord(rows.getJSONObject(i)));
            return records;
        } catch (IOException | JSONException e) {
            AppLog.Logger.error("LeaderboardService", String.valueOf(e));
            return null;
        }
    }
}
