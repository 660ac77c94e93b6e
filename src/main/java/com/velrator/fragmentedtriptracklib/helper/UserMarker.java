/*
 * Builds map marker bitmaps by drawing decoded drawable resources, one layer after another, onto a
 * new ARGB_8888 canvas. Trip markers stack a shadow, a coloured background picked by Type, and
 * then either an icon overlay or a one-letter label centred horizontally. Weather markers draw a
 * weather icon over a background. Size.SMALL scales sizes to 0.7 of the resource size, and the
 * overloads without an alpha argument use alpha 128 for SMALL and 255 otherwise. The
 * three-argument getTripMarker first asks the application object's cache, keyed by the type and
 * size names, and stores what it builds there.
 */
package com.velrator.fragmentedtriptracklib.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

import com.velrator.fragmentedtriptracklib.R;
import com.velrator.fragmentedtriptracklib.app.TripTrackApp;
import com.velrator.fragmentedtriptracklib.asynctasks.weather.WeatherData;
import com.velrator.fragmentedtriptracklib.constants.MarkerConstants;

public class UserMarker
{

    public enum Type {START, END, MAX_SPEED, MSG_MOBILE_TO_FOLLOWERS, MSG_FOLLOWER_TO_MOBILE, TRIP_IMAGE}
    public enum Size {NORMAL, SMALL}

    /**
     * Alpha for SMALL markers: 128 of 255, so about half transparent.
     */
    private static final int ALPHA = 128;
    private static final int OPAQUE = 255;
    /**
     * Pixel sizes loaded lazily by getSizeInPixel, where 0 means not loaded yet.
     */
    private static  int mNormalSize;
    private static int mSmallSize;



    /**
     * Canvas size comes from the shadow drawable times ratio; for example, intrinsic 60x80 with
     * SMALL gives 42x56. MAX_SPEED takes the default branch, so it gets a white background with
     * "!".
     */
    public static Bitmap getTripMarker(Context context, Type type,Size size,int alpha)
    {
        float mScaledDensity=context.getResources().getDisplayMetrics().scaledDensity;
        int markerTextDip= MarkerConstants.getMarkerTextSize(size);
        Float ratio=size==Size.NORMAL?1f:0.7f;
        Bitmap extra=null;
        String text=null;
        Bitmap marker;
        Bitmap shadow;
        Bitmap.Config conf = Bitmap.Config.ARGB_8888; // see other conf types
        Paint paint;
        Drawable d = ContextCompat.getDrawable(context, R.drawable.pointmarkerbackground_shadow);
        int bckH =(int) (d.getIntrinsicHeight()*ratio);
        int bckW =(int) (d.getIntrinsicWidth()*ratio);

        Bitmap bmp = Bitmap.createBitmap (bckW, bckH, conf);
        Canvas canvas1 = new Canvas(bmp);
        paint =new Paint();
        // Applies to the shadow, background and overlay layers only, because the text is drawn
        // with a separate Paint.
        paint.setAlpha(alpha);

        switch (type)
        {
            case START:
                marker = BitmapFactory.decodeResource(context.getResources(), R.drawable.pointmarkerbackground_green_noshadow);
                text="A";
                break;
            case END:
                marker = BitmapFactory.decodeResource(context.getResources(), R.drawable.pointmarkerbackground_red_noshadow);
                text ="B";
                break;
            case MSG_MOBILE_TO_FOLLOWERS:
                marker = BitmapFactory.decodeResource(context.getResources(), R.drawable.pointmarkerbackground_blue_noshadow);
                extra  = BitmapFactory.decodeResource(context.getResources(), R.drawable.pointmarker_msg);
            break;
            case MSG_FOLLOWER_TO_MOBILE:
                marker = BitmapFactory.decodeResource(context.getResources(), R.drawable.pointmarkerbackground_yellow_noshadow);
                extra  = BitmapFactory.decodeResource(context.getResources(), R.drawable.pointmarker_msg);
            break;
            case TRIP_IMAGE:
                marker = BitmapFactory.decodeResource(context.getResources(), R.drawable.pointmarkerbackground_purple_noshadow);
                extra  = BitmapFactory.decodeResource(context.getResources(), R.drawable.pointmarker_image);
            break;
            default :
                marker = BitmapFactory.decodeResource(context.getResources(), R.drawable.pointmarkerbackground_white_noshadow);
                text="!";
                break;
        }
        shadow = BitmapFactory.decodeResource(context.getResources(), R.drawable.pointmarkerbackground_shadow);

        // The Float ratio is unboxed for this check. NORMAL skips scaling and draws the decoded
        // bitmaps at their decoded size.
        if(ratio!=1)
        {
            marker=UserMarker.scaleToFitHeight(marker, bckH);
            shadow=UserMarker.scaleToFitHeight(shadow, bckH);
        }
        // Drawing order matters: each later layer covers the earlier ones, and all are placed at
        // the origin.
        canvas1.drawBitmap(shadow,0,0,paint);
        canvas1.drawBitmap(marker,0,0,paint);
        if(extra!=null) {
            if (ratio != 1.0d) {
                extra=UserMarker.scaleToFitHeight(extra, bckH);
            }
            canvas1.drawBitmap(extra, 0, 0, paint);
        }
        if (text != null) //draw text
        {
            // A new Paint, so the label keeps the default opaque colour whatever alpha was passed.
            paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
            paint.setTextAlign(Paint.Align.LEFT);
            // Converts the text size with scaledDensity, so 14 at scaledDensity 2 gives 28 px.
            paint.setTextSize(markerTextDip*mScaledDensity);
            Rect bounds = new Rect();
            // Measures only the first character, which is enough because every label set above is
            // one character long.
            paint.getTextBounds(text, 0, 1, bounds);
            // Integer division happens before the float cast: width 42 and text width 15 give 27/2
            // = 13.0.
            Float x =(float) ((bckW-bounds.width())/2);
            // The baseline sits at the text height plus 20% of the canvas height: 20 + 56*0.2 =
            // 31.2.
            Float y = (float)(bounds.height()+bckH*0.2);
            canvas1.drawText(text, x, y, paint);
        }
        return bmp;
    }

