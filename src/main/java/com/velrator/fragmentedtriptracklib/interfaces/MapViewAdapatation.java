package com.velrator.fragmentedtriptracklib.interfaces;

/* Interface used for notifying that Live Trip View Fragment has resize and that map view may need
to be adapted as well e.g trip points line that has been cut from top
 */
public interface MapViewAdapatation
{
    /**
     * Takes no arguments, so the implementer must read the new layout itself.
     */
    void mapViewAdaptation();
}
