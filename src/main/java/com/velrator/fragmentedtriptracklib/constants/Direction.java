/*
 * Defines a two-value enum naming a direction, FORWARD or REVERSE, with no fields or behaviour.
 */
package com.velrator.fragmentedtriptracklib.constants;

public enum Direction {

    FORWARD,
    REVERSE
}
