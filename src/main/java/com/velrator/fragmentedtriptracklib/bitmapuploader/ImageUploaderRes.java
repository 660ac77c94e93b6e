/*
 * Outcome of one ImageUploadTask run. The task fills the listener, bitmap and image type before
 * uploading, so they are set even when success stays false. The parsed server reply is set only on
 * success, and onPostExecute passes it to onSuccess.
 */
package com.velrator.fragmentedtriptracklib.bitmapuploader;

import android.graphics.Bitmap;

import com.velrator.fragmentedtriptracklib.trip.ClientImageUploadResponse;

public class ImageUploaderRes
{
	private ClientImageUploadResponse mResponse;
	private Bitmap mBitmap;
	private FileUploadListener mFileUploadListener;
	/**
	 * Starts false; only ImageUploadTask's last step, after the reply is parsed, sets it true.
	 */
	private boolean mSuccess = false;
	private String mImageType;

	public ImageUploaderRes()
	{
		super();
	}

	public void setReponse(ClientImageUploadResponse response)
	{
		mResponse = response;
	}

	public ClientImageUploadResponse getResponse()
	{
		return mResponse;
	}

	public Bitmap getBitmap()
	{
		return mBitmap;
	}

	public void setBitmap(Bitmap bitmap)
	{
		mBitmap = bitmap;
	}

	public FileUploadListener getFileUploadListener()
	{
		return mFileUploadListener;
	}

	public void setFileUploadListener(FileUploadListener fileUploadListener)
	{
		mFileUploadListener = fileUploadListener;
	}

	public void setImageType(String imageType)
	{
		mImageType = imageType;
	}

	public String getImageType()
	{
		return mImageType;
	}

	public boolean isSuccess()
	{
		return mSuccess;
	}

	public void setSuccess(boolean success)
	{
		this.mSuccess = success;
	}
}
