/*
 * Three dialog outcome callbacks, each passing the checkbox's checked state.
 */
package com.velrator.fragmentedtriptracklib.interfaces;

public interface CheckBoxDialogListener {
    public void onNo(boolean checked);
    public void onYes(boolean checked);
    public void onCancel(boolean checked);
}
