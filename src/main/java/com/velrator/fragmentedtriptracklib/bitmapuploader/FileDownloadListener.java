package com.velrator.fragmentedtriptracklib.bitmapuploader;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Returned when user download a remote bitmap
 */
public interface FileDownloadListener
{
	/**
	 * Downloaded successfully, now we can use the bitmap
	 * passed
	 */
	public void onSuccess(Context context, Bitmap bitmap, Object tag);

	/**
	 * Couldn't download image for some reasons
	 *
	 * @param tag handy identifier to be returned to caller
	 */
	public void onFailure(Context context, Object tag);
}
