/*
 * Adds a trip status enum and a distance check to trip metadata, with a package-private
 * constructor that copies a received metadata object field by field.
 */
package com.velrator.fragmentedtriptracklib.trip;

import com.velrator.triptrackercommon.common.TripMetaData;

/**
 * Holds client metadata about a trip.
 */
public class ClientTripMetaData extends TripMetaData {
   /**
    * status of the trip
    */
   public enum Status {
      started, paused, finished;
   }
   ClientTripMetaData() {
      super();
   }

   ClientTripMetaData(TripMetaData tripMetaData) {
      this();
      setDistance(tripMetaData.getDistance());
      setFastedPointIdx(tripMetaData.getFastedPointIdx());
      setFromAddr(tripMetaData.getFromAddr());
      setFromLat(tripMetaData.getFromLat());
      setFromLng(tripMetaData.getFromLng());
      setFromTime(tripMetaData.getFromTime());
      setId(tripMetaData.getId());
      setLastAddress(tripMetaData.getLastAddress());
      setShareCode(tripMetaData.getShareCode());
      setStatus(tripMetaData.getStatus());
      setToAddr(tripMetaData.getToAddr());
      setToLat(tripMetaData.getToLat());
      setToLng(tripMetaData.getToLng());
      setToTime(tripMetaData.getToTime());
      setTripName(tripMetaData.getTripName());
      // The category is normalised: a name matching a PredefCategory constant is kept, and
      // anything else, null included, becomes def.
      setCategory(PredefCategory.findCategoryFromString(tripMetaData.getCategory()).toString());
   }

   /**
    * False when distance is null or not positive, e.g. 0.0 gives false.
    */
   public boolean hasDistance() {
      return getDistance() != null && getDistance()>0;
   }

}
