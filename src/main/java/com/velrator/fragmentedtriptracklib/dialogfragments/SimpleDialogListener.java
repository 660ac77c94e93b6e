/*
 * Callbacks a host activity implements to learn which button a dialog received, together with the
 * action that dialog was opened for.
 */
package com.velrator.fragmentedtriptracklib.dialogfragments;

import android.support.v4.app.DialogFragment;

public interface SimpleDialogListener {
    void onPositive(DialogFragment dialog, DialogAction dialogAction);
    void onNeutral(DialogFragment dialog, DialogAction dialogAction);
    void onNegative(DialogFragment dialog, DialogAction dialogAction);
    void onCancel(DialogFragment dialog, DialogAction dialogAction);
}
