/*
 * Each call works in three steps: the placeholder and tag are set on the calling thread, the image
 * is decoded on AsyncTask's shared pool, and the bitmap is set back through View.post only if the
 * view still waits for that url. The view is touched directly at the start, so calls belong on the
 * main thread.
 */
package com.calculator.calculatorplus.imageloader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.ImageView;

import com.ox.component.log.Logger;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Loads an image from a web address or a file path into an ImageView, off the main thread. The
 * placeholder shows until the image arrives, and stays when it cannot be loaded.
 */
public class ImageLoaderUtils {

    private static final String TAG = "ImageLoaderUtils";

    public static void display(final String url, int placeholderRes, final ImageView imageView) {
        imageView.setImageResource(placeholderRes);
        // The tag names the image the view waits for, so a late image for an older url is dropped.
        imageView.setTag(url);
        // An empty or null url ends here with the placeholder shown; the new tag also makes any
        // earlier request for this view drop its bitmap.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = decode(url);
                // BitmapFactory returns null for data it cannot decode, which ends the same way as
                // an I/O error, with nothing posted.
                if (bitmap == null) {
                    return;
                }
                imageView.post(new Runnable() {
                    @Override
                    public void run() {
                        if (url.equals(imageView.getTag())) {
                            imageView.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        });
    }

    private static Bitmap decode(String url) {
        try (InputStream in = url.startsWith("http://") || url.startsWith("https://")
                ? new URL(url).openStream() : new FileInputStream(url)) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            Logger.warn(TAG, "cannot load " + url + ": " + e);
            return null;
        }
    }
}
