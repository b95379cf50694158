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
 * The hashtag feed (type KEY_SOURCE_HASHTAG): the event's posts that carry the hashtag
 * KEY_EXTRA_DATA, from the event server, each with its author and text.
 */
public class FeedFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_feed_list, container, false);
        final ListView list = view.findViewById(R.id.lv_items);
        final Context context = getContext().getApplicationContext();
        final String hashtag = getArgs().getString("KEY_EXTRA_DATA");
        new Thread(() -> {
            final List<JsonRecord> posts = new PostDataProvider().getHashtagPosts(context, hashtag);
            new Handler(Looper.getMainLooper()).post(() -> {
                if (!isAdded() || posts == null) return;
                List<String> items = new ArrayList<>();
                for (JsonRecord post : posts) {
                    String name = StringUtils.fullName(post.get("FirstName"), post.get("name"));
                    items.add((name.isEmpty() ? post.get("UserName", "") : name) + "\n" + StringUtils.sanitize(post.get("PostText")));
                }
                list.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, items));
            });
        }).start();
        return view;
    }
}
