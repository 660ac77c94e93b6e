package com.velrator.fragmentedtriptracklib.util;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;

public class CircularBitmap {

    /**
     * Returns a new bitmap of the source's size, holding only the circle inscribed in it (centred,
     * diameter the shorter side); the rest is transparent.
     */
    public static Bitmap GetBitmapClippedCircle(Bitmap bitmap) {
        final int width = bitmap.getWidth();
        final int height = bitmap.getHeight();
        final Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));

        final Canvas canvas = new Canvas(output);
        canvas.drawCircle(width / 2f, height / 2f, Math.min(width, height) / 2f, paint);
        return output;
    }
}
