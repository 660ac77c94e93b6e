/*
 * Single callback that hands over a message string to be sent.
 */
package com.velrator.fragmentedtriptracklib.interfaces;

public interface MsgListener {
    void sendMsg(String msg);
}
