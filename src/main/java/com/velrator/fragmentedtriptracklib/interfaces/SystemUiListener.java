/*
 * Two callbacks reporting that the system UI was hidden or displayed.
 */
package com.velrator.fragmentedtriptracklib.interfaces;

public interface SystemUiListener
{
    void notifyUiSystemHidden();
    void notifyUiSystemDisplayed();
}
