/*
 * Extends an inbox message with client-only data: a display name for the sender, an image bitmap
 * and a local message id. The second constructor copies the received message's fields one by one,
 * and the app variant also takes the sender name from the app. getDisplayName keeps its first
 * answer. loadBitmap fills the bitmap in the background from an image URL stored as JSON in the
 * message body, so getBitmap returns null until that download succeeds.
 */
package com.velrator.fragmentedtriptracklib.trip;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.Toast;

import com.velrator.fragmentedtriptracklib.R;
import com.velrator.fragmentedtriptracklib.app.TripTrackApp;
import com.velrator.fragmentedtriptracklib.bitmapuploader.FileDownloadListener;
import com.velrator.fragmentedtriptracklib.bitmapuploader.ImageCacheDownloaderTask;
import com.velrator.fragmentedtriptracklib.bitmapuploader.ImageDownloaderReq;
import com.velrator.fragmentedtriptracklib.helper.JsonHelper;
import com.velrator.fragmentedtriptracklib.helper.PhonebookHelper;
import com.velrator.triptrackercommon.common.InboxMessage;
import com.velrator.triptrackercommon.common.PostTripImage;

public class ClientInboxMessage extends InboxMessage {

   private Bitmap bitmap;

   private String displayName;

   /**
    * Stays -1 unless a caller supplies an id; the app constructor always passes -1.
    */
   private long clientMessageId = -1;

   private static final long serialVersionUID = 9196662061931477098L;

   public ClientInboxMessage(InboxMessage im, TripTrackApp app) {
      this(im, (long)-1);
      setDisplayName(app.getPersonDisplayName(im.getSender()));
   }

   public ClientInboxMessage(InboxMessage im, Long clientMessageId) {
      setId(im.getId());
      setTripId(im.getTripId());
      setSender(im.getSender());
      setMessage(im.getMessage());
      setRead(im.isRead());
      // The type is passed on as its string form.
      setType(im.getType().toString());
      setPostTime(im.getPostTime());
      setReadTime(im.getReadTime());
      setTripPointIdx(im.getTripPointIdx());
      setShareCode(im.getShareCode());
      setClientMessageId(clientMessageId);
   }


   //returns phonebook name, or sender if not found
   public String getDisplayName(Context c) {
      // The answer is cached in displayName, so the phonebook is searched at most once per
      // message, and a name preset by the app constructor skips the search. When nothing is found,
      // the sender email itself is cached and returned from then on.
      if (displayName != null) {
         return displayName;
      }
      displayName = PhonebookHelper.emailLookup(c,getSender());
      if ( displayName != null) {
         return displayName;
      }
      displayName = getSender();
      return displayName;

   }

   public void setDisplayName( String displayName ) {
      this.displayName = displayName;
   }

   public Bitmap getBitmap() {
      return bitmap;
   }

   public void setBitmap(Bitmap bitmap) {
      this.bitmap = bitmap;
   }

   public void loadBitmap(final Context c) {
      ImageDownloaderReq imageDownloaderReq = new ImageDownloaderReq();
      // The message body must be a JSON PostTripImage; its image URL is the one downloaded.
      PostTripImage pti = JsonHelper.fromJson(getMessage(),PostTripImage.class);
      imageDownloaderReq.setContext(c);
      imageDownloaderReq.setUrl(pti.getImageUrl());
      imageDownloaderReq.setFileDownloaderListener(new FileDownloadListener() {
         @Override
         public void onSuccess(Context c, Bitmap bitmap, Object tag) {
            ClientInboxMessage.this.setBitmap(bitmap);
         }

         @Override
         public void onFailure(Context c, Object tag) {
            Toast.makeText(c, R.string.action_error_fetching_image, Toast.LENGTH_SHORT).show();

         }
      });
      // Runs as a background task, so this returns at once. On success the bitmap is stored on
      // this message; on failure a short toast is shown and the bitmap is left unchanged.
      new ImageCacheDownloaderTask().execute(imageDownloaderReq);
   }

   public long getClientMessageId() {
      return clientMessageId;
   }

   public void setClientMessageId(long clientMessageId) {
      this.clientMessageId = clientMessageId;
   }
}
