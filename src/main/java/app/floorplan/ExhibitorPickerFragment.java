/*
 * Queries the event's exhibitors in name order and keeps those whose mapid is neither empty nor
 * "0", showing their names. Tapping one sets RESULT_OK with its id and finishes the host activity.
 */
package app.floorplan;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.JsonRecord;

import java.util.ArrayList;
import java.util.List;

import database.SpeakerDatabase;

/**
 * The exhibitor picker: the event's ("eventid") exhibitors that have a place on a map; the one
 * chosen goes back to the caller as the result's "id".
 */
public class ExhibitorPickerFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Filled in step with names, so a tapped position picks the same exhibitor; it is final so
        // the click lambda can use it.
        final List<JsonRecord> exhibitors = new ArrayList<>();
        List<String> names = new ArrayList<>();
        for (JsonRecord exhibitor : SpeakerDatabase.query("exhibitors", "eventid", getArgs().getString("eventid"), "name COLLATE NOCASE")) {
            // A missing mapid defaults to "0", so it is dropped just like an explicit 0 or an
            // empty value.
            String mapId = exhibitor.getString("mapid", "0");
            if (!mapId.isEmpty() && !mapId.equals("0")) {
                exhibitors.add(exhibitor);
                names.add(exhibitor.getString("name"));
            }
        }
        ListView list = new ListView(getContext());
        list.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener((parent, view, position, id) -> {
            getHostActivity().setResult(Activity.RESULT_OK, new Intent().putExtra("id", exhibitors.get(position).getString("id")));
            getHostActivity().finish();
        });
        return list;
    }
}
