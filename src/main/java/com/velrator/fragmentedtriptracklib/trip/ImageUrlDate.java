/*
 * Pairs an image URL with a time value, both held in public fields.
 */
package com.velrator.fragmentedtriptracklib.trip;

public class ImageUrlDate {

   public String mUrl;
   public long mTime;

   public ImageUrlDate(String url, long time) {
      mUrl = url;
      mTime = time;
   }

}