    /**
     * Always NORMAL and opaque, and it bypasses the application cache.
     */
    public static Bitmap getTripMarker(Context context, Type type)
    {
        return getTripMarker(context,type,Size.NORMAL,OPAQUE);
    }

    /**
     * Casts the application context to TripTrackApp, which throws if it is another type. The enum
     * names form the cache key, so each type and size pair gets its own entry.
     */
    public static Bitmap getTripMarker(Context context, Type type, Size size)
    {
        TripTrackApp app=(TripTrackApp)context.getApplicationContext();
        Bitmap b=app.getBitmapCacheFor(type.toString(),size.toString());
        if(b!=null)
        {
            return b;
        }
        else
        {
            if(size.equals(Size.SMALL))
            {
                b=getTripMarker(context,type,size,ALPHA);
                app.putBitmapCacheFor(b,type.toString(),size.toString());
            }
            else
            {
                b=getTripMarker(context,type,size,OPAQUE);
                app.putBitmapCacheFor(b,type.toString(),size.toString());
            }
            return b;
        }
    }

   /**
    * Keeps the aspect ratio: a 100x50 bitmap scaled to width 70 has factor 0.7, giving 70x35.
    * Filtering is off.
    */
   public static Bitmap scaleToFitWidth(Bitmap b, int width)
    {
        float factor = width / (float) b.getWidth();
        return Bitmap.createScaledBitmap(b, width, (int) (b.getHeight() * factor), false);
    }

    /**
     * Same as scaleToFitWidth but driven by height; the width is truncated to an int.
     */
    public static Bitmap scaleToFitHeight(Bitmap b, int height)
    {
        float factor = height / (float) b.getHeight();
        return Bitmap.createScaledBitmap(b, (int) (b.getWidth() * factor), height, false);
    }

