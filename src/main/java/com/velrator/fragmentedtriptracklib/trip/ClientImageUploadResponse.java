package com.velrator.fragmentedtriptracklib.trip;

import android.graphics.Bitmap;

import com.google.gson.annotations.Expose;

/**
 * Server answer to an image upload: the URL the image is served at. The bitmap is kept beside it
 * on the client only and is never serialised.
 */
public class ClientImageUploadResponse {

   @Expose
   private String url;

   private Bitmap bitmap;

   public String getUrl() {
      return url;
   }

   public void setUrl(String url) {
      this.url = url;
   }

   public Bitmap getBitmap() {
      return bitmap;
   }

   /**
    * Set to null to release the bitmap's memory.
    */
   public void setBitmap(Bitmap bitmap) {
      this.bitmap = bitmap;
   }
}
