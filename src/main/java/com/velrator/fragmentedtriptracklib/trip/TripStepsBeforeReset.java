/*
 * Vector of pending exit steps in insertion order; addStep ignores duplicates, and hasMoreSteps is
 * true while any step remains.
 */
package com.velrator.fragmentedtriptracklib.trip;

import java.util.Vector;

public class  TripStepsBeforeReset extends Vector<TripStepsBeforeExit> {
   private static final long serialVersionUID = -9040634680378110681L;

   public void addStep(TripStepsBeforeExit step) {
      if ( ! this.contains(step) ) {
         this.add(step);
      }
   }

   public boolean hasMoreSteps() {
      return this.size() > 0;
   }
}
