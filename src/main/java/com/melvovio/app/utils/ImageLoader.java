/*
 * Downloads images on a two-thread pool, optionally decodes them at a reduced size and hands the
 * Bitmap to a listener on the main thread. Every public load path funnels into load(url, width,
 * height, listener). The ImageView variants build on it: they set the bitmap on success, and the
 * callback variant also reports success or failure.
 */
package com.melvovio.app.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.melvovio.app.TCApplication;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.question.ApiRequestClient;

/**
 * Loads images over HTTP off the main thread and delivers them on the main thread. Relative
 * addresses are on the event server.
 */
public class ImageLoader {

    public interface ImageLoadCallback {
        void onSuccess();

        void onError();
    }

    public interface OnBitmapLoadedListener {
        /** The image, or null when it could not be loaded. */
        void onBitmapLoaded(Bitmap bitmap);
    }

    /**
     * At most two downloads run at once; further requests queue.
     */
    private static final ExecutorService executor = Executors.newFixedThreadPool(2);
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void load(String url, OnBitmapLoadedListener listener) {
        load(url, 0, 0, listener);
    }

    /** Loads the image scaled down by powers of two while it stays at least width by height (0: full size). */
    public static void load(final String url, final int width, final int height, final OnBitmapLoadedListener listener) {
        // Fetch and decode run on the pool thread, never on the caller's thread.
        executor.execute(() -> {
            Bitmap bitmap = null;
            try {
                bitmap = decode(ApiRequestClient.fetch(ApiRequestClient.url(TCApplication.getContext(), url), null), width, height);
            } catch (IOException | RuntimeException e) {
                AppLog.Logger.error("ImageLoader", url + ": " + e);
            }
            final Bitmap result = bitmap;
            // Every request ends in one main-thread callback, success or not.
            mainHandler.post(() -> listener.onBitmapLoaded(result));
        });
    }

    public static void load(String url, final ImageView view, final ImageLoadCallback callback) {
        load(url, bitmap -> {
            // A missing view counts as a failure, so onError is called even if the image loaded.
            if (bitmap != null && view != null) {
                view.setImageBitmap(bitmap);
                callback.onSuccess();
            } else {
                callback.onError();
            }
        });
    }

    public static void load(ImageView view, String url) {
        loadResized(view, url, 0, 0);
    }

    public static void loadWithPlaceholder(ImageView view, String url, int placeholderId) {
        view.setImageResource(placeholderId);
        load(view, url);
    }

    public static void loadResized(final ImageView view, String url, int width, int height) {
        // An empty address starts no load, so whatever the view shows (such as a placeholder)
        // stays.
        if (StringUtils.isEmpty(url))
            return;
        load(url, width, height, bitmap -> {
            // On failure the view keeps its current image.
            if (bitmap != null)
                view.setImageBitmap(bitmap);
        });
    }

    private static Bitmap decode(byte[] bytes, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A size is used only when both width and height are positive; otherwise the image is
        // decoded at full size.
        if (width > 0 && height > 0) {
            // This first pass only reads the image's dimensions into options, without allocating
            // pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
            int sample = 1;
            // The sample size doubles while the halved image still covers the target. For example,
            // 1000x800 at target 200x200 goes 1, 2, 4 and stops, since 1000/8 is 125; sample 4
            // yields 250x200.
            while (options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height)
                sample *= 2;
            // Fresh options clear inJustDecodeBounds, so the second decode returns real pixels.
            options = new BitmapFactory.Options();
            options.inSampleSize = sample;
        }
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
    }
}
