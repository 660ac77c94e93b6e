/*
 * Single callback passing a PredefCategory and whether it is now checked.
 */
package com.velrator.fragmentedtriptracklib.interfaces;

import com.velrator.fragmentedtriptracklib.trip.PredefCategory;

public interface OnCategoryChecked
{
    void onCategorySelected(PredefCategory category, boolean checked);
}
