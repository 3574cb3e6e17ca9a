/*
 * Builds a rectangle drawable filled with a top-to-bottom fade of one color. The result is kept in
 * a small LRU cache, so repeated calls return the same instance. Alpha follows a cubic curve
 * across the color stops. The gradient is made in the shader factory each time the drawable is
 * sized.
 */
package com.mivorio.dev540689.app539132;

import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.util.LruCache;

/**
 * Central point for creating gradient Drawables.
 */
public final class GradientDrawables {

    private static final LruCache<Integer, Drawable> drawableCache = new LruCache(10);

    public static Drawable getFadeDrawable() {
        int numColors = 12;
        int startColor = -452984832;
        int cacheKey = -1526726204;
        float power = 3;

        // On a cache hit every caller shares one drawable, so changing it affects later callers.
        Drawable cachedDrawable = drawableCache.get(cacheKey);
        if (cachedDrawable != null) {
            return cachedDrawable;
        }

        // avoid degeneracy or divide-by-zero
        numColors = Math.max(numColors, 2);
        PaintDrawable d = new PaintDrawable();
        d.setShape(new RectShape());

        final int[] colors = new int[numColors];

        int r = Color.red(startColor);
        int g = Color.green(startColor);
        int b = Color.blue(startColor);
        int alphaStart = Color.alpha(startColor);

        // fade from transparent to the color's alpha
        for (int i = 0; i < numColors; i++) {
            // With 12 stops, i=6 gives 6/11≈0.545, and cubing gives ≈0.162.
            float position = i * 1.0f / (numColors - 1);
            position = (float)Math.pow(position, power);
            // clamp and apply to 0...255 range for ARGB
            position = Math.max(0, Math.min(1, position)) * alphaStart;
            colors[i] = Color.argb((int) position, r, g, b);
        }

        // vertical gradient from top to bottom
        final float x0 = 0.0f;
        final float y0 = 0.0f;
        final float x1 = 0.0f;
        final float y1 = 1.0f;
        final int[] gradientColors = colors;

        d.setShaderFactory(new ShapeDrawable.ShaderFactory() {

            @Override
            public Shader resize(int width, int height) {
                // Multiplying by width and height stretches the line to the bounds; CLAMP holds
                // the end colors beyond them.
                return new LinearGradient(x0 * width, y0 * height, x1 * width, y1 * height, gradientColors, null, Shader.TileMode.CLAMP);
            }
        });
        drawableCache.put(cacheKey, d);
        return d;
    }
}
