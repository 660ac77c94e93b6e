package com.velrator.fragmentedtriptracklib.bitmapuploader;

import android.graphics.Bitmap;

/**
 * Result of one bitmap download: the request's context, URL and listener, plus the bitmap and
 * whether the download succeeded.
 */
public class ImageDownloaderRes extends ImageDownloaderReq
{
	private Bitmap bitmap;
	private boolean success;

	/**
	 * Copies the context, URL and listener, not the tag, which must be set separately. success
	 * stays false with a null bitmap until set.
	 */
	public ImageDownloaderRes(ImageDownloaderReq req) {
		super(req);
	}

	public boolean isSuccess()
	{
		return success;
	}

	public void setSuccess(boolean success)
	{
		this.success = success;
	}

	public Bitmap getBitmap()
	{
		return bitmap;
	}

	public void setBitmap(Bitmap bitmap)
	{
		this.bitmap = bitmap;
	}
}
