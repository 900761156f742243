/* Stand-in for Glide's rounded-corner transform (Glide's AAR needs androidx AARs no registry here serves). */
package com.bumptech.glide.load.resource.bitmap;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

public class RoundedCorners {
    private final int mRadius;

    public RoundedCorners(int radius) {
        mRadius = radius;
    }

    /** The bitmap with its corners rounded by the radius. */
    public Bitmap transform(Bitmap source) {
        // Always allocates a fresh ARGB_8888 bitmap, where Glide takes one from its bitmap pool.
        Bitmap result = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        new Canvas(result).drawRoundRect(new RectF(0, 0, source.getWidth(), source.getHeight()), mRadius, mRadius, paint);
        return result;
    }
}
