/*
 * Holds a trip's numeric id, share code and name.
 */
package com.velrator.fragmentedtriptracklib.trip;

public class TripId {

   private Integer mTripId;

   private String  mShareCode;

   private String  mTripName;

   public Integer getTripId() {
      return mTripId;
   }

   public void setTripId( Integer mTripId ) {
      this.mTripId = mTripId;
   }

   /**
    * Parses the id from text; a non-numeric or null string throws NumberFormatException.
    */
   public void setTripId (String s) {
      mTripId = Integer.valueOf(s);
   }

   public void setShareCode( String shareCode ) {
      mShareCode= shareCode;
      
   }

   public String getShareCode() {
      return mShareCode;
   }

   public String getTripName() {
      return mTripName;
   }

   public void setTripName( String tripName ) {
      mTripName = tripName;
   }

}
