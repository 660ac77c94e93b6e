/*
 * Single method returning the implementer's XML form as a String.
 */
package com.velrator.fragmentedtriptracklib.interfaces;

public interface ToXml
{
    public String toXml ();
}
