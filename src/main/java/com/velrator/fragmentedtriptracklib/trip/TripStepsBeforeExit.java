package com.velrator.fragmentedtriptracklib.trip;

/**
 * Contains the steps that must be executed before TripManager can totally reset  
 *
 */
public enum TripStepsBeforeExit {
   /**
    * Each constant is a save step still to run before a full reset; no order is enforced here.
    */
   SAVE_JSON,
   SAVE_KML,
   SAVE_REMOTE,
   ;
}
