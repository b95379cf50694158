package com.melvovio.app.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.util.Linkify;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;

import theme.ThemeUtils;

/**
 * Styling of views with the event's theme.
 */
public class ButtonUtils {

    /** Gives the text the theme's font, keeping its style. */
    public static void applyTypeface(TextView view) {
        Typeface current = view.getTypeface();
        view.setTypeface(Typeface.create(ThemeUtils.getTextOrDefault("fontFamily", "sans-serif"),
                current != null ? current.getStyle() : Typeface.NORMAL));
    }

    /** applyTypeface on every text in the group. */
    public static void applyFonts(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof TextView)
                applyTypeface((TextView) child);
            else if (child instanceof ViewGroup)
                applyFonts((ViewGroup) child);
        }
    }

    public static void setTextColor(int viewId, int color, View root) {
        ((TextView) root.findViewById(viewId)).setTextColor(color);
    }

    /** Shows text with its web addresses, e-mail addresses and phone numbers clickable. */
    public static void addLinks(TextView view, String text) {
        view.setText(text);
        Linkify.addLinks(view, Linkify.ALL);
    }

    public static Drawable getTintedDrawable(Context context, int drawableId, int color) {
        Drawable drawable = DrawableCompat.wrap(AppCompatResources.getDrawable(context, drawableId).mutate());
        DrawableCompat.setTint(drawable, color);
        return drawable;
    }

    /** Gives the fragment's button viewId its icon, label and click listener. */
    public static void setupButton(Fragment fragment, int viewId, int drawableId, String label, View.OnClickListener listener) {
        TextView button = fragment.getView().findViewById(viewId);
        button.setCompoundDrawablesWithIntrinsicBounds(drawableId, 0, 0, 0);
        button.setText(label);
        button.setOnClickListener(listener);
    }
}
