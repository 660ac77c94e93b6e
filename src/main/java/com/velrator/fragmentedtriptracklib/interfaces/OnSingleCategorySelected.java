/*
 * Single callback that receives the one PredefCategory that was selected.
 */
package com.velrator.fragmentedtriptracklib.interfaces;

import com.velrator.fragmentedtriptracklib.trip.PredefCategory;

public interface OnSingleCategorySelected
{
    void onCategorySelected(PredefCategory category);
}
