/*
 * Flat summary row of a trip, filled from ClientTripData with ids, addresses, name, start time,
 * distance, average speed, category and image count. Two values are derived on construction: the
 * total duration and the weekday of the start time. dbId is not taken from the trip data and stays
 * 0 until setDbId.
 */
package com.velrator.fragmentedtriptracklib.trip;

import java.util.Calendar;

public class DbTrip  {

   private int    tripId;

   private int    dbId;

   private String from;

   private String to;

   private String name;

   private Long   tripTime;

   private Double distance;

   private Double avSpeed;

   private String category;

   /**
    * Calendar DAY_OF_WEEK of the start time, from 1 for Sunday to 7 for Saturday.
    */
   private int    weekDay;

   private int    nbImages;

   /**
    * Break time plus driving time; left at 0 when the trip data returns no durations.
    */
   private long duration;

   public DbTrip() {
   }

   public DbTrip( ClientTripData td ) {
      this();
      this.tripId = td.getId();
      this.name   = td.getTripName();
      this.from   = td.getFromAddr();
      this.to     = td.getToAddr();
      this.tripTime = td.getFromTime();
      this.distance = td.getDistance();
      this.avSpeed = td.getAverageSpeed();
      this.category = td.getCategory();
      this.nbImages = td.getNbPostedImages();

      ClientTripData.DriveBreakGlobalDuration durations  = td.getDriveBreakGlobalDuration(false);

      if ( durations != null ) {
         this.duration = durations.breakingDuration + durations.drivingDuration;
      }

      // Calendar uses the default time zone, so the weekday follows the device setting.
      Calendar c = Calendar.getInstance();

      // tripTime is unboxed here, so trip data without a start time throws NullPointerException.
      c.setTimeInMillis(tripTime);
      this.weekDay = c.get(Calendar.DAY_OF_WEEK);
   }

   public int getTripId() {
      return tripId;
   }
   
   public void setTripId( int id ) {
      this.tripId = id;
   }

   public void setDbId( int id ) {
      this.dbId = id;
   }
   
   public String getFromAddr() {
      return from;
   }
   
   public void setFromAddr( String from ) {
      this.from = from;
   }
   
   public String getToAddr() {
      return to;
   }

   public void setToAddr( String to ) {
      this.to = to;
   }

   public String getName() {
      return name;
   }

   public void setName( String name ) {
      this.name = name;
   }
   
   public int getDbId() {
      return dbId;
   }

   public void setTripTime( long tripTime ) {
      this.tripTime = tripTime;
   }

   public Long getTripTime() {
      return tripTime;
   }

   public Double getAvSpeed() {
      return avSpeed;
   }

   public void setAvSpeed( Double avSpeed ) {
      this.avSpeed = avSpeed;
   }

   public Double getDistance() {
      return distance;
   }

   public void setDistance( Double distance ) {
      this.distance = distance;
   }

   public String getCategory() {
      return category;
   }

   public void setCategory( String category ) {
      this.category = category;
   }

   public int getWeekDay() {
      return weekDay;
   }

   public void setWeekDay( int weekDay ) {
      this.weekDay = weekDay;
   }

   public int getNbImages() {
      return nbImages;
   }

   public void setNbImages( int nbImages ) {
      this.nbImages = nbImages;
   }

   public long getDuration() {
      return duration;
   }

   public void setDuration( long duration ) {
      this.duration = duration;
   }
}
