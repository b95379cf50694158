package com.melvovio.app.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

public class StringUtils {

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    /** "First Last"; either part may be missing. */
    public static String fullName(String firstName, String lastName) {
        StringBuilder name = new StringBuilder();
        if (!isEmpty(firstName))
            name.append(firstName.trim());
        if (!isEmpty(lastName)) {
            if (name.length() > 0)
                name.append(' ');
            name.append(lastName.trim());
        }
        return name.toString();
    }

    /** The upper-case first letters of first and last name, such as "AL". */
    public static String getInitials(String firstName, String lastName) {
        return TextFormatter.initial(firstName) + TextFormatter.initial(lastName);
    }

    /** Drops markup tags and surrounding white space from user text. */
    public static String sanitize(String text) {
        return text == null ? "" : text.replaceAll("<[^>]*>", "").trim();
    }

    /** Encodes text for the server (URL encoding, UTF-8). */
    public static String encode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return text;
        }
    }

    /** Reverses encode; text that is not encoded comes back as it is. */
    public static String decode(String text) {
        if (text == null)
            return null;
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (IllegalArgumentException | UnsupportedEncodingException e) {
            return text;
        }
    }
}
