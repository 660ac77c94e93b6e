/*
 * A trip point extended with a cached map coordinate and the distance reached at that point.
 * Points are built from a device Location, a Bundle or another TripPoint. The Location
 * constructors copy only position and speed, and leave time and message unset.
 */
package com.velrator.fragmentedtriptracklib.trip;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import com.velrator.fragmentedtriptracklib.utils.DateTimeUtils;
import com.velrator.triptrackercommon.common.TripPoint;
import com.velrator.triptrackercommon.common.TripPointType;
import com.google.android.gms.maps.model.LatLng;

/**
 * holds a trip point with client specific data.
 * A point contains a GPS coordinate (lat/lng), the timestamp and the speed.
 */
public class ClientTripPoint extends TripPoint  {

   private LatLng mLatLng;

   /**
    * Distance covered up to this point; it starts at 0 until a caller sets it.
    */
   private Double mDistanceAt = 0d;


   public ClientTripPoint() {
      super();
   }

   public ClientTripPoint(Location location) {
      setLat(location.getLatitude());
      setLng(location.getLongitude());
      setSpeed(location.getSpeed());
      mLatLng = new LatLng(getLat(),getLng());
   }

   /**
    * Reads the keys lat, lng, time, speed and msg; a missing numeric key reads as 0.
    */
   public ClientTripPoint(Bundle b) {
      setLat(b.getDouble("lat"));
      setLng(b.getDouble("lng"));
      setTime(b.getLong("time"));
      setSpeed(b.getFloat("speed"));
      setMsg(b.getString("msg"));
   }

   public ClientTripPoint(TripPoint tp) {
      setLat(tp.getLat());
      setLng(tp.getLng());
      setSpeed(tp.getSpeed());
      setTime(tp.getTime());
      setMsg(tp.getMsg());
      setType(tp.getType());
      setTripId(tp.getTripId());
   }

   public ClientTripPoint(Location location, TripPointType type) {
      this(location);
      setType(type);
   }

   /**
    * Built from lat and lng on first use and then cached, so a later change to lat or lng does not
    * show here unless setLatLng is called.
    */
   public LatLng getLatLng() {
      if ( mLatLng == null ) {
         mLatLng = new LatLng( getLat(), getLng() );
      }
      return mLatLng;
   }

   public void setLatLng(LatLng latLng) {
      mLatLng = latLng;
   }

   /**
    * A null reference counts as slower, so this returns true. Equal speeds return false, which
    * makes slowerThan true for ties.
    */
   public boolean fasterThan( TripPoint referencePoint )  {
      if ( referencePoint == null || getSpeed() > referencePoint.getSpeed()) {
         return true;
      }
      return false;
   }

   public boolean slowerThan( TripPoint referencePoint)  {
      return !fasterThan(referencePoint);
   }
   

   public String getStringTime(Context c) {
      return DateTimeUtils.getFormattedTime(c, getTime());

   }

   public void setDistanceAt(Double distanceAt) {
      mDistanceAt = distanceAt;
   }

   public Double getDistanceAt() {
      return mDistanceAt;
   }
}
