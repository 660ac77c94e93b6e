/*
 * Single callback passing the dialog, an item position and that item's new selected state.
 */
package com.velrator.fragmentedtriptracklib.interfaces;

import android.content.DialogInterface;

public interface OnMultipleSelectDialogListener
{
    public void onSelected(DialogInterface dialog, int position,boolean selected);
}