    /**
     * Uses the smaller factor so that both sides fit inside the bounds: 200x100 into 100x100 gives
     * factors 1.0 and 0.5, so the result is 100x50.
     */
    public static Bitmap scaleToFill(Bitmap b, int width, int height)
    {
        float factorH = height / (float) b.getHeight();
        float factorW = width / (float) b.getWidth();
        float factorToUse = (factorH < factorW) ? factorH : factorW;
        return Bitmap.createScaledBitmap(b, (int) (b.getWidth() * factorToUse), (int) (b.getHeight() * factorToUse), false);
    }


    public static Bitmap getWeatherMarker(Context context, WeatherData weatherData)
    {
       return getWeatherMarker(context,weatherData,Size.NORMAL);
    }

    /**
     * Chooses alpha the same way as the trip marker overload, but caches nothing.
     */
    public static Bitmap getWeatherMarker (Context context, WeatherData weatherData, Size size)
    {
        if(size.equals(Size.SMALL))
        {
            return getWeatherMarker(context,weatherData,size,ALPHA);
        }
        else
        {
            return getWeatherMarker(context, weatherData, size, OPAQUE);
        }
    }

    /**
     * The icon resource comes from weatherData. The icon is centred horizontally and placed 15% of
     * the canvas height down from the top; a canvas width of 70 and an icon width of 40 give an x
     * offset of 15.
     */
    public static Bitmap getWeatherMarker (Context context, WeatherData weatherData, Size size, int alpha)
    {
        int weatherIcon=weatherData.getIconRes(context);
        Drawable d =ContextCompat.getDrawable(context, R.drawable.weather_background);
        Drawable w =ContextCompat.getDrawable(context, weatherIcon);
        Float ratio=size==Size.NORMAL?1f:0.7f;
        int bckW =(int) (d.getIntrinsicWidth()*ratio);
        int bckH =(int) (d.getIntrinsicHeight()*ratio);
        int weaW =(int) (w.getIntrinsicWidth()*ratio);

        Bitmap.Config conf = Bitmap.Config.ARGB_8888; // see other conf types
        Bitmap bmp = Bitmap.createBitmap (bckW, bckH, conf);
        Canvas canvas1 = new Canvas(bmp);
        Paint paint =new Paint();
        paint.setAlpha(alpha);

            Bitmap marker  = BitmapFactory.decodeResource(context.getResources(), R.drawable.weather_background);
        Bitmap weather = BitmapFactory.decodeResource(context.getResources(), weatherIcon);

        if(ratio!=1)
        {
            marker=scaleToFitWidth(marker, bckW);
            weather=scaleToFitWidth(weather, weaW);
        }
        int deltaW =(bckW-weaW)/2;
        canvas1.drawBitmap(marker,0,0,paint);
        canvas1.drawBitmap(weather,deltaW,(float)(bckH*0.15),paint);
        return bmp;
    }




    /**
     * Allocates a new two-element array on each call, so callers can change it without affecting
     * others.
     */
    public static float[] getWeatherAnchor (){
       return new float[]{0.33f,0f};
    }

    /**
     * A null size matches neither branch and gets the normal dimension, which is not cached. A
     * dimension that resolves to 0 is read again on every call.
     */
    private static int getSizeInPixel (Context context, Size size)
    {
       if(Size.NORMAL.equals(size))
       {
           if(mNormalSize==0)
           {
               mNormalSize=context.getResources().getDimensionPixelSize(R.dimen.map_maker_size_normal);

           }
           return mNormalSize;
       }
       else if(Size.SMALL.equals(size))
       {
           if(mSmallSize==0)
           {
               mSmallSize=context.getResources().getDimensionPixelSize(R.dimen.map_maker_size_small);
           }
           return mSmallSize;
       }
       else
       {
           return context.getResources().getDimensionPixelSize(R.dimen.map_maker_size_normal);
       }
    }

}
