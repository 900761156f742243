/*
 * Stand-in for the maker's own build of an image loader, which no registry serves: fetches and
 * decodes an image off the main thread and tells the listener on the main thread.
 */
package com.nostra13.dcloudimageloader.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import com.nostra13.dcloudimageloader.core.assist.FailReason;
import com.nostra13.dcloudimageloader.core.assist.ImageLoadingListener;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageLoader {
    private static final ImageLoader sInstance = new ImageLoader();
    private final ExecutorService mExecutor = Executors.newCachedThreadPool();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public static ImageLoader getInstance() {
        return sInstance;
    }

    /** Started, then complete with the bitmap or failed with the reason. */
    public void loadImage(final String uri, final ImageLoadingListener listener) {
        mMainHandler.post(() -> listener.onLoadingStarted(uri, null));
        mExecutor.execute(() -> {
            Bitmap bitmap = null;
            Throwable cause = null;
            try (InputStream in = new URL(uri).openStream()) {
                bitmap = BitmapFactory.decodeStream(in);
            } catch (IOException | RuntimeException e) {
                cause = e;
            }
            final Bitmap loaded = bitmap;
            final FailReason reason = loaded == null ? new FailReason(cause) : null;
            mMainHandler.post(() -> {
                if (loaded != null) {
                    listener.onLoadingComplete(uri, null, loaded);
                } else {
                    listener.onLoadingFailed(uri, null, reason);
                }
            });
        });
    }
}
