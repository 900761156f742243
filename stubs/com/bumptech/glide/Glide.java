/*
 * Stand-in for Glide (its AAR needs androidx AARs no registry here serves): with(context).load(url)
 * .transform(corners).into(view) fetches the image off the main thread, through the image loader
 * stand-in, rounds its corners and sets it on the view on the main thread.
 */
package com.bumptech.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.nostra13.dcloudimageloader.core.ImageLoader;
import com.nostra13.dcloudimageloader.core.assist.FailReason;
import com.nostra13.dcloudimageloader.core.assist.ImageLoadingListener;

public class Glide {
    /**
     * The context is ignored here, whereas Glide ties the request to that context's lifecycle.
     */
    public static RequestManager with(Context context) {
        return new RequestManager();
    }

    public static class RequestManager {
        public RequestBuilder load(String url) {
            return new RequestBuilder(url);
        }
    }

    public static class RequestBuilder {
        private final String mUrl;
        private RoundedCorners mCorners;

        RequestBuilder(String url) {
            mUrl = url;
        }

        public RequestBuilder transform(RoundedCorners corners) {
            mCorners = corners;
            return this;
        }

        /**
         * Unlike Glide, nothing cancels an earlier load into the same view, so a slower earlier
         * image can overwrite a later one.
         */
        public void into(final ImageView view) {
            ImageLoader.getInstance().loadImage(mUrl, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View v) {
                }

                @Override
                public void onLoadingFailed(String imageUri, View v, FailReason failReason) {
                }

                @Override
                public void onLoadingComplete(String imageUri, View v, Bitmap loadedImage) {
                    view.setImageBitmap(mCorners == null ? loadedImage : mCorners.transform(loadedImage));
                }

                @Override
                public void onLoadingCancelled(String imageUri, View v) {
                }
            });
        }
    }
}
