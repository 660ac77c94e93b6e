/*
 * Bounded FIFO of trip points that also builds map bounds. add appends a point, and once maxSize
 * is reached it drops the oldest point and returns it. The bounds builder only includes points
 * added while the list was below capacity. resetPoints clears both the list and the bounds.
 */
package com.velrator.fragmentedtriptracklib.trip;

import com.google.android.gms.maps.model.LatLngBounds;
import com.velrator.fragmentedtriptracklib.constants.Const;

import java.util.Vector;

public class TripPointFifo
{

   private Vector<ClientTripPoint> list = new Vector<ClientTripPoint>();
   private int                                maxSize    = Const.TRIP_POINTS_FIFO_MAX_SIZE;
   private LatLngBounds.Builder latLngBoundBuilder = new LatLngBounds.Builder();
   public TripPointFifo() {
   }
   public TripPointFifo(int max) {
      this();
      maxSize = max;
   }

   /**
    * Returns the live vector, so changes made through it change this fifo.
    */
   public Vector<ClientTripPoint> getList() {
      return list;
   }


   //Returns the point dropped to make room, if any
   public ClientTripPoint add(ClientTripPoint ctp)
   {
      ClientTripPoint cleared = null;
      if ( list.size() < maxSize ) {
         latLngBoundBuilder.include(ctp.getLatLng());
         list.add(ctp);
      } else {
         cleared = list.get(0);
         list.remove(0);
         list.add(ctp);
      }
      return cleared;
   }

   public LatLngBounds.Builder getLanLngBoundBuilder() {
      return this.latLngBoundBuilder;
   }

   /**
    * Shrinking below the current count removes the oldest points, e.g. 10 points with size 6 drops
    * the first 4; the bounds builder is left as it is.
    */
   void setSize(int size) {
      if (list.size() < size) {
         maxSize = size;
      } else {
         int r = list.size() - size;
         for (int i=0; i<r;i++) {
            list.remove(0);
         }
         maxSize =size;
      }
   }

   public ClientTripPoint getLastLocation() {
      return list.size() > 0 ? list.get(list.size()-1) : null;
   }

   public void resetPoints() {
      list.removeAllElements();
      latLngBoundBuilder = new LatLngBounds.Builder();
   }

   public int getNbPoints() {
      return (list == null ) ? 0 : list.size();
   }
}
