/*
 * Lists the groups matching the type column and typeid, in case-insensitive name order, as a
 * multiple-choice list pre-checked from the stored selection. The show button writes the new
 * selection back to the "multiplechoice" preferences, relaunches the caller titled with the chosen
 * names, and finishes this screen. The groups list and the ListView are kept in fields because
 * list positions match indices in groups, which showSelection relies on.
 */
package app.floorplan;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.ActivityLauncher;
import com.melvovio.app.utils.JsonRecord;
import com.melvovio.app.utils.TitleHelper;

import java.util.ArrayList;
import java.util.List;

import database.SpeakerDatabase;
import theme.ThemeUtils;

/**
 * The category selection: the groups under the given parent (extras "type", the groups' column,
 * and "typeid"), chosen several at a time. The choice is stored in the preferences
 * "multiplechoice" as ",group:<id>,group:<id>" and the calling screen ("callerClazz") opens
 * again showing it, titled with the chosen names.
 */
public class CategorySelectionFragment extends BaseFragment {

    private List<JsonRecord> groups;
    private ListView list;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        groups = SpeakerDatabase.query("groups", getArgs().getString("type"), getArgs().getString("typeid"), "name COLLATE NOCASE");
        List<String> names = new ArrayList<>();
        for (JsonRecord group : groups)
            names.add(group.getString("name"));
        // A comma is appended so every stored id is followed by one. With ",group:3,group:12" plus
        // ",", the test for ",group:1," fails while ",group:12," matches, so one id never matches
        // as the prefix of another.
        String stored = getHostActivity().getSharedPreferences("multiplechoice", Context.MODE_PRIVATE).getString("selecteditems", "") + ",";

        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        list = new ListView(getContext());
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        list.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_multiple_choice, names));
        for (int i = 0; i < groups.size(); i++)
            list.setItemChecked(i, stored.contains(",group:" + groups.get(i).getString("id") + ","));
        // Height 0 with weight 1 lets the list take all the space left above the button.
        layout.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        Button show = new Button(getContext());
        show.setId(android.R.id.button1);
        show.setText(ThemeUtils.getText("floorplan_action_show_selection"));
        show.setOnClickListener(v -> showSelection());
        layout.addView(show);
        return layout;
    }

    /** Stores the chosen groups and opens the caller with them, or unfiltered when none is chosen. */
    private void showSelection() {
        StringBuilder selection = new StringBuilder();
        StringBuilder title = new StringBuilder();
        SparseBooleanArray checked = list.getCheckedItemPositions();
        for (int i = 0; i < groups.size(); i++) {
            // The stored string keeps a leading comma and no trailing one, e.g.
            // ",group:3,group:12", the form onCreateView tests for. When nothing is checked, an
            // empty string is stored.
            if (checked.get(i)) {
                selection.append(",group:").append(groups.get(i).getString("id"));
                title.append(title.length() > 0 ? ", " : "").append(groups.get(i).getString("name"));
            }
        }
        // commit writes synchronously, so the selection is saved before the caller is launched.
        getHostActivity().getSharedPreferences("multiplechoice", Context.MODE_PRIVATE).edit().putString("selecteditems", selection.toString()).commit();

        Intent intent = new Intent().putExtras(getArgs());
        intent.putExtra("selectionLabel", getTitle());
        intent.putExtra("doNotRemoveSelection", true);
        intent.putExtra(TitleHelper.EXTRA_SELECTION_TITLE, title.toString());
        ActivityLauncher.launchDetail(getHostActivity(), intent, getArgs().getString("callerClazz"), title.toString());
        getHostActivity().finish();
    }
}
