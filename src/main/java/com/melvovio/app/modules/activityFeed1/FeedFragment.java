package com.melvovio.app.modules.activityFeed1;

import android.content.Context;

import com.melvovio.app.utils.JsonRecord;
import com.melvovio.app.utils.StringUtils;

import java.util.List;

/**
 * The hashtag feed (type KEY_SOURCE_HASHTAG): the event's posts that carry the hashtag
 * KEY_EXTRA_DATA, from the event server, each with its author and text.
 */
public class FeedFragment extends RecordListFragment {

    @Override
    List<JsonRecord> load(Context context, String hashtag) {
        return new PostDataProvider().getHashtagPosts(context, hashtag);
    }

    @Override
    String line(JsonRecord post) {
        String name = StringUtils.fullName(post.get("FirstName"), post.get("name"));
        return (name.isEmpty() ? post.get("UserName", "") : name) + "\n" + StringUtils.sanitize(post.get("PostText"));
    }
}
