/*
 * Records one trip status change and when it happened, using the status values of
 * ClientTripMetaData.
 */
package com.velrator.fragmentedtriptracklib.trip;

import java.util.Date;

public class TripStatusChange {
   private Date   mDate;

   private ClientTripMetaData.Status mStatus;
   public TripStatusChange(ClientTripMetaData.Status status, Date date) {
      super();
      mStatus = status;
      mDate = date;
   }

   public Date getDate() {
      return mDate;
   }

   public void setDate(Date date) {
      mDate = date;
   }

   public ClientTripMetaData.Status getStatus() {
      return mStatus;
   }

   public void setStatus(ClientTripMetaData.Status status) {
      mStatus = status;
   }


}
