package com.velrator.fragmentedtriptracklib.customviews;

/**
 * Holds no fields or methods and extends no preference class.
 */
public class SeekBarPreference {
}
