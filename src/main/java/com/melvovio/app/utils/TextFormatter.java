package com.melvovio.app.utils;

import java.util.Locale;

public class TextFormatter {

    /** Collapses runs of white space and trims, for names shown in lists. */
    public static String format(String text) {
        return text == null ? "" : text.replaceAll("\\s+", " ").trim();
    }

    /** The upper-case first letter, or "" for no text. */
    public static String initial(String text) {
        if (text == null || text.trim().isEmpty())
            return "";
        return text.trim().substring(0, 1).toUpperCase(Locale.getDefault());
    }
}
