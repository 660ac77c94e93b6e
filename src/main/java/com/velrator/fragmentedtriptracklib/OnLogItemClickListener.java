/*
 * Callbacks for taps on a log item's body, event type view or picture, each given the item's
 * index.
 */
package com.velrator.fragmentedtriptracklib;

public interface OnLogItemClickListener {


    public void onEventBodyClicked(int itemIndex);

    public void onEventTypeViewClicked(int itemIndex);

    public void onPictureViewClicked(int itemIndex);

}
