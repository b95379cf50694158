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
import com.melvovio.app.utils.StringUtils;
import com.melvovio.app1105300000937.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Who liked the post KEY_EXTRA_DATA, from the event server.
 */
public class LikesListFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_feed_list, container, false);
        final ListView list = view.findViewById(R.id.lv_items);
        final Context context = getContext().getApplicationContext();
        final String postId = getArgs().getString("KEY_EXTRA_DATA");
        new Thread(() -> {
            final List<JsonRecord> likes = new PostDataProvider().getLikes(context, postId);
            new Handler(Looper.getMainLooper()).post(() -> {
                if (!isAdded() || likes == null) return;
                List<String> names = new ArrayList<>();
                for (JsonRecord like : likes)
                    names.add(StringUtils.fullName(like.get("FirstName"), like.get("name")));
                list.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, names));
            });
        }).start();
        return view;
    }
}
