/*
 * Fills the image viewer from the arguments: the author's full name from KEY_FIRST_NAME and
 * KEY_LAST_NAME, and the picture from KEY_IMAGE_URL.
 */
package com.melvovio.app.modules.activityFeed1;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.ImageLoader;
import com.melvovio.app.utils.StringUtils;
import com.melvovio.app1105300000937.R;

/**
 * A post's picture (KEY_IMAGE_URL) with the author's name (KEY_FIRST_NAME, KEY_LAST_NAME).
 */
public class ImageViewerFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_image_viewer, container, false);
        // Read without a null check, so the screen relies on being opened with arguments, which
        // TCActivity always supplies as a bundle.
        Bundle args = getArgs();
        ((TextView) view.findViewById(R.id.tv_name)).setText(
                StringUtils.fullName(args.getString("KEY_FIRST_NAME"), args.getString("KEY_LAST_NAME")));
        ImageLoader.load((ImageView) view.findViewById(R.id.iv_image), args.getString("KEY_IMAGE_URL"));
        return view;
    }
}
