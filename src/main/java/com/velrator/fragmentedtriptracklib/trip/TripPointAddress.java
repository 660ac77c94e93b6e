package com.velrator.fragmentedtriptracklib.trip;

import java.util.Date;

/**
 * Postal address resolved for a trip point: address lines 0, 1 and 2, and when the lookup started.
 */
public class TripPointAddress
{
   private String address;
   private String city;
   private String country;
   private Date   date;

   public TripPointAddress() {
   }

   public String getAddress() {
      return address;
   }

   public void setAddress(String address) {
      this.address = address;
   }

   public String getCity() {
      return city;
   }

   public void setCity(String city) {
      this.city = city;
   }

   public String getCountry() {
      return country;
   }

   public void setCountry(String country) {
      this.country = country;
   }

   public Date getDate() {
      return date;
   }

   public void setDate(Date date) {
      this.date = date;
   }

   @Override
   public String toString() {
      return address + ", " + city + ", " + country + " (" + date + ")";
   }
}
