package theme;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * The action bar's background in the theme's colour "actionbarBackgroundColor".
 */
public class ActionBarBackground {

    public Bitmap createBackground(Context context) {
        Bitmap background = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        background.eraseColor(ThemeUtils.getColor("actionbarBackgroundColor"));
        return background;
    }
}
