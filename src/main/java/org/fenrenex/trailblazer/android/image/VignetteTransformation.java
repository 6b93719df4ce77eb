/*
 * Glide bitmap transformation that centre-crops the bitmap to the requested size, then paints a
 * radial gradient over it that leaves the middle clear and darkens toward the corners.
 */
package org.fenrenex.trailblazer.android.image;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * Crops the photo to the target size and darkens its edges, so that it blends into the POI panel.
 */
public class VignetteTransformation extends BitmapTransformation {

    private static final String ID = "org.fenrenex.trailblazer.android.image.VignetteTransformation";

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        Bitmap result = TransformationUtils.centerCrop(pool, toTransform, outWidth, outHeight);
        // centerCrop can return the input unchanged when it already has the requested size;
        // drawing needs a mutable bitmap, so in that case the work is done on an ARGB_8888 copy.
        if (result == toTransform) {
            result = toTransform.copy(Bitmap.Config.ARGB_8888, true);
        }
        int width = result.getWidth();
        int height = result.getHeight();
        // The gradient's radius is half the diagonal, so it ends exactly at the corners: a 300 by
        // 400 bitmap gives radius 250, stays clear out to 137.5 px from the centre, then fades to
        // black at alpha 0xC0.
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // clear in the middle, black at the corners
        paint.setShader(new RadialGradient(width / 2f, height / 2f, (float) Math.hypot(width, height) / 2f,
                new int[] { 0x00000000, 0x00000000, 0xC0000000 }, new float[] { 0f, 0.55f, 1f }, Shader.TileMode.CLAMP));
        new Canvas(result).drawRect(0, 0, width, height, paint);
        return result;
    }

    /**
     * The transformation has no settings, so any two instances are equal and share Glide's memory
     * cache entries; hashCode agrees with this through ID.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof VignetteTransformation;
    }

    @Override
    public int hashCode() {
        return ID.hashCode();
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        // ID feeds the disk cache key, so changing the drawing without changing ID would let
        // results cached earlier be reused.
        messageDigest.update(ID.getBytes(StandardCharsets.UTF_8));
    }
}
