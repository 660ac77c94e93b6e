/*
 * Single callback that receives the selected module's int position.
 */
package com.velrator.fragmentedtriptracklib.interfaces;

public interface OnModuleSelected
{
    public void OnSelected(int position);
}
