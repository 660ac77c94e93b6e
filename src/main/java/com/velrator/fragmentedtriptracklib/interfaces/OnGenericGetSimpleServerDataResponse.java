/*
 * Success passes the server string and the NetworkCommand; failure adds an int return code in
 * front of the same two.
 */
package com.velrator.fragmentedtriptracklib.interfaces;

import com.velrator.fragmentedtriptracklib.server.NetworkCommand;

public interface OnGenericGetSimpleServerDataResponse
{
    void onReponseSuccess(String serverData, NetworkCommand netData);
    void onReponseFailure (int returnCode, String serverData, NetworkCommand netData);
}
