/*
 * Result of a thumbnail request: the bitmap, a success flag and the tag, with the context and
 * listener taken from the request. Success starts false and the tag starts null. The constructor
 * does not copy the request's tag, so callers must set it themselves.
 */
package com.velrator.fragmentedtriptracklib.bitmapuploader;

import android.content.Context;
import android.graphics.Bitmap;

public class ThumbnailDownloaderRes
{
	private Bitmap bitmap;
	private FileDownloadListener mFileDownloadListener;
	private boolean success;
	private Context mContext;
	private Object mTag;

	/**
	 * Reads the request's package-private fields directly, so this class must stay in the same
	 * package as ThumbnailDownloaderReq.
	 */
	public ThumbnailDownloaderRes(ThumbnailDownloaderReq req) {
		this.mFileDownloadListener = req.mFileDownloadListener;
		this.mContext = req.mContext;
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

	public void setTag(Object tag)
	{
		mTag = tag;
	}

	public Object getTag()
	{
		return mTag;
	}

	public Context getContext()
	{
		return mContext;
	}

	public void setContext(Context mContext)
	{
		this.mContext = mContext;
	}

	public FileDownloadListener getFileDownloadListener()
	{
		return mFileDownloadListener;
	}

	public void setFileDownloadListener(FileDownloadListener mFileDownloadListener)
	{
		this.mFileDownloadListener = mFileDownloadListener;
	}
}
