package theme;

import android.content.Context;
import android.graphics.Color;

import com.melvovio.app.TCApplication;

/**
 * Labels and theme colours of the event, kept as app resources and found by name.
 */
public class ThemeUtils {

    /** The label of that name, or "" when the event has none. */
    public static String getText(String key) {
        return getTextOrDefault(key, "");
    }

    public static String getTextOrDefault(String key, String defaultValue) {
        Context context = TCApplication.getContext();
        int id = context.getResources().getIdentifier(key, "string", context.getPackageName());
        return id == 0 ? defaultValue : context.getString(id);
    }

    /** The theme colour of that name; black when the theme has none. */
    public static int getColor(String name) {
        Context context = TCApplication.getContext();
        int id = context.getResources().getIdentifier(name, "color", context.getPackageName());
        return id == 0 ? Color.BLACK : context.getResources().getColor(id);
    }
}
