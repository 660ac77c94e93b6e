/*
 * Dialog callbacks: one receives the created InboxMessage, and five more with no arguments report
 * button and cancel events.
 */
package com.velrator.fragmentedtriptracklib.interfaces;

import com.velrator.triptrackercommon.common.InboxMessage;

public interface OnInboxMessageDialogListener
{
    void onCreated(InboxMessage msg);
    void onCancel();
    void onPositive();
    void onNegative();
    void onPlayAgain();
    void onNeutral();
}
