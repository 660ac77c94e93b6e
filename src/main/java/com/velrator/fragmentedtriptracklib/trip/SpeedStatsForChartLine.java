/*
 * Groups speed samples into fixed-length time slots for a chart line and adds up total distance
 * and driving duration. The constructor sizes the slots, addEntry or setEntry fill them, and getX
 * and getY read each slot's time and average speed.
 */
package com.velrator.fragmentedtriptracklib.trip;

public class SpeedStatsForChartLine
{
   private long    Xs[];
   private int     Nb[];
   private float   Ys[];
   private long    mSampleDuration;
   private long    mStartTime;
   private int     nb             = 0;
   private float   mDistance = 0f;
   private long   mDrivingDuration;

   public SpeedStatsForChartLine(long sampleDuration, long startTime,
            long totalDuration) {
      mSampleDuration = sampleDuration;
      mStartTime = startTime;
      // Integer division drops the remainder: a total of 300000 over samples of 60000 gives 5
      // slots, and a total shorter than one sample gives none. A sample duration of 0 throws
      // ArithmeticException.
      nb = (int) (totalDuration / sampleDuration);
      Xs = new long[nb];
      Ys = new float[nb];
      Nb = new int[nb];
      // With start 0 and sample 60000, Xs becomes 90000, 150000, 210000, 270000, 330000.
      long last = startTime + sampleDuration / 2;
      for (int i = 0; i < nb; i++) {
         Xs[i] = last + sampleDuration;
         last = last + sampleDuration;
      }

   }

   public void addEntry(long timeStamp, float distance, float speed) {
      // Timestamps before the start or past the last slot add no speed, but their distance is
      // still counted.
      int idx = (int) ((timeStamp - mStartTime) / mSampleDuration);
      if ( speed > 0 ) {
         if (idx >= 0 && idx < nb) {
            Ys[idx] += speed;
            Nb[idx]++;
         }
      } else if (idx > 1 && idx < nb) {
         // this aims at linking points in charts, even with stop points in
         // the middle
         if ( Nb[idx-1] > 0 ) {
            // A zero-speed sample in slot 2 or later adds the previous slot's average, e.g. a
            // previous slot holding 30 and 50 adds 40. Slots 0 and 1 get nothing.
            Ys[idx] += Ys[idx-1] / Nb[idx-1];
            Nb[idx]++;
         }
      }
      mDistance += distance;
   }

   /**
    * Overwrites the slot with one sample instead of averaging; position must be between 0 and
    * size-1.
    */
   public void setEntry( int position, float distance, float speed ) {
      Ys[position] = speed;
      Nb[position] = 1;
      mDistance += distance;
   }

   public int getSize() {
      return nb;
   }

   public long getX(int i) {
      return Xs[i];
   }

   public float getY(int i) {
      return Nb[i] != 0 ? Ys[i] / Nb[i] : 0f;
   }

   public long getSampleDuration() {
      return mSampleDuration;
   }

   public void addDistance( float d ) {
      mDistance += d;
   }

   public float getDistance() {
      return mDistance;
   }

   public long[] getXs() {
      return Xs;
   }

   public void addDrivingDuration(long drivingDuration) {
      mDrivingDuration += drivingDuration;
   }

   public long getDrivingDuration() {
      return mDrivingDuration;
   }

   public int getNb(int index) {
      return Nb[index];
   }
}
