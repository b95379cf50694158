/*
 * Shows a list of report reasons for a feed item and, once one is picked, sends the report on a
 * background thread. The result comes back on the main thread to the ReportListener given to the
 * constructor. showDialog must be called first, since send runs only from a list click.
 */
package com.melvovio.app.modules.activityFeed1;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import com.melvovio.app.utils.JsonRecord;

import theme.ThemeUtils;

/**
 * Asks why a post or comment is reported and sends the report to the event server.
 */
public class ReportDialog {

    /** Told on the main thread whether the report reached the server. */
    public interface ReportListener {
        void onReportSent(boolean sent);
    }

    /**
     * The position of a label in the dialog is its index here, so the clicked position maps
     * straight back to the reason sent, and each label key is built from it, such as
     * "activityfeed_label_report_spam".
     */
    static final String[] REASONS = {"spam", "offensive", "inappropriate"};

    private final Activity activity;
    private final JsonRecord item;
    private final ReportListener listener;

    public ReportDialog(Activity activity, JsonRecord item, ReportListener listener) {
        this.activity = activity;
        this.item = item;
        this.listener = listener;
    }

    public void showDialog() {
        String[] labels = new String[REASONS.length];
        for (int i = 0; i < REASONS.length; i++)
            labels[i] = ThemeUtils.getText("activityfeed_label_report_" + REASONS[i]);
        new AlertDialog.Builder(activity)
                .setTitle(ThemeUtils.getText("activityfeed_title_report"))
                .setItems(labels, (dialog, which) -> send(REASONS[which]))
                .setNegativeButton(ThemeUtils.getText("activityfeed_action_cancel"), null)
                .show();
    }

    /**
     * Runs the network call off the main thread; a null item short-cuts to false without calling
     * PostDataProvider.
     */
    private void send(final String reason) {
        final Context context = activity.getApplicationContext();
        new Thread(() -> {
            final boolean sent = item != null && new PostDataProvider().report(context, item, reason);
            // Posting to the main looper makes the listener run on the main thread, whether the
            // report was sent or not.
            new Handler(Looper.getMainLooper()).post(() -> listener.onReportSent(sent));
        }).start();
    }
}
