package com.velrator.fragmentedtriptracklib.interfaces;

/**
 * ThumbnailListener is used to notify that a thumbnail bitmap has been loaded,
 * so that the listener can check whether it belongs to the displayed range
 * and then display it to the user.
 */

public interface ThumbnailListener
{
    /**
     * Only a start position is passed to the listener, never the bitmap itself.
     */
    void thumbnailLoaded(int startDisplayPosition);
}
