/*
 * Two callbacks with no arguments: one for success, one for error.
 */
package com.velrator.fragmentedtriptracklib.interfaces;

public interface DownloadFileListener
{
    void onSuccess();
    void onError();
}
