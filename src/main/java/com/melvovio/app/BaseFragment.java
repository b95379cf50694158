package com.melvovio.app;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import theme.ThemeUtils;

/**
 * Base of every screen that TCActivity hosts.
 */
public class BaseFragment extends Fragment {

    /** The screen's root view, for fragments that keep it across view re-creations. */
    protected View rootView;
    /** Set when onCreateView hands back a root view that was shown before. */
    protected boolean viewReused;

    public Activity getHostActivity() {
        return getActivity();
    }

    public Bundle getArgs() {
        return getArguments();
    }

    public View getRootView() {
        return rootView;
    }

    public Resources getAppResources() {
        return getResources();
    }

    /** The title the screen was opened with, or "". */
    public String getTitle() {
        Bundle args = getArguments();
        return args != null ? args.getString(TCActivity.EXTRA_TITLE, "") : "";
    }

    public String getScreenName() {
        return getTitle();
    }

    /**
     * Asks the user to log in. Sign-in itself is a service this app does not hold here: this
     * stand-in only shows the message.
     */
    public void showLogin() {
        new AlertDialog.Builder(getActivity())
                .setMessage(ThemeUtils.getText("general_alert_message_login_required"))
                .setPositiveButton(ThemeUtils.getText("general_alert_button_ok"), null)
                .show();
    }

    /** Called on back; true when the fragment handled it. */
    public boolean onBackPressed() {
        return false;
    }
}
