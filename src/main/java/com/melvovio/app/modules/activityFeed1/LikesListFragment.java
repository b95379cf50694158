/*
 * Gives RecordListFragment the post's likes from PostDataProvider.getLikes, fetched on its
 * background thread, and shows each one as the liker's first name and name.
 */
package com.melvovio.app.modules.activityFeed1;

import android.content.Context;

import com.melvovio.app.utils.JsonRecord;
import com.melvovio.app.utils.StringUtils;

import java.util.List;

/**
 * Who liked the post KEY_EXTRA_DATA, from the event server.
 */
public class LikesListFragment extends RecordListFragment {

    @Override
    List<JsonRecord> load(Context context, String postId) {
        return new PostDataProvider().getLikes(context, postId);
    }

    @Override
    String line(JsonRecord like) {
        return StringUtils.fullName(like.get("FirstName"), like.get("name"));
    }
}
