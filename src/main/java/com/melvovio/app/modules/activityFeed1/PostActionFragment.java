/*
 * Shows a comment field and a send button. Send trims the text, disables the button and posts the
 * comment through PostDataProvider on a new thread. Back on the main thread, a failure re-enables
 * the button and shows an error toast; success hides the keyboard and finishes with the comment as
 * the result. The button stays disabled while a send runs, so a second tap can't post twice.
 */
package com.melvovio.app.modules.activityFeed1;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.KeyboardUtils;
import com.melvovio.app1105300000937.R;

import theme.ThemeUtils;

/**
 * The comment screen (KEY_SCREEN_TYPE 1) for the post KEY_EXTRA_DATA: a text field and send. A sent
 * comment is returned as RESULT_OK with type KEY_COMMENT_SUCCESS and its JSON in KEY_EXTRA_DATA.
 */
public class PostActionFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_post_action, container, false);
        final EditText commentText = view.findViewById(R.id.et_comment);
        final Button sendButton = view.findViewById(R.id.btn_send);
        commentText.setHint(ThemeUtils.getText("activityfeed_hint_comment"));
        sendButton.setText(ThemeUtils.getText("activityfeed_action_send"));
        sendButton.setOnClickListener(v -> {
            String text = commentText.getText().toString().trim();
            // Blank or whitespace-only text sends nothing and leaves the button enabled.
            if (text.isEmpty()) return;
            sendButton.setEnabled(false);
            send(getArgs().getString("KEY_EXTRA_DATA"), text, sendButton);
        });
        return view;
    }

    private void send(final String postId, final String text, final View sendButton) {
        // Taken on the main thread; the background thread and the toast use it so they don't
        // depend on the fragment still being attached.
        final Context context = getContext().getApplicationContext();
        new Thread(() -> {
            final String comment = new PostDataProvider().addComment(context, postId, text);
            new Handler(Looper.getMainLooper()).post(() -> {
                // The fragment may have been removed while the request ran; in that case nothing
                // is touched.
                if (!isAdded()) return;
                if (comment == null) {
                    sendButton.setEnabled(true);
                    Toast.makeText(context, ThemeUtils.getText("general_alert_message_something_wrong"), Toast.LENGTH_LONG).show();
                    return;
                }
                KeyboardUtils.hide();
                Intent result = new Intent();
                result.putExtra("type", "KEY_COMMENT_SUCCESS");
                result.putExtra("KEY_EXTRA_DATA", comment);
                getActivity().setResult(Activity.RESULT_OK, result);
                getActivity().finish();
            });
        }).start();
    }
}
