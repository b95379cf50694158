package drawables;

import android.graphics.Bitmap;

import it.sephiroth.android.library.imagezoom.graphics.FastBitmapDrawable;

/**
 * A bitmap as a drawable of the bitmap's own pixel size, whatever the screen's density, so that
 * bitmap coordinates stay those of the image view's matrix.
 */
public class BitmapWrapper extends FastBitmapDrawable {

    public BitmapWrapper(Bitmap bitmap) {
        super(bitmap);
    }
}
