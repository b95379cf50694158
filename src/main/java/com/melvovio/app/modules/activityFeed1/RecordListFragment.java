/*
 * Inflates the feed list layout and calls the subclass's load with KEY_EXTRA_DATA on a new thread.
 * The result is posted back to the main thread, where line turns each record into one row of a
 * simple list adapter. Subclasses supply only these two methods.
 */
package com.melvovio.app.modules.activityFeed1;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.JsonRecord;
import com.melvovio.app1105300000937.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of records that the event server gives for the argument KEY_EXTRA_DATA, one line each.
 */
abstract class RecordListFragment extends BaseFragment {

    /** The records, fetched off the main thread; null when the server can't be reached. */
    abstract List<JsonRecord> load(Context context, String data);

    /**
     * Called on the main thread, once for each record.
     */
    abstract String line(JsonRecord record);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_feed_list, container, false);
        final ListView list = view.findViewById(R.id.lv_items);
        // The application context is used because load finishes after the fragment may be gone.
        final Context context = getContext().getApplicationContext();
        final String data = getArgs().getString("KEY_EXTRA_DATA");
        new Thread(() -> {
            final List<JsonRecord> records = load(context, data);
            new Handler(Looper.getMainLooper()).post(() -> {
                // Stops if the fragment was detached meanwhile or the load failed; in both cases
                // the list stays empty.
                if (!isAdded() || records == null) return;
                List<String> lines = new ArrayList<>();
                for (JsonRecord record : records)
                    lines.add(line(record));
                list.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, lines));
            });
        }).start();
        return view;
    }
}
