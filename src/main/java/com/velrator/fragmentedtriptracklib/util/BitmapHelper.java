/*
 * Produces blurred copies of bitmaps with RenderScript's built-in blur, either from a given bitmap
 * or from a drawable resource. Below API 17, or when any step throws, the result is null, so
 * callers must handle a missing bitmap.
 */
package com.velrator.fragmentedtriptracklib.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

public class BitmapHelper {


    /**
     * Blurs a bitmap with RenderScript.
     * @param image
     * @param radius
     * @return a blurred copy of the bitmap, or null below API 17 or on failure
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public static Bitmap blur(Context c, Bitmap image, float radius) {

        Bitmap bitmap = null;

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                // The mutable copy backs the output allocation and becomes the returned result, so
                // the input bitmap is left unchanged.
                bitmap = image.copy(image.getConfig(), true);

                RenderScript rs = RenderScript.create(c);
                Allocation input = Allocation.createFromBitmap(rs, image);
                Allocation output = Allocation.createFromBitmap(rs, bitmap);
                // The intrinsic is created for 4-channel, 8-bit pixels. Any exception thrown while
                // it is set up or run, for example from a radius outside the 0-to-25 range
                // ScriptIntrinsicBlur accepts, ends in a null result.
                ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
                script.setRadius(radius);
                script.setInput(input);
                script.forEach(output);
                output.copyTo(bitmap);
            }
        } catch (Exception e) {
            bitmap = null;
        }

        return bitmap;
    }

    /**
     * Decodes the resource at full size and blurs it through the bitmap overload. Below API 17 it
     * returns null without decoding anything.
     */
    public static Bitmap blur(Context c, int res, float radius) {

        Bitmap bitmap = null;


            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                Bitmap b = BitmapFactory.decodeResource(c.getResources(), res);
               bitmap = blur(c, b, radius);
            }

        return bitmap;
    }
}
