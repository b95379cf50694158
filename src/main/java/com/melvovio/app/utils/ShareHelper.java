/*
 * Shares a post through the system share sheet. ShareTask fetches the post image in the
 * background, saves it to the shared pictures, then sends the share address plus that picture;
 * without a picture it shares the text only.
 */
package com.melvovio.app.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.view.View;

import androidx.fragment.app.Fragment;

import java.lang.ref.WeakReference;

import app.question.ApiRequestClient;
import theme.ThemeUtils;

/**
 * Sharing of posts through the system share.
 */
public class ShareHelper {

    /**
     * Fetches the post's image (the address given to execute; empty: none), saves it to the
     * shared pictures and starts the system share with the share address and that picture.
     */
    public static class ShareTask extends AsyncTask<String, Void, Uri> {

        /**
         * A weak reference keeps the task from holding a fragment that has closed while the
         * download runs.
         */
        private final WeakReference<Fragment> fragmentRef;
        private final String shareUrl;
        private final Context context;
        private final JsonRecord post;

        /** view is the post's view on screen; the picture is saved through its context. */
        public ShareTask(Fragment fragment, String shareUrl, View view, JsonRecord post) {
            this.fragmentRef = new WeakReference<>(fragment);
            this.shareUrl = shareUrl;
            // The application context outlives the view, so it stays usable in the background
            // step.
            this.context = view.getContext().getApplicationContext();
            this.post = post;
        }

        @Override
        protected Uri doInBackground(String... image) {
            // No image address means a text-only share.
            if (image.length == 0 || StringUtils.isEmpty(image[0]))
                return null;
            try {
                byte[] bytes = ApiRequestClient.fetch(ApiRequestClient.url(context, image[0]), null);
                Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                // Bytes that do not decode to an image also fall back to a text-only share.
                if (bitmap == null)
                    return null;
                // Saved under a title built from the post id, such as "post_42"; a missing PostId
                // gives "post_null".
                String saved = MediaStore.Images.Media.insertImage(context.getContentResolver(), bitmap,
                        "post_" + post.get("PostId"), null);
                // insertImage returns null when saving fails, which again leads to a text-only
                // share.
                return saved != null ? Uri.parse(saved) : null;
            } catch (Exception e) {
                // Any failure is logged and shares text only, not aborting the share.
                AppLog.Logger.error("ShareHelper", image[0] + ": " + e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(Uri image) {
            Fragment fragment = fragmentRef.get();
            // If the fragment has gone or is detached, nothing is shared.
            if (fragment == null || fragment.getActivity() == null)
                return;
            Intent share = new Intent(Intent.ACTION_SEND);
            share.putExtra(Intent.EXTRA_TEXT, shareUrl);
            if (image != null) {
                share.setType("image/*");
                share.putExtra(Intent.EXTRA_STREAM, image);
                // Lets the receiving app read the saved picture's content address.
                share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                share.setType("text/plain");
            }
            fragment.startActivity(Intent.createChooser(share, ThemeUtils.getText("general_action_share")));
        }
    }
}
