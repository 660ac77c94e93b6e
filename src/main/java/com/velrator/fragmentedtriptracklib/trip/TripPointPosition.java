/*
 * Refers to one entry of a trip's point list by index, where -1 means no point is selected.
 */
package com.velrator.fragmentedtriptracklib.trip;

public class TripPointPosition
{
   private int mIdx = -1;
   private ClientTripData mClientTripData;


   public TripPointPosition(  ClientTripData clientTripData) {
      mClientTripData = clientTripData;
   }

   public ClientTripPoint getPoint() {
      return mClientTripData != null && mIdx != -1 ? mClientTripData.getPoints().get(mIdx) : null;
   }

   public int getIdx() {
      return mIdx;
   }

   public void setIdx(int idx) {
      mIdx = idx;
   }

   /**
    * Needs a selected point: with index -1 or no trip data, getPoint returns null and this throws
    * NullPointerException.
    */
   public double getDistanceAtPoint()  {
      return getPoint().getDistanceAt();
   }

   public ClientTripData getClientTripData() {
      return mClientTripData;
   }

   public void setClientTripData(ClientTripData clientTripData) {
      this.mClientTripData = clientTripData;
   }

}
